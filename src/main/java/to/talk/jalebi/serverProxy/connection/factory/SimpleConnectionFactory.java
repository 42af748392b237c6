/*
 * Connects to one fixed host and port given at construction, with no lookup or stored state.
 * newConnection and resumeConnection behave the same: each opens a fresh connection through
 * getConnection with the same address, port, TLS context and executor.
 */
package to.talk.jalebi.serverProxy.connection.factory;

import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.SSLContext;

import to.talk.jalebi.serverProxy.connection.TCPProxyConnection;
import to.talk.jalebi.serverProxy.connection.TCPProxyConnectionException;

public class SimpleConnectionFactory extends ConnectionFactory {
	private final String mServerAddress;
	private final int mPort;
	private final ScheduledExecutorService mExecutorService;
	private SSLContext mSSLContext;

	public SimpleConnectionFactory(String serverAddress, int port, ScheduledExecutorService executorService, SSLContext sslContext) {
		mServerAddress = serverAddress;
		mPort = port;
		mExecutorService = executorService;
		mSSLContext = sslContext;
	}

	@Override
	public TCPProxyConnection newConnection() throws TCPProxyConnectionException {
		return getConnection(mServerAddress, mPort, mSSLContext, mExecutorService);
	}

	@Override
	public TCPProxyConnection resumeConnection() throws TCPProxyConnectionException {
		return getConnection(mServerAddress, mPort, mSSLContext, mExecutorService);
	}
}
