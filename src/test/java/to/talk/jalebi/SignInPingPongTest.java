/*
 * Opens the PingPong setup screen from the app's start and submits its sign-in menu item four
 * times. First comes an address the email check rejects, then an empty password, then a wrong
 * password, then the right one. The first two are caught on the form as field errors, and the
 * wrong password comes back from the server as a toast. The right one finishes the screen, the
 * accounts screen follows, and the account is online in the app and on the server. Last, the same
 * setup screen opened with the Google id is checked for its title.
 */
package to.talk.jalebi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import stubs.server.StubServer;
import to.talk.R;
import to.talk.jalebi.app.businessobjects.AccountState;
import to.talk.jalebi.device.ui.activities.AccountSetup;
import to.talk.jalebi.device.ui.activities.AccountsActivity;
import to.talk.jalebi.device.ui.activities.Startup;
import to.talk.jalebi.service.ServiceFactory;

/**
 * Job 2: sign in with a PingPong account from the app's start; a bad password or an empty field
 * is turned down with its message.
 */
public class SignInPingPongTest extends AppTest {

	@Test
	public void signInWithPingPong() throws Exception {
		AppDriver app = new AppDriver();
		app.launch(Startup.class);
		Activity signIn = app.next();
		signIn.findViewById(R.id.pingpong).performClick();
		final AccountSetup setup = (AccountSetup) app.next();

		EditText user = (EditText) setup.findViewById(R.id.username);
		EditText password = (EditText) setup.findViewById(R.id.password);
		// This address has no dot in its domain, and the email check turns it down with a field
		// error.
		user.setText("alice@chatapp");
		password.setText("alice123");
		app.selectMenuItem(setup, R.id.menu_signIn);
		assertEquals(setup.getString(R.string.email_field_error), user.getError().toString());

		user.setText("alice@chatapp.example");
		password.setText("");
		app.selectMenuItem(setup, R.id.menu_signIn);
		// Once the address is valid its error is cleared, and only the empty password is flagged.
		assertNull(user.getError());
		assertEquals(setup.getString(R.string.empty_field), password.getError().toString());

		password.setText("wrong");
		app.selectMenuItem(setup, R.id.menu_signIn);
		// A wrong password passes the form checks, so the refusal comes back from the server
		// asynchronously and has to be awaited.
		app.waitFor("the invalid-credentials toast", new Callable<Boolean>() {
			public Boolean call() {
				return setup.getString(R.string.invalid_credentials).equals(app.latestToast());
			}
		});

		password.setText("alice123");
		app.selectMenuItem(setup, R.id.menu_signIn);
		app.waitFor("the sign-in to finish", new Callable<Boolean>() {
			public Boolean call() {
				return setup.isFinishing();
			}
		});
		// returnResult hands the setup screen's result back to the sign-in screen, which then
		// opens the accounts screen.
		app.returnResult(setup, signIn);
		Activity accounts = app.next();
		assertEquals(AccountsActivity.class, accounts.getClass());
		assertEquals(AccountState.Online, new ServiceFactory().getAccountService()
				.getAccountList().get(0).getState());
		assertTrue(StubServer.isOnline("alice@chatapp.example"));

		// the same screen opens for a Google account
		AccountSetup google = app.launch(new Intent(app.application, AccountSetup.class)
				.putExtra(AccountSetup.EXTRA_ACCOUNT_ID, R.id.google), AccountSetup.class);
		// The account id extra chooses the service, and the title shows that service's label.
		assertEquals(google.getString(R.string.service_gtalk), google.getTitle().toString());
	}
}
