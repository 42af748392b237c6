/*
 * Builds the packet listeners and the connection listener for a chat protocol receiver, choosing
 * implementations from the shared feature config. The meta-roster flag decides between the
 * meta-roster and plain roster listeners and between the two vCard listeners. The presence
 * strategy decides which connection listener subclass handles login. Every getter returns a new
 * listener instance on each call.
 */
package to.talk.jalebi.protocol;

import java.util.Map;

import to.talk.jalebi.app.config.FeatureConfig;
import to.talk.jalebi.contracts.IListenerFactory;
import to.talk.jalebi.contracts.serverProxy.IConnectionListener;
import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.protocol.Listeners.BoostListener;
import to.talk.jalebi.protocol.Listeners.BulkPresencesListener;
import to.talk.jalebi.protocol.Listeners.GooglePresenceSyncListener;
import to.talk.jalebi.protocol.Listeners.IProtocolPacketListener;
import to.talk.jalebi.protocol.Listeners.MessageListener;
import to.talk.jalebi.protocol.Listeners.MetaRosterListener;
import to.talk.jalebi.protocol.Listeners.PresenceListener;
import to.talk.jalebi.protocol.Listeners.ProtocolPacketLogger;
import to.talk.jalebi.protocol.Listeners.ReflectedMessageListener;
import to.talk.jalebi.protocol.Listeners.RosterListener;
import to.talk.jalebi.protocol.Listeners.SubscriptionListener;
import to.talk.jalebi.protocol.Listeners.VCardListener;
import to.talk.jalebi.protocol.Listeners.VCardsFromMetaContactListener;

public class ListenerFactory implements IListenerFactory {

	/**
	 * Static, so all factory instances share it, and each construction reassigns it from
	 * FeatureConfig.getInstance(). The getters read its flags on every call rather than once at
	 * construction.
	 */
	public static FeatureConfig mConfig;

	public ListenerFactory() {
		mConfig = FeatureConfig.getInstance();
	}

	@Override
	public IProtocolPacketListener getProtocolPacketLogger() {
		return new ProtocolPacketLogger();
	}

	@Override
	public IProtocolPacketListener getBoostListener(
			XMPPChatProtocolReceiver receiver) {
		return new BoostListener(receiver);
	}

	@Override
	public IProtocolPacketListener getBulkPresencesListener(
			XMPPChatProtocolReceiver receiver) {
		return new BulkPresencesListener(receiver);
	}

	@Override
	public IProtocolPacketListener getMetaRosterListener(
			XMPPChatProtocolReceiver receiver) {
		// Paired with getRosterListener. When isUsingMRS is true this returns the meta-roster
		// listener and the roster getter returns a no-op; when it is false the reverse holds, so
		// exactly one of the two is real.
		return mConfig.isUsingMRS() ? new MetaRosterListener(receiver)
				: DummyListener();
	}

	@Override
	public IProtocolPacketListener getRosterListener(
			XMPPChatProtocolReceiver receiver) {
		return !mConfig.isUsingMRS() ? new RosterListener(receiver)
				: DummyListener();
	}

	@Override
	public IProtocolPacketListener getPresenceListener(
			XMPPChatProtocolReceiver receiver) {
		return new PresenceListener(receiver);
	}

	@Override
	public IProtocolPacketListener getMessageListener(
			XMPPChatProtocolReceiver receiver) {
		return new MessageListener(receiver);
	}

	@Override
	public IProtocolPacketListener getSubscriptionListener(
			XMPPChatProtocolReceiver receiver) {
		return new SubscriptionListener(receiver);
	}

	@Override
	public IProtocolPacketListener getVCardListener(
			XMPPChatProtocolReceiver receiver) {
		// Uses the same flag as the roster getters: VCardsFromMetaContactListener when it is true,
		// VCardListener otherwise.
		return mConfig.isUsingMRS() ? new VCardsFromMetaContactListener(
				receiver) : new VCardListener(receiver);
	}

	@Override
	public IConnectionListener getConnectionListenerBasedOnStrategy(PresenceStrategy presenceStrategy, Credential credential, XMPPChatProtocolReceiver receiver, XMPPChatProtocolSender sender, ICallback<Map<String, String>, LoginFailureReason> loginCallback) {
		IConnectionListener connectionlistener;
		// Only PresenceSync gets the presence-sync listener, and any other strategy falls to the
		// simple-presence listener. A null strategy throws NullPointerException from the enum
		// switch.
		switch(presenceStrategy) {
		case PresenceSync:{
			connectionlistener = new ConnectionListenerForPresenceSync(credential, receiver, sender, loginCallback);
			break;
		}		
		default : {
			connectionlistener = new ConnectionListenerForSimplePresence(credential, receiver, sender, loginCallback);
			break;
		}	
		}
		return connectionlistener;
	}

	@Override
    public IProtocolPacketListener getReflectedMessageListener(
            XMPPChatProtocolReceiver receiver) {
	    return new ReflectedMessageListener(receiver);
	}

	@Override
	public IProtocolPacketListener getGooglePresenceListener(
			XMPPChatProtocolReceiver receiver) {
		return new GooglePresenceSyncListener(receiver);
	}
	
	/**
	 * Returns a listener that ignores every packet. It stands in for a disabled listener so that
	 * callers never receive null.
	 */
	private IProtocolPacketListener DummyListener() {
		return new IProtocolPacketListener() {

			@Override
			public void onNewIncomingPacket(String fromBareJid, IPacket newPacket) {
				// does nothing
			}
		};
	}
}
