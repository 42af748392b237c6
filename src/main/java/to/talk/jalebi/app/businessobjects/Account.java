/*
 * Holds one chat account: its credentials, a display string worked out once at construction, the
 * presence it publishes and its connection state. State starts at Offline and changes only through
 * setState.
 */
package to.talk.jalebi.app.businessobjects;

import java.util.Arrays;

import to.talk.jalebi.utils.DBUtils;

public class Account
{	
	private AccountCredentials mCredentials;
	private String mDisplayInfo;
	private AccountPresence mAccountPresence;
	private AccountState mState;
	
	public Account(AccountCredentials credentials)
	{
		mCredentials = credentials;
		// Must run after mCredentials is set, because getUserDisplayInfo reads it. The value is
		// not recomputed when setCredentials is called later.
		mDisplayInfo = getUserDisplayInfo();
		mAccountPresence = new AccountPresence();
		mState = AccountState.Offline;
	}
	
	public String getDisplayInfo()
	{
		return mDisplayInfo;
	}

	public AccountPresence getAvailability()
	{
		return mAccountPresence;
	}
	
	public AccountState getState()
	{
		return mState;
	}

	public void setState(AccountState state)
	{
		mState = state;
	}

	public void setAvailability(AccountPresence accountPresence)
	{
		mAccountPresence = accountPresence;
	}

	public boolean isConnected()
	{
		// Builds a two-item list on each call, so only Online and LoggingOut give true. Connecting
		// and every other state give false.
		return Arrays.asList(AccountState.Online, AccountState.LoggingOut).contains(mState);
	}
	
	public AccountCredentials getCredentials()
	{
		return mCredentials;
	}
	
	private String getUserDisplayInfo()
	{
		// For the fb service type the text comes from a database lookup by username; for any other
		// type it is the username itself.
		return mCredentials.getChatServiceType().equals(ChatServiceType.fb) ? new DBUtils().getFBDisplayInfo(mCredentials.getUsername()) : mCredentials.getUsername();
	}

	public void setCredentials(AccountCredentials credentials)
	{
		mCredentials = credentials;
	}
}
