// Stand-in for android.net.http.AndroidHttpClient, which Android no longer ships: it hands every
// request on to Apache httpclient 4.5. Only the members utils/HttpClient uses.
package android.net.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Uses the JVM's default TLS trust and host-name check, as the real client uses the platform's.
 * HTTPS goes through its own socket factory, since the platform's older copy of httpclient's
 * SSLSocketFactory does not fit httpclient 4.5.
 */
@SuppressWarnings("deprecation")
public final class AndroidHttpClient {
	private final DefaultHttpClient mClient;

	private AndroidHttpClient(String userAgent) {
		// Android's newInstance sets 20-second connect and socket timeouts and turns redirects
		// off; this stub keeps DefaultHttpClient's defaults, which have no timeouts and follow
		// redirects.
		mClient = new DefaultHttpClient();
		HttpProtocolParams.setUserAgent(mClient.getParams(), userAgent);
		mClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", 443, new TlsSocketFactory()));
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public HttpParams getParams() {
		return mClient.getParams();
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return mClient.execute(request);
	}

	public void close() {
		mClient.getConnectionManager().shutdown();
	}

	private static final class TlsSocketFactory implements SchemeLayeredSocketFactory {

		private SSLSocketFactory factory() throws IOException {
			try {
				return SSLContext.getDefault().getSocketFactory();
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(e);
			}
		}

		public Socket createSocket(HttpParams params) throws IOException {
			return factory().createSocket();
		}

		public Socket connectSocket(Socket socket, InetSocketAddress remote, InetSocketAddress local,
				HttpParams params) throws IOException {
			if (socket == null) {
				socket = createSocket(params);
			}
			if (local != null) {
				socket.bind(local);
			}
			socket.connect(remote, HttpConnectionParams.getConnectionTimeout(params));
			socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
			return verified((SSLSocket) socket, remote.getHostName());
		}

		public Socket createLayeredSocket(Socket socket, String host, int port, HttpParams params)
				throws IOException {
			return verified((SSLSocket) factory().createSocket(socket, host, port, true), host);
		}

		public boolean isSecure(Socket socket) {
			return true;
		}

		private static SSLSocket verified(SSLSocket socket, String host) throws IOException {
			socket.startHandshake();
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession())) {
				throw new SSLPeerUnverifiedException("host name " + host);
			}
			return socket;
		}
	}
}
