/*
 * Declares the face a proxy session shows its users: five events they can subscribe to (a packet
 * was sent, a packet arrived, connectivity was lost or restored, the session ended) and the
 * abstract lifecycle and send calls that a concrete session hands to its current state.
 */
package to.talk.jalebi.serverProxy.session;

import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.contracts.serverProxy.OutgoingPacket;
import to.talk.jalebi.serverProxy.connection.TCPProxyConnectionException;
import to.talk.jalebi.utils.event.Event;

public abstract class TCPProxySession {
    public Event<OutgoingPacket> onOutgoingPacketSent = new Event<OutgoingPacket>("Session_OnOutgoingPacketSent");
    public Event<IPacket> newIncomingPacket = new Event<IPacket>("Session_NewIncomingPacket");
    public Event<Void> connectivityLost = new Event<Void>("Session_ConnectivityLost");
    public Event<Void> connectivityRestored = new Event<Void>("Session_ConnectivityRestored");
    public Event<Void> sessionTerminated = new Event<Void>("Session_Terminated");

    public abstract void send(final OutgoingPacket outgoingPacket);

    public abstract void pause();

    public abstract void end();

    public abstract void resume();

    /**
     * Only start declares a checked exception; the other calls report trouble through the events
     * above.
     */
    public abstract void start() throws TCPProxyConnectionException;
}
