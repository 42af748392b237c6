/*
 * A contact's presence at a point in time: type, status text, full jid, relationship id and
 * timestamp, all final. Equality looks only at the type and status, so the same state reported
 * from another jid or at another time compares equal.
 */
package to.talk.jalebi.app.businessobjects;

public class Presence
{
	private final ContactPresenceType mPresenceType;
	private final String mStatus;
	private final String mFullJid;
	private final long mTimestamp;
	private final RelationshipId mRelationshipId;

	public Presence(
			ContactPresenceType presenceType,
			String statusMessage,
			String fullJid,
			RelationshipId relationshipId,
			long time)
	{
    mPresenceType = presenceType;
    // A status made only of whitespace becomes null, so "  " and null count as the same status.
    // Null passes through, and other text is kept untrimmed.
    mStatus = statusMessage == null || statusMessage.trim().length() != 0 ? statusMessage : null ;
    mFullJid = fullJid;
    mTimestamp = time;
    mRelationshipId = relationshipId;
  }

  public String getFullJid()
  {
  	return mFullJid;
  }

  public long getTimestamp()
  {
  	return mTimestamp;
  }

	public String getStatus()
	{
  	return mStatus;
  }
	
	public ContactPresenceType getPresenceType()
	{
  	return mPresenceType;
  }

	public RelationshipId getRelationshipId()
	{
		return mRelationshipId;
	}
	
	@Override
	public boolean equals(Object object)
	{
		boolean equal = true;
		
		if (this != object)
		{
			if (!(object instanceof Presence))
			{
				equal = false;
			}
			else
			{
				Presence other = (Presence) object;

				// mPresenceType must be non-null here. A null status matches only another null
				// status.
				if (this.mPresenceType.equals(other.getPresenceType()))
				{
					if (this.mStatus != null)
					{
						equal = this.mStatus.equals(other.getStatus());
					}
					else if (other.getStatus() != null)
					{
						equal = false;
					}
				}
				else
				{
					equal = false;
				}
			}
		}
		
		return equal;
	}
}
