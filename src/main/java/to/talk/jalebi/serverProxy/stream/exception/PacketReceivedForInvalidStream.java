/*
 * Checked exception for a packet that arrived on a stream that does not exist; the message embeds
 * the packet serialized as XML.
 */
package to.talk.jalebi.serverProxy.stream.exception;

import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.serverProxy.XMLUtils;

@SuppressWarnings("serial")
public class PacketReceivedForInvalidStream extends Exception {
	public PacketReceivedForInvalidStream(IPacket packet) {
		super("Packet : \n" + XMLUtils.toXML(packet) + "\n received for non existing stream. ");
	}
}
