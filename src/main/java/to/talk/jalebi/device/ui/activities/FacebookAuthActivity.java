/*
 * Lets the user connect a Facebook chat account. Once the base activity reports ready, it builds a
 * FacebookAuthController over the device key-value store, takes that controller's IFacebook, and
 * wires the connect button. A press while online shows the in-progress dialog and calls
 * facebook.authorize with a request code chosen from the Facebook accounts already listed; results
 * of activities started for this screen are passed back through onActivityResult to
 * authorizeCallback. On completion outside edit mode the access token goes to the controller's
 * addAccount; on error or cancel the error text is shown and the progress dialog dismissed.
 * Controller events are posted through runOnUiThread before they touch dialogs or views.
 */
package to.talk.jalebi.device.ui.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import to.talk.R;
import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.contracts.device.IDevice;
import to.talk.jalebi.contracts.service.IAccountService;
import to.talk.jalebi.contracts.service.IServiceFactory;
import to.talk.jalebi.contracts.store.IKeyValueStore;
import to.talk.jalebi.device.Device;
import to.talk.jalebi.device.android.compatibility.actionbar.ActionBarHelper;
import to.talk.jalebi.device.android.compatibility.actionbar.ActivityWithActionBar;
import to.talk.jalebi.device.ui.UiFactory;
import to.talk.jalebi.device.ui.controllers.FacebookAuthController;
import to.talk.jalebi.device.ui.controllers.FacebookAuthControllerListener;
import to.talk.jalebi.device.ui.listeners.AccountSetupCommonListener;
import to.talk.jalebi.externals.IFacebook;
import to.talk.jalebi.externals.facebook.DialogError;
import to.talk.jalebi.externals.facebook.Facebook;
import to.talk.jalebi.externals.facebook.FacebookError;
import to.talk.jalebi.service.ServiceFactory;
import to.talk.jalebi.store.StorageFactory;
import to.talk.jalebi.utils.Utils;

public class FacebookAuthActivity extends ActivityWithActionBar {

    /**
     * Intent extra key read in onReady; when the extra is absent bEditAccountFlag falls back to
     * false.
     */
    public static String EDIT_ACCOUNT_STATE;

    /**
     * Both permissions travel as one comma-joined string inside a single-element array passed to
     * authorize.
     */
    private final String APP_PERMISSIONS = "xmpp_login,read_mailbox";
    private final String LOG_TAG = "TalkTo_FacebookAuthActivity";

    private FacebookAuthController mController;

    /**
     * Holds the last dialog built by onCreateDialog, whatever its id, and is what that method
     * returns.
     */
    private Dialog dialog;
    private IFacebook facebook;
    private boolean bEditAccountFlag;
    /**
     * Either 1 or 2; used both as the authorize request code and to choose the waiting message.
     */
    private int activityRequestCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The controller and facebook must be set before the button can be pressed, because the click
     * handler uses both; the request code is computed once here, from the accounts present when
     * the screen becomes ready.
     */
    @Override
    public void onReady(Bundle savedState) {
        super.onReady(savedState);
        setContentView(R.layout.account_setup_facebook);
        setTitle(R.string.service_fb);

        mController = new FacebookAuthController(getKeyValueStore());
        mController.addListener(facebookAuthControllerListener);
        facebook = mController.getFacebookInstance();

        addButtonListener();

        activityRequestCode = getActivityRequestCode();
        bEditAccountFlag = getIntent().getBooleanExtra(EDIT_ACCOUNT_STATE, false);
    }

    @Override
    public void onActionBarCreated(ActionBarHelper actionBarHelper) {
        actionBarHelper.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * requestCode and data are forwarded unchanged, so the request code given to authorize comes
     * back to the Facebook object.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only Activity.RESULT_OK is forwarded to facebook; other result codes are ignored here.
        switch (resultCode) {
            case Activity.RESULT_OK:
                facebook.authorizeCallback(requestCode, resultCode, data); /* Facebook callback */
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Up/home closes the screen; any other item returns false so it is left unhandled here.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return false;
    }

    /**
     * The IN_PROGRESS text depends on activityRequestCode, so that field must be set before the
     * dialog is first built.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        UiFactory factory = new UiFactory(this);

        switch (id) {
            case UiFactory.DUPLICATE_ACCOUNT_ADDED: {
                dialog = factory.getDuplicateAccountDialog();
                break;
            }
            case UiFactory.IN_PROGRESS: {
                dialog = factory.getProgressDialog(getWaitingMessage(), false);
                break;
            }
            case UiFactory.BLOCK_FOR_SIGN_IN: {
                dialog = factory.getProgressDialog(getString(R.string.login_waiting_msg), false);
                break;
            }
            default:
                break;
        }

        return dialog;
    }

    /**
     * dismissDialog throws IllegalArgumentException when no dialog was shown for that id;
     * swallowing it lets onComplete, showErrorView and hideProgress call this whatever state the
     * dialog is in.
     */
    private void cancelDialog() {
        try {
            dismissDialog(UiFactory.IN_PROGRESS);
        }
        catch (IllegalArgumentException exception) {
            // Ignore if already cancelled //
        }
    }

    private void showFacebookAuthenticationDialog() {
        facebook.authorize(
                activityRequestCode,
                this,
                new String[]{APP_PERMISSIONS},
                new Facebook.DialogListener() {

                    @Override
                    public void onComplete(Bundle values) {
                        // The wait dialog is closed before anything else, so it ends whether or
                        // not an account is then added.
                        cancelDialog();

                        // In edit mode completion only closes the dialog; the token is passed on
                        // only when adding a new account.
                        if (!bEditAccountFlag) {
                            mController.addAccount(facebook.getAccessToken(),
                                    new AccountSetupCommonListener(FacebookAuthActivity.this));
                        }
                    }

                    @Override
                    public void onFacebookError(FacebookError e) {
                        showErrorView(e.getMessage());
                    }

                    @Override
                    public void onError(DialogError e) {
                        showErrorView(e.getMessage());
                    }

                    @Override
                    public void onCancel() {
                        // A cancel is handled like an error and logged with the text "Cancelled".
                        showErrorView("Cancelled");
                    }
                }
        );
    }

    /**
     * Display Facebook Error view if any error occurs or the state was cancelled
     *
     * @param reason The reason of failure
     */
    private void showErrorView(String reason) {
        // The reason reaches only the log; the screen shows the fixed error text view.
        Utils.logE(LOG_TAG, reason);

        findViewById(R.id.txtFbErrorMsg).setVisibility(View.VISIBLE);
        cancelDialog();
    }

    /**
     * Called on every press so an error from an earlier attempt is not left showing during a new
     * one.
     */
    private void removeErrorView() {
        findViewById(R.id.txtFbErrorMsg).setVisibility(View.GONE);
    }

    private IKeyValueStore getKeyValueStore() {
        IDevice device = Device.getInstance();
        // A new StorageFactory is built on each call, over the device's database and file system.
        StorageFactory f = new StorageFactory(device.getDatabase(), device.getFileSystem());
        IKeyValueStore keyValueSt1ore = f.getKeyValueStore();
        return keyValueSt1ore;
    }

    private void addButtonListener() {
        Button fbConnectButton = (Button)findViewById(R.id.btnFBConnect);
        final Activity activity = this;

        fbConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeErrorView();

                // Offline, only a long toast appears: no progress dialog is shown and authorize is
                // not called.
                if (mController.isNetworkDisconnected()) {
                    Toast toast = Toast.makeText(activity, activity.getString(R.string.network_error),
                            Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    // The progress dialog goes up first; each of the four authorize callbacks
                    // later dismisses it through cancelDialog.
                    showDialog(UiFactory.IN_PROGRESS);
                    showFacebookAuthenticationDialog();
                }
            }
        });
    }

    // 2 (web login) when a Facebook account already exists, 1 (single sign-on) otherwise
    private int getActivityRequestCode() {
        IServiceFactory sf = new ServiceFactory();
        IAccountService as = sf.getAccountService();

        // Example: with one Facebook account already listed, size is 1 > 0, so the code is 2 and
        // getWaitingMessage picks the web text.
        return as.getAccountList(ChatServiceType.fb).size() > 0 ? 2 : 1;
    }

    private String getWaitingMessage() {
        if (activityRequestCode == 2) {
            return getString(R.string.fb_waiting_msg_web);
        }
        else {
            return getString(R.string.fb_waiting_msg_sso);
        }
    }

    /**
     * Registered with the controller in onReady. facebookError only reveals the error text and
     * leaves the progress dialog for hideProgress to close.
     */
    private final FacebookAuthControllerListener facebookAuthControllerListener = new FacebookAuthControllerListener() {
        @Override
        public void inProgress() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDialog(UiFactory.IN_PROGRESS);
                }
            });
        }

        @Override
        public void hideProgress() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cancelDialog();
                }
            });
        }

        @Override
        public void facebookError() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.txtFbErrorMsg).setVisibility(View.VISIBLE);
                }
            });
        }
    };
}
