/*
 * Client-facing entry point to the server proxy, which passes each call down to a stream manager
 * and a session connection manager. Both come from a single-session factory the first time an
 * instance is requested, and the same instance is then reused. startSession starts session
 * management, while connect, send and disconnect each work on one named entity's stream. The
 * connection-state, packet and server-removal events it exposes are the lower layers' own event
 * objects, so listeners attached here hear those layers directly.
 */
package to.talk.jalebi.serverProxy.client;

import java.util.Set;

import javax.net.ssl.SSLContext;

import to.talk.jalebi.contracts.device.IDevice;
import to.talk.jalebi.contracts.serverProxy.IConnectionListener;
import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.contracts.serverProxy.IServerClient;
import to.talk.jalebi.contracts.serverProxy.OutgoingPacket;
import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.serverProxy.factory.SingleSessionFactory;
import to.talk.jalebi.serverProxy.session.SessionConnectionManager;
import to.talk.jalebi.serverProxy.stream.StreamManager;
import to.talk.jalebi.serverProxy.stream.exception.NoSuchStreamException;
import to.talk.jalebi.serverProxy.stream.exception.StreamAlreadyAddedException;
import to.talk.jalebi.serverProxy.stream.exception.StreamAlreadyPendingException;
import to.talk.jalebi.serverProxy.stream.exception.StreamAlreadyPendingRemovalException;
import to.talk.jalebi.serverProxy.stream.exception.StreamNotConnectedException;
import to.talk.jalebi.utils.Utils;

public class ServerClient extends IServerClient {

	private static final String LOGTAG = "TALKTO_ServerClient";
	private StreamManager mStreamManager;
	private SessionConnectionManager mSessionConnectionManager;
	/**
	 * Shared single instance, created by the first getInstance call.
	 */
	private static ServerClient mInstance;

	private ServerClient(StreamManager streamManager, SessionConnectionManager sessionConnectionManager) {
		mStreamManager = streamManager;
		mSessionConnectionManager = sessionConnectionManager;

		// Forward events from lower "layers"
		connectionStateChanged = mSessionConnectionManager.connectionStateChanged;
		// The same Event objects are assigned, not wrapped, so subscribing on this client
		// subscribes on the stream manager.
		packetReceived = mStreamManager.packetReceived;
		streamRemovedByServer = mStreamManager.streamRemovedByServer;
	}

	/**
	 * Only the first call uses device and sslContext to build the factory; later calls return the
	 * existing instance and ignore their arguments.
	 */
	public static ServerClient getInstance(IDevice device, SSLContext sslContext) {
		if (mInstance == null) {
			SingleSessionFactory sessionFactory = SingleSessionFactory.getInstance(device, sslContext);
			mInstance = new ServerClient(sessionFactory.getStreamManager(), sessionFactory.getSessionConnectionManager());
		}
		return mInstance;
	}

	@Override
	public void startSession() {
		// Session management has to be started for the session to be managed at all; connect only
		// queues a stream with the stream manager.
		mSessionConnectionManager.startManagingSession();
	}

	@Override
	public void connect(String entity, String version, IPacket connectionPacket, IConnectionListener connectionListener) throws StreamAlreadyAddedException, StreamAlreadyPendingException {
		Utils.logD(LOGTAG, "connect request for : " + entity);
		// Registers the entity's stream with its connection packet; the manager's exceptions cover
		// an entity already added or already pending.
		mStreamManager.addStream(entity, version, connectionPacket, connectionListener);
	}

	@Override
	public void send(String entity, OutgoingPacket packet) throws StreamNotConnectedException, NoSuchStreamException {
		// On either failure the packet's own onError runs first, so its sender is told before the
		// exception is rethrown to the caller.
		try {
			mStreamManager.send(entity, packet);
		} catch (StreamNotConnectedException e) {
			packet.onError();
			throw e;
		} catch (NoSuchStreamException e) {
			packet.onError();
			throw e;
		}
	}

	@Override
	public void disconnect(String entity, ICallback<Void, Void> callback) throws NoSuchStreamException, StreamAlreadyPendingRemovalException {
		Utils.logD(LOGTAG, "disconnect request for : " + entity);
		// The callback goes to the stream manager with the removal request; a missing stream or
		// one already being removed raises an exception.
		mStreamManager.removeStream(entity, callback);
	}

	@Override
	public ConnectionState getConnectionState() {
		// Reports the session-level state, not the state of any single entity's stream.
		return mSessionConnectionManager.getSessionConnectionState();
	}

	@Override
	public Set<String> getConnectedEntities() {
		return mStreamManager.getConnectedStreams();
	}
}
