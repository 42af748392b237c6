/*
 * Operations that every session state implements. SimpleTCPProxySession forwards its public calls
 * to whichever state is current, and only start can throw.
 */
package to.talk.jalebi.serverProxy.session.state;

import to.talk.jalebi.contracts.serverProxy.OutgoingPacket;
import to.talk.jalebi.serverProxy.connection.TCPProxyConnectionException;
import to.talk.jalebi.serverProxy.session.SessionParams;

public interface SessionState {
    void start(SessionParams sessionParams) throws TCPProxyConnectionException;

    void send(final OutgoingPacket outgoingPacket);

    void pause();

    void end();

    void resume();
}
