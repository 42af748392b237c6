/*
 * Android-backed device singleton. createInstance builds it once from a Context: it opens the
 * writable database, creates the notifier, reads the telephony device id, builds the push manager
 * with that id, samples the current network state and creates the key-value store; getInstance
 * returns null until then. Later changes arrive through networkStateChanged, which updates the
 * cached state and notifies the registered listeners only when the state really differs.
 * Phone-book reading walks the contacts provider and runs a second query per contact that has a
 * phone number.
 */
package to.talk.jalebi.device;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import to.talk.jalebi.app.businessobjects.NetworkState;
import to.talk.jalebi.contracts.device.IDevice;
import to.talk.jalebi.contracts.device.NetworkListener;
import to.talk.jalebi.contracts.store.IDatabase;
import to.talk.jalebi.contracts.store.IFileSystem;
import to.talk.jalebi.contracts.store.IKeyValueStore;
import to.talk.jalebi.device.notification.AppNotifier;
import to.talk.jalebi.device.notification.IAppNotifier;
import to.talk.jalebi.device.push.PushManager;
import to.talk.jalebi.device.store.AndroidKeyValueStore;
import to.talk.jalebi.store.DatabaseHelper;
import to.talk.jalebi.store.FileSystem;
import to.talk.jalebi.store.SqlDatabase;

public class Device extends IDevice {

	/**
	 * Set once by createInstance and returned by getInstance, which gives null before creation.
	 */
	private static Device mDevice;
	private final Context mContext;

	/**
	 * Seeded by initNetworkState and replaced only by networkStateChanged.
	 */
	private NetworkState mNetworkState;
	private String mDeviceId;

	private PushManager mPushManager;
	private SQLiteDatabase mDatabase;

	/**
	 * Wrapped in a synchronized list so add and remove lock it; networkStateChanged takes the same
	 * lock by hand while iterating, which a synchronized list requires.
	 */
	private final List<NetworkListener> mNetworkListeners = Collections
			.synchronizedList(new ArrayList<NetworkListener>());
	private IAppNotifier mAppNotifier;
	private AndroidKeyValueStore mKeyValueStore;

	private Device(Context context) {
		mContext = context;

		DatabaseHelper databaseHelper = new DatabaseHelper(mContext);
		// One writable handle is opened here and shared; getDatabase wraps this same handle in a
		// new SqlDatabase on each call.
		mDatabase = databaseHelper.getWritableDatabase();
		// Skip fsync on writes for speed
		mDatabase.execSQL("PRAGMA synchronous=0");

		mAppNotifier = new AppNotifier(mContext);

		// initDeviceId has to run before PushManager is built, because the push manager receives
		// mDeviceId; in the reverse order it would receive null.
		initDeviceId();
		mPushManager = new PushManager(mDeviceId);
		initNetworkState();

		mKeyValueStore = new AndroidKeyValueStore(context);
	}

	@Override
	public NetworkState getNetworkState() {
		return mNetworkState;
	}

	@Override
	public String getDeviceId() {
		return mDeviceId;
	}

	@Override
	public PushManager getPushManager() {
		return mPushManager;
	}

	@Override
	public IFileSystem getFileSystem() {
		// A new FileSystem wrapper is created on every call.
		return new FileSystem(mContext);
	}

	@Override
	public IAppNotifier getNotifier() {
		return mAppNotifier;
	}

	@Override
	public boolean isAppInBackground() {
		// Starts as true, so a screen that is off, a null or empty process list, or no matching
		// process all report background.
		boolean isInBackground = true;
		PowerManager pm = (PowerManager) mContext
				.getSystemService(Context.POWER_SERVICE);
		if (pm.isScreenOn()) {
			ActivityManager activityManager = (ActivityManager) mContext
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningAppProcessInfo> tasks = activityManager
					.getRunningAppProcesses();
			if (tasks != null && !tasks.isEmpty()) {
				for (RunningAppProcessInfo task : tasks) {
					// A process counts only if it has foreground importance and is named exactly
					// like this package; the first match ends the search.
					if (isAppInForeground(task) && isOurApp(task)) {
						isInBackground = false;
						break;
					}
				}
			}
		}
		return isInBackground;
	}

	private boolean isAppInForeground(RunningAppProcessInfo task) {
		return RunningAppProcessInfo.IMPORTANCE_FOREGROUND == task.importance;
	}

	private boolean isOurApp(RunningAppProcessInfo task) {
		String ourAppPackageName = mContext.getPackageName();
		return task.processName.equals(ourAppPackageName);
	}

	@Override
	public List<PhoneBookContact> getPhoneBookContacts() {
		List<PhoneBookContact> devicePhoneBookContacts = new ArrayList<PhoneBookContact>();

		// Queries every contact with all columns, then keeps only rows whose HAS_PHONE_NUMBER is
		// "1"; each kept row triggers a separate number query in makeContact, so the cost grows
		// with the number of contacts.
		Cursor cursor = mContext.getContentResolver().query(
				Contacts.CONTENT_URI, null, null, null, null);
		// Column indexes are found once, before the loop, and reused for every row.
		int contactIdColumnIndex = cursor.getColumnIndex(Contacts._ID);
		int contactNameColumnIndex = cursor
				.getColumnIndex(Contacts.DISPLAY_NAME);
		int hasPhoneNumberColumnIndex = cursor
				.getColumnIndex(Contacts.HAS_PHONE_NUMBER);

		while (cursor.moveToNext()) {

			String contactId = cursor.getString(contactIdColumnIndex);
			String contactName = cursor.getString(contactNameColumnIndex);

			if (hasAtleastOnePhoneNumber(cursor, hasPhoneNumberColumnIndex)) {
				PhoneBookContact contact = makeContact(contactId, contactName);
				devicePhoneBookContacts.add(contact);
			}
		}
		cursor.close();
		return devicePhoneBookContacts;
	}

	@Override
	public IDatabase getDatabase() {
		// A new wrapper around the shared handle from the constructor on each call.
		return new SqlDatabase(mDatabase);
	}

	@Override
	public IKeyValueStore getNativeKeyValueStore() {
		return mKeyValueStore;
	}

	@Override
	public void addNetworkListener(NetworkListener networkListener) {
		mNetworkListeners.add(networkListener);
	}

	@Override
	public void removeNetworkListener(NetworkListener networkListener) {
		mNetworkListeners.remove(networkListener);
	}

	public static Device getInstance() {
		return mDevice;
	}

	/**
	 * Only the first call creates the instance; a later call with another Context keeps the first
	 * one.
	 */
	public static void createInstance(Context context) {
		if (mDevice == null) {
			mDevice = new Device(context);
		}
	}

	/**
	 * Compares with the cached state, so a repeated Connected followed by Connected notifies
	 * nobody; a switch from Connected to Disconnected updates the cache first and then calls each
	 * listener in the order it was added.
	 */
	public void networkStateChanged(NetworkState newState) {
		NetworkState oldState = mNetworkState;
		if (oldState != newState) {
			mNetworkState = newState;

			// Holding the list's lock also blocks addNetworkListener and removeNetworkListener
			// until every listener has returned.
			synchronized (mNetworkListeners) {
				for (NetworkListener listener : mNetworkListeners) {
					listener.networkStateChanged(mNetworkState);
				}
			}
		}
	}

	private void initNetworkState() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();

		// No active network, or any detailed state other than CONNECTED (CONNECTING, for example),
		// counts as Disconnected.
		if (activeNetworkInfo != null) {
			NetworkInfo.DetailedState networkState = activeNetworkInfo
					.getDetailedState();

			if (networkState.equals(NetworkInfo.DetailedState.CONNECTED)) {
				mNetworkState = NetworkState.Connected;
			} else {
				mNetworkState = NetworkState.Disconnected;
			}
		} else {
			mNetworkState = NetworkState.Disconnected;
		}
	}

	private void initDeviceId() {
		TelephonyManager telephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		mDeviceId = telephonyManager.getDeviceId();
	}

	private boolean hasAtleastOnePhoneNumber(Cursor cursor,
			int hasPhoneNumberColumnIndex) {
		// The provider reports the flag as a string; only "1" keeps the contact, so "0" excludes
		// it.
		return cursor.getString(hasPhoneNumberColumnIndex).equals("1");
	}

	/**
	 * Collects every Phone.NUMBER for one contact, in cursor order, from a query filtered by that
	 * contact's id.
	 */
	private List<String> getPhoneNumbersForContact(String contactId) {
		List<String> contactNumbers = new ArrayList<String>();
		Cursor c = getPhoneNumberCursor(contactId);
		int phoneNumberColumnIndex = c.getColumnIndex(Phone.NUMBER);
		while (c.moveToNext()) {
			contactNumbers.add(c.getString(phoneNumberColumnIndex));
		}
		c.close();
		return contactNumbers;
	}

	private Cursor getPhoneNumberCursor(String contactId) {
		// The contact id is bound to the ? placeholder instead of being joined into the selection
		// text.
		return mContext.getContentResolver().query(Phone.CONTENT_URI, null,
				Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);
	}

	/**
	 * Fetches the numbers first, then builds the scoped id; device id "A1" with contact "42" gives
	 * "A1#42".
	 */
	private PhoneBookContact makeContact(String contactId, String contactName) {
		List<String> contactNumbers = getPhoneNumbersForContact(contactId);
		// Contact ids are scoped to the device: "<deviceId>#<contactId>"
		String fullContactId = mDeviceId + "#" + contactId;
		return new PhoneBookContact(fullContactId,
				contactName, contactNumbers);
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.ANDROID;
	}

}
