/*
 * Handles session calls while a live connection exists. A send goes straight to that connection
 * after it is stamped with the current server packet count, and pause or end take the connection
 * down. The context installs the connection through setActiveConnection, and that method's error
 * handler reports failures back to the context as a disconnection.
 */
package to.talk.jalebi.serverProxy.session.state;

import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.contracts.serverProxy.OutgoingPacket;
import to.talk.jalebi.serverProxy.TCPProxyContract;
import to.talk.jalebi.serverProxy.connection.TCPProxyConnection;
import to.talk.jalebi.serverProxy.session.SessionData;
import to.talk.jalebi.serverProxy.session.SessionParams;
import to.talk.jalebi.utils.Utils;
import to.talk.jalebi.utils.event.EventHandler;

public class ConnectedSession implements SessionState {
    private static final String LOGTAG = "TALKTO_ConnectedState";

    // kept so that it can be removed once the connection is paused or ended
    private EventHandler<Void> connectionErrorHandler;
    private TCPProxyConnection mConnection;
    private StateContext mContext;
    private SessionData mSessionData;

    public ConnectedSession(StateContext context, SessionData sessionData) {
        this.mContext = context;
        this.mSessionData = sessionData;
    }

    @Override
    public void start(SessionParams params) {
        Utils.logD(LOGTAG, "connect called on connected session");
    }

    @Override
    public void send(final OutgoingPacket outgoingPacket) {
        final IPacket packet = outgoingPacket.getPacket();
        // Every outgoing packet carries an ack value: the number of incoming packets the session
        // has counted so far. For example, after seven such packets the attribute is "7".
        packet.addAttribute(TCPProxyContract.Attrs.packetAck, String.valueOf(mSessionData.getServerPacketCount()));
        // mConnection is set only by setActiveConnection, so that method must have run before any
        // send, pause or end.
        mConnection.send(outgoingPacket);
    }

    @Override
    public void pause() {
        // The handler is removed first, so a connection error caused by this deliberate disconnect
        // never reaches onDisconnection.
        mConnection.connectionError.removeEventHandler(connectionErrorHandler);
        mConnection.disconnect();
        mContext.onPaused();
    }

    @Override
    public void end() {
        mConnection.connectionError.removeEventHandler(connectionErrorHandler);
        // There is no state change here, because SimpleTCPProxySession.end calls onTermination
        // right after this returns.
        mConnection.close();
    }


    @Override
    public void resume() {
    }


    /*
     * methods to set up connection elements
     */
    public void setActiveConnection(TCPProxyConnection connection) {
        this.mConnection = connection;
        // The handler is kept in a field so that pause and end can remove this exact instance
        // later.
        connectionErrorHandler = new EventHandler<Void>() {
            @Override
            public void run(Void aVoid) {
                mContext.onDisconnection();
            }
        };
        connection.connectionError.addEventHandler(connectionErrorHandler);
    }
}
