/*
 * Presence the user publishes for their own account, made of a presence type and a status message,
 * both mutable. The no-argument constructor starts at AVAILABLE with a fixed default message.
 */
package to.talk.jalebi.app.businessobjects;

public class AccountPresence
{
	private String mStatusMessage;
	private String mDefaultStatus = "Loving Talk.to on Android";
	AccountPresenceType mType;
	
	public AccountPresence()
	{
		mType = AccountPresenceType.AVAILABLE;
		mStatusMessage = mDefaultStatus;
	}

	public AccountPresence(AccountPresenceType type, String displayMessage)
	{
		mType = type;
		mStatusMessage = displayMessage;
	}
	
	public String getStatusMessage()
	{
		return mStatusMessage;
	}
	
	public AccountPresenceType getType()
	{
		return mType;
	}

	public void setType(AccountPresenceType type)
	{
		mType = type;
	}

	public void setStatusMessage(String statusMessage)
	{
		mStatusMessage = statusMessage;
	}
}
