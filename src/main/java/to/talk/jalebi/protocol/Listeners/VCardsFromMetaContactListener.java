/*
 * Handles iq packets of type set that carry a meta-contact element, each of whose children wraps
 * one vCard. Every child is parsed with one shared VCardProcessor and tagged with the child's to
 * and from attributes as account and jid. Each resulting card is then delivered to the receiver in
 * its own vCardReceived call, in child order.
 */
package to.talk.jalebi.protocol.Listeners;

import java.util.ArrayList;
import java.util.List;

import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.protocol.VCard;
import to.talk.jalebi.protocol.XMPPChatProtocolReceiver;

public class VCardsFromMetaContactListener implements IProtocolPacketListener {

	private XMPPChatProtocolReceiver mReceiver;

	public VCardsFromMetaContactListener(XMPPChatProtocolReceiver receiver) {
		mReceiver = receiver;
	}

	@Override
	public void onNewIncomingPacket(String profileId, IPacket packet) {
		if(isMetaContact(packet)){
			IPacket metaContactPacket = packet.getChild("meta-contact");
			List<VCard> vCards = extractVCards(metaContactPacket);
			for (VCard vcard : vCards) {
				mReceiver.vCardReceived(profileId, vcard);
			}
		}
	}

	private boolean isMetaContact(IPacket packet) {
		if(packet.is("iq")){
			String type = packet.getAttribute("type");
			// The type test ignores case, so "SET" also matches.
			if(isTypeSetAndHasMetaContact(packet, type)){
				return true;
			}
		}
		return false;
	}

	private boolean isTypeSetAndHasMetaContact(IPacket packet, String type) {
		return type.equalsIgnoreCase("set") && packet.hasChild("meta-contact");
	}

	private List<VCard> extractVCards(IPacket metaContactPacket) {
		List<VCard> vCards= new ArrayList<VCard>();
		VCardProcessor processor = new VCardProcessor();
		for(IPacket packet: metaContactPacket.getChildren()){
			// Each child of meta-contact must hold a vCard element, since the result of getChild
			// goes straight to the processor.
			IPacket vCardPacket = packet.getChild("vCard");
			VCard vcard = processor.processVcardPacket(vCardPacket);
			// Unlike VCardListener, the to address is used as the account without removing a
			// resource.
			vcard.setAccount(packet.getAttribute("to"));
			vcard.setJid(packet.getAttribute("from"));
			vCards.add(vcard);
		}
		return vCards;
	}

}
