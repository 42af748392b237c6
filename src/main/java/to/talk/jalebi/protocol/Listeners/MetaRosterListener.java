/*
 * Builds the meta roster from iq packets. An iq of type "set" with a meta-contact child becomes a
 * MetaContact. That MetaContact holds one RosterContact for each contact child, each carrying its
 * subscription, nickname and folder groups, and is passed to the receiver. An iq "result" carrying
 * an mr-version attribute marks the end of the roster, and that version goes to the receiver.
 * Meta-contacts outside the "#mr" extension namespace are logged and dropped.
 */
package to.talk.jalebi.protocol.Listeners;

import java.util.ArrayList;
import java.util.List;

import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.protocol.MetaContact;
import to.talk.jalebi.protocol.PresenceSubscriptionStatus;
import to.talk.jalebi.protocol.RosterContact;
import to.talk.jalebi.protocol.XMPPChatProtocolReceiver;
import to.talk.jalebi.utils.Utils;

public class MetaRosterListener implements IProtocolPacketListener {

    private final String LOGTAG = "TALKTO_MetaContactListener";
    private XMPPChatProtocolReceiver mReceiver;

    public MetaRosterListener(XMPPChatProtocolReceiver xmppChatProtocolReceiver) {
        this.mReceiver = xmppChatProtocolReceiver;
    }

    @Override
    public void onNewIncomingPacket(String channel, IPacket packet) {
        // The meta-contact check runs first, so an end-of-roster check happens only for packets
        // that are not "set" iqs with a meta-contact child.
        if (isMetaContact(packet)) {
            IPacket metaContactPacket = packet.getChild("meta-contact");
            MetaContact contact = convertToContact(metaContactPacket);
            if (contact != null) {
                mReceiver.contactReceived(contact);
            } else {
                // The only null from convertToContact is a meta-contact outside the #mr namespace.
                Utils.logE(LOGTAG, "Invalid namespace for meta contact");
            }
        } else if (isEndOfMetaRoster(packet)) {
            // The roster version from the closing result is passed on so the receiver can record
            // which version it now holds.
            String version = packet.getAttribute("mr-version");
            mReceiver.rosterEndReceived(version);
        }
    }

    private boolean isEndOfMetaRoster(IPacket packet) {
        // The type must be exactly "result", case-sensitive, unlike the case-insensitive "set"
        // check below.
        return packet.is("iq") && packet.getAttribute("type").equals("result")
                && packet.hasAttr("mr-version");
    }

    private boolean isMetaContact(IPacket packet) {
        if (packet.is("iq")) {
            String type = packet.getAttribute("type");
            if (isTypeSetAndHasMetaContact(packet, type)) {
                return true;
            }
        }
        return false;
    }

    private boolean isTypeSetAndHasMetaContact(IPacket packet, String type) {
        // Any casing of "set" is accepted, such as "SET".
        return type.equalsIgnoreCase("set") && packet.hasChild("meta-contact");
    }

    private MetaContact convertToContact(IPacket packet) {
        MetaContact metaContact = null;
        if (hasNamespaceMetaRoster(packet)) {
            metaContact = createContact(packet);
        }
        return metaContact;
    }

    private boolean hasNamespaceMetaRoster(IPacket packet) {
        // The namespace comparison ignores case.
        return packet.getAttribute("xmlns").equalsIgnoreCase("http://talk.to/extension#mr");
    }

    private MetaContact createContact(IPacket metaContactPacket) {
        // Version and id come from the meta-contact element itself, not from its contact children.
        String version = metaContactPacket.getAttribute("mr-version");
        String id = metaContactPacket.getAttribute("mr-id");
        MetaContact contact = new MetaContact(version, id);
        List<IPacket> children = metaContactPacket.getChildren();
        // Only children named "contact" become roster contacts; any other child is skipped.
        for (IPacket packet : children) {
            if (packet.is("contact")) {
                RosterContact rosterContact = convertToRosterContact(packet);
                contact.addContact(rosterContact);
            }
        }
        return contact;
    }

    private RosterContact convertToRosterContact(IPacket packet) {
        RosterContact rosterContact = createNewRosterContact(packet);
        setSubscription(packet, rosterContact);
        checkForNicknameAndFolders(packet, rosterContact);
        return rosterContact;
    }

    private RosterContact createNewRosterContact(IPacket packet) {
        // The owning account is taken from "to" and the contact's JID from "from", both as given,
        // with resources kept.
        String account = packet.getAttribute("to");
        String jid = packet.getAttribute("from");
        return new RosterContact(account, jid);
    }

    private void setSubscription(IPacket packet, RosterContact rosterContact) {
        PresenceSubscriptionStatus status = PresenceSubscriptionStatus.convert
                (packet.getAttribute("subscription"));
        rosterContact.setPresenceSubscriptionStatus(status);
    }

    private void checkForNicknameAndFolders(IPacket packet, RosterContact rosterContact) {
        // A contact without an item child keeps whatever nickname and folders RosterContact starts
        // with.
        if (packet.hasChild("item")) {
            // Each contact gets its own new folder list, filled from the item element that
            // getChild returns.
            List<String> folders = new ArrayList<String>();
            IPacket item = packet.getChild("item");
            String nickname = item.getAttribute("name");
            addFolders(folders, item);
            rosterContact.setNickName(nickname);
            rosterContact.setFolders(folders);
        }
    }

    private void addFolders(List<String> groups, IPacket item) {
        for (IPacket child : item.getChildren()) {
            if (child.is("group")) {
                // Group texts are added in document order, and duplicates are kept.
                groups.add(child.getText());
            }
        }
    }

}
