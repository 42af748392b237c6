/*
 * Holds the names used on the link to the TCP handler, namely namespaces, element names and
 * attribute names, together with static tests that classify incoming packets by those names. The
 * tests pick out the invalid-stream, invalid-rsid and invalid-ack errors, decide which packets
 * count toward acknowledgement and which need an acknowledgement at once, and recognise a session
 * reply or a stream management packet. Every member is static.
 */
package to.talk.jalebi.serverProxy;

import java.util.Arrays;

import to.talk.jalebi.contracts.serverProxy.IPacket;

public class TCPProxyContract {

	public static class Namespaces {
		/**
		 * Each namespace below is this base plus a suffix; for example, stream is
		 * "urn:tcp-handler:stream".
		 */
		private static String base = "urn:tcp-handler";
		public static String stream = base + ":stream";
		public static String transport = base + ":transport";
		public static String session = base + ":session";
	}

	public static class Packets {
		public static String session = "session";
		public static String error_invalidRsid = "invalid-rsid";
		public static String error_authFail = "auth-fail";

		public static String streamAdded = "added";
		public static String streamRemoved = "removed";
		public static String streamAddFail = "add-fail";
		public static String streamRemoveFail = "remove-fail";

		public static String error = "error";
		public static String error_invalidStream = "invalid-stream-name";
		public static String error_invalidAck = "invalid-ack";
	}

	public static class Attrs {
		public static String sessionId = "rsid";
		public static String deviceToken = "device_token";
		public static String deviceAddress = "device_address";
		public static String deviceType = "device_type";
		public static String streamName = "name";
		public static String entity = "entity";
		public static String ack = "ack";
		public static String packetAck = "tcp_a";
		public static String version = "version";
	}

	public static boolean isInvalidStreamError(IPacket packet) {
		return packet.is(TCPProxyContract.Packets.error)
				&& packet.hasChild(TCPProxyContract.Packets.error_invalidStream);
	}

	public static String getStreamNameForInvalidStreamError(IPacket packet) {
		// Returns the name attribute of the first child that has one, in child order; with no such
		// child the result is an empty string.
		for(IPacket child: packet.getChildren()){
			if(child.hasAttr("name")){
				return child.getAttribute("name");
			}
		}
		return "";
	}

	public static boolean isInvalidRsidError(IPacket packet) {
		return packet.is(Packets.error) && packet.hasChild(Packets.error_invalidRsid);
	}

	public static boolean isInvalidAckError(IPacket packet) {
		return packet.is(Packets.error) && packet.hasChild(Packets.error_invalidAck);
	}

	public static boolean packetIsToBeAcked(IPacket newPacket) {
		// A packet counts toward acknowledgement unless it is in the transport namespace, as are
		// the ping, pong, r and a packets TCPProxyPacketMaker builds, or is an invalid-ack error.
		return isNotTransportPacket(newPacket) && !isInvalidAckError(newPacket);
	}

	private static boolean isNotTransportPacket(IPacket newPacket) {
		String xmlns = newPacket.getAttribute("xmlns");
		// A packet with no xmlns counts as non-transport; the namespace match is exact.
		return xmlns == null || !xmlns.equals(Namespaces.transport);
	}

	public static boolean packetRequiresImmediateAck(IPacket packet) {
		// Only a message with a body or a removed notice needs an immediate ack; a message with no
		// body does not qualify.
		return isMessage(packet) || isStreamRemove(packet);
	}

	private static boolean isStreamRemove(IPacket packet) {
		return packet.is("removed");
	}

	private static boolean isMessage(IPacket packet) {
		return packet.is("message") && packet.hasChild("body");
	}

	public static boolean isValidSessionResponse(IPacket response) {
		return response.is(Packets.session) && response.hasAttr(Attrs.sessionId);
	}

	public static boolean isStreamManagementPacket(IPacket packet) {
		// Matches on the element name alone: added, add-fail, removed or remove-fail.
		return Arrays.asList(Packets.streamAdded, Packets.streamAddFail, Packets.streamRemoved, Packets.streamRemoveFail).contains(packet.getName());
	}
}
