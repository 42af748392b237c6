/*
 * Orders presences so that the better one sorts first. Presence type decides first: available and
 * busy share the top rank, then away, then offline. Ties are broken by the chat service's place in
 * a fixed list, pp first and fb last.
 */
package to.talk.jalebi.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.app.businessobjects.ContactPresenceType;
import to.talk.jalebi.app.businessobjects.Presence;

public class BestPresenceComparator implements Comparator<Presence> {

	private List<ChatServiceType> serviceTypeOrderedList = new ArrayList<ChatServiceType>() {
		{
			add(ChatServiceType.pp);
			add(ChatServiceType.tt);
			add(ChatServiceType.gt);
			add(ChatServiceType.msn);
			add(ChatServiceType.fb);
		}
	};

	private Map<ContactPresenceType, Integer> presenceTypeOrderMap = new HashMap<ContactPresenceType, Integer>() {
		{
			put(ContactPresenceType.AVAILABLE, 0);
			put(ContactPresenceType.BUSY, 0);
			put(ContactPresenceType.AWAY, 1);
			put(ContactPresenceType.OFFLINE, 2);
		}
	};

	@Override
	public int compare(Presence leftHandSide, Presence rightHandSide) {
		// Each presence type passed in must be a map key, because get returns null for others and
		// unboxing that null throws NullPointerException.
		int diff = presenceTypeOrderMap.get(leftHandSide.getPresenceType()) -
				presenceTypeOrderMap.get(rightHandSide.getPresenceType());
		if (diff == 0) {
			// With equal rank, the earlier service wins: AWAY on gt (index 2) against AWAY on fb
			// (index 4) gives -2, so gt sorts first.
			diff = serviceTypeOrderedList.indexOf(leftHandSide.getRelationshipId().getChatServiceType()) -
				serviceTypeOrderedList.indexOf(rightHandSide.getRelationshipId().getChatServiceType());
		}
		return diff;
	}
}
