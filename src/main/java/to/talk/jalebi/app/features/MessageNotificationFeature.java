/*
 * Shows a device notification when a chat message arrives for a contact whose chat pane is not the
 * active one, and removes it once the user deals with that conversation. Two listeners feed it:
 * chat-pane events from ChatFeature track which contact's pane is active or clear the
 * notification, and message-service events trigger or clear notifications. Only the contact and
 * message of the latest notification are remembered, so clearing reacts to that one alone.
 * Notifications closer together than the rate limit are fired with both trailing flags false.
 */
package to.talk.jalebi.app.features;

import java.util.Date;

import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.businessobjects.ChatMessage;
import to.talk.jalebi.app.businessobjects.MessageId;
import to.talk.jalebi.app.businessobjects.Receipt;
import to.talk.jalebi.app.config.AppConfiguration;
import to.talk.jalebi.contracts.protocol.ReceiptType;
import to.talk.jalebi.contracts.service.IChatMessageListener;
import to.talk.jalebi.contracts.service.IMessageService;
import to.talk.jalebi.contracts.service.IReadableConversationView;
import to.talk.jalebi.device.Device;
import to.talk.jalebi.device.notification.IAppNotifier;
import to.talk.jalebi.service.AddressBook;
import to.talk.jalebi.utils.Utils;

public class MessageNotificationFeature {
    private static final String LOGTAG = "Talkto_" + MessageNotificationFeature.class.getSimpleName();
    /**
     * Minimum gap, in milliseconds, after the previous notification for a new one to be fired with
     * both flags true.
     */
    private static final int NOTIFICATION_RATE_LIMITING_TIME = 2000; // in milliseconds
    private IMessageService mMessageService;
    /**
     * Contact of the chat pane currently in the foreground; null while no pane is resumed, which
     * lets every incoming message notify.
     */
    private String mActiveContactId;
    private IAppNotifier mNotifier;
    private AddressBook mAddressBook;
    private ContactListMaker mContactListMaker;
    /**
     * Contact and message of the most recent notification; each new notification overwrites both,
     * so only that one can be cleared by later events.
     */
    private String mContactIdWithCurrentMessageNotification;
    private MessageId mMessageIdWithCurrentMessageNotification;
    /**
     * Time of the previous notification in epoch milliseconds; starting at 0 means the first
     * notification always gets both flags true.
     */
    private double mLastNotificationFiredTime = 0;

    boolean mLoggingEnabled = AppConfiguration.getConfig().loggingEnabled();

    private IChatFeatureListener mListener = new IChatFeatureListener() {
        @Override
        public void enteredChatPane(String localContactId) {
            if (localContactId.equals(mContactIdWithCurrentMessageNotification)) {
                clearMessageNotification();
            }
        }

        @Override
        public void chatPaneResumed(String localContactId) {
            mActiveContactId = localContactId;
            if (mLoggingEnabled) {
                Utils.logV(LOGTAG, "entering chatpane, setting activeContactId to " + localContactId);
            }
        }

        @Override
        public void chatPanePaused(String localContactId) {
            // Pausing clears the active contact no matter which pane paused.
            mActiveContactId = null;
            if (mLoggingEnabled) {
                Utils.logV(LOGTAG, "leaving chatpane, clearing up activeContactId");
            }
        }
    };

    private IChatMessageListener mChatMessageListener = new IChatMessageListener() {
        @Override
        public void messageReceived(ChatMessage message, boolean reflectedStatus) {
            if (mLoggingEnabled) {
                Utils.logV(LOGTAG, "message arrived " + message.getMessageText() + " reflected status " + reflectedStatus);
            }

            // Reflected messages are logged but never notified.
            if (!reflectedStatus) {
                notifyNewMessage(message);
            }
        }

        @Override
        public void conversationRemoved(AddressBookContact addressBookContact) {
            if (addressBookContact.getId().equals(mContactIdWithCurrentMessageNotification)) {
                clearMessageNotification();
            }
        }

        @Override
        public void receiptAdded(Receipt arrivedReceipt) {
            if (mLoggingEnabled) {
                Utils.logV(LOGTAG, "arrivedReceipt sid " + arrivedReceipt.getServerId() + " cid " + arrivedReceipt.getClientId() + " rt " + arrivedReceipt.getType());
            }
            // Only a READ receipt for the very message last notified clears it; receipts for any
            // other message leave the notification in place.
            if (arrivedReceipt.getMessageId().equals(mMessageIdWithCurrentMessageNotification) && (arrivedReceipt.getType().equals(ReceiptType.READ))) {
                clearMessageNotification();
            }
        }
    };

    /**
     * Registers both listeners at once, so notifications can fire as soon as the constructor
     * returns; nothing shown unregisters them.
     */
    public MessageNotificationFeature(IMessageService messageService, ChatFeature chatFeature, ContactListMaker contactListMaker) {
        this.mMessageService = messageService;
        this.mContactListMaker = contactListMaker;
        mNotifier = Device.getInstance().getNotifier();
        mAddressBook = mMessageService.getAddressBook();
        mMessageService.addChatMessageListener(mChatMessageListener);
        chatFeature.addListener(mListener);
    }

    private void notifyNewMessage(ChatMessage message) {
        AddressBookContact contact = mAddressBook.getContact(message.getRelationship());

        if (mLoggingEnabled) {
            Utils.logV(LOGTAG, "active contact id is " + mActiveContactId + " and message is for contact " + contact.getId());
        }
        // With no active pane mActiveContactId is null, equals returns false and the message is
        // notified.
        if (!contact.getId().equals(mActiveContactId)) {//only notify when the message is not for the active chat pane
            IReadableConversationView readableConversationView = mMessageService.getConversationDataView(contact.getId());
            int unreadMessageCount = readableConversationView.getUnreadMessageCount();
            String displayName = mContactListMaker.resolveDisplayName(contact);
            mContactIdWithCurrentMessageNotification = contact.getId();
            mMessageIdWithCurrentMessageNotification = message.getMessageId();

            if (mLoggingEnabled) {
                Utils.logD(LOGTAG, "lastNotifiedMessageId sid " + message.getSid() + " cid " + message.getCid());
            }

            //notifications fired within NOTIFICATION_RATE_LIMITING_TIME of the previous one get both flags off

            double newNotificationFireTime = new Date().getTime();

            if (newNotificationFireTime > (mLastNotificationFiredTime + NOTIFICATION_RATE_LIMITING_TIME)) {
                mNotifier.generateMessageNotification(message, contact, displayName, unreadMessageCount, true, true);
            } else {
                mNotifier.generateMessageNotification(message, contact, displayName, unreadMessageCount, false, false);
            }

            // Updated even when the flags were off, so messages arriving every 1500 ms keep each
            // later notification quiet: with the previous one at 10000, a new one at 11500 fails
            // 11500 > 12000.
            mLastNotificationFiredTime = newNotificationFireTime;
        }
    }

    private void clearMessageNotification() {
        mNotifier.removeMessageNotification();
    }
}
