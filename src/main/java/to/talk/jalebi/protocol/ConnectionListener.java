/*
 * Reacts to the outcome of a chat-server connection attempt and reports it to a login callback. On
 * success it first sends an enable-reflection packet when the feature config allows it. It then
 * scans the connection packets for a full JID, a password token with its expiry and creation
 * metadata, and a refresh token, and passes the collected map to the callback's success. On
 * failure it maps the failure packets to one LoginFailureReason. Subclasses extend
 * configureFeatures to add post-connect requests.
 */
package to.talk.jalebi.protocol;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import to.talk.jalebi.app.config.FeatureConfig;
import to.talk.jalebi.contracts.protocol.OutgoingPacketWithoutAck;
import to.talk.jalebi.contracts.serverProxy.IConnectionListener;
import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.utils.Utils;

public class ConnectionListener implements IConnectionListener {

    /**
     * Protected so subclasses can send further requests for the same account after connecting.
     */
    protected XMPPChatProtocolSender mSender;
    protected XMPPChatProtocolReceiver mReceiver;
    protected Credential mCredential;

    /**
     * Each onConnected call ends in success with the credential map, and each onConnectionFailure
     * call ends in failure with a reason.
     */
    private ICallback<Map<String, String>, LoginFailureReason> mLoginCallback;

    public ConnectionListener(Credential credential, XMPPChatProtocolReceiver receiver,
            XMPPChatProtocolSender sender,
            ICallback<Map<String, String>, LoginFailureReason> loginCallback) {
        this.mCredential = credential;
        this.mReceiver = receiver;
        this.mSender = sender;
        mLoginCallback = loginCallback;
    }

    @Override
    public void onConnected(List<IPacket> packets) {
    	// Runs before the packet scan, so feature requests are sent before the callback learns of
    	// success.
    	configureFeatures();

        // Keys written are fullJid, time, metaCreated, token and refresh-token. A key is present
        // only if a matching packet arrived, and a later matching packet overwrites an earlier
        // one.
        Map<String, String> credMap = new HashMap<String, String>();
        for (IPacket eachPacket : packets) {
        	
            checkForRefreshToken(credMap, eachPacket);
            checkAndSetToken(credMap, eachPacket);
            setJid(credMap, eachPacket);
        }
        mLoginCallback.success(credMap);
    }

	public void configureFeatures() {
		String bareJid = mCredential.getBareJid();
		FeatureConfig config = FeatureConfig.getInstance();
    	if (config.isReflectionEnabled())
    	{
    		IPacket enableReflectionPacket = new PacketMaker().makeEnableReflectionPacket();
    		// The reflection request is sent without waiting for an acknowledgement.
    		mSender.send(bareJid, new OutgoingPacketWithoutAck(enableReflectionPacket) );
    	}
	}

    private void setJid(Map<String, String> credMap, IPacket eachPacket) {
        if (eachPacket.is("jid")) {
            String fullJid = eachPacket.getText();
            credMap.put("fullJid", fullJid);
        }
    }

    private void setToken(Map<String, String> credMap, IPacket token) {

        if (token.is("pw-token")) {

            // Expiry and creation metadata are stored as the raw attribute strings, without
            // parsing.
            String time = token.getAttribute("expires_in_minutes");
            String metaCreated = token.getAttribute("meta_created");

            String tokenVal = token.getText();

            credMap.put("time", time);
            credMap.put("metaCreated", metaCreated);
            credMap.put("token", tokenVal);

        }
    }

    private IPacket checkAndSetToken(Map<String, String> credMap, IPacket eachPacket) {

        // The token is read only as a child of a success packet; a pw-token packet at the top
        // level is not picked up.
        if (eachPacket.is("success") && eachPacket.hasChild("pw-token")) {

            IPacket tokenPacket = eachPacket.getChild("pw-token");
            setToken(credMap, tokenPacket);
        }

        return null;

    }

    private void checkForRefreshToken(Map<String, String> credMap, IPacket eachPacket) {

        // As with the password token, only a refresh-token child of a success packet counts.
        if (eachPacket.is("success") && eachPacket.hasChild("refresh-token")) {

            IPacket refreshToken = eachPacket.getChild("refresh-token");
            credMap.put("refresh-token", refreshToken.getText());
            Utils.logD("XXX", "refresh token received");
        }
    }

    @Override
    public void onConnectionFailure(List<IPacket> failures) {
        LoginFailureReason reason = findReasonForFailure(failures);
        mLoginCallback.failure(reason);
    }

    private LoginFailureReason findReasonForFailure(List<IPacket> failures) {

        // Starts at UNKNOWN, so a list holding only unrecognized packets yields UNKNOWN.
        LoginFailureReason reason = LoginFailureReason.UNKNOWN;
        // An empty failure list gives UNABLE_TO_CONNECT.
        if (failures.size() == 0) {
            reason = LoginFailureReason.UNABLE_TO_CONNECT;
        } else {
            // Each recognized packet overwrites the reason, so the last recognized one wins. For
            // example, [auth-fail, host-unknown] yields SERVICE_UNAVAILABLE, while [auth-fail,
            // other] stays INVALID_CREDS because unrecognized packets are only logged.
            for (IPacket failure : failures) {

                if (failure.is("auth-fail")) {
                    reason = LoginFailureReason.INVALID_CREDS;

                } else if (failure.is("temp-auth-fail")) {
                    // A temporary auth failure and an unknown host both map to
                    // SERVICE_UNAVAILABLE.
                    reason = LoginFailureReason.SERVICE_UNAVAILABLE;

                } else if (failure.is("host-unknown")) {
                    reason = LoginFailureReason.SERVICE_UNAVAILABLE;

                } else if (failure.is("invalid-bind-response")) {
                    reason = LoginFailureReason.TOO_MANY_SESSIONS;

                }else if (failure.is("previous-stream-removed")) {
                    reason = LoginFailureReason.PREVIOUS_STREAM_NOW_REMOVED;
                    
                }else if (failure.is("stream-already-added")) {
                    reason = LoginFailureReason.STREAM_ALREADY_ADDED;

                } else {
                    Utils.logE("TalkTo_ConnectionListener", "unhandled login failure type: " + failure.getName());
                }
            }
        }
        return reason;
    }
}
