package to.talk.jalebi.device.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.util.Arrays;

import to.talk.R;
import to.talk.jalebi.app.NetworkManager;
import to.talk.jalebi.device.android.compatibility.actionbar.ActionBarHelper;
import to.talk.jalebi.device.android.compatibility.actionbar.ActivityWithActionBar;
import to.talk.jalebi.device.ui.UiFactory;
import to.talk.jalebi.serverProxy.client.ConnectionState;

/**
 * This activity shows various clickable options to add a new account. Each account option
 * specifies the account type and this activity invokes AccountSetup with
 * this information.
 */
public class AddAccountActivity extends ActivityWithActionBar {
    public static final String EXTRA_FIRST_START = "firstStart";

    /**
     * Request code for starting AccountSetup activity
     */
    private final int REQUEST_CODE_PINGPONG = 0;

    /**
     * Request code for starting FacebookAuth activity
     */
    private static final int REQUEST_CODE_FACEBOOK_ACTIVITY = 1;

    /**
     * Request code for starting the error activity.
     */
    private static int REQUEST_CODE_ERROR_ACTIVITY = 2;

    /**
     * Request code for starting Google Auth activity.
     */
    private static final int REQUEST_CODE_GOOGLE_AUTH = 3;

    /**
     * Shared by every account entry; the clicked view's id picks which flow starts.
     */
    protected final View.OnClickListener setupAccount = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startAccountSetupActivity(v);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onReady(Bundle savedState) {
        super.onReady(savedState);

        // The layout must be set before listeners are attached, since they look up views in it.
        setContentView(R.layout.add_account);
        attachListenersToEachAccountEntry(setupAccount);
    }

    @Override
    public void onActionBarCreated(ActionBarHelper actionBarHelper) {
        actionBarHelper.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case android.R.id.home:
                finish();
                result = true;
                break;
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, whatever its request, is passed on with showButtons set to "false".
        startRelevantActivity(this, requestCode, resultCode, data, "false");
    }


    /**
     * Attempt to start the specified activity based on the previous returned result code
     *
     * @param context    The context From which to start the specified activity.
     * @param resultCode Previous result code for the activity.
     * @param intent     The Intent returned by the previous activity.
     */
    protected void startRelevantActivity(AddAccountActivity context, int requestCode,
                                         int resultCode, Intent intent, String showButtons) {
        // A successful result from any request returns to AccountsActivity. CLEAR_TOP with
        // SINGLE_TOP reuses an existing instance and drops the activities above it, then this
        // screen finishes.
        if (resultCode == Activity.RESULT_OK) {
            Intent i = new Intent(context, AccountsActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("showButtons", showButtons);
            startActivity(i);
            finish();
        } else if (requestCode == REQUEST_CODE_GOOGLE_AUTH) {
            if (intent != null) {
                startActivityForResult(intent, REQUEST_CODE_ERROR_ACTIVITY);
            }

        } else if (requestCode == REQUEST_CODE_ERROR_ACTIVITY && intent != null) {
            startActivityForResult(intent, REQUEST_CODE_GOOGLE_AUTH);
        }
    }

    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Id 1 builds the duplicate-account alert; any other id yields no dialog.
            case UiFactory.DUPLICATE_ACCOUNT_ADDED:
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.alert_dialog_duplicate_account).setIcon(R.drawable.dialog_error);
                dialog = alertDialogBuilder.create();
                break;

            default:
                dialog = null;
        }

        return dialog;
    }

    /**
     * Attach each account entry in the layout with the given click listener.
     *
     * @param clickListener The OnClickListener associated with the account entry.
     */
    protected void attachListenersToEachAccountEntry(
            View.OnClickListener clickListener) {
        // Each id must exist in the add_account layout for its view to be found.
        Integer[] accountTypes = {R.id.google, R.id.pingpong, R.id.facebook};
        for (int id : Arrays.asList(accountTypes)) {
            View view = findViewById(id);
            view.setOnClickListener(clickListener);
        }
    }

    private void startFacebookAuthActivity() {
        Intent intent = new Intent(this, FacebookAuthActivity.class);
        startActivityForResult(intent, REQUEST_CODE_FACEBOOK_ACTIVITY);
    }

    /**
     * Start the AccountSetup activity based on the Account entry clicked upon.
     *
     * @param v The view associated with the clicked-upon account entry.
     */
    protected void startAccountSetupActivity(View v) {
        if (!isNetworkDisconnected()) {
            // Facebook and Google have their own auth activities. Any other entry goes to
            // AccountSetup with its view id as the account type.
            if (v.getId() == R.id.facebook) {
                startFacebookAuthActivity();
            } else if (v.getId() == R.id.google) {
                startGoogleAuthActivity();
            } else {
                Intent i = new Intent(v.getContext(),
                        AccountSetup.class);
                i.putExtra(AccountSetup.EXTRA_ACCOUNT_ID, v.getId());
                startActivityForResult(i, REQUEST_CODE_PINGPONG);
            }
        } else {
            // Raise a toast.
            UiFactory uiFactory = new UiFactory(this);
            Toast toast = uiFactory.getToast(
                    R.string.network_error,
                    Toast.LENGTH_SHORT
            );
            toast.show();
        }
    }

    private boolean isNetworkDisconnected() {
        // True only when the state is NetworkDisconnected, so callers negate it to proceed in
        // every other state.
        return NetworkManager.getInstance().getConnectionState().equals(ConnectionState.NetworkDisconnected);
    }

    private void startGoogleAuthActivity() {
        Intent intent = new Intent(this, GoogleAuthActivity.class);
        startActivityForResult(intent, REQUEST_CODE_GOOGLE_AUTH);
    }

}
