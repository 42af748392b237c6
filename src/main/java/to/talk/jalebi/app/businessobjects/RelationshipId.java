/*
 * Identity of a relationship between "me", "you" and a service type. getInstance caches instances,
 * so repeated lookups of the same triple return one object. The joined id string drives toString,
 * hashCode and equals.
 */
package to.talk.jalebi.app.businessobjects;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RelationshipId
{
	/**
	 * Cache keyed by the id string and shared by every caller in the process; getInstance never
	 * removes entries.
	 */
	private static final Map<String, RelationshipId> mInstances = Collections.synchronizedMap(new HashMap<String, RelationshipId>());

	public static RelationshipId getInstance(String me, String you, ChatServiceType serviceType)
	{
		// This key must match the mId built in the constructor: me "a", you "b" and type gt give
		// "b#a#gt".
		String key = you + "#" + me + "#" + serviceType;
		RelationshipId relationshipId = mInstances.get(key);

		if (relationshipId == null)
		{
			relationshipId = new RelationshipId(me, you, serviceType);
			// Stores the new instance under its own mId, which equals the key looked up above.
			mInstances.put(relationshipId.mId, relationshipId);
		}

		return relationshipId;
	}
	
	private final String mMe;
	private final String mYou;
	private final String mId;
	private final ChatServiceType mChatServiceType;

	private RelationshipId(String me, String you, ChatServiceType chatServiceType)
	{
		mMe = me;
		mYou = you;
		mChatServiceType = chatServiceType;
		// The order is you, then me, then the service type, joined by '#'.
		mId = mYou + "#" + mMe + "#" + mChatServiceType;
	}

	public String getMe()
	{
		return mMe;
	}

	public String getYou()
	{
		return mYou;
	}

	public ChatServiceType getChatServiceType()
	{
		return mChatServiceType;
	}

	@Override
	public String toString()
	{
		return mId;
	}

	@Override
	public int hashCode()
	{
		return mId.hashCode();
	}

	@Override
	public boolean equals(Object object)
	{
		boolean equal = true;

		if (this == object)
		{
			equal = true;
		}
		else if (!(object instanceof RelationshipId))
		{
			equal = false;
		}
		else
		{
			RelationshipId other = (RelationshipId) object;
			equal = mId.equals(other.mId);
		}

		return equal;
	}
}
