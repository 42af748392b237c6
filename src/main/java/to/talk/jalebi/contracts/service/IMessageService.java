/*
 * Contract for the messaging layer. It hands out conversation views per contact, fills and expands
 * them, sends messages, tracks which conversations are active and read, and notifies chat message
 * listeners.
 */
package to.talk.jalebi.contracts.service;

import java.util.Date;
import java.util.List;
import java.util.Set;

import to.talk.jalebi.app.businessobjects.Account;
import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.businessobjects.ChatMessage;
import to.talk.jalebi.app.businessobjects.Relationship;
import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.service.AddressBook;

public interface IMessageService
{
    public void setup();

    public AddressBook getAddressBook();

    public IReadableConversationView getConversationDataView(String contactId);

    public Set<IReadableConversationView> getAllDataViews();

    public List<IReadableConversationView> getAllUnreadConversationViews();

    public void populateDataView(AddressBookContact contact, Date date,
        ICallback populateListener);

    public void populateDataView(AddressBookContact contact, ICallback callback);

    public IReadableConversationView clearConversationView(String contactId);

    public void sendMessage(Relationship relationship, String message);

    /**
     * Has overloads with and without a date; the callback only signals completion and carries no
     * data.
     */
    public void expandDataViewForContact(AddressBookContact contact, Date date,
        ICallback<Void, Void> callback);

    public void expandDataViewForContact(AddressBookContact contact,
        ICallback<Void, Void> callback);

    public void addChatMessageListener(IChatMessageListener chatMessageListener);

    public void removeChatMessageListener(IChatMessageListener chatMessageListener);

    /**
     * markAsActive and markAsInActive set a contact's active mark, and getAllActiveContactIds
     * lists the contacts that hold it.
     */
    public void markAsActive(String contactId);

    public void markAsInActive(String contactId);

    public List<String> getAllActiveContactIds();

    public void markAsRead(AddressBookContact contact, ChatMessage message);

    public void clearResourceForContact(AddressBookContact contact);

    public void removeMessagesForContact(AddressBookContact contact);

    /**
     * Results arrive later through the callback instead of as a return value.
     */
    public void getContactsWithUnreadChat(Account account,
                                          ICallback<List<AddressBookContact>, Void> callback);

    public void fetchHistoryAfterMessage(AddressBookContact contact, ChatMessage chatMessage);

    public void deleteMessage(AddressBookContact contact, ChatMessage chatMessage);

}
