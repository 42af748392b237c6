/*
 * Splits a login result three ways: success with a string attribute map, rejected credentials, or
 * a connection failure with its LoginFailureReason.
 */
package to.talk.jalebi.contracts.protocol.listenersForService;

import java.util.Map;

import to.talk.jalebi.protocol.Credential;
import to.talk.jalebi.protocol.LoginFailureReason;

public interface ILoginResponseListener {

    void onLoginSuccessful(Credential credential, Map<String, String> attributes);

    void onInvalidCredentials(Credential credential);

    void onConnectionFailure(Credential oldCredential, LoginFailureReason reason);

}
