package to.talk.jalebi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.shadows.ShadowInstrumentation;

import stubs.server.PeerClient;

import to.talk.R;
import to.talk.jalebi.app.businessobjects.ChatMessage;
import to.talk.jalebi.device.ui.adapters.ChatAdapter;
import to.talk.jalebi.device.ui.adapters.OnlineContactsAdapter;

/**
 * Job 8 (history): bob and alice chatted (45 messages) before the app signed in; opening the chat
 * loads the latest 20 from the history server, shown from the newest, and each pull-to-refresh an
 * older page, shown from its oldest, until none is left and pulling is turned off.
 */
public class HistoryTest extends AppTest {

	@Test
	public void chatLoadsHistoryPageByPage() throws Exception {
		PeerClient bob = PeerClient.login("bob@chatapp.example", "bob123");
		PeerClient alice = PeerClient.login("alice@chatapp.example", "alice123");
		for (int i = 1; i <= 45; i++) {
			PeerClient from = i % 2 == 0 ? alice : bob, to = i % 2 == 0 ? bob : alice;
			from.sendMessage(to == bob ? "bob@chatapp.example" : "alice@chatapp.example", "m" + i);
			assertNotNull(to.awaitMessage("m" + i, 5000));
			Thread.sleep(2);
		}
		alice.logout();

		AppDriver app = new AppDriver();
		app.signInPingPong("alice@chatapp.example", "alice123").findViewById(R.id.goToOnlineTab).performClick();
		Activity home = app.next();
		final ListView online = AppDriver.findView(home.getWindow().getDecorView(), ListView.class, OnlineContactsAdapter.class);
		app.waitFor("bob in the Online tab", new Callable<Boolean>() {
			public Boolean call() {
				return online.getAdapter().getCount() == 1;
			}
		});
		// a touch screen user: out of touch mode the list, focused first, would select its first row
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		online.getAdapter().getView(0, null, online).performClick();
		ListView list = (ListView) app.next().findViewById(R.id.message_list);

		awaitMessages(app, list, 26, 45);
		awaitInView(app, list, list.getCount() - 1);
		// the pull-to-refresh header (a tap on it refreshes as a pull does) loads older pages
		assertEquals(1, list.getHeaderViewsCount());
		list.getAdapter().getView(0, null, list).performClick();
		awaitMessages(app, list, 6, 45);
		awaitInView(app, list, 2);
		list.getAdapter().getView(0, null, list).performClick();
		awaitMessages(app, list, 1, 45);
		assertEquals(0, list.getHeaderViewsCount());
		bob.logout();
	}

	/** Waits until the list, longer than the screen, shows this row (2: the first message's). */
	private static void awaitInView(AppDriver app, final ListView list, final int row) throws Exception {
		app.waitFor("row " + row + " in view", new Callable<Boolean>() {
			public Boolean call() {
				return list.getFirstVisiblePosition() <= row && row <= list.getLastVisiblePosition()
						&& list.getLastVisiblePosition() - list.getFirstVisiblePosition() < list.getCount() - 1;
			}
		});
	}

	/** Waits until the chat shows the messages m{first}..m{last}, oldest first (alice's: the even ones). */
	private static void awaitMessages(AppDriver app, final ListView list, final int first, int last) throws Exception {
		final List<String> want = new ArrayList<String>();
		for (int i = first; i <= last; i++) {
			want.add("m" + i + (i % 2 == 0 ? " ME" : " YOU"));
		}
		final List<String> shown = new ArrayList<String>();
		try {
			app.waitFor("messages m" + first + " to m" + last, new Callable<Boolean>() {
				public Boolean call() {
					ListAdapter adapter = list.getAdapter();
					shown.clear();
					for (int i = 0; i < adapter.getCount(); i++) {
						Object item = adapter.getItem(i);
						if (item instanceof ChatAdapter.ChatPaneItem
								&& ((ChatAdapter.ChatPaneItem) item).object instanceof ChatMessage) {
							ChatMessage m = (ChatMessage) ((ChatAdapter.ChatPaneItem) item).object;
							shown.add(m.getMessageText() + " " + m.getSender());
						}
					}
					return shown.equals(want);
				}
			});
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + "; shown " + shown);
		}
	}
}
