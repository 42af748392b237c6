package to.talk.jalebi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import to.talk.R;
import to.talk.jalebi.device.ui.activities.Startup;


/**
 * Drives the app as a user would: launches activities, follows the ones they start, and waits
 * for the background threads while the main looper runs.
 */
public class AppDriver {

	public static final long TIMEOUT = 20000;

	public final Application application = RuntimeEnvironment.getApplication();

	public <T extends Activity> T launch(Class<T> activityClass) {
		return launch(new Intent(application, activityClass), activityClass);
	}

	public <T extends Activity> T launch(Intent intent, Class<T> activityClass) {
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/**
	 * Starts the app on a fresh install and signs in with a PingPong account through the sign-in
	 * screens, as a user does; returns the Accounts screen it reaches.
	 */
	public Activity signInPingPong(String user, String password) throws Exception {
		launch(Startup.class);
		Activity signIn = next();
		signIn.findViewById(R.id.pingpong).performClick();
		final Activity setup = next();
		((EditText) setup.findViewById(R.id.username)).setText(user);
		((EditText) setup.findViewById(R.id.password)).setText(password);
		selectMenuItem(setup, R.id.menu_signIn);
		waitFor("the sign-in to finish", new Callable<Boolean>() {
			public Boolean call() {
				return setup.isFinishing();
			}
		});
		returnResult(setup, signIn);
		return next();
	}

	/** Waits for the next activity the app starts, and starts it. */
	public Activity next() throws Exception {
		final Intent[] started = new Intent[1];
		waitFor("an activity to be started", new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(application).getNextStartedActivity();
				return started[0] != null;
			}
		});
		Class<? extends Activity> cls = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
		return launch(started[0], cls);
	}

	/** Delivers the result a finished activity set to the activity that started it. */
	public void returnResult(Activity child, Activity parent) {
		if (!child.isFinishing()) {
			fail(child.getClass().getSimpleName() + " has not finished");
		}
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	/** Selects an item of an activity's options menu, as a tap on the action bar does. */
	public boolean selectMenuItem(Activity activity, int itemId) {
		return shadowOf(activity).clickMenuItem(itemId);
	}

	/** The text of the latest toast, or null. */
	public String latestToast() {
		return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (System.currentTimeMillis() < end) {
			idle();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	/** The screen as text: the activity's name and the text of each visible view. */
	public String describe(Activity activity) {
		StringBuilder text = new StringBuilder("Screen: " + activity.getClass().getSimpleName() + "\n");
		describe(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	private void describe(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append("  [").append(view.getClass().getSimpleName()).append("] ")
					.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), text);
			}
		}
	}
}
