package to.talk.jalebi.serverProxy.session;

import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.locks.ReentrantLock;

import to.talk.jalebi.app.config.AppConfiguration;
import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.contracts.serverProxy.OutgoingPacket;
import to.talk.jalebi.serverProxy.TCPProxyContract;
import to.talk.jalebi.serverProxy.TCPProxyPacketMaker;
import to.talk.jalebi.serverProxy.XMLUtils;
import to.talk.jalebi.serverProxy.connection.TCPProxyConnection;
import to.talk.jalebi.serverProxy.connection.TCPProxyConnectionException;
import to.talk.jalebi.serverProxy.connection.factory.ConnectionFactory;
import to.talk.jalebi.serverProxy.session.state.ConnectedSession;
import to.talk.jalebi.serverProxy.session.state.DisconnectedSession;
import to.talk.jalebi.serverProxy.session.state.PausedSession;
import to.talk.jalebi.serverProxy.session.state.SessionState;
import to.talk.jalebi.serverProxy.session.state.StateContext;
import to.talk.jalebi.serverProxy.session.state.TerminatedSession;
import to.talk.jalebi.utils.Utils;
import to.talk.jalebi.utils.event.EventHandler;

/**
 * Session facade that forwards every public call to the current state object while holding
 * mStateLock. States report back through the StateContext callbacks, and only those callbacks
 * change mState.
 */
public class SimpleTCPProxySession extends TCPProxySession implements StateContext {
    private static final String LOGTAG = "TALKTO_SimpleTCPProxySession";

    private SessionParams mSessionCreationParams;
    private SessionData mSessionData;
    /**
     * This must be reentrant because calls nest on one thread. For example, the packetSent handler
     * calls send(), and ConnectedSession.pause() calls back into onPaused(), both while the lock
     * is already held.
     */
    private final ReentrantLock mStateLock = new ReentrantLock();

    private DisconnectedSession mDisconnectedSession;
    private ConnectedSession mConnectedSession;
    private PausedSession mPausedSession;
    private SessionState mTerminatedSession;
    private SessionState mState;
    private boolean ackRequested;

    private Stack<String> mLockTaker = new Stack<String>(); // for debugging
    boolean mLoggingEnabled = AppConfiguration.getConfig().loggingEnabled();

    /**
     * The four state objects are created once and reused, so a transition only swaps the reference
     * in mState. A stored session id means the session can be resumed, so it starts out
     * disconnected.
     */
    public SimpleTCPProxySession(ConnectionFactory connectionFactory, SessionParams sessionParams, SessionData sessionData) {
        this.mSessionData = sessionData;
        this.mSessionCreationParams = sessionParams;
        mDisconnectedSession = new DisconnectedSession(this, connectionFactory, mSessionData);
        mConnectedSession = new ConnectedSession(this, mSessionData);
        mPausedSession = new PausedSession(this, connectionFactory, mSessionData);
        mTerminatedSession = new TerminatedSession(this, connectionFactory, sessionData);

        // if session has been previously used, we can try to resume : wrt needed state
        // transitions, its like being disconnected in the middle of a session; so act like it!
        if (mSessionData.getSessionId().length() > 0)
            mState = mDisconnectedSession;
        else
            mState = mTerminatedSession;
    }

    /*
     * The following methods are the user of the session calling any of the methods available in
     *  the session. The method call gets delegated to the current state the session is in
     */
    @Override
    public void start() throws TCPProxyConnectionException {
        // The exception is held instead of thrown from inside the try so that unlock() runs before
        // it propagates.
        TCPProxyConnectionException exception = null;
        lock("start");
        try {
            mState.start(mSessionCreationParams);
        } catch (TCPProxyConnectionException e) {
            exception = e;
        }
        unlock();
        if (exception != null)
            throw exception;
    }

    @Override
    public void send(final OutgoingPacket outgoingPacket) {
        lock("send");
        mState.send(outgoingPacket);
        unlock();
    }

    @Override
    public void pause() {
        lock("pause");
        mState.pause();
        unlock();
    }

    /**
     * For a connected session, mState.end() closes the connection first. The onTermination() call
     * then takes the same lock again on this thread.
     */
    @Override
    public void end() {
        lock("end");
        mState.end();
        // the session has been closed from the client side, so move to the terminated state
        // and clear the session data instead of trying to resume it later
        onTermination();
        unlock();
    }

    @Override
    public void resume() {
        lock("resume");
        mState.resume();
        unlock();
    }

    /*
     * Following methods are callbacks from the various states
     * of the session state
     */
    @Override
    public void onDisconnection() {
        lock("onDisconnection");
        // this callback can be invoked multiple times; the check makes sure that the
        // transition and the connectivity lost event happen only once.
        if (!mState.equals(mDisconnectedSession)) {
            // The state is switched before the timer starts and the event is raised. Any send made
            // by connectivityLost handlers is then queued by DisconnectedSession.
            mState = mDisconnectedSession;

            // error out the packets that are still waiting once the timeout expires
            mDisconnectedSession.startTimerForPacketsWithTimeout();
            connectivityLost.raiseEvent(null);
        }
        unlock();
    }

    /**
     * The order matters here. The state becomes connected first, so the resends below reach the
     * live connection. Listeners are attached before resending, so sent and failed events from the
     * resends are tracked. Unacked packets go out before unsent ones, and reading starts only
     * after both.
     */
    @Override
    public void onSuccessfulConnection(TCPProxyConnection connection) {
        lock("onSuccessfulConnection");
        mState = mConnectedSession; // perform state transition
        // an ack request of the previous connection is never answered on this one
        ackRequested = false;
        mConnectedSession.setActiveConnection(connection);
        attachConnectionListeners(connection);
        sendUnackedPackets();
        sendUnsentPackets();
        connection.startReadingPackets();
        connectivityRestored.raiseEvent(null);
        unlock();
    }

    @Override
    public void onPaused() {
        lock("onPaused");
        Utils.logD(LOGTAG, "Paused");
        mState = mPausedSession; // perform state transition
        unlock();
    }


    /**
     * This is idempotent. Clearing the session data empties the session id, so the next start()
     * opens a new session instead of resuming.
     */
    @Override
    public void onTermination() {
        lock("onTermination");

        if (!mState.equals(mTerminatedSession)) {
            mState = mTerminatedSession; // perform state transition
            mSessionData.clear(); // clear all session data
            sessionTerminated.raiseEvent(null);
        }
        unlock();
    }


    /**
     * This runs on the executor thread that fires the DisconnectedSession timer, so it takes the
     * lock like any other entry point.
     */
    @Override
    public void onPacketsTimeoutExceeded() {
        lock("onPacketsTimeoutExceeded");
        Utils.logD(LOGTAG, "packets timeout exceeded");
        final List<OutgoingPacket> timedOutPackets = mSessionData.getPacketsRequiringTimeout();
        Utils.logD(LOGTAG, "timed out packets count : " + timedOutPackets.size());
        for (OutgoingPacket packet : timedOutPackets) {
            if (mLoggingEnabled)
                Utils.logV(LOGTAG, "Timed out packet : " + XMLUtils.toXML(packet.getPacket()));
            packet.onError();
        }
        unlock();
    }
    /*
     * End of callbacks from the various states of session
     */

    /*
     * The signal processing part of the session
     */
    private void attachConnectionListeners(TCPProxyConnection connection) {

        // Session-internal packets are consumed here and never reach newIncomingPacket.
        connection.packetReceived.addEventHandler(new EventHandler<IPacket>() {
            @Override
            public void run(IPacket packet) {
                lock("packet received");
                boolean filtered = handlePacketAndFilterSessionPackets(packet);
                if (!filtered)
                    newIncomingPacket.raiseEvent(packet);
                unlock();
            }
        });

        // A packet that failed to send is queued again and goes out on the next successful
        // connection.
        connection.packetSendingError.addEventHandler(new EventHandler<OutgoingPacket>() {
            @Override
            public void run(OutgoingPacket packet) {
                lock("packetSendingError");
                mSessionData.addToUnsentList(packet);
                unlock();
            }
        });

        // ackRequested allows only one outstanding ack request until an "a" packet arrives. The
        // nested send() raises this event again for the request itself.
        connection.packetSent.addEventHandler(new EventHandler<OutgoingPacket>() {
            @Override
            public void run(OutgoingPacket packet) {
                lock("packet Sent");
                if (TCPProxyContract.packetIsToBeAcked(packet.getPacket())) {
                    mSessionData.addToUnackedList(packet);
                }

                if (ackRequiredImmediately(packet) && !ackRequested) {
                    ackRequested = true;
                    send(TCPProxyPacketMaker.ackRequiredStanza());
                }

                onOutgoingPacketSent.raiseEvent(packet);
                unlock();
            }
        });
    }

    private boolean ackRequiredImmediately(OutgoingPacket packet) {
        // An ack is requested once more than 20 packets are unacked, that is, from the 21st
        // onwards.
        return packet.requiresImmediateAck() || mSessionData.getUnackedCount() > 20;
    }

    /**
     * A mismatched or missing pid is only logged. A non-numeric pid makes Integer.parseInt throw
     * NumberFormatException.
     */
    private void assertPidIsExpectedPid(IPacket packet, int serverPacketCount) {
        // only checked when there is a session id
        if (mSessionData.getSessionId().length() > 0) {
            if (packet.hasAttr("pid")) {
                int pid = Integer.parseInt(packet.getAttribute("pid"));
                if (pid != serverPacketCount) {
                    // TODO: do something; end session and raise error
                    String packetString = XMLUtils.toXML(packet);
                    Utils.logE(LOGTAG, "Unexpected Pid on :" + packetString);
                }
            } else {
                // TODO: handle error here
                String packetString = XMLUtils.toXML(packet);
                Utils.logE(LOGTAG, "Pid expected on packet : " + packetString);
            }
        }
    }

    // the logic to filter internal packets of the session
    private boolean handlePacketAndFilterSessionPackets(IPacket packet) {
        // Returns true when the packet is consumed by the session. The count is incremented before
        // the pid check, so the pid is compared with a count that already includes this packet.
        boolean filtered = true;

        if (TCPProxyContract.packetIsToBeAcked(packet)) {
            mSessionData.incrementServerPacketCount();
            assertPidIsExpectedPid(packet, mSessionData.getServerPacketCount());
        }

        // "r" asks for our ack, so it is answered with the current server packet count and not
        // passed on.
        if (packet.is("r")) {
            // reply with ack
            sendAck();
        } else if (packet.is("a")) {
            // Clearing this lets the next packet over the threshold request an ack again.
            ackRequested = false;
            // confirm packets
            int newAck = Integer.parseInt(packet.getAttribute("v"));
            mSessionData.handleNewAck(newAck);
            ackRequested = false;

            // do not send this forward for user to handle; this packet is only relevant here and meaningless for anyone else.
        } else if (TCPProxyContract.packetRequiresImmediateAck(packet)) {
            // ack right away and still pass the packet on
            sendAck();
            filtered = false;
        } else if (TCPProxyContract.isInvalidAckError(packet)) { // TODO: test this
            Utils.logE(LOGTAG, "Invalid ack");
            end();
        }
        else
            filtered = false;

        return filtered;
    }

    private void sendAck() {
        // The ack value is the number of server packets counted so far.
        send(TCPProxyPacketMaker.ackStanza(mSessionData.getServerPacketCount()));
    }

    private void sendUnsentPackets() {

        final List<OutgoingPacket> unsentPackets = mSessionData.clearUnsentPacketList();
        Utils.logV(LOGTAG, "Sending unsent : " + unsentPackets.size());

        sendPackets(unsentPackets);
    }

    private void sendUnackedPackets() {

        // The list is cleared first because any resent packet that needs an ack is added back to
        // the unacked list by the packetSent handler.
        final List<OutgoingPacket> unackedPackets = mSessionData.clearUnackedPacketList();
        Utils.logV(LOGTAG, "Sending unacked : " + unackedPackets.size());

        sendPackets(unackedPackets);
    }

    private void sendPackets(List<OutgoingPacket> packetList) {
        Iterator<OutgoingPacket> iter = packetList.iterator();
        while (iter.hasNext()) {
            final OutgoingPacket packet = iter.next();
            // A packet whose retrial was cancelled is dropped without onError. Every packet is
            // removed from the list either way.
            if (!packet.retrialCancelled())
                send(packet);
            iter.remove();
        }
    }
    /*
     * End of the signal processing part of the session
     */

    private void lock(String action) {
        Utils.logV(LOGTAG + "_LOCK", "Trying to take lock for : " + action + "; Thread : " + Thread.currentThread());
        mStateLock.lock();
        Utils.logV(LOGTAG + "_LOCK", "Lock taken for : " + action);
        // This stack grows by one per nested lock() and shrinks in unlock(), so it mirrors the
        // hold depth.
        mLockTaker.push(action);
    }

    private void unlock() {
        mStateLock.unlock();
        // Calling unlock() without a matching lock() throws: IllegalMonitorStateException from the
        // lock, or EmptyStackException from pop().
        String lockTaker = mLockTaker.pop();
        Utils.logV(LOGTAG + "_LOCK", "Lock released by: " + lockTaker);
        if (mLockTaker.isEmpty())
            Utils.logV(LOGTAG + "_LOCK", "Lock is free to be taken");
    }

}
