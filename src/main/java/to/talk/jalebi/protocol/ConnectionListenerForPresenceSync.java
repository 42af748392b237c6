/*
 * Connection listener that, after the base feature setup, asks the sender for presence sync on the
 * account's credential. The request goes out on every successful connection, before the login
 * callback fires.
 */
package to.talk.jalebi.protocol;

import java.util.Map;

import to.talk.jalebi.contracts.utils.ICallback;

public class ConnectionListenerForPresenceSync extends ConnectionListener {

	public ConnectionListenerForPresenceSync(Credential credential,
			XMPPChatProtocolReceiver receiver, XMPPChatProtocolSender sender,
			ICallback<Map<String, String>, LoginFailureReason> loginCallback) {
		super(credential, receiver, sender, loginCallback);
	}

	@Override
	public void configureFeatures() {
		super.configureFeatures();
		mSender.requestPresenceSync(mCredential);
	}

}
