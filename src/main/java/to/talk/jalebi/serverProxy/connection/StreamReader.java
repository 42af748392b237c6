/*
 * Turns the server's XML stream into IPacket trees using a pull parser over the buffered socket
 * reader. readStartTag reads only an opening tag, which suits the long-lived session element.
 * readPacket and makePacket read a whole element with all its nested children. A prefixed element
 * name "p:local" becomes a packet named local with namespace p. Any other event where a start tag
 * is expected raises XmlPullParserException.
 */
package to.talk.jalebi.serverProxy.connection;

import java.io.BufferedReader;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import to.talk.jalebi.contracts.serverProxy.IPacket;
import to.talk.jalebi.contracts.serverProxy.Packet;

public class StreamReader {

	private static final String LOGTAG = "TALKTO_Reader";
	private BufferedReader buffer;

	private XmlPullParser parser;

	public StreamReader(BufferedReader readBuffer) throws XmlPullParserException {
		buffer = readBuffer;
		parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(buffer);
	}

	public IPacket readStartTag() throws IOException, XmlPullParserException {
		int eventType = parser.next();
		if (eventType != XmlPullParser.START_TAG) {
			throw new XmlPullParserException("start tag expected but got event : " + eventType);
		}
		return makeStartTag();
	}

	private IPacket makeStartTag() {
		String name = parser.getName();
		IPacket packet = getPacket(name);

		int attrSize = parser.getAttributeCount();
		for (int i = 0; i < attrSize; i++) {
			String fullAttr = parser.getAttributeName(i);
			String attr;
			// For a prefixed attribute only the part before the colon is kept, so "p:name" is
			// stored as "p".
			if (fullAttr.contains(":")) {
				attr = fullAttr.split(":")[0];
			} else {
				attr = fullAttr;
			}
			packet.addAttribute(attr, parser.getAttributeValue(i));
		}
		return packet;
	}

	private IPacket getPacket(String name) {
		IPacket packet;
		// Example: "ns:item" gives a packet named "item" with namespace "ns".
		if (name.contains(":")) {
			String nodeName = name.split(":")[1];
			String namespace = name.split(":")[0];
			packet = new Packet(nodeName);
			packet.setNamespace(namespace);
		} else {
			packet = new Packet(name);
		}
		return packet;
	}

	public IPacket readPacket() throws IOException, XmlPullParserException {
		int eventType = parser.next();
		if (eventType != XmlPullParser.START_TAG) {
			throw new XmlPullParserException("start tag expected but got event : " + eventType);
		}

		return makePacket();
	}

	/**
	 * Requires the parser to be positioned on a START_TAG. It builds that tag, then reads its
	 * contents.
	 */
	public IPacket makePacket() throws IOException, XmlPullParserException {
		IPacket packet = makeStartTag();
		return makePacket(packet);
	}

	/**
	 * Recurses once for each nested start tag and returns at the matching end tag. Any other
	 * event, such as end of document on a closed stream, throws.
	 */
	public IPacket makePacket(IPacket startTag) throws XmlPullParserException, IOException {
		int eventType;
		while (true) {
			eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {
				startTag.addChild(makePacket());

			} else if (eventType == XmlPullParser.TEXT) {

				// Each text event calls setText on the same packet, so an element with text split
				// around children gets several calls.
				startTag.setText(parser.getText());

			} else if (eventType == XmlPullParser.END_TAG) {

				break;
			} else {
				throw new XmlPullParserException("not handled event type : " + eventType);
			}
		}

		return startTag;
	}

	public void disconnect() throws IOException {
		buffer.close();
	}

}
