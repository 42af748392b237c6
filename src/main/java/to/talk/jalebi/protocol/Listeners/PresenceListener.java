/*
 * Converts a "presence" packet into a Presence and passes it to the receiver. It reads the type
 * attribute and, when the packet has children, the show, status, device details and vCard hash. An
 * "unavailable" type forces the show to OFFLINE. When a vCard hash is found, the receiver is first
 * told of it under the bare sender JID, then given the full presence.
 */
package to.talk.jalebi.protocol.Listeners;

import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.protocol.Presence;
import to.talk.jalebi.protocol.PresenceShow;
import to.talk.jalebi.protocol.PresenceType;
import to.talk.jalebi.protocol.XMPPChatProtocolReceiver;
import to.talk.jalebi.utils.Utils;

public class PresenceListener implements IProtocolPacketListener {

    private XMPPChatProtocolReceiver mReceiver;

    public PresenceListener(XMPPChatProtocolReceiver xmppChatProtocolReceiver) {
        this.mReceiver = xmppChatProtocolReceiver;
    }

    @Override
    public void onNewIncomingPacket(String channel, IPacket packet) {
        // Packets with any other name are ignored; BulkPresencesListener sends each of its child
        // presences through here too.
        if (packet.is("presence")) {
            Presence presence = convertToPresence(packet);
            // The hash is reported under the sender's bare JID, before presenceReceived, and only
            // when one was found.
            if (presence.getVCardHash() != null)
                mReceiver.vCardHashReceived(channel, Utils.removeResource(presence.getFullJid()),
                        presence.getVCardHash());
            mReceiver.presenceReceived(channel, presence);
        }
    }

    private Presence convertToPresence(IPacket packet) {
        String fullJid = packet.getAttribute("from");
        Presence presence = new Presence(fullJid);
        checkForTypeAttribute(packet, presence);
        // Child elements are read only when the packet has children, so a bare presence carries
        // just its sender and type.
        if (packet.hasChildren()) {
            checkForShow(packet, presence);
            checkForStatusMessage(packet, presence);
            checkForDeviceInfo(packet, presence);
            checkForVcardHash(packet, presence);
        }
        // This runs after the show child is read, so an unavailable presence becomes OFFLINE even
        // if it carries a show element.
        if (presence.getType() != null && presence.getType().equals(PresenceType.UNAVAILABLE)) {
            presence.setShow(PresenceShow.OFFLINE);
        }
        return presence;
    }

    private void checkForTypeAttribute(IPacket packet, Presence presence) {
        if (packet.hasAttr("type")) {
            presence.setType(PresenceType.convert(packet.getAttribute("type")));
        }
    }

    private void checkForVcardHash(IPacket packet, Presence presence) {
        // Both sources can set the hash; when a packet has both, the photo text from the
        // vcard-temp update is applied second and wins.
        if (packet.hasChild("x-vcardhash")) {
            presence.setVCardHash(packet.getChild("x-vcardhash").getAttribute("version"));
        }
        if (packet.hasChild("x")) {
            IPacket child = packet.getChild("x");
            if (isVcardUpdated(child) && child.hasChild("photo")) {
                presence.setVCardHash(child.getChild("photo").getText());
            }
        }
    }

    private boolean isVcardUpdated(IPacket child) {
        // The namespace attribute must be present, and its value is compared ignoring case.
        return child.hasAttr("xmlns") && child.getAttribute("xmlns").equalsIgnoreCase("vcard-temp:x:update");
    }

    private void checkForDeviceInfo(IPacket packet, Presence presence) {
        // Each device field is set only when its child exists, so missing ones keep Presence's
        // defaults.
        if (packet.hasChild("device")) {
            presence.setDevice(packet.getChild("device").getText());
        }
        if (packet.hasChild("device-name")) {
            presence.setDeviceName(packet.getChild("device-name").getText());
        }
        if (packet.hasChild("version")) {
            presence.setVersion(packet.getChild("version").getText());
        }
    }

    private void checkForShow(IPacket packet, Presence presence) {
        if (packet.hasChild("show")) {
            // The raw show text is passed to PresenceShow.convert, and only when a show child
            // exists.
            presence.setShow(PresenceShow.convert(packet.getChild("show").getText()));
        }
    }

    private void checkForStatusMessage(IPacket packet, Presence presence) {
        if (packet.hasChild("status")) {
            presence.setStatusMessage(packet.getChild("status").getText());
        }
    }

}
