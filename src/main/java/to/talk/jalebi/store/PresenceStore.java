/*
 * Keeps the latest presence seen for each account and full jid in the "presences" table, reading
 * and writing through a SQLiteDatabase directly. save upserts one row, getPresences rebuilds every
 * row into a Presence object, and clearPresences removes an account's rows stamped before a given
 * time. All three synchronize on the instance.
 */
package to.talk.jalebi.store;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.app.businessobjects.ContactPresenceType;
import to.talk.jalebi.app.businessobjects.Presence;
import to.talk.jalebi.app.businessobjects.RelationshipId;
import to.talk.jalebi.contracts.store.IPresenceStore;

public class PresenceStore implements IPresenceStore {
    private static final String TABLE_NAME = "presences";
    private SQLiteDatabase mDatabase;

    public PresenceStore(SQLiteDatabase database) {
        mDatabase = database;
    }

    public static String getCreateString() {
        // The primary key (ME, FULL_JID) holds one row per account and full jid, so a newer
        // presence for the same full jid replaces the older row; YOU is stored but is not part of
        // the key.
        String table_fmt = "create table %s (%s text not null, %s text not null, %s text not null, %s text not null, %s text not null, %s text, %s long, primary key (%s, %s))";
        return String.format(table_fmt, TABLE_NAME,
                Columns.ME,
                Columns.YOU,
                Columns.SERVICE_TYPE,
                Columns.FULL_JID,
                Columns.PRESENCE_TYPE,
                Columns.STATUS,
                Columns.TIMESTAMP,
                Columns.ME,
                Columns.FULL_JID);
    }

    @Override
    public synchronized void save(Presence presence) {
        RelationshipId id = presence.getRelationshipId();
        ContentValues cv = new ContentValues();
        cv.put(Columns.ME.toString(), id.getMe());
        cv.put(Columns.YOU.toString(), id.getYou());
        cv.put(Columns.SERVICE_TYPE.toString(), id.getChatServiceType().toString());
        cv.put(Columns.FULL_JID.toString(), presence.getFullJid());
        cv.put(Columns.PRESENCE_TYPE.toString(), presence.getPresenceType().toString());
        cv.put(Columns.STATUS.toString(), presence.getStatus());
        cv.put(Columns.TIMESTAMP.toString(), presence.getTimestamp());
        // replace removes any row with the same key and inserts this one.
        mDatabase.replace(TABLE_NAME, null, cv);
    }

    @Override
    public synchronized List<Presence> getPresences() {
        android.database.Cursor cursor = mDatabase.query(TABLE_NAME, null, null, null, null, null, null);

        // Column indexes are looked up once by name, so the loop does not depend on the column
        // order in the create statement.
        int meIndex = cursor.getColumnIndex(Columns.ME.toString());
        int youIndex = cursor.getColumnIndex(Columns.YOU.toString());
        int typeIndex = cursor.getColumnIndex(Columns.SERVICE_TYPE.toString());
        int fullJidIndex = cursor.getColumnIndex(Columns.FULL_JID.toString());
        int presenceTypeIndex = cursor.getColumnIndex(Columns.PRESENCE_TYPE.toString());
        int statusIndex = cursor.getColumnIndex(Columns.STATUS.toString());
        int timestampIndex = cursor.getColumnIndex(Columns.TIMESTAMP.toString());

        List<Presence> result = new ArrayList<Presence>(cursor.getCount());
        while (cursor.moveToNext()) {
            // valueOf throws IllegalArgumentException if a stored service or presence type name
            // does not match an enum constant.
            RelationshipId id = RelationshipId.getInstance(cursor.getString(meIndex),
                    cursor.getString(youIndex),
                    ChatServiceType.valueOf(cursor.getString(typeIndex)));
            Presence presence = new Presence(ContactPresenceType.valueOf(cursor.getString(presenceTypeIndex)), cursor.getString(statusIndex), cursor.getString(fullJidIndex), id, cursor.getLong(timestampIndex));
            result.add(presence);
        }
        cursor.close();
        return result;
    }

    @Override
    public synchronized void clearPresences(String account, long timeOfEvent) {
        // Only the account is bound as a parameter; timeOfEvent is a long joined into the clause.
        // Example: timeOfEvent 1000 deletes that account's rows stamped 999 and keeps those
        // stamped 1000 or later.
        mDatabase.delete(TABLE_NAME, Columns.ME + "=? AND " + Columns.TIMESTAMP + "<" + timeOfEvent, new String[] {account});
    }

    /**
     * Constant names double as column names through toString, so renaming one changes the schema.
     */
    public enum Columns {ME, YOU, SERVICE_TYPE, FULL_JID, PRESENCE_TYPE, STATUS, TIMESTAMP}

}
