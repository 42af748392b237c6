/*
 * Tracks which contacts have an active chat, keeps their ids in SQLActiveChatManager, and tells
 * registered Listeners through activeChatsRefreshed when that list or anything shown in it may
 * have changed. The constructor hooks four inner listeners into the chat feature, address book,
 * presence and message services, then restores the persisted ids. Events call markChatActive or
 * markChatInactive, which update the message service's active set at once and the database later
 * on the DB executor. getAllActiveChats rebuilds the visible list from the message service on
 * demand.
 */
package to.talk.jalebi.app.features;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import to.talk.jalebi.app.businessobjects.Account;
import to.talk.jalebi.app.businessobjects.ActiveChatItem;
import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.businessobjects.ChatMessage;
import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.app.businessobjects.Presence;
import to.talk.jalebi.app.businessobjects.Receipt;
import to.talk.jalebi.app.businessobjects.RelationshipId;
import to.talk.jalebi.contracts.service.IAccountService;
import to.talk.jalebi.contracts.service.IAddressBookListener;
import to.talk.jalebi.contracts.service.IAddressBookService;
import to.talk.jalebi.contracts.service.IChatMessageListener;
import to.talk.jalebi.contracts.service.IMessageService;
import to.talk.jalebi.contracts.service.IPresenceService;
import to.talk.jalebi.contracts.service.IPresenceServiceListener;
import to.talk.jalebi.contracts.service.IReadableConversationView;
import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.service.AddressBook;
import to.talk.jalebi.store.SQLActiveChatManager;
import to.talk.jalebi.utils.ExecutorUtils;

/**
 * Keeps track of the active chats, persists them and notifies listeners when they change.
 */
public class ActiveChatsFeature {

    private static final String LOGTAG = "ChatApp_" + ActiveChatsFeature.class.getSimpleName();
    private IMessageService mMessageService;
    private IAddressBookService mAddressBookService;
    private ContactListMaker mContactListMaker;
    private IAccountService mAccountService;
    private IPresenceService mPresenceService;
    private ChatFeature mChatFeature;
    /**
     * A set, so a listener added twice is kept and notified once; add, remove and notify all lock
     * on this object.
     */
    private Set<Listener> mListeners;
    private SQLActiveChatManager mActiveChatsStorageManager;

    public ActiveChatsFeature(
            IMessageService messageService,
            ContactListMaker contactListMaker,
            IAccountService accountService,
            IPresenceService presenceService,
            IAddressBookService addressBookService,
            SQLActiveChatManager activeChatsManager,
            ChatFeature chatFeature) {
        mMessageService = messageService;
        mAddressBookService = addressBookService;
        mContactListMaker = contactListMaker;
        mAccountService = accountService;
        mPresenceService = presenceService;
        mChatFeature = chatFeature;
        // Must be set before the restore loop below, which looks contacts up in it.
        mAddressBook = mMessageService.getAddressBook();
        mListeners = new HashSet<Listener>();
        mActiveChatsStorageManager = activeChatsManager;
        // The inner listener fields are initialized before this constructor body runs, even though
        // they are declared below it, so they are ready when registered here.
        mChatFeature.addListener(mChatFeatureListener);
        mAddressBookService.addAddressBookListener(mAddressBookListener);
        mPresenceService.addListener(mPresenceServiceListener);
        mMessageService.addChatMessageListener(mChatMessageListener);
        // Restores chats saved by saveToDB. Each stored id whose contact is in the address book is
        // marked active directly in the message service, skipping markChatActive so the id is not
        // written back. Its messages are then loaded, with a refresh once they arrive. Ids with no
        // contact are skipped and stay in storage.
        final List<String> activeContactIds = mActiveChatsStorageManager.getActiveContactIds();
        for (final String contactId : activeContactIds) {
            AddressBookContact contact = mAddressBook.getContact(contactId);
            if (contact != null) {
                mMessageService.markAsActive(contactId);
                mMessageService.populateDataView(contact, new ICallback<List<ChatMessage>, Void>() {
                    @Override
                    public void success(List<ChatMessage> messages) {
                        notifyListeners();
                    }
                });
            }
        }
    }

    private IChatMessageListener mChatMessageListener = new IChatMessageListener() {
        // A message from a known contact makes its chat active and loads the conversation from
        // that message's time, refreshing when loading finishes. The refresh at the end fires
        // straight away for every message, so listeners can get two refreshes for one message; a
        // message from an unknown contact still triggers one.
        @Override
        public void messageReceived(ChatMessage message, boolean isReflected) {
            AddressBookContact contact = mAddressBook.getContact(message.getRelationship());
            if (contact != null) {
                markChatActive(mMessageService.getConversationDataView(contact.getId()));
                mMessageService.populateDataView(contact, message.getTime(), new ICallback<List<ChatMessage>, Void>() {
                    @Override
                    public void success(List<ChatMessage> messages) {
                        notifyListeners();
                    }
                });
            }
            notifyListeners();
        }

        @Override
        public void messageSent(ChatMessage message) {
            notifyListeners();
        }

        @Override
        public void messageListUpdatedFromHistory(AddressBookContact contact) {
            notifyListeners();
        }

        @Override
        public void conversationRemoved(AddressBookContact contact) {
            // Marks the chat inactive, which also deletes its stored id, only when the removed
            // contact is in the active set; other contacts are untouched.
            List<String> activeContacts = mMessageService.getAllActiveContactIds();
            for (String contactId : activeContacts) {
                if (contactId.equals(contact.getId())) {
                    markChatInactive(mMessageService.getConversationDataView(contact.getId()));
                }
            }
            notifyListeners();
        }

        @Override
        public void receiptAdded(Receipt receipt) {
            notifyListeners();
        }
    };
    private IChatFeatureListener mChatFeatureListener = new IChatFeatureListener() {
        @Override
        public void enteredChatPane(String contactId) {
            // Opening a chat pane activates the chat; markChatActive skips the work when the chat
            // is already active, so re-entering causes no second write.
            markChatActive(mMessageService.getConversationDataView(contactId));
        }

        @Override
        public void exitedChatPane(String contactId) {
            // The view returned by clearConversationView goes to markChatInactive, which does
            // nothing when it is null or already inactive.
            IReadableConversationView conversationView = mMessageService
                    .clearConversationView(contactId);
            markChatInactive(conversationView);
        }
    };
    private AddressBook mAddressBook;
    private IPresenceServiceListener mPresenceServiceListener = new IPresenceServiceListener() {
        @Override
        public void presenceUpdated(RelationshipId relationshipId, Presence presence) {
            notifyListeners();
        }
    };
    /**
     * Every address book change only triggers a refresh, since getAllActiveChats looks contacts up
     * again each time it is called.
     */
    private IAddressBookListener mAddressBookListener = new IAddressBookListener() {
        @Override
        public void contactRemoved(AddressBookContact contact) {
            notifyListeners();
        }

        @Override
        public void contactUpdated(AddressBookContact oldContact, AddressBookContact newContact) {
            notifyListeners();
        }

        @Override
        public void favouriteListUpdated(List<String> contactIds) {
            notifyListeners();
        }

        @Override
        public void contactInfoUpdated(AddressBookContact contact) {
            notifyListeners();
        }

        @Override
        public void allContactsAvailable(String channel) {
            // Once a channel's contacts are all loaded, each active chat that has a last message
            // fetches the history after that message; chats with no messages are skipped.
            List<String> activeContactIds = mMessageService.getAllActiveContactIds();
            for (String contactId : activeContactIds) {
                AddressBookContact contact = mAddressBook.getContact(contactId);
                if (contact != null) {
                    ChatMessage lastMessage = mMessageService
                            .getConversationDataView(contactId).getLastMessage();
                    if (lastMessage != null) {
                        mMessageService.fetchHistoryAfterMessage(contact, lastMessage);
                    }
                }
            }
            Account account = mAccountService.getAccountById(channel);
            // Only for accounts whose chat service type is pp are the contacts with unread chats
            // looked up. Each contact returned is made active and its conversation loaded, with a
            // refresh after each load and another after the loop. A failure is ignored, leaving
            // the active set as it was.
            if (account.getCredentials().getChatServiceType().equals(ChatServiceType.pp)) {
                ICallback<List<AddressBookContact>, Void> callback =
                        new ICallback<List<AddressBookContact>, Void>() {
                            @Override
                            public void success(List<AddressBookContact> result) {
                                for (AddressBookContact contact : result) {
                                    if (contact != null) {
                                        markChatActive(mMessageService.getConversationDataView(contact
                                                .getId()));
                                        mMessageService.populateDataView(contact,
                                                new ICallback<List<ChatMessage>, Void>() {
                                                    @Override
                                                    public void success(List<ChatMessage> messages) {
                                                        notifyListeners();
                                                    }
                                                }
                                        );
                                    }
                                }
                                notifyListeners();
                            }

                            @Override
                            public void failure(Void result) {

                            }
                        };
                mMessageService.getContactsWithUnreadChat(account, callback);
            }
            // Fires at once, before the unread lookup above answers.
            notifyListeners();
        }
    };

    /**
     * Returns all active chats
     *
     * @return a sorted list of active chat items
     */
    public List<ActiveChatItem> getAllActiveChats() {
        // Builds each item from the contact as shaped by ContactListMaker, plus the conversation's
        // last message and unread count; ids without an address book contact are left out. Sorting
        // uses ActiveChatItem's own ordering, and a new list is built on each call.
        List<ActiveChatItem> activeChatItems = new ArrayList<>();
        List<String> activeContactIds = mMessageService.getAllActiveContactIds();
        for (String contactId : activeContactIds) {
            AddressBookContact contact = mAddressBook.getContact(contactId);
            if (contact != null) {
                IReadableConversationView dataView = mMessageService.getConversationDataView(contactId);
                activeChatItems.add(new ActiveChatItem(
                        mContactListMaker.getContact(contact.getId()),
                        dataView.getLastMessage(),
                        dataView.getUnreadMessageCount()));
            }
        }
        Collections.sort(activeChatItems);
        return activeChatItems;
    }

    /**
     * Adds a particular contact to the favourites
     *
     * @param contactId
     */
    public void addToFavourites(final String contactId) {
        // Runs the change through scheduleNow, so it may not be applied yet when this returns. No
        // refresh is sent here; any refresh comes from the favouriteListUpdated callback.
        new ExecutorUtils().scheduleNow(new Runnable() {
            @Override
            public void run() {
                mAddressBookService.addToFavourites(contactId);
            }
        });
    }

    /**
     * Removes a particular contact from favourites
     *
     * @param contactId
     */
    public void removeFromFavourites(final String contactId) {
        // Follows the same asynchronous path as addToFavourites.
        new ExecutorUtils().scheduleNow(new Runnable() {
            @Override
            public void run() {
                mAddressBookService.removeFromFavourites(contactId);
            }
        });
    }

    /**
     * Does not itself call markChatInactive or touch storage.
     */
    public void endChat(String contactId) {
        mChatFeature.stopChat(contactId);
        notifyListeners();
    }

    /**
     * Registers a listener
     *
     * @param listener
     */
    public synchronized void addListener(Listener listener) {
        mListeners.add(listener);
    }

    /**
     * Deregisters a listener
     *
     * @param listener
     */
    public synchronized void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Sets a contact chat as active
     *
     * @param conversationView the conversation to mark as active
     */
    public void markChatActive(IReadableConversationView conversationView) {
        // Skips chats that are already active, so repeated events, such as entering the same pane
        // twice, cause only one database write. Unlike in markChatInactive, the view must not be
        // null. No refresh is sent from here.
        if (!conversationView.isActive()) {
            mMessageService.markAsActive(conversationView.getContactId());
            saveToDB(conversationView.getContactId());
        }
    }

    /**
     * Sets a contact chat as inactive
     *
     * @param conversationView the conversation to mark as inactive
     */
    public void markChatInactive(IReadableConversationView conversationView) {
        // Null or already-inactive views are ignored, so a repeated exit causes no second database
        // removal.
        if (conversationView != null && conversationView.isActive()) {
            mMessageService.markAsInActive(conversationView.getContactId());
            removeFromDB(conversationView.getContactId());
        }
    }

    private void saveToDB(final String contactId) {
        // The write is queued on the DB executor, so storage lags behind the message service's
        // active set until the task runs.
        new ExecutorUtils().scheduleOnDBExecutor(new Runnable() {
            @Override
            public void run() {
                mActiveChatsStorageManager.addToActiveChats(contactId);
            }
        });
    }

    private void removeFromDB(final String contactId) {
        new ExecutorUtils().scheduleOnDBExecutor(new Runnable() {
            @Override
            public void run() {
                mActiveChatsStorageManager.removeFromActiveChats(contactId);
            }
        });
    }

    /**
     * Calls listeners on the thread that raised the event, while holding this object's lock. A
     * listener must not add or remove listeners from inside activeChatsRefreshed, since the set is
     * being iterated.
     */
    private synchronized void notifyListeners() {
        for (Listener listener : mListeners) {
            listener.activeChatsRefreshed();
        }
    }


    /**
     * Carries no data, so an implementer reads the current state, for example through
     * getAllActiveChats.
     */
    public interface Listener {
        public void activeChatsRefreshed();
    }
}
