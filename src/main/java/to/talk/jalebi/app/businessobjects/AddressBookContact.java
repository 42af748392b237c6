/*
 * An address book entry identified by an id and a version, collecting the relationships linked to
 * it.
 */
package to.talk.jalebi.app.businessobjects;

import java.util.ArrayList;
import java.util.List;

public class AddressBookContact
{
	private String mId;
	private String mVersion;
	/**
	 * Starts empty, so the getter is non-null unless reassigned. addRelationShip appends without a
	 * duplicate check, and the getter returns this same list.
	 */
	private List<Relationship> mRelationships = new ArrayList<Relationship>();
	
	public AddressBookContact(String id, String version)
	{
		this.mId = id;
		this.mVersion = version;
	}
	
	public void addRelationShip(Relationship relationShip)
	{
		mRelationships.add(relationShip);
	}
	
	public String getId()
	{
		return mId;
	}
	
	public String getVersion()
	{
		return mVersion;
	}
	
	public List<Relationship> getRelationships()
	{
		return mRelationships;
	}
}
