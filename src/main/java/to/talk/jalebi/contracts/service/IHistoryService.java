/*
 * Asynchronous queries of message history for one contact on one account and channel; results come
 * back through an ICallback.
 */
package to.talk.jalebi.contracts.service;

import java.util.Date;
import java.util.List;

import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.businessobjects.ChatMessage;
import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.protocol.ProtocolReceipt;

public interface IHistoryService
{

    /**
     * Fetches the most recent messages, at most limit of them.
     */
    public void requestLatest(
            String contactId,
            String accountId,
            ChatServiceType channelType,
            Integer limit,
            ICallback<List<ChatMessage>, Void> callback
    );

    /**
     * Pages through history starting at a date, using limit and offset.
     */
    public void requestByDate(
            String contactId,
            String accountId,
            ChatServiceType channelType,
            Date date,
            Integer limit,
            Integer offset,
            ICallback<List<ChatMessage>, Void> callback
    );

    /**
     * Pages the same way as requestByDate, but starts at a message sid.
     */
    public void requestBySid(
            String contactId,
            String accountId,
            ChatServiceType channelType,
            String sid,
            Integer limit,
            Integer offset,
            ICallback<List<ChatMessage>, Void> callback
    );

    /**
     * Unread contacts and unread receipts come back through two separate callbacks.
     */
    public void requestAllUnreadMessages(
            String credentialId,
            ChatServiceType channelType,
            ICallback<List<AddressBookContact>, Void> contactsCallback,
            ICallback<List<ProtocolReceipt>, Void> receiptsCallback);

}
