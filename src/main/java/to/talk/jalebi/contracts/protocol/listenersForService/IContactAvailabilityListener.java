/*
 * Receives a Presence for one contact id; registered through
 * IChatProtocol.addAvailabilityListener.
 */
package to.talk.jalebi.contracts.protocol.listenersForService;

import to.talk.jalebi.protocol.Presence;

public interface IContactAvailabilityListener {

	public void updateAvailability(String contactId, Presence availability);
}
