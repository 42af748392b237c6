package to.talk.jalebi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import android.app.Activity;

import to.talk.jalebi.device.ui.activities.SignInSignUpActivity;
import to.talk.jalebi.device.ui.activities.Startup;

/**
 * Starts the app as its launcher does and prints the screen it reaches (the README's start command).
 */
public class StartTest extends AppTest {

	@Test
	public void freshInstallOpensSignIn() throws Exception {
		AppDriver app = new AppDriver();
		app.launch(Startup.class);
		Activity screen = app.next();
		System.out.println(app.describe(screen));
		assertEquals(SignInSignUpActivity.class, screen.getClass());
	}
}
