/*
 * Asynchronous message source offering either the unread contacts and receipts for an account, or
 * pages of messages for one contact.
 */
package to.talk.jalebi.contracts.service;

import java.util.List;

import to.talk.jalebi.app.businessobjects.Account;
import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.businessobjects.ChatMessage;
import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.protocol.ProtocolReceipt;

public interface IReadableMessageSource
{
    public void requestUnread(Account account,
                              ICallback<List<AddressBookContact>, Void> contactsCallback,
                              ICallback<List<ProtocolReceipt>, Void> receiptsCallback);

    /**
     * Starts at a given message and takes a count and a cursor.
     */
    public void request(AddressBookContact contact, ChatMessage message, Integer count, Integer cursorToUse,
                        ICallback<List<ChatMessage>, Void> callback);

    /**
     * Requests count messages without a starting message.
     */
    public void request(AddressBookContact contact, Integer count,
                        ICallback<List<ChatMessage>, Void> callback);
}
