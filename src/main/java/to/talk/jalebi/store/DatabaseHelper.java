/*
 * Creates and migrates the app's SQLite database "pwdb.sqlite" for Android's SQLiteOpenHelper,
 * which calls onCreate for a fresh database and onUpgrade when the stored version is below the
 * configured one. onCreate asks each store class for its create statement and runs all seven.
 * onUpgrade runs version-gated steps in ascending order; the version-86 step captures metrics and
 * account credentials, drops and recreates the tables, then writes the captured data back through
 * the store classes.
 */
package to.talk.jalebi.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import to.talk.jalebi.app.businessobjects.AccountState;
import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.app.config.AppConfiguration;
import to.talk.jalebi.contracts.store.IAccountStore;
import to.talk.jalebi.contracts.store.IKeyValueStore;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final int mDatabaseVersion = AppConfiguration.databaseVersion;
    private static final String mDatabaseName = "pwdb.sqlite";

    public DatabaseHelper(Context context) {
        // The version comes from AppConfiguration, so raising it there is what makes existing
        // installs go through onUpgrade.
        super(context, mDatabaseName, null, mDatabaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String msgTableCreateStmt = SQLMessageStore.getCreateMessageStoreString();
        String accountsTableCreateStmt = SQLAccountStore.getCreateAccountStoreString();
        String contactTableCreateStmt = SqlAddressBookStore.getCreateContactStoreString();
        String metricsTableCreateStmt = SqlKeyValueStore.getCreateString();
        String contactInfoCreateString = ContactInfoStore.getCreateTableString();
        String presenceCreateString = PresenceStore.getCreateString();
        String metricStoreCreateString = SQLMetricStore.getCreateMetricStoreString();
        db.execSQL(contactTableCreateStmt);
        db.execSQL(msgTableCreateStmt);
        db.execSQL(accountsTableCreateStmt);
        db.execSQL(metricsTableCreateStmt);
        db.execSQL(contactInfoCreateString);
        db.execSQL(presenceCreateString);
        db.execSQL(metricStoreCreateString);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //version ranges are checked so that upgrades skipping versions still apply every step.
        if (newVersion >= 49 && oldVersion < 49) {
            // Existing rows get the new column filled with the given default; then account rows
            // whose Domain equals the listed value are deleted.
            db.execSQL("ALTER TABLE 'Accounts' ADD COLUMN 'PWToken' NOT NULL DEFAULT 'randomValue'");
            db.execSQL("DELETE FROM 'Accounts' WHERE Domain='chat.facebook.com'");
        }
        if (newVersion >= 54 && oldVersion < 54) {
            db.execSQL("DROP TABLE IF EXISTS VcardStore");
        }
        if(oldVersion < 86 && newVersion >= 86) {
            //store metrics
            String metricColumns[] = {"Key","Value"};
            // These reads must come before the DROP statements below, since the dropped tables
            // take their data with them.
            android.database.Cursor metricCursor = db.query("KeyValueStore", metricColumns, null, null, null, null, null, null);
            Map<String, String> metricMap = new HashMap<String, String>();
            while (metricCursor.moveToNext()) {
                String key = metricCursor.getString(0);
                // Only keys with the "Metrics:" prefix survive the migration; other key-value rows
                // are discarded.
                if (key.startsWith("Metrics:")) {
                    String value = metricCursor.getString(1);
                    metricMap.put(key, value);
                }
            }
            metricCursor.close();

            //store account data for use later
            String accountKVColumns[] = {"Id", "Password"};
            // Only Id and Password are carried over; the other account columns are rebuilt from
            // fixed values below.
            android.database.Cursor accountKVCursor = db.query("Accounts", accountKVColumns, null, null, null, null, null, null);
            Map<String, String> accounts = new HashMap<String, String>();
            while (accountKVCursor.moveToNext()) {
                String id = accountKVCursor.getString(0);
                String password = accountKVCursor.getString(1);
                accounts.put(id, password);
            }
            accountKVCursor.close();

            //drop tables and recreate them
            db.execSQL("DROP TABLE IF EXISTS RosterStore");
            db.execSQL("DROP TABLE IF EXISTS VCardStore");
            db.execSQL("DROP TABLE IF EXISTS SessionStore");
            db.execSQL("DROP TABLE IF EXISTS Messages");
            db.execSQL("DROP TABLE IF EXISTS KeyValueStore");
            db.execSQL("DROP TABLE IF EXISTS Accounts");
            db.execSQL("DROP TABLE IF EXISTS Metrics");
            db.execSQL("DROP TABLE IF EXISTS ImgStore");

            // Same statements as onCreate, so the recreated tables match those of a fresh install.
            String msgTableCreateStmt = SQLMessageStore.getCreateMessageStoreString();
            String accountsTableCreateStmt = SQLAccountStore.getCreateAccountStoreString();
            String contactTableCreateStmt = SqlAddressBookStore.getCreateContactStoreString();
            String metricsTableCreateStmt = SqlKeyValueStore.getCreateString();
            String contactInfoCreateString = ContactInfoStore.getCreateTableString();
            String presenceCreateString = PresenceStore.getCreateString();
            String metricStoreCreateString = SQLMetricStore.getCreateMetricStoreString();
            db.execSQL(contactTableCreateStmt);
            db.execSQL(msgTableCreateStmt);
            db.execSQL(accountsTableCreateStmt);
            db.execSQL(metricsTableCreateStmt);
            db.execSQL(contactInfoCreateString);
            db.execSQL(presenceCreateString);
            db.execSQL(metricStoreCreateString);

            //put metric data back
            IKeyValueStore keyValueStore = new SqlKeyValueStore(new SqlDatabase(db));
            Iterator<Map.Entry<String, String>> entries = metricMap.entrySet().iterator();
            while(entries.hasNext()) {
                Map.Entry<String, String> entry = entries.next();
                keyValueStore.set(entry.getKey(), entry.getValue());
            }

            //put account data back, converting the old "TYPE|name|email" ids

            IAccountStore quickAccountStore = new SQLAccountStore(new SqlDatabase(db));
            Map<String, ChatServiceType> accountMap = new HashMap<String, ChatServiceType>(){{
                put("PINGPONG", ChatServiceType.pp);
                put("GOOGLE", ChatServiceType.gt);
                put("FACEBOOK", ChatServiceType.fb);
            }};

            entries = accounts.entrySet().iterator();
            while(entries.hasNext()) {
                Map.Entry<String, String> entry = entries.next();
                // The pipe is escaped because split takes a regular expression. Example:
                // "FACEBOOK|Ann Lee|ann.lee" gives service "FACEBOOK", name "Ann Lee", email
                // "ann.lee"; each stored id needs three parts and a prefix present in accountMap.
                String accountNameComponent[] = entry.getKey().split("\\|");
                String serviceType = accountNameComponent[0];
                String name = accountNameComponent[1];
                String email = accountNameComponent[2];
                String pass = entry.getValue();
                ChatServiceType type = accountMap.get(serviceType);
                // Each account is saved with token "arbit", empty status, availability "AVAILABLE"
                // and state "Offline".
                quickAccountStore.saveAccount(new AccountDatabaseEntry(email,pass,type.toString(),"arbit", "", "AVAILABLE", "Offline"));
                // For fb accounts only, the name from the old id is kept in the key-value store
                // under "user_real_name_" plus the email, e.g. "user_real_name_ann.lee".
                if(type.equals(ChatServiceType.fb)) {
                    keyValueStore.set("user_real_name_"+email, name);
                }
            }
        }
        if(oldVersion < 91 && newVersion >= 91){
            setAllGoogleAccountsToConnectionErrorState(db);
        }
    }

    /**
     * Sets the State column to ConnectionError for every account whose ChatServiceType column
     * equals gt, then stores "firstRunOnUpgradeTo91" as "true" in the key-value store, all through
     * the store classes over the database being upgraded.
     */
    private void setAllGoogleAccountsToConnectionErrorState(SQLiteDatabase db){
        SqlDatabase sqlDb = new SqlDatabase(db);
        SQLAccountStore accountStore = new SQLAccountStore(sqlDb);

        Map<String,String> fieldsToChange = new HashMap<String, String>() {{
            put(SQLAccountStore.fields.State.toString(), AccountState.ConnectionError.toString());
        }};

        String whereArg = SQLAccountStore.fields.ChatServiceType + "=?";
        String[] args = new String[]{ChatServiceType.gt.toString()};

        accountStore.update(fieldsToChange, whereArg, args);
        SqlKeyValueStore kvStore = new SqlKeyValueStore(sqlDb);
        kvStore.set("firstRunOnUpgradeTo91","true");
    }
}
