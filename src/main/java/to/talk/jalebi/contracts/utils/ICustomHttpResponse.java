/*
 * HTTP response as callers see it: the numeric status code and the body as a string.
 */
package to.talk.jalebi.contracts.utils;

public interface ICustomHttpResponse {
    int getStatusCode();

    String getResponseBody();
}
