/*
 * Turns the blocking IHttpClient into a callback API. Each get or post starts its own thread,
 * makes the synchronous call there, and reports to the callback on that same thread, not the
 * caller's. Only status 200 counts as success. Any other status, or a null response, goes to
 * failure, so failure may receive null. The two shorter overloads pass a null content type.
 */
package to.talk.jalebi.utils;

import java.net.URI;

import to.talk.jalebi.contracts.utils.IAsyncHttpClient;
import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.contracts.utils.ICustomHttpResponse;
import to.talk.jalebi.contracts.utils.IHttpClient;

public class AsyncHttpClient implements IAsyncHttpClient {

    private IHttpClient mSyncClient;

    public AsyncHttpClient(IHttpClient syncClient) {
        mSyncClient = syncClient;
    }

    @Override
    public void get(final URI uri, final String contentType, final ICallback<ICustomHttpResponse, ICustomHttpResponse> callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ICustomHttpResponse response = mSyncClient.get(uri, contentType);
                // A 201 or 204 is also sent to failure, since only exactly 200 passes this check.
                if (response != null && response.getStatusCode() == 200) {
                    callback.success(response);
                } else {
                    callback.failure(response);
                }
            }
        };
        // One new thread per request, with no pool or limit on how many run at once.
        new Thread(runnable).start();
    }

    @Override
    public void post(final URI uri, final String contentType, final String payload, final ICallback<ICustomHttpResponse, ICustomHttpResponse> callback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // IHttpClient.post takes the payload before the content type, the reverse of this
                // method's parameter order.
                ICustomHttpResponse response = mSyncClient.post(uri, payload, contentType);
                if (response != null && response.getStatusCode() == 200) {
                    callback.success(response);
                } else {
                    callback.failure(response);
                }
            }
        };
        new Thread(runnable).start();
    }

    @Override
    public void get(final URI uri, ICallback<ICustomHttpResponse, ICustomHttpResponse> callback) {
        get(uri, null, callback);
    }

    @Override
    public void post(final URI uri, final String payload, ICallback<ICustomHttpResponse, ICustomHttpResponse> callback) {
        // Delegates with a null content type, leaving its choice to the synchronous client.
        post(uri, null, payload, callback);
    }
}
