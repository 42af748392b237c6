/*
 * Builds the app's feature objects from one ServiceFactory and keeps them in static fields, so
 * every FeatureFactory instance shares the same features. The constructor replaces the service
 * factory. The getters for chat, active chats, recent contacts and contact remover return null
 * until setupFeatures has run. setupFeatures creates the presence and contact removers first so
 * their account listeners are registered early, then the chat feature, which the active-chats and
 * notification features receive as a dependency.
 */
package to.talk.jalebi.app.features;

import to.talk.jalebi.app.config.FeatureConfig;
import to.talk.jalebi.contracts.app.IFeatureConfig;
import to.talk.jalebi.contracts.device.IDevice;
import to.talk.jalebi.contracts.service.IAccountService;
import to.talk.jalebi.contracts.service.IServiceFactory;
import to.talk.jalebi.contracts.store.IStorageFactory;
import to.talk.jalebi.service.ServiceFactory;
import to.talk.jalebi.store.StorageFactory;

public class FeatureFactory {

    private static ContactListMaker mContactListMaker;
    private static ChatFeature mChatFeature;
    private static ActiveChatsFeature mActiveChatsFeature;
    private static MessageNotificationFeature mMessageNotificationFeature;
    private static RecentContactFeature mRecentContactFeature;
    private static IServiceFactory mServiceFactory;
    private static IAccountManagement mAccountManagementFeature;
    private static ContactRemover mContactRemover;
    private static PresenceRemover mPresenceRemover ;
    private static MessageRemover mMessageRemover;

    public FeatureFactory() {

        // Assigns a static field, so creating another factory makes all later service lookups,
        // including a ContactListMaker not yet created, use the new service factory.
        mServiceFactory = new ServiceFactory();
    }

    public void setupFeatures(IDevice device) {

        // The storage factory is built from the device's database and file system anew on each
        // setupFeatures call.
        IStorageFactory storageFactory = new StorageFactory(device.getDatabase(),
                device.getFileSystem());

        mPresenceRemover = new PresenceRemover(mServiceFactory.getAccountService(), 
                mServiceFactory.getPresenceService());
        mPresenceRemover.setup();
        
        mContactRemover = new ContactRemover(mServiceFactory.getAddressBookService(), 
                mServiceFactory.getAccountService());
        mContactRemover.setup();

        // Built before ActiveChatsFeature and MessageNotificationFeature because both take it as a
        // constructor argument; all three share the single ContactListMaker from
        // getContactListMaker.
        mChatFeature = new ChatFeature(mServiceFactory.getMessageService(), getContactListMaker(),
                mServiceFactory.getPresenceService(), mServiceFactory.getAccountService(),
                mServiceFactory.getAddressBookService(), mServiceFactory.getGraphiteService());

        mActiveChatsFeature = new ActiveChatsFeature(mServiceFactory.getMessageService(),
                getContactListMaker(), mServiceFactory.getAccountService(),
                mServiceFactory.getPresenceService(), mServiceFactory.getAddressBookService(),
                storageFactory.getActiveChatsManager(), mChatFeature);

        mMessageNotificationFeature = new MessageNotificationFeature(
                mServiceFactory.getMessageService(), mChatFeature, getContactListMaker());

        mRecentContactFeature = new RecentContactFeature(mServiceFactory,
                storageFactory.getKeyValueStore());
        mRecentContactFeature.setup();
        
        mMessageRemover = new MessageRemover(mServiceFactory.getMessageService(), 
                mServiceFactory.getAddressBookService());
        
    }

    public IAccountManagement getAccountManagementFeature() {
        IFeatureConfig config = FeatureConfig.getInstance();
        IAccountManagement accountManagementFeature;
        // A new instance is built on every call. The static field mAccountManagementFeature is
        // left untouched.
        if (config.isUsingMeta()) {
            // The implementation returned depends on the FeatureConfig instance's isUsingMeta
            // value at the time of the call.
            accountManagementFeature = new AccountManagementWithMeta();
        } else {
            IAccountService accountService = mServiceFactory.getAccountService();
            accountManagementFeature = new SimpleAccountManagement(accountService);
        }
        return accountManagementFeature;
    }

    public ContactListMaker getContactListMaker() {

        // Created on first use and then reused by every caller and every factory instance.
        if (mContactListMaker == null) {
            mContactListMaker = new ContactListMaker(mServiceFactory.getAddressBookService(),
                    mServiceFactory.getPresenceService());
        }
        return mContactListMaker;
    }

    /**
     * Null until setupFeatures has run.
     */
    public ChatFeature getChatFeature() {
        return mChatFeature;
    }

    public ActiveChatsFeature getActiveChatsFeature() {
        return mActiveChatsFeature;
    }

    public RecentContactFeature getRecentContactFeature() {

        return mRecentContactFeature;
    }

    public ContactRemover getContactRemover() {
        return mContactRemover;
    }
}
