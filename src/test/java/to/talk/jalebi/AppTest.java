package to.talk.jalebi;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/**
 * A test of the app in its host, with the stub servers it talks to started for the class and
 * forgotten after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@BeforeClass
	public static void startServers() {
		StubServer.start();
	}

	@AfterClass
	public static void stopServers() {
		StubServer.reset();
	}
}
