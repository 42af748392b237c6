/*
 * Builds dialogs and toasts against the context given at construction, and hands out UiUtils
 * instances for any other context. Its int constants serve as dialog ids in
 * AccountSetup.onCreateDialog, so each must stay distinct from the UiUtils ids sharing that
 * switch.
 */
package to.talk.jalebi.device.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import to.talk.R;
import to.talk.jalebi.contracts.device.IUiFactory;

public class UiFactory implements IUiFactory {

	public static final int DUPLICATE_ACCOUNT_ADDED = 1;
	public static final int IN_PROGRESS = 2;
	public static final int MOVE_REQUIRED = 4;
	public static final int BLOCK_FOR_SIGN_IN = 5;

	Context mContext;

	public UiFactory(Context context) {
		mContext = context;
	}

	@Override
	public UiUtils newUiUtils(Context context) {
		return new UiUtils(context);
	}

	public Dialog getProgressDialog(String message, Boolean isCancellable) {

		// The anonymous subclass's initializer applies the cancel flag and message while the
		// dialog is built; the returned dialog is not yet shown.
		ProgressDialog dialog = new ProgressDialog(mContext) {
			{
				setCancelable(isCancellable);
				setMessage(message);
			}

		};
		return dialog;
	}

	public Dialog getDuplicateAccountDialog() {
		return new AlertDialog.Builder(mContext)
				.setTitle(R.string.alert_dialog_duplicate_account)
				.setIcon(R.drawable.dialog_error)
				.setNeutralButton(R.string.action_close,
						new DialogInterface.OnClickListener() {
							// The empty handler is enough because an AlertDialog dismisses itself
							// after a button click.
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						})
				.create();
	}

	/**
	 * Resolves the string resource first; the caller must still call show() on the result.
	 */
	public Toast getToast(int resId, int duration) {

		CharSequence message = mContext.getString(resId);
		return Toast.makeText(mContext, message, duration);

	}

}
