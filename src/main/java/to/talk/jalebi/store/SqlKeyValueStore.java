/*
 * Stores string settings in one two-column table whose key column is the primary key. set
 * overwrites through IDatabase.replace, and get reads at most one row. The methods are
 * synchronized per instance, but StorageFactory returns a new instance on each call, so calls on
 * different instances are not serialized. The table from getCreateString must exist before any
 * accessor runs.
 */
package to.talk.jalebi.store;

import java.util.HashMap;
import java.util.Map;

import to.talk.jalebi.contracts.store.ICursor;
import to.talk.jalebi.contracts.store.IDatabase;
import to.talk.jalebi.contracts.store.IKeyValueStore;

public class SqlKeyValueStore implements IKeyValueStore {

    public static final String TABLE_NAME = "KeyValueStore";

    public enum fields {
        KEY,
        VALUE
    }

    private final IDatabase mDatabase;

    public SqlKeyValueStore(IDatabase database) {
        mDatabase = database;
    }

    @Override
    public synchronized void set(String key, String value) {
        Map<String,String> newValues = new HashMap<String, String>();
        newValues.put(fields.KEY.toString(), key);
        newValues.put(fields.VALUE.toString(), value);
        mDatabase.replace(TABLE_NAME, newValues);
    }

    @Override
    public synchronized String get(String key) {
        String[] projections = {fields.VALUE.toString()};
        // Enum toString gives the constant name, so the column names are literally KEY and VALUE.
        String selection = fields.KEY + " = ? ";
        String[] selectionArgs = {key};

        // A missing key yields "" rather than null, which is why DBUtils compares results with
        // equals("").
        String toRet = "";
        ICursor cursor = mDatabase.query(TABLE_NAME, projections, selection, selectionArgs, null, null, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            toRet = cursor.getString(0);
        }
        // The cursor is closed whether or not a row was found.
        cursor.close();

        return toRet;
    }

    @Override
    public synchronized void delete(String key) {
        String whereClause = fields.KEY + " = ?";
        String[] whereClauseArgs = {key};

        mDatabase.delete(TABLE_NAME, whereClause, whereClauseArgs);
    }

    /**
     * Gives "create table KeyValueStore (KEY text not null primary key, VALUE text not null)".
     */
    public static String getCreateString() {
        return String.format(
                "create table %s (%s text not null primary key, %s text not null)",
                TABLE_NAME, fields.KEY, fields.VALUE);
    }
}
