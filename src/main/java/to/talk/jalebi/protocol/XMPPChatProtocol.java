/*
 * Implements the chat protocol contract over XMPP by splitting the work three ways: a receiver
 * holds the listener sets and dispatches incoming events, a sender pushes packets onto the server
 * client's per-channel streams, and a packet maker builds the packets. Outgoing calls build a
 * packet, wrap it in an OutgoingPacket and hand it to the sender together with the channel that
 * names the stream, while listener registration calls go straight to the receiver. The two halves
 * meet in three places: sender errors are forwarded to the receiver as disconnections, message
 * send outcomes come back as receipts fired through the receiver, and presence sync reads the last
 * Google presence the receiver stored for a channel. setup must run before incoming traffic can
 * reach any listener.
 */
package to.talk.jalebi.protocol;

import java.util.List;
import java.util.Map;

import to.talk.jalebi.app.config.AppConfiguration;
import to.talk.jalebi.contracts.protocol.IChatProtocol;
import to.talk.jalebi.contracts.protocol.OutgoingPacketWithoutAck;
import to.talk.jalebi.contracts.protocol.ReceiptType;
import to.talk.jalebi.contracts.protocol.listenersForService.IChatStateListener;
import to.talk.jalebi.contracts.protocol.listenersForService.IContactAvailabilityListener;
import to.talk.jalebi.contracts.protocol.listenersForService.IContactListener;
import to.talk.jalebi.contracts.protocol.listenersForService.IDisconnectionListener;
import to.talk.jalebi.contracts.protocol.listenersForService.IMessageListener;
import to.talk.jalebi.contracts.protocol.listenersForService.IReceiptListener;
import to.talk.jalebi.contracts.protocol.listenersForService.IVCardListener;
import to.talk.jalebi.contracts.serverProxy.IConnectionListener;
import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.contracts.serverProxy.IServerClient;
import to.talk.jalebi.contracts.serverProxy.OutgoingPacket;
import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.utils.event.EventHandler;

public class XMPPChatProtocol implements IChatProtocol {

    protected XMPPChatProtocolReceiver mReceiver;
    protected XMPPChatProtocolSender mSender;
    protected PacketMaker mPacketMaker;

    /**
     * The receiver and sender share one server client. The handler on mSendError forwards a failed
     * send to the disconnection listeners. The sender raises that event only for
     * NoSuchStreamException, so a send to a channel with no stream is reported the same way as a
     * stream the server removed.
     */
    public XMPPChatProtocol(IServerClient client) {
        mReceiver = new XMPPChatProtocolReceiver(client,
                new ListenerFactory());
        mSender = new XMPPChatProtocolSender(client);
        mPacketMaker = new PacketMaker();
        mSender.mSendError.addEventHandler(new EventHandler<String>() {
            @Override
            public void run(String channel) {
                mReceiver.fireDisconnectionListeners(channel);
            }
        });
    }

    @Override
    public void login(Credential credential, PresenceStrategy strategy,
                      ProtocolAccountPresence presence, ICallback<Map<String, String>, LoginFailureReason> loginCallback) {

        // The connection listener is chosen by the presence strategy and is wired to the receiver,
        // the sender and the caller's login callback. That makes it the object through which the
        // login outcome reaches loginCallback.
        IConnectionListener listener = new ListenerFactory()
                .getConnectionListenerBasedOnStrategy(strategy, credential, mReceiver, mSender, loginCallback);

        String version = AppConfiguration.getConfig().getHandlerVersion();
        connectToService(version, credential, strategy, presence, listener);
    }

    private void connectToService(String version, Credential credential,
                                  PresenceStrategy strategy, ProtocolAccountPresence presence, IConnectionListener listener) {

        // The bare JID is the entity the stream is opened for. requestPresenceSync in the sender
        // sends to the same bare JID, so it is the key the stream is known by.
        String entity = credential.getBareJid();
        List<ProtocolFeatures> optionalFeatures = AppConfiguration.getConfig().getProtocolFeatures();

        // The boost packet is handed to connect along with the entity and version. It carries the
        // optional protocol features taken from configuration, and it also carries the initial
        // presence when the strategy asks for one.
        IPacket boostPacket = getBoostPacketBasedOnLoginStrategy(credential,
                strategy, presence, optionalFeatures);

        mSender.login(entity, version, boostPacket, listener);
    }

    @Override
    public void addContactListener(IContactListener listener) {
        mReceiver.addContactListener(listener);
    }

    @Override
    public void removeContactListener(IContactListener listener) {
        mReceiver.removeContactListener(listener);
    }

    @Override
    public void getContacts(String channel) {

    }

    @Override
    public void sendImportedContacts(String channel, List<PhoneContact> contacts, String addressBookVersion) {

    }

    @Override
    public void linkContacts(String channel, String destinationContactId, List<String> sourceContactIds, String addressBookVersion) {
    }

    @Override
    public void unlinkContacts(String channel, String contactId, RosterContact contactBlock, String addressBookVersion) {

    }

    @Override
    public void addContact(String channel, IPacket contact) {

    }

    @Override
    public void sendMessage(final String channel, final ProtocolMessage message) {

        IPacket packet = mPacketMaker.makeChatMessagePacket(message);

        // Unlike the other sends here, this packet gets its own onSent and onError callbacks,
        // which turn the delivery outcome into a local receipt. Both callbacks build the receipt
        // from the message's cid, sender and recipient, with type SERVER on success and ERROR on
        // failure. The receipt is fired through the same receipt listeners that get receipts from
        // the server.
        OutgoingPacket outgoingPacket = new OutgoingPacket(packet, true) {

            @Override
            public void onSent() {
                ProtocolReceipt receipt = new ProtocolReceipt(ReceiptType.SERVER,
                        message.getCid(), message.getFrom(), message.getTo(), null);
                mReceiver.fireServerReceiptListeners(channel, receipt);
            }

            @Override
            public void onError() {
                ProtocolReceipt receipt = new ProtocolReceipt(ReceiptType.ERROR,
                        message.getCid(), message.getFrom(), message.getTo(), null);
                mReceiver.fireServerReceiptListeners(channel, receipt);
            }
        };
        mSender.send(channel, outgoingPacket);
    }

    @Override
    public void addMessageListener(IMessageListener listener) {
        mReceiver.addMessageListener(listener);
    }

    @Override
    public void removeMessageListener(IMessageListener listener) {
        mReceiver.removeMessageListener(listener);
    }

    @Override
    public void addVCardListener(IVCardListener listener) {
        mReceiver.addVCardListener(listener);
    }

    @Override
    public void removeVCardListener(IVCardListener listener) {
        mReceiver.removeVCardListener(listener);
    }

    @Override
    public void addAccountPresenceListener(IAccountPresenceListener listener) {
        mReceiver.addAccountPresenceListener(listener);
    }

    @Override
    public void setup() {
        mReceiver.setup();
    }

    @Override
    public void requestPresenceSync(Credential credentials) {
        mSender.requestPresenceSync(credentials);
    }

    @Override
    public void sendAvailabilityInfo(String channel, PresenceStrategy strategy,
                                     ProtocolAccountPresence presence) {

        // Under PresenceSync, if no Google presence has been stored for this channel, the builder
        // returns null and nothing is sent. Every other strategy yields a packet.
        IPacket packet = makeAvailablePresencePacketBasedOnStrategy(channel, presence, strategy);

        if (packet != null) {
            OutgoingPacket outgoingPacket = new OutgoingPacketWithoutAck(packet);
            mSender.send(channel, outgoingPacket);
        }

    }

    @Override
    public void addAvailabilityListener(IContactAvailabilityListener listener) {
        mReceiver.addAvailabilityListener(listener);
    }

    @Override
    public void sendReceipt(String channel, ProtocolReceipt receipt) {

        IPacket packet = mPacketMaker.makeReceiptPacket(receipt);
        OutgoingPacket outgoingPacket = new OutgoingPacketWithoutAck(packet);

        mSender.send(channel, outgoingPacket);
    }

    @Override
    public void addReceiptListener(IReceiptListener listener) {
        mReceiver.addReceiptListener(listener);
    }

    @Override
    public void removeReceiptListener(IReceiptListener listener) {
        mReceiver.removeReceiptListener(listener);
    }

    @Override
    public void getHistory(String channel, IPacket contact) {

    }

    @Override
    public void verifyCredentials(String channel, IPacket credentials) {

    }

    @Override
    public void logout(String channel, ICallback<Void, Void> callback) {
        // The unavailable presence is handed to the sender before the disconnect is requested, so
        // it goes out on the stream while that stream is still registered. The callback is passed
        // to the sender unchanged, and the sender also reports success when the stream is missing
        // or already being removed.
        IPacket packet = mPacketMaker.makeUnavailablePresencePacket();

        OutgoingPacket outgoingPacket = new OutgoingPacketWithoutAck(packet);
        mSender.send(channel, outgoingPacket);

        mSender.logout(channel, callback);
    }

    @Override
    public void requestVCard(String channel, String jid) {
        IPacket packet = mPacketMaker.makeVCardRequestPacket(jid);
        OutgoingPacket outgoingPacket = new OutgoingPacketWithoutAck(packet);

        mSender.send(channel, outgoingPacket);
    }

    @Override
    public void addChatStateListener(IChatStateListener listener) {
        mReceiver.addChatStateListener(listener);
    }

    @Override
    public void addDisconnectionListener(IDisconnectionListener disconnectionListener) {
        mReceiver.addDisconnectionListener(disconnectionListener);
    }

    private IPacket getBoostPacketBasedOnLoginStrategy(Credential credentials,
                                                       PresenceStrategy strategy, ProtocolAccountPresence presence, List<ProtocolFeatures> optionalFeatures) {

        IPacket boostPacket = mPacketMaker.makeBoostPacketWithoutPresence(
                credentials, optionalFeatures);

        addPresenceBasedOnStrategy(strategy, boostPacket, presence);

        return boostPacket;
    }

    private void addPresenceBasedOnStrategy(PresenceStrategy strategy,
                                            IPacket boostPacket, ProtocolAccountPresence presence) {

        // Only SimplePresence puts the presence into the boost packet, and every other strategy
        // logs in with a boost that carries no presence. strategy must be non-null, because equals
        // is called on it.
        if (strategy.equals(PresenceStrategy.SimplePresence))
            mPacketMaker.addPresenceToBoost(boostPacket, presence);
    }

    /**
     * For PresenceSync, the new packet is derived from the last Google presence the receiver
     * recorded for the channel through updateAccountPresence. If none has been recorded yet, the
     * result is null. Every other strategy gets a plain available presence built from presence
     * alone. For example, PresenceSync on a channel that has never had updateAccountPresence
     * called returns null, while SimplePresence on the same channel returns a packet.
     */
    public IPacket makeAvailablePresencePacketBasedOnStrategy(String channel,
                                                              ProtocolAccountPresence presence, PresenceStrategy strategy) {

        IPacket packet;

        switch (strategy) {

            case PresenceSync:
                IPacket previousGooglePresence = mReceiver
                        .getGooglePresenceFor(channel);

                packet = previousGooglePresence != null ? mPacketMaker
                        .makeGooglePresenceSyncPacket(presence,
                                previousGooglePresence) : null;
                break;

            default:
                packet = mPacketMaker.makeAvailablePresencePacket(presence);
                break;

        }

        return packet;
    }

}
