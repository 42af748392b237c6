/*
 * Holds the connection listener of each stream whose add request awaits a server answer, keyed by
 * stream id. Each outcome removes the entry and queues the listener's onConnected or
 * onConnectionFailure on the executor supplied by StreamManager, so listeners run outside the
 * caller's lock and in queue order. The class does no locking itself; StreamManager calls it with
 * its lock held.
 */
package to.talk.jalebi.serverProxy.stream;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import to.talk.jalebi.contracts.serverProxy.IConnectionListener;
import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.serverProxy.stream.exception.NoSuchStreamException;
import to.talk.jalebi.serverProxy.stream.exception.StreamAlreadyPendingException;
import to.talk.jalebi.utils.ExecutorUtils;
import to.talk.jalebi.utils.Utils;

public class StreamsToBeAdded {
    private static final String LOGTAG = "TALKTO_StreamManager";
    /**
     * A key being present means the stream is pending; the map holds at most one listener per
     * stream.
     */
    private Map<String, IConnectionListener> mCallbackMap;
    private ExecutorService mExecutor;
    public StreamsToBeAdded(ExecutorService streamsExecutor) {
        this.mCallbackMap = new HashMap<String, IConnectionListener>();
        this.mExecutor = streamsExecutor;
    }

    /**
     * A second add for the same id replaces the earlier listener; StreamManager checks contains
     * first, so it does not do this.
     */
    public void add(final String stream, IConnectionListener callback)
            throws StreamAlreadyPendingException {

        Utils.logD(LOGTAG, "adding to pending streams : " + stream);
        this.mCallbackMap.put(stream, callback);
    }

    public void onSuccessfulAdd(final String stream, final List<IPacket>
            packetList) throws NoSuchStreamException {

        // Throws before touching the map, so an unknown id leaves the pending set as it was.
        if (!mCallbackMap.containsKey(stream)) {
            throw new NoSuchStreamException(stream, this.mCallbackMap.keySet());
        }
        // The entry is removed at once, so contains is already false before the callback runs.
        final IConnectionListener callback = mCallbackMap.remove(stream);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Utils.logD(LOGTAG, "raising add success callback for : " + stream);
                callback.onConnected(packetList);
            }
        };
        ExecutorUtils.submitToExecutorService(this.mExecutor, r);
    }

    /**
     * Unknown ids are only logged, so when both a server failure and a send error arrive for one
     * stream, the listener hears once.
     */
    public void onAddFailure(String stream, final List<IPacket> packetList){
        if (this.mCallbackMap.containsKey(stream)) {
            Utils.logD(LOGTAG, "raising add failed callback for stream : " + stream);
            IConnectionListener callback = mCallbackMap.remove(stream);
            raiseConnectionFailure(packetList, callback);
        } else {
            Utils.logW(LOGTAG, "got add failure for : " + stream + ", " +
                    "not in pending");
        }
    }

    public void allFailed(final List<IPacket> packetList){
        Utils.logD(LOGTAG, "raising add failed callback for all pending streams : " + this.mCallbackMap.keySet());
        // Removing through the iterator empties the map while looping without
        // ConcurrentModificationException; every listener receives the same packet list.
        Iterator<IConnectionListener> iter = this.mCallbackMap.values().iterator();
        while(iter.hasNext()){
            IConnectionListener callback = iter.next();
            raiseConnectionFailure(packetList, callback);
            iter.remove();
        }
    }

    public boolean contains(String stream){
        return this.mCallbackMap.containsKey(stream);
    }

    private void raiseConnectionFailure(final List<IPacket> packetList,
                                        final IConnectionListener callback) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                callback.onConnectionFailure(packetList);
            }
        };
        ExecutorUtils.submitToExecutorService(mExecutor, r);
    }

    /**
     * A live key view of the map, so later adds and removals show through it.
     */
    public Set<String> getAll() {
        return this.mCallbackMap.keySet();
    }

}
