/*
 * Checked exception whose message names the requested stream and lists the streams that do exist.
 */
package to.talk.jalebi.serverProxy.stream.exception;

import java.util.Set;

@SuppressWarnings("serial")
public class NoSuchStreamException extends Exception {
	public NoSuchStreamException(String streamRequested, Set<String> existingStreams) {
		super(streamRequested + " does not exist. Available streams : " + existingStreams);
	}
}
