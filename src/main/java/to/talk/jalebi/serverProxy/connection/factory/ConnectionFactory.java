/*
 * Opens TLS connections to a proxy server and wraps them as TCPProxyConnection objects, leaving
 * subclasses to decide which host and port newConnection and resumeConnection use. Subclasses call
 * getConnection. It connects with a timeout, checks that the certificate names the host, reports
 * how long the connect took, and builds UTF-8 reader and writer wrappers over the socket streams.
 * Each failure along the way surfaces as a TCPProxyConnectionException, and timeouts are also
 * reported to Graphite on their own.
 */
package to.talk.jalebi.serverProxy.connection.factory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.acra.ErrorReporter;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.xmlpull.v1.XmlPullParserException;

import to.talk.jalebi.serverProxy.connection.SimpleTCPProxyConnection;
import to.talk.jalebi.serverProxy.connection.StreamReader;
import to.talk.jalebi.serverProxy.connection.StreamWriter;
import to.talk.jalebi.serverProxy.connection.TCPProxyConnection;
import to.talk.jalebi.serverProxy.connection.TCPProxyConnectionException;
import to.talk.jalebi.service.ServiceFactory;
import to.talk.jalebi.utils.Utils;

public abstract class ConnectionFactory {
	/**
	 * Connect timeout in milliseconds, here 8 seconds; exceeding it makes connect throw
	 * SocketTimeoutException.
	 */
	private final static int SOCKET_TIMEOUT = 8 * 1000;
	private final static String LOGTAG = "TALKTO_ConnectionFactory";
	/**
	 * Guards the timed connect so only one thread per factory instance is inside connect at a
	 * time, and the two timestamps bracket that single connect.
	 */
	private final Object timeSanityLock = new Object();

	protected TCPProxyConnection getConnection(String serverAddress, int port, SSLContext sslContext, ScheduledExecutorService executorService) throws TCPProxyConnectionException {
		Utils.logD(LOGTAG, "try to get connection for " + serverAddress + ":" + port);
		try {
			Socket socket = sslContext.getSocketFactory().createSocket();
			Utils.logD(LOGTAG, "socket created");
			long oldTimeStamp, newTimeStamp;
			synchronized (timeSanityLock) {
				oldTimeStamp = System.currentTimeMillis();
				socket.connect(new InetSocketAddress(serverAddress, port), SOCKET_TIMEOUT);
				newTimeStamp = System.currentTimeMillis();
			}
			// The server's certificate must name the host connected to.
			if (!new DefaultHostnameVerifier().verify(serverAddress, ((SSLSocket) socket).getSession())) {
				// A failed hostname check closes the socket. SSLPeerUnverifiedException is an
				// IOException, so it ends in the IOException branch below as a
				// TCPProxyConnectionException.
				socket.close();
				throw new SSLPeerUnverifiedException("certificate does not name " + serverAddress);
			}
			// Integer division by 100 truncates to tenths of a second before the float divide,
			// e.g. 2347 ms becomes 23 and then 2.3 seconds.
			float timeTakenInSecondsRoundedToSingleDecimal = ((float) ((newTimeStamp - oldTimeStamp) / 100L)) / 10;
			reportSocketCreationTimeToGraphite(timeTakenInSecondsRoundedToSingleDecimal);
			Utils.logD(LOGTAG, "connected to " + serverAddress + ":" + port + " timeTakenInSeconds: " + timeTakenInSecondsRoundedToSingleDecimal);
			// Tags later ACRA crash reports with the server this connection reached.
			ErrorReporter.getInstance().putCustomData("talkto_server", serverAddress + ":" + port);
			BufferedWriter writeBuffer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
			StreamWriter writer = new StreamWriter(writeBuffer);
			BufferedReader readBuffer = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			StreamReader reader = new StreamReader(readBuffer);

			return new SimpleTCPProxyConnection(socket, reader, writer, executorService);
		} catch (XmlPullParserException e) {
			Utils.logW(LOGTAG, "could not connect" + e.getMessage());
			throw new TCPProxyConnectionException();
		} catch (SocketTimeoutException e) {
			Utils.logD(LOGTAG, "socket timed out: " + e.getMessage());
			reportSocketTimeoutToGraphite();
			throw new TCPProxyConnectionException();
		} catch (IOException e) {
			Utils.logW(LOGTAG, "could not connect" + e.getMessage());
			throw new TCPProxyConnectionException();
		}
	}

	private void reportSocketCreationTimeToGraphite(float timeTaken) {
		ServiceFactory factory = new ServiceFactory();
		factory.getGraphiteService().reportSocketCreationTimeToGraphite(timeTaken);
	}

	private void reportSocketTimeoutToGraphite() {
		ServiceFactory factory = new ServiceFactory();
		factory.getGraphiteService().reportSocketTimeout();
	}

	/**
	 * Subclasses choose the host and port and call getConnection; failures surface as
	 * TCPProxyConnectionException.
	 */
	abstract public TCPProxyConnection newConnection() throws TCPProxyConnectionException;

	abstract public TCPProxyConnection resumeConnection() throws TCPProxyConnectionException;
}
