/*
 * Drives the Facebook screen through connect() twice. The first token is unknown to the server,
 * and the test waits for the error text. The second token belongs to a user whose name was
 * registered with the server. After the second token the screen finishes and its result goes back
 * to the sign-in screen. The accounts list then shows that name, and the account is online both in
 * the app and on the server. Last, the account's options and the remove option are opened to check
 * the question's wording.
 */
package to.talk.jalebi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Test;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import stubs.server.StubServer;
import to.talk.R;
import to.talk.jalebi.app.businessobjects.AccountState;
import to.talk.jalebi.device.ui.activities.Startup;
import to.talk.jalebi.service.ServiceFactory;

/**
 * Job 4: sign in with Facebook from the sign-in screen: the SDK's dialog takes the access token,
 * the Graph gives the name, and the account logs in; a token the Graph turns down shows the error.
 */
public class SignInFacebookTest extends AppTest {

	/** Taps "connect" and gives the Facebook dialog a token. */
	private static void connect(Activity facebook, String token) {
		// getLatestAlertDialog returns the most recently shown dialog, so it has to be read after
		// the click; the dialog's view is taken to be the token field.
		facebook.findViewById(R.id.btnFBConnect).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(token);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void signInWithFacebook() throws Exception {
		final AppDriver app = new AppDriver();
		app.launch(Startup.class);
		Activity signIn = app.next();
		signIn.findViewById(R.id.facebook).performClick();
		final Activity facebook = app.next();

		connect(facebook, "fb-token-nobody");
		app.waitFor("the Facebook error", new Callable<Boolean>() {
			public Boolean call() {
				return facebook.findViewById(R.id.txtFbErrorMsg).getVisibility() == View.VISIBLE;
			}
		});

		// The name is registered before the second token is sent, and its percent sign is kept so
		// the remove question can be checked for the name unchanged.
		StubServer.userData("-123@chat.facebook.com", "name", "Frank 100% Fisher");
		connect(facebook, "fb-token-frank");
		app.waitFor("the sign-in to finish", new Callable<Boolean>() {
			public Boolean call() {
				return facebook.isFinishing();
			}
		});
		// returnResult hands the finished Facebook screen's result to the sign-in screen, which
		// then opens the accounts screen.
		app.returnResult(facebook, signIn);
		Activity accounts = app.next();
		ListView list = (ListView) accounts.findViewById(R.id.accounts_list);
		// populateItems makes the ListView build its rows, so getChildAt(0) exists.
		shadowOf(list).populateItems();
		assertEquals("Frank 100% Fisher", ((TextView) list.getChildAt(0).findViewById(R.id.account_name)).getText().toString());
		assertEquals(AccountState.Online, new ServiceFactory().getAccountService()
				.getAccountById("-123@chat.facebook.com~fb").getState());
		assertTrue(StubServer.isOnline("-123@chat.facebook.com"));

		// the remove question names the account as it is, percent sign and all
		list.performItemClick(null, 0, 0);
		ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.accountOptionsList);
		// Each item is compared with the string resource id itself, so the options hold resource
		// ids; only the matching position is clicked.
		for (int i = 0; i < options.getCount(); i++) {
			if (options.getItemAtPosition(i).equals(R.string.removeAccount)) {
				shadowOf(options).performItemClick(i);
			}
		}
		TextView question = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.removeAccountMsg);
		// The expected form is the account name followed by the service's label in parentheses.
		assertTrue(question.getText().toString().contains("Frank 100% Fisher (" + accounts.getString(R.string.service_fb) + ")"));
	}
}
