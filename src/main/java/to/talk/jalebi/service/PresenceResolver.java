/*
 * Picks a single presence from a list by sorting the list in place and taking its first element.
 */
package to.talk.jalebi.service;

import java.util.Collections;
import java.util.List;

import to.talk.jalebi.app.businessobjects.Presence;

public class PresenceResolver
{
	private PresenceComparator mPresenceComparator = new PresenceComparator();
	private BestPresenceComparator mBestPresenceComparator = new BestPresenceComparator();

	public Presence resolvePresence(List<Presence> presences)
	{
		// Sorts the caller's own list, so its order changes. The list must not be empty, since
		// get(0) follows directly.
		Collections.sort(presences, mPresenceComparator);
		return presences.get(0);
	}

	public Presence resolveBestPresence(List<Presence> presences)
	{
		// Same in-place sort and first-element pick, with BestPresenceComparator supplying the
		// order.
		Collections.sort(presences, mBestPresenceComparator);
		return presences.get(0);
	}

}
