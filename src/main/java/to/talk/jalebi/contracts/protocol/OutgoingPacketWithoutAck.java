package to.talk.jalebi.contracts.protocol;

import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.contracts.serverProxy.OutgoingPacket;

/**
 * OutgoingPacketWithoutAck is an outgoing packet whose sent and error callbacks do nothing.
 *
 */
public class OutgoingPacketWithoutAck extends OutgoingPacket {

    public OutgoingPacketWithoutAck(IPacket packet) {
        // The false flag has the meaning OutgoingPacket gives it.
        super(packet, false);
    }

    /**
     * Both overrides are empty, so neither a successful send nor an error triggers anything.
     */
    @Override
    public void onSent() {}

    @Override
    public void onError() {}
}
