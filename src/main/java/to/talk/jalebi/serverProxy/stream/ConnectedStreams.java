/*
 * Keeps the set of stream ids the server has confirmed as connected and mirrors it into the
 * key-value store under one key as a semicolon-separated string, so the constructor can reload it
 * later. Every change rewrites the whole stored string and also copies it into the error
 * reporter's custom data.
 */
package to.talk.jalebi.serverProxy.stream;

import java.util.HashSet;
import java.util.Set;

import org.acra.ErrorReporter;

import to.talk.jalebi.contracts.store.IKeyValueStore;
import to.talk.jalebi.utils.Utils;

/**
 *
 * Set of streams connected on the server, used by
 * {@link to.talk.jalebi.serverProxy.stream.StreamManager}. Every change is
 * persisted to the {@link IKeyValueStore} and reported to the error reporter.
 *
 */

public class ConnectedStreams {

    /**
     * The whole set is stored under this single key, not one entry per stream.
     */
    public static final String DBKEY_CONNECTED_STREAMS = "ServerProxy_" +
            "ConnectedStreams";

    private static final String LOGTAG = "TALKTO_StreamManager";
    private IKeyValueStore mKeyValueStore;
    private Set<String> mConnectedStreams;

    public ConnectedStreams(IKeyValueStore keyValueStore) {
        mKeyValueStore = keyValueStore;

        String connectedStreams = keyValueStore.
                get(DBKEY_CONNECTED_STREAMS);
        // The loaded ids go into a HashSet, so any duplicates in the stored string collapse to one
        // entry.
        this.mConnectedStreams = new HashSet<String>(
                Utils.createListFromSemiColonSeparatedString(connectedStreams));

        ErrorReporter.getInstance().putCustomData(
                "talkto_connected_streams", connectedStreams);
    }

    /**
     * Writes to the store only when the id was present, so removing an unknown id leaves the store
     * untouched.
     */
    public void remove(String streamId) {
        if (this.mConnectedStreams.contains(streamId)) {
            this.mConnectedStreams.remove(streamId);
            saveToDb();
        }
    }

    /**
     * Saves even when the id was already present; the stored string is rebuilt from the whole set
     * each time.
     */
    public void add(String streamId) {
        this.mConnectedStreams.add(streamId);
        saveToDb();
    }

    public boolean contains(String stream) {
        return this.mConnectedStreams.contains(stream);
    }

    /**
     * Returns the backing set itself; StreamManager copies it under its lock before handing it
     * out.
     */
    public Set<String> getAll() {
        return this.mConnectedStreams;
    }
    public void clear() {
        this.mConnectedStreams.clear();
        saveToDb();
    }

    /**
     * Serialises the entire set rather than a change, so the stored value always matches memory
     * after any add, remove or clear.
     */
    private void saveToDb() {
        String connectedStreams = Utils.convertToSemiColonSeparatedString(
                this.mConnectedStreams);
        this.mKeyValueStore.set(DBKEY_CONNECTED_STREAMS,
                connectedStreams);
        ErrorReporter.getInstance().putCustomData(
                "talkto_connected_streams", connectedStreams);
    }
}
