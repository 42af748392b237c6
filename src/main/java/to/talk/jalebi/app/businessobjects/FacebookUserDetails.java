/*
 * Holds a user's id, real name and an alternate display name. Each is set once in the constructor
 * and exposed through a getter.
 */
package to.talk.jalebi.app.businessobjects;

public class FacebookUserDetails
{
	private String mUserId;
	private String mRealName;
	private String mAlternateDisplayName;
	
	public FacebookUserDetails(String userId, String realName, String alternateDisplayName)
	{
		mUserId = userId;
		mRealName = realName;
		mAlternateDisplayName = alternateDisplayName;
	}
	
	public String getUserId()
	{
		return mUserId;
	}
	
	public String getRealName()
	{
		return mRealName;
	}
	
	public String getAlternateDisplayName()
	{
		return mAlternateDisplayName;
	}
}
