// Stand-in for android.net.http.AndroidHttpClient, which Android no longer ships: it hands every
// request on to Apache httpclient 4.5. Only the members utils/HttpClient uses.
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Uses the JVM's default TLS trust and host-name check, as the real client uses the platform's.
 */
@SuppressWarnings("deprecation")
public final class AndroidHttpClient {
	private final DefaultHttpClient mClient;

	private AndroidHttpClient(String userAgent) {
		mClient = new DefaultHttpClient();
		HttpProtocolParams.setUserAgent(mClient.getParams(), userAgent);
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
}
