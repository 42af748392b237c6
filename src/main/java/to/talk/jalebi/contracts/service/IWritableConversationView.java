/*
 * Write side of a conversation view, covering adding messages, applying receipts, deleting by
 * MessageId and setting the active, populated and history-available flags.
 */
package to.talk.jalebi.contracts.service;

import java.util.List;

import to.talk.jalebi.app.businessobjects.ChatMessage;
import to.talk.jalebi.app.businessobjects.MessageId;
import to.talk.jalebi.app.businessobjects.Receipt;

public interface IWritableConversationView
{
    public void addMessage(ChatMessage chatMessage);

    /**
     * Of the two add methods, only this batch method names notification.
     */
    public void addMessagesAndNotify(List<ChatMessage> newMessages);

    public void applyReceipt(Receipt receipt);

    public void deleteMessage(MessageId messageToDelete);

    public void setActive(boolean isActive);

    public void setPopulated(boolean isPopulated);

    public void setHistoryAvailable(boolean isAvailable);

}
