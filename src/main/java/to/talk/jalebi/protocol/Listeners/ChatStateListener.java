/*
 * Accepts incoming packets on any channel and takes no action on them.
 */
package to.talk.jalebi.protocol.Listeners;

import to.talk.jalebi.contracts.serverProxy.IPacket;

public class ChatStateListener implements IProtocolPacketListener {

    @Override
    public void onNewIncomingPacket(String channel, IPacket newPacket) {

    }

}
