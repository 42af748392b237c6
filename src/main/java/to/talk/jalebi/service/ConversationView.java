/*
 * Keeps the in-memory message list for one contact's conversation and re-sorts it after every
 * insert. Incoming messages and receipts are merged by receipt priority, so a weaker status never
 * replaces a stronger one. Registered listeners get messageListDirty after batch adds, deletes and
 * receipt changes. The list is guarded by the instance lock and the listener set by its own lock,
 * and notifications run while both are held. It also carries per-conversation state: active,
 * populated, history-available flags and a draft text.
 */
package to.talk.jalebi.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import to.talk.jalebi.app.businessobjects.ChatMessage;
import to.talk.jalebi.app.businessobjects.MessageId;
import to.talk.jalebi.app.businessobjects.Receipt;
import to.talk.jalebi.contracts.protocol.ReceiptType;
import to.talk.jalebi.contracts.service.IConversationDataViewListener;
import to.talk.jalebi.contracts.service.IReadableConversationView;
import to.talk.jalebi.contracts.service.IWritableConversationView;

public class ConversationView implements IReadableConversationView, IWritableConversationView {

    private static final String dateFormat = "HH:mm:ss EEEE, dd MMMM";
    private static final String LOGTAG = "Talkto_" + ConversationView.class.getSimpleName();
    private boolean mActive;
    private String mDraft;
    private boolean mPopulated;
    private ChatMessage mLastCleanMessage = null;
    /**
     * A message with a sid sorts before one without; when both or neither have a sid, the earlier
     * getTime comes first. For example, A without a sid at 10:00 sorts after B with a sid at
     * 10:05.
     */
    private Comparator<ChatMessage> mMessageOrderComparator = new Comparator<ChatMessage>() {
        @Override
        public int compare(ChatMessage lhs, ChatMessage rhs) {
            int comparison;
            if (lhs.getSid() != null && rhs.getSid() == null) {
                comparison = -1;
            } else if (lhs.getSid() == null && rhs.getSid() != null) {
                comparison = 1;
            } else {
                comparison = lhs.getTime().compareTo(rhs.getTime());
            }
            return comparison;
        }
    };

    /**
     * Reordered by the comparator after each addMessage; shrink swaps in a new list object rather
     * than trimming this one.
     */
    private List<ChatMessage> mChatMessages;
    private String mContactId;
    /**
     * Guarded by synchronizing on the set itself, a lock separate from the one the synchronized
     * methods take on this instance.
     */
    private Set<IConversationDataViewListener> mListeners;
    private boolean mHistoryAvailable;

    public ConversationView(String contactId) {
        mChatMessages = new ArrayList<>();
        mContactId = contactId;
        mListeners = new HashSet<>();
        // History starts available; active and populated start false by the field defaults.
        mHistoryAvailable = true;
    }

    @Override
    public void addDataViewListener(IConversationDataViewListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeDataViewListener(IConversationDataViewListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    @Override
    public synchronized List<ChatMessage> getAllMessages() {
        // Snapshot copy: later adds or deletes do not show in it, but the ChatMessage objects are
        // shared, so receipt changes made by applyReceipt do.
        return new ArrayList<>(mChatMessages);
    }


    @Override
    public synchronized void addMessagesAndNotify(List<ChatMessage> chatMessages) {
        for (ChatMessage message : chatMessages) {
            addMessage(message);
        }
        synchronized (mListeners) {
            for (IConversationDataViewListener listener : mListeners) {
                listener.messageListDirty();
            }
        }
    }

    @Override
    public synchronized void deleteMessage(MessageId messageId) {
        Iterator<ChatMessage> messageIterator = mChatMessages.iterator();
        ChatMessage chatMessage;
        while (messageIterator.hasNext()) {
            chatMessage = messageIterator.next();
            if (chatMessage.getMessageId().equals(messageId)) {
                messageIterator.remove();
                synchronized (mListeners) {
                    for (IConversationDataViewListener listener : mListeners) {
                        listener.messageListDirty();
                    }
                }
            }
        }

    }

    @Override
    public synchronized void applyReceipt(Receipt receipt) {
        for (ChatMessage chatMessage : mChatMessages) {
            if (receipt.getMessageId().equals(chatMessage.getMessageId()) && trumps(receipt, chatMessage
                    .getReceipt())) {
                chatMessage.setReceiptType(receipt.getType());
                synchronized (mListeners) {
                    for (IConversationDataViewListener listener : mListeners) {
                        listener.messageListDirty();
                    }
                }
            }
        }
    }

    @Override
    public synchronized void shrink(int size) {
        if (mChatMessages.size() > size) {
            mChatMessages = new ArrayList<>(mChatMessages.subList(mChatMessages.size() - size, mChatMessages.size()));
        }
    }


    @Override
    public boolean isActive() {
        return mActive;
    }

    @Override
    public void setActive(boolean active) {
        this.mActive = active;
    }

    @Override
    public String getContactId() {
        return mContactId;
    }

    @Override
    public ChatMessage getLastMessage() {
        return mChatMessages.size() > 0 ? mChatMessages.get(mChatMessages.size() - 1) : null;
    }

    @Override
    public ChatMessage getFirstMessage() {
        return mChatMessages.size() > 0 ? mChatMessages.get(0) : null;
    }

    @Override
    public ChatMessage getLastUnreadMessage() {
        // Walks backward and returns the first message sent by YOU that is not READ; chatMessage
        // is reset on each miss, so null comes back when none qualifies or the list is empty.
        ChatMessage chatMessage = null;
        for (int i = mChatMessages.size() - 1; i >= 0; i--) {
            chatMessage = mChatMessages.get(i);
            if (chatMessage.getSender().equals(ChatMessage.Sender.YOU) && !chatMessage.getReceiptType().equals
                    (ReceiptType.READ)) {
                break;
            }
            chatMessage = null;

        }
        return chatMessage;
    }

    @Override
    public synchronized int getUnreadMessageCount() {
        int unreadMsgCount = 0;
        for (ChatMessage chatMessage : mChatMessages) {
            if (chatMessage.getSender().equals(ChatMessage.Sender.YOU) && !chatMessage.getReceiptType().equals
                    (ReceiptType.READ)) {
                unreadMsgCount++;
            }
        }
        return unreadMsgCount;
    }


    @Override
    public synchronized void addMessage(ChatMessage arrivedMessage) {
        if (mChatMessages.contains(arrivedMessage)) {
            int position = mChatMessages.indexOf(arrivedMessage);
            ChatMessage existingMessage = mChatMessages.get(position);
            if (trumps(arrivedMessage.getReceipt(), existingMessage.getReceipt())) {
                mChatMessages.set(position, arrivedMessage);
            }
        } else {
            mChatMessages.add(arrivedMessage);
        }
        // messages with a sid come first; within each group, oldest -> newest
        Collections.sort(mChatMessages, mMessageOrderComparator);
    }

    @Override
    public boolean isPopulated() {
        return mPopulated;
    }

    @Override
    public int getSize() {
        return mChatMessages.size();
    }

    /**
     * @return true if the new receipt has the same or a higher priority than the old one
     */
    private boolean trumps(Receipt newReceipt, Receipt oldReceipt) {
        HashMap<ReceiptType, Integer> priorityMap = new HashMap<>();
        priorityMap.put(ReceiptType.ERROR, 0);
        priorityMap.put(ReceiptType.LOCAL, 0);
        priorityMap.put(ReceiptType.SERVER, 1);
        priorityMap.put(ReceiptType.DELIVERY, 2);
        priorityMap.put(ReceiptType.READ, 3);
        return (priorityMap.get(newReceipt.getType()) >= priorityMap.get(oldReceipt.getType()));
    }

    @Override
    public boolean isHistoryAvailable() {
        return mHistoryAvailable;
    }

    @Override
    public void setHistoryAvailable(boolean isHistoryAvailable) {
        mHistoryAvailable = isHistoryAvailable;
    }

    @Override
    public void setPopulated(boolean populated) {
        this.mPopulated = populated;
    }

    /**
     * @return The time of the oldest message in our view, or current time if we have no messages
     */
    @Override
    public Date getOldestMessageTime() {
        // Position 0 under the sort order is the earliest message with a sid, or the earliest
        // overall when none has one.
        return getFirstMessage() == null ? new Date() : getFirstMessage().getTime();
    }

    @Override
    public String getDraft() {
        return mDraft;
    }

    @Override
    public void setDraft(String draft) {
        this.mDraft = draft;
    }
}
