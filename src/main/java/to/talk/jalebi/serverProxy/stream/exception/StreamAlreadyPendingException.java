/*
 * Checked exception whose message names the stream that is already pending.
 */
package to.talk.jalebi.serverProxy.stream.exception;

@SuppressWarnings("serial")
public class StreamAlreadyPendingException extends Exception {
	public StreamAlreadyPendingException(String stream) {
		super ("Stream already pending for : " + stream);
	}
}
