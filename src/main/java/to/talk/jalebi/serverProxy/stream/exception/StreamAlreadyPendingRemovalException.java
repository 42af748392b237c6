/*
 * Checked exception whose message names the stream already pending removal.
 */
package to.talk.jalebi.serverProxy.stream.exception;

@SuppressWarnings("serial")
public class StreamAlreadyPendingRemovalException extends Exception {
	public StreamAlreadyPendingRemovalException(String stream) {
		super ("Stream already pending removal : " + stream);
	}
}
