/*
 * A person in the contact list: an id, a display name, the current presence, a favourite flag and
 * the relationships through which the person is reached. Name, presence and favourite can change
 * after construction.
 */
package to.talk.jalebi.app.businessobjects;

import java.util.ArrayList;
import java.util.List;

public class Contact
{
	private String mId;
	/**
	 * The constructor replaces this initial list with the caller's list, so the field holds
	 * whatever was passed in, including null.
	 */
	private List<Relationship> mRelationships = new ArrayList<Relationship>();
	private String mName;
	private Presence mPresence;
	private boolean mIsFavourite;

	public Contact(String contactJid, List<Relationship> relationships, Presence presence, String name, boolean isFavourite)
	{
		mId = contactJid;
		mRelationships = relationships;
		mPresence = presence;
		mIsFavourite = isFavourite;
		mName = name;
	}

	public String getId()
	{
		return mId;
	}

	public List<Relationship> getRelationships()
	{
		return mRelationships;
	}

	public String getName()
	{
		return mName;
	}

	public void setPresence(Presence presence)
	{
		mPresence = presence;
	}

	public Presence getPresence()
	{
		return mPresence;
	}

	public void setIsFavourite(boolean isFavourite)
	{
		mIsFavourite = isFavourite;
	}

	public boolean isFavourite()
	{
		return mIsFavourite;
	}

	public void setDisplayName(String displayName)
	{
		mName = displayName;
	}
}
