/*
 * Chat event callbacks with empty default bodies, covering received and sent messages, history
 * loads, removed conversations and receipts.
 */
package to.talk.jalebi.contracts.service;

import to.talk.jalebi.app.businessobjects.AddressBookContact;
import to.talk.jalebi.app.businessobjects.ChatMessage;
import to.talk.jalebi.app.businessobjects.Receipt;

public abstract class IChatMessageListener
{
    /**
     * The autoReceipt flag comes with each received message.
     */
    public void messageReceived(ChatMessage incomingMessage, boolean autoReceipt)
    {

    }

    public void messageSent(ChatMessage outgoingMessage)
    {

    }

    public void messageListUpdatedFromHistory(AddressBookContact contact)
    {

    }

    public void conversationRemoved(AddressBookContact contact)
    {

    }

    public void receiptAdded(Receipt receipt)
    {

    }
}
