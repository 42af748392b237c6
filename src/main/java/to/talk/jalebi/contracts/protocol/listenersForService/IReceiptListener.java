/*
 * Gets a ProtocolReceipt with its sender; registered through IChatProtocol.addReceiptListener.
 */
package to.talk.jalebi.contracts.protocol.listenersForService;

import to.talk.jalebi.protocol.ProtocolReceipt;

public interface IReceiptListener {

	public void receiptReceived(String from, ProtocolReceipt receipt);
}
