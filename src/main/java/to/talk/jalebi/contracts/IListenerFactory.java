/*
 * Declares the factory that builds the packet listeners an XMPPChatProtocolReceiver needs, one
 * getter per packet category, each handed that receiver. It also yields a packet logger and a
 * connection listener for the login path. Nothing here holds state or fixes a call order; whatever
 * order or sharing there is lies with the implementing class.
 */
package to.talk.jalebi.contracts;

import java.util.Map;

import to.talk.jalebi.contracts.serverProxy.IConnectionListener;
import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.protocol.Credential;
import to.talk.jalebi.protocol.Listeners.IProtocolPacketListener;
import to.talk.jalebi.protocol.LoginFailureReason;
import to.talk.jalebi.protocol.PresenceStrategy;
import to.talk.jalebi.protocol.XMPPChatProtocolReceiver;
import to.talk.jalebi.protocol.XMPPChatProtocolSender;

/**
 * Produces listeners for the different packet categories suitable for the XMPPReceiver.
 *
 */
public interface IListenerFactory {

    /**
     * Unlike every other getter here, it takes no receiver, so the listener it returns is not tied
     * to one through this call.
     */
    IProtocolPacketListener getProtocolPacketLogger();

    IProtocolPacketListener getMessageListener(XMPPChatProtocolReceiver receiver);

    IProtocolPacketListener getPresenceListener(XMPPChatProtocolReceiver receiver);

    IProtocolPacketListener getBulkPresencesListener(XMPPChatProtocolReceiver receiver);

    IProtocolPacketListener getRosterListener(XMPPChatProtocolReceiver receiver);

    IProtocolPacketListener getMetaRosterListener(XMPPChatProtocolReceiver receiver);

    IProtocolPacketListener getVCardListener(XMPPChatProtocolReceiver receiver);

    IProtocolPacketListener getBoostListener(XMPPChatProtocolReceiver receiver);

    IProtocolPacketListener getSubscriptionListener(XMPPChatProtocolReceiver receiver);

    IProtocolPacketListener getReflectedMessageListener(XMPPChatProtocolReceiver receiver);

    IProtocolPacketListener getGooglePresenceListener(XMPPChatProtocolReceiver receiver);

    /**
     * This is the only method that also takes a sender, a credential and a callback. The callback
     * reports success as a string map and failure as a LoginFailureReason, the same types that
     * IChatProtocol.login uses.
     */
    IConnectionListener getConnectionListenerBasedOnStrategy(PresenceStrategy strategy, Credential credential,
            XMPPChatProtocolReceiver receiver, XMPPChatProtocolSender sender,
            ICallback<Map<String, String>, LoginFailureReason> callback);
}
