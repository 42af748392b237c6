/*
 * Starts the app, takes the next alarm it scheduled, checks that it repeats hourly, fires it and
 * waits for one more update request at the server. The update check is then called directly twice
 * with a callback that records each outcome in order. The first call runs with a newer version set
 * on the server and the second with none.
 */
package to.talk.jalebi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import org.robolectric.shadows.ShadowAlarmManager;

import android.app.AlarmManager;

import stubs.server.StubServer;
import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.contracts.utils.ICustomHttpResponse;
import to.talk.jalebi.device.ui.activities.Startup;
import to.talk.jalebi.utils.Utils;

/**
 * Job 13, update check: the hourly alarm asks the update server, whose answer (a newer version, or
 * none) reaches the check's callback.
 */
public class UpdateCheckTest extends AppTest {

	@Test
	public void alarmAsksForAnUpdate() throws Exception {
		AppDriver app = new AppDriver();
		app.launch(Startup.class);
		app.next();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.application.getSystemService(AlarmManager.class))
				.getNextScheduledAlarm();
		// 3600 * 1000 ms is one hour.
		assertEquals(3600 * 1000, alarm.getIntervalMs());
		// The count is taken before firing, so requests made during the start are not counted.
		int asked = StubServer.received("update").size();
		alarm.operation.send();
		app.waitFor("the update check", () -> StubServer.received("update").size() == asked + 1);

		// The callback adds answers while the waiting condition reads the list, so a synchronized
		// list is used.
		final List<String> answers = Collections.synchronizedList(new ArrayList<String>());
		ICallback<ICustomHttpResponse, ICustomHttpResponse> callback = new ICallback<ICustomHttpResponse, ICustomHttpResponse>() {
			public void success(ICustomHttpResponse answer) {
				answers.add(answer.getStatusCode() + " " + answer.getResponseBody());
			}

			public void failure(ICustomHttpResponse answer) {
				answers.add("failure " + answer.getStatusCode());
			}
		};
		StubServer.latestVersion = "9.9";
		Utils.checkForUpdate(callback);
		// Each answer is awaited before latestVersion is changed, so the first request sees 9.9
		// and the answers come in order.
		app.waitFor("the answer", () -> answers.size() == 1);
		StubServer.latestVersion = null;
		Utils.checkForUpdate(callback);
		app.waitFor("the answer", () -> answers.size() == 2);
		// A found version reaches success as status 200 with the version and download link; no
		// version reaches failure with 404.
		assertEquals("200 {\"version\":\"9.9\",\"url\":\"http://updates.chatapp.example/download/jalebi-9.9.apk\"}", answers.get(0));
		assertEquals("failure 404", answers.get(1));
	}
}
