/*
 * Decides when the proxy session may pause while the app is in the background, and keeps the
 * device's push address registered with the server over that session. start() reads the current
 * address and wires listeners: a push registration sends the address, a server ack of that packet
 * marks it registered and starts a repeating sleep check, and foreground or pull events resume a
 * paused session on the executor. The check pauses only after a full period with no immediate-ack
 * packet in either direction, because each tick that cannot sleep re-arms mSessionIdle and any
 * such packet clears it. Connectivity loss and session termination cancel the check and clear the
 * paused flag.
 */
package to.talk.jalebi.serverProxy.push;

import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import to.talk.jalebi.contracts.device.IDevice;
import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.contracts.serverProxy.OutgoingPacket;
import to.talk.jalebi.device.push.PushManager;
import to.talk.jalebi.serverProxy.TCPProxyContract;
import to.talk.jalebi.serverProxy.TCPProxyPacketMaker;
import to.talk.jalebi.serverProxy.session.TCPProxySession;
import to.talk.jalebi.utils.ExecutorUtils;
import to.talk.jalebi.utils.Utils;
import to.talk.jalebi.utils.event.EventHandler;

public class SessionPushManager {
	private static final String LOGTAG = "TALKTO_SessionPushManager";
	/**
	 * Used as both the initial delay and the period of the sleep check.
	 */
	private static final long PUSH_TIMEOUT_IN_SECONDS = 30;
	private final PushManager mPushManager;
	private final TCPProxySession mSession;
	private final IDevice mDevice;
	private final ScheduledExecutorService mExecutor;
	private String mPushAddress;
	/**
	 * Set only by the sleep check after it pauses the session. Cleared on resume, connectivity
	 * changes and termination, so a later resume never acts on a stale pause.
	 */
	private boolean mPaused;
	/**
	 * Decides whether restored connectivity only restarts the sleep check or sends the address
	 * again.
	 */
	private boolean mRegisteredOnServer;
	/**
	 * Starts false, so the first tick only re-arms it. With no immediate-ack traffic, the earliest
	 * pause comes at the second tick, 60 seconds after scheduling.
	 */
	private boolean mSessionIdle;
	/**
	 * The latest scheduled sleep check. Each reschedule or cancel goes through this one handle.
	 */
	private ScheduledFuture<?> pushFuture;

	public SessionPushManager(TCPProxySession session, IDevice device,
			ScheduledExecutorService executorService) {
		mSession = session;
		mDevice = device;
		mPushManager = device.getPushManager();
		mExecutor = executorService;
	}

	public void start() {
		// An empty address here means registerOnServer sends nothing until registeredForPush
		// supplies one.
		mPushAddress = mPushManager.getPushAddress();
		attachRegistrationListeners();
		attachSessionListeners();
		mDevice.appInForeground.addEventHandler(new EventHandler<Void>() {
			public void run(Void result) {
				Runnable r = new Runnable() {
					public void run() {
						resumeIfPaused();
					}
				};
				// Resuming runs on the same executor as the sleep check rather than in the event
				// handler.
				mExecutor.submit(r);
			}
		});
	}

	
	/**
	 * The flag makes repeated foreground or pull events resume the session at most once per pause.
	 */
	private void resumeIfPaused() {
		if(mPaused) {
			mPaused = false;
			mSession.resume();
		}
	}

	private void attachSessionListeners() {
		mSession.connectivityRestored.addEventHandler(new EventHandler<Void>() {
			public void run(Void result) {
				mPaused = false;
				// A session already registered only needs its sleep check restarted. Otherwise the
				// address is sent again.
				if(mRegisteredOnServer) {
					scheduleSleepTimer();					
				}
				else {
					registerOnServer();	
				}
			}
		});
		
		mSession.connectivityLost.addEventHandler(new EventHandler<Void>() {
			public void run(Void result) {
				// Don't allow paused state on connectivity lost. 
				// And remove any previously scheduled sleep timer.
				mPaused = false;
				cancelSleepTimer();
			}
		});
		
		mSession.sessionTerminated.addEventHandler(new EventHandler<Void>() {
			public void run(Void result) {
				// The address must be registered again for a new session.
				// Cancel any scheduled pause and reset the paused state.
				cancelSleepTimer();
				mPaused = false;
				mRegisteredOnServer = false;
			}
		});

		// Session can only be paused when idle, for a full timeout duration.
		mSession.newIncomingPacket.addEventHandler(new EventHandler<IPacket>() {
			public void run(IPacket packet) {
				// Only packets requiring an immediate ack mark the session as active.
				if (TCPProxyContract.packetRequiresImmediateAck(packet)) {
					mSessionIdle = false;
				}
			}
		});

		// Outgoing traffic that needs an immediate ack also counts as activity and delays the
		// pause by another full period.
		mSession.onOutgoingPacketSent.addEventHandler(new EventHandler<OutgoingPacket>() {
			public void run(OutgoingPacket result) {
				if (result.requiresImmediateAck()) {
					mSessionIdle = false;
				}
			}
		});

	}

	private void attachRegistrationListeners() {
		mPushManager.registeredForPush.addEventHandler(new EventHandler<String>() {
			public void run(String result) {
				mPushAddress = result;
				Utils.logD(LOGTAG, "registered for push, address : " + mPushAddress);
				registerOnServer();
			}
		});

		mPushManager.unRegisteredForPush.addEventHandler(new EventHandler<Void>() {
			public void run(Void result) {
				Utils.logD(LOGTAG, "unregistered for push");
				// Emptying the address stops registerOnServer from resending it on later
				// connectivity restores.
				mPushAddress = "";
				cancelSleepTimer();
				unregisterOnServer();
			}
		});

		mPushManager.pullReceived.addEventHandler(new EventHandler<Void>() {
			public void run(Void result) {
				Runnable r = new Runnable() {
					public void run() {
						resumeIfPaused();
					}
				};
				mExecutor.submit(r);
			}
		});
	}

	private void unregisterOnServer() {
		Utils.logD(LOGTAG, "unregistering on server");
		// Cleared before sending, and the packet's callbacks do nothing, so the outcome of
		// unregistering is not tracked.
		mRegisteredOnServer = false;
		mSession.send(new OutgoingPacket(TCPProxyPacketMaker.deviceAddressStanza(""), false) {
			public void onSent() {
			}

			public void onError() {
			}
		});
	}
	
	private void registerOnServer() {
		// Nothing to register without an address.
		if(mPushAddress.length() == 0) {
			return;
		}
		Utils.logD(LOGTAG, "registering on server : " + mPushAddress);
		mSession.send(new OutgoingPacket(TCPProxyPacketMaker.deviceAddressStanza(mPushAddress), true) {
			public void onSent() {
				// SessionData calls onSent only when the server's cumulative ack covers this
				// packet, so registration counts as done only once it is acked.
				registeredSuccessfully();
			}

			public void onError() {
				// SessionData's clear() calls onError for queued packets, which leaves the address
				// to be registered again on the next connectivity restore.
				Utils.logW(LOGTAG, "couldn't register");
				mRegisteredOnServer = false;
			}
		});
	}
	
	private void registeredSuccessfully() {
		Utils.logD(LOGTAG, "registered successfully, scheduling task to sleep");
		mRegisteredOnServer = true;
		scheduleSleepTimer();
	}

	private void scheduleSleepTimer() {
		// Cancelling first keeps a single repeating check alive even when registration and
		// connectivity restore both schedule one.
		cancelSleepTimer();
		TimerTask pushTask = new TimerTask() {
			public void run() {
				// Pausing needs both conditions at one tick. With the app in the foreground, the
				// tick only re-arms idleness and checks again a period later.
				if (mDevice.isAppInBackground() && mSessionIdle) {
					Utils.logD(LOGTAG, "app in background, sleeping");
					mSession.pause();
					// No further ticks after pausing. A new check starts only on restored
					// connectivity or a new registration.
					cancelSleepTimer();
					mPaused = true;
				} else {
					Utils.logD(LOGTAG, "app in foreground or session active, can't sleep");
					mSessionIdle = true;
				}
			}
		};
		pushFuture = ExecutorUtils.scheduleAtFixedRate(mExecutor, pushTask,
				PUSH_TIMEOUT_IN_SECONDS, PUSH_TIMEOUT_IN_SECONDS,
				TimeUnit.SECONDS);
	}

	private void cancelSleepTimer() {
		if (pushFuture != null) {
			// cancel(false) lets a tick already running finish rather than interrupting it.
			pushFuture.cancel(false);
		}
	}

}
