/*
 * Starts a JDK HttpServer on a free loopback port that answers every request with 204 and no body,
 * then checks that HttpClient.post returns that status and an empty body.
 */
package to.talk.jalebi.utils;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The blocking HTTP client gives the status of an answer without a body, such as 204 No Content.
 */
public class HttpClientTest {

	@Test
	public void answerWithoutBody() throws Exception {
		// Port 0 lets the system pick a free port, and backlog 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			// A length of -1 sends the headers with no body at all.
			ex.sendResponseHeaders(204, -1);
			ex.close();
		});
		server.start();
		try {
			// The context at / takes every path, so any path reaches the handler.
			URI uri = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/heartbeat");
			CustomHttpResponse response = new HttpClient().post(uri, "a=1");
			assertEquals(204, response.getStatusCode());
			assertEquals("", response.getResponseBody());
		} finally {
			server.stop(0);
		}
	}
}
