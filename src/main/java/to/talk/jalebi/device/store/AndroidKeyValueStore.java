/*
 * Stores the app's string key-value pairs in a private SharedPreferences file. On construction, a
 * migration reads the stored schema version, wipes every entry when moving from below 91 to 91 or
 * above, and then writes the current version, so the wipe runs once per upgrade. set commits
 * synchronously and reports a failed commit, with its key, to the crash reporter. delete commits
 * or applies depending on the API level, and missing keys read as an empty string.
 */
package to.talk.jalebi.device.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.acra.ErrorReporter;

import to.talk.jalebi.app.config.AppConfiguration;
import to.talk.jalebi.contracts.store.IKeyValueStore;
import to.talk.jalebi.utils.Utils;

public class AndroidKeyValueStore implements IKeyValueStore {
    private static final String LOGTAG = "TALKTO_AndroidKeyValueStore";
    private static final String PREFS_NAME = "TalktoKVS";

    /**
     * Key used for db versioning, used for migration.
     */
    private static final String KEY_VERSION = "DB_Ver";

    private SharedPreferences mSharedPrefs;

    public AndroidKeyValueStore(Context context) {
        mSharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        migrateStore();
    }

    // store a single value, reporting failed commits
    @Override
    public void set(String key, String value) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString(key, value);
        // commit blocks until the write finishes and returns whether it succeeded, which makes the
        // failure report possible; apply returns nothing.
        boolean commitSuccess = editor.commit();
        if (!commitSuccess) {
            ErrorReporter.getInstance().putCustomData("talkto_shared_pref_commit_failed", key);
        }
    }

    @Override
    public String get(String key) {
        // A missing key returns "" instead of null, so callers cannot tell an absent key from a
        // stored empty value.
        return mSharedPrefs.getString(key, "");
    }

    @Override
    public void delete(String key) {
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.remove(key);

        // edit.apply introduced in API 9.
        if(Build.VERSION.SDK_INT < 9) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    private void onUpdate(int oldVersionInt, int newVersionInt) {
        // Example: a stored version of 90 with a current version of 91 clears everything, while 91
        // to 92 keeps every entry. The version key is wiped too, but migrateStore writes it again
        // afterwards.
        if(oldVersionInt < 91 && newVersionInt >= 91) {
            // clear old rows
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.clear();
            editor.commit();
        }
    }

    private int getOldVersion() {
        String oldVersion = get(KEY_VERSION);
        // A missing version key reads as 0, so any store without one takes the clearing path when
        // the current version is 91 or higher.
        return oldVersion.length() > 0 ? Integer.parseInt(oldVersion) : 0;
    }

    // migrate the key value store if required
    private void migrateStore() {
        int oldVersion = getOldVersion();
        int newVersion = AppConfiguration.databaseVersion;

        Utils.logD(LOGTAG, "old version: " + oldVersion + " new version:" + newVersion);

        // The clearing must run before the version is written, or the wipe would erase the new
        // version and repeat on the next launch.
        onUpdate(oldVersion, newVersion);
        // once this is done, update the version.
        set(KEY_VERSION, String.valueOf(newVersion));
    }
}
