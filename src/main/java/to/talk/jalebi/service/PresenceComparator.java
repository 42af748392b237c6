/*
 * Orders presences by presence type ordinal, lowest first, and for equal types puts the more
 * recent timestamp first, so the head of a sorted list is the preferred presence.
 */
package to.talk.jalebi.service;

import java.util.Comparator;

import to.talk.jalebi.app.businessobjects.Presence;

public class PresenceComparator implements Comparator<Presence>
{
	@Override
	public int compare(Presence pr1, Presence pr2)
	{
		int value = pr1.getPresenceType().ordinal() - pr2.getPresenceType().ordinal();
		if (value == 0)
		{
			// newer presence first
			value = Long.compare(pr2.getTimestamp(), pr1.getTimestamp());
		}
		return value;
	}
}
