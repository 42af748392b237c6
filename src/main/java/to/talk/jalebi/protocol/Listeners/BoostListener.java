/*
 * Keeps the receiver it is given, but onNewIncomingPacket does nothing, so no packet that reaches
 * this listener is passed on to that receiver.
 */
package to.talk.jalebi.protocol.Listeners;

import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.protocol.XMPPChatProtocolReceiver;

public class BoostListener implements IProtocolPacketListener {

    private XMPPChatProtocolReceiver mReceiver;

    public BoostListener(XMPPChatProtocolReceiver xmppChatProtocolReceiver) {
        this.mReceiver = xmppChatProtocolReceiver;
    }

    @Override
    public void onNewIncomingPacket(String channel, IPacket newPacket) {

    }
}
