/*
 * Single callback saying that a conversation view's message list is dirty.
 */
package to.talk.jalebi.contracts.service;

public interface IConversationDataViewListener
{
    public void messageListDirty();
}
