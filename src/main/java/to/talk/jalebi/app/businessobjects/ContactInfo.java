/*
 * Read-only details for a contact: its relationship id, name, number and avatar bitmap. All four
 * are fixed at construction and have no setters.
 */
package to.talk.jalebi.app.businessobjects;

import android.graphics.Bitmap;

public class ContactInfo
{
	private RelationshipId mRelationshipId;
	private String mName;
	private String mNumber;
	private Bitmap mAvatar;
	
	public ContactInfo(RelationshipId relationshipId, String name, String number, Bitmap avatar)
	{
		mRelationshipId = relationshipId;
		mName = name;
		mNumber = number;
		mAvatar = avatar;
	}
	
	public RelationshipId getId()
	{
		return this.mRelationshipId;
	}
	
	public String getName()
	{
		return this.mName;
	}
	
	public String getNumber()
	{
		return this.mNumber;
	}
	
	public Bitmap getAvatar()
	{
		return this.mAvatar;
	}
}
