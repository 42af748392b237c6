/*
 * Read side of one contact's conversation, covering its messages, unread count, load flags, draft
 * text and listeners told when the list is dirty.
 */
package to.talk.jalebi.contracts.service;

import java.util.Date;
import java.util.List;

import to.talk.jalebi.app.businessobjects.ChatMessage;

public interface IReadableConversationView
{
    public ChatMessage getFirstMessage();

    public ChatMessage getLastMessage();

    public Date getOldestMessageTime();

    public int getSize();

    public List<ChatMessage> getAllMessages();

    public String getContactId();

    public int getUnreadMessageCount();

    public ChatMessage getLastUnreadMessage();

    public void shrink(int size);

    /**
     * Registered listeners receive messageListDirty through IConversationDataViewListener.
     */
    public void addDataViewListener(IConversationDataViewListener listener);

    public void removeDataViewListener(IConversationDataViewListener listener);

    public boolean isHistoryAvailable();

    public boolean isPopulated();

    public boolean isActive();

    public void setDraft(String draft);

    public String getDraft();

}
