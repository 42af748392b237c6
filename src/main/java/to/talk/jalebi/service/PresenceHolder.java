/*
 * Holds one contact's presence per full JID, with every access locked on the map. An OFFLINE
 * presence deletes that JID's entry instead of being stored, so addPresence never leaves an
 * offline presence in the holder.
 */
package to.talk.jalebi.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import to.talk.jalebi.app.businessobjects.ContactPresenceType;
import to.talk.jalebi.app.businessobjects.Presence;

public class PresenceHolder
{
	private final Map<String, Presence> mResourcePresences = new HashMap<String, Presence>();

	public void addPresence(Presence p)
	{

		synchronized (mResourcePresences)
		{
			if (p.getPresenceType().equals(ContactPresenceType.OFFLINE))
			{
				mResourcePresences.remove(p.getFullJid());
			}
			else
			{
				mResourcePresences.put(p.getFullJid(), p);
			}
		}
	}

	public List<Presence> getPresences()
	{
		synchronized (mResourcePresences)
		{
			// Returns a copy, so callers can iterate it while calling removePresence. An empty
			// list means no resource is held.
			return new ArrayList<Presence>(mResourcePresences.values());
		}
	}

	public void removePresence(String resource)
	{
		synchronized (mResourcePresences)
		{
			mResourcePresences.remove(resource);
		}
	}
}
