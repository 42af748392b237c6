/*
 * Runs session calls while no connection is live. It opens a new session or resumes the stored
 * one, and it queues outgoing packets in SessionData. It also arms a one-shot timer that lets the
 * context error out packets that are still waiting. A successful connect cancels that timer and
 * hands the connection to StateContext.onSuccessfulConnection. When the server rejects a resume,
 * the failure is reported as termination; any other connect failure is reported as disconnection.
 * PausedSession and TerminatedSession reuse its connect and timer logic.
 */
package to.talk.jalebi.serverProxy.session.state;

import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.contracts.serverProxy.OutgoingPacket;
import to.talk.jalebi.serverProxy.TCPProxyContract;
import to.talk.jalebi.serverProxy.XMLUtils;
import to.talk.jalebi.serverProxy.connection.TCPProxyConnection;
import to.talk.jalebi.serverProxy.connection.TCPProxyConnectionException;
import to.talk.jalebi.serverProxy.connection.factory.ConnectionFactory;
import to.talk.jalebi.serverProxy.session.SessionData;
import to.talk.jalebi.serverProxy.session.SessionParams;
import to.talk.jalebi.utils.ExecutorUtils;
import to.talk.jalebi.utils.Utils;

public class DisconnectedSession implements SessionState {
    private static final String LOGTAG = "TALKTO_DisconnectedSession";
    StateContext mContext;
    private SessionData mSessionData;
    private ConnectionFactory mConnectionFactory;
    /**
     * This flag is true while a timeout task is pending. It stops startTimerForPacketsWithTimeout
     * from scheduling a second task and tells onSuccessfulConnection whether there is a task to
     * cancel.
     */
    private boolean mTimerScheduled;
    private ScheduledFuture<?> mPacketTimeoutTask;
    /**
     * Queued packets get 30 seconds before onPacketsTimeoutExceeded runs, counted from the moment
     * the timer was armed.
     */
    private static final int PACKET_TIMEOUT_IN_SECONDS = 30;

    public DisconnectedSession(StateContext context, ConnectionFactory connectionFactory, SessionData sessionData) {
        mConnectionFactory = connectionFactory;
        mSessionData = sessionData;
        mContext = context;
    }

    @Override
    public void start(SessionParams sessionParams) throws TCPProxyConnectionException {
        try {
            final String sessionId = mSessionData.getSessionId();
            // An empty id means there is nothing to resume, so a new session is negotiated with
            // the caller's params. Otherwise the stored id and ack count are used and the params
            // are ignored.
            if (sessionId.length() == 0) {
                startNewSession(sessionParams);
            }
            else {
                resumeSession();
            }
        } catch (TCPProxyTerminatedConnectionException exception) {
            mContext.onTermination();
            throw exception;
        } catch (TCPProxyConnectionException exception) {
            mContext.onDisconnection();
            throw exception;
        }
    }

    @Override
    public void send(final OutgoingPacket outgoingPacket) {
        // The timer is armed only by the first queued packet; later sends leave the running timer
        // untouched.
        startTimerForPacketsWithTimeout();
        mSessionData.addToUnsentList(outgoingPacket);
    }

    @Override
    public void pause() {
        mContext.onPaused();
    }

    @Override
    public void end() {
    }

    @Override
    public void resume() {
        // Unlike start, resume never throws; a failure only moves the context to terminated or
        // disconnected.
        try {
            resumeSession();
        } catch (TCPProxyTerminatedConnectionException e) {
            mContext.onTermination();
        } catch (TCPProxyConnectionException e) {
            mContext.onDisconnection();
        }
    }

    /*
     * The session network part of the code
     */
    protected void startNewSession(SessionParams sessionCreationParams) throws TCPProxyConnectionException {
        Utils.logD(LOGTAG, "starting a new session");
        TCPProxyConnection connection = mConnectionFactory.newConnection();
        IPacket sessionResponse = connection.connect(sessionCreationParams);
        // Success is a session packet with no children. Its id is stored, so any later start or
        // resume takes the resume path.
        if (sessionHasStartedSuccessfully(sessionResponse)) {
            final String sessionId = sessionResponse.getAttribute(TCPProxyContract.Attrs.sessionId);
            Utils.logD(LOGTAG, "new session started : " + sessionId);
            mSessionData.setSessionId(sessionId);
            onSuccessfulConnection(connection);
        }
        else {
            Utils.logE(LOGTAG, "unhandled error in session packet : " + XMLUtils.toXML(sessionResponse));
            // The failed connection is closed before the exception leaves this method.
            connection.disconnect();
            throw new TCPProxyConnectionException();
        }
    }

    public void startTimerForPacketsWithTimeout() {
        if (!mTimerScheduled) {
            Utils.logD(LOGTAG, "scheduling timer to raise error on timed out packets");
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // The flag is cleared before the callback, so the next queued packet can
                    // schedule a new timer.
                    mTimerScheduled = false;
                    mContext.onPacketsTimeoutExceeded();
                }
            };
            // The returned future is kept so that onSuccessfulConnection can cancel the task.
            mPacketTimeoutTask = new ExecutorUtils().schedule(r, PACKET_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
            mTimerScheduled = true;
        }
    }

    protected void resumeSession() throws TCPProxyConnectionException {
        Utils.logD(LOGTAG, "resuming session : " + mSessionData.getSessionId());

        TCPProxyConnection connection = mConnectionFactory.resumeConnection();

        // set up session params so that the session id and the ack are sent to the server
        SessionParams sessionCreationParams = new SessionParams(new HashMap<String, String>());
        // The resume request carries only the stored session id and the count of server packets
        // received, sent as the ack value.
        sessionCreationParams.put(TCPProxyContract.Attrs.sessionId, mSessionData.getSessionId());
        sessionCreationParams.put(TCPProxyContract.Attrs.ack, String.valueOf(mSessionData.getServerPacketCount()));

        IPacket sessionResponse = connection.connect(sessionCreationParams);
        final String sessionId = mSessionData.getSessionId();
        if (resumptionSuccessful(sessionResponse)) {
            Utils.logD(LOGTAG, "successfully resumed : " + sessionId);
            // The server's ack is applied before onSuccessfulConnection, where the context resends
            // unacked and unsent packets. This way the resend sees the latest ack.
            mSessionData.handleNewAck(Integer.parseInt(sessionResponse.getAttribute(TCPProxyContract.Attrs.ack)));
            onSuccessfulConnection(connection);
        }
        else {
            connection.disconnect();
            // An invalid session id or an invalid ack error means the server no longer accepts
            // this session, so the terminated exception is thrown. Any other reply is an ordinary
            // connection failure.
            if (sessionIsErrored(sessionResponse)) {
                Utils.logW(LOGTAG, "session invalidated : " + sessionId);
                throw new TCPProxyTerminatedConnectionException();
            }
            else {
                Utils.logE(LOGTAG, "unhandled error in session packet when trying to resume " + sessionId + " : " + XMLUtils.toXML(sessionResponse));
                throw new TCPProxyConnectionException();
            }
        }
    }


    private void onSuccessfulConnection(TCPProxyConnection connection) {
        if (mTimerScheduled) {
            Utils.logD(LOGTAG, "cancelling timer");
            mTimerScheduled = false;
            // Passing true also interrupts the task if it has already started running.
            mPacketTimeoutTask.cancel(true);
        }
        mContext.onSuccessfulConnection(connection);
    }

    private boolean sessionIsErrored(IPacket sessionResponse) {
        final boolean isInvalidRsid = TCPProxyContract.isInvalidRsidError(sessionResponse.getChild(TCPProxyContract.Packets.error));
        final boolean isInvalidAck = TCPProxyContract.isInvalidAckError(sessionResponse.getChild(TCPProxyContract.Packets.error));
        return isInvalidAck || isInvalidRsid;
    }

    private boolean resumptionSuccessful(IPacket sessionResponse) {
        boolean sessionIsStartedSuccessfully = sessionHasStartedSuccessfully(sessionResponse);
        boolean sessionIsResumedWithSameRsid;
        // The reply must also echo the stored id. A session reply with a missing or different id,
        // such as a fresh id, counts as a failed resume.
        if (sessionResponse.hasAttr(TCPProxyContract.Attrs.sessionId)
                && sessionResponse.getAttribute(TCPProxyContract.Attrs.sessionId).equals(mSessionData.getSessionId())) {
            sessionIsResumedWithSameRsid = true;
        }
        else
            sessionIsResumedWithSameRsid = false;
        return sessionIsStartedSuccessfully && sessionIsResumedWithSameRsid;
    }

    private boolean sessionHasStartedSuccessfully(IPacket sessionResponse) {
        // A session packet with any child element, such as the error child read by
        // sessionIsErrored, is not a success.
        return sessionResponse.is(TCPProxyContract.Packets.session) && !sessionResponse.hasChildren();
    }
}
