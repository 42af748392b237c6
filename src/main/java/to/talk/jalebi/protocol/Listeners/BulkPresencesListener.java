/*
 * Splits a "presences" packet into its child packets and hands each child, with the same channel,
 * to one PresenceListener built on the shared receiver.
 */
package to.talk.jalebi.protocol.Listeners;

import java.util.List;

import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.protocol.XMPPChatProtocolReceiver;

public class BulkPresencesListener implements IProtocolPacketListener {

    private XMPPChatProtocolReceiver mReceiver;

    public BulkPresencesListener(XMPPChatProtocolReceiver xmppChatProtocolReceiver) {
        this.mReceiver = xmppChatProtocolReceiver;
    }

    @Override
    public void onNewIncomingPacket(String channel, IPacket newPacket) {
        // Packets with any other name are ignored.
        if (newPacket.is("presences")) {
            // One PresenceListener is built per bulk packet and reused for every child.
            PresenceListener presenceStanzaListener = new PresenceListener(mReceiver);
            List<IPacket> presences = newPacket.getChildren();
            for (IPacket presence : presences) {
                presenceStanzaListener.onNewIncomingPacket(channel, presence);
            }
        }
    }
}
