/*
 * Table-level database contract: maps of column names to string values feed insert, replace and
 * update, while a selection string with arguments filters delete, update and query. getDatabase
 * exposes the underlying SQLiteDatabase.
 */
package to.talk.jalebi.contracts.store;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

public interface IDatabase {

	void insert(String tableName, Map<String, String> kv);

	void replace(String tableName, Map<String, String> kv);

	void delete(String tableName, String where, String[] whereArgs);

	ICursor query(String tableName, String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String orderBy);

	SQLiteDatabase getDatabase();

	void update(String table, Map<String, String> kv, String where, String[] args);

}
