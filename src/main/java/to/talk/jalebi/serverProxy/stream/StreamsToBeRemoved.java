/*
 * Holds the callback of each stream whose removal awaits the server, keyed by stream id, and
 * completes it by queuing success(null) on the executor supplied by StreamManager. Every way of
 * leaving this map, one stream or all at once, reports success; no failure callback exists here.
 */
package to.talk.jalebi.serverProxy.stream;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.utils.ExecutorUtils;
import to.talk.jalebi.utils.Utils;

public class StreamsToBeRemoved
    {
        private static final String LOGTAG = "TALKTO_StreamManager";
        public Map<String, ICallback<Void, Void>> mCallbackMap;
        private ExecutorService mExecutor;
        public StreamsToBeRemoved(ExecutorService streamsExecutor) {
            this.mCallbackMap = new HashMap<String, ICallback<Void, Void>>();
            this.mExecutor = streamsExecutor;
        }

        public void add(String stream, ICallback<Void, Void> callback) {
            Utils.logD(LOGTAG, "adding to pending removals : " + stream);
            this.mCallbackMap.put(stream, callback);
        }

        /**
         * Expects the id to be present; StreamManager calls this only after contains returns true.
         */
        public void onSuccessfulRemoval(String stream) {
            final ICallback<Void , Void> callback = this.mCallbackMap.remove(stream);
            Utils.logD(LOGTAG, "raising callback for successful removal : " + stream);
            raiseSuccessCallback(callback);
        }

        public boolean contains(String stream) {
            return this.mCallbackMap.containsKey(stream);
        }

        public Set<String> getAll() {
            return this.mCallbackMap.keySet();
        }

        /**
         * Used on session termination: each pending removal is reported as success and the map is
         * emptied through the iterator.
         */
        public void allRemoved() {
            Utils.logD(LOGTAG, "raising successful removal callback for all pending removals : " +
                    this.mCallbackMap.keySet());
            Iterator<ICallback<Void, Void>> iter = this.mCallbackMap.values().iterator();
            while (iter.hasNext()) {
                ICallback<Void, Void> callback = iter.next();
                raiseSuccessCallback(callback);
                iter.remove();
            }
        }

        /**
         * The callback runs on the shared executor, after any events and callbacks queued before
         * it.
         */
        private void raiseSuccessCallback(final ICallback<Void, Void> callback) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    callback.success(null);
                }
            };
            ExecutorUtils.submitToExecutorService(mExecutor, r);
        }

    }
