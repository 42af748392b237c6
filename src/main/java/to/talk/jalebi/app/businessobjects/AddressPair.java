/*
 * Holds a local and a foreign address string, both set once in the constructor.
 */
package to.talk.jalebi.app.businessobjects;

public class AddressPair
{
	private String mLocalAddress;
	private String mForeignAddress;
	
	public AddressPair(String localAddress, String foreignAddress)
	{
		mLocalAddress = localAddress;
		mForeignAddress = foreignAddress;
	}
}
