/*
 * Declares two-way conversions between the app's chat messages and receipts and their protocol
 * counterparts.
 */
package to.talk.jalebi.service;

import to.talk.jalebi.app.businessobjects.ChatMessage;
import to.talk.jalebi.app.businessobjects.Receipt;
import to.talk.jalebi.protocol.ProtocolMessage;
import to.talk.jalebi.protocol.ProtocolReceipt;

public interface IMessageServiceConverter
{
    ProtocolMessage convertToProtocolMessage(ChatMessage message, String resource);

    /**
     * Both inbound conversions take the receiving resource as a plain string alongside the
     * protocol object.
     */
    ChatMessage convertFromProtocolMessage(ProtocolMessage message, String receiverResource);

    ProtocolReceipt convertToProtocolReceipt(Receipt receipt);

    Receipt convertFromProtocolReceipt(ProtocolReceipt pReceipt, String receiverResource);
}
