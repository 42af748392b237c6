/*
 * Synchronous HTTP calls that return their ICustomHttpResponse directly instead of through a
 * callback. The two-argument post takes form data and no content type.
 */
package to.talk.jalebi.contracts.utils;

import java.net.URI;

public interface IHttpClient {
    public ICustomHttpResponse get(URI uri);

    public ICustomHttpResponse get(URI uri, String contentType);

    public ICustomHttpResponse post(URI uri, String payload, String contentType);

    public ICustomHttpResponse post(URI uri, String formData);
}
