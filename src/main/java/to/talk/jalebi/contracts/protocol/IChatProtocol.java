package to.talk.jalebi.contracts.protocol;

import java.util.List;
import java.util.Map;

import to.talk.jalebi.contracts.protocol.listenersForService.IChatStateListener;
import to.talk.jalebi.contracts.protocol.listenersForService.IContactAvailabilityListener;
import to.talk.jalebi.contracts.protocol.listenersForService.IContactListener;
import to.talk.jalebi.contracts.protocol.listenersForService.IDisconnectionListener;
import to.talk.jalebi.contracts.protocol.listenersForService.IMessageListener;
import to.talk.jalebi.contracts.protocol.listenersForService.IReceiptListener;
import to.talk.jalebi.contracts.protocol.listenersForService.IVCardListener;
import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.protocol.Credential;
import to.talk.jalebi.protocol.IAccountPresenceListener;
import to.talk.jalebi.protocol.LoginFailureReason;
import to.talk.jalebi.protocol.PhoneContact;
import to.talk.jalebi.protocol.PresenceStrategy;
import to.talk.jalebi.protocol.ProtocolAccountPresence;
import to.talk.jalebi.protocol.ProtocolMessage;
import to.talk.jalebi.protocol.ProtocolReceipt;
import to.talk.jalebi.protocol.RosterContact;

/**
 * Chat protocol client.
 * 
 */
public interface IChatProtocol {

    /**
     * Initialize the protocol
     */
    public void setup();

    /**
     * Login to the server
     * 
     * @param Credential credential
     * @param PresenceStrategy presenceStrategy
     * @param ProtocolAccountPresence accountPresence
     * @param ICallback<Map<String, String>, LoginFailureReason> callback
     */
    public void login(Credential credential, PresenceStrategy presenceStrategy,
            ProtocolAccountPresence accountPresence, ICallback<Map<String, String>, LoginFailureReason> callback);

    
    /**
     * Logs out
     * 
     * @param String jid
     * @param ICallback<Void, Void> callback
     */
    void logout(String jid, ICallback<Void, Void> callback);


    /**
     * Requests confirmation if user credentials are correct.
     * 
     * @param jid
     * @param IPacket listener
     */
    public void verifyCredentials(String jid, IPacket listener);

    /**
     * Sends the updated availability (presence) information of the local user to the server.
     * 
     * @param String jid
     * @param PresenceStrategy strategy
     * @param ProtocolAccountPresence availability
     */
    public void sendAvailabilityInfo(String jid, PresenceStrategy strategy, ProtocolAccountPresence availability);

    /**
     * Requests a full presence list from the server.
     * 
     * @param credential
     */
    public void requestPresenceSync(Credential credential);

    /**
     * Adds the contact in the roster.
     * 
     * @param address
     * @param listener
     */
    public void addContact(String address, IPacket listener);

    /**
     * Requests contact list from server.
     * 
     * @param String jid
     */
    public void getContacts(String jid);

    /**
     * Sends address book to the server.
     * 
     * @param String jid
     * @param List
     *            <PhoneContact> localAddressBook
     * @param String addressBookVersion
     */
    public void sendImportedContacts(String jid, List<PhoneContact> localAddressBook, String addressBookVersion);

    /**
     * Gets the history of messages from the server for a certain jid or what ever kind of unique id.
     * 
     * @param String jid
     * @param IPacket listener
     */
    public void getHistory(String jid, IPacket listener);

    // Messaging Methods

    /**
     * Sends a message with the given chat to the server.
     * 
     * @param jid
     * @param message
     */
    public void sendMessage(String jid, ProtocolMessage message);

    /**
     * Sends a receipt to the server.
     * 
     * @param jid
     * @param protocolReceipt
     */
    public void sendReceipt(String jid, ProtocolReceipt protocolReceipt);

    /**
     * Linking takes a list of linked account ids, but unlinking takes a single RosterContact.
     */
    public void linkContacts(String jid, String accountId, List<String> linkedAccounts, String contactId);

    public void unlinkContacts(String jid, String accountId, RosterContact contact, String contactId);

    /**
     * Asks for the vCard of jid on the given account channel.
     */
    public void requestVCard(String channel, String jid);

    // Listeners for service callbacks

    public void addAvailabilityListener(IContactAvailabilityListener availabilityListener);

    /**
     * Message, receipt, contact and vCard listeners each have a remove method.
     */
    public void addMessageListener(IMessageListener messageListener);

    /**
     * Availability, chat state, disconnection and account presence listeners have no remove method
     * in this interface.
     */
    public void removeMessageListener(IMessageListener messageListener);

    public void addReceiptListener(IReceiptListener receiptListener);

    public void removeReceiptListener(IReceiptListener receiptListener);

    public void addChatStateListener(IChatStateListener stateListener);

    /**
     * Pair each add with the matching remove when a listener's owner goes away.
     */
    public void addContactListener(IContactListener contactListener);

    public void removeContactListener(IContactListener contactListener);

    public void addDisconnectionListener(IDisconnectionListener disconnectionListener);

    /**
     * There is no removeAccountPresenceListener in this interface.
     */
    public void addAccountPresenceListener(IAccountPresenceListener accountPresenceListener);

    public void addVCardListener(IVCardListener vCardListener);

    public void removeVCardListener(IVCardListener vCardListener);
}
