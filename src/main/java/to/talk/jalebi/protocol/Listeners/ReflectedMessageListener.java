/*
 * Unwraps messages that the server reflects back inside an iq query in the talk.to "#reflection"
 * namespace. The inner message element goes to MessageListener.processMessagePacket marked as
 * reflected, so it follows the same message and receipt handling as a direct message.
 */
package to.talk.jalebi.protocol.Listeners;

import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.protocol.XMPPChatProtocolReceiver;

public class ReflectedMessageListener implements IProtocolPacketListener {

    private XMPPChatProtocolReceiver mReceiver;

    public ReflectedMessageListener(XMPPChatProtocolReceiver receiver) {
        mReceiver = receiver;
    }

    @Override
    public void onNewIncomingPacket(String channel, IPacket packet) {
        if (isReflectedMessage(packet)) {
            IPacket message = extractMessagePacket(packet);
            // A new MessageListener is built per packet, sharing this listener's receiver, and
            // reflectedMessage is set to true.
            new MessageListener(mReceiver).processMessagePacket(channel, message, true);
        }
    }

    private boolean isReflectedMessage(IPacket packet) {
        if (isIQQuery(packet)) {
            IPacket query = packet.getChild("query");
            if (hasReflectionNamespace(query)) {
                return true;
            }
        }
        return false;
    }

    private boolean isIQQuery(IPacket packet) {
        return packet.is("iq") && packet.hasChild("query");
    }

    private IPacket extractMessagePacket(IPacket packet) {
        // Only the message element inside the query is forwarded; the outer iq is discarded.
        return packet.getChild("query").getChild("message");
    }

    private boolean hasReflectionNamespace(IPacket query) {
        // The namespace attribute must exist, and its value is compared ignoring case.
        return query.hasAttr("xmlns") &&
                query.getAttribute("xmlns").equalsIgnoreCase("http://talk.to/extension#reflection");
    }
}
