/*
 * Callback each protocol listener implements to receive incoming packets.
 */
package to.talk.jalebi.protocol.Listeners;

import to.talk.jalebi.contracts.serverProxy.IPacket;

public interface IProtocolPacketListener {
    public void onNewIncomingPacket(String channel, IPacket newPacket);
}
