/*
 * Serializes an IPacket tree into an XML string by recursion: start tag with attributes, escaped
 * text, each child's XML, then the end tag. A null packet, including a null child, yields an empty
 * string.
 */
package to.talk.jalebi.serverProxy;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

import to.talk.jalebi.contracts.serverProxy.IPacket;

public class XMLUtils {
	public static String toXML(IPacket packet) {
		String s;
		if (packet != null) {
			// A non-empty namespace becomes a prefix, so namespace "x" and name "body" give
			// <x:body>; an xmlns attribute is written like any other attribute.
			String nodeName = getNodeName(packet);
			String startTag = getXMLStartTag(nodeName, packet.getAttrs());
			String body = getXMLBody(packet.getText(), packet.getChildren());
			String endTag = getXMLEndTag(nodeName);
			s = startTag + body + endTag;
		} else {
			s = "";
		}
		return s;
	}

	public static String getXMLStartTag(String nodeName,
	                                    Map<String, String> attrs) {
		StringBuilder sb = new StringBuilder();
		sb.append("<").append(nodeName);

		String space = " ";
		// Values are wrapped in single quotes and escaped with escapeXml, so a value a'b is
		// written as 'a&apos;b'.
		char quote = '\'';
		char equals = '=';

		// Attribute order follows the iteration order of the map's keys.
		for (String k : attrs.keySet()) {
			sb.append(space).append(k);
			sb.append(equals).append(quote).append(StringEscapeUtils.escapeXml(attrs.get(k))).append(quote);
		}


		// Each element gets an explicit end tag, even when it has no text or children.
		sb.append(">");

		return sb.toString();

	}

	private static String getXMLBody(String text, List<IPacket> children) {
		StringBuilder sb = new StringBuilder();

		// Text, when present, is written before all child elements.
		if (text != null){
			sb.append(StringEscapeUtils.escapeXml(text));
		}

		for (IPacket child : children) {
			sb.append(toXML(child));
		}

		return sb.toString();
	}

	public static String getXMLEndTag(String nodeName) {
		return "</" + nodeName + ">";
	}

	public static String getNodeName(IPacket packet) {
		return ((packet.getNamespace() != null && packet.getNamespace().length() > 0) ? packet.getNamespace() + ":" : "") + packet.getName();
	}
}
