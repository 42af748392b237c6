/*
 * Stands for a session paused on purpose. Start and pause are ignored. A send queues the packet
 * through the disconnected logic and then tries to resume at once, so outgoing traffic wakes the
 * session up.
 */
package to.talk.jalebi.serverProxy.session.state;

import to.talk.jalebi.contracts.serverProxy.OutgoingPacket;
import to.talk.jalebi.serverProxy.connection.factory.ConnectionFactory;
import to.talk.jalebi.serverProxy.session.SessionData;
import to.talk.jalebi.serverProxy.session.SessionParams;
import to.talk.jalebi.utils.Utils;

public class PausedSession extends DisconnectedSession {
    private static final String LOGTAG = "TALKTO_PausedSession";

    public PausedSession(StateContext context, ConnectionFactory connectionFactory, SessionData sessionData) {
        super(context, connectionFactory, sessionData);
    }


    // no operation
    @Override
    public void start(SessionParams sessionCreationParams) {
    }

    @Override
    public void send(final OutgoingPacket outgoingPacket) {
        super.send(outgoingPacket);
        Utils.logD(LOGTAG, "packet to be sent, will try to resume session : " + outgoingPacket.getPacket().getName());
        // Resume runs after the packet is queued, so a successful reconnect sends this packet
        // along with the other unsent ones.
        resume();
    }

    // no operation
    @Override
    public void pause() {
    }
}
