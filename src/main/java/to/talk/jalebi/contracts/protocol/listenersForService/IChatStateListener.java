/*
 * Marker interface with no methods; IChatProtocol.addChatStateListener takes it.
 */
package to.talk.jalebi.contracts.protocol.listenersForService;

public interface IChatStateListener {
}
