/*
 * Signs alice into a PingPong account and dave into a Google account, with peers bob and erin
 * logged in at the stub server, then works the options through the Accounts screen. Each step
 * checks both the presence the peer receives and the rows the accounts list shows, polling through
 * AppDriver.waitFor because the app answers on background threads. The list field is set once the
 * screen is reached and is read by the options helper. After removal it checks the address book,
 * favourites and online list, then that a lifecycle round trip leaves the connection listener
 * count unchanged.
 */
package to.talk.jalebi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import stubs.server.PeerClient;
import stubs.server.StubServer;
import stubs.server.Xml;
import to.talk.R;
import to.talk.jalebi.app.NetworkManager;
import to.talk.jalebi.app.businessobjects.Account;
import to.talk.jalebi.app.businessobjects.AccountPresence;
import to.talk.jalebi.app.businessobjects.AccountState;
import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.features.ContactComparatorBasedOnName;
import to.talk.jalebi.app.features.FeatureFactory;
import to.talk.jalebi.app.features.OnlineContactSelectionCriteria;
import to.talk.jalebi.contracts.service.IAddressBookService;
import to.talk.jalebi.device.ui.activities.AccountsActivity;
import to.talk.jalebi.service.ServiceFactory;

/**
 * Job 5: the accounts screen's options on a PingPong and a Google account, each checked at the
 * server (what a contact's client sees) and in the list: presence busy / online / invisible, a
 * status message and a blank one, log out, log in, the duplicate-account alert, and removal, after
 * which the account's contacts are in no list.
 */
public class AccountOptionsTest extends AppTest {

	/**
	 * One driver per test; it keeps each launched activity's controller, used at the end to cycle
	 * the Accounts screen.
	 */
	private final AppDriver app = new AppDriver();
	private ListView list;

	/** Taps the account's row and returns the options dialog. */
	private Dialog options(String name) {
		// Clicks every row whose display text equals the name, without stopping at the first; if
		// none matches, the dialog returned is whichever was shown last.
		for (int i = 0; i < list.getCount(); i++) {
			if (((Account) list.getItemAtPosition(i)).getDisplayInfo().equals(name)) {
				list.performItemClick(null, i, i);
			}
		}
		return ShadowDialog.getLatestDialog();
	}

	/** Taps an entry (a string id) of the options dialog's list. */
	private void choose(Dialog options, int option) {
		ListView entries = (ListView) options.findViewById(R.id.accountOptionsList);
		for (int i = 0; i < entries.getCount(); i++) {
			// The entries are string resource ids, so the adapter's boxed Integer is compared with
			// equals against the id.
			if (entries.getItemAtPosition(i).equals(option)) {
				shadowOf(entries).performItemClick(i);
				return;
			}
		}
		throw new AssertionError(app.application.getString(option) + " is not offered");
	}

	/** Waits until the latest presence the peer got from the user reads "show/status" or "unavailable". */
	private void waitForPresence(final PeerClient peer, final String user, final String expected) throws Exception {
		app.waitFor(user + " to be " + expected, new Callable<Boolean>() {
			public Boolean call() {
				String seen = null;
				for (Xml x : peer.received()) {
					// The loop keeps the last matching stanza, so only the latest presence from
					// any of the user's resources counts; string concatenation turns a null child
					// text into "null", hence expectations such as "null/At lunch" for plain
					// online.
					if (x.is("presence") && x.attr("from").startsWith(user + "/")) {
						seen = "unavailable".equals(x.attr("type")) ? "unavailable"
								: x.childText("show") + "/" + x.childText("status");
					}
				}
				return expected.equals(seen);
			}
		});
	}

	@Test
	public void accountOptions() throws Exception {
		final String alice = "alice@chatapp.example", dave = "dave@gmail.com";
		PeerClient bob = PeerClient.login("bob@chatapp.example", "bob123");
		PeerClient erin = PeerClient.login("erin@gmail.com", "4/erin-auth-code");
		Activity accounts = app.signInPingPong(alice, "alice123");
		accounts = app.addGoogleAccount(accounts, "ya29.dave-access-token", "4/dave-auth-code");
		assertEquals(AccountsActivity.class, accounts.getClass());
		list = (ListView) accounts.findViewById(R.id.accounts_list);
		assertEquals(2, list.getCount());

		// loving is the status message a fresh AccountPresence carries; d and a are the row
		// prefixes rowText produces for each account.
		String loving = new AccountPresence().getStatusMessage(), d = dave + ": ", a = alice + ": ";
		// Busy reaches bob as show dnd with alice's status kept, while her row keeps showing that
		// status rather than a presence word.
		options(alice).findViewById(R.id.setPresenceBusy).performClick();
		waitForPresence(bob, alice, "dnd/" + loving);
		app.awaitRows(list, d + "Online", a + loving);
		options(alice).findViewById(R.id.setPresenceOnline).performClick();
		waitForPresence(bob, alice, "null/" + loving);
		// Invisible is sent to erin as an unavailable presence, yet dave's row reads Invisible.
		options(dave).findViewById(R.id.setPresenceInvisible).performClick();
		waitForPresence(erin, dave, "unavailable");
		app.awaitRows(list, d + "Invisible", a + loving);

		choose(options(alice), R.string.setStatusOption);
		Dialog status = ShadowDialog.getLatestDialog();
		EditText message = (EditText) status.findViewById(R.id.statusMessage);
		// The status dialog opens prefilled with the current message.
		assertEquals(loving, message.getText().toString());
		message.setText("At lunch");
		status.findViewById(R.id.setStatus).performClick();
		waitForPresence(bob, alice, "null/At lunch");
		app.awaitRows(list, d + "Invisible", a + "At lunch");
		choose(options(alice), R.string.setStatusOption);
		status = ShadowDialog.getLatestDialog();
		// With the blank box checked both show and status arrive as null, and alice's row falls
		// back to Online.
		status.findViewById(R.id.chkSetToBlank).performClick();
		status.findViewById(R.id.setStatus).performClick();
		waitForPresence(bob, alice, "null/null");
		app.awaitRows(list, d + "Invisible", a + "Online");

		choose(options(alice), R.string.logout);
		waitForPresence(bob, alice, "unavailable");
		app.awaitRows(list, d + "Invisible", a + accounts.getString(R.string.accountStateOffline));
		// Logout must also drop alice's session at the server, not just change the row.
		assertFalse(StubServer.isOnline(alice));
		choose(options(alice), R.string.login);
		waitForPresence(bob, alice, "null/null");
		app.awaitRows(list, d + "Invisible", a + "Online");
		assertTrue(StubServer.isOnline(alice));

		// Adding the same PingPong credentials again must raise the duplicate-account alert,
		// matched by its title against the string resource.
		app.selectMenuItem(accounts, R.id.menu_addAccount);
		app.next().findViewById(R.id.pingpong).performClick();
		Activity setup = app.next();
		((EditText) setup.findViewById(R.id.username)).setText(alice);
		((EditText) setup.findViewById(R.id.password)).setText("alice123");
		app.selectMenuItem(setup, R.id.menu_signIn);
		app.waitFor("the duplicate-account alert", new Callable<Boolean>() {
			public Boolean call() {
				Dialog latest = ShadowDialog.getLatestDialog();
				return latest != null && latest.isShowing() && app.application.getString(R.string.alert_dialog_duplicate_account)
						.equals(String.valueOf(shadowOf(latest).getTitle()));
			}
		});

		// bob is made a favourite so removal can be seen to clear favourites too; the count of one
		// confirms only his contact matched.
		final IAddressBookService book = new ServiceFactory().getAddressBookService();
		for (AddressBookContact c : book.getAllContacts()) {
			if (c.getRelationships().get(0).getContactJid().equals("bob@chatapp.example")) {
				book.addToFavourites(c.getId());
			}
		}
		assertEquals(1, book.getFavouriteContactIds().size());
		choose(options(alice), R.string.removeAccount);
		ShadowDialog.getLatestDialog().findViewById(R.id.removeAccount).performClick();
		waitForPresence(bob, alice, "unavailable");
		app.awaitRows(list, d + "Invisible");
		final FeatureFactory features = new FeatureFactory();
		// After removal only erin remains in the address book and in the online list, and no
		// favourite is left.
		app.waitFor("alice's contacts to leave every list", new Callable<Boolean>() {
			public Boolean call() {
				return !StubServer.isOnline(alice) && book.getFavouriteContactIds().isEmpty()
						&& book.getAllContacts().size() == 1
						&& book.getAllContacts().get(0).getRelationships().get(0).getContactJid().equals("erin@gmail.com")
						&& features.getContactListMaker().getContacts(new OnlineContactSelectionCriteria(), new ContactComparatorBasedOnName()).size() == 1;
			}
		});
		// dave's account id is his address with the suffix ~gt; his Google account must stay
		// online through alice's removal.
		assertEquals(AccountState.Online, new ServiceFactory().getAccountService().getAccountById(dave + "~gt").getState());

		// leaving the screen and coming back keeps one connection state listener for it
		List<?> listeners = (List<?>) AppDriver.field(NetworkManager.getInstance(), "mListeners");
		int listening = listeners.size();
		app.controllers.get(accounts).pause().stop().restart().start().resume();
		assertEquals(listening, listeners.size());
	}
}
