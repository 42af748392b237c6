/*
 * Gets single messages with their sender and lists of history messages; registered through
 * IChatProtocol.addMessageListener.
 */
package to.talk.jalebi.contracts.protocol.listenersForService;

import java.util.List;

import to.talk.jalebi.protocol.ProtocolMessage;

public interface IMessageListener {

	public void messageReceived(String from, ProtocolMessage protocolMessage);

	public void historyReceived(List<ProtocolMessage> messages);

}
