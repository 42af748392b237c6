/*
 * One-method callback with an error string; registered through
 * IChatProtocol.addDisconnectionListener.
 */
package to.talk.jalebi.contracts.protocol.listenersForService;

public interface IDisconnectionListener {

	public void onDisconnection(String error);
}
