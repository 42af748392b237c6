/*
 * Plays the browser for the Google sign-in screen three times by feeding its WebView redirects to
 * REDIRECT_URI. An unknown access token finishes the screen with the "unknown" toast. A denial,
 * returned to the sign-in screen, opens the error screen, whose "try again" leads back to a new
 * Google sign-in screen. A consent with an access token and an auth code ends on the accounts
 * screen. The Google account is then online, stores a refresh token as its password, and soon
 * lists a given contact.
 */
package to.talk.jalebi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Test;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import stubs.server.StubServer;
import to.talk.R;
import to.talk.jalebi.app.businessobjects.Account;
import to.talk.jalebi.app.businessobjects.AccountState;
import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.device.ui.activities.AccountsActivity;
import to.talk.jalebi.device.ui.activities.GoogleAuthActivity;
import to.talk.jalebi.device.ui.activities.GoogleAuthErrorActivity;
import to.talk.jalebi.device.ui.activities.Startup;
import to.talk.jalebi.service.GoogleAuthService;
import to.talk.jalebi.service.ServiceFactory;

/**
 * Job 3: sign in with Google from the sign-in screen. The test plays the WebView: it hands the
 * activity's WebViewClient the redirects Google would load. A token Google does not know ends
 * with the "unknown" toast; a denial shows the error screen, whose "try again" opens Google
 * sign-in again; consent adds the account with its contacts.
 */
public class SignInGoogleTest extends AppTest {

	@Test
	public void signInWithGoogle() throws Exception {
		final AppDriver app = new AppDriver();
		app.launch(Startup.class);
		Activity signIn = app.next();
		signIn.findViewById(R.id.google).performClick();
		final Activity rejected = app.next();
		WebView webView = (WebView) rejected.findViewById(R.id.webView);
		// The first page loaded asks for the token flow, whose answer comes back in the redirect's
		// fragment.
		assertTrue(shadowOf(webView).getLastLoadedUrl().contains("response_type=token"));
		// The fragment carries an access token the server does not know.
		app.loadPage(webView, GoogleAuthService.REDIRECT_URI + "#access_token=ya29.unknown-token&token_type=Bearer");
		app.waitFor("the unknown-error toast", new Callable<Boolean>() {
			public Boolean call() {
				// Both have to hold: the screen finishing and the toast naming the unknown error.
				return rejected.isFinishing() && rejected.getString(R.string.unknown).equals(app.latestToast());
			}
		});

		signIn.findViewById(R.id.google).performClick();
		Activity google = app.next();
		webView = (WebView) google.findViewById(R.id.webView);

		// access_denied is the denial; the state value has no effect on the outcome checked here.
		app.loadPage(webView, GoogleAuthService.REDIRECT_URI + "#error=access_denied&state=someRandomString");
		app.returnResult(google, signIn);
		Activity error = app.next();
		assertEquals(GoogleAuthErrorActivity.class, error.getClass());
		assertEquals(error.getString(R.string.permissions_required),
				((TextView) error.findViewById(R.id.error_message)).getText().toString());
		error.findViewById(R.id.try_again).performClick();
		// The error screen's result, once returned, makes the sign-in screen open Google sign-in
		// again.
		app.returnResult(error, signIn);

		Activity retry = app.next();
		assertEquals(GoogleAuthActivity.class, retry.getClass());
		// googleConsent supplies both the access token and the auth code.
		app.googleConsent(retry, "ya29.dave-access-token", "4/dave-auth-code");
		app.returnResult(retry, signIn);
		assertEquals(AccountsActivity.class, app.next().getClass());

		final ServiceFactory services = new ServiceFactory();
		// The account id is the Google address followed by "~gt".
		Account dave = services.getAccountService().getAccountById("dave@gmail.com~gt");
		assertEquals(AccountState.Online, dave.getState());
		// The stored password is the refresh token, not the access token given at consent.
		assertEquals("1/dave-refresh-token", dave.getCredentials().getPassword());
		assertTrue(StubServer.isOnline("dave@gmail.com"));
		// Contacts arrive after the login, so the wait polls the list; each contact is matched on
		// the address of its first relationship.
		app.waitFor("erin in the contacts", new Callable<Boolean>() {
			public Boolean call() {
				for (AddressBookContact c : services.getAddressBookService().getAllContacts()) {
					if (c.getRelationships().get(0).getContactJid().equals("erin@gmail.com")) {
						return true;
					}
				}
				return false;
			}
		});
	}
}
