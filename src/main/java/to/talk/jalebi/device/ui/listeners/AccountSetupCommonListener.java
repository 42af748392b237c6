/*
 * Turns account-setup outcomes into UI reactions on the owning activity, posting every callback
 * through runOnUiThread so callers may report from any thread. inProcess shows the sign-in
 * blocking dialog. Every outcome except an existing account dismisses that dialog first. Success
 * then finishes with RESULT_OK, while failures show a short toast with the reason text.
 */
package to.talk.jalebi.device.ui.listeners;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.Toast;

import to.talk.R;
import to.talk.jalebi.device.ui.UiFactory;

public class AccountSetupCommonListener implements IAccountSetupListener {
	/**
	 * Package-visible, so subclasses in this package use the same activity for dialogs, results
	 * and finishing.
	 */
	Activity mActivity;
	private Dialog progressDialog;
	
	public AccountSetupCommonListener(Activity activity) {
		this.mActivity = activity;
	}
	
	@Override
	public void accountAddedSuccessfully() {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dismissProgressDialog();
				// RESULT_OK tells the activity that started this one that the account was added;
				// finish hands control back to it.
				mActivity.setResult(Activity.RESULT_OK);
				mActivity.finish();
				
			}
		});
	}


    @Override
	public void accountLoginFailed() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
            public void run() {
            	dismissProgressDialog();
                showToast(R.string.invalid_credentials);
            }
        });
	}

	@Override
	public void accountAlreadyExists() {
		mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	mActivity.showDialog(UiFactory.DUPLICATE_ACCOUNT_ADDED);
            }
        });
	}

	@Override
	public void accountLoginConnectionFailed(final int reasonResource) {
		mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	dismissProgressDialog();
                showToast(reasonResource);
            }
        });
	}
	
	@Override
	public void inProcess() {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showProgressDialog();
			}
		});
	}

	private void showProgressDialog() {
		mActivity.showDialog(UiFactory.BLOCK_FOR_SIGN_IN);
	}

	private void showToast(int reasonResource) {
		Context context = mActivity;
		// getText resolves the id, so reasonResource must be a valid string resource or the lookup
		// throws.
		Toast toast=Toast.makeText(context, context.getText(reasonResource), Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/**
	 * Protected so subclasses can close the dialog before their own error handling.
	 * Activity.dismissDialog throws IllegalArgumentException for an id that was never shown, so a
	 * call without a prior inProcess is tolerated.
	 */
	protected void dismissProgressDialog() {
		try {
			mActivity.dismissDialog(UiFactory.BLOCK_FOR_SIGN_IN);
		} catch (IllegalArgumentException e) {
			// swallow exception
		}	
	}
}
