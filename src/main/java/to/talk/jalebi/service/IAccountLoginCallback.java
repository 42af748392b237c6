package to.talk.jalebi.service;

import to.talk.jalebi.protocol.LoginFailureReason;

/**
 * Told how an account's login ends: success, rejected credentials, or a connection-level failure.
 */
public interface IAccountLoginCallback {

	void accountLoginSuccess();

	void accountLoginFailure();

	void loginConnectionFailure(LoginFailureReason failureReason);
}
