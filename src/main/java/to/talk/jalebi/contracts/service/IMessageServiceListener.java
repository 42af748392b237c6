/*
 * Single callback called with each new chat message.
 */
package to.talk.jalebi.contracts.service;

import to.talk.jalebi.app.businessobjects.ChatMessage;

public interface IMessageServiceListener
{
    public void newMessage(ChatMessage message);
}
