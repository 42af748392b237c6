/*
 * A thin controller over GoogleAuthService. It passes through the two auth URL getters and, on the
 * controller executor, exchanges a token for the user's info, reporting only the email to the
 * caller.
 */
package to.talk.jalebi.device.ui.controllers;

import java.util.concurrent.TimeUnit;

import to.talk.jalebi.app.NetworkManager;
import to.talk.jalebi.app.businessobjects.GoogleUserInfo;
import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.serverProxy.client.ConnectionState;
import to.talk.jalebi.service.GoogleAuthService;
import to.talk.jalebi.service.ServiceFactory;
import to.talk.jalebi.utils.ExecutorUtils;

public class GoogleAuthController {

    private GoogleAuthService mAuthService;

    public GoogleAuthController() {
        ServiceFactory factory = new ServiceFactory();
        mAuthService = factory.getGoogleAuthService();
    }

    public String getAuthUrlForShortLivedToken() {
        return mAuthService.getAuthUrlForShortLivedAccessToken();
    }

    /**
     * Returns before the lookup runs; the result arrives only through iCallback.
     */
    public void getUserInfo(final String token , final ICallback<String, Void> iCallback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                mAuthService.getUserDetails(token, new ICallback<GoogleUserInfo, String>() {
                    @Override
                    public void success(GoogleUserInfo result) {
                        iCallback.success(result.getEmail());
                    }

                    @Override
                    public void failure(String error) {
                        // The error text is dropped, so callers receive failure(null) and cannot
                        // tell different causes apart.
                        iCallback.failure(null);
                    }
                });
            }
        };
        ExecutorUtils executorUtils = new ExecutorUtils();
        executorUtils.scheduleOnControllerExecutor(runnable,0, TimeUnit.SECONDS);
    }

    public String getAuthUrlForOfflineAccessToken() {
        return mAuthService.getAuthUrlForOfflineAccessToken();
    }

    public boolean isNetworkDisconnected() {
        // Only NetworkDisconnected counts as disconnected; every other connection state returns
        // false.
        return NetworkManager.getInstance().getConnectionState().equals(ConnectionState.NetworkDisconnected);
    }
}
