/*
 * Turns a message packet with a received or read child into a ProtocolReceipt. The receipt type
 * comes from which child is present and whether that child's type attribute is "sms". The sender
 * and recipient JIDs are kept without resources. Packets with neither child are logged and give
 * null.
 */
package to.talk.jalebi.protocol.Listeners;

import to.talk.jalebi.contracts.protocol.ReceiptType;
import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.protocol.ProtocolReceipt;
import to.talk.jalebi.serverProxy.XMLUtils;
import to.talk.jalebi.utils.Utils;

public class ReceiptProcessor {

    final private static String LOGTAG = "TALKTO_ReceiptProcessor";

    /**
     * A received child is checked before a read child, so a packet with both is read from its
     * received element.
     */
    public ProtocolReceipt processReceipt(IPacket packet) {
        ProtocolReceipt receipt;
        if (isDeliveryReceipt(packet)) {
            IPacket received = packet.getChild("received");
            receipt = convertToReceipt(packet, received);
        } else if (isReadReceipt(packet)) {
            IPacket readPacket = packet.getChild("read");
            receipt = convertToReceipt(packet, readPacket);
        } else {
            // The whole packet is logged as XML before null is returned.
            Utils.logW(LOGTAG, "Unknown message type: matches none of the receipts: "
                    + XMLUtils.toXML(packet));
            receipt = null;
        }
        return receipt;
    }

    private boolean isReadReceipt(IPacket packet) {
        return packet.hasChild("read");
    }

    private boolean isDeliveryReceipt(IPacket packet) {
        return packet.hasChild("received");
    }

    private ProtocolReceipt convertToReceipt(IPacket packet, IPacket receiptPacket) {
        String type = receiptPacket.getAttribute("type");
        String id = receiptPacket.getAttribute("id");
        String sid = receiptPacket.getAttribute("sid");
        // The resources are stripped so that both parties are bare JIDs.
        String from = Utils.removeResource(packet.getAttribute("from"));
        String to = Utils.removeResource(packet.getAttribute("to"));
        ReceiptType receiptType;
        // The mapping is: read becomes READ, read with type "sms" becomes DELIVERY, received with
        // "sms" becomes SERVER, and any other received becomes DELIVERY.
        if (receiptPacket.is("read")) {
            if (isSMSReceipt(type)) {
                receiptType = ReceiptType.DELIVERY;
            } else {
                receiptType = ReceiptType.READ;
            }
        } else if (isSMSReceipt(type)) {
            receiptType = ReceiptType.SERVER;
        } else {
            receiptType = ReceiptType.DELIVERY;
        }
        return new ProtocolReceipt(receiptType, id, from, to, sid);
    }

    private boolean isSMSReceipt(String type) {
        // A missing type attribute is handled here, and it counts as not SMS.
        return type != null && type.equals("sms");
    }
}
