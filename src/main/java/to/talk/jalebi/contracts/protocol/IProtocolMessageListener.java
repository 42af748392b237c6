package to.talk.jalebi.contracts.protocol;

import to.talk.jalebi.app.businessobjects.ChatMessage;
import to.talk.jalebi.app.businessobjects.Receipt;

/**
 * IProtocolMessageListener is an interfaces for
 * callbacks where app domain objects are needed. 
 * 
 *
 */
public interface IProtocolMessageListener {

	/**
	 * Receives the app-domain ChatMessage, unlike IMessageListener, which receives a
	 * ProtocolMessage.
	 */
	public void messageArrived(ChatMessage chatMessage, boolean postpone);

	public void receiptArrived(Receipt receipt);
}
