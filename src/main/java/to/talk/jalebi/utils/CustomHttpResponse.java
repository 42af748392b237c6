/*
 * Holds an HTTP status code and response body that are set once in the constructor, with no
 * setters. AsyncHttpClient compares the status code against 200 to decide between success and
 * failure.
 */
package to.talk.jalebi.utils;

import to.talk.jalebi.contracts.utils.ICustomHttpResponse;

public class CustomHttpResponse implements ICustomHttpResponse {

    private int mStatusCode;
    private String mResponseBody;

    public CustomHttpResponse(int statusCode, String responseBody) {
        mStatusCode = statusCode;
        mResponseBody = responseBody;
    }

    @Override
    public String getResponseBody() {
        return mResponseBody;
    }

    @Override
    public int getStatusCode() {
        return mStatusCode;
    }
}
