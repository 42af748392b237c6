/*
 * Abstract client for one server session that carries a separate stream per entity. The caller
 * calls startSession, then connects each entity with its login packet, sends OutgoingPackets to it
 * and finally disconnects it. Connection state changes, incoming packets and streams removed by
 * the server are published through the three public Event fields, which are not assigned here and
 * stay null until a subclass sets them.
 */
package to.talk.jalebi.contracts.serverProxy;

import java.util.Set;

import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.serverProxy.client.ConnectionState;
import to.talk.jalebi.serverProxy.stream.exception.NoSuchStreamException;
import to.talk.jalebi.serverProxy.stream.exception.StreamAlreadyAddedException;
import to.talk.jalebi.serverProxy.stream.exception.StreamAlreadyPendingException;
import to.talk.jalebi.serverProxy.stream.exception.StreamAlreadyPendingRemovalException;
import to.talk.jalebi.serverProxy.stream.exception.StreamNotConnectedException;
import to.talk.jalebi.utils.event.Event;

public abstract class IServerClient
{
    public Event<ConnectionState> connectionStateChanged;

    public Event<IncomingPacket> packetReceived;

    public Event<String> streamRemovedByServer;

    public abstract void startSession();

    /**
     * Throws if the entity already has a stream or one is pending; the result of the attempt
     * arrives later through the listener.
     */
    public abstract void connect(String entity, String resource, IPacket loginPacket,
        IConnectionListener connectionListener) throws StreamAlreadyAddedException,
        StreamAlreadyPendingException;

    public abstract void disconnect(String entity, ICallback<Void, Void> callback)
        throws NoSuchStreamException, StreamAlreadyPendingRemovalException;

    /**
     * Fails when the entity has no stream or its stream is not yet connected.
     */
    public abstract void send(String entity, OutgoingPacket outgoingPacket)
        throws StreamNotConnectedException, NoSuchStreamException;

    public abstract Set<String> getConnectedEntities();

    public abstract ConnectionState getConnectionState();
}
