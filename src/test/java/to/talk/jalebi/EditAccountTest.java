package to.talk.jalebi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import stubs.server.StubServer;
import to.talk.R;
import to.talk.jalebi.app.businessobjects.AccountPresence;
import to.talk.jalebi.app.businessobjects.AccountState;
import to.talk.jalebi.contracts.service.IAccountService;
import to.talk.jalebi.device.ui.activities.EditAccountActivity;
import to.talk.jalebi.device.ui.activities.GoogleAuthActivity;
import to.talk.jalebi.service.ServiceFactory;

/**
 * Job 5 (edit): the server changes the credentials of a PingPong and a Google account and drops
 * their logins; the app logs in again, is turned down and shows each as needing new credentials.
 * Tapping the PingPong one opens the edit screen, where an empty password is refused and the new
 * one logs it in; tapping the Google one opens Google sign-in again, which logs it in.
 */
public class EditAccountTest extends AppTest {

	@Test
	public void editTheCredentialsOfAccountsThatWentBad() throws Exception {
		final AppDriver app = new AppDriver();
		Activity accounts = app.signInPingPong("alice@chatapp.example", "alice123");
		accounts = app.addGoogleAccount(accounts, "ya29.dave-access-token", "4/dave-auth-code");
		ListView list = (ListView) accounts.findViewById(R.id.accounts_list);

		StubServer.userData("alice@chatapp.example", "password", "alice456");
		StubServer.userData("dave@gmail.com", "refresh_token", "1/dave-new-refresh-token");
		StubServer.kick("alice@chatapp.example");
		StubServer.kick("dave@gmail.com");
		app.awaitRows(list, "dave@gmail.com: " + accounts.getString(R.string.account_configuration_required),
				"alice@chatapp.example: " + accounts.getString(R.string.bad_credentials));

		list.performItemClick(null, 1, 1);
		Activity edit = app.next();
		assertEquals(EditAccountActivity.class, edit.getClass());
		assertEquals("alice@chatapp.example", ((EditText) edit.findViewById(R.id.username)).getText().toString());
		EditText password = (EditText) edit.findViewById(R.id.password);
		app.selectMenuItem(edit, R.id.menu_editAccount);
		assertEquals(edit.getString(R.string.empty_password_field), password.getError().toString());
		password.setText("alice456");
		app.selectMenuItem(edit, R.id.menu_editAccount);
		assertTrue(edit.isFinishing());

		list.performItemClick(null, 0, 0);
		Activity google = app.next();
		assertEquals(GoogleAuthActivity.class, google.getClass());
		app.googleConsent(google, "ya29.dave-access-token", "4/dave-auth-code");
		app.awaitRows(list, "dave@gmail.com: Online", "alice@chatapp.example: " + new AccountPresence().getStatusMessage());
		IAccountService service = new ServiceFactory().getAccountService();
		assertEquals(AccountState.Online, service.getAccountById("alice@chatapp.example~pp").getState());
		assertEquals("1/dave-new-refresh-token", service.getAccountById("dave@gmail.com~gt").getCredentials().getPassword());
		assertTrue(StubServer.isOnline("alice@chatapp.example") && StubServer.isOnline("dave@gmail.com"));
	}
}
