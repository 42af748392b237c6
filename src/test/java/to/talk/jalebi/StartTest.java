package to.talk.jalebi;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;

import stubs.server.StubServer;
import to.talk.jalebi.device.ui.activities.SignInSignUpActivity;
import to.talk.jalebi.device.ui.activities.Startup;

/**
 * Starts the app as its launcher does and prints the screen it reaches (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@BeforeClass
	public static void startServers() throws Exception {
		StubServer.start();
	}

	@Test
	public void freshInstallOpensSignIn() throws Exception {
		AppDriver app = new AppDriver();
		app.launch(Startup.class);
		Activity screen = app.next();
		System.out.println(app.describe(screen));
		assertEquals(SignInSignUpActivity.class, screen.getClass());
	}
}
