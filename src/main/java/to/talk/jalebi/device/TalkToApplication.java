/*
 * Bootstraps the app process: onCreate stores the static instance, sets up crash reporting, starts
 * an "Initializer" thread and starts TalkToService. The thread does the following in order: it
 * reads the package version, creates the Device, registers for push and builds an SSL context.
 * Then it creates the server client, network manager, services, session and features, and
 * schedules background tasks. Other code waits for this work through attachCallback. Callbacks are
 * queued under the mCallbacks lock and fired once with onReady or onFailure. After that, the
 * isReady or isFailed flag makes later attachments get their answer at once.
 */
package to.talk.jalebi.device;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import to.talk.R;
import to.talk.jalebi.app.NetworkManager;
import to.talk.jalebi.app.config.AppConfiguration;
import to.talk.jalebi.app.config.IConfiguration;
import to.talk.jalebi.app.features.FeatureFactory;
import to.talk.jalebi.contracts.device.IDevice;
import to.talk.jalebi.contracts.serverProxy.IServerClient;
import to.talk.jalebi.device.push.GCMConfig;
import to.talk.jalebi.device.ui.controllers.FacebookAuthController;
import to.talk.jalebi.serverProxy.client.ServerClient;
import to.talk.jalebi.service.ServiceFactory;
import to.talk.jalebi.utils.DBUtils;
import to.talk.jalebi.utils.PingBack;
import to.talk.jalebi.utils.SSLUtils;
import to.talk.jalebi.utils.Utils;

/**
 * ACRA reads this annotation for notification-mode reports with the listed fields, but only if
 * initErrorReporting calls ACRA.init, which depends on configuration.
 */
@ReportsCrashes(
	formKey = "",
	formUri = "http://www.bugsense.com/api/acra?api_key=YOUR_API_KEY",
	mode = ReportingInteractionMode.NOTIFICATION,
	resDialogText = R.string.crash_dialog_text,
	resNotifTitle = R.string.crash_notif_title,
	resNotifText = R.string.crash_notif_text,
	resNotifTickerText = R.string.crash_notif_ticker_text,
	resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
	resDialogOkToast = R.string.crash_dialog_ok_toast,
	resToastText = R.string.crash_toast_text,
	customReportContent = {
			ReportField.APP_VERSION_CODE,
			ReportField.APP_VERSION_NAME,
			ReportField.STACK_TRACE,
			ReportField.CUSTOM_DATA,
			ReportField.USER_COMMENT,
			ReportField.ANDROID_VERSION,
			ReportField.IS_SILENT,
			ReportField.PHONE_MODEL,
			ReportField.BRAND,
			ReportField.BUILD,
			ReportField.USER_APP_START_DATE,
			ReportField.USER_CRASH_DATE,
			ReportField.DUMPSYS_MEMINFO,
			ReportField.TOTAL_MEM_SIZE,
			ReportField.AVAILABLE_MEM_SIZE,
			ReportField.INITIAL_CONFIGURATION,
			ReportField.CRASH_CONFIGURATION,
			ReportField.SETTINGS_SYSTEM,
			ReportField.SETTINGS_SECURE,
			ReportField.ENVIRONMENT,
			ReportField.DEVICE_FEATURES,
			ReportField.DISPLAY,
			ReportField.DEVICE_ID,
			ReportField.INSTALLATION_ID,
			ReportField.PACKAGE_NAME,
			ReportField.PRODUCT,
			ReportField.RADIOLOG,
			ReportField.LOGCAT,
			ReportField.EVENTSLOG
	}
)

public class TalkToApplication extends Application {
	// Public so TalkToService logs lifecycle events under the same tag.
	public final static String LIFE_CYCLE_TAG = "TalkTo_LifeCycle";

	// Turns the configured update interval from seconds into milliseconds; for example, 3600
	// seconds becomes 3,600,000 ms.
	private static final int MILLI = 1000;
	private final String LOGTAG = "TalkTo_App";
	
	// Stays null until onCreate runs.
	private static TalkToApplication mInstance;

	private static FeatureFactory mFeatureFactory;
	private static ServiceFactory mServiceFactory;
	
	// Holds callbacks attached before init finishes, and doubles as the lock for every change to
	// isReady and isFailed.
	private static final List<Callback> mCallbacks = new ArrayList<Callback>();
	// Volatile so isReady() can read it without taking the lock.
	private static volatile boolean isReady = false;
	private static boolean isFailed = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		
		Utils.logD(LIFE_CYCLE_TAG, getClass().getSimpleName() + " onCreate");

		// Runs before the init thread starts, so a crash during init can be reported when
		// reporting is enabled.
		initErrorReporting();

		// Init runs off the main thread, so services and features may not exist when onCreate
		// returns; callers must use attachCallback or isReady.
		Thread initializerThread = new Thread(
				new Runnable(){
					@Override
					public void run(){
							TalkToApplication.this.init();
					}
				});

			initializerThread.setName("Initializer");
			initializerThread.start();
			
		Intent toStart = new Intent(this, TalkToService.class);
		startService(toStart);
	}
	
	public static TalkToApplication getInstance() {
		return mInstance;
	}

	private void init(){
		long start = System.currentTimeMillis();
		String version = "";
		// If the package lookup fails, the exception is swallowed and the initial value is stored
		// as the version.
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		AppConfiguration.versionNumber = version;

		// The Device must exist before initGCM, which calls Device.getInstance() to pass a stored
		// registration id to the push manager.
		Device.createInstance(this);
		initGCM();

		IDevice device = Device.getInstance();
		SSLContext sslContext = SSLUtils.loadCertAndInitialiseSSLContext(TalkToApplication.this);
		if (sslContext != null) {
			initOthers(start, device, sslContext);
		} else {
			// isReady stays false here; later attachCallback calls get onFailure at once.
			fireInitFailureCallbacks();
		}
	}

	private void initOthers(long start, IDevice device, SSLContext sslContext) {
		IServerClient client = ServerClient.getInstance(device, sslContext);
		NetworkManager.createInstance(client);

		mServiceFactory = new ServiceFactory();
		mServiceFactory.createAndSetupServices(device, client);

		// The session starts only after the services have been set up with this client.
		client.startSession();

		mFeatureFactory = new FeatureFactory();
		mFeatureFactory.setupFeatures(device);

		initBackgroundTasks();

		long end = System.currentTimeMillis();
		Utils.logD(LOGTAG, "init time: " + (end - start));

		// Runs last, so onReady fires only after every step above has returned.
		fireCallbacks();
	}

	private void fireInitFailureCallbacks() {
		// The loop and the flag change share the lock, so attachCallback cannot add a callback
		// between them that would never be called.
		synchronized(mCallbacks) {
			for (Callback cb : mCallbacks) {
				cb.onFailure();
			}
			isFailed = true;
		}
	}
	
	private void updateCheck(){
		final AlarmManager alarmManager = 
				(AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
    	final Intent i = new Intent(getApplicationContext(),
                AlarmBroadcastReceiver.class);
    	// Request code 0 and flags 0 give the same PendingIntent on each call, so the cancel below
    	// removes an alarm set by an earlier call before re-arming.
    	final PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(),
                0, i, 0);
    	alarmManager.cancel(pi);
    	// The RTC alarm fires first at the current time and then about every configured interval;
    	// being inexact lets the system batch it.
    	alarmManager.setInexactRepeating(
    		AlarmManager.RTC,
            System.currentTimeMillis(),
            AppConfiguration.getConfig().getCheckForUpdateInSeconds() * MILLI,
            pi
    	);
    	// Checks right away as well, rather than waiting for the alarm to fire.
    	AlarmBroadcastReceiver.checkForUpdate();
	}

	private void fireCallbacks() {
		synchronized(mCallbacks) {
			for (Callback cb : mCallbacks) {
				cb.onReady();
			}
			isReady = true;
		}
	}
	
	public static boolean isReady(){
		return isReady;
	}
	
	// The callback runs either on the caller's thread, when init has already finished, or later on
	// the Initializer thread; both happen while the lock is held.
	public static void attachCallback(Callback cb) {
		synchronized(mCallbacks) {
			if (isReady) {
				cb.onReady();
			} else if (isFailed) {
				cb.onFailure();
			} else {
				mCallbacks.add(cb);
			}
		}
	}

	// GCM errors are logged and swallowed, so init carries on without push.
	private void initGCM() {
		try {
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			final String regId = GCMRegistrar.getRegistrationId(this);
			if (regId.equals("")) {
				GCMRegistrar.register(this, GCMConfig.SENDER_ID);
			} else {
				Utils.logD(LOGTAG, "Already registered");
				Device.getInstance().getPushManager().setPushAddress(regId);
			}
		} catch (UnsupportedOperationException e) {
			Utils.logW(LOGTAG, "Device does not support GCM");
			Utils.logW(LOGTAG, "unsupported device", e);
		} catch(IllegalStateException e) {
			Utils.logW(LOGTAG, "Manifest not correct for GCM");
		}
	}
	
	// An exception here is logged so that fireCallbacks is still reached, but the steps after the
	// failing one are skipped; for example, a throwing heartbeat task leaves the update check
	// unscheduled.
	private void initBackgroundTasks(){
		try{
			PingBack pingBack = new PingBack();
			pingBack.initSubmitHeartBeatTask();
			FacebookAuthController authActivity = 
					new FacebookAuthController(new DBUtils().getKeyValueStore());
			authActivity.initExtendAccessTokenTask(this);
			updateCheck();
		}catch (Exception e){
			Utils.logE(LOGTAG,e.getMessage());
		}
	}
	
	private void initErrorReporting(){
		IConfiguration config = AppConfiguration.getConfig();
		if (config.errorReportingEnabled()) {
			ACRA.init(this);

			SharedPreferences.Editor editor = ACRA.getACRASharedPreferences().edit();
			// Set to true only when the config hides the comment form, so crashes are then
			// reported without asking the user.
			boolean alwaysAccept = false;
			if(config.hideUserCommentFormOnCrash()){
				alwaysAccept = true;
			}
			editor.putBoolean("acra.alwaysaccept", alwaysAccept);
			editor.commit();
			//adding build date in custom data
			ErrorReporter reportInstance = ErrorReporter.getInstance();
			reportInstance.putCustomData("build_date", "15OCT2012");
		}
	}


	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Utils.logD(LIFE_CYCLE_TAG, getClass().getSimpleName() + " onLowMemory");
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Utils.logD(LIFE_CYCLE_TAG, getClass().getSimpleName() + " onTerminate");
	}

	// An attached callback gets onReady once init completes, or onFailure when the SSL context
	// could not be built.
	public static interface Callback {
		void onReady();

		void onFailure();
	}
}
