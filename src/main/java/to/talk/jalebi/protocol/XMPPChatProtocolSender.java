/*
 * Pushes outgoing packets onto the server client's per-endpoint streams and handles stream login
 * and logout, turning stream exceptions into logs, callbacks and a sendError event. Each send
 * first passes the packet through the interceptor list, to which init attaches one packet logger,
 * and then calls the client. A send to an endpoint with no stream raises mSendError with that
 * endpoint, and the protocol forwards that event as a disconnection.
 */
package to.talk.jalebi.protocol;

import java.util.ArrayList;
import java.util.List;

import to.talk.jalebi.contracts.protocol.IPacketInterceptor;
import to.talk.jalebi.contracts.protocol.OutgoingPacketWithoutAck;
import to.talk.jalebi.contracts.serverProxy.IConnectionListener;
import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.contracts.serverProxy.IServerClient;
import to.talk.jalebi.contracts.serverProxy.OutgoingPacket;
import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.protocol.Listeners.ProtocolPacketLogger;
import to.talk.jalebi.serverProxy.stream.exception.NoSuchStreamException;
import to.talk.jalebi.serverProxy.stream.exception.StreamAlreadyAddedException;
import to.talk.jalebi.serverProxy.stream.exception.StreamAlreadyPendingException;
import to.talk.jalebi.serverProxy.stream.exception.StreamAlreadyPendingRemovalException;
import to.talk.jalebi.serverProxy.stream.exception.StreamNotConnectedException;
import to.talk.jalebi.utils.Utils;
import to.talk.jalebi.utils.event.Event;

public class XMPPChatProtocolSender {

    private static final String LOGTAG = "Talkto_XMPPChatProtocolSender";
    /**
     * Raised with the endpoint only when a send fails with NoSuchStreamException. A stream that
     * exists but has not yet connected is only logged.
     */
    public Event<String> mSendError = new Event<>("sendError");
    private IServerClient mClient;
    private List<IPacketInterceptor> mInterceptors;

    public enum sendErrorType {
        NO_SUCH_STREAM, STREAM_NOT_CONNECTED
    }

    public XMPPChatProtocolSender(IServerClient client) {
        mClient = client;
        mInterceptors = new ArrayList<>();
        init();
    }

    public void send(String endpoint, OutgoingPacket packet) {

        runPacketThroughProtocolInterceptors(packet);

        try {
            mClient.send(endpoint, packet);
        } catch (StreamNotConnectedException e) {
            String message = "sending on a stream that has not gone into connected state.. add is pending at the stream level";
            reportStreamSyncError(packet, message);
        } catch (NoSuchStreamException e) {
            String message = "sending on a stream that has never been added";
            reportStreamSyncError(packet, message);
            mSendError.raiseEvent(endpoint);
        }
    }

    public void logout(final String channel, final ICallback<Void, Void> logoutCallback) {

        // A missing stream and a stream already being removed both count as a completed logout, so
        // success fires at once in those cases. In every other case, the caller's callback fires
        // when the client reports the result of the disconnect.
        try {
            mClient.disconnect(channel, new ICallback<Void, Void>() {
                @Override
                public void success(Void result) {
                    logoutCallback.success(result);
                    Utils.logD("TALKTO_StreamManager", "remove success listener fired");
                }

                @Override
                public void failure(Void result) {
                    logoutCallback.failure(result);
                    Utils.logE("TALKTO_StreamManager", "remove failure listener fired");
                }
            });
        } catch (NoSuchStreamException e) {
            logoutCallback.success(null);
        } catch (StreamAlreadyPendingRemovalException e) {
            // The stream is already leaving, so this also counts as a completed logout.
            logoutCallback.success(null);
        }
    }

    public void login(final String entity, final String version, final IPacket boostPacket, final IConnectionListener listener) {
        // If a stream for the entity is already added, it is logged out first, and login is
        // retried with the same arguments once that logout succeeds. If the stream is already
        // pending addition, the request is only logged, and this call never notifies the listener.
        try {
            mClient.connect(entity, version, boostPacket, listener);
        } catch (StreamAlreadyAddedException e) {
            logout(entity, new ICallback<Void, Void>() {
                @Override
                public void success(Void result) {
                    XMPPChatProtocolSender.this.login(entity, version, boostPacket, listener);
                }
            });
        } catch (StreamAlreadyPendingException e) {
            Utils.logD(LOGTAG, "requested stream was already pending addition" + e.getMessage());
        }
    }

    /**
     * Sends a presence sync request and then an available presence built from a default
     * ProtocolAccountPresence, in that order. Both go on the stream keyed by the credential's bare
     * JID.
     */
    public void requestPresenceSync(Credential credentials) {

        String entity = credentials.getBareJid();
        PacketMaker pMaker = new PacketMaker();

        IPacket packet = pMaker.makePresenceSyncRequestPacket(entity);
        OutgoingPacket outgoingPacket = new OutgoingPacketWithoutAck(packet);
        send(entity, outgoingPacket);

        IPacket presencePacket = pMaker.makeAvailablePresencePacket(new ProtocolAccountPresence());
        OutgoingPacket outgoingPresencePacket = new OutgoingPacketWithoutAck(presencePacket);
        send(entity, outgoingPresencePacket);

    }

    /**
     * Each interceptor receives the packet returned by the one before it, in the order the
     * interceptors were attached.
     */
    private OutgoingPacket runPacketThroughProtocolInterceptors(OutgoingPacket packet) {
        for (IPacketInterceptor interceptor : mInterceptors) {
            packet = interceptor.onNewOutgoingPacket(packet);
        }
        return packet;
    }

    private void init() {
        attachInterceptors();
    }

    private void attachInterceptors() {
        mInterceptors.add(new ProtocolPacketLogger());
    }

    /**
     * vcard packets are left out of this log. For any other packet, the message is logged together
     * with the packet's name.
     */
    private void reportStreamSyncError(OutgoingPacket packet, String message) {
        if (!packet.getPacket().is("vcard"))
            Utils.logD(LOGTAG, message + " packet type: " + packet.getPacket().getName());

    }

}
