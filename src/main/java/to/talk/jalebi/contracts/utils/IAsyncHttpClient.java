/*
 * Asynchronous HTTP contract: each GET or POST returns nothing and reports its outcome through the
 * callback, where both success and failure receive an ICustomHttpResponse. Each method has an
 * overload with a content type and one without.
 */
package to.talk.jalebi.contracts.utils;

import java.net.URI;

public interface IAsyncHttpClient {
	public void get(URI uri, String contentType, ICallback<ICustomHttpResponse, ICustomHttpResponse> callback);

	public void get(URI uri, ICallback<ICustomHttpResponse, ICustomHttpResponse> callback);

	public void post(URI uri, String contentType, String payload, ICallback<ICustomHttpResponse, ICustomHttpResponse> callback);

	public void post(URI uri, String payload, ICallback<ICustomHttpResponse, ICustomHttpResponse> callback);

}
