/*
 * Tracks each stream's life over one TCP proxy session: addStream puts it in a pending-add map and
 * sends a stream-add packet, the server's streamAdded reply moves it into ConnectedStreams, and
 * removeStream moves it out of connected into a pending-removal map until the server's
 * streamRemoved reply. Incoming session packets go through handlePacket either to that bookkeeping
 * or, as data, to packetReceived listeners. Outgoing packets and session shutdown run on one
 * single-thread write executor, while events and add/remove callbacks run on a separate
 * single-thread read executor shared with StreamsToBeAdded and StreamsToBeRemoved. A ReentrantLock
 * guards the three collections, and session termination resolves every stream in them.
 */
package to.talk.jalebi.serverProxy.stream;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import to.talk.jalebi.contracts.serverProxy.IConnectionListener;
import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.contracts.serverProxy.IncomingPacket;
import to.talk.jalebi.contracts.serverProxy.OutgoingPacket;
import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.serverProxy.TCPProxyContract;
import to.talk.jalebi.serverProxy.TCPProxyPacketMaker;
import to.talk.jalebi.serverProxy.XMLUtils;
import to.talk.jalebi.serverProxy.session.TCPProxySession;
import to.talk.jalebi.serverProxy.stream.exception.NoSuchStreamException;
import to.talk.jalebi.serverProxy.stream.exception.PacketReceivedForInvalidStream;
import to.talk.jalebi.serverProxy.stream.exception.StreamAlreadyAddedException;
import to.talk.jalebi.serverProxy.stream.exception.StreamAlreadyPendingException;
import to.talk.jalebi.serverProxy.stream.exception.StreamAlreadyPendingRemovalException;
import to.talk.jalebi.serverProxy.stream.exception.StreamNotConnectedException;
import to.talk.jalebi.serverProxy.stream.exception.UnexpectedPacketException;
import to.talk.jalebi.utils.ExecutorUtils;
import to.talk.jalebi.utils.Utils;
import to.talk.jalebi.utils.event.Event;
import to.talk.jalebi.utils.event.EventHandler;

/**
 * Manages streams over a
 * {@link to.talk.jalebi.serverProxy.session.TCPProxySession}. Outgoing
 * packets on a stream are sent to the server asynchronously, in the order
 * they are submitted.
 *
 * State is guarded by a lock acquired at every entry point.
 *
 */
public class StreamManager {
    private static final String LOGTAG = "TALKTO_StreamManager";
    /**
     * Packet list given to failure callbacks when no server packets explain the failure, as on
     * session termination or a send error.
     */
    private static final List<IPacket> emptyList = new ArrayList<>(0);
    /**
     * Taken and released explicitly by each entry point; every path, including each early throw,
     * must call unlock exactly once.
     */
    private final ReentrantLock stateLock;
    private TCPProxySession mSession;
    private ExecutorService mStreamsWriteExecutor;
    private final ConnectedStreams mConnectedStreams;
    private final StreamsToBeAdded mStreamsToBeAdded;
    private final StreamsToBeRemoved mStreamsToBeRemoved;
    public Event<IncomingPacket> packetReceived;
    public Event<String> streamRemovedByServer;

    public StreamManager(TCPProxySession session, ConnectedStreams
            connectedStreams) {

        this.stateLock = new ReentrantLock();
        this.mSession = session;
        // One thread runs all events and add/remove callbacks, so listeners see them in the order
        // they were queued; it is kept only through the objects it is handed to.
        ExecutorService streamsReadExecutor =
                Executors.newSingleThreadExecutor();
        // A single thread keeps outgoing packets and session end in submission order, so a session
        // end queued after a send runs after that send.
        this.mStreamsWriteExecutor = Executors.newSingleThreadExecutor();
        this.mConnectedStreams = connectedStreams;
        this.mStreamsToBeAdded = new StreamsToBeAdded(
                streamsReadExecutor);
        this.mStreamsToBeRemoved = new StreamsToBeRemoved(
                streamsReadExecutor);
        this.packetReceived = new Event<>(
                "StreamManager_PacketReceived",
                streamsReadExecutor);
        this.streamRemovedByServer = new Event<>(
                "StreamManager_StreamRemoved",
                streamsReadExecutor);

        // Handlers are registered last, after every field is set, so no incoming packet or
        // termination sees a half-built manager.
        this.mSession.newIncomingPacket.addEventHandler(getPacketListener());
        this.mSession.sessionTerminated.addEventHandler(
                getTerminationHandler());
    }

    /**
     * The listener is recorded before the add packet is queued, so the server's reply, handled on
     * another thread, finds the stream pending. The listener later gets onConnected or
     * onConnectionFailure on the read executor.
     */
    public void addStream(String stream, String version, IPacket
            connectionPacket, IConnectionListener callback) throws
            StreamAlreadyAddedException, StreamAlreadyPendingException {

        lock();
        if (this.mConnectedStreams.contains(stream)) {
            Utils.logW(LOGTAG, "add stream called for " +
                    "connected stream : " + stream);
            unlock();
            throw new StreamAlreadyAddedException(stream);
        } else if (this.mStreamsToBeAdded.contains(stream)) {
            Utils.logW(LOGTAG, "add stream called for pending stream : " +
                    stream);
            unlock();
            throw new StreamAlreadyPendingException(stream);
        } else {
            Utils.logD(LOGTAG, "add stream request : " + stream);
            this.mStreamsToBeAdded.add(stream, callback);
            OutgoingPacket streamAdd = getStreamAddPacket(stream, version,
                    connectionPacket);
            sendPacket(streamAdd);
        }
        unlock();
    }

    /**
     * Stamps the stream name onto the packet so the server can route it, then queues it. Example:
     * with connected {a} and pending removal {b}, send("b", p) throws StreamNotConnectedException
     * and send("c", p) throws NoSuchStreamException.
     */
    public void send(String stream, OutgoingPacket packet)
            throws NoSuchStreamException, StreamNotConnectedException {

        lock();
        if (this.mConnectedStreams.contains(stream)) {
            Utils.logV(LOGTAG, "send packet ");
            packet.getPacket().addAttribute(TCPProxyContract.Attrs
                    .streamName, stream);
            sendPacket(packet);
        } else {
            if (this.mStreamsToBeAdded.contains(stream) ||
                    this.mStreamsToBeRemoved.contains(stream)) {
                Utils.logW(LOGTAG, "send for pending stream : " + stream + ". StreamsToBeAdded : " + mStreamsToBeAdded.getAll() + ", StreamsToBeRemoved : " + mStreamsToBeRemoved.getAll());
                unlock();
                throw new StreamNotConnectedException(stream, this.mConnectedStreams.getAll());
            } else {
                Utils.logW(LOGTAG, "send for non existent stream : " + stream);
                unlock();
                throw new NoSuchStreamException(stream, this.mConnectedStreams.getAll());
            }
        }
        unlock();
    }

    /**
     * Drops the stream from connected at once, so send calls for it throw
     * StreamNotConnectedException while removal is pending; the callback fires on streamRemoved,
     * streamRemoveFail or session termination.
     */
    public void removeStream(String stream, ICallback<Void, Void> callback) throws
            StreamAlreadyPendingRemovalException, NoSuchStreamException {

        lock();
        if (this.mStreamsToBeRemoved.contains(stream)) {
            Utils.logD(LOGTAG, "remove stream called for stream pending removal : " + stream);
            unlock();
            throw new StreamAlreadyPendingRemovalException(stream);
        } else if (!this.mConnectedStreams.contains(stream)) {
            Utils.logD(LOGTAG, "remove stream called for not connected stream : " + stream);
            unlock();
            throw new NoSuchStreamException(stream, this.mConnectedStreams.getAll());
        } else {
            Utils.logD(LOGTAG, "remove stream request for :" + stream);
            this.mStreamsToBeRemoved.add(stream, callback);
            this.mConnectedStreams.remove(stream);
            OutgoingPacket streamRemove = TCPProxyPacketMaker.streamRemove(stream);
            sendPacket(streamRemove);
        }
        unlock();
    }

    private void handlePacket(final IPacket packet) {
        // Management packets are checked first because they also carry the stream-name attribute
        // that isStreamPacket tests, and must not be forwarded as data.
        if (TCPProxyContract.isStreamManagementPacket(packet)) {
            handleStreamManagementPacket(packet);
        } else if (isStreamPacket(packet)) {
            forwardStreamPacket(packet);
        } else if (TCPProxyContract.isInvalidStreamError(packet)) {
            // An invalid-stream error from the server ends the whole session rather than a single
            // stream.
            endSession(new UnexpectedPacketException(packet));
        } else {
            Utils.logE(LOGTAG, "unfiltered packet : " + XMLUtils.toXML(packet));
        }
    }

    private void forwardStreamPacket(IPacket packet) {
        String streamId = getStreamId(packet);
        // The routing attribute is stripped before listeners see the packet; the stream id travels
        // separately in IncomingPacket.
        packet.removeAttr(TCPProxyContract.Attrs.streamName);
        lock();
        if (this.mConnectedStreams.contains(streamId)) {
            Utils.logV(LOGTAG, "forwarding stream packet");
            this.packetReceived.raiseEvent(new IncomingPacket(streamId, packet));
        } else if(mStreamsToBeRemoved.contains(streamId)) {
            Utils.logV(LOGTAG, "packet received for stream pending removal, forwarding");
            this.packetReceived.raiseEvent(new IncomingPacket(streamId, packet));
        } else {
            // Data for a stream that is neither connected nor pending removal ends the session.
            endSession(new PacketReceivedForInvalidStream(packet));
        }
        unlock();
    }

    /**
     * The end is queued on the write executor behind any packets already submitted, not run on the
     * calling thread.
     */
    private void endSession(Exception e) {
        Utils.logE(LOGTAG, e);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                mSession.end();
            }
        };
        ExecutorUtils.submitToExecutorService(this.mStreamsWriteExecutor, r);
    }

    private void sendPacket(final OutgoingPacket packet) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                mSession.send(packet);
            }
        };
        ExecutorUtils.submitToExecutorService(this.mStreamsWriteExecutor, r);
    }

    /**
     * Management packets of any other kind fall through and are ignored.
     */
    private void handleStreamManagementPacket(IPacket packet) {
        String streamId = getStreamId(packet);
        if (packet.is(TCPProxyContract.Packets.streamAdded)) {
            handleSuccessfulAdd(packet, streamId);
        } else if (packet.is(TCPProxyContract.Packets.streamAddFail)) {
            handleAddFailure(packet, streamId);
        } else if (packet.is(TCPProxyContract.Packets.streamRemoved)) {
            handleRemoval(streamId);
        } else if (packet.is(TCPProxyContract.Packets.streamRemoveFail)) {
            handleRemoveFailure(packet, streamId);
        }
    }

    private void handleAddFailure(IPacket packet, String streamId) {

        lock();
        this.mStreamsToBeAdded.onAddFailure(streamId, packet.getChildren());
        unlock();
    }

    /**
     * onSuccessfulAdd throws before the stream is marked connected when it was not pending, so an
     * unrequested streamAdded leaves the connected set unchanged and ends the session.
     */
    private void handleSuccessfulAdd(IPacket packet, final String streamId) {
        lock();
        try {
            this.mStreamsToBeAdded.onSuccessfulAdd(streamId, packet.getChildren());
            Utils.logD(LOGTAG, streamId + " successfully " +
                    "added");
            this.mConnectedStreams.add(streamId);
        } catch (NoSuchStreamException e) {
            endSession(e);
        }
        unlock();
    }

    /**
     * A remove failure for a pending removal ends the session and still reports the removal to the
     * caller as success; one for any other stream is only logged.
     */
    private void handleRemoveFailure(IPacket packet, String streamId) {
        lock();
        if (this.mStreamsToBeRemoved.contains(streamId)) {
            endSession(new UnexpectedPacketException(packet));
            this.mStreamsToBeRemoved.onSuccessfulRemoval(streamId);
        } else {
            Utils.logD(LOGTAG, "ignored remove failure");
        }
        unlock();
    }

    /**
     * For a pending removal this completes the caller's callback; for a connected stream the
     * server dropped it unasked, so it is removed and streamRemovedByServer is raised.
     */
    private void handleRemoval(String streamId) {
        lock();
        if (this.mStreamsToBeRemoved.contains(streamId)) {
            Utils.logD(LOGTAG, "pending stream successfully removed" +
                    " : " + streamId);
            this.mStreamsToBeRemoved.onSuccessfulRemoval(streamId);
        } else if (this.mConnectedStreams.contains(streamId)) {
            Utils.logW(LOGTAG, "connected stream removed by server : " +
                    streamId);
            this.mConnectedStreams.remove(streamId);
            this.streamRemovedByServer.raiseEvent(streamId);
        } else {
            Utils.logE(LOGTAG, "Unexpected removed packet : " + streamId);
        }
        unlock();

    }

    private String getStreamId(IPacket packet) {
        return packet.getAttribute(TCPProxyContract.Attrs.streamName);
    }

    private boolean isStreamPacket(IPacket packet) {
        return packet.hasAttr(TCPProxyContract.Attrs.streamName);
    }

    private EventHandler<IPacket> getPacketListener() {
        return new EventHandler<IPacket>() {
            @Override
            public void run(IPacket newPacket) {
                Utils.logV(LOGTAG, "received packet : " + newPacket.getName());
                handlePacket(newPacket);
            }
        };
    }

    /**
     * On termination every stream is resolved: each connected one is reported through
     * streamRemovedByServer and the stored set cleared, each pending add fails with an empty
     * packet list, and each pending removal reports success.
     */
    private EventHandler<Void> getTerminationHandler() {
        return new EventHandler<Void>() {
            @Override
            public void run(Void result) {
                lock();
                removeConnectedStreams();
                mStreamsToBeAdded.allFailed(emptyList);
                mStreamsToBeRemoved.allRemoved();
                unlock();
            }
        };
    }

    private void removeConnectedStreams(){
        Utils.logD(LOGTAG, "removing all connected streams : " + this.mConnectedStreams.getAll());
        // Events are raised while the set still holds the ids; clear runs only after the loop.
        for(String streamId : this.mConnectedStreams.getAll()){
            Utils.logD(LOGTAG, "removing " + streamId);
            this.streamRemovedByServer.raiseEvent(streamId);
        }
        this.mConnectedStreams.clear();
    }

    private OutgoingPacket getStreamAddPacket(final String stream, final
    String version, final
                                              IPacket connectionPacket){

        IPacket streamAdd = TCPProxyPacketMaker.streamAdd(stream, stream,
                version, connectionPacket);
        // A send error fails the add only while the stream is still pending and not connected, so
        // an error reported after the server already answered changes nothing.
        return new OutgoingPacket(streamAdd, true){
            @Override
            public void onSent() {
            }

            @Override
            public void onError() {
                lock();
                if(!mConnectedStreams.contains(stream)
                        && mStreamsToBeAdded.contains(stream)) {
                    Utils.logW(LOGTAG, "raising add failure for stream : " +
                            stream);
                    mStreamsToBeAdded.onAddFailure(stream, emptyList);
                }
                unlock();
            }
        };
    }

    private void lock(){
        this.stateLock.lock();
    }

    private void unlock(){
        this.stateLock.unlock();
    }
    /**
     * Returns a copy made under the lock so callers can iterate it while packet handling changes
     * the live set.
     */
    public Set<String> getConnectedStreams() {
        lock();
        Set<String> connectedStreams = new HashSet<>(this.mConnectedStreams.getAll());
        unlock();
        return connectedStreams;
    }
}
