package to.talk.jalebi.contracts.utils;

import java.net.URI;

/**
 * Non-blocking HTTP; every result, success or failure, arrives as an ICustomHttpResponse through
 * the callback.
 */
public interface IAsyncHttpClient {
	public void get(URI uri, String auth, ICallback<ICustomHttpResponse, ICustomHttpResponse> callBack);

	public void get(URI uri, ICallback<ICustomHttpResponse, ICustomHttpResponse> callBack);

	public void post(URI uri, String writeValueAsString, String string, ICallback<ICustomHttpResponse, ICustomHttpResponse> callback);

	public void post(URI uri, String string, ICallback<ICustomHttpResponse, ICustomHttpResponse> handler);

}
