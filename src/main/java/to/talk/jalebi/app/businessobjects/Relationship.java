/*
 * Links the account user to one contact on one service, keyed by a RelationshipId. It also carries
 * a subscription status, a trimmed nickname, folder names and a settable name. toString, hashCode
 * and equals all defer to the id, so two relationships with the same id are equal whatever their
 * other fields.
 */
package to.talk.jalebi.app.businessobjects;

import java.util.List;

public class Relationship
{
	private RelationshipId mRelationshipId;
	private SubscriptionStatus mSubscriptionStatus;
	private String mNickname;
	private List<String> mFolders;
	private String mName;

	public Relationship(RelationshipId relationshipId,
			SubscriptionStatus subscriptionStatus,
			String nickname,
			List<String> folders)
	{
		mRelationshipId = relationshipId;
		mSubscriptionStatus = subscriptionStatus;
		
		if (nickname != null)
		{
			// Trimming drops surrounding whitespace; a null nickname stays null.
			mNickname = nickname.trim();
		}
		
		mFolders = folders;
	}

	public RelationshipId getId()
	{
		return mRelationshipId;
	}
	
	public String getContactJid()
	{
		// The contact is the "you" side of the id.
		return mRelationshipId.getYou();
	}

	public SubscriptionStatus getSubscriptionStatus()
	{
		return mSubscriptionStatus;
	}

	public String getNickname()
	{
		return mNickname;
	}

	public List<String> getFolders()
	{
		return mFolders;
	}

	public void setName(String name)
	{
		this.mName = name;		
	}
	
	public String getName()
	{
		return mName;
	}
	
	@Override
  public String toString()
	{
		return mRelationshipId.toString();
	}

	@Override
  public int hashCode()
	{
		return mRelationshipId.hashCode();
	}

	@Override
  public boolean equals(Object object)
	{
		boolean equal = true;
		
		if (this == object)
		{
			equal = true;
		}
		else if (!(object instanceof Relationship))
		{
			equal = false;
		}
		else
		{
			Relationship other = (Relationship) object;
			equal = mRelationshipId.equals(other.getId());
		}
		
		return equal;
	}
}
