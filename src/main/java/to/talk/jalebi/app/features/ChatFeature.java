/*
 * Connects a chat screen to the message, presence, address book and account services. The
 * constructor registers three service listeners that turn presence, contact-info and account-state
 * events into calls on per-contact IContactAndAccountStateListener entries. Those entries are
 * keyed by contact id and added and removed by the screen. Chat lifecycle calls (start, left,
 * stop, pause, resume) are passed on to every registered IChatFeatureListener. Messaging calls
 * look up the contact in the message service's address book and hand the work to the message
 * service. Most per-contact lookups treat the contact's first relationship as its channel.
 */
package to.talk.jalebi.app.features;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import to.talk.jalebi.app.businessobjects.Account;
import to.talk.jalebi.app.businessobjects.AccountState;
import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.businessobjects.ChatMessage;
import to.talk.jalebi.app.businessobjects.Presence;
import to.talk.jalebi.app.businessobjects.Relationship;
import to.talk.jalebi.app.businessobjects.RelationshipId;
import to.talk.jalebi.app.config.AppConfiguration;
import to.talk.jalebi.app.instrumentation.IGraphiteService;
import to.talk.jalebi.contracts.service.IAccountService;
import to.talk.jalebi.contracts.service.IAddressBookListener;
import to.talk.jalebi.contracts.service.IAddressBookService;
import to.talk.jalebi.contracts.service.IIndividualAccountListener;
import to.talk.jalebi.contracts.service.IMessageService;
import to.talk.jalebi.contracts.service.IPresenceService;
import to.talk.jalebi.contracts.service.IPresenceServiceListener;
import to.talk.jalebi.contracts.service.IReadableConversationView;
import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.service.AddressBook;
import to.talk.jalebi.utils.ExecutorUtils;
import to.talk.jalebi.utils.Utils;

public class ChatFeature {

    /**
     * Callback for one open contact; the map keeps at most one per contact id, so adding another
     * under the same id replaces the earlier one.
     */
    public interface IContactAndAccountStateListener {

        public void accountStateChanged(AccountState accountState);

        public void contactPresenceUpdated();

        public void contactInfoUpdated();
    }

    // main members
    private IMessageService mMessageService;
    private ContactListMaker mContactListMaker;
    private IPresenceService mPresenceService;
    private IAddressBookService mAddressBookService;
    private IAccountService mAccountService;
    /**
     * Chat-pane lifecycle listeners; as a HashSet, a listener added twice is notified once, and
     * the notification order is not defined.
     */
    private Set<IChatFeatureListener> mListeners;

    private static final String LOGTAG = "Talkto_" + ChatFeature.class.getSimpleName();
    boolean mLoggingEnabled = AppConfiguration.getConfig().loggingEnabled();

    /**
     * Relationship used to send to each contact id, filled lazily by getSelectedChannel and never
     * cleared here, so the first choice stays for the life of this object.
     */
    private Map<String, Relationship> mSelectedChannels;
    /**
     * Contact id to screen listener; the three service listeners below only read it, so events for
     * contacts with no entry are dropped.
     */
    private Map<String, IContactAndAccountStateListener> mContactAndAccountStateListeners;
    private IGraphiteService mGraphiteService;

    /**
     * Maps a presence change back to a contact in two steps, relationship id to relationship
     * through the address book, then relationship to contact through the address book service, and
     * notifies that contact's listener if one is registered; unknown relationship ids are ignored.
     */
    private IPresenceServiceListener mPresenceServiceListener = new IPresenceServiceListener() {

        @Override
        public void presenceUpdated(RelationshipId id, Presence presence) {

            Relationship relationship = mAddressBook.getRelationShip(id);
            if (relationship != null) {
                AddressBookContact addressBookContact = mAddressBookService.getContact(relationship);
                String contactId = addressBookContact.getId();

                if (mContactAndAccountStateListeners.containsKey(contactId)) {
                    mContactAndAccountStateListeners.get(contactId).contactPresenceUpdated();
                }
            }
        }
    };


    /**
     * Passes a contact-info change to the listener registered under that contact's id, if there is
     * one.
     */
    private IAddressBookListener mAddressBookServiceListener = new IAddressBookListener() {

        @Override
        public void contactInfoUpdated(AddressBookContact addressBookContact) {

            String contactId = addressBookContact.getId();
            if (mContactAndAccountStateListeners.containsKey(contactId)) {
                mContactAndAccountStateListeners.get(contactId).contactInfoUpdated();
            }
        }
    };


    /**
     * On an account state change, checks every contact with a registered listener. It rebuilds an
     * account id from each relationship's own user and service type and notifies the contact's
     * listener when that id equals the changed account's credential id.
     */
    private IIndividualAccountListener mAccountServiceListener = new IIndividualAccountListener() {

        @Override
        public void accountStateModified(Account account, AccountState accountState) {

            for (String contactId : mContactAndAccountStateListeners.keySet()) {
                if (mContactAndAccountStateListeners.containsKey(contactId)) {
                    AddressBookContact contact = mAddressBookService.getContact(contactId);
                    for (Relationship relationship : contact.getRelationships() ) {
                        String accountId = Utils
                                .makeAccountId(relationship.getId().getMe(),
                                        relationship.getId().getChatServiceType());
                        if (accountId.equals(account.getCredentials().getId())) {
                            mContactAndAccountStateListeners.get(contactId).accountStateChanged(accountState);
                            // One match is enough, so each listener is told at most once per event
                            // even when several of its relationships belong to the same account.
                            break;
                        }
                    }

                }
            }

        }

    };

    public ChatFeature(IMessageService messageService, ContactListMaker contactListMaker,
            IPresenceService presenceService, IAccountService accountService,
            IAddressBookService addressBookService, IGraphiteService graphiteService){

        // init the services and other members

        this.mGraphiteService = graphiteService;
        this.mMessageService = messageService;
        this.mContactListMaker = contactListMaker;
        this.mPresenceService = presenceService;
        // The address book comes from the message service, not the address book service, and
        // serves most of the per-contact lookups below.
        this.mAddressBook = mMessageService.getAddressBook();
        this.mAccountService = accountService;
        this.mAddressBookService = addressBookService;

        this.mSelectedChannels = new HashMap<String, Relationship>();
        this.mContactAndAccountStateListeners = new HashMap<String, IContactAndAccountStateListener>();
        this.mListeners = new HashSet<IChatFeatureListener>();

        // register our listeners
        mPresenceService.addListener(mPresenceServiceListener);
        mAddressBookService.addAddressBookListener(mAddressBookServiceListener);
        mAccountService.addIndividualAccountsListener(mAccountServiceListener);
    }

    /**
     * Fetches the message service's conversation view for the contact first, then tells every
     * chat-feature listener that the pane was entered.
     */
    public IReadableConversationView startChat(String contactId){

        // ask the message service for data view for this contact-id
        IReadableConversationView dataView = mMessageService.getConversationDataView(contactId);
        // The logged count is the size of the view when fetched, before any population.
        if (mLoggingEnabled) {
            Utils.logV(LOGTAG, "chat started for " + contactId);
            Utils.logV(LOGTAG,
                    "getting dataView for this chat has " + dataView.getAllMessages().size()
                    + " messages, initially");
        }

        //Inform interested listeners
        for (final IChatFeatureListener listener : mListeners) {
            listener.enteredChatPane(contactId);
        }

        return dataView;
    }

    /*
     * Get the dataView and ask the message service to populate it
     */
    public void getDataViewAndPopulate(String contactId, ICallback callback) {

        // ask the message service for data view for this contact-id
        IReadableConversationView dataView = mMessageService.getConversationDataView(contactId);
        if (mLoggingEnabled) {
            Utils.logD(LOGTAG,
                    "getting dataView for this chat has " + dataView.getAllMessages().size()
                            + " messages, initially");
        }

        // When the address book has no such contact, population is skipped and the callback is
        // never invoked.
        AddressBookContact addressBookContact = mAddressBook.getContact(contactId);
        if (addressBookContact != null) {
            mMessageService.populateDataView(addressBookContact, callback);
        }

    }

    public void sendMessage(String contactId, String message){

        if (mLoggingEnabled) {
            Utils.logD(LOGTAG, "sending message \"" + message + "\" for " + contactId);
        }
        // ask the message service to send a message for the currently selected
        // relationship
        Relationship relationship = getSelectedChannel(contactId);
        mMessageService.sendMessage(relationship, message);

        //report the first message sent
        mGraphiteService.reportFirstMessageSent(relationship.getId().getChatServiceType());
    }

    public void readMessage(String contactId, ChatMessage message){

        // mark as read only when the account of the first relationship is connected
        AddressBookContact contact = mAddressBook.getContact(contactId);
        Relationship relationship = contact.getRelationships().get(0);
        String accountId = Utils.makeAccountId(relationship.getId().getMe(), relationship.getId().getChatServiceType());
        Account account = mAccountService.getAccountById(accountId);
        // When that account is offline the call returns quietly and the message stays unread.
        if(account.isConnected()) {
            if(mLoggingEnabled) {
                Utils.logD(LOGTAG, "reading message for " + contactId
                        + " message " + message.getMessageText()
                        + " message sid " + message.getSid()
                        + " message cid " + message.getCid());
            }
            // ask the message service to mark this message as read
            mMessageService.markAsRead(contact, message);
        }
    }

    public void deleteMessage(String contactId, ChatMessage message) {

        if(mLoggingEnabled) {
            Utils.logD(LOGTAG, "deleting message for " + contactId
                    + " message " + message.getMessageText()
                    + " message sid " + message.getSid()
                    + " message cid " + message.getCid());
        }

        // get contact
        AddressBookContact contact = mAddressBook.getContact(contactId);

        // inform message service
        mMessageService.deleteMessage(contact, message);
    }

    /**
     * Only notifies listeners; stopChat also releases the contact's resources in the message
     * service.
     */
    public void leftChat(String contactId) {

        if(mLoggingEnabled) {
            Utils.logD(LOGTAG, "left chatPane for " + contactId);
        }

        //Inform interested listeners
        for (final IChatFeatureListener listener : mListeners) {
            listener.leftChatPane(contactId);
        }
    }

    public void stopChat(String contactId) {
        if(mLoggingEnabled) {
            Utils.logD(LOGTAG, "chat stopped for " + contactId);
        }

        //Inform interested listeners
        for (final IChatFeatureListener listener : mListeners) {
            listener.exitedChatPane(contactId);
        }

        // Listeners hear that the pane was exited before the message service clears the contact's
        // resources.
        AddressBookContact contact = mAddressBook.getContact(contactId);
        // inform message service of the termination
        mMessageService.clearResourceForContact(contact);
    }

    public void chatPaneResumed(String contactId) {

        if(mLoggingEnabled) {
            Utils.logD(LOGTAG, "chatPane resumed with " + contactId);
        }

        //Inform interested listeners
        for (final IChatFeatureListener listener : mListeners) {
            listener.chatPaneResumed(contactId);
        }

    }

    public void chatPanePaused(String contactId) {

        if(mLoggingEnabled) {
            Utils.logD(LOGTAG, "chatPane paused with " + contactId);
        }

        //Inform interested listeners
        for (final IChatFeatureListener listener : mListeners) {
            listener.chatPanePaused(contactId);
        }
    }

    public String getDisplayName(String contactId) {

        AddressBookContact contact = mAddressBook.getContact(contactId);
        // Follows ContactListMaker's rule: nickname, otherwise name, otherwise the remote id.
        return mContactListMaker.resolveDisplayName(contact);
    }


    private Relationship getSelectedChannel(String contactId){

        if( !mSelectedChannels.containsKey(contactId) ){
            AddressBookContact contact = mAddressBook.getContact(contactId);
            mSelectedChannels.put(contactId, contact.getRelationships().get(0));
        }

        return mSelectedChannels.get(contactId);
    }

    public void addListener(IChatFeatureListener listener) {

        this.mListeners.add(listener);
    }

    public void removeListener(IChatFeatureListener listener) {

        this.mListeners.remove(listener);
    }

    public void addContactAndAccountListener(String contactId,
            IContactAndAccountStateListener listener){

        mContactAndAccountStateListeners.put(contactId, listener);
    }

    public void removeContactAndAccountListener(String contactId){

        mContactAndAccountStateListeners.remove(contactId);

    }

    public void requestHistoryUpdate(String contactId, ICallback<Void, Void> callback) {

        // Unlike the other log calls, this one is not gated on mLoggingEnabled.
        Utils.logD(LOGTAG, "requesting history updates for contactId " + contactId);
        AddressBookContact addressBookContact = mAddressBook.getContact(contactId);
        // Asks the message service to widen the contact's data view, passing the callback through
        // unchanged.
        mMessageService.expandDataViewForContact(addressBookContact, callback);
    }

    public Presence getPresence(String contactId) {

        AddressBookContact addressBookContact = mAddressBook.getContact(contactId);
        // Presence is taken from the contact's first relationship only.
        return mPresenceService.getPresence(addressBookContact.getRelationships().get(0).getId());
    }

    // state of the account behind the contact's first relationship;
    // any missing piece is reported as a connection error
    public AccountState getAccountState(String contactId) {
        // Only NullPointerException is caught; an empty relationship list makes get(0) throw
        // IndexOutOfBoundsException out of this method.
        AccountState state = null;
        try {
            AddressBookContact contact = mAddressBookService.getContact(contactId);
            Relationship relationship = contact.getRelationships().get(0);
            String accountId = Utils
                    .makeAccountId(relationship.getId().getMe(), relationship.getId()
                            .getChatServiceType());
            state = mAccountService.getAccountById(accountId).getState();
        } catch (NullPointerException npe) {
            state = AccountState.ConnectionError;
        }
        return state;
    }

    public String getStatus(String contactId) {

        AddressBookContact addressBookContact = mAddressBook.getContact(contactId);
        // Returns the status string of the first relationship's presence.
        return mPresenceService.getPresence(addressBookContact.getRelationships().get(0).getId())
                .getStatus();
    }

    /**
     * Set in the constructor from the message service's address book.
     */
    private AddressBook mAddressBook;

    public void takeAccountOnline(String contactId) {

        AddressBookContact contact = mAddressBookService.getContact(contactId);
        Relationship relationship = contact.getRelationships().get(0);
        String accountId = Utils
                .makeAccountId(relationship.getId().getMe(), relationship.getId()
                        .getChatServiceType());
        final Account account = mAccountService.getAccountById(accountId);

        // Login runs as a task scheduled through ExecutorUtils, not on the calling thread; the
        // account is looked up before scheduling, so the task works with that Account object.
        new ExecutorUtils().scheduleNow(new Runnable() {
            @Override
            public void run() {
                mAccountService.login(account.getCredentials());
            }
        });
    }
}
