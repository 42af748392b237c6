/*
 * A receipt for one message, holding its relationship, receipt type, message id and sender. getMe,
 * getYou and getServiceType read the relationship, so they work only on receipts built with the
 * first constructor.
 */
package to.talk.jalebi.app.businessobjects;

import to.talk.jalebi.contracts.protocol.ReceiptType;

public class Receipt
{
	private Relationship mRelationship;
	private ReceiptType mType;
	private MessageId mMessageId;
	private ChatMessage.Sender mSender;
	
	public Receipt(Relationship relationship, ReceiptType receiptType, MessageId messageId)
	{
		mRelationship = relationship;
		mType = receiptType;
		mMessageId = messageId;
	}
	
	/**
	 * Leaves the relationship and sender null.
	 */
	public Receipt(ReceiptType receiptType, String sid, String cid)
	{
		mType = receiptType;
		// Note the argument order: this constructor takes sid before cid, while MessageId takes
		// cid first.
		mMessageId = new MessageId(cid, sid);
	}
	
	public ReceiptType getType()
	{
		return mType;
	}
	
	public String getServerId()
	{
		return mMessageId.getSid();
	}
	
	public String getClientId()
	{
		return mMessageId.getCid();
	}
	
	public MessageId getMessageId()
	{
		return mMessageId;
	}
	
	public Relationship getRelationship()
	{
		return mRelationship;
	}
	
	public ChatMessage.Sender getSender()
	{
		return mSender;
	}
	
	public String getMe()
	{
		return mRelationship.getId().getMe();
	}
	
	public String getYou()
	{
		return mRelationship.getId().getYou();
	}
	
	public ChatServiceType getServiceType()
	{
		return mRelationship.getId().getChatServiceType();
	}
	
	public void setSender(ChatMessage.Sender sender)
	{
		this.mSender = sender;
	}
	
	public void setType(ReceiptType type)
	{
		this.mType = type;
	}
	
	@Override
	public boolean equals(Object object)
	{
		boolean equals = false;
		
		if(object instanceof Receipt)
		{
			Receipt receipt = (Receipt)object;
			// Equal when the message ids match under MessageId's rules; type, sender and
			// relationship are ignored.
			equals = mMessageId.equals(receipt.getMessageId());
		}
		
		return equals;
	}
}
