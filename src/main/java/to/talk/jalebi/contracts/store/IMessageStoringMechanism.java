/*
 * Chat message storage contract: messages are added one at a time, and read or deleted per
 * conversation, which an AddressPair identifies.
 */
package to.talk.jalebi.contracts.store;

import java.util.List;

import to.talk.jalebi.app.businessobjects.AddressPair;
import to.talk.jalebi.app.businessobjects.ChatMessage;

public interface IMessageStoringMechanism {

	List<ChatMessage> getMessagesForConversationPair(AddressPair pair);

	void deleteMessagesForConversationPair(AddressPair remoteAddressPair);

	void addMessage(ChatMessage chatMessage);
}
