/*
 * Writes already-serialized packet strings to the socket's buffered writer.
 */
package to.talk.jalebi.serverProxy.connection;

import java.io.BufferedWriter;
import java.io.IOException;

public class StreamWriter {

	private static final String LOGTAG = "TALKTO_Writer";
	private BufferedWriter buffer;

	public StreamWriter(BufferedWriter writeBuffer) {
		buffer = writeBuffer;
	}

	public void send(String packet) throws IOException {
		buffer.write(packet);
		// Flushes after every packet so it leaves the buffer at once instead of waiting for more
		// data.
		buffer.flush();
	}

	public void disconnect() throws IOException {
		buffer.close();
	}

}
