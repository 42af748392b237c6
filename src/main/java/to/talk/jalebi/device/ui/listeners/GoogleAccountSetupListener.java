/*
 * Handles Google sign-in setup outcomes by finishing the activity with RESULT_CANCELED and an
 * intent carrying the error message id, in place of the base class's toasts.
 */
package to.talk.jalebi.device.ui.listeners;

import android.app.Activity;
import android.content.Intent;

import to.talk.R;
import to.talk.jalebi.device.ui.activities.GoogleAuthErrorActivity;

public class GoogleAccountSetupListener extends AccountSetupCommonListener {

	public GoogleAccountSetupListener(Activity activity) {
		super(activity);
	}

	@Override
	public void accountLoginFailed() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
            public void run() {
            	dismissProgressDialog();
            	showAppropriateError(R.string.invalid_credentials);
            }
        });
	}

	/**
	 * The message id travels as the int extra "message" on an intent aimed at
	 * GoogleAuthErrorActivity. The caller receives it through the cancelled result.
	 */
	private void showAppropriateError(int errorMessageId) {
		Intent intent = new Intent(mActivity, GoogleAuthErrorActivity.class);
		intent.putExtra("message", errorMessageId);
		mActivity.setResult(Activity.RESULT_CANCELED, intent);
		mActivity.finish();
	}

	@Override
	public void accountLoginConnectionFailed(final int reasonResource) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
            public void run() {
            	dismissProgressDialog();
            	showAppropriateError(reasonResource);
            }
        });
	}
	
	/**
	 * Runs directly on the calling thread, unlike the other callbacks, which post their work to
	 * the UI thread.
	 */
	public void userPermissionsDenied() {
		dismissProgressDialog();
		showAppropriateError(R.string.permissions_required);
	}
}
