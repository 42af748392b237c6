package to.talk.jalebi;

import java.util.concurrent.ScheduledExecutorService;

import org.junit.Test;

import android.content.Intent;
import android.widget.TextView;

import stubs.server.StubServer;
import to.talk.R;
import to.talk.jalebi.app.instrumentation.InstallBroadcastReceiver;
import to.talk.jalebi.device.ui.activities.ChatActivity;
import to.talk.jalebi.service.ServiceFactory;
import to.talk.jalebi.utils.ExecutorUtils;

/**
 * Job 13, metrics: first app open, first account selected and added, first message sent and the
 * install source of the store's referrer broadcast reach the metrics server.
 */
public class MetricsTest extends AppTest {

	@Test
	public void firstTimeMetricsAndInstallSource() throws Exception {
		final AppDriver app = new AppDriver();
		app.signInPingPong("alice@chatapp.example", "alice123");
		final ServiceFactory services = new ServiceFactory();
		app.waitFor("the roster", () -> !services.getAddressBookService().getAllContacts().isEmpty());
		ChatActivity chat = app.launch(new Intent(app.application, ChatActivity.class).putExtra(ChatActivity.EXTRA_CONTACT_ID,
				services.getAddressBookService().getAllContacts().get(0).getId()), ChatActivity.class);
		((TextView) chat.findViewById(R.id.message_field)).setText("hello");
		chat.findViewById(R.id.send).performClick();

		app.application.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source=gmob_campaign"));
		app.idle();
		AppDriver.fastForward((ScheduledExecutorService) AppDriver.field(InstallBroadcastReceiver.class, "scheduledExecutor"), 120);
		// The metrics are flushed a minute after the first one, then every ten minutes.
		AppDriver.fastForward((ScheduledExecutorService) AppDriver.field(ExecutorUtils.class, "mScheduledExecutorService"), 11 * 60);
		app.waitFor("the metrics", () -> {
			String sent = StubServer.received("metrics").toString();
			for (String metric : new String[] {"firstAppOpen.na", "firstAccountSelected.PINGPONG", "firstAccountAdded.PINGPONG",
					"firstMessageSent.PINGPONG", "installSource.gmob"}) {
				if (!sent.contains("android.na.android." + metric + ".10s.sum 1 ")) {
					return false;
				}
			}
			return true;
		});
	}
}
