/*
 * Runs one scripted conversation between alice in the app and bob as a stub peer, checking the
 * chat through the adapter's ChatMessage items rather than the drawn rows. Receipts advance a
 * message from SERVER to DELIVERY to READ; bob's automatic delivery receipts are off so the test
 * sends each one by hand. A server outage is simulated by stopping the stub server and
 * fast-forwarding the app's scheduled executor instead of sleeping through the send timeout. Of
 * the two private lookups, awaitRows polls the adapter, while row searches only the child views
 * currently laid out.
 */
package to.talk.jalebi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.Test;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import stubs.server.PeerClient;
import stubs.server.StubServer;
import stubs.server.Xml;
import to.talk.R;
import to.talk.jalebi.app.NetworkManager;
import to.talk.jalebi.app.businessobjects.ChatMessage;
import to.talk.jalebi.device.ui.activities.ChatActivity;
import to.talk.jalebi.device.ui.adapters.ChatAdapter;
import to.talk.jalebi.device.ui.adapters.ChatsTabAdapter;
import to.talk.jalebi.device.ui.adapters.OnlineContactsAdapter;
import to.talk.jalebi.serverProxy.client.ConnectionState;
import to.talk.jalebi.utils.ExecutorUtils;

/**
 * Job 8 (chat): alice opens a chat with bob from the Online tab, sends (an empty message is not
 * sent) and sees sent, delivered and read; a message from bob shows and gets delivery and read
 * receipts; a message that fails while the server is down is resent by a tap; long-press copies a
 * message; the options menu closes the chat.
 */
public class ChatTest extends AppTest {

	private static final String ALICE = "alice@chatapp.example";

	@Test
	public void chatWithBob() throws Exception {
		final AppDriver app = new AppDriver();
		Activity accounts = app.signInPingPong(ALICE, "alice123");
		PeerClient bob = PeerClient.login("bob@chatapp.example", "bob123");
		// Without this, bob's client would acknowledge delivery itself and the DELIVERY step could
		// not be seen on its own.
		bob.autoDeliveryReceipts = false;
		accounts.findViewById(R.id.goToOnlineTab).performClick();
		Activity home = app.next();
		final ListView online = AppDriver.findView(home.getWindow().getDecorView(), ListView.class, OnlineContactsAdapter.class);
		// Waits until the Online tab holds one row, then opens the chat at index 0, which is
		// bob's.
		app.waitFor("bob in the Online tab", new Callable<Boolean>() {
			public Boolean call() {
				return online.getAdapter().getCount() == 1;
			}
		});
		online.getAdapter().getView(0, null, online).performClick();
		final ChatActivity chat = (ChatActivity) app.next();
		final ListView list = (ListView) chat.findViewById(R.id.message_list);
		EditText field = (EditText) chat.findViewById(R.id.message_field);

		// A whitespace-only message must not be sent; the server's message count of one after
		// hello bob proves it.
		field.setText("  ");
		chat.findViewById(R.id.send).performClick();
		field.setText("hello bob");
		chat.findViewById(R.id.send).performClick();
		Xml hello = bob.awaitMessage("hello bob", 10000);
		assertNotNull(hello);
		awaitRows(app, list, "ME hello bob SERVER");
		assertEquals(1, StubServer.messages().size());
		// Receipts echo the id and sid of the stanza bob received.
		bob.sendReceipt(hello.attr("from"), "received", hello.attr("id"), hello.attr("sid"));
		awaitRows(app, list, "ME hello bob DELIVERY");
		bob.sendReceipt(hello.attr("from"), "read", hello.attr("id"), hello.attr("sid"));
		awaitRows(app, list, "ME hello bob READ");

		// The app itself acknowledges bob's message with a delivery receipt; only a touch on the
		// chat screen produces the read receipt.
		String cid = bob.sendMessage(ALICE, "hi alice");
		awaitRows(app, list, "ME hello bob READ", "YOU hi alice DELIVERY");
		assertNotNull(bob.awaitReceipt("received", cid, 10000));
		// A single ACTION_DOWN at (10, 10) with zero times stands for the user touching the open
		// chat.
		chat.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertNotNull(bob.awaitReceipt("read", cid, 10000));
		awaitRows(app, list, "ME hello bob READ", "YOU hi alice READ");

		// the server goes away: the app's 30 s send timeout fails the message; back, a tap resends it
		StubServer.stop();
		// The send below is made only once the connection state has left Connected, so it happens
		// while disconnected.
		app.waitFor("the app to miss the server", new Callable<Boolean>() {
			public Boolean call() {
				return NetworkManager.getInstance().getConnectionState() != ConnectionState.Connected;
			}
		});
		field.setText("are you there");
		chat.findViewById(R.id.send).performClick();
		// The executor is a private static field of ExecutorUtils; skipping 30 s runs every task
		// due within that time on this thread.
		AppDriver.fastForward((ScheduledExecutorService) AppDriver.field(ExecutorUtils.class, "mScheduledExecutorService"), 30);
		awaitRows(app, list, "ME hello bob READ", "YOU hi alice READ", "ME are you there ERROR");
		StubServer.start();
		bob.resume();
		// Tapping the failed row resends it; bob gets it once the server is back and the row
		// returns to SERVER.
		row(list, "are you there").performClick();
		assertNotNull(bob.awaitMessage("are you there", 20000));
		awaitRows(app, list, "ME hello bob READ", "YOU hi alice READ", "ME are you there SERVER");

		// A long press opens the context menu whose copy item puts the exact text on the
		// clipboard.
		row(list, "hi alice").performLongClick();
		app.selectContextMenuItem(R.id.copyMessage);
		ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("hi alice", clipboard.getText().toString());

		// One active chat before closing; the close option finishes the chat and the screen
		// started next shows none.
		assertEquals(1, chatsTab(app, home).getAdapter().getCount());
		app.selectMenuItem(chat, R.id.menu_close_chat);
		assertTrue(chat.isFinishing());
		assertEquals(0, chatsTab(app, app.next()).getAdapter().getCount());
		bob.logout();
	}

	/** The Chats tab of a Home screen, as it shows when the user picks it. */
	private static ListView chatsTab(AppDriver app, Activity home) throws Exception {
		((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(0);
		// Idling the main looper lets the tab switch take effect before the list is looked up.
		app.idle();
		return AppDriver.findView(home.getWindow().getDecorView(), ListView.class, ChatsTabAdapter.class);
	}

	/** Waits until the chat shows these messages ("sender text receipt"), in any order. */
	private static void awaitRows(AppDriver app, final ListView list, final String... expected) throws Exception {
		final List<String> shown = new ArrayList<String>();
		try {
			app.waitFor("the chat rows", new Callable<Boolean>() {
				public Boolean call() {
					shown.clear();
					// Only ChatPaneItems wrapping a ChatMessage count; other pane items are
					// skipped.
					ListAdapter adapter = list.getAdapter();
					for (int i = 0; i < adapter.getCount(); i++) {
						Object item = adapter.getItem(i);
						if (item instanceof ChatAdapter.ChatPaneItem
								&& ((ChatAdapter.ChatPaneItem) item).object instanceof ChatMessage) {
							ChatMessage m = (ChatMessage) ((ChatAdapter.ChatPaneItem) item).object;
							shown.add(m.getSender() + " " + m.getMessageText() + " " + m.getReceiptType());
						}
					}
					// the app lists its own messages, whose server id it does not learn, after the others
					List<String> sorted = new ArrayList<String>(shown);
					List<String> want = new ArrayList<String>(Arrays.asList(expected));
					Collections.sort(sorted);
					Collections.sort(want);
					return sorted.equals(want);
				}
			});
		} catch (AssertionError e) {
			// The timeout message gets the last rows seen, to show how they differed.
			throw new AssertionError(e.getMessage() + "; shown " + shown);
		}
	}

	/**
	 * Searches only children already laid out, matching message_text exactly; unlike awaitRows it
	 * does not wait and fails at once if absent.
	 */
	private static View row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.message_text);
			if (t != null && t.getText().toString().equals(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text);
	}
}
