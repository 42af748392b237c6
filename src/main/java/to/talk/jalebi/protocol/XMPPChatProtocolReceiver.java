/*
 * Keeps one listener set per kind of protocol event and fans each event out to every listener in
 * the matching set. Incoming traffic arrives through setup, which subscribes to the server
 * client's packetReceived and streamRemovedByServer events. Each packet goes to the protocol
 * packet listeners that the listener factory built at construction, and each of those listeners is
 * given this receiver so it can call its public dispatch methods, such as messageReceived or
 * updateAccountPresence. The receiver also keeps the last Google presence packet per channel in a
 * static map, which the protocol reads when it builds a presence sync packet. Because the listener
 * sets are HashSets, dispatch order does not follow registration order.
 */
package to.talk.jalebi.protocol;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import to.talk.jalebi.contracts.IListenerFactory;
import to.talk.jalebi.contracts.protocol.listenersForService.IChatStateListener;
import to.talk.jalebi.contracts.protocol.listenersForService.IContactAvailabilityListener;
import to.talk.jalebi.contracts.protocol.listenersForService.IContactListener;
import to.talk.jalebi.contracts.protocol.listenersForService.IDisconnectionListener;
import to.talk.jalebi.contracts.protocol.listenersForService.IMessageListener;
import to.talk.jalebi.contracts.protocol.listenersForService.IReceiptListener;
import to.talk.jalebi.contracts.protocol.listenersForService.ISubscriptionListener;
import to.talk.jalebi.contracts.protocol.listenersForService.IVCardListener;
import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.contracts.serverProxy.IServerClient;
import to.talk.jalebi.contracts.serverProxy.IncomingPacket;
import to.talk.jalebi.protocol.Listeners.IProtocolPacketListener;
import to.talk.jalebi.utils.Utils;
import to.talk.jalebi.utils.event.EventHandler;

public class XMPPChatProtocolReceiver {

    private static final String LOGTAG = "TALKTO_ProtocolReceiver";

    private Set<ISubscriptionListener> mSubscriptionListeners;
    private Set<IContactListener> mContactListeners;
    private Set<IMessageListener> mMessageListeners;
    private Set<IReceiptListener> mReceiptListeners;
    private Set<IContactAvailabilityListener> mContactAvailabilityListeners;
    private Set<IChatStateListener> mChatStateListeners;
    private Set<IVCardListener> mVCardListeners;
    private Set<IProtocolPacketListener> mProtocolPacketListeners;
    private Set<IDisconnectionListener> mDisconnectionListeners;
    private Set<IAccountPresenceListener> mAccountPresenceListeners;
    /**
     * The map is static, so every receiver instance shares one map from channel to the last Google
     * presence packet. synchronizedMap makes each single put or get atomic across threads. A
     * channel with no entry yields null from getGooglePresenceFor.
     */
    protected static Map<String, IPacket> googlePresences = Collections
            .synchronizedMap(new HashMap<String, IPacket>());
    private IServerClient mClient;
    private IListenerFactory mListenerFactory;


    /**
     * Only the protocol packet listeners are installed here. Nothing reaches them until setup
     * subscribes to the client's events, so construction and setup are two separate steps that
     * must both happen.
     */
    public XMPPChatProtocolReceiver(IServerClient client,
                                    IListenerFactory listenerFactory) {

        mSubscriptionListeners = new HashSet<>();
        mContactListeners = new HashSet<>();
        mMessageListeners = new HashSet<>();
        mReceiptListeners = new HashSet<>();
        mContactAvailabilityListeners = new HashSet<>();
        mChatStateListeners = new HashSet<>();
        mVCardListeners = new HashSet<>();
        mProtocolPacketListeners = new HashSet<>();
        mDisconnectionListeners = new HashSet<>();
        mAccountPresenceListeners = new HashSet<>();

        mClient = client;
        mListenerFactory = listenerFactory;

        init();
    }

    /**
     * Two paths reach this method: the client's streamRemovedByServer event once setup has run,
     * and the sender's send error as forwarded by the protocol. As a result, listeners cannot tell
     * a server-removed stream from a send to a channel that has no stream.
     */
    public void fireDisconnectionListeners(String channel) {
        for (IDisconnectionListener listener : mDisconnectionListeners) {
            listener.onDisconnection(channel);
        }
    }

    public void vCardHashReceived(String channel, String jid, String vCardHash) {

        for (IVCardListener listener : mVCardListeners) {
            listener.vCardHashReceived(channel, jid, vCardHash);
        }
    }

    /**
     * This loop is the same as the one in receiptReceived. Receipts that the protocol makes
     * locally when a sent message succeeds or fails therefore reach the same listeners as receipts
     * that come from the server.
     */
    public void fireServerReceiptListeners(String channel, ProtocolReceipt receipt) {
        for (IReceiptListener listener : mReceiptListeners) {
            listener.receiptReceived(channel, receipt);
        }
    }

    public void vCardReceived(String channel, VCard vcard) {
        for (IVCardListener listener : mVCardListeners) {
            listener.vCardReceived(channel, vcard);
        }
    }

    public void presenceReceived(String channel, Presence presence) {

        for (IContactAvailabilityListener listener : mContactAvailabilityListeners) {
            listener.updateAvailability(channel, presence);
        }
    }

    public void subscriptionRequestReceived(RosterContact contact) {
        for (ISubscriptionListener listener : mSubscriptionListeners) {
            listener.requestReceived(contact);
        }
    }

    public void subscriptionRequestAccepted(RosterContact contact) {
        for (ISubscriptionListener listener : mSubscriptionListeners) {
            listener.requestAccepted(contact);
        }
    }

    /**
     * contactList must be non-null, because its size is logged before dispatch.
     */
    public void contactsReceived(String channel, List<RosterContact> contactList) {

        Utils.logD(LOGTAG, "roster received : " + contactList.size());
        fireContactListeners(channel, contactList);
    }

    public void contactReceived(MetaContact metaContact) {
        fireContactListeners(metaContact);
    }

    /**
     * Marks the end of a roster by passing its version to every contact listener as the new
     * address book version. No channel is supplied with it.
     */
    public void rosterEndReceived(String version) {
        for (IContactListener listener : mContactListeners) {
            listener.newAddressBookVersion(version);
        }
    }

    public void messageReceived(String channel, ProtocolMessage chatMessage) {
        for (IMessageListener listener : mMessageListeners) {
            listener.messageReceived(channel, chatMessage);
        }
    }

    public void receiptReceived(String channel, ProtocolReceipt receipt) {
        for (IReceiptListener listener : mReceiptListeners) {
            listener.receiptReceived(channel, receipt);
        }
    }

    /**
     * The channel is the entity of the incoming packet, as set up in setup. Every protocol packet
     * listener receives every packet.
     */
    public void fireProtocolPacketListeners(String channel, IPacket newPacket) {
        for (IProtocolPacketListener listener : mProtocolPacketListeners) {
            listener.onNewIncomingPacket(channel, newPacket);
        }
    }


    /**
     * Because the sets are HashSets, adding a listener that is already present has no effect. In
     * the same way, removing a listener that was never added does nothing.
     */
    public void addMessageListener(IMessageListener listener) {
        mMessageListeners.add(listener);
    }

    public void addAvailabilityListener(IContactAvailabilityListener listener) {
        mContactAvailabilityListeners.add(listener);
    }

    public void addReceiptListener(IReceiptListener listener) {
        mReceiptListeners.add(listener);
    }

    public void addChatStateListener(IChatStateListener listener) {
        mChatStateListeners.add(listener);
    }

    public void addContactListener(IContactListener listener) {
        mContactListeners.add(listener);
    }

    public void addVCardListener(IVCardListener listener) {
        mVCardListeners.add(listener);
    }

    public void addDisconnectionListener(
            IDisconnectionListener disconnectionListener) {
        mDisconnectionListeners.add(disconnectionListener);
    }

    public void removeContactListener(IContactListener listener) {
        mContactListeners.remove(listener);
    }

    public void removeMessageListener(IMessageListener listener) {
        mMessageListeners.remove(listener);
    }

    public void removeReceiptListener(IReceiptListener listener) {
        mReceiptListeners.remove(listener);
    }

    public void removeVCardListener(IVCardListener listener) {
        mVCardListeners.remove(listener);
    }

    public void addAccountPresenceListener(IAccountPresenceListener listener) {
        mAccountPresenceListeners.add(listener);
    }

    public void removeAccountPresenceListener(IAccountPresenceListener listener) {
        mAccountPresenceListeners.remove(listener);
    }

    private void fireContactListeners(final MetaContact metaContact) {
        for (IContactListener listener : mContactListeners) {
            listener.newContact(metaContact);
        }
    }

    /**
     * Asks the factory for the packet logger and ten typed listeners, giving each typed listener
     * this receiver. The order in which they are added here does not set the dispatch order,
     * because they go into a HashSet.
     */
    private void addProtocolPacketListeners() {
        mProtocolPacketListeners.add(mListenerFactory.getProtocolPacketLogger());
        mProtocolPacketListeners.add(mListenerFactory.getBoostListener(this));
        mProtocolPacketListeners.add(mListenerFactory.getBulkPresencesListener(this));
        mProtocolPacketListeners.add(mListenerFactory.getMetaRosterListener(this));
        mProtocolPacketListeners.add(mListenerFactory.getRosterListener(this));
        mProtocolPacketListeners.add(mListenerFactory.getPresenceListener(this));
        mProtocolPacketListeners.add(mListenerFactory.getMessageListener(this));
        mProtocolPacketListeners.add(mListenerFactory.getSubscriptionListener(this));
        mProtocolPacketListeners.add(mListenerFactory.getVCardListener(this));

        mProtocolPacketListeners.add(mListenerFactory.getReflectedMessageListener(this));
        mProtocolPacketListeners.add(mListenerFactory.getGooglePresenceListener(this));
    }

    private void init() {
        addProtocolPacketListeners();
    }

    private void fireContactListeners(String channel, List<RosterContact> contacts) {
        for (IContactListener listener : mContactListeners) {
            listener.newContacts(channel, contacts);
        }
    }

    /**
     * Records googlePresence as the latest one for the channel, replacing any earlier entry, and
     * only then tells the account presence listeners about the shared presence. Because the store
     * comes first, a listener that builds a presence sync from presenceChanged already finds the
     * new packet.
     */
    public void updateAccountPresence(String channel, ProtocolAccountPresence sharedPresence,
                                      IPacket googlePresence) {

        googlePresences.put(channel, googlePresence);

        for (IAccountPresenceListener listener : mAccountPresenceListeners) {
            listener.presenceChanged(channel, sharedPresence);
        }
    }

    public IPacket getGooglePresenceFor(String channel) {
        return googlePresences.get(channel);
    }

    /**
     * Subscribes to the client. A stream the server removes is reported as a disconnection of that
     * channel, and every received packet goes to all protocol packet listeners with its entity as
     * the channel.
     */
    public void setup() {

        mClient.streamRemovedByServer.addEventHandler(new EventHandler<String>() {
            @Override
            public void run(String channel) {
                fireDisconnectionListeners(channel);
            }
        });

        mClient.packetReceived.addEventHandler(new EventHandler<IncomingPacket>() {
            @Override
            public void run(IncomingPacket packet) {
                fireProtocolPacketListeners(packet.getEntity(), packet);
            }
        });

    }


}
