/*
 * Signs in and waits until the roster has a contact, then reads the activity list from the package
 * manager. It builds each activity in turn with one shared intent and checks that each gets a
 * content view. The intent carries every extra the screens read, so each activity finds the extras
 * it expects.
 */
package to.talk.jalebi;

import static org.junit.Assert.assertNotNull;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import to.talk.R;
import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.service.ServiceFactory;

/**
 * Every activity the manifest declares opens and resumes, with its resources, signed in and with
 * the extras its callers give it.
 */
public class ScreensTest extends AppTest {

	@Test
	public void everyActivityOpens() throws Exception {
		final AppDriver app = new AppDriver();
		app.signInPingPong("alice@chatapp.example", "alice123");
		// The roster fills in asynchronously after sign-in, and contacts.get(0) below fails on an
		// empty list, so the wait has to come first.
		app.waitFor("the roster", new Callable<Boolean>() {
			public Boolean call() {
				return !new ServiceFactory().getAddressBookService().getAllContacts().isEmpty();
			}
		});
		List<AddressBookContact> contacts = new ServiceFactory().getAddressBookService().getAllContacts();
		ActivityInfo[] activities = app.application.getPackageManager()
				.getPackageInfo(app.application.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		for (ActivityInfo info : activities) {
			// setClassName with the manifest's class name targets the activity directly.
			Intent intent = new Intent().setClassName(app.application, info.name)
					.putExtra("contact_id", contacts.get(0).getId())
					.putExtra("accountTypeId", R.id.pingpong)
					.putExtra("email", "alice@chatapp.example")
					.putExtra("serviceType", ChatServiceType.pp);
			Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);
			// setup() takes the activity through create, start and resume until it is visible, as
			// the Robolectric controller does.
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			app.idle();
			// The activity's name is the assertion message, so a failure names the screen that had
			// no content view.
			assertNotNull(info.name, activity.findViewById(android.R.id.content));
		}
	}
}
