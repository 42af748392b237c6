/*
 * Lazily creates one synchronous client and one asynchronous client and caches them per factory
 * instance; the asynchronous client wraps this factory's synchronous client.
 */
package to.talk.jalebi.utils;

import to.talk.jalebi.contracts.utils.IAsyncHttpClient;
import to.talk.jalebi.contracts.utils.IHttpClient;

public class HttpFactory {

	IAsyncHttpClient mAsyncHttpClient = null;
	IHttpClient httpClient = null;
	
    public IAsyncHttpClient getAsyncHttpClient() {
    	if(mAsyncHttpClient == null){
    		mAsyncHttpClient = new AsyncHttpClient(getHttpClient());
    	}
		return mAsyncHttpClient;
	}

	public IHttpClient getHttpClient() {
		if(httpClient == null){
			httpClient = new HttpClient();
		}
		return httpClient;
	}
	
}
