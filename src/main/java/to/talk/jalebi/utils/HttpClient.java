/*
 * Sends blocking HTTP GET and POST requests and turns each reply into a CustomHttpResponse holding
 * the status code and body text. The overloads without a content type pass null on to the fuller
 * versions. Both request kinds end in execute, which builds a fresh AndroidHttpClient with connect
 * and read timeouts, runs the request, logs it and closes the client. A failure does not throw to
 * the caller: GET and POST return null instead.
 */
package to.talk.jalebi.utils;

import android.net.http.AndroidHttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import to.talk.jalebi.contracts.utils.IHttpClient;

public class HttpClient implements IHttpClient{
	/**
	 * Ten seconds to open a connection, and at most eighty seconds of waiting for data on the open
	 * socket.
	 */
	private static final int CONN_TIMEOUT = 10 * 1000;
	private static final int SOCKET_TIMEOUT = 80 * 1000;
	private static final String USER_AGENT = "TalkTo_Andro";
	private static final String LOG_TAG = "TalkTo_HTTPClient";
	
	public HttpClient() {
	}

	@Override
	public CustomHttpResponse get(URI uri) {
		return get(uri, null);
	}

	@Override
	public CustomHttpResponse get(URI uri, String contentType) {
		HttpGet getRequest = new HttpGet(uri);
		// With a null content type no Content-Type header is set.
		if (contentType != null){
		    getRequest.setHeader("Content-Type", contentType);
		}
		return execute(getRequest);
	}

	@Override
	public CustomHttpResponse post(URI uri, String httpPayload) {
	    return post(uri, httpPayload, null);
	}

	@Override
	public CustomHttpResponse post(URI uri, String httpPayload, String contentType) {
	    // This stays null if the payload cannot be encoded, which matches what execute returns on
	    // a network failure.
	    CustomHttpResponse response = null;
		try {
			HttpPost postRequest = createPostRequest(uri, httpPayload);
            if (contentType != null){
                postRequest.setHeader("Content-Type", contentType);
            }
            response = execute(postRequest);
		} catch (UnsupportedEncodingException e) {
		}
		return response;
	}

	private HttpPost createPostRequest(URI uri, String httpPayload) throws UnsupportedEncodingException {
		HttpPost postRequest = new HttpPost();
		// The StringEntity constructor is what declares UnsupportedEncodingException.
		HttpEntity postPayload = new StringEntity(httpPayload);
		postRequest.setEntity(postPayload);
		postRequest.setURI(uri);
		return postRequest;
	}

	private CustomHttpResponse execute(HttpUriRequest httpRequest) {
		// Each request gets its own client, and the finally block closes it, so no connection is
		// carried over between calls.
		AndroidHttpClient client = AndroidHttpClient.newInstance(USER_AGENT);
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, CONN_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
		
		CustomHttpResponse response;
		try {
			final HttpResponse httpResponse = client.execute(httpRequest);
			
			String payload = null;
			// Only entity-carrying requests such as POST have their payload read back for the
			// debug log; for GET it is logged as null.
			if (httpRequest instanceof HttpEntityEnclosingRequest){
				HttpEntityEnclosingRequest enclosingRequest = (HttpEntityEnclosingRequest) httpRequest;
				payload =  EntityUtils.toString(enclosingRequest.getEntity());
			}
			
			// The body is collected by makeString, which drops line breaks. A response without an
			// entity, such as a 204, has an empty body.
			response = new CustomHttpResponse(httpResponse.getStatusLine().getStatusCode(),
					httpResponse.getEntity() == null ? "" : Utils.makeString(httpResponse.getEntity().getContent()));
			Utils.logD(LOG_TAG, "URI: " + httpRequest.getURI().toString() + ", payload: "
					+ payload + ", statusCode: " + response.getStatusCode() + ",responseBody: " + response.getResponseBody());
		} catch (IOException | SecurityException e) {
			// Timeouts surface as IOException, so callers must treat null as "no answer".
			response = null;
		}
        finally{
            client.close();
        }
		return response;
	}
}
