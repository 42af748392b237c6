/*
 * Persists chat accounts in the "Accounts" table through the IDatabase abstraction, one row per
 * account, keyed jointly by email and chat service type. Reads use a fixed column projection and a
 * cursor walk that maps positions 0 to 6 onto AccountDatabaseEntry constructor arguments. Writes
 * turn an entry into a column-name map and issue a replace. The create-table string must be run
 * before any other method, and its columns must stay in step with the fields enum, the projection
 * and the map conversion.
 */
package to.talk.jalebi.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import to.talk.jalebi.contracts.store.IAccountStore;
import to.talk.jalebi.contracts.store.ICursor;
import to.talk.jalebi.contracts.store.IDatabase;

public class SQLAccountStore implements IAccountStore
{
    public static final String TABLE_NAME = "Accounts";
    private final IDatabase mDatabase;

    public SQLAccountStore(IDatabase db)
    {
        mDatabase = db;
    }

    @Override
    public List<AccountDatabaseEntry> getAllAccounts()
    {
        // processResultCursor relies on this column order: index 0 is Email and index 6 is State.
        // Reordering the array silently shuffles the constructor arguments.
        String[] columns = {
                fields.Email.toString(),
                fields.Password.toString(),
                fields.ChatServiceType.toString(),
                fields.Token.toString(),
                fields.Status.toString(),
                fields.Availability.toString(),
                fields.State.toString()};

        // No selection, grouping or ordering is passed, so every row comes back in no stated
        // order.
        ICursor resultCursor = mDatabase.query(TABLE_NAME, columns, null, null, null, null, null);

        List<AccountDatabaseEntry> entries = new ArrayList<AccountDatabaseEntry>();
        processResultCursor(resultCursor, entries);
        return entries;
    }

    @Override
    public void saveAccount(AccountDatabaseEntry account)
    {
        Map<String, String> values = convertToHashMap(account);
        // Email plus ChatServiceType is the primary key, so the replace targets the single row for
        // that pair.
        mDatabase.replace(TABLE_NAME, values);
    }

    @Override
    public void removeAccount(String email, String type)
    {
        // Builds "Email=? and ChatServiceType=?" and binds both parts of the composite key, so
        // only that one account row matches.
        String where = fields.Email + "=?" + " and " + fields.ChatServiceType + "=?";
        String[] whereArgs = {email, type};
        mDatabase.delete(TABLE_NAME, where, whereArgs);
    }

    @Override
    public int getNumberOfAccounts()
    {
        // Projects all columns only to count the rows. The cursor is closed before the count is
        // returned.
        ICursor resultCursor = mDatabase.query(TABLE_NAME, null, null, null, null, null, null);
        int count = resultCursor.getCount();
        resultCursor.close();
        return count;
    }

    @Override
    public void update(Map<String, String> map, String where, String[] whereArgs)
    {
        // Passes the caller's column map and where clause through unchanged, so callers must use
        // the column names from the fields enum.
        mDatabase.update(TABLE_NAME, map, where, whereArgs);
    }

    public static String getCreateAccountStoreString()
    {
        // All seven columns are text not null, so an entry with any null getter value is rejected
        // by the constraint. The composite primary key (Email, ChatServiceType) lets one email
        // hold one account per service type.
        return String.format("create table %s ( %s text not null, %s text not null, %s text not null," +
                        " %s text not null, %s text not null, %s text not null, %s text not null, primary key(%s,%s))",
                TABLE_NAME, fields.Email, fields.Password, fields.ChatServiceType, fields.Token,
                fields.Status, fields.Availability, fields.State, fields.Email, fields.ChatServiceType);
    }

    /**
     * Consumes the cursor from its current position to the end and then closes it, so callers must
     * not reuse the cursor afterwards.
     */
    private void processResultCursor(ICursor resultCursor, List<AccountDatabaseEntry> entries)
    {
        while(resultCursor.moveToNext())
        {
            AccountDatabaseEntry entry = new AccountDatabaseEntry(
                    resultCursor.getString(0),
                    resultCursor.getString(1),
                    resultCursor.getString(2),
                    resultCursor.getString(3),
                    resultCursor.getString(4),
                    resultCursor.getString(5),
                    resultCursor.getString(6));

            entries.add(entry);
        }

        resultCursor.close();
    }

    private Map<String, String> convertToHashMap(AccountDatabaseEntry account)
    {
        Map<String, String> values = new HashMap<String, String>();
        values.put(fields.Email.toString(), account.getEmail());
        values.put(fields.Password.toString(), account.getPassword());
        values.put(fields.ChatServiceType.toString(), account.getChatServiceType());
        values.put(fields.Token.toString(), account.getToken());
        values.put(fields.Status.toString(), account.getStatus());
        values.put(fields.Availability.toString(), account.getAvailability());
        values.put(fields.State.toString(), account.getState());
        return values;
    }

    /**
     * Each constant's toString doubles as its SQL column name, so renaming a constant renames the
     * column used in every query.
     */
    public static enum fields {
        Email,
        Password,
        ChatServiceType,
        Token,
        Status,
        Availability,
        State;
    }
}
