/*
 * Contract for one proxy connection: open a session, start the read loop, send, and tear down.
 * Callers observe results through four public events rather than return values.
 */
package to.talk.jalebi.serverProxy.connection;

import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.contracts.serverProxy.OutgoingPacket;
import to.talk.jalebi.serverProxy.session.SessionParams;
import to.talk.jalebi.utils.event.Event;

public abstract class TCPProxyConnection {

	public Event<IPacket> packetReceived = new Event<IPacket>("Connection_PacketReceived");
	public Event<OutgoingPacket> packetSent = new Event<OutgoingPacket>("Connection_PacketSent");
	public Event<OutgoingPacket> packetSendingError = new Event<OutgoingPacket>("Connection_PacketSendingError");
	/**
	 * Carries no payload; listeners only learn that the connection has gone down.
	 */
	public Event<Void> connectionError = new Event<Void>("Connection_ConnectionError");

	public TCPProxyConnection() {
		super();
	}

	/**
	 * Returns the server's reply to the session request, or throws when the session could not be
	 * set up.
	 */
	public abstract IPacket connect(SessionParams params) throws TCPProxyConnectionException;

	public abstract void startReadingPackets();

	public abstract void send(OutgoingPacket packet);

	public abstract void disconnect();

	/**
	 * Ends the session in an orderly way; disconnect drops the connection without notice.
	 */
	public abstract void close();

}
