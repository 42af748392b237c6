package to.talk.jalebi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.Test;

import android.content.Intent;
import android.os.PowerManager;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import stubs.server.PeerClient;
import stubs.server.StubServer;
import to.talk.jalebi.serverProxy.factory.SingleSessionFactory;

/**
 * Job 13, push: the push registration id reaches the chat server as the session's device address;
 * in the background and idle the session pauses, and a message for the user comes as a push that
 * wakes the session to fetch it.
 */
public class PushTest extends AppTest {

	@Test
	public void pushWakesThePausedSession() throws Exception {
		final AppDriver app = new AppDriver();
		final String pkg = app.application.getPackageName();
		StubServer.pushHook = (address, jid, xml) -> app.application.sendBroadcast(
				new Intent(GCMBaseIntentService.ACTION_RECEIVE).setPackage(pkg).addCategory(pkg));
		app.signInPingPong("alice@chatapp.example", "alice123");
		app.waitFor("the device address", () -> {
			app.runStartedServices();
			return StubServer.deviceAddresses("alice@chatapp.example")
					.equals(List.of(GCMRegistrar.getRegistrationId(app.application)));
		});

		// Screen off: the app is in the background, and its idle session pauses on the second 30 s tick.
		shadowOf(app.application.getSystemService(PowerManager.class)).setIsInteractive(false);
		ScheduledExecutorService sessionExecutor = (ScheduledExecutorService) AppDriver.field(SingleSessionFactory
				.getInstance(null, null).getSessionConnectionManager().connectionStateChanged, "mExecutor");
		AppDriver.fastForward(sessionExecutor, 30);
		Thread.sleep(1000); // the keep-alive ping of that tick gets its pong
		AppDriver.fastForward(sessionExecutor, 30);
		app.waitFor("the session to pause", () -> StubServer.received("chat").stream()
				.anyMatch(r -> r.what().endsWith(" disconnected")));

		PeerClient bob = PeerClient.login("bob@chatapp.example", "bob123");
		String cid = bob.sendMessage("alice@chatapp.example", "wake up");
		app.waitFor("the pushed message to arrive", () -> {
			app.runStartedServices();
			return bob.awaitReceipt("received", cid, 0) != null;
		});
		assertEquals(1, StubServer.received("push").size());

		// The push service drops the registration: the server forgets the address, and does not
		// get it back when the connection is restored.
		app.application.sendBroadcast(new Intent(GCMRegistrar.ACTION_REGISTRATION).setPackage(pkg).addCategory(pkg));
		app.waitFor("the device address to go", () -> {
			app.runStartedServices();
			return StubServer.deviceAddresses("alice@chatapp.example").isEmpty();
		});
		StubServer.dropConnections();
		app.waitFor("the session to resume", () -> StubServer.received("chat").stream()
				.anyMatch(r -> r.what().startsWith("resumed session")));
		Thread.sleep(1000); // a registration sent on the restored connection reaches the server
		assertEquals(List.of(), StubServer.deviceAddresses("alice@chatapp.example"));
	}
}
