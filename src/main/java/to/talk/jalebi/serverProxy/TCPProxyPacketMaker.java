/*
 * Builds the control packets sent to the TCP handler. Transport packets (ping, pong, r, a) carry
 * the transport namespace, stream packets (add, remove) carry the stream namespace, and
 * device-address carries the session namespace. Five of them come wrapped as OutgoingPacket with
 * empty sent and error callbacks, and only the r request is marked as needing an ack. streamAdd
 * and deviceAddressStanza return bare packets, so the caller does any wrapping.
 */
package to.talk.jalebi.serverProxy;

import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.contracts.serverProxy.OutgoingPacket;
import to.talk.jalebi.contracts.serverProxy.Packet;

public class TCPProxyPacketMaker {

	public static OutgoingPacket ping() {
		IPacket packet = new Packet("ping");
		addTransportXmlns(packet);
		return makeOutgoingPacket(packet, false);
	}

	public static OutgoingPacket pong() {
		IPacket packet = new Packet("pong");
		addTransportXmlns(packet);
		return makeOutgoingPacket(packet, false);
	}

	public static IPacket streamAdd(String endpoint, String streamName,
	                                   String version, IPacket connectionPacket) {
		IPacket packet = new Packet("add");
		packet.addAttribute(TCPProxyContract.Attrs.streamName, streamName);
		packet.addAttribute(TCPProxyContract.Attrs.entity, endpoint);
		packet.addAttribute(TCPProxyContract.Attrs.version, version);
		// The caller's connection packet is nested as the single child of add.
		packet.addChild(connectionPacket);
		addStreamXmlns(packet);
		return packet;
	}

	public static OutgoingPacket streamRemove(String streamName) {
		IPacket packet = new Packet("remove");
		packet.addAttribute(TCPProxyContract.Attrs.streamName, streamName);
		addStreamXmlns(packet);
		return makeOutgoingPacket(packet, false);
	}

	public static OutgoingPacket ackRequiredStanza() {
		IPacket packet = new Packet("r");
		addTransportXmlns(packet);
		return makeOutgoingPacket(packet, true);
	}

	public static OutgoingPacket ackStanza(int serverPacketCount) {
		IPacket packet = new Packet("a");
		// The count goes into attribute v as decimal text, so 42 becomes v='42' when serialized.
		packet.addAttribute("v", String.valueOf(serverPacketCount));
		addTransportXmlns(packet);
		return makeOutgoingPacket(packet, false);
	}

	private static void addStreamXmlns(IPacket packet) {
		packet.addAttribute("xmlns", TCPProxyContract.Namespaces.stream);
	}

	private static void addTransportXmlns(IPacket packet) {
		packet.addAttribute("xmlns", TCPProxyContract.Namespaces.transport);
	}

	private static OutgoingPacket makeOutgoingPacket(IPacket packet,
	                                                 boolean requiresAck) {
		// Both callbacks are empty, so sending or failing to send these packets triggers nothing
		// here.
		return new OutgoingPacket(packet, requiresAck) {
			@Override
			public void onSent() {
			}

			@Override
			public void onError() {
			}
		};
	}

	public static Packet deviceAddressStanza(String deviceAddress) {
		Packet deviceAddressStanza = new Packet("device-address");
		addSessionXmlns(deviceAddressStanza);
		// The address is carried as the element text, not as an attribute.
		deviceAddressStanza.setText(deviceAddress);
		return deviceAddressStanza;
	}

	private static void addSessionXmlns(Packet packet) {
		packet.addAttribute("xmlns", TCPProxyContract.Namespaces.session);
	}

}
