/*
 * A class rather than an interface: both callbacks do nothing by default, so a subclass may
 * override just one.
 */
package to.talk.jalebi.contracts.protocol.listenersForService;

import to.talk.jalebi.protocol.RosterContact;

public class ISubscriptionListener {

	public void requestReceived(RosterContact contact){};
	
	public void requestAccepted(RosterContact contact){};
}
