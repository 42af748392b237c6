/*
 * Holds a user's id, email, verified-email flag and name, all set once in the constructor. Only
 * the email has a getter.
 */
package to.talk.jalebi.app.businessobjects;

public class GoogleUserInfo
{
	private String mId;
	private String mEmail;
	private boolean mVerifiedEmail;
	private String mName;
	
	public GoogleUserInfo(String id, String email, boolean verifiedEmail, String name)
	{
		mId = id;
		mEmail = email;
		mVerifiedEmail = verifiedEmail;
		mName = name;
	}
	
	public String getEmail()
	{
		return mEmail;
	}
}
