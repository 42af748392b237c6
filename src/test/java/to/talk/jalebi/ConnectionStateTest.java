/*
 * Runs one long scenario against the stub server, in a fixed order. It signs in, opens Home and a
 * chat with bob, and turns the network off and on through Robolectric's connectivity shadow and
 * broadcast. It then stops, restarts and resets the server, drops its connections, and finally
 * tries a TLS connection to a host the certificate does not name. Each step reads the same Home,
 * chat and accounts screens. The static state of StubServer (ack mode, received messages, session
 * count) carries over from step to step, so moving a step changes what the later assertions see.
 */
package to.talk.jalebi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.Test;

import org.robolectric.shadows.ShadowNetworkInfo;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import stubs.server.StubServer;
import to.talk.R;
import to.talk.jalebi.app.NetworkManager;
import to.talk.jalebi.app.businessobjects.AccountState;
import to.talk.jalebi.app.businessobjects.NetworkState;
import to.talk.jalebi.contracts.protocol.ReceiptType;
import to.talk.jalebi.device.Device;
import to.talk.jalebi.device.ui.activities.ChatActivity;
import to.talk.jalebi.device.ui.activities.HomeActivity;
import to.talk.jalebi.serverProxy.client.ConnectionState;
import to.talk.jalebi.serverProxy.connection.TCPProxyConnection;
import to.talk.jalebi.serverProxy.connection.TCPProxyConnectionException;
import to.talk.jalebi.serverProxy.connection.factory.SimpleConnectionFactory;
import to.talk.jalebi.serverProxy.session.SessionParams;
import to.talk.jalebi.service.ServiceFactory;
import to.talk.jalebi.utils.ExecutorUtils;
import to.talk.jalebi.utils.SSLUtils;

/**
 * Job 12: the network going away and coming back (connectivity broadcast), and the server going
 * away and coming back, show on the chat pane, Home and the accounts; the session resumes, or
 * starts anew when the server forgot it, and the accounts log in again by themselves; a message
 * sent meanwhile gets its sent tick after the reconnect.
 */
public class ConnectionStateTest extends AppTest {

	@Test
	public void bannersFollowTheConnectionAndAccountsLogInAgain() throws Exception {
		final AppDriver app = new AppDriver();
		// The accounts screen that signInPingPong returns is kept so that later steps can read its
		// connection text through app.describe.
		final Activity accounts = app.signInPingPong("alice@chatapp.example", "alice123");
		final ServiceFactory services = new ServiceFactory();
		// The roster arrives after sign-in, so the test waits for it first; on an empty list the
		// findFirst().get() below would throw NoSuchElementException.
		app.waitFor("the roster", () -> !services.getAddressBookService().getAllContacts().isEmpty());
		// Bob is picked by the "bob@" substring of the contact id, and that id becomes the chat's
		// contact extra.
		final String bob = services.getAddressBookService().getAllContacts().stream()
				.filter(c -> c.getId().contains("bob@")).findFirst().get().getId();
		HomeActivity home = app.launch(HomeActivity.class);
		final ChatActivity chat = app.launch(new Intent(app.application, ChatActivity.class)
				.putExtra(ChatActivity.EXTRA_CONTACT_ID, bob), ChatActivity.class);
		final View alert = chat.findViewById(R.id.network_alert);
		final TextView alertText = (TextView) chat.findViewById(R.id.network_alert_text);
		// While connected, the banner starts hidden; the later waits check that it appears and
		// then goes again.
		assertEquals(View.GONE, alert.getVisibility());

		// The network being lost must show in three places: the chat banner text, Home's
		// no-network menu item and the accounts screen text.
		setNetwork(app, false);
		app.waitFor("the disconnected banner", () -> alert.getVisibility() == View.VISIBLE
				&& alertText.getText().toString().equals(chat.getString(R.string.disconnected_state_text)));
		assertEquals(NetworkState.Disconnected, Device.getInstance().getNetworkState());
		assertTrue(shadowOf(home).getOptionsMenu().findItem(R.id.menu_home_activity_no_network).isVisible());
		assertTrue(app.describe(accounts).contains(chat.getString(R.string.connectivityStateNoNetwork)));
		setNetwork(app, true);
		app.waitFor("the banner to go", () -> alert.getVisibility() == View.GONE);
		assertFalse(shadowOf(home).getOptionsMenu().findItem(R.id.menu_home_activity_no_network).isVisible());

		// The server acks nothing, then goes away with the app's ack request open; back, it acks
		// only what is asked for. After 30 s of reconnecting the banners say so.
		StubServer.acks = StubServer.Acks.NONE;
		send(chat, "unacked");
		// The server must hold the first message before it stops; otherwise "unacked" would be
		// sent during the outage, like "while away".
		app.waitFor("the server to get it", () -> StubServer.messages().size() == 1);
		StubServer.stop();
		// The ack mode is switched while the server is down, so that the restarted server acks
		// only what the app asks for.
		StubServer.acks = StubServer.Acks.ASKED;
		app.waitFor("reconnecting", () -> NetworkManager.getInstance().getConnectionState() == ConnectionState.Reconnecting);
		// The app's private scheduled executor is reached by reflection and moved forward by 30,
		// so the reconnect wait passes without real time going by.
		AppDriver.fastForward((ScheduledExecutorService) AppDriver.field(ExecutorUtils.class, "mScheduledExecutorService"), 30);
		app.waitFor("the connecting banner", () -> chat.findViewById(R.id.connecting_progress).getVisibility() == View.VISIBLE);
		assertTrue(shadowOf(home).getOptionsMenu().findItem(R.id.menu_home_activity_progress).isVisible());
		assertTrue(app.describe(accounts).contains(chat.getString(R.string.connectionReconnecting)));
		send(chat, "while away");

		StubServer.start();
		// Both conditions must hold together: the banner is gone, and every message in bob's
		// conversation, the unacked one and the one from the outage, carries a SERVER receipt.
		app.waitFor("the sent ticks after the session resumed", () -> alert.getVisibility() == View.GONE
				&& services.getMessageService().getConversationDataView(bob).getAllMessages().stream()
						.allMatch(m -> m.getReceiptType() == ReceiptType.SERVER));
		assertEquals(2, StubServer.messages().size());
		// A count of one means that the old session resumed rather than a second one starting.
		assertEquals(1, StubServer.sessionCount());

		// The server forgets the session: a new one starts and the account logs in again.
		StubServer.reset();
		StubServer.start();
		app.waitFor("the account to log in again", () -> StubServer.isOnline("alice@chatapp.example")
				&& services.getAccountService().getAccountList().get(0).getState() == AccountState.Online);
		// After reset the server counts sessions again, so one here is the single new session
		// started for the re-login.
		assertEquals(1, StubServer.sessionCount());

		// Connections dropped and resumed leave no reader thread behind.
		int threads = Thread.activeCount();
		for (int i = 0; i < 3; i++) {
			// The count is read before each drop, so the wait needs a new "resumed session" record
			// and not an earlier one.
			final long resumed = resumes();
			StubServer.dropConnections();
			app.waitFor("the session to resume", () -> resumes() > resumed);
		}
		// The pause gives finished reader threads time to exit; "< threads + 3" allows at most two
		// extra threads after three drops, so one thread left behind per drop fails.
		Thread.sleep(500);
		assertTrue(Thread.activeCount() < threads + 3);

		// messenger.example is this machine too, but the server's certificate does not name it.
		try {
			// The connection uses the app's own SSL context and the stub's chat port, but the host
			// name messenger.example, which the certificate does not name.
			TCPProxyConnection connection = new SimpleConnectionFactory("messenger.example", StubServer.get().chatPort(),
					Executors.newSingleThreadScheduledExecutor(), SSLUtils.loadCertAndInitialiseSSLContext(app.application))
					.newConnection();
			connection.connect(new SessionParams(new HashMap<String, String>()));
			// fail throws AssertionError, which the catch below does not take, so accepting the
			// certificate fails the test.
			fail("a certificate for another host was taken");
		} catch (TCPProxyConnectionException e) {
			// refused
		}
	}

	private static long resumes() {
		// Counts the chat records that start with "resumed session"; the loop above compares this
		// count before and after each drop.
		return StubServer.received("chat").stream().filter(r -> r.what().startsWith("resumed session")).count();
	}

	/**
	 * Types into the message field and clicks send, the same path a user takes.
	 */
	private static void send(ChatActivity chat, String text) {
		((TextView) chat.findViewById(R.id.message_field)).setText(text);
		chat.findViewById(R.id.send).performClick();
	}

	/**
	 * Sets the shadow's active network and sends the broadcast together, so receivers that query
	 * ConnectivityManager find the state the broadcast announces; isAvailable is always true, and
	 * isConnected and NO_CONNECTIVITY follow the flag.
	 */
	private static void setNetwork(AppDriver app, boolean connected) {
		ConnectivityManager cm = app.application.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
		app.application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
	}
}
