package to.talk.jalebi;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.annotation.Config;

import android.app.Activity;

import stubs.server.StubServer;
import to.talk.jalebi.app.businessobjects.Account;
import to.talk.jalebi.app.businessobjects.AccountState;
import to.talk.jalebi.contracts.store.IKeyValueStore;
import to.talk.jalebi.device.TalkToApplication;
import to.talk.jalebi.device.store.AndroidKeyValueStore;
import to.talk.jalebi.device.ui.activities.HomeActivity;
import to.talk.jalebi.device.ui.activities.Startup;
import to.talk.jalebi.service.ServiceFactory;
import to.talk.jalebi.serverProxy.stream.ConnectedStreams;
import to.talk.jalebi.store.AccountDatabaseEntry;
import to.talk.jalebi.store.DatabaseHelper;
import to.talk.jalebi.store.SQLAccountStore;
import to.talk.jalebi.store.SqlDatabase;

/**
 * Jobs 1 and 12: a start of the app after alice signed in on an earlier one opens Home, and the
 * account logs in again by itself, although the server has since forgotten the old session.
 */
@Config(application = RestartLoginTest.StartedAgain.class)
public class RestartLoginTest extends AppTest {

	/** The app as it starts again: its database and preferences hold what alice's sign-in left there. */
	public static class StartedAgain extends TalkToApplication {
		@Override
		public void onCreate() {
			DatabaseHelper database = new DatabaseHelper(this);
			new SQLAccountStore(new SqlDatabase(database.getWritableDatabase())).saveAccount(new AccountDatabaseEntry(
					"alice@chatapp.example", "alice123", "pp", "old-pw-token", "At lunch", "AVAILABLE", "Online"));
			database.close();
			IKeyValueStore preferences = new AndroidKeyValueStore(this);
			preferences.set("ServerProxy_SessionId", "ended-session");
			preferences.set(ConnectedStreams.DBKEY_CONNECTED_STREAMS, "alice@chatapp.example~pp;");
			super.onCreate();
		}
	}

	@Test
	public void storedAccountLogsInAgain() throws Exception {
		AppDriver app = new AppDriver();
		app.launch(Startup.class);
		Activity home = app.next();
		assertEquals(HomeActivity.class, home.getClass());
		final Account alice = new ServiceFactory().getAccountService().getAccountList().get(0);
		app.waitFor("alice to be logged in again", new Callable<Boolean>() {
			public Boolean call() {
				return StubServer.isOnline("alice@chatapp.example") && alice.getState() == AccountState.Online;
			}
		});
	}
}
