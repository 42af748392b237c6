/*
 * Handles an iq that carries a vCard child: VCardProcessor parses that child, then the card is
 * tagged with the account, taken from the to address after Utils.removeResource, and with the
 * sender jid as given, and passed to the receiver with the profile id.
 */
package to.talk.jalebi.protocol.Listeners;

import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.protocol.VCard;
import to.talk.jalebi.protocol.XMPPChatProtocolReceiver;
import to.talk.jalebi.utils.Utils;

public class VCardListener implements IProtocolPacketListener {

	private XMPPChatProtocolReceiver mReceiver;

	public VCardListener(XMPPChatProtocolReceiver receiver) {
		mReceiver = receiver;
	}

	@Override
	public void onNewIncomingPacket(String profileId, IPacket newPacket) {
		if (newPacket.is("iq") && newPacket.hasChild("vCard")) {
			String account = Utils.removeResource(newPacket.getAttribute("to"));
			String jid = newPacket.getAttribute("from");
			// A new processor per packet; it has no fields, so nothing carries over between
			// packets.
			VCardProcessor processor = new VCardProcessor();
			VCard vCard = processor.processVcardPacket(newPacket.getChild("vCard"));
			vCard.setAccount(account);
			vCard.setJid(jid);
			mReceiver.vCardReceived(profileId, vCard);
		}
	}

}
