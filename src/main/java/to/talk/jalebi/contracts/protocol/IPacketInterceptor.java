package to.talk.jalebi.contracts.protocol;

import to.talk.jalebi.contracts.serverProxy.OutgoingPacket;

/**
 * Callers must send the returned packet rather than the argument, because the interceptor may
 * return a new one.
 */
public interface IPacketInterceptor {

    /**
     * Informs the interceptor about a new outgoing packet, that is about to be sent.
     *
     * @param newPacket
     *            the new outgoing packet
     * @return the packet - the same or a new one, if the original packet was changed.
     */
    OutgoingPacket onNewOutgoingPacket(OutgoingPacket newPacket);

}
