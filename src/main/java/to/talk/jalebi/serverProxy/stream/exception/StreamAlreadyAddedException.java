/*
 * Checked exception whose message names a stream that was already added.
 */
package to.talk.jalebi.serverProxy.stream.exception;

@SuppressWarnings("serial")
public class StreamAlreadyAddedException extends Exception {
	public StreamAlreadyAddedException(String stream) {
		super ("Stream already added : " + stream);
	}
}
