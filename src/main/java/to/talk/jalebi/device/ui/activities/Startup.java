/*
 * Launcher splash screen that waits for the application to be ready, picks the first real screen
 * and finishes itself. If TalkToApplication is already ready, the choice is made at once.
 * Otherwise a callback makes it on onReady, or shows a long secure-connection error toast on
 * onFailure. With no accounts it opens sign-in with the first-start extra. On the first run after
 * an upgrade it clears the flag and opens the accounts screen if a gt account exists; in all other
 * cases it opens the home screen. The lifecycle overrides only log.
 */
package to.talk.jalebi.device.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import to.talk.R;
import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.contracts.service.IAccountService;
import to.talk.jalebi.device.TalkToApplication;
import to.talk.jalebi.service.ServiceFactory;
import to.talk.jalebi.utils.DBUtils;
import to.talk.jalebi.utils.Utils;

public class Startup extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.logD("TalkTo_LifeCycle", (getClass().getSimpleName() + " onCreate"));
		showSplashScreen();

		if (TalkToApplication.isReady()) {
			startRelevantActivity();
		} else {
			attachOnReadyCallback();
		}
	}

	private void attachOnReadyCallback() {
		TalkToApplication.attachCallback(new TalkToApplication.Callback() {
			@Override
			public void onReady() {
				startRelevantActivity();
			}

			@Override
			public void onFailure() {
				showToastForSecurityError();
			}

			private void showToastForSecurityError() {
				// The callback may arrive off the main thread, so the toast is posted to the UI
				// thread.
				Startup.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(Startup.this, getString(R.string.unable_to_create_secure_connection),
								Toast.LENGTH_LONG);
						toast.show();
					}
				});
			}
		});
	}

	private void showSplashScreen() {
		setContentView(R.layout.startup_activity);
	}

	private void startRelevantActivity() {
		final Intent launchIntent;
		IAccountService accountService = new ServiceFactory().getAccountService();
		int noOfAccounts = accountService.getAccountList().size();
		String firstRunOnUpgrade = new DBUtils().getFirstRun();
		if (noOfAccounts == 0) {
			launchIntent = new Intent(this, SignInSignUpActivity.class);
            launchIntent.putExtra(AddAccountActivity.EXTRA_FIRST_START,"true");
		} else {
			// Read only when accounts exist, and reset to "false" at once so the accounts screen
			// is offered one time. For example, two accounts, one of them gt, with the flag "true"
			// give AccountsActivity, and the next launch gives HomeActivity.
			if(firstRunOnUpgrade.equals("true")) {
				new DBUtils().setFirstRun("false");
				if(accountService.getAccountList(ChatServiceType.gt).size()>0) {
					launchIntent = new Intent(this, AccountsActivity.class);
				} else {
					launchIntent = new Intent(this,HomeActivity.class);
				}
			} else {
				launchIntent = new Intent(this, HomeActivity.class);
			}
		}
		// Posted to the UI thread because this may be reached from the readiness callback;
		// finishing removes the splash from the back stack.
		Startup.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startActivity(launchIntent);
				finish();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		Utils.logD("TalkTo_LifeCycle", (getClass().getSimpleName() + " onStart"));
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Utils.logD("TalkTo_LifeCycle", (getClass().getSimpleName() + " onRestart"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.logD("TalkTo_LifeCycle", (getClass().getSimpleName() + " onResume"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		Utils.logD("TalkTo_LifeCycle", (getClass().getSimpleName() + " onPause"));
	}

	@Override
	protected void onStop() {
		super.onStop();
		Utils.logD("TalkTo_LifeCycle", (getClass().getSimpleName() + " onStop"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.logD("TalkTo_LifeCycle", (getClass().getSimpleName() + " onDestroy"));
	}

}
