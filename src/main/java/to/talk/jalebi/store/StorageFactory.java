/*
 * Builds each store over the IDatabase and IFileSystem passed in at construction. No store is
 * cached: every getter returns a new instance, so instances share only the underlying database.
 * The message and presence stores receive the raw SQLiteDatabase through getDatabase. The other
 * stores receive the IDatabase wrapper, and the contact info store also receives the file system.
 */
package to.talk.jalebi.store;

import to.talk.jalebi.contracts.store.IAccountStore;
import to.talk.jalebi.contracts.store.IAddressBookStore;
import to.talk.jalebi.contracts.store.IContactInfoStore;
import to.talk.jalebi.contracts.store.IDatabase;
import to.talk.jalebi.contracts.store.IFileSystem;
import to.talk.jalebi.contracts.store.IKeyValueStore;
import to.talk.jalebi.contracts.store.IPresenceStore;
import to.talk.jalebi.contracts.store.IStorageFactory;

public class StorageFactory implements IStorageFactory {

    private IDatabase mDatabase;
    private IFileSystem mFileSystem;

    public StorageFactory(IDatabase database, IFileSystem filesystem){
        mDatabase = database;
        mFileSystem = filesystem;
    }

    @Override
    public SQLMessageStore getMessageStore() {
        // Takes the unwrapped SQLiteDatabase rather than the IDatabase wrapper used by most stores
        // here.
        return new SQLMessageStore(mDatabase.getDatabase());
    }

    @Override
    public IAccountStore getAccountStore() {
        return new SQLAccountStore(mDatabase);
    }

    @Override
    public IKeyValueStore getKeyValueStore() {
        return new SqlKeyValueStore(mDatabase);
    }

    @Override
    public IContactInfoStore getContactInfoStore() {
        return new ContactInfoStore(mFileSystem, mDatabase);
    }

    @Override
    public IAddressBookStore getAddressBookStore() {
        return new SqlAddressBookStore(mDatabase);
    }

    @Override
    public SQLActiveChatManager getActiveChatsManager() {
        return new SQLActiveChatManager(mDatabase);
    }

    @Override
    public SQLMetricStore getMetricStore() {
        return new SQLMetricStore(mDatabase);
    }

    @Override
    public IPresenceStore getPresenceStore() {
        return new PresenceStore(mDatabase.getDatabase());
    }
}
