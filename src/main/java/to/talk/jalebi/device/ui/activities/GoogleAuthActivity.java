package to.talk.jalebi.device.ui.activities;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import to.talk.R;
import to.talk.jalebi.app.businessobjects.AccountCredentials;
import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.device.android.compatibility.actionbar.ActionBarHelper;
import to.talk.jalebi.device.android.compatibility.actionbar.ActivityWithActionBar;
import to.talk.jalebi.device.ui.UiFactory;
import to.talk.jalebi.device.ui.controllers.ControllerFactory;
import to.talk.jalebi.device.ui.controllers.EditAccountController;
import to.talk.jalebi.device.ui.controllers.GoogleAuthController;
import to.talk.jalebi.device.ui.listeners.GoogleAccountSetupListener;
import to.talk.jalebi.service.GoogleAuthService;
import to.talk.jalebi.utils.Utils;

/**
 * Google sign-in in two WebView steps. Step one gets a short-lived token and uses it to fetch the
 * email. Step two gets an authorization code for offline access. The account is then added, or
 * reset in edit mode.
 */
public class GoogleAuthActivity extends ActivityWithActionBar {

    public static final String EXTRAS_EDIT_ACCOUNT = "editAccount";
    private boolean editAccount;
    /**
     * Dialog id handled in onCreateDialog next to the shared ids 1 and 5.
     */
    private static final int WAIT_FOR_GOOGLE_WEB_VIEW = 10;

    private GoogleAuthController mController;
    private GoogleAccountSetupListener mGoogleAccountSetupListener;
    private ActionBarHelper mActionBarHelper;

    // Email is obtained after the user allows access to his account and the
    // app requests an access token
    public String mEmail;

    private MenuItem mActionBarSpinner;

    /**
     * Any finished page URL containing this text is treated as a denial, in either step.
     */
    String errorURL = "error=access_denied";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onReady(Bundle savedInstanceState) {
        super.onReady(savedInstanceState);
        setContentView(R.layout.google_oauth);
        WebView webViewForShortLivedAccessToken = (WebView) findViewById(R.id.webView);
        mController = new GoogleAuthController();
        // The WebView is configured (cookies cleared, first client set) before its first page
        // loads.
        initWebView(webViewForShortLivedAccessToken);

        Bundle extras = getIntent().getExtras();
        // editAccount stays false when the intent has no extras.
        if (extras != null)
            editAccount = extras.getBoolean(EXTRAS_EDIT_ACCOUNT);

        if (!mController.isNetworkDisconnected())
            loadWebViewForGettingUserConsentForShortLivedToken(webViewForShortLivedAccessToken);
        else {
            // finish() does not end this method, so the listener below is still created.
            new UiFactory(this).getToast(R.string.network_error, Toast.LENGTH_SHORT).show();
            finish();
        }

        mGoogleAccountSetupListener = new GoogleAccountSetupListener(this);
    }

    private void initWebView(WebView webViewForShortLivedAccessToken) {
        // No saved passwords, no cache and no cookies, so a previous Google session is not reused
        // and the user signs in afresh.
        webViewForShortLivedAccessToken.getSettings().setJavaScriptEnabled(true);
        webViewForShortLivedAccessToken.getSettings().setSavePassword(false);
        webViewForShortLivedAccessToken.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webViewForShortLivedAccessToken.getSettings().setAppCacheEnabled(false);
        webViewForShortLivedAccessToken.setVisibility(View.VISIBLE);
        // CookieSyncManager must be created before CookieManager is used on older Android
        // versions.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        configureWebViewToProcessShortLivedToken(webViewForShortLivedAccessToken);
    }

    @Override
    public Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        UiFactory factory = new UiFactory(this);

        switch (id) {
            case UiFactory.DUPLICATE_ACCOUNT_ADDED: {
                dialog = factory.getDuplicateAccountDialog();
                break;
            }
            case UiFactory.BLOCK_FOR_SIGN_IN: {
                dialog = factory.getProgressDialog(getString(R.string.login_waiting_msg), false);
                break;
            }
            case WAIT_FOR_GOOGLE_WEB_VIEW: {
                dialog = factory.getProgressDialog(getString(R.string.waiting_for_google), true);
                break;
            }
        }

        return dialog;
    }

    private void loadWebViewForGettingUserConsentForShortLivedToken(WebView webViewForShortLivedAccessToken) {
        webViewForShortLivedAccessToken.loadUrl(mController.getAuthUrlForShortLivedToken());
    }

    @Override
    public void onActionBarCreated(ActionBarHelper actionBarHelper) {
        super.onActionBarCreated(actionBarHelper);
        // Kept for the page callbacks, which show and hide the progress item.
        mActionBarHelper = actionBarHelper;
        actionBarHelper.setTitle(getString(R.string.service_gtalk));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // to show the spinner in the action bar
        getMenuInflater().inflate(R.menu.google_auth_activity_menu, menu);
        // The page callbacks toggle this item to show progress while pages load.
        mActionBarSpinner = menu.findItem(R.id.menu_progress_indicator);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return false;
    }

    // This WebView shows the page where the user gives our app access to his account.
    // After that he is redirected to the redirect URL and onPageFinished
    // checks for the short lived access token.
    // If short lived access token is obtained, then it gets the email from the server
    // and immediately loads a new page to get user consent for offline access and authorization code.
    private void configureWebViewToProcessShortLivedToken(
            final WebView webViewForShortLivedAccessToken) {
        webViewForShortLivedAccessToken.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                // show indefinite progress
                mActionBarHelper.showMenuItem(mActionBarSpinner);
            }

            @Override
            public void onPageFinished(final WebView webViewContainingShortLivedAccessToken,
                    final String url) {
                // the query and fragment may carry the token, so they are not logged
                Utils.logD("XXX", "url :" + url.split("[?#]")[0]);

                // hide indefinite progress
                mActionBarHelper.hideMenuItem(mActionBarSpinner);

                // check for short lived token. We assume that if the page that loaded was the access token receiver page,
                // the user has permitted TalkTo to access his email account.
                String shortLivedAccessToken = getAttributeFromResponse(
                        "access_token",
                        url,
                        GoogleAuthService.REDIRECT_URI);

                // Check if the Permissions were denied
                if (url.contains(errorURL)) {
                    mGoogleAccountSetupListener.userPermissionsDenied();
                }
                // if short lived access token is obtained, then it gets the email from the server
                // and immediately loads a new page to get user consent for offline access and authorization code
                else if (shortLivedAccessToken != null) {
                    // user permission was granted. hide web view.
                    webViewContainingShortLivedAccessToken.setVisibility(View.INVISIBLE);
                    // go and get email for authorised account from google, immediately after which
                    // a new page should be loaded for getting user approval for offline access
                    mActionBarHelper.showMenuItem(mActionBarSpinner);
                    // The result is handled through runOnUiThread because it changes the WebView
                    // and the action bar.
                    mController.getUserInfo(shortLivedAccessToken, new ICallback<String, Void>() {
                        @Override
                        public void success(String result) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Must be set before step two, because the credentials built
                                    // there use mEmail.
                                    mEmail = result;
                                    mActionBarHelper.hideMenuItem(mActionBarSpinner);

                                    // The client is swapped before the next load, so the
                                    // offline-consent page is parsed for "code" instead of a
                                    // token.
                                    configureWebViewForProcessingAuthorisationCode(webViewForShortLivedAccessToken,
                                            GoogleAuthService.REDIRECT_URI);
                                    loadWebViewForGettingUserConsentForOfflineAccessToken(webViewForShortLivedAccessToken);
                                }
                            });
                        }

                        @Override
                        public void failure(Void result) {
                            // unknown error
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // runOnUiThread runs this right away, since the outer runnable
                                    // is already on the UI thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            new UiFactory(GoogleAuthActivity.this).getToast(R.string.unknown,
                                                    Toast.LENGTH_SHORT).show();
                                            finish();
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    // Loads the page where the user allows offline access to his account.
    // After that he is redirected to the redirect URL and onPageFinished
    // checks for the authorization code.
    private void loadWebViewForGettingUserConsentForOfflineAccessToken(WebView webViewForOfflineAccessPermission) {
        mActionBarHelper.showMenuItem(mActionBarSpinner);
        webViewForOfflineAccessPermission.loadUrl(mController.getAuthUrlForOfflineAccessToken());
    }

    private void configureWebViewForProcessingAuthorisationCode(
            final WebView webViewForOfflineAccessPermission,
            final String redirectUrl) {

        webViewForOfflineAccessPermission.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                // show indefinite progress
                mActionBarHelper.showMenuItem(mActionBarSpinner);

            }

            @Override
            public void onPageFinished(final WebView webViewContainingOfflineAuthorisationCode,
                    final String url) {
                // the query and fragment may carry the code, so they are not logged
                Utils.logD("XXX", "url :" + url.split("[?#]")[0]);

                // hide indefinite progress
                mActionBarHelper.hideMenuItem(mActionBarSpinner);

                // check for authorisation code. We assume that if the page that loaded was the authorisation code receiver page,
                // the user has permitted TalkTo to access his email account.
                String authorisationCode = getAttributeFromResponse("code", url, redirectUrl);

                // Check if the Permissions were denied
                if (url.contains(errorURL)) {
                    mGoogleAccountSetupListener.userPermissionsDenied();
                }

                else if (authorisationCode != null) {
                    // user has allowed permission for obtaining a refresh token.
                    // hide web view
                    webViewContainingOfflineAuthorisationCode.setVisibility(View.INVISIBLE);
                    // mEmail comes from step one; the authorization code is the secret sent on.
                    AccountCredentials accountCredentials = new AccountCredentials(mEmail,
                            authorisationCode, ChatServiceType.gt);
                    if (!editAccount) {
                        addThisAccount(accountCredentials);
                    } else {
                        handleEditCase(authorisationCode, accountCredentials);
                    }
                } else {
                    // no authorisation code yet, keep the page visible
                    webViewForOfflineAccessPermission.setVisibility(View.VISIBLE);
                }
            }

            private void handleEditCase(String authorisationCode, AccountCredentials accountCredentials) {
                // In edit mode, an email already on the device has its credentials reset. Any
                // other email is added as a new account.
                if (authorisedAccountExistsInAccountsList()) {
                    // old credentials need to be expunged and deleted
                    resetCredentials(authorisationCode);
                    finish();
                } else {
                    // this is a new account for the device
                    addThisAccount(accountCredentials);
                }
            }

            private boolean authorisedAccountExistsInAccountsList() {
                return new EditAccountController().doesAccountExistFor(mEmail);
            }

            private void resetCredentials(String authorisationCode) {
                new EditAccountController().resetAccountCredentialsAndLogin(mEmail, authorisationCode,
                        ChatServiceType.gt);
            }

            private void addThisAccount(final AccountCredentials accountCredentials) {
                new ControllerFactory().getAccountSetupController()
                        .addAccount(accountCredentials, mGoogleAccountSetupListener);
            }
        });
    }

    /**
     * Returns the value of the last URL part that contains str, or null when the URL does not
     * start with redirectUrl. Example: ".../gtalk.html#access_token=abc&token_type=Bearer" with
     * "access_token" splits on '&' into "...#access_token=abc" and "token_type=Bearer". The first
     * matches, and splitting it on '=' gives "abc".
     */
    private String getAttributeFromResponse(String str, String url, String redirectUrl) {
        String retVal = null;

        if (url.startsWith(redirectUrl)) {
            String[] urlParameters = url.split("&");
            for (String param : urlParameters) {
                // Matching is by substring anywhere in the part, key or value. A matching part
                // without '=' makes keyValue[1] throw ArrayIndexOutOfBoundsException.
                if (param.contains(str)) {
                    String[] keyValue = param.split("=");
                    retVal = keyValue[1];
                    Utils.logD("XXX", str + " received");
                }
            }
        }

        return retVal;
    }

}
