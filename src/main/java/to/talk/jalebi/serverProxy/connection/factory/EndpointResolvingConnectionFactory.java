/*
 * Finds the proxy server by fetching host:port text from a resolution URL over HTTP, connects to
 * it, and keeps the last endpoint that connected in a key-value store. newConnection resolves
 * afresh on every call and saves the result only after the connection succeeds. resumeConnection
 * reuses the saved endpoint and falls back to resolving when none is stored. The saved address and
 * port live in static fields, so every instance in the process shares them.
 */
package to.talk.jalebi.serverProxy.connection.factory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.SSLContext;

import to.talk.jalebi.contracts.store.IKeyValueStore;
import to.talk.jalebi.contracts.utils.ICustomHttpResponse;
import to.talk.jalebi.contracts.utils.IHttpClient;
import to.talk.jalebi.serverProxy.connection.TCPProxyConnection;
import to.talk.jalebi.serverProxy.connection.TCPProxyConnectionException;
import to.talk.jalebi.utils.HttpFactory;
import to.talk.jalebi.utils.Utils;

public class EndpointResolvingConnectionFactory extends ConnectionFactory {
	private static final String DBKEY_SERVER_ADDRESS = "ServerProxy_ServerAddress";
	private static final String DBKEY_SERVER_PORT = "ServerProxy_ServerPort";
	private static final String LOGTAG = "TALKTO_ConnectionFactory";
	private ScheduledExecutorService mExecutorService;
	private final String mResolutionEndpoint;
	private IKeyValueStore mKeyValueStore;
	/**
	 * Static, so each constructor call reloads it from the store for all instances; an empty
	 * string means no endpoint has been saved.
	 */
	private static String mServerAddress;
	private static int mPort;
	private SSLContext mSSLContext;

	public EndpointResolvingConnectionFactory(String resolutionEndpoint,
	IKeyValueStore keyValueStore,
	ScheduledExecutorService sessionExecutor,
	SSLContext sslContext) {
		mExecutorService = sessionExecutor;
		mResolutionEndpoint = resolutionEndpoint;
		mKeyValueStore = keyValueStore;
		mServerAddress = keyValueStore.get(DBKEY_SERVER_ADDRESS);
		String port = keyValueStore.get(DBKEY_SERVER_PORT);
		// An empty stored port string gives 0 instead of a parse error.
		mPort = port.length() == 0 ? 0 : Integer.parseInt(port);
		mSSLContext = sslContext;
	}

	@Override
	public TCPProxyConnection newConnection() throws TCPProxyConnectionException {
		String resolvedEndpoint = getResolvedEndpoint();
		Utils.logD(LOGTAG, "endpoint resolved to : " + resolvedEndpoint);
		try {
			// A body such as "host:443" splits into host and 443. A body without a colon throws
			// ArrayIndexOutOfBoundsException and a non-numeric port throws NumberFormatException,
			// both turned into TCPProxyConnectionException below.
			String serverAddress = resolvedEndpoint.split(":")[0];
			Integer port = Integer.parseInt(resolvedEndpoint.split(":")[1]);
			TCPProxyConnection newConnection = getConnection(serverAddress, port, mSSLContext, mExecutorService);

			// Saved only after getConnection returns, so a failed connect leaves the previously
			// stored endpoint in place; a TCPProxyConnectionException from getConnection is not
			// caught here and propagates.
			mServerAddress = serverAddress;
			mPort = port;
            saveToDb();

			return newConnection;
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			Utils.logE(LOGTAG, "invalid endpoint : " + resolvedEndpoint + "\n" + e.getMessage());
			throw new TCPProxyConnectionException();
		}
	}

	@Override
	public TCPProxyConnection resumeConnection() throws TCPProxyConnectionException {
		TCPProxyConnection connection;
		// An empty address means nothing was saved, so resolution runs exactly as for a new
		// connection.
		if (mServerAddress.length() == 0) {
			Utils.logW(LOGTAG, "Although the client tried to resume connection, but I didn't have a server address stored, so returning a new connection");
			connection = newConnection();
		} else {
			connection = getConnection(mServerAddress, mPort, mSSLContext, mExecutorService);
		}
		return connection;
	}

	private String getResolvedEndpoint() throws TCPProxyConnectionException {
		IHttpClient httpClient = new HttpFactory().getHttpClient();
		try {
			ICustomHttpResponse httpResponse = httpClient.get(new URI(mResolutionEndpoint));
			// A null response or any status other than 200 fails the connection; the body is
			// returned unparsed.
			if (httpResponse == null)
				throw new TCPProxyConnectionException();
			if (httpResponse.getStatusCode() != 200)
				throw new TCPProxyConnectionException();
			return httpResponse.getResponseBody();
		} catch (URISyntaxException e) {
			throw new TCPProxyConnectionException();
		}
	}

  private void saveToDb() {
	  mKeyValueStore.set(DBKEY_SERVER_ADDRESS, mServerAddress);
	  mKeyValueStore.set(DBKEY_SERVER_PORT, String.valueOf(mPort));
  }
}
