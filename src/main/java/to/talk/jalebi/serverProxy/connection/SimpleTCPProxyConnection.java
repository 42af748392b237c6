/*
 * Runs one proxy session over a socket. connect writes the opening session tag, arms a 5-second
 * timer that disconnects if no session has been established, and reads the server's reply. A valid
 * reply marks the connection as connected and starts ping-pong keepalive; any other reply is read
 * in full and returned to the caller. startReadingPackets then loops on its own thread, passing
 * every non-ping packet to packetReceived until the connected flag goes false. Every failure path
 * ends in disconnect, which closes the socket and raises connectionError.
 */
package to.talk.jalebi.serverProxy.connection;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParserException;

import to.talk.jalebi.app.config.AppConfiguration;
import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.contracts.serverProxy.OutgoingPacket;
import to.talk.jalebi.serverProxy.TCPProxyContract;
import to.talk.jalebi.serverProxy.XMLUtils;
import to.talk.jalebi.serverProxy.session.SessionParams;
import to.talk.jalebi.utils.ExecutorUtils;
import to.talk.jalebi.utils.Utils;

public class SimpleTCPProxyConnection extends TCPProxyConnection {

	private static final String LOGTAG = "TALKTO_Connection";
	private Socket mSocket;
	private ScheduledFuture<?> mWaitForStreamResponse;
	private ScheduledExecutorService mExecutor;
	/**
	 * Atomic because it is read by the reader thread and the timer tasks, and cleared by
	 * disconnect from any thread.
	 */
	private AtomicBoolean mConnected;
	private StreamReader mReader;
	private StreamWriter mWriter;
	private PingPongListener pingPongListener;
	boolean mLoggingEnabled = AppConfiguration.getConfig().loggingEnabled();

	public SimpleTCPProxyConnection(Socket socket, StreamReader reader, StreamWriter writer, ScheduledExecutorService scheduledExecutorService) {
		mSocket = socket;
		mReader = reader;
		mWriter = writer;
		mExecutor = scheduledExecutorService;
		mConnected = new AtomicBoolean(false);
		pingPongListener = new PingPongListener(this, scheduledExecutorService);
	}

	@Override
	public IPacket connect(SessionParams params) throws TCPProxyConnectionException {
		try {
			sendSessionStart(params);
			scheduleStreamResponseTimeout();
			return readSessionResponse();
		} catch (IOException e) {
			Utils.logW(LOGTAG, "IOException in connect: " + e.getMessage());
			// Tears down the socket and raises connectionError before the caller gets the checked
			// exception.
			disconnect();
			throw new TCPProxyConnectionException();
		} catch (XmlPullParserException e) {
			Utils.logW(LOGTAG, "Parser exception in connect : " + e.getMessage());
			disconnect();
			throw new TCPProxyConnectionException();
		}
	}

	@Override
	public void startReadingPackets() {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				// The loop ends only when disconnect clears the flag; a read error therefore stops
				// the loop through disconnectIfConnected.
				while (mConnected.get()) {
					try {
						IPacket packet = mReader.readPacket();

						// Checked again after the blocking read, because disconnect may have run
						// in the meantime; a packet that arrives then is dropped.
						if (mConnected.get()) {
							if (mLoggingEnabled) {
								Utils.logV(LOGTAG + "|IN<<", XMLUtils.toXML(packet));
							}
							// Ping and pong packets are consumed here; every other packet also
							// resets the keepalive before it is raised.
							if (!pingPongListener.interceptPacket(packet)) {
								packetReceived.raiseEvent(packet);
							}
						}
					} catch (IOException e) {
						disconnectIfConnected(e);
					} catch (XmlPullParserException e) {
						disconnectIfConnected(e);
					} catch (ArrayIndexOutOfBoundsException e) {
						disconnectIfConnected(e);
					}
				}
			}

			// Skips the error when the connection is already down, since closing the socket makes
			// the blocked read fail as well.
			private void disconnectIfConnected(Exception e) {
				if (mConnected.get()) {
					Utils.logW(LOGTAG, e.getMessage());
					disconnect();
				}
			}

		};
		// Each call starts its own reader thread, which ends with the read loop.
		ScheduledExecutorService readerExecutor = Executors.newSingleThreadScheduledExecutor();
		ExecutorUtils.submitToExecutorService(readerExecutor, runnable);
		// shutdown only stops new submissions. The loop task already queued still runs, and the
		// executor's thread ends when the loop returns.
		readerExecutor.shutdown();
	}

	@Override
	public void send(OutgoingPacket packet) {
		String packetString = XMLUtils.toXML(packet.getPacket());
		try {
			send(packetString);
			if (mLoggingEnabled) {
				Utils.logV(LOGTAG + "|OUT>>", packetString);
			}
			// Raised only after the write and flush have succeeded; an IOException raises
			// packetSendingError instead.
			packetSent.raiseEvent(packet);
		} catch (IOException e) {
			Utils.logW(LOGTAG + "|OUT-Error>>", packetString);
			packetSendingError.raiseEvent(packet);
		}
	}

	@Override
	public void disconnect() {
		Utils.logV(LOGTAG, "disconnecting");
		mConnected.set(false);

		if (mWaitForStreamResponse != null) {
			mWaitForStreamResponse.cancel(false);
		}

		pingPongListener.stop();
		closeSocket();
		Utils.logW(LOGTAG + "|", "disconnected");
		connectionError.raiseEvent(null);
	}

	@Override
	public void close() {
		try {
			// Tries to write the closing session tag so the server sees an orderly end; a write
			// failure is ignored because the teardown follows anyway.
			mWriter.send(XMLUtils.getXMLEndTag(TCPProxyContract.Packets.session));
		} catch (IOException e) {
			// swallow
		}
		disconnect();
	}

	private IPacket readSessionResponse() throws IOException, XmlPullParserException {
		// Reads only the opening session tag. Its element stays open for the rest of the session,
		// so it cannot be read as a whole packet.
		IPacket response = mReader.readStartTag();

		if (TCPProxyContract.isValidSessionResponse(response)) {
			mConnected.set(true);

			if (mLoggingEnabled) {
				Utils.logV(LOGTAG + "|IN<<", XMLUtils.getXMLStartTag(response.getName(), response.getAttrs()));
			}

			startPingPong();
		} else {
			// A reply that is not a valid session start is treated as an ordinary element, and its
			// children and text are read up to its end tag.
			mReader.makePacket(response);
			if (mLoggingEnabled) {
				Utils.logV(LOGTAG + "|IN<<", XMLUtils.toXML(response));
			}
		}
		return response;
	}

	private void sendSessionStart(SessionParams params) throws IOException {
		String sessionCreationPacket = XMLUtils.getXMLStartTag(TCPProxyContract.Packets.session, params);
		send(sessionCreationPacket);
		if (mLoggingEnabled) {
			Utils.logV(LOGTAG + "|OUT>>", sessionCreationPacket);
		}
	}

	private void scheduleStreamResponseTimeout() {
		Utils.logV(LOGTAG, "schedule session timeout");
		Runnable r = new Runnable() {

			@Override
			public void run() {
				if (!mConnected.get()) {
					Utils.logW(LOGTAG, "Timed out waiting for session response");
					disconnect();
				}
			}

		};
		// The 5000 ms timeout only acts if readSessionResponse has not set mConnected by then;
		// disconnect also cancels it.
		mWaitForStreamResponse = ExecutorUtils.scheduleOnExecutor(mExecutor, r, 5000, TimeUnit.MILLISECONDS);
	}

	private void send(String packet) throws IOException {
		mWriter.send(packet);
	}

	private void closeSocket() {
		try {
			// The socket is closed before the reader and writer. If socket.close throws, the
			// remaining two calls are skipped.
			mSocket.close();
			mReader.disconnect();
			mWriter.disconnect();
		} catch (IOException e) {
			Utils.logW(LOGTAG, e.getMessage());
		}
	}

	private void startPingPong() {
		pingPongListener.startPingPong();
	}

}
