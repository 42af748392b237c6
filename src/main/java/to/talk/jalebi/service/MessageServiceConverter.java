/*
 * Translates chat messages and receipts between the app's business objects and the protocol layer,
 * in both directions. Outgoing conversions pick the from and to ends from the item's sender and
 * build addresses with Utils. Incoming conversions find the direction by comparing the receiving
 * channel's JID with the packet's To JID, then look up the relationship in the shared AddressBook.
 * Messages and receipts follow the same direction rules, so a change to one should be mirrored in
 * the other.
 */
package to.talk.jalebi.service;

import java.util.Date;

import to.talk.jalebi.app.businessobjects.ChatMessage;
import to.talk.jalebi.app.businessobjects.ChatMessage.Sender;
import to.talk.jalebi.app.businessobjects.ChatServiceType;
import to.talk.jalebi.app.businessobjects.MessageId;
import to.talk.jalebi.app.businessobjects.Receipt;
import to.talk.jalebi.app.businessobjects.Relationship;
import to.talk.jalebi.app.businessobjects.RelationshipId;
import to.talk.jalebi.app.config.AppConfiguration;
import to.talk.jalebi.contracts.protocol.ReceiptType;
import to.talk.jalebi.protocol.MessageType;
import to.talk.jalebi.protocol.ProtocolMessage;
import to.talk.jalebi.protocol.ProtocolReceipt;
import to.talk.jalebi.utils.Utils;

public class MessageServiceConverter implements IMessageServiceConverter
{
    private static final String LOGTAG = "Talkto_" + MessageServiceConverter.class.getSimpleName();
    /**
     * Read once when the converter is built, so a later change to the logging setting does not
     * reach this instance.
     */
    boolean mLoggingEnabled = AppConfiguration.getConfig().loggingEnabled();
    /**
     * Used only by the incoming conversions, to turn the me, other party and service type into the
     * Relationship attached to the result.
     */
    private AddressBook mAddressBook;

    public MessageServiceConverter(AddressBook addressBook)
    {
        mAddressBook = addressBook;
    }

    @Override
    public ProtocolMessage convertToProtocolMessage(ChatMessage message, String resource)
    {
        String fromJid;

        if(message.getSender() == Sender.ME)
            fromJid = message.getMe();
        else
            fromJid = message.getYou();

        String toJid;

        if(message.getSender() == Sender.YOU)
            toJid = message.getMe();
        else
            toJid = message.getYou();

        // The sender address is a plain tilda-aware JID, while the recipient address also carries
        // the given resource, so an outgoing message can be aimed at one of the recipient's
        // resources.
        ChatServiceType st = message.getServiceType();
        String from = Utils.makeTildaAwareJid(fromJid, st);
        String to = Utils.makeAddress(toJid, st, resource);
        String text = message.getMessageText();
        String cid = message.getCid();
        String sid = message.getSid();
        Date date = message.getTime();

        if(mLoggingEnabled)
            Utils.logV(LOGTAG, "fromAddress " + from + " toAddress " + to + " sid " + sid + " cid " + cid);
        // Every message built here has the TEXT type; the text, client id, server id and time pass
        // through unchanged.
        return new ProtocolMessage(from, to, text, cid, sid, false, date, MessageType.TEXT);
    }

    @Override
    public ChatMessage convertFromProtocolMessage(ProtocolMessage message, String receiverResource)
    {
        if(mLoggingEnabled)
            Utils.logV(LOGTAG, "message channel " + receiverResource + " to " + message.getTo() + " from " + message.getFrom());
        String receiverJid = Utils.getJid(receiverResource);
        String senderJid;

        // If the packet's To JID is ours, the other party is the From side; otherwise the packet
        // was sent by us and the other party is the To side.
        if(receiverJid.equals(Utils.getJid(message.getTo())))
            senderJid = Utils.getJid(message.getFrom());
        else
            senderJid = Utils.getJid(message.getTo());

        // The service type comes from the receiving channel, not from the packet.
        ChatServiceType cst = Utils.getServiceType(receiverResource);
        String text = message.getText();
        String cid = message.getCid();
        String sid = message.getSid();

        Date date = message.getTime();

        Sender sender;

        // Same test as above: a To JID equal to ours means the packet was sent to us (YOU), and
        // any other To JID means it was sent by us (ME). For example, a packet whose To JID
        // matches the channel gives sender YOU and receipt type DELIVERY.
        if(receiverJid.equals(Utils.getJid(message.getTo())))
            sender = Sender.YOU;
        else sender = Sender.ME;

        ReceiptType type;
        // Our own messages start at the SERVER receipt state, and messages from the other party
        // start at DELIVERY.
        if(sender.equals(Sender.ME))
            type = ReceiptType.SERVER;
        else type = ReceiptType.DELIVERY;


        if(mLoggingEnabled)
            Utils.logV(LOGTAG, "message me " + receiverJid + " you " + senderJid + " cst " + cst + " sender " + sender + " date " + date.getHours() + ":" + date.getMinutes());
        // The key always puts our JID first and the other party second, whichever side sent the
        // packet.
        RelationshipId relationshipId = RelationshipId.getInstance(receiverJid, senderJid, cst);
        Relationship rs = mAddressBook.getRelationShip(relationshipId);
        ChatMessage cMessage = new ChatMessage(rs, text, cid, sid, date, type);
        cMessage.setSender(sender);
        return cMessage;
    }

    @Override
    public ProtocolReceipt convertToProtocolReceipt(Receipt receipt)
    {
        String fromJid;

        if(receipt.getSender() == Sender.ME)
            fromJid = receipt.getMe();
        else
            fromJid = receipt.getYou();

        String toJid;

        if(receipt.getSender() == Sender.YOU)
            toJid = receipt.getMe();
        else
            toJid = receipt.getYou();

        ChatServiceType st = receipt.getServiceType();
        String from = Utils.makeTildaAwareJid(fromJid, st);
        String to = Utils.makeTildaAwareJid(toJid, st);
        ReceiptType type = receipt.getType();
        String cid = receipt.getClientId();
        String sid = receipt.getServerId();

        if(mLoggingEnabled)
            Utils.logV(LOGTAG, "fromAddress " + from + " toAddress " + to + " sid " + sid + " cid " + cid);
        return new ProtocolReceipt(type, cid, from, to, sid);
    }

    @Override
    public Receipt convertFromProtocolReceipt(ProtocolReceipt pReceipt, String receiverResource)
    {
        if(mLoggingEnabled)
            Utils.logV(LOGTAG, "receipt channel " + receiverResource + " to " + pReceipt.getTo() + " from " + pReceipt.getFrom());
        String receiverJid = Utils.getJid(receiverResource);
        String senderJid;
        if(receiverJid.equals(Utils.getJid(pReceipt.getTo())))
            senderJid = Utils.getJid(pReceipt.getFrom());
        else
            senderJid = Utils.getJid(pReceipt.getTo());

        ChatServiceType cst = Utils.getServiceType(receiverResource);
        ReceiptType type = pReceipt.getType();
        String cid = pReceipt.getCid();
        String sid = pReceipt.getSid();
        Sender sender;
        if(receiverJid.equals(Utils.getJid(pReceipt.getTo())))
            sender = Sender.YOU;
        else sender = Sender.ME;

        if(mLoggingEnabled)
            Utils.logV(LOGTAG, "receipt me " + receiverJid + " you " + senderJid + " cst " + cst + " sender " + sender);
        RelationshipId rsId = RelationshipId.getInstance(receiverJid, senderJid, cst);
        Relationship rs = mAddressBook.getRelationShip(rsId);
        // The client id and server id together identify the message this receipt refers to.
        MessageId messageId = new MessageId(cid, sid);
        Receipt receipt = new Receipt(rs, type, messageId);
        receipt.setSender(sender);
        return receipt;
    }

}
