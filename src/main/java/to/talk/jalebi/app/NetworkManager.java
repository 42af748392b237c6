/*
 * Keeps one process-wide instance that reads the connection state from the server client and
 * relays each of its connectionStateChanged events to registered listeners. createInstance must
 * run before getInstance returns anything, and every access to the listener list takes its lock.
 */
package to.talk.jalebi.app;

import java.util.ArrayList;
import java.util.List;

import to.talk.jalebi.contracts.device.IConnectionStateListener;
import to.talk.jalebi.contracts.serverProxy.IServerClient;
import to.talk.jalebi.serverProxy.client.ConnectionState;
import to.talk.jalebi.utils.event.EventHandler;

/**
 * Holds the session's connection state and hands every change of the server client's
 * connectionStateChanged event on to its listeners.
 */
public class NetworkManager {

	private static NetworkManager mInstance;

	private final IServerClient mServerClient;
	private final List<IConnectionStateListener> mListeners = new ArrayList<IConnectionStateListener>();

	private NetworkManager(IServerClient serverClient) {
		mServerClient = serverClient;
		serverClient.connectionStateChanged.addEventHandler(new EventHandler<ConnectionState>() {
			@Override
			public void run(ConnectionState state) {
				fireListeners(state);
			}
		});
	}

	public static void createInstance(IServerClient serverClient) {
		mInstance = new NetworkManager(serverClient);
	}

	/**
	 * Null until createInstance has run.
	 */
	public static NetworkManager getInstance() {
		return mInstance;
	}

	/**
	 * Asked of the server client on each call; no copy is kept here.
	 */
	public ConnectionState getConnectionState() {
		return mServerClient.getConnectionState();
	}

	public void addConnectionStateListener(IConnectionStateListener listener) {
		synchronized (mListeners) {
			// A listener added twice is called twice per change, and each
			// removeConnectionStateListener call drops one occurrence.
			mListeners.add(listener);
		}
	}

	public void removeConnectionStateListener(IConnectionStateListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	private void fireListeners(ConnectionState state) {
		List<IConnectionStateListener> listeners;
		synchronized (mListeners) {
			// The copy is taken under the lock and the listeners are called outside it, so a
			// listener may add or remove listeners from inside its callback without changing the
			// list being walked.
			listeners = new ArrayList<IConnectionStateListener>(mListeners);
		}
		for (IConnectionStateListener listener : listeners) {
			listener.connectionStateChanged(state);
		}
	}
}
