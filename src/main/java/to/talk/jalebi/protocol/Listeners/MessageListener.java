/*
 * Turns incoming message packets into ProtocolMessage or ProtocolReceipt objects and passes them
 * to the receiver. A packet with a body is treated as a chat message: it is tagged as SMS or text,
 * given a direction by comparing its bare recipient with the channel, and given a time from its
 * server timestamp. A packet without a body is handed to ReceiptProcessor.
 * ReflectedMessageListener also uses processMessagePacket to send reflected messages through the
 * same path.
 */
package to.talk.jalebi.protocol.Listeners;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import to.talk.jalebi.contracts.protocol.MessageDirection;
import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.protocol.MessageType;
import to.talk.jalebi.protocol.ProtocolMessage;
import to.talk.jalebi.protocol.ProtocolReceipt;
import to.talk.jalebi.protocol.XMPPChatProtocolReceiver;
import to.talk.jalebi.utils.Utils;

public class MessageListener implements IProtocolPacketListener {
    private final String LOGTAG = "TalkToJalebi_MessageListener";

    private XMPPChatProtocolReceiver mReceiver;
    /**
     * The value of stimestamp is expected to end in a literal Z, and getTimestamp appends "GMT" so
     * the trailing z pattern reads it as the zone; the time is then parsed as GMT, not in the
     * device's zone.
     */
    private final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'z";

    public MessageListener(XMPPChatProtocolReceiver xmppChatProtocolReceiver) {
        this.mReceiver = xmppChatProtocolReceiver;
    }

    @Override
    public void onNewIncomingPacket(String channel, IPacket newPacket) {
        if (newPacket.is("message")) {
            processMessagePacket(channel, newPacket, false);
        }
    }

    /**
     * Public so callers outside this class can set reflectedMessage, which is stored on the built
     * message. Body packets whose type is not "chat" are dropped without any callback.
     */
    public void processMessagePacket(String channel, IPacket packet, boolean reflectedMessage) {
        if (isMessage(packet)) {
            if (isMessageTypeIndividualChat(packet)) {
                ProtocolMessage message;
                if (isMessageTypeSMS(packet)) {
                    message = convertToMessage(channel, packet, reflectedMessage, MessageType.SMS);
                    notifyUserToVerifyNumber(packet);
                } else {
                    message = convertToMessage(channel, packet, reflectedMessage, MessageType.TEXT);
                }
                // A message with no parsable stimestamp or no sid attribute is never passed to the
                // receiver, even though it was built.
                if (message.getTime() != null && message.getSid() != null)
                    mReceiver.messageReceived(channel, message);
            }
        } else {
            // A body-less packet that has neither a received nor a read child gives a null receipt
            // and is dropped.
            ReceiptProcessor processor = new ReceiptProcessor();
            ProtocolReceipt receipt = processor.processReceipt(packet);
            if (receipt != null)
                mReceiver.receiptReceived(channel, receipt);
        }
    }

    private boolean isMessage(IPacket packet) {
        return packet.hasChild("body");
    }

    private boolean isMessageTypeIndividualChat(IPacket packet) {
        // The type is compared ignoring case, so "Chat" also counts as an individual chat.
        return packet.hasAttr("type") && packet.getAttribute("type").equalsIgnoreCase("chat");
    }

    private boolean isMessageTypeSMS(IPacket packet) {
        // SMS needs both an sms child and the talk.to extension namespace on the message element
        // itself.
        return packet.hasChild("sms") && packet.hasAttr("xmlns")
                && packet.getAttribute("xmlns").equals("http://talk.to/extension");
    }

    private void notifyUserToVerifyNumber(IPacket message) {
        if (message.hasAttr("to_number")) {
            String toNumber = message.getAttribute("to_number");
            String fromWho = message.getAttribute("sender_name");
        }
    }

    private ProtocolMessage convertToMessage(String channel, IPacket packet,
                                             boolean reflectedMessage, MessageType type) {
        String fromFullJid = packet.getAttribute("from");
        String toFullJid = packet.getAttribute("to");
        // The resource is stripped from the recipient so it can be compared with the channel in
        // getDirection and stored as a bare JID.
        String toBareJid = Utils.removeResource(toFullJid);
        String id = packet.getAttribute("id");
        String sid = packet.getAttribute("sid");
        String message = packet.getChild("body").getText();
        MessageDirection direction = getDirection(channel, toBareJid);
        Date time = getTimestamp(packet);
        return new ProtocolMessage(fromFullJid, toBareJid, message, id, sid, reflectedMessage,
                time, type, direction);
    }

    private Date getTimestamp(IPacket packet) {
        Date time = null;
        if (packet.hasAttr("stimestamp")) {
            SimpleDateFormat format = new SimpleDateFormat(TIMESTAMP_FORMAT);
            try {
                // Parse failure is logged and leaves the time null, which later stops the message
                // from being delivered.
                time = format.parse(packet.getAttribute("stimestamp") + "GMT");
            } catch (ParseException e) {
                Utils.logE("TalkTo_MessageListener", "timestamp format is not compatible");
            }
        }
        return time;
    }

    private MessageDirection getDirection(String channel, String toBareJid) {
        MessageDirection direction;
        // When the bare recipient matches the channel, ignoring case, the message is incoming; for
        // example, a reflected message this account sent to someone else fails the match and
        // counts as outgoing.
        if (toBareJid.equalsIgnoreCase(channel)) {
            direction = MessageDirection.INCOMING;
        } else {
            direction = MessageDirection.OUTGOING;
        }
        return direction;
    }
}
