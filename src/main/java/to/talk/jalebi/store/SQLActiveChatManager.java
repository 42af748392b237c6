/*
 * Keeps the contacts with active chats as one semicolon-separated string stored under the
 * "active_contacts" key of the key-value table. Each change reads the whole string, edits it and
 * writes it back with replace. The synchronized mutators keep that read-modify-write from
 * interleaving between threads that share an instance.
 */
package to.talk.jalebi.store;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import to.talk.jalebi.contracts.store.ICursor;
import to.talk.jalebi.contracts.store.IDatabase;
import to.talk.jalebi.utils.Utils;

public class SQLActiveChatManager
{
    private final static String LOGTAG = "Talkto_" + SQLActiveChatManager.class.getSimpleName();
    private static final String active_contacts = "active_contacts";
    private final IDatabase mDatabase;

    public SQLActiveChatManager(IDatabase database)
    {
        mDatabase = database;
    }

    public synchronized List<String> getActiveContactIds()
    {
        return Utils.createListFromSemiColonSeparatedString(getActiveContactString());
    }

    public String getActiveContactString()
    {
        String[] columns = { SqlKeyValueStore.fields.VALUE.toString() };
        String selection = SqlKeyValueStore.fields.KEY + "=?";
        // Selects the value column of the key-value row whose key is "active_contacts".
        String[] selectionArgs = { active_contacts };
        ICursor cursor = mDatabase.query(SqlKeyValueStore.TABLE_NAME, columns,
            selection, selectionArgs, null, null, null);

        // Stays empty when the key has no row. If several rows match, the last one read wins.
        String valueString = "";
        while(cursor.moveToNext())
            valueString = cursor.getString(0);

        cursor.close();
        return valueString;
    }

    public synchronized void addToActiveChats(String contactId)
    {
        Utils.logD(LOGTAG, "saving to db " + contactId);
        String activeChatsString = getActiveContactString();
        Utils.logD(LOGTAG, "active contacts string is " + activeChatsString);
        List<String> contactIdList = Utils.createListFromSemiColonSeparatedString(activeChatsString);
        // Skips the write when the id is already listed, which keeps each id in at most once.
        // Otherwise it appends "id;", so "a;" plus b becomes "a;b;".
        if(!contactIdList.contains(contactId))
        {
            activeChatsString = activeChatsString.concat(contactId + ";");
            saveActiveChatsString(activeChatsString);
        }
    }

    public synchronized void removeFromActiveChats(String contactId)
    {
        Utils.logD(LOGTAG, "removing from db " + contactId);
        List<String> contactIds = getActiveContactIds();
        // List.remove drops only the first matching id. The remaining ids are re-joined and saved
        // in place of the old string.
        contactIds.remove(contactId);
        saveActiveChatsString(Utils.convertToSemiColonSeparatedString(contactIds));
    }

    private void saveActiveChatsString(String activeChatsString)
    {
        Map<String, String> values = new HashMap<String, String>();
        values.put(SqlKeyValueStore.fields.KEY.toString(), active_contacts);
        values.put(SqlKeyValueStore.fields.VALUE.toString(), activeChatsString);
        mDatabase.replace(SqlKeyValueStore.TABLE_NAME, values);
    }
}
