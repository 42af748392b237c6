package to.talk.jalebi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Test;

import org.robolectric.shadows.ShadowNotificationManager;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.MotionEvent;
import android.widget.TabHost;

import stubs.server.PeerClient;

import to.talk.R;
import to.talk.jalebi.device.ui.activities.ChatActivity;
import to.talk.jalebi.device.ui.activities.HomeActivity;

/**
 * Job 9: a message from bob while his chat is not open raises a notification; tapping it opens
 * Home's Chats tab and the chat, which clears it; none while the chat is open; one raised while
 * the chat is in the background is cleared when the user reads the chat.
 */
public class NotificationTest extends AppTest {

	private static final String ALICE = "alice@chatapp.example";

	@Test
	public void messageNotification() throws Exception {
		final AppDriver app = new AppDriver();
		app.signInPingPong(ALICE, "alice123").findViewById(R.id.goToOnlineTab).performClick();
		app.next();
		PeerClient bob = PeerClient.login("bob@chatapp.example", "bob123");
		final ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) app.application.getSystemService(Context.NOTIFICATION_SERVICE));

		bob.sendMessage(ALICE, "one");
		Notification notification = awaitNotification(app, notifications, "one");
		assertEquals("Bob Baker", shadowOf(notification).getContentTitle());
		notification.contentIntent.send();
		// the chat on top of Home, which shows its Chats tab
		final ChatActivity chat = (ChatActivity) app.next();
		Activity home = app.next();
		assertEquals(HomeActivity.class, home.getClass());
		assertEquals(0, ((TabHost) home.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertEquals(0, notifications.size());

		// none while the chat is open
		String cid = bob.sendMessage(ALICE, "two");
		assertNotNull(bob.awaitReceipt("received", cid, 10000));
		app.idle();
		assertEquals(0, notifications.size());

		// the user leaves the chat in the background; back, reading it clears the notification
		app.controllers.get(chat).pause().stop();
		bob.sendMessage(ALICE, "three");
		awaitNotification(app, notifications, "three");
		app.controllers.get(chat).restart().resume();
		assertEquals(1, notifications.size());
		chat.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		app.waitFor("the notification to go", new Callable<Boolean>() {
			public Boolean call() {
				return notifications.size() == 0;
			}
		});
		bob.logout();
	}

	private static Notification awaitNotification(AppDriver app, final ShadowNotificationManager notifications,
			final String text) throws Exception {
		app.waitFor("a notification of " + text, new Callable<Boolean>() {
			public Boolean call() {
				return notifications.size() == 1
						&& text.equals(shadowOf(notifications.getAllNotifications().get(0)).getContentText());
			}
		});
		return notifications.getAllNotifications().get(0);
	}
}
