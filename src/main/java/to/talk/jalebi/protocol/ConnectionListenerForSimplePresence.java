/*
 * Connection listener with no behaviour beyond the base class; the factory picks it for every
 * presence strategy other than PresenceSync.
 */
package to.talk.jalebi.protocol;

import java.util.Map;

import to.talk.jalebi.contracts.utils.ICallback;

public class ConnectionListenerForSimplePresence extends ConnectionListener {

	public ConnectionListenerForSimplePresence(Credential credential,
			XMPPChatProtocolReceiver receiver,
			XMPPChatProtocolSender sender,
			ICallback<Map<String,String>, LoginFailureReason> loginCallback) {
		super(credential, receiver, sender, loginCallback);
	}
}
