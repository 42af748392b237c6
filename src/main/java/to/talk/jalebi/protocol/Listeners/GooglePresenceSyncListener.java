/*
 * Reads the account's own shared status from an iq query in the "google:shared-status" namespace
 * and passes it to the receiver as a ProtocolAccountPresence. The query is checked in three parts:
 * whether an invisible flag is set, the status text, and the show value. An invisible account is
 * reported with type "invisible". Otherwise the show value picks the type, and any unexpected
 * value falls back to "chat". The receiver gets the channel, the built presence and the original
 * packet.
 */
package to.talk.jalebi.protocol.Listeners;

import java.util.Arrays;

import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.protocol.GooglePresenceType;
import to.talk.jalebi.protocol.ProtocolAccountPresence;
import to.talk.jalebi.protocol.XMPPChatProtocolReceiver;
import to.talk.jalebi.utils.Utils;

public class GooglePresenceSyncListener implements IProtocolPacketListener {

    private XMPPChatProtocolReceiver mReceiver;

    public GooglePresenceSyncListener(XMPPChatProtocolReceiver receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void onNewIncomingPacket(String channel, IPacket packet) {
        // Only iq packets that carry a query child reach the namespace check.
        if (isIQQuery(packet)) {
            IPacket query = packet.getChild("query");
            if (isNamespaceSharedStatus(query)) {
                boolean visible = getVisibility(query);
                String currentStatus = getCurrentStatus(query);
                String currentShow = getShow(query);
                ProtocolAccountPresence sharedPresence;
                // Invisibility wins over the show value, so an invisible account is reported as
                // "invisible" whatever its show is.
                if (!visible) {
                    sharedPresence = new ProtocolAccountPresence("invisible", currentStatus);
                } else {
                    String type;
                    // The match is exact and case-sensitive, so only "default" and "dnd" get
                    // through, and they are upper-cased to name the enum constant; for example
                    // "DND" or "away" fails the check.
                    if(Arrays.asList("default","dnd").contains(currentShow)){
                        type = GooglePresenceType.convertFromGooglePresenceType(GooglePresenceType.valueOf(currentShow.toUpperCase()));
                    }else{
                        // An unrecognised show still yields a presence of type "chat", with the
                        // bad value logged.
                        type = "chat";
                        Utils.logE("TALKTO_GooglePresenceSyncListener", "Invalid show value received: " + currentShow);
                    }
                    sharedPresence = new ProtocolAccountPresence(type, currentStatus);
                }
                mReceiver.updateAccountPresence(channel, sharedPresence, packet);
            }
        }
    }

    private boolean isNamespaceSharedStatus(IPacket query) {
        // The namespace must match exactly, with no case folding.
        return query.getAttribute("xmlns").equals("google:shared-status");
    }

    private boolean isIQQuery(IPacket packet) {
        return packet.is("iq") && packet.hasChild("query");
    }

    private String getShow(IPacket query) {
        // If the show child is absent or has no text, "default" is used, which the list check
        // below accepts.
        String currentShow = "default";
        if (query.hasChild("show")) {
            IPacket currentShowPacket = query.getChild("show");
            if (currentShowPacket.getText() != null) {
                currentShow = currentShowPacket.getText();
            }
        }
        return currentShow;
    }

    private String getCurrentStatus(IPacket query) {
        // A missing status child or status text gives an empty string, never null.
        String currentStatus = "";
        if (query.hasChild("status")) {
            IPacket currentStatusPacket = query.getChild("status");
            if (currentStatusPacket.getText() != null) {
                currentStatus = currentStatusPacket.getText();
            }
        }
        return currentStatus;
    }

    private boolean getVisibility(IPacket query) {
        boolean visibility = true;
        // The account counts as invisible only when an invisible child has a value attribute equal
        // to "true" in any case, such as "TRUE".
        if (query.hasChild("invisible") && query.getChild("invisible").getAttribute("value").equalsIgnoreCase("true")) {
            visibility = false;
        }
        return visibility;
    }

}
