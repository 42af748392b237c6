package to.talk.jalebi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ScheduledExecutorService;

import org.junit.Test;

import stubs.server.StubServer;
import to.talk.jalebi.device.ui.activities.Startup;
import to.talk.jalebi.utils.ExecutorUtils;

/**
 * Job 13, ping-back: the hourly heartbeat, first a minute after the start, is posted only while an
 * account is online.
 */
public class PingBackTest extends AppTest {

	@Test
	public void heartbeatWhileAnAccountIsOnline() throws Exception {
		AppDriver app = new AppDriver();
		app.launch(Startup.class);
		app.next();
		ScheduledExecutorService scheduled = (ScheduledExecutorService) AppDriver.field(ExecutorUtils.class, "mScheduledExecutorService");
		AppDriver.fastForward(scheduled, 60); // the first beat, with no account

		app.signInPingPong("alice@chatapp.example", "alice123");
		AppDriver.fastForward(scheduled, 3600);
		app.waitFor("the heartbeat", () -> !StubServer.received("pingback").isEmpty());
		assertEquals(1, StubServer.received("pingback").size());
		assertTrue(StubServer.received("pingback").get(0).what().contains("version=1.0"));
	}
}
