/*
 * Walks Home's options menu in a single flow, after a PingPong sign-in. Robolectric shadows stand
 * in for the rest of the device: app.next() and getNextStartedActivity() show what each item
 * started. The shadow PackageManager decides whether a mail app exists, and the latest toast gives
 * the result. The feedback item runs twice: first with nothing that can handle the send intent,
 * then after a mail activity is registered. The About screen follows, and its debug-log action is
 * checked both on screen and at the stub server's crash channel.
 */
package to.talk.jalebi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import stubs.server.StubServer;
import to.talk.R;
import to.talk.jalebi.device.ui.activities.AboutActivity;
import to.talk.jalebi.device.ui.activities.AccountsActivity;
import to.talk.jalebi.device.ui.activities.HomeActivity;
import to.talk.jalebi.device.ui.activities.SearchActivity;

/**
 * Job 11: Home's menu opens Accounts and Search, writes the feedback e-mail (or says there is no
 * mail app), and opens About with the version and links, where a long press on the logo sends a
 * debug log that the crash report server receives.
 */
public class HomeMenuTest extends AppTest {

	@Test
	public void homeMenu() throws Exception {
		final AppDriver app = new AppDriver();
		app.signInPingPong("alice@chatapp.example", "alice123");
		HomeActivity home = app.launch(HomeActivity.class);
		app.selectMenuItem(home, R.id.menu_home_activity_accounts);
		// app.next() returns the activity the menu item started, so each item is checked by the
		// class of that activity.
		assertEquals(AccountsActivity.class, app.next().getClass());
		app.selectMenuItem(home, R.id.menu_home_activity_search_contact);
		assertEquals(SearchActivity.class, app.next().getClass());

		app.selectMenuItem(home, R.id.menu_feedback);
		// No activity is registered yet for the send intent, so the app shows its no-mail toast
		// instead of starting one.
		assertEquals(home.getString(R.string.feedback_empty_action_msg), app.latestToast());
		ResolveInfo mailApp = new ResolveInfo();
		mailApp.activityInfo = new ActivityInfo();
		mailApp.activityInfo.packageName = "mail.example";
		mailApp.activityInfo.name = "mail.example.Compose";
		// The fake mail app is registered for ACTION_SEND with type "plain/text"; the app's intent
		// must resolve against this entry for the second tap to start an activity.
		shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("plain/text"), mailApp);
		app.selectMenuItem(home, R.id.menu_feedback);
		Intent mail = shadowOf(app.application).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The subject ends in " 1.0", the same version that About shows below.
		assertEquals(home.getString(R.string.feedback_subject_line) + " 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		app.selectMenuItem(home, R.id.menu__about);
		final Activity about = app.next();
		assertEquals(AboutActivity.class, about.getClass());
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version_number)).getText().toString());
		for (int id : new int[] {R.id.talkToPolicyLink, R.id.talkToWebLink}) {
			TextView link = (TextView) about.findViewById(id);
			// url[0] is the first URLSpan in the link text; if the text had no span, the indexing
			// would throw.
			URLSpan[] url = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
			url[0].onClick(link);
			// Clicking the span must start an activity whose data is exactly the span's URL.
			assertEquals(Uri.parse(url[0].getURL()), shadowOf(app.application).getNextStartedActivity().getData());
		}

		// The long press opens the logo's context menu, where the debug-log item is chosen.
		about.findViewById(R.id.imgLogo).performLongClick();
		app.selectContextMenuItem(R.id.menu_sendDebugLog);
		assertEquals(about.getString(R.string.about_debug_log_msg), app.latestToast());
		// After sending, About closes itself, and the report itself reaches the server
		// asynchronously.
		assertTrue(about.isFinishing());
		// The test waits for a record on the crash channel containing the debug-log text, since
		// the upload finishes after the toast.
		app.waitFor("the debug log report", () -> StubServer.received("crash").stream()
				.anyMatch(r -> r.what().contains("debug logs from about screen")));
	}
}
