/*
 * Login details for one account on one chat service. Identity is the username plus service type,
 * so the password and token play no part in equality or hashing.
 */
package to.talk.jalebi.app.businessobjects;

public class AccountCredentials
{
	private String mUsername;
	private String mPassword;
	private ChatServiceType mType;
	private String mToken;
	
	public AccountCredentials(String username, String password, ChatServiceType chatServiceType)
	{
		mUsername = username;
		mPassword = password;
		mType = chatServiceType;
		// The token holds this fixed literal until setToken replaces it.
		mToken = "arbit";
	}
	
	public String getUsername()
	{
		return mUsername;
	}
	
	public String getPassword()
	{
		return mPassword;
	}
	
	public void setToken(String token)
	{
		mToken = token;
	}
	
	public ChatServiceType getChatServiceType()
	{
		return mType;
	}
	
	@Override
	public int hashCode()
	{
		// Joins the same two fields that equals compares, so equal credentials hash alike.
		String string = mUsername + "#" + mType.toString();
		return string.hashCode();
	}
	
	@Override
	public boolean equals(Object object)
	{
		boolean equals = false;
		
		if(object instanceof AccountCredentials)
		{
			AccountCredentials accountCredentials = (AccountCredentials)object;
			equals = (accountCredentials.mUsername.equals(mUsername) && accountCredentials.mType.equals(mType)); 
		}
		
		return equals;
	}
	
	public String getToken()
	{
		return mToken;
	}

	public String getId()
	{
		// Uses '~' as the separator: username user1 with type gt gives "user1~gt".
		return mUsername + "~" + mType.toString();
	}

	public void setPassword(String password)
	{
		mPassword = password;
	}
}
