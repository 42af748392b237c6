/*
 * Entry screen for picking an account type to sign in or sign up, built on AddAccountActivity.
 * onReady creates the controller, lets it check for a first open, then attaches setupAccount to
 * each entry and applies Roboto regular fonts. Results go to startRelevantActivity with the flag
 * "true".
 */
package to.talk.jalebi.device.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import to.talk.R;
import to.talk.jalebi.device.ui.UiUtils;
import to.talk.jalebi.device.ui.controllers.SignInSignUpController;

public class SignInSignUpActivity extends AddAccountActivity {

	private SignInSignUpController mController;

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onReady(Bundle savedState) {
		super.onReady(savedState);
		mController = new SignInSignUpController();
		mController.checkIfFirstAppOpenForANewUser();
		setContentView(R.layout.signin_signup);
		attachListenersToEachAccountEntry(setupAccount);
		View root = findViewById(R.id.signin_signup);
		new UiUtils(this).overrideFontToRobotoRegular(root);
	}

	/**
	 * mController is read only on a click, and the clicks are wired in onReady after mController
	 * is set.
	 */
	protected final View.OnClickListener setupAccount = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mController.checkIfFirstAccountSelected(v);
			startAccountSetupActivity(v);
		};
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		startRelevantActivity(this, requestCode, resultCode, data, "true");
	}

}
