/*
 * One chat message within a relationship: its text, a client and server id pair, a time, a receipt
 * type and a sender. The participants and the service are read from the relationship's id, and
 * equality rests only on the message id.
 */
package to.talk.jalebi.app.businessobjects;

import java.util.Date;

import to.talk.jalebi.contracts.protocol.ReceiptType;
import to.talk.jalebi.utils.Utils;

public class ChatMessage
{
	// Constants
	public enum Sender {ME, YOU, UNKNOWN}

	// Member fields 
	private Relationship mRelationship;
	private String mMessageText;
	private ReceiptType mType;
	/**
	 * The constructor does not set this field, so it stays null until setSender is called.
	 */
	private Sender mSender;
	private MessageId mMessageId;
	private Date mTime;
	private String mMarkedUpString;

	// Constructors
	public ChatMessage(Relationship relationship, String messageText, String clientId, String serverId, Date time, ReceiptType type)
	{
		mRelationship = relationship;
		mMessageText = messageText;
		// Either id may be null; MessageId.equals decides how the two ids are matched.
		mMessageId = new MessageId(clientId, serverId);
		mTime = time;
		mType = type;
	}

	// Accessors 
	public ReceiptType getReceiptType()
	{
		return mType;
	}
	
	public Sender getSender()
	{
		return mSender;
	}
	
	public String getMe()
	{
		// Needs a non-null relationship; the same holds for getYou and getServiceType.
		return mRelationship.getId().getMe(); 
	}
	
	public String getYou()
	{
		return mRelationship.getId().getYou();
	}

	public String getCid()
	{
		return mMessageId.getCid();
	}
	
	public String getSid()
	{
		return mMessageId.getSid();
	}
	
	public String getMessageText()
	{
		return mMessageText;
	}
	
	public Date getTime()
	{
		return mTime;
	}

	// Mutators 
	public void setReceiptType(ReceiptType receiptType)
	{
		this.mType = receiptType;
	}

	public void setSender(Sender sender)
	{
		mSender = sender;
	}

	public ChatServiceType getServiceType()
	{
		return mRelationship.getId().getChatServiceType();
	}
	
	public Relationship getRelationship()
	{
		return this.mRelationship;
	}
	
	public MessageId getMessageId()
	{
		return mMessageId;
	}
	
	public Receipt getReceipt()
	{
		Receipt receipt = new Receipt(mRelationship, mType, mMessageId);
		// The receipt shares this message's relationship, receipt type and MessageId object. Its
		// sender is Utils.getOpposite applied to this message's sender.
		receipt.setSender(Utils.getOpposite(mSender));
		
		return receipt;
	} 
	
	public void setTime(Date time)
	{
		mTime = time;
	}
	
	public void setMarkedUpString(String string)
	{
		mMarkedUpString = string;
	}
	
	public String getMarkedUpString()
	{
		// Falls back to the raw message text until setMarkedUpString supplies a non-null value.
		return mMarkedUpString == null ? mMessageText : mMarkedUpString;
	}
	
	@Override
	public boolean equals(Object object)
	{
		boolean equals = false;
		
		if(object instanceof ChatMessage)
		{
			ChatMessage message = (ChatMessage)object;
			// Two messages are equal when their ids match under MessageId's rules, whatever their
			// text, time or relationship.
			equals = this.mMessageId.equals(message.getMessageId());
		}
		
		return equals;
	}
}
