/*
 * Stores chat messages in the "message" table through Android's SQLiteDatabase, one row per server
 * id (sid). Each row holds the sender and recipient jids, the text, a millisecond timestamp and a
 * receipt type. Writes, reads and deletes all normalise jids with Utils.makeTildaAwareJid, so
 * query arguments match the stored form. Messages come back newest first in pages bounded by a
 * timestamp and a row limit. Receipts update a row in place by sid.
 */
package to.talk.jalebi.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.businessobjects.ChatMessage;
import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.app.businessobjects.Relationship;
import to.talk.jalebi.app.businessobjects.RelationshipId;
import to.talk.jalebi.app.config.AppConfiguration;
import to.talk.jalebi.contracts.protocol.ReceiptType;
import to.talk.jalebi.utils.Utils;

public class SQLMessageStore
{
    private final static String LOGTAG = "Talkto_" + SQLMessageStore.class.getSimpleName();
    /**
     * Read once when the instance is constructed, so later configuration changes do not affect
     * this store.
     */
    boolean mLoggingEnabled = AppConfiguration.getConfig().loggingEnabled();

    private SQLiteDatabase mDatabase;
    /**
     * Shared by the create statement and every query, insert, update and delete here.
     */
    private static String table_name = "message";

    public SQLMessageStore(SQLiteDatabase database)
    {
        mDatabase = database;
    }

    public static String getCreateMessageStoreString()
    {
        // sid is the primary key, so a second message with the same sid takes the first one's row.
        // time is the only nullable column.
        return String.format("create table '%s' ('%s' text not null, '%s' text not null, " +
                        "'%s' text not null, '%s' text primary key not null, '%s' long, '%s' text not null)",
                table_name, fields.msg_to, fields.msg_from,
                fields.message, fields.sid, fields.time, fields.receipt_type);
    }

    public void addMessages(List<ChatMessage> messages)
    {
        for(ChatMessage message : messages)
        {
            // message can be from me to you or you to me :(
            ContentValues contentValues = new ContentValues();
            String fromJid, toJid;
            // For Sender ME the message goes from me to you. For YOU it goes from you to me.
            if(message.getSender().equals(ChatMessage.Sender.ME))
                fromJid = message.getMe();
            else
                fromJid = message.getYou();

            if(message.getSender().equals(ChatMessage.Sender.YOU))
                toJid = message.getMe();
            else
                toJid = message.getYou();

            ChatServiceType serviceType = message.getServiceType();
            fromJid = Utils.makeTildaAwareJid(fromJid, serviceType);
            toJid = Utils.makeTildaAwareJid(toJid, serviceType);

            contentValues.put(fields.msg_to.toString(), toJid);
            contentValues.put(fields.msg_from.toString(), fromJid);
            contentValues.put(fields.message.toString(), message.getMessageText());
            contentValues.put(fields.sid.toString(), message.getSid());
            // Stored as epoch milliseconds from Date.getTime. This is the value
            // getMessagesBeforeTimestamp compares and orders by.
            contentValues.put(fields.time.toString(), message.getTime().getTime());
            contentValues.put(fields.receipt_type.toString(), message.getReceiptType().toString());
            // SQLiteDatabase.replace deletes any row with a conflicting sid before inserting, so
            // re-adding a message overwrites it instead of failing.
            mDatabase.replace(table_name, null, contentValues);
            if(mLoggingEnabled)
                Utils.logV(LOGTAG, "storing message " + message.getMessageText() + " sid " + message.getSid());
        }
    }

    public List<ChatMessage> getMessagesBeforeTimestamp(AddressBookContact contact, Date date, Integer atMost)
    {
        if(mLoggingEnabled)
            Utils.logV(LOGTAG, "date asked for is " + date.getTime());

        // Only the contact's first relationship is used, and get(0) requires the list to hold at
        // least one.
        Relationship relationship = contact.getRelationships().get(0);
        List<ChatMessage> messages = new ArrayList<ChatMessage>();
        String[] columns = getColumns();

        RelationshipId id = relationship.getId();
        String meJid = id.getMe();
        String youJid = id.getYou();
        ChatServiceType serviceType = id.getChatServiceType();
        String me = Utils.makeTildaAwareJid(meJid, serviceType);
        String you = Utils.makeTildaAwareJid(youJid, serviceType);

        // Both to and from must be in {me, you}, which covers both directions of this
        // conversation. Only rows strictly older than the date match.
        String where = fields.msg_to + " IN (?, ?)" + " AND " + fields.msg_from + " IN (?, ?)" + " AND " +
                fields.time + " < ?";

        // The timestamp is bound as the decimal string of its milliseconds, so a Date at 1500 ms
        // binds "1500".
        String[] whereArgs = {me, you, me, you, "" + date.getTime()};
        String orderBy = fields.time + " DESC";
        // Ordering by time DESC with limit atMost returns the atMost newest messages before the
        // date. atMost must be non-null because toString is called on it.
        Cursor cursor = mDatabase.query(table_name, columns,
                where, whereArgs, null, null, orderBy, atMost.toString());

        while(cursor.moveToNext())
        {
            // Column indexes follow getColumns: 2 is the text, 3 the sid, 4 the time and 5 the
            // receipt type, which must be a ReceiptType constant name or valueOf throws. The
            // sender is then set to ME only when the from column, passed through Utils.getJid,
            // equals the relationship's raw me jid.
            ChatMessage message = new ChatMessage(relationship,
                    cursor.getString(2), null, cursor.getString(3),
                    new Date(cursor.getLong(4)), ReceiptType.valueOf(cursor.getString(5)));

            // who is the sender??
            message.setSender((meJid.equals(Utils.getJid(cursor.getString(1)))) ? ChatMessage.Sender.ME : ChatMessage.Sender.YOU);
            messages.add(message);

            if(mLoggingEnabled)
                Utils.logV(LOGTAG, "message " + message.getMessageText() + " has time "
                        + message.getTime().getTime() + " sid " + message.getSid());
        }

        cursor.close();
        return messages;
    }

    public void deleteMessagesForContact(AddressBookContact contact)
    {
        Relationship relationship = contact.getRelationships().get(0);
        RelationshipId contactBlockId = relationship.getId();
        ChatServiceType serviceType = contactBlockId.getChatServiceType();
        String me = Utils.makeTildaAwareJid(contactBlockId.getMe(), serviceType);
        String you = Utils.makeTildaAwareJid(contactBlockId.getYou(), serviceType);

        // Deletes both directions of the first relationship's conversation, matching the jids in
        // the tilda-aware form they are stored in.
        String where = fields.msg_to + " IN (?, ?)" + " AND " + fields.msg_from + " IN (?, ?)";
        String[] whereArgs = {me, you, me, you};
        mDatabase.delete(table_name, where, whereArgs);
    }

    /**
     * sid is the primary key, so at most one row gets the new receipt type. If nothing matches, no
     * row changes.
     */
    public void applyReceipt(String serverId, ReceiptType type)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put(fields.receipt_type.toString(), type.toString());

        String where = fields.sid + " is ?";
        String[] whereArgs = {serverId};
        mDatabase.update(table_name, contentValues, where, whereArgs);
    }

    /**
     * This order fixes the cursor indexes read in getMessagesBeforeTimestamp.
     */
    private String[] getColumns()
    {
        String[] columns = {
                fields.msg_to.toString(),
                fields.msg_from.toString(),
                fields.message.toString(),
                fields.sid.toString(),
                fields.time.toString(),
                fields.receipt_type.toString()
        };

        return columns;
    }

    /**
     * Constant names double as column names in the create statement and in queries.
     */
    public static enum fields
    {
        contact_key, sid, msg_to, msg_from, message, time, receipt_type;
    }
}
