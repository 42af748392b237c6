/*
 * Keeps the proxy session started whenever the device has a network, and reports a filtered
 * connection state through connectionStateChanged. Network-connected, connectivity-lost and
 * session-terminated events all go to tryToStartSession. That method starts the retrying task when
 * the network is up and otherwise reports NetworkDisconnected. Each attempt marks Reconnecting,
 * calls mSession.start(), then marks Connected if no TCPProxyConnectionException was thrown. The
 * constructor only wires listeners and sets Reconnecting, so startManagingSession must be called
 * to make the first attempt.
 */
package to.talk.jalebi.serverProxy.session;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import to.talk.jalebi.app.businessobjects.NetworkState;
import to.talk.jalebi.contracts.device.IDevice;
import to.talk.jalebi.contracts.device.NetworkListener;
import to.talk.jalebi.serverProxy.client.ConnectionState;
import to.talk.jalebi.serverProxy.connection.TCPProxyConnectionException;
import to.talk.jalebi.utils.ExecutorUtils;
import to.talk.jalebi.utils.RetryingTask;
import to.talk.jalebi.utils.Utils;
import to.talk.jalebi.utils.event.Event;
import to.talk.jalebi.utils.event.EventHandler;

public class SessionConnectionManager {
	
	/**
	 * Delay before a Reconnecting that followed Connected is reported, so short reconnects stay
	 * unseen by listeners.
	 */
	private static final long HIDDEN_RETRIAL_TIMEOUT_IN_SECONDS = 30;
	private static final String LOGTAG = "TALKTO_SessionConnectionManager";
	private IDevice mDevice;
	private TCPProxySession mSession;
	/**
	 * Raised on the session executor passed to the constructor.
	 */
	public Event<ConnectionState> connectionStateChanged;
	private RetryingTask mRetryTask;
	private ConnectionState mState;
	
	public SessionConnectionManager(IDevice device, TCPProxySession session, ScheduledExecutorService sessionExecutor) {
		mDevice = device;
		mSession = session;
		connectionStateChanged = new Event<ConnectionState>("SessionConnection_StateChanged", sessionExecutor);
		mRetryTask = makeRetryingTask();
		attachNetworkListener();
		attachSessionConnectivityListener();
		// Starting at Reconnecting means the first attempt's changeState(Reconnecting) raises
		// nothing, since neither branch matches.
		mState = ConnectionState.Reconnecting;
	}
	
	public void startManagingSession() {
		tryToStartSession();
	}
	
	public ConnectionState getSessionConnectionState() {
		return mState;
	}
	
	private void attachSessionConnectivityListener() {
		mSession.connectivityLost.addEventHandler(new EventHandler<Void>() {
			public void run(Void result) {
				tryToStartSession();
			}
		});
		
		mSession.sessionTerminated.addEventHandler(new EventHandler<Void>() {
			public void run(Void result) {
				tryToStartSession();
			}
		});		
	}

	private void attachNetworkListener() {
		mDevice.addNetworkListener(new NetworkListener() {
			public void networkStateChanged(NetworkState newState) {
				if(newState.equals(NetworkState.Connected)) {
					tryToStartSession();
				}
				else {
					// Stops further start attempts while there is no network.
					mRetryTask.stopRetrying();
					changeState(ConnectionState.NetworkDisconnected);
				}
			}
		});
	}

	private void tryToStartSession() {
		boolean deviceHasConnectivity = 
				mDevice.getNetworkState().equals(NetworkState.Connected);
		// The network state is read again here rather than taken from the event, because session
		// events carry no network state.
		if (deviceHasConnectivity) {
			mRetryTask.startRetrying();
		} else {
			changeState(ConnectionState.NetworkDisconnected);
		}
	}
	
	private void changeState(ConnectionState newState) {
		Utils.logD(LOGTAG,"State changed to " + newState.name());
		ConnectionState oldState = mState;
		mState = newState;
		// Reconnecting is never raised directly. After NetworkDisconnected, listeners get
		// Connected. After Connected, a delayed check runs. Example: Connected, then Reconnecting,
		// then start succeeds within 30 s, so Connected is raised again and the delayed check
		// stays silent.
		if(newState.equals(ConnectionState.Reconnecting)) {
			if(oldState.equals(ConnectionState.NetworkDisconnected)) {
				connectionStateChanged.raiseEvent(ConnectionState.Connected);
			}
			else if(oldState.equals(ConnectionState.Connected)) {
				raiseEventIfNotConnectedWithinTimeout();
			}
		}
		else {
			connectionStateChanged.raiseEvent(mState);
		}
	}


	private void raiseEventIfNotConnectedWithinTimeout() {
		Runnable r = new Runnable() {
			public void run() {
				// Reads the state when the delay ends, not the state at scheduling time.
				if(mState.equals(ConnectionState.Reconnecting)) {
					connectionStateChanged.raiseEvent(mState);
				}
			}
		};
		new ExecutorUtils().schedule(r, HIDDEN_RETRIAL_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
	}
	
	
	private RetryingTask makeRetryingTask() {
		Callable<Boolean> callable = new Callable<Boolean> () {
			// Returns false only for TCPProxyConnectionException; any other exception leaves
			// call() and reaches RetryingTask.
			public Boolean call() throws Exception {
				Boolean success;
				try {
					changeState(ConnectionState.Reconnecting);
					mSession.start();
					// Reached only if start() returned without throwing.
					changeState(ConnectionState.Connected);
					success = true;
				} catch (TCPProxyConnectionException e) {
					success = false;
				}
				return success;
			}
		};
		return new RetryingTask(callable);
	}}
