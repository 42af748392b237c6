/*
 * Supplies the chat protocol. Each call wraps the given server client in a new XMPPChatProtocol,
 * so no instance is shared between calls.
 */
package to.talk.jalebi.protocol;

import to.talk.jalebi.contracts.protocol.IChatProtocol;
import to.talk.jalebi.contracts.protocol.IProtocolFactory;
import to.talk.jalebi.contracts.serverProxy.IServerClient;

public class ProtocolFactory implements IProtocolFactory{

    @Override
    public IChatProtocol getChatProtocol(IServerClient client) {
        return new XMPPChatProtocol(client);
    }
}
