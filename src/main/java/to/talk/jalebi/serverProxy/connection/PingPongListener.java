/*
 * Keeps a proxy connection alive by exchanging ping and pong packets. A repeating task runs every
 * 30 seconds. If the ping it sent last time has gone unanswered, it disconnects the connection;
 * otherwise it sends a new ping. Incoming packets pass through interceptPacket, which answers
 * server pings with a pong and counts any other packet as proof that the link is alive.
 */
package to.talk.jalebi.serverProxy.connection;

import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.serverProxy.TCPProxyPacketMaker;
import to.talk.jalebi.utils.ExecutorUtils;
import to.talk.jalebi.utils.Utils;

public class PingPongListener {

	private static final String LOGTAG = "TALKTO_PingPongListener";
	/**
	 * Serves as both the initial delay and the period of the check task, in milliseconds.
	 */
	private static final long mPongTimeout = 1000 * 30; // 30 seconds
	private ScheduledExecutorService mExecutor;
	/**
	 * Set when a ping is sent and cleared by any incoming packet other than a ping, so the next
	 * tick can tell whether the server went quiet.
	 */
	private boolean mAwaitingPong;
	private ScheduledFuture<?> mPongTaskFuture;
	private TCPProxyConnection mConnection;

	public PingPongListener(SimpleTCPProxyConnection connection, ScheduledExecutorService executorService) {
		mConnection = connection;
		mExecutor = executorService;
	}

	public void startPingPong() {
		schedulePongTimer();
	}

	/**
	 * Returns true when the packet is ping traffic that the caller should not pass on. Any other
	 * packet still clears the pending pong, because receiving it shows the connection is alive.
	 */
	public boolean interceptPacket(IPacket packet) {
		boolean intercepted;
		if (packet.is("ping")) {
			mConnection.send(TCPProxyPacketMaker.pong());
			intercepted = true;
		} else if (packet.is("pong")) {
			mAwaitingPong = false;
			intercepted = true;
		} else {
			mAwaitingPong = false;
			intercepted = false;
		}

		return intercepted;
	}

	private void schedulePongTimer() {
		// Cancels an earlier schedule so that restarting never leaves two check tasks running.
		if (mPongTaskFuture != null) {
			mPongTaskFuture.cancel(false);
		}

		TimerTask pongTask = new TimerTask() {
			@Override
			public void run() {
				if (mAwaitingPong) {
					Utils.logW(LOGTAG, "pong not received");
					mConnection.disconnect();
				} else {
					ping();
				}
			}

		};
		// Timeline: the tick at 30 s sends a ping. If nothing arrives before the 60 s tick, that
		// tick disconnects; if something does arrive, the 60 s tick pings again.
		mPongTaskFuture = ExecutorUtils.scheduleAtFixedRate(mExecutor, pongTask, mPongTimeout, mPongTimeout, TimeUnit.MILLISECONDS);
	}

	private void ping() {
		mAwaitingPong = true;
		mConnection.send(TCPProxyPacketMaker.ping());
	}

	/**
	 * Cancels the repeating task without interrupting a tick that is already running.
	 */
	public void stop() {
		if (mPongTaskFuture != null) {
			mPongTaskFuture.cancel(false);
		}
	}
}
