/*
 * Sends presence packets that carry a type attribute to the receiver by subscription type:
 * subscribe becomes subscriptionRequestReceived and subscribed becomes
 * subscriptionRequestAccepted, each with a contact built from the profile id and the sender
 * address. Other types, including unsubscribe and unsubscribed, produce no call.
 */
package to.talk.jalebi.protocol.Listeners;

import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.protocol.RosterContact;
import to.talk.jalebi.protocol.XMPPChatProtocolReceiver;

public class SubscriptionListener implements IProtocolPacketListener {

	private XMPPChatProtocolReceiver mReceiver;

	public SubscriptionListener(XMPPChatProtocolReceiver xmppChatProtocolReceiver) {
		mReceiver = xmppChatProtocolReceiver;
	}

	@Override
	public void onNewIncomingPacket(String profileId, IPacket packet) {
		if (packet.is("presence") && packet.hasAttr("type")) {
			String type = packet.getAttribute("type");
			String from = packet.getAttribute("from");
			// The from address is used as is, without the resource removal the roster path
			// applies.
			RosterContact contact = new RosterContact(profileId, from);
			if (type.equalsIgnoreCase("subscribe")) {
				mReceiver.subscriptionRequestReceived(contact);
			} else if (type.equalsIgnoreCase("subscribed")) {
				mReceiver.subscriptionRequestAccepted(contact);
			} else if (type.equalsIgnoreCase("unsubscribe")) {
				// do nothing
			} else if (type.equalsIgnoreCase("unsubscribed")) {
				// do nothing
			}
		}
	}
}
