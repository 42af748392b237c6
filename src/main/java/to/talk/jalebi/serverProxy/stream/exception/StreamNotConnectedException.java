/*
 * Checked exception whose message names the unconnected stream and lists the streams that are
 * connected.
 */
package to.talk.jalebi.serverProxy.stream.exception;

import java.util.Set;

@SuppressWarnings("serial")
public class StreamNotConnectedException extends Exception {
	public StreamNotConnectedException(String stream, Set<String> connectedStreams) {
		super(stream + " is not connected. Connected streams : " + connectedStreams);
	}
}
