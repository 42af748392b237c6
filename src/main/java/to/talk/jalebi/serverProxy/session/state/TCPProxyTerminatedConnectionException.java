package to.talk.jalebi.serverProxy.session.state;

import to.talk.jalebi.serverProxy.connection.TCPProxyConnectionException;

/**
 * Raised when the server rejects the session while resuming it, so the session
 * is no longer valid and gets terminated.
 */
public class TCPProxyTerminatedConnectionException extends TCPProxyConnectionException {
}
