/*
 * Buffers metric records in the "Metrics" table as text rows of name, value, timestamp and a
 * "true" or "false" removal flag. Marking and removal are separate steps. Rows added after
 * markAllForRemoval carry "false", so they survive removeMetricsMarkedForRemoval.
 * unmarkAllEntriesForRemoval resets every flag to "false". getAllMetrics returns each row as one
 * "name value timestamp" string.
 */
package to.talk.jalebi.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import to.talk.jalebi.contracts.store.ICursor;
import to.talk.jalebi.contracts.store.IDatabase;

public class SQLMetricStore
{
    public static String TABLE_NAME = "Metrics";
    private final IDatabase mDatabase;

    public SQLMetricStore(IDatabase database)
    {
        mDatabase = database;
    }

    public void markAllForRemoval()
    {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put(fields.markForRemoval.toString(), "true");
        // The flag is stored as the text "true", which is the exact value
        // removeMetricsMarkedForRemoval matches.
        mDatabase.update(TABLE_NAME, values, null, null);
    }

    public void unmarkAllEntriesForRemoval()
    {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put(fields.markForRemoval.toString(), "false");
        mDatabase.update(TABLE_NAME, values, null, null);
    }

    public static String getCreateMetricStoreString()
    {
        return String.format("create table %s ( %s text not null, %s text not null, %s text not null, %s text not null)",
                TABLE_NAME, fields.name.name(), fields.value.name(), fields.timestamp.name(), fields.markForRemoval.name());
    }

    public synchronized void addMetric(String metric, String value, String timestamp)
    {
        Map<String, String> values = new HashMap<String, String>();
        values.put(fields.name.toString(), metric);
        values.put(fields.value.toString(), value);
        values.put(fields.timestamp.toString(), timestamp);
        // New rows start unflagged, so a removal pass already marked does not delete them.
        values.put(fields.markForRemoval.toString(), "false");
        mDatabase.insert(TABLE_NAME, values);
    }

    public synchronized List<String> getAllMetrics()
    {
        List<String> metrics = new ArrayList<String>();
        String[] columns = {
               fields.name.toString(),
               fields.value.toString(),
               fields.timestamp.toString()
        };

        ICursor resultCursor = mDatabase.query(TABLE_NAME, columns, null, null, null, null, null);

        while(resultCursor.moveToNext())
        {
            // One string per row, in the order the unsorted query returns them.
            String metric = convertToMetric(resultCursor);
            metrics.add(metric);
        }

        resultCursor.close();
        return metrics;
    }

    private String convertToMetric(ICursor resultCursor)
    {
        String name = resultCursor.getString(0);
        String value = resultCursor.getString(1);
        String timestamp = resultCursor.getString(2);
        // Joins the three fields with single spaces, so name "login", value "1" and timestamp
        // "1700" give "login 1 1700".
        return name + " " + value + " " + timestamp;
    }

    public synchronized void removeMetricsMarkedForRemoval()
    {
        String where = fields.markForRemoval + "=?";
        // Matches the flag text exactly, so rows holding any other flag text are kept.
        String[] whereArgs = { "true" };
        mDatabase.delete(TABLE_NAME, where, whereArgs);
    }

    public static enum fields {
        name,
        value,
        timestamp,
        markForRemoval;
    }
}
