/*
 * Turns a protocol presence on a channel into a service presence and hands it to PresenceService,
 * keying it by a relationship id built from the channel and the sender's jid.
 */
package to.talk.jalebi.service;

import to.talk.jalebi.app.businessobjects.RelationshipId;
import to.talk.jalebi.contracts.protocol.listenersForService.IContactAvailabilityListener;
import to.talk.jalebi.protocol.Presence;
import to.talk.jalebi.utils.Utils;

public class ContactAvailabilityListener implements IContactAvailabilityListener {

	private IPresenceServiceConverter mConverter = new PresenceServiceConverter();
	private PresenceService mPresenceService;

	public ContactAvailabilityListener(PresenceService presenceService) {
		mPresenceService = presenceService;
	}

	@Override
	public void updateAvailability(String channel, Presence presence) {
		// Stripping the resource from the full jid means every resource of one contact maps to the
		// same relationship id.
		RelationshipId relationshipId = RelationshipId.getInstance(Utils.removeTilde(channel),
				Utils.removeResource(presence.getFullJid()), Utils.getServiceType(channel));

		to.talk.jalebi.app.businessobjects.Presence blockPresence =
				mConverter.convertToServicePresence(relationshipId, presence);

		mPresenceService.handleNewPresence(blockPresence);
	}
}
