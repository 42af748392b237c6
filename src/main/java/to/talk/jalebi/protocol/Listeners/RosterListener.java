/*
 * Turns an XMPP roster result into RosterContact objects and hands them to the receiver.
 * onNewIncomingPacket first checks that the packet is an iq of type result carrying a query in the
 * jabber:iq:roster namespace, then treats each child of that query as one contact item. Each item
 * becomes a contact keyed by the profile id and its processed jid, then gets its subscription
 * state, nickname, ask state and groups copied from the item's attributes and group children. The
 * whole list goes out in one contactsReceived call per roster packet.
 */
package to.talk.jalebi.protocol.Listeners;

import java.util.ArrayList;
import java.util.List;

import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.protocol.ContactSubscriptionStatus;
import to.talk.jalebi.protocol.PresenceSubscriptionStatus;
import to.talk.jalebi.protocol.RosterContact;
import to.talk.jalebi.protocol.XMPPChatProtocolReceiver;
import to.talk.jalebi.utils.Utils;

public class RosterListener implements IProtocolPacketListener {

	/**
	 * Receives the finished contact list; set once in the constructor.
	 */
	private XMPPChatProtocolReceiver mReceiver;

	public RosterListener(XMPPChatProtocolReceiver xmppChatProtocolReceiver) {
		mReceiver = xmppChatProtocolReceiver;
	}

	@Override
	public void onNewIncomingPacket(String profileId, IPacket newPacket) {
		// Packets that are not a roster result are ignored with no callback.
		if (isRoster(newPacket)) {
			List<IPacket> contactPackets = extractContactPackets(newPacket);
			List<RosterContact> roster = convertToRoster(profileId, contactPackets);
			mReceiver.contactsReceived(profileId, roster);
		}
	}

	private List<IPacket> extractContactPackets(IPacket newPacket) {
		IPacket query = newPacket.getChild("query");
		// Every child of query is treated as a contact whatever its element name; an empty query
		// gives an empty list, and contactsReceived is still called with it.
		return query.getChildren();
	}

	private boolean isRoster(IPacket newPacket) {
		// The query child is looked up only after isIQResultQuery has confirmed it exists.
		if (isIQResultQuery(newPacket)) {
			IPacket query = newPacket.getChild("query");
			if (hasNamespaceRoster(query)) {
				return true;
			}
		}
		return false;
	}

	private boolean hasNamespaceRoster(IPacket query) {
		return query.getAttribute("xmlns").equalsIgnoreCase("jabber:iq:roster");
	}

	private boolean isIQResultQuery(IPacket newPacket) {
		// The type test ignores case, so "RESULT" also matches, while an iq of type set fails it.
		return newPacket.is("iq") && newPacket.getAttribute("type").equalsIgnoreCase("result") && newPacket.hasChild("query");
	}

	private List<RosterContact> convertToRoster(String profileId, List<IPacket> contacts) {
		List<RosterContact> roster = new ArrayList<RosterContact>();
		for (IPacket child : contacts) {
			// One RosterContact per item, kept in the item order of the packet.
			RosterContact contact = makeRosterContact(profileId, child);
			roster.add(contact);
		}
		return roster;
	}

	private RosterContact makeRosterContact(String profileId, IPacket packet) {
		RosterContact rosterContact = createNewContact(profileId, packet);
		setSubscription(packet, rosterContact);
		checkNickname(packet, rosterContact);
		processAskAttribute(packet, rosterContact);
		setFolders(packet, rosterContact);
		return rosterContact;
	}

	private RosterContact createNewContact(String profileId, IPacket packet) {
		// The contact is keyed by the profile id plus the jid attribute after Utils.removeResource
		// has processed it.
		String jid = Utils.removeResource(packet.getAttribute("jid"));
		return new RosterContact(profileId, jid);
	}

	private void setFolders(IPacket packet, RosterContact rosterContact) {
		List<String> folderList = extractFolders(packet);
		rosterContact.setFolders(folderList);
	}

	private void processAskAttribute(IPacket packet, RosterContact rosterContact) {
		String ask = packet.getAttribute("ask");
		// The ask attribute is passed to convert even when absent, so a null value is left for
		// ContactSubscriptionStatus.convert to handle.
		rosterContact.setContactSubscriptionStatus(ContactSubscriptionStatus.convert(ask));
	}

	private void checkNickname(IPacket packet, RosterContact rosterContact) {
		String name = packet.getAttribute("name");
		// A missing name attribute is passed through as is, so the nickname may be set to null.
		rosterContact.setNickName(name);
	}

	private void setSubscription(IPacket packet, RosterContact rosterContact) {
		String sub = packet.getAttribute("subscription");
		PresenceSubscriptionStatus subscriptionState = processPresenceSubscriptionAttribute(sub);
		rosterContact.setPresenceSubscriptionStatus(subscriptionState);
	}

	private List<String> extractFolders(IPacket packet) {
		List<String> folderList = new ArrayList<String>();
		for (IPacket p : packet.getChildren()) {
			// Only group children with text count; empty group elements are skipped, and duplicate
			// names are kept in order.
			if (p.is("group") && p.getText() != null) {
				folderList.add(p.getText());
			}
		}
		return folderList;
	}

	private PresenceSubscriptionStatus processPresenceSubscriptionAttribute(String sub) {
		PresenceSubscriptionStatus subscriptionState = null;
		// With no subscription attribute the status stays null rather than going through convert.
		if (sub != null) {
			subscriptionState = PresenceSubscriptionStatus.convert(sub);
		}
		return subscriptionState;
	}




}
