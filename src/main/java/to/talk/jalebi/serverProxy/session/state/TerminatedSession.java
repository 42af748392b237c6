/*
 * Represents a session without a usable id. Start always negotiates a fresh session, a send fails
 * at once through the packet's error callback, and resume only reports termination again.
 */
package to.talk.jalebi.serverProxy.session.state;

import to.talk.jalebi.contracts.serverProxy.OutgoingPacket;
import to.talk.jalebi.serverProxy.connection.TCPProxyConnectionException;
import to.talk.jalebi.serverProxy.connection.factory.ConnectionFactory;
import to.talk.jalebi.serverProxy.session.SessionData;
import to.talk.jalebi.serverProxy.session.SessionParams;
import to.talk.jalebi.utils.Utils;

public class TerminatedSession extends DisconnectedSession {
    private static final String LOGTAG = "TALKTO_TerminatedSession";

    public TerminatedSession(StateContext context, ConnectionFactory connectionFactory, SessionData sessionData) {
        super(context, connectionFactory, sessionData);
    }

    @Override
    public void start(SessionParams sessionParams) throws TCPProxyConnectionException {
        // This skips the parent's session id check. A failure propagates to the caller without the
        // context being notified.
        startNewSession(sessionParams);
    }

    @Override
    public void send(final OutgoingPacket outgoingPacket) {
        Utils.logD(LOGTAG, "Error on sending packet");
        outgoingPacket.onError();
    }

    @Override
    public void resume() {
        // SimpleTCPProxySession ignores this call when it is already terminated, so its session
        // data is not cleared a second time.
        mContext.onTermination();
    }
}
