/*
 * Builds the TCP proxy session stack once per process: a connection factory, a
 * SimpleTCPProxySession over it, a StreamManager and a SessionConnectionManager, and it starts a
 * SessionPushManager. The configured endpoint decides whether connections resolve their server
 * through an HTTP lookup or use a fixed address. One single-threaded scheduled executor is shared
 * by the connection factory, session connection manager and push manager, so work they schedule on
 * it runs one task at a time.
 */
package to.talk.jalebi.serverProxy.factory;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.SSLContext;

import to.talk.jalebi.app.config.AppConfiguration;
import to.talk.jalebi.contracts.device.IDevice;
import to.talk.jalebi.contracts.serverProxy.ServerEndpoint;
import to.talk.jalebi.serverProxy.TCPProxyContract;
import to.talk.jalebi.serverProxy.connection.factory.ConnectionFactory;
import to.talk.jalebi.serverProxy.connection.factory.EndpointResolvingConnectionFactory;
import to.talk.jalebi.serverProxy.connection.factory.SimpleConnectionFactory;
import to.talk.jalebi.serverProxy.push.SessionPushManager;
import to.talk.jalebi.serverProxy.session.SessionConnectionManager;
import to.talk.jalebi.serverProxy.session.SessionData;
import to.talk.jalebi.serverProxy.session.SessionParams;
import to.talk.jalebi.serverProxy.session.SimpleTCPProxySession;
import to.talk.jalebi.serverProxy.stream.ConnectedStreams;
import to.talk.jalebi.serverProxy.stream.StreamManager;

public class SingleSessionFactory {
	private StreamManager mStreamManager;
	private SessionConnectionManager mSessionConnectionManager;
	private static SingleSessionFactory mInstance;

	private SingleSessionFactory(IDevice device, SSLContext sslContext) {
		ScheduledExecutorService sessionExecutor = Executors.newSingleThreadScheduledExecutor();

		ConnectionFactory connectionFactory;
		ServerEndpoint serverEndpoint = AppConfiguration.getConfig().getTCPProxyEndpoint();
		// Endpoints needing resolution get the resolving factory, which also uses the device's
		// native key-value store to remember the last endpoint.
		if (serverEndpoint.needsResolution())
			connectionFactory = new EndpointResolvingConnectionFactory(serverEndpoint.getResolutionEndpoint(), device.getNativeKeyValueStore(), sessionExecutor, sslContext);
		else
			connectionFactory = new SimpleConnectionFactory(serverEndpoint.getDefaultServerAddress(), serverEndpoint.getDefaultServerPort(), sessionExecutor, sslContext);

		SimpleTCPProxySession session = new SimpleTCPProxySession(connectionFactory, getSessionParams(device), new SessionData(device.getNativeKeyValueStore()));
		mStreamManager = new StreamManager(session, new ConnectedStreams(device.getNativeKeyValueStore()));
		mSessionConnectionManager = new SessionConnectionManager(device, session, sessionExecutor);
		SessionPushManager pushManager = new SessionPushManager(session, device, sessionExecutor);
		// Started inside the constructor, so pushing begins as soon as the first instance is
		// built.
		pushManager.start();
	}

	public static SingleSessionFactory getInstance(IDevice device, SSLContext sslContext) {
		// Created on the first call only; later calls return that instance, and their device and
		// SSL context arguments are not used.
		if (mInstance == null)
			mInstance = new SingleSessionFactory(device, sslContext);

		return mInstance;
	}

	public StreamManager getStreamManager() {
		return mStreamManager;
	}

	public SessionConnectionManager getSessionConnectionManager() {
		return mSessionConnectionManager;
	}

	private SessionParams getSessionParams(IDevice device) {
		HashMap<String, String> sessionCreationParams = new HashMap<>();
		// Session creation sends the device id as the device token and the device type's enum name
		// in lower case.
		sessionCreationParams.put(TCPProxyContract.Attrs.deviceToken, device.getDeviceId());
		sessionCreationParams.put(TCPProxyContract.Attrs.deviceType, device.getDeviceType().name().toLowerCase());

		return new SessionParams(sessionCreationParams);
	}
}
