/*
 * Persists address-book contacts in the "ContactBlocks" table as one row per relationship, keyed
 * by account jid and contact jid. The owning contact id is repeated on each row. getAllContacts
 * reads the rows sorted by contact id and groups consecutive rows with the same id into one
 * contact. It names each relationship from the ContactInfoStore table when a matching row exists.
 * Favourite contact ids are kept separately as a semicolon-separated string under the "favourites"
 * key of the key-value table. Public methods synchronize on the instance, so multi-row writes and
 * favourites edits do not interleave.
 */
package to.talk.jalebi.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.app.businessobjects.ContactInfo;
import to.talk.jalebi.app.businessobjects.Relationship;
import to.talk.jalebi.app.businessobjects.RelationshipId;
import to.talk.jalebi.app.businessobjects.SubscriptionStatus;
import to.talk.jalebi.contracts.store.IAddressBookStore;
import to.talk.jalebi.contracts.store.ICursor;
import to.talk.jalebi.contracts.store.IDatabase;
import to.talk.jalebi.utils.Utils;

public class SqlAddressBookStore implements IAddressBookStore
{
    public final static String TABLE_NAME = "ContactBlocks";
    private final IDatabase mDatabase;

    public SqlAddressBookStore(IDatabase writableDatabase)
    {
        mDatabase = writableDatabase;
    }

    @Override
    public synchronized void addContact(AddressBookContact entry)
    {
        // One map is reused for every relationship. All eight keys are overwritten on each pass,
        // so no value carries over between rows.
        Map<String, String> values = new HashMap<String, String>();
        List<Relationship> relationships = entry.getRelationships();

        for(Relationship block : relationships)
        {
            RelationshipId id = block.getId();
            values.put(Column.ContactId.toString(), entry.getId());
            values.put(Column.AccountJid.toString(), id.getMe());
            values.put(Column.ContactJid.toString(), id.getYou());
            values.put(Column.ServiceType.toString(), id.getChatServiceType().toString());
            values.put(Column.SubscriptionStatus.toString(), block.getSubscriptionStatus().toString());
            values.put(Column.Version.toString(), entry.getVersion());
            values.put(Column.Nickname.toString(), block.getNickname());
            values.put(Column.Folders.toString(), Utils.convertToSemiColonSeparatedString(block.getFolders()));
            // The primary key is (AccountJid, ContactJid), so each replace targets the row for
            // that jid pair whatever contact id it held before. Rows for relationships the entry
            // no longer lists are not touched.
            mDatabase.replace(TABLE_NAME, values);
        }
    }

    @Override
    public synchronized void removeContact(String entryId)
    {
        // Deletes every relationship row that carries the contact id.
        String where = Column.ContactId + "=?";
        String[] whereArgs = {entryId};
        mDatabase.delete(TABLE_NAME, where, whereArgs);
    }

    @Override
    public synchronized AddressBookContact getContact(String entryId)
    {
        return null;
    }

    @Override
    public synchronized List<AddressBookContact> getAllContacts()
    {
        // Loaded up front, so each relationship is named by a map lookup rather than a query per
        // row.
        Map<RelationshipId, ContactInfo> contactInfoMap = getInfoForAllContacts();

        String[] columns = {
                Column.ContactId.toString(),
                Column.AccountJid.toString(),
                Column.ContactJid.toString(),
                Column.ServiceType.toString(),
                Column.SubscriptionStatus.toString(),
                Column.Version.toString(),
                Column.Nickname.toString(),
                Column.Folders.toString()};

        // Maps each column name to its index in the projection, so cursor reads go by name rather
        // than by array position.
        Map<String, Integer> columnIndexMap = createColumnIndexMap(columns);

        // Sorting by ContactId ascending puts all rows of one contact next to each other, and the
        // grouping below depends on that.
        ICursor resultCursor = mDatabase.query(TABLE_NAME,
                columns, null, null, null, null, Column.ContactId.toString() + " ASC");

        ArrayList<AddressBookContact> entries = new ArrayList<AddressBookContact>();
        // With no rows, the cursor is closed and an empty list is returned.
        if(resultCursor.getCount() > 0)
        {
            // The first row is read outside the loop to seed id and entry. For example, rows with
            // ids a, a, b yield contact a with two relationships and contact b with one. Each
            // contact's version comes from its first row.
            resultCursor.moveToNext();

            String id = resultCursor.getString(columnIndexMap.get(Column.ContactId.toString()));
            AddressBookContact entry = new AddressBookContact(id,
                    resultCursor.getString(columnIndexMap.get(Column.Version.toString())));
            entries.add(entry);

            entry.addRelationShip(convertToRelationship(resultCursor, columnIndexMap, contactInfoMap));

            while(resultCursor.moveToNext())
            {
                String currentId = resultCursor.getString(columnIndexMap.get(Column.ContactId.toString()));
                // A new contact starts only when the id changes, and because the rows are sorted,
                // each contact is created once.
                if(!id.equals(currentId))
                {
                    id = currentId;
                    entry = new AddressBookContact(id,
                            resultCursor.getString(columnIndexMap.get(Column.Version.toString())));
                    entries.add(entry);
                }

                entry.addRelationShip(convertToRelationship(resultCursor, columnIndexMap, contactInfoMap));
            }
        }

        resultCursor.close();
        return entries;
    }

    private Map<RelationshipId, ContactInfo> getInfoForAllContacts()
    {
        Map<RelationshipId, ContactInfo> map = new HashMap<RelationshipId, ContactInfo>();
        ICursor cursor = mDatabase.query(ContactInfoStore.TABLE_NAME,
                null, null, null, null, null, null);

        // The query projects all columns, so indexes are looked up by name.
        int colAccount = cursor.getColumnIndex(ContactInfoStore.Column.ACCOUNT.toString());
        int colContact = cursor.getColumnIndex(ContactInfoStore.Column.CONTACT.toString());
        int colServiceType = cursor.getColumnIndex(ContactInfoStore.Column.SERVICE_TYPE.toString());
        int colName = cursor.getColumnIndex(ContactInfoStore.Column.NAME.toString());
        int colNumber = cursor.getColumnIndex(ContactInfoStore.Column.NUMBER.toString());

        while(cursor.moveToNext())
        {
            // The stored service type must be a ChatServiceType constant name or valueOf throws.
            RelationshipId id = RelationshipId.getInstance(
                    cursor.getString(colAccount),
                    cursor.getString(colContact),
                    ChatServiceType.valueOf(cursor.getString(colServiceType)));

            // Keyed by RelationshipId, so convertToRelationship finds the info by the same
            // (account, contact, service type) triple through equals and hashCode.
            ContactInfo info = new ContactInfo(id, cursor.getString(colName), cursor.getString(colNumber), null);
            map.put(id, info);
        }

        cursor.close();
        return map;
    }

    private Map<String, Integer> createColumnIndexMap(String[] columns)
    {
        Map<String, Integer> map = new HashMap<String, Integer>();
        for(int i = 0; i < columns.length; i++)
            map.put(columns[i], i);

        return map;
    }

    @Override
    public synchronized List<String> getFavouriteContactIds()
    {
        return Utils.createListFromSemiColonSeparatedString(getFavouritesString());
    }

    @Override
    public synchronized void addToFavourites(String contactId)
    {
        String favouriteString = getFavouritesString();
        // Appends "id;" without checking the current list. For example, "a;" plus b gives "a;b;",
        // and adding a again gives "a;b;a;".
        favouriteString = favouriteString.concat(contactId + ";");
        saveFavouritesString(favouriteString);
    }

    @Override
    public synchronized void removeFromFavourites(String contactId)
    {
        List<String> contactIds = getFavouriteContactIds();
        // Removes every occurrence of the id.
        contactIds.removeAll(Collections.singleton(contactId));
        saveFavouritesString(Utils.convertToSemiColonSeparatedString(contactIds));
    }

    public static String getCreateContactStoreString()
    {
        // The primary key leaves out ServiceType and ContactId, so one jid pair holds one row
        // across all service types and contacts.
        return String.format("create table %s (%s text not null, %s text not null, %s text not null, " +
                        "%s text, %s text, %s text, %s text, %s text, primary key (%s, %s))", TABLE_NAME,
                Column.ContactId, Column.AccountJid, Column.ContactJid, Column.ServiceType,
                Column.SubscriptionStatus, Column.Version, Column.Folders, Column.Nickname, Column.AccountJid, Column.ContactJid);
    }

    private void saveFavouritesString(String favouriteString)
    {
        Map<String, String> values = new HashMap<String, String>();
        // The "favourites" key must match the one read in getFavouritesString.
        values.put(SqlKeyValueStore.fields.KEY.toString(), "favourites");
        values.put(SqlKeyValueStore.fields.VALUE.toString(), favouriteString);
        mDatabase.replace(SqlKeyValueStore.TABLE_NAME, values);
    }

    private String getFavouritesString()
    {
        String[] columns = {SqlKeyValueStore.fields.VALUE.toString()};
        String selection = SqlKeyValueStore.fields.KEY + "=?";
        String[] selectionArgs = {"favourites"};
        ICursor cursor = mDatabase.query(SqlKeyValueStore.TABLE_NAME, columns,
                selection, selectionArgs, null, null, null);

        // Stays empty when no favourites row exists. If several rows match, the last one read
        // wins.
        String valueString = "";
        while(cursor.moveToNext())
            valueString = cursor.getString(0);

        cursor.close();
        return valueString;
    }

    private Relationship convertToRelationship(ICursor resultCursor, Map<String, Integer> columnIndexMap, Map<RelationshipId, ContactInfo> contactInfoMap)
    {
        ChatServiceType serviceType = ChatServiceType.valueOf(resultCursor.getString(columnIndexMap.get(Column.ServiceType.toString())));
        SubscriptionStatus contactStatus = SubscriptionStatus.valueOf(resultCursor.getString(columnIndexMap.get(Column.SubscriptionStatus.toString())));
        String me = resultCursor.getString(columnIndexMap.get(Column.AccountJid.toString()));
        String you = resultCursor.getString(columnIndexMap.get(Column.ContactJid.toString()));
        String nickname = resultCursor.getString(columnIndexMap.get(Column.Nickname.toString()));
        // addContact stores the folders joined with semicolons, and they are split back into a
        // list here.
        List<String> folders = Utils.createListFromSemiColonSeparatedString(resultCursor.getString(columnIndexMap.get(Column.Folders.toString())));

        RelationshipId relationshipId = RelationshipId.getInstance(me, you, serviceType);
        ContactInfo info = contactInfoMap.get(relationshipId);

        Relationship relationship = new Relationship(relationshipId, contactStatus, nickname, folders);
        // The name is set only when ContactInfo exists for this exact triple. Otherwise the
        // Relationship keeps whatever name it was built with.
        if(info != null)
            relationship.setName(info.getName());

        return relationship;
    }

    /**
     * Each constant's toString is the SQL column name used in the create statement and in queries.
     */
    private static enum Column
    {
        ContactId,
        AccountJid,
        ContactJid,
        ServiceType,
        SubscriptionStatus,
        Version,
        Nickname,
        Folders;
    }
}
