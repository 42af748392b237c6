/*
 * Identifies a message by a client id and a server id, either of which may be null.
 */
package to.talk.jalebi.app.businessobjects;

public class MessageId
{
	String mCid;
	String mSid;
	
	public MessageId(String cid, String sid)
	{
		mCid = cid;
		mSid = sid;
	}
	
	public String getSid()
	{
		return mSid;
	}
	
	public String getCid()
	{
		return mCid;
	}
	
	@Override
	public boolean equals(Object object)
	{
		boolean equals = false;
		
		if(object instanceof MessageId)
		{
			MessageId messageId = (MessageId)object;
			
			// Server ids decide when both sides have one; otherwise client ids decide. If this
			// side has no server id and a null client id, the result is false.
			if(mSid != null && messageId.getSid() != null)
			{
				equals = mSid.equals(messageId.getSid());
			}
			else if(mCid != null)
			{
				equals = mCid.equals(messageId.getCid());
			}
		}
		
		return equals;
	}
}
