/*
 * Checked exception for a packet that was not expected, carrying the packet's XML form in its
 * message.
 */
package to.talk.jalebi.serverProxy.stream.exception;

import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.serverProxy.XMLUtils;

@SuppressWarnings("serial")
public class UnexpectedPacketException extends Exception {
	public UnexpectedPacketException(IPacket packet) {
		super("Packet not expected : " + XMLUtils.toXML(packet));
	}
}
