/*
 * Handles Facebook sign-in and keeps Facebook access tokens extended. addAccount fetches the
 * user's details for an access token on the controller executor, then passes credentials built
 * from them to AccountSetupController, reporting progress and failure to the registered listeners.
 * initExtendAccessTokenTask schedules extendToken to repeat every 24 hours. Each run walks the
 * stored accounts, asks the Facebook wrapper whether each Facebook token needs extending, and
 * saves the new expiry per user in the key-value store. The Facebook wrapper is created on first
 * use and then reused.
 */
package to.talk.jalebi.device.ui.controllers;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import to.talk.jalebi.app.NetworkManager;
import to.talk.jalebi.app.businessobjects.Account;
import to.talk.jalebi.app.businessobjects.AccountCredentials;
import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.app.businessobjects.FacebookUserDetails;
import to.talk.jalebi.contracts.service.IAccountService;
import to.talk.jalebi.contracts.service.IServiceFactory;
import to.talk.jalebi.contracts.store.IKeyValueStore;
import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.device.ui.listeners.AccountSetupCommonListener;
import to.talk.jalebi.externals.IFacebook;
import to.talk.jalebi.externals.SDKFactory;
import to.talk.jalebi.serverProxy.client.ConnectionState;
import to.talk.jalebi.service.FacebookGraphAPIService;
import to.talk.jalebi.service.ServiceFactory;
import to.talk.jalebi.utils.ExecutorUtils;
import to.talk.jalebi.utils.Utils;

public class FacebookAuthController {
	private IFacebook mFacebook;
	private FacebookGraphAPIService mFacebookService;
	private final String LOG_TAG = "TalkTo_FacebookAuthController";
	/**
	 * This is a key prefix. The user id is appended to it, giving each Facebook user their own
	 * expiry entry.
	 */
	private final String ACCESS_TOKEN_UPDATED_TIME = "access_token_last_updated_time";
	/**
	 * The response bundle holds this value as a long, and it is stored as its decimal string.
	 */
	private final String FB_RESPONSE_EXPIRES = "expires_in";
	/**
	 * This value is both the initial delay and the period, so the first extension runs a full day
	 * after scheduling rather than at once.
	 */
	private final int INTERVAL_IN_SECONDS = 86400; // 24 HOURS;
	/**
	 * Holds each listener at most once. Progress, hide and error events are delivered to all of
	 * them.
	 */
	private Set<FacebookAuthControllerListener> mListeners;
	private IKeyValueStore mKeyValueStore;
	
	public FacebookAuthController(IKeyValueStore keyValueStore) {
		mListeners = new HashSet<>();
		mKeyValueStore = keyValueStore;
		ServiceFactory factory = new ServiceFactory();
		mFacebookService = factory.getFacebookGraphAPIService();
	}

	public IFacebook getFacebookInstance() {
		// Created on first use; later calls, including those from extendToken, reuse the same
		// instance.
		if (mFacebook == null) {
			SDKFactory factory = new SDKFactory();
			mFacebook = factory.getFacebookInstance();
		}
		return mFacebook;
	}
	
	public void initExtendAccessTokenTask(Context context) {
	    ExecutorUtils executorUtils = new ExecutorUtils();
	    executorUtils.scheduleAtFixedRate(getRunnable(context) ,INTERVAL_IN_SECONDS , INTERVAL_IN_SECONDS, TimeUnit.SECONDS);
	}

	private Runnable getRunnable(final Context context) {
	    Runnable runnable = new Runnable() {
            @Override
            public void run() {
                extendToken(context);
            }
        };
        return runnable;
	}

	private void extendToken(final Context context) {
	    // Gives this executor thread a message queue so the extension callback can be delivered
	    // here; loop() then processes it until the last pending callback quits the looper. A
	    // pooled thread keeps its looper from an earlier run.
	    if (Looper.myLooper() == null) {
	        Looper.prepare();
	    }
	    // Callbacks still to come, plus one for this method until it reaches the loop, so a
	    // callback delivered at once quits nothing.
	    final int[] pending = {1};
		// Only accounts with service type fb are handled. The username serves as the per-user key,
		// and the password carries the access token.
		for(Account account : getAccountList()) {
		    if(account.getCredentials().getChatServiceType().equals(ChatServiceType.fb)) {
                final String userId = account.getCredentials().getUsername();
                String expiryTime = getTokenExpiryTime(userId);
                String accessToken = account.getCredentials().getPassword();
                IFacebook facebook = getFacebookInstance();
                if(facebook.shouldExtendAccessToken(expiryTime)) {
                    // The count is raised before the request is made, so a callback fired from
                    // inside extendAccessTokenIfNeeded cannot bring it to zero early.
                    pending[0]++;
                    facebook.extendAccessTokenIfNeeded(context, accessToken, new ICallback<Bundle, String>() {

                        @Override
                        public void success(Bundle response) {
                            // Bundle.getLong returns 0 when the key is absent, and the resulting
                            // "0" still passes validateValue and is stored.
                            String newExpiryTime = String.valueOf(response.getLong(FB_RESPONSE_EXPIRES));
                            saveTokenExpiryTime(userId, newExpiryTime);
                            Utils.logD(LOG_TAG, "TokenExtended Success for "+userId+" : " + newExpiryTime);
                            done();
                        }

                        @Override
                        public void failure(String response) {
                            ErrorLog("TokenExtended Failed for "+userId+" : " + response);
                            done();
                        }

                        private void done() {
                            if (--pending[0] == 0) {
                                Looper.myLooper().quit();
                            }
                        }
                    });
                }
            }
		}
		// Removes this method's own share of the count. For example, two requests raise pending to
		// 3, this step lowers it to 2, and loop() runs until both callbacks have called done().
		// With no requests the count reaches 0, so loop() is skipped and the thread is not
		// blocked.
		if (--pending[0] > 0) {
		    Looper.loop();
		}
	}

    private List<Account> getAccountList() {
        IServiceFactory serviceFactory = new ServiceFactory();
        IAccountService accountService = serviceFactory.getAccountService();
        return accountService.getAccountList();
    }

    private void saveTokenExpiryTime(String userId, String expiryTime) {
	    // Null or empty values are not written, so any earlier expiry for the user stays in place.
	    if(validateValue(expiryTime)) {
            mKeyValueStore.set(ACCESS_TOKEN_UPDATED_TIME+userId, expiryTime);
        }
    }

    private String getTokenExpiryTime(String userId) {
        return mKeyValueStore.get(ACCESS_TOKEN_UPDATED_TIME+userId);
    }

    private void ErrorLog(String s) {
		Utils.logE(LOG_TAG, s);
	}

	public void addAccount(final String accessToken, final AccountSetupCommonListener listener) {
		// Fired on the calling thread before the request is queued, so listeners show progress at
		// once.
		fireInProgressListeners();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				mFacebookService.getUserDetails(accessToken, new ICallback<FacebookUserDetails, String>() {
					@Override
					public void success(FacebookUserDetails details) {
						mFacebookService.setUserDetail(details);
						// Progress is hidden before account setup starts. Setup then reports
						// through the passed AccountSetupCommonListener, not through these
						// listeners.
						fireHideProgressListeners();
						AccountCredentials credential = new AccountCredentials(details.getUserId(), accessToken, ChatServiceType.fb);
						AccountSetupController controller = new AccountSetupController();
						controller.addAccount(credential, listener);
					}

					@Override
					public void failure(String error) {
						fireHideProgressListeners();
						fireFailureListeners();
					}
				});
			}
		};
		ExecutorUtils executorUtils = new ExecutorUtils();
		// With zero delay, the lookup runs as soon as the controller executor reaches it.
		executorUtils.scheduleOnControllerExecutor(runnable, 0, TimeUnit.SECONDS);
	}

	private void fireFailureListeners() {
		for (FacebookAuthControllerListener listener : mListeners) {
			listener.facebookError();
		}
	}

	private void fireHideProgressListeners() {
		for (FacebookAuthControllerListener listener : mListeners) {
			listener.hideProgress();
		}
	}

	private void fireInProgressListeners() {
		for (FacebookAuthControllerListener listener : mListeners) {
			listener.inProgress();
		}
	}

	public void addListener(FacebookAuthControllerListener listener) {
		mListeners.add(listener);
	}

	private boolean validateValue(String value) {
		// An empty string is rejected the same way as null.
		return value != null && !value.equals("");
	}
	
	public boolean isNetworkDisconnected() {
		// Only NetworkDisconnected counts as disconnected; every other connection state returns
		// false.
		return NetworkManager.getInstance().getConnectionState().equals(ConnectionState.NetworkDisconnected);
	}
}
