/*
 * Extends Throwable directly, so catch (Exception) blocks do not catch it.
 */
package to.talk.jalebi.serverProxy.connection;

public class TCPProxyConnectionException extends Throwable {
}
