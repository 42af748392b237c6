package to.talk.jalebi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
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

	/** The lifecycle of each activity started here, e.g. to pause one as another screen covers it. */
	public final Map<Activity, ActivityController<?>> controllers = new IdentityHashMap<>();

	public <T extends Activity> T launch(Intent intent, Class<T> activityClass) {
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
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

	/**
	 * Adds a Google account from the Accounts screen's menu, consenting as Google's page would;
	 * returns the Accounts screen it comes back to.
	 */
	public Activity addGoogleAccount(Activity accounts, String accessToken, String code) throws Exception {
		selectMenuItem(accounts, R.id.menu_addAccount);
		Activity add = next();
		add.findViewById(R.id.google).performClick();
		Activity google = next();
		googleConsent(google, accessToken, code);
		returnResult(google, add);
		return next();
	}

	/**
	 * Plays Google in a GoogleAuthActivity's WebView: the redirect with the access token, then
	 * (once the app loads the offline-access page) the one with the authorisation code; waits for
	 * the sign-in to finish the activity.
	 */
	public void googleConsent(final Activity google, String accessToken, String code) throws Exception {
		final android.webkit.WebView view = (android.webkit.WebView) google.findViewById(R.id.webView);
		String redirect = to.talk.jalebi.service.GoogleAuthService.REDIRECT_URI;
		loadPage(view, redirect + "#state=someRandomString&access_token=" + accessToken + "&token_type=Bearer");
		waitFor("the offline-access page", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(view).getLastLoadedUrl().contains("response_type=code");
			}
		});
		loadPage(view, redirect + "?state=anyRandomString&code=" + code);
		waitFor("the Google sign-in to finish", new Callable<Boolean>() {
			public Boolean call() {
				return google.isFinishing();
			}
		});
	}

	/** A WebView loads a page: its client hears the start and the end, as from the real one. */
	public void loadPage(android.webkit.WebView view, String url) {
		shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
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

	/**
	 * Taps an item of the context menu on screen (the one a long press or an avatar tap opened):
	 * the framework hands it to the activity, and a FragmentActivity offers it to each fragment.
	 */
	public void selectContextMenuItem(int itemId) {
		android.app.Dialog menu = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (menu == null || !menu.isShowing()) {
			fail("no context menu is open");
		}
		android.widget.ListView items = findView(menu.getWindow().getDecorView(), android.widget.ListView.class, null);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
				items.performItemClick(items.getChildAt(i), i, i);
				idle();
				return;
			}
		}
		fail("the context menu has no item " + application.getResources().getResourceEntryName(itemId));
	}

	/** The first view of a type under root (and, given an adapter type, a list showing such an adapter). */
	public static <T extends View> T findView(View root, Class<T> type, Class<?> adapterType) {
		if (type.isInstance(root) && (adapterType == null
				|| adapterType.isInstance(((android.widget.AdapterView<?>) root).getAdapter()))) {
			return type.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = findView(((ViewGroup) root).getChildAt(i), type, adapterType);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A list row as text: the texts it shows, joined by ": " (e.g. "Bob Baker: Available"). */
	public static String rowText(View row) {
		if (row.getVisibility() != View.VISIBLE) {
			return "";
		}
		String text = row instanceof TextView ? ((TextView) row).getText().toString() : "";
		for (int i = 0; row instanceof ViewGroup && i < ((ViewGroup) row).getChildCount(); i++) {
			String child = rowText(((ViewGroup) row).getChildAt(i));
			text = text.isEmpty() ? child : child.isEmpty() ? text : text + ": " + child;
		}
		return text;
	}

	/** Waits until a list's adapter gives exactly these rows (as rowText; rows showing no text left out). */
	public void awaitRows(final android.widget.ListView list, String... rows) throws Exception {
		final java.util.List<String> want = java.util.Arrays.asList(rows);
		final java.util.List<String> shown = new java.util.ArrayList<String>();
		try {
			waitFor("the rows " + want, new Callable<Boolean>() {
				public Boolean call() {
					shown.clear();
					for (int i = 0; i < list.getAdapter().getCount(); i++) {
						String row = rowText(list.getAdapter().getView(i, null, list));
						if (!row.isEmpty()) {
							shown.add(row);
						}
					}
					return shown.equals(want);
				}
			});
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + "; shown " + shown);
		}
	}

	/** Waits for the row on screen in a list whose text starts with this (e.g. a name), to click in it. */
	public View row(final android.widget.ListView list, final String start) throws Exception {
		final View[] row = new View[1];
		waitFor("a row " + start, new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; row[0] == null && i < list.getChildCount(); i++) {
					row[0] = rowText(list.getChildAt(i)).startsWith(start) ? list.getChildAt(i) : null;
				}
				return row[0] != null;
			}
		});
		return row[0];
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

	/** Runs the services the app started, as Android does (Robolectric only records them). */
	public void runStartedServices() throws Exception {
		for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null;) {
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		}
	}

	private static final Map<ScheduledThreadPoolExecutor, Long> skipped = new IdentityHashMap<>();

	/**
	 * Lets time pass for one of the app's scheduled executors instead of waiting: each task it holds
	 * that falls due within the skipped time runs now, on this thread, earliest first (a periodic
	 * task reschedules itself, and runs again if that run falls due too). Skipped time adds up over
	 * calls on the same executor.
	 */
	public static synchronized void fastForward(ScheduledExecutorService executor, long seconds) throws Exception {
		// Executors.newSingleThreadScheduledExecutor wraps its pool in field e
		ScheduledThreadPoolExecutor pool = (ScheduledThreadPoolExecutor) (executor instanceof ScheduledThreadPoolExecutor
				? executor : field(executor, "e"));
		long skip = skipped.merge(pool, TimeUnit.SECONDS.toMillis(seconds), Long::sum);
		while (true) {
			RunnableScheduledFuture<?> next = null;
			for (Runnable queued : pool.getQueue()) {
				RunnableScheduledFuture<?> task = (RunnableScheduledFuture<?>) queued;
				if (task.getDelay(TimeUnit.MILLISECONDS) <= skip && (next == null || task.compareTo(next) < 0)) {
					next = task;
				}
			}
			if (next == null || !pool.remove(next)) {
				return;
			}
			next.run();
		}
	}

	/** A private field of the app's (static when owner is a class), e.g. an executor to fast-forward. */
	public static Object field(Object owner, String name) throws Exception {
		for (Class<?> cls = owner instanceof Class ? (Class<?>) owner : owner.getClass(); cls != null; cls = cls.getSuperclass()) {
			for (Field f : cls.getDeclaredFields()) {
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f.get(owner instanceof Class ? null : owner);
				}
			}
		}
		throw new NoSuchFieldException(name);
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
