/*
 * The supported chat services, each carrying a readable description that getDescription returns.
 */
package to.talk.jalebi.app.businessobjects;

public enum ChatServiceType
{
	pp("Ping Pong"),
	gt("Google Talk"),
	fb("Facebook"),
	tt("Talk To"),
	msn("Windows Live");
	
	private final String mDescription;
	
	private ChatServiceType(String description)
	{
		mDescription = description;
	}
	
	public String getDescription()
	{
		return mDescription;
	}
}
