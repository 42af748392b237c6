/*
 * Keeps the in-memory presence of every contact relationship, each in its own PresenceHolder, and
 * mirrors changes to the presence store on the DB executor. handleNewPresence stores a raw
 * presence, resolves the relationship's single effective presence before and after, and notifies
 * listeners only when that changed. clearPresences drops stale entries for one account and then
 * clears the store the same way. setup must run first: it loads stored presences and only then
 * registers for live availability updates.
 */
package to.talk.jalebi.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import to.talk.jalebi.app.businessobjects.ContactPresenceType;
import to.talk.jalebi.app.businessobjects.Presence;
import to.talk.jalebi.app.businessobjects.Relationship;
import to.talk.jalebi.app.businessobjects.RelationshipId;
import to.talk.jalebi.contracts.protocol.IChatProtocol;
import to.talk.jalebi.contracts.service.IPresenceService;
import to.talk.jalebi.contracts.service.IPresenceServiceListener;
import to.talk.jalebi.contracts.store.IPresenceStore;
import to.talk.jalebi.utils.ExecutorUtils;

public class PresenceService implements IPresenceService
{
	/**
	 * The synchronized map covers single calls. clearPresences also locks the map to walk its
	 * entries, and takes the mListeners lock inside that lock.
	 */
	private final Map<RelationshipId, PresenceHolder> mPresences = Collections.synchronizedMap(new HashMap<RelationshipId, PresenceHolder>());
	private final List<IPresenceServiceListener> mListeners = new ArrayList<IPresenceServiceListener>();
	private IChatProtocol mProtocol;
	private IPresenceStore mPresenceStore;
	private ExecutorUtils mExecutor;
	private PresenceResolver mPresenceResolver = new PresenceResolver();

	public PresenceService(IChatProtocol protocol, IPresenceStore presenceStore, ExecutorUtils executor)
	{
		mProtocol = protocol;
		mPresenceStore = presenceStore;
		mExecutor = executor;
	}

	@Override
	public void setup()
	{
		// Stored presences are replayed straight into memory, without notifying listeners or
		// saving them back, before live ones can arrive.
		List<Presence> presences = mPresenceStore.getPresences();
		for (Presence presence : presences)
		{
			addNewPresence(presence);
		}
		mProtocol.addAvailabilityListener(new ContactAvailabilityListener(this));
	}

	@Override
	public void clearPresences(final String accountId, final long timeOfEvent)
	{
		// Example: with timeOfEvent 150, a presence stamped 100 under this account is removed and
		// one stamped 200 stays. Holders emptied this way stay in the map, and getPresence then
		// reports them as offline.
		synchronized (mPresences)
		{
			Iterator<Map.Entry<RelationshipId, PresenceHolder>> it = mPresences.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry<RelationshipId, PresenceHolder> pairs = it.next();
				RelationshipId rId = pairs.getKey();
				PresenceHolder holder = pairs.getValue();
				if (rId.getMe().equals(accountId))
				{
					boolean changeInPresence = false;
					// Iterates a copy from getPresences, so removing from the holder inside the
					// loop does not disturb the iteration.
					Iterator<Presence> it2 = holder.getPresences().iterator();
					while (it2.hasNext())
					{
						Presence p = it2.next();
						if (p.getTimestamp() < timeOfEvent)
						{
							holder.removePresence(p.getFullJid());
							changeInPresence = true;
						}
					}
					if (changeInPresence)
					{
						synchronized (mListeners)
						{
							for (IPresenceServiceListener listener : mListeners)
							{
								// Listeners receive null rather than a resolved presence for
								// relationships changed by the sweep.
								listener.presenceUpdated(rId, null);
							}
						}
					}
				}
			}
		}
		// Runs after the in-memory sweep and outside the lock; the store is cleared asynchronously
		// with the same account and cut-off time.
		clearPresencesFromDatabase(accountId, timeOfEvent);
	}

	private void clearPresencesFromDatabase(final String accountId, final long timeOfEvent)
	{
		mExecutor.scheduleOnDBExecutor(new Runnable()
		{
			@Override
			public void run()
			{
				mPresenceStore.clearPresences(accountId, timeOfEvent);
			}
		});
	}

	@Override
	public Presence getBestPresence(List<Relationship> relationships)
	{
		// Adds one entry per relationship, offline placeholders included, so the list is non-empty
		// whenever relationships is, which resolveBestPresence needs.
		List<Presence> presences = new ArrayList<Presence>();
		for (Relationship rel : relationships)
		{
			presences.add(getPresence(rel.getId()));
		}
		return mPresenceResolver.resolveBestPresence(presences);
	}

	@Override
	public Presence getPresence(RelationshipId id)
	{
		PresenceHolder holder = mPresences.get(id);
		// With no holder, or an empty one, a new OFFLINE presence with null status, null JID and
		// timestamp 0 is returned for the relationship.
		if ((holder == null) || (holder.getPresences().size() == 0))
		{
			return new Presence(ContactPresenceType.OFFLINE, null, null, id, 0l);
		}
		return mPresenceResolver.resolvePresence(holder.getPresences());
	}

	@Override
	public void addListener(IPresenceServiceListener listener)
	{
		synchronized (mListeners)
		{
			mListeners.add(listener);
		}
	}

	@Override
	public void removeListener(IPresenceServiceListener listener)
	{
		synchronized (mListeners)
		{
			mListeners.remove(listener);
		}
	}

	public void handleNewPresence(Presence presence)
	{
		RelationshipId relationshipId = presence.getRelationshipId();
		// Resolving before and after the add means an update that does not change the winning
		// presence, such as a new resource that does not sort first, reaches no listener. A change
		// is detected with Presence.equals.
		Presence oldPresence = getPresence(relationshipId);
		addNewPresence(presence);
		Presence newPresence = getPresence(relationshipId);

		if (!oldPresence.equals(newPresence))
		{
			synchronized (mListeners)
			{
				for (IPresenceServiceListener listener : mListeners)
				{
					listener.presenceUpdated(relationshipId, newPresence);
				}
			}
		}
		// The raw presence is saved even when no listener was notified, including an OFFLINE one
		// that only removed an entry from memory.
		savePresenceToDatabase(presence);
	}

	private void savePresenceToDatabase(final Presence presence)
	{
		mExecutor.scheduleOnDBExecutor(new Runnable()
		{
			@Override
			public void run()
			{
				mPresenceStore.save(presence);
			}
		});
	}

	/**
	 * Synchronized on the service so that creating a holder and putting it in the map happen
	 * together, and two first presences for one relationship cannot each create a holder.
	 */
	private synchronized void addNewPresence(Presence presence)
	{
		RelationshipId relationshipId = presence.getRelationshipId();
		PresenceHolder holder = mPresences.get(relationshipId);
		if (holder == null)
		{
			holder = new PresenceHolder();
			holder.addPresence(presence);
			mPresences.put(relationshipId, holder);
		}
		else
		{
			holder.addPresence(presence);
		}
	}


}
