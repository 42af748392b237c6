/*
 * Wraps an Android SQLiteDatabase behind IDatabase. Deletes and queries pass their arguments
 * straight through, and query results come back wrapped in a Cursor. Insert, replace and update
 * first copy a string-to-string map into ContentValues, so callers work without Android types.
 * getDatabase hands out the wrapped handle for stores that need the raw SQLite API.
 */
package to.talk.jalebi.store;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import to.talk.jalebi.contracts.store.ICursor;
import to.talk.jalebi.contracts.store.IDatabase;

public class SqlDatabase implements IDatabase {

    private SQLiteDatabase mDatabase;

    public SqlDatabase(SQLiteDatabase database){
        mDatabase = database;
    }

    @Override
    public void delete(String table, String where, String[] args) {
        mDatabase.delete(table, where, args);
    }

    @Override
    public ICursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having,
                        String orderBy) {

        return new Cursor(mDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));

    }

    @Override
    public void insert(String table, Map<String,String> parameters) {
        ContentValues contentValues = convertToContentValues(parameters);
        // The row id that SQLiteDatabase.insert returns is not passed on, so callers cannot tell
        // which row was added.
        mDatabase.insert(table, null, contentValues);
    }

    @Override
    public void replace(String table, Map<String, String> parameters) {
        ContentValues contentValues = convertToContentValues(parameters);
        // SQLite replace is insert-or-replace: a row whose primary or unique key clashes with the
        // new one is removed before the new row goes in.
        mDatabase.replace(table, null, contentValues);
    }

    @Override
    public void update(String table, Map<String, String> parameters, String where, String[] args) {
        ContentValues contentValues = convertToContentValues(parameters);
        mDatabase.update(table, contentValues, where, args);
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    /**
     * Each entry becomes one string column, and map keys are unique, so no column is set twice; an
     * empty map gives empty ContentValues.
     */
    private ContentValues convertToContentValues(Map<String,String> parameters){
        ContentValues contentValues = new ContentValues();
        for(Map.Entry<String,String> entry: parameters.entrySet()){
            contentValues.put(entry.getKey(), entry.getValue());
        }

        return contentValues;
    }
}
