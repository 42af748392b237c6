/*
 * Keeps an in-memory ConversationView per contact id and connects it to the chat protocol, the
 * address book, a history source and a SQL message store. Outgoing messages and read receipts are
 * applied to the view first, then sent on the protocol and announced to the registered
 * IChatMessageListeners. Incoming messages and receipts arrive through the listeners registered in
 * setup() and take the same view-then-listeners path, so setup() must run before incoming traffic
 * is handled. Store reads, inserts, receipt updates and deletions are queued on a one-thread
 * executor, while history requests complete through HistorySource callbacks. A synchronized map
 * remembers the last resource seen from each peer so outgoing messages can be addressed to it.
 */
package to.talk.jalebi.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import to.talk.jalebi.app.businessobjects.Account;
import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.businessobjects.ChatMessage;
import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.app.businessobjects.Receipt;
import to.talk.jalebi.app.businessobjects.Relationship;
import to.talk.jalebi.app.config.AppConfiguration;
import to.talk.jalebi.contracts.protocol.IChatProtocol;
import to.talk.jalebi.contracts.protocol.ReceiptType;
import to.talk.jalebi.contracts.protocol.listenersForService.IMessageListener;
import to.talk.jalebi.contracts.protocol.listenersForService.IReceiptListener;
import to.talk.jalebi.contracts.service.IChatMessageListener;
import to.talk.jalebi.contracts.service.IMessageService;
import to.talk.jalebi.contracts.service.IReadableConversationView;
import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.protocol.ProtocolMessage;
import to.talk.jalebi.protocol.ProtocolReceipt;
import to.talk.jalebi.store.SQLMessageStore;
import to.talk.jalebi.utils.ExecutorUtils;
import to.talk.jalebi.utils.Utils;

public class MessageService implements IMessageService {
    private static final String LOGTAG = "Talkto_" + MessageService.class.getSimpleName();
    private static final String LOGTAG_RESOURCE = LOGTAG + "_Resource";
    private static final String LOGTAG_PERSISTENCE_AND_HISTORY = LOGTAG + "_Persistence_And_History";
    /**
     * Maps the tilde-aware peer JID from Utils.makeTildaAwareJid to the last resource seen in a
     * non-reflected incoming message. It is written by mResourceManager, read by sendMessage and
     * emptied per contact by clearResourceForContact; the constructor wraps it so each single get,
     * put and remove is synchronized.
     */
    private Map<String, String> mResources;
    /**
     * One thread, so store writes, store reads and deletions run in the order they are scheduled;
     * a message's insert comes before the update of its receipt.
     */
    private ScheduledExecutorService mExecutor = Executors.newScheduledThreadPool(1);
    private AddressBook mAddressBook;
    private IChatProtocol mProtocol;
    private HistorySource mHistorySource;
    private SQLMessageStore mMessageStore;
    /**
     * Views keyed by contact id and created lazily by getConversationDataView; every read or
     * change of this map is done while holding the map's own lock.
     */
    private Map<String, ConversationView> mConversations;
    /**
     * Holds mDeliveryReceiptSender from construction onward, so each received message passes
     * through it as well as through external listeners. Each mutation and iteration is done under
     * the set's lock, and callbacks run while that lock is held.
     */
    private final Set<IChatMessageListener> mListeners;
    /**
     * Converts between ChatMessage or Receipt and their protocol forms, using the address book to
     * resolve relationships.
     */
    private IMessageServiceConverter mConverter;
    /**
     * Read once, when the instance is created; later configuration changes do not affect this
     * service.
     */
    boolean mLoggingEnabled = AppConfiguration.getConfig().loggingEnabled();

    public MessageService(IChatProtocol protocol, AddressBook addressBook, HistorySource historySource, SQLMessageStore messageStore) {
        mAddressBook = addressBook;
        mProtocol = protocol;
        mHistorySource = historySource;
        mMessageStore = messageStore;

        mConversations = new HashMap<String, ConversationView>();
        mListeners = new HashSet<IChatMessageListener>();
        mConverter = new MessageServiceConverter(mAddressBook);
        mResources = Collections.synchronizedMap(new HashMap<String, String>());

        // Field initializers run before the constructor body, so mDeliveryReceiptSender is already
        // built when it is added here.
        synchronized (mListeners) {
            mListeners.add(mDeliveryReceiptSender);
        }
    }

    @Override
    public void setup() {
        mProtocol.addMessageListener(mMessageListener);
        mProtocol.addReceiptListener(mReceiptListener);
        // A second message listener that only records the sender's resource in mResources and
        // never touches the views.
        mProtocol.addMessageListener(mResourceManager);
    }

    @Override
    public void addChatMessageListener(IChatMessageListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeChatMessageListener(IChatMessageListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    @Override
    public ConversationView getConversationDataView(String contactId) {
        synchronized (mConversations) {
            if (!mConversations.containsKey(contactId)) {
                mConversations.put(contactId, new ConversationView(contactId));
            }
            return mConversations.get(contactId);
        }
    }

    @Override
    public IReadableConversationView clearConversationView(String contactId) {
        synchronized (mConversations) {
            return mConversations.remove(contactId);
        }
    }

    @Override

    public void sendMessage(final Relationship relationship, String messageText) {
        // A new outgoing message gets a generated unique id, the current time and a LOCAL receipt
        // type.
        ChatMessage chatMessage = new ChatMessage(relationship, messageText, Utils.generateUniqueId(), null, new Date(), ReceiptType.LOCAL);
        chatMessage.setSender(ChatMessage.Sender.ME);
        String channel = getChannel(chatMessage.getRelationship());
        // The key is built the same way as in mResourceManager, so the resource learned from the
        // peer's latest message is reused; it is null if none was learned or it was cleared, and
        // the converter then receives null.
        String resource = mResources.get(Utils.makeTildaAwareJid(relationship.getId().getYou(), relationship.getId().getChatServiceType()));
        ProtocolMessage protocolMessage = mConverter.convertToProtocolMessage(chatMessage, resource);
        if (mLoggingEnabled) {
            Utils.logV(LOGTAG, "sending message " + chatMessage.getMessageText() + " me " + chatMessage.getMe() + " you " + chatMessage.getYou() + " cid " + chatMessage.getCid() + " sid " + chatMessage.getSid());
            Utils.logV(LOGTAG_RESOURCE, "sending to resource " + resource + " for other dude " + Utils.makeTildaAwareJid(relationship.getId().getYou(), relationship.getId().getChatServiceType()));
            Utils.logV(LOGTAG, "to " + protocolMessage.getTo() + " from " + protocolMessage.getFrom());
        }
        AddressBookContact contact = mAddressBook.getContact(relationship);
        // The message is shown in the view before the protocol send, and listeners hear of it only
        // after mProtocol.sendMessage returns.
        appendMessage(contact, chatMessage);
        mProtocol.sendMessage(channel, protocolMessage);
        synchronized (mListeners) {
            for (IChatMessageListener listener : mListeners) {
                listener.messageSent(chatMessage);
            }
        }
    }

    @Override
    public void deleteMessage(AddressBookContact contact, ChatMessage chatMessage) {
        ConversationView conversationView = getConversationDataView(contact.getId());
        // Only the in-memory view changes here; no store deletion is scheduled.
        conversationView.deleteMessage(chatMessage.getMessageId());
    }

    @Override
    public void markAsRead(AddressBookContact contact, ChatMessage message) {
        String channel = getChannel(message.getRelationship());
        if (mLoggingEnabled) {
            Utils.logV(LOGTAG, "sending read receipt for " + message.getMessageText() + " me " + message.getMe() + " you " + message.getYou() + " sid " + message.getSid() + " cid " + message.getCid());

        }
        // The message's own receipt object is changed in place, so message.getReceipt() below
        // returns the same receipt, now typed READ.
        Receipt receipt = message.getReceipt();
        receipt.setType(ReceiptType.READ);
        // Updates the view, notifies listeners and queues the store update before the receipt is
        // sent on the protocol.
        applyReceipt(contact, receipt);
        ProtocolReceipt protocolReceipt = mConverter.convertToProtocolReceipt(message.getReceipt());
        if (mLoggingEnabled) {
            Utils.logV(LOGTAG, "to " + protocolReceipt.getTo() + " from " + protocolReceipt.getFrom());
        }
        mProtocol.sendReceipt(channel, protocolReceipt);
    }

    @Override
    public void removeMessagesForContact(final AddressBookContact contact) {
        synchronized (mConversations) {
            mConversations.remove(contact.getId());
        }
        synchronized (mListeners) {
            for (IChatMessageListener listener : mListeners) {
                listener.conversationRemoved(contact);
            }
        }
        // Because the executor has one thread, store inserts already queued for this contact run
        // before this deletion and are removed by it.
        ExecutorUtils.scheduleOnExecutor(mExecutor, new Runnable() {
            @Override
            public void run() {
                mMessageStore.deleteMessagesForContact(contact);
            }
        }, 0L, TimeUnit.SECONDS);
    }

    @Override
    public void expandDataViewForContact(AddressBookContact contact, ICallback callback) {
        Utils.logD(LOGTAG_PERSISTENCE_AND_HISTORY, "expand data view for contact called without date");
        try {
            Date date = getConversationDataView(contact.getId()).getOldestMessageTime();
            // A NullPointerException raised while reading the id or the oldest time, or in the
            // synchronous part of the dated overload, becomes callback.failure(null).
            expandDataViewForContact(contact, date, callback);
        } catch (NullPointerException e) {
            callback.failure(null);
        }
    }

    @Override
    public void expandDataViewForContact(final AddressBookContact contact, final Date date, final ICallback callback) {
        // The view is captured before scheduling, so the task works on this instance even if it is
        // removed from the map meanwhile.
        final ConversationView view = getConversationDataView(contact.getId());
        ExecutorUtils.scheduleOnExecutor(mExecutor, new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread; 20 is the page size, also used for the history
                // request and the end-of-history check below.
                final List<ChatMessage> messages = mMessageStore.getMessagesBeforeTimestamp(contact, date, 20);
                if (mLoggingEnabled) {
                    Utils.logV(LOGTAG_PERSISTENCE_AND_HISTORY, messages.size() + " messages arrived from db");
                }
                if (messages.size() != 0) {
                    // We got messages from DB for that timestamp (date)
                    view.addMessagesAndNotify(messages);

                    synchronized (mListeners) {
                        for (IChatMessageListener listener : mListeners) {
                            listener.messageListUpdatedFromHistory(contact);
                        }
                    }
                    callback.success(null);
                    // Only the first non-empty page triggers a forward history fetch from the last
                    // element the store returned; the flag is set before the request, so a failed
                    // fetch is not retried by later pages.
                    if (!view.isPopulated()) {
                        // Very first list, also fetch history
                        view.setPopulated(true);
                        fetchHistoryAfterMessage(contact, messages.get(messages.size() - 1));
                    }
                } else {
                    // Nothing in storage for that time period (date), so fetch from history
                    if (mLoggingEnabled) {
                        Utils.logV(LOGTAG_PERSISTENCE_AND_HISTORY, "making request from history for previous messages");
                    }
                    ICallback<List<ChatMessage>, Void> historyCallback = new ICallback<List<ChatMessage>, Void>() {
                        @Override
                        public void success(List<ChatMessage> result) {
                            if (mLoggingEnabled) {
                                Utils.logV(LOGTAG_PERSISTENCE_AND_HISTORY, result.size() + " messages arrived from history");
                            }
                            // A short page means history is exhausted; for example 12 results set
                            // historyAvailable to false, and populateDataView then stops expanding
                            // this view.
                            if (result.size() < 20) {
                                if (mLoggingEnabled) {
                                    Utils.logV(LOGTAG_PERSISTENCE_AND_HISTORY, "setting history available false, result size is " + result.size());
                                }
                                view.setHistoryAvailable(false);
                            }
                            // Here the caller's callback runs before listeners are told, the
                            // reverse of the store branch above.
                            view.addMessagesAndNotify(result);
                            callback.success(null);
                            synchronized (mListeners) {
                                for (IChatMessageListener listener : mListeners) {
                                    listener.messageListUpdatedFromHistory(contact);
                                }
                            }
                            // This insert runs directly on the thread that delivered the history
                            // callback, not on mExecutor.
                            mMessageStore.addMessages(result);
                        }

                        @Override
                        public void failure(Void result) {
                            if (mLoggingEnabled) {
                                Utils.logV(LOGTAG_PERSISTENCE_AND_HISTORY, "update history call failed");
                            }
                            callback.failure(null);
                        }
                    };

                    makeHistoryRequest(historyCallback);
                }
            }

            private void makeHistoryRequest(ICallback<List<ChatMessage>, Void> historyCallback) {
                // With a first message the request is anchored on it, with 20 in the third
                // position and null in the fourth; fetchHistoryAfterMessage uses the opposite
                // positions with 100. Without one, the latest 20 are asked for.
                if (view != null && view.getFirstMessage() != null) {
                    mHistorySource.request(contact, view.getFirstMessage(), Integer.valueOf(20), null, historyCallback);
                } else {
                    mHistorySource.request(contact, Integer.valueOf(20), historyCallback);
                }
            }
        }, 0L, TimeUnit.SECONDS);
    }

    @Override
    public void fetchHistoryAfterMessage(final AddressBookContact contact, ChatMessage message) {
        final ConversationView view = getConversationDataView(contact.getId());
        if (mLoggingEnabled) {
            Utils.logV(LOGTAG_PERSISTENCE_AND_HISTORY, "view is not populated asking for history to update dirty messages");

        }
        mHistorySource.request(contact, message, null, Integer.valueOf(100), new ICallback<List<ChatMessage>, Void>() {

            @Override
            public void success(List<ChatMessage> result) {
                if (mLoggingEnabled) {
                    Utils.logV(LOGTAG_PERSISTENCE_AND_HISTORY, result.size() + " messages arrived from history");
                }
                view.addMessagesAndNotify(result);
                synchronized (mListeners) {
                    for (IChatMessageListener listener : mListeners) {
                        listener.messageListUpdatedFromHistory(contact);
                    }
                }
                mMessageStore.addMessages(result);
            }

            @Override
            public void failure(Void result) {
                if (mLoggingEnabled) {
                    Utils.logV(LOGTAG_PERSISTENCE_AND_HISTORY, "update history call failed");
                }

            }
        });

    }

    @Override
    public List<IReadableConversationView> getAllUnreadConversationViews() {
        synchronized (mConversations) {
            ArrayList<IReadableConversationView> views = new ArrayList<IReadableConversationView>();
            for (ConversationView conversationView : mConversations.values()) {
                if (conversationView.getUnreadMessageCount() > 0) {
                    views.add(conversationView);
                }
            }
            return views;
        }
    }

    @Override
    public AddressBook getAddressBook() {
        return mAddressBook;
    }

    @Override
    public Set<IReadableConversationView> getAllDataViews() {
        synchronized (mConversations) {
            Set<IReadableConversationView> dataViews = new HashSet<IReadableConversationView>();
            for (Iterator<ConversationView> iterator = mConversations.values().iterator(); iterator.hasNext();) {
                IReadableConversationView dataView = iterator.next();
                dataViews.add(dataView);
            }
            return dataViews;
        }
    }

    @Override
    public void clearResourceForContact(AddressBookContact addressBookContact) {
        for (Relationship relationship : addressBookContact.getRelationships()) {
            String otherDude = Utils.makeTildaAwareJid(relationship.getId().getYou(), relationship.getId().getChatServiceType());
            if (mLoggingEnabled) {
                Utils.logV(LOGTAG_RESOURCE, "clearing resource for " + otherDude);
            }
            mResources.remove(otherDude);
        }
    }

    @Override
    public void markAsActive(String contactId) {
        // Creates the view if it does not exist yet, so marking an unknown contact active adds it
        // to getAllActiveContactIds.
        getConversationDataView(contactId).setActive(true);
    }

    @Override
    public void populateDataView(final AddressBookContact contact, final ICallback callback) {
        ConversationView view = getConversationDataView(contact.getId());
        // Unlike expandDataViewForContact without a date, no NullPointerException is caught here.
        populateDataView(contact, view.getOldestMessageTime(), callback);
    }

    @Override
    public void populateDataView(final AddressBookContact contact, final Date date, final ICallback callback) {
        if (mLoggingEnabled) {
            Utils.logV(LOGTAG_PERSISTENCE_AND_HISTORY, "populating dataview for contactId " + contact.getId());
        }
        ConversationView view = getConversationDataView(contact.getId());
        // Fetches at most one page per call: a view holding 5 messages with history available
        // expands, while one holding 25 succeeds at once. The wrapper forwards the outcome with a
        // null result.
        if (view.getSize() < 20 && view.isHistoryAvailable()) {
            expandDataViewForContact(contact, date, new ICallback<Void, Void>() {
                @Override
                public void success(Void result) {
                    callback.success(null);
                }

                @Override
                public void failure(Void result) {
                    callback.failure(null);
                }
            });
        } else {
            callback.success(null);
        }
    }

    @Override
    public void markAsInActive(String contactId) {
        getConversationDataView(contactId).setActive(false);
    }

    @Override
    public void getContactsWithUnreadChat(final Account account, final ICallback<List<AddressBookContact>, Void> callback) {
        ICallback<List<AddressBookContact>, Void> historyCallback = new ICallback<List<AddressBookContact>, Void>() {
            @Override
            public void success(List<AddressBookContact> result) {
                callback.success(result);
            }

            @Override
            public void failure(Void result) {
                callback.failure(null);
            }
        };
        ICallback<List<ProtocolReceipt>, Void> receiptsToSendCallback = new ICallback<List<ProtocolReceipt>, Void>() {
            @Override
            public void success(List<ProtocolReceipt> result) {
                for (ProtocolReceipt receipt : result) {
                    mProtocol.sendReceipt(account.getCredentials().getId(), receipt);
                }
            }
        };
        mHistorySource.requestUnread(account, historyCallback, receiptsToSendCallback);
    }

    @Override
    public List<String> getAllActiveContactIds() {
        synchronized (mConversations) {
            ArrayList<String> list = new ArrayList<String>();
            for (ConversationView dataView : mConversations.values()) {
                if (dataView.isActive()) {
                    list.add(dataView.getContactId());
                }
            }
            return list;
        }
    }

    /**
     * Converts each incoming message, queues its store insert, appends it to the view and passes
     * the reflected flag to listeners, which mDeliveryReceiptSender uses to skip reflected
     * messages.
     */
    private IMessageListener mMessageListener = new IMessageListener() {
        @Override
        public void messageReceived(final String channel, ProtocolMessage message) {
            try {
                boolean reflected = message.isReflected();
                final ChatMessage chatMessage = mConverter.convertFromProtocolMessage(message, channel);

                if (mLoggingEnabled) {
                    Utils.logV(LOGTAG, "arrived message " + chatMessage.getMessageText() + " me " + chatMessage.getMe() + " you " + chatMessage.getYou() + " cid " + message.getCid() + " sid " + message.getSid());
                }
                Relationship relationship = chatMessage.getRelationship();
                AddressBookContact contact = mAddressBook.getContact(relationship);
                ExecutorUtils.scheduleOnExecutor(mExecutor, new Runnable() {
                    @Override
                    public void run() {
                        // Queued before the listeners run, so this insert precedes the store
                        // update queued by the delivery receipt sent for the same message.
                        mMessageStore.addMessages(Arrays.asList(chatMessage));

                    }
                }, 0L, TimeUnit.SECONDS);
                appendMessage(contact, chatMessage);
                synchronized (mListeners) {
                    for (IChatMessageListener listener : mListeners) {
                        listener.messageReceived(chatMessage, reflected);
                    }
                }
            } catch (Exception e) {
                // Any exception in the block, including one thrown by a listener, ends up here
                // with the same warning; a store insert already queued still runs.
                Utils.logW(LOGTAG, "message coming from a dude not in roster");
            }
        }
        @Override
        public void historyReceived(List<ProtocolMessage> messageList) {

        }

    };

    /**
     * For non-reflected incoming messages, sets the message's receipt to DELIVERY, applies it
     * locally and sends it back on the account channel. It runs inside the listener loop, and
     * applyReceipt locks mListeners again, which works because Java monitors are reentrant.
     */
    private IChatMessageListener mDeliveryReceiptSender = new IChatMessageListener() {
        @Override
        public void messageReceived(ChatMessage message, boolean reflected) {
            if (!reflected) {
                String channel = getChannel(message.getRelationship());
                if (mLoggingEnabled) {
                    Utils.logV(LOGTAG, "sending delivery receipt for " + message.getMessageText() + " me " + message.getMe() + " you " + message.getYou() + " sid " + message.getSid() + " cid " + message.getCid());
                }

                AddressBookContact contact = mAddressBook.getContact(message.getRelationship());
                Receipt receipt = message.getReceipt();
                receipt.setType(ReceiptType.DELIVERY);
                applyReceipt(contact, receipt);
                ProtocolReceipt protocolReceipt = mConverter.convertToProtocolReceipt(message.getReceipt());
                if (mLoggingEnabled) {

                    Utils.logV(LOGTAG, "to " + protocolReceipt.getTo() + " from " + protocolReceipt.getFrom());

                }
                mProtocol.sendReceipt(channel, protocolReceipt);
            }
        }
    };

    /**
     * Splits the sender address into bare part and resource via Utils and stores the resource
     * under the tilde-aware key; a message without a resource leaves the previous entry in place.
     */
    private IMessageListener mResourceManager = new IMessageListener() {
        @Override
        public void messageReceived(String channel, ProtocolMessage message) {
            if (!message.isReflected()) {
                String otherDude = Utils.removeResource(message.getFrom());
                String resource = Utils.getResource(message.getFrom());
                ChatServiceType serviceType = Utils.getServiceType(channel);
                if (resource != null) {
                    if (mLoggingEnabled) {
                        Utils.logV(LOGTAG_RESOURCE, "setting resource " + resource + " for other dude " + Utils.makeTildaAwareJid(otherDude, serviceType));
                    }
                    mResources.put(Utils.makeTildaAwareJid(otherDude, serviceType), resource);
                }
            }
        }
        @Override
        public void historyReceived(List<ProtocolMessage> messageList) {
        }
    };

    /**
     * Converts an incoming receipt and applies it to the contact's view, listeners and store;
     * conversion or lookup errors are logged and the receipt is dropped.
     */
    private IReceiptListener mReceiptListener = new IReceiptListener() {
        @Override
        public void receiptReceived(String channel, ProtocolReceipt protocolReceipt) {
            try {
                Receipt receipt = mConverter.convertFromProtocolReceipt(protocolReceipt, channel);
                if (mLoggingEnabled) {
                    Utils.logV(LOGTAG, "arrived receipt " + receipt.getType() + " me " + receipt.getMe() + " you " + receipt.getYou() + " cst " + receipt.getServiceType() + " sid " + receipt.getServerId() + " cid " + receipt.getClientId());

                }
                Relationship relationship = receipt.getRelationship();
                AddressBookContact contact = mAddressBook.getContact(relationship);
                applyReceipt(contact, receipt);
            } catch (Exception e) {
                Utils.logW(LOGTAG, "receipt coming from a dude not in roster");
            }
        }
    };

    /**
     * Wraps the single message in a one-element list, the form addMessagesAndNotify takes.
     */
    private void appendMessage(AddressBookContact contact, ChatMessage chatMessage) {
        ConversationView view = getConversationDataView(contact.getId());
        view.addMessagesAndNotify(Arrays.asList(chatMessage));
    }

    /**
     * The view and listeners are updated at once; the store update is only queued. For example, a
     * LOCAL receipt, or one with a null server id, changes only the view.
     */
    private void applyReceipt(AddressBookContact contact, final Receipt receipt) {
        ConversationView view = getConversationDataView(contact.getId());
        view.applyReceipt(receipt);
        synchronized (mListeners) {
            for (IChatMessageListener listener : mListeners) {
                listener.receiptAdded(receipt);
            }
        }
        ExecutorUtils.scheduleOnExecutor(mExecutor, new Runnable() {
            @Override
            public void run() {
                // Only read and delivery receipts of server-known messages are persisted
                if (receipt.getServerId() != null && Arrays.asList(ReceiptType.READ, ReceiptType.DELIVERY).contains(receipt.getType())) {
                    mMessageStore.applyReceipt(receipt.getServerId(), receipt.getType());
                }
            }
        }, 0L, TimeUnit.SECONDS);
    }

    /**
     * The channel is the account id built from my JID and the service type; messages and receipts
     * for a relationship are sent on it.
     */
    private String getChannel(Relationship relationship) {
        String jid = relationship.getId().getMe();
        ChatServiceType serviceType = relationship.getId().getChatServiceType();
        return Utils.makeAccountId(jid, serviceType);
    }
}
