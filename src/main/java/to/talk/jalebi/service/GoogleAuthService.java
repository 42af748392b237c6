/*
 * Builds Google OAuth authorization URLs for two flows: an implicit token grant asking for email
 * and profile scopes, and an authorization-code grant with offline access and a forced approval
 * prompt. getUserDetails then exchanges an access token for the user's profile through the oauth2
 * userinfo endpoint, on the calling thread, and reports the result through a callback.
 */
package to.talk.jalebi.service;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;

import to.talk.jalebi.app.businessobjects.GoogleUserInfo;
import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.utils.CustomHttpResponse;
import to.talk.jalebi.utils.HttpClient;

public class GoogleAuthService {

    private static final String OAUTH_ENDPOINT = "https://accounts.google.com/o/oauth2/auth";
    private static final String SCOPE_SHORT_LIVED_TOKEN = "https://www.googleapis.com/auth/userinfo.email" + " " +
            "https://www.googleapis.com/auth/userinfo.profile";
    private static final String CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";
    private static final String SCOPE_OFFLINE_ACCESS_TOKEN = "https://www.googleapis.com/auth/googletalk";
    public static final String REDIRECT_URI = "https://messenger.example/web/gtalk/gtalk.html";
    private GoogleAuthServiceConverter mConverter = new GoogleAuthServiceConverter();

    public String getAuthUrlForShortLivedAccessToken() {

        // The scope here is a pre-encoded literal with %3A and %2F escapes and + between scopes;
        // response_type=token asks for the token to come back directly in the redirect.
        return OAUTH_ENDPOINT
                + "?"
                + "scope="
                + "https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fuserinfo.email+https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fuserinfo.profile"
                + "&"
                + "state=someRandomString"
                + "&"
                + "redirect_uri="
                + REDIRECT_URI
                + "&"
                + "response_type=token"
                + "&"
                + "client_id="
                + CLIENT_ID;
    }

    /**
     * Only URISyntaxException and JSONException reach callback.failure; any other exception from
     * the client or converter propagates to the caller. A missing email or id in the response
     * counts as a JSONException.
     */
    public void getUserDetails(String token, final ICallback<GoogleUserInfo, String> callback) {
        String oauth2Endpoint = "https://www.googleapis.com/oauth2/v1/";
        String payload = getPayloadForUserDetails(token);
        HttpClient client = new HttpClient();
        try {
            URI uri = new URI(oauth2Endpoint + payload);
            // Passes application/json along with the GET to the client.
            CustomHttpResponse response = client.get(uri, "application/json");
            GoogleUserInfo info = mConverter.convertToGoogleUserInfo(response);
            callback.success(info);
        } catch (URISyntaxException | JSONException e) {
            callback.failure(e.getMessage());
        }
    }

    private String getPayloadForUserDetails(String token) {
        return "userinfo?access_token=" + token;
    }


    public String getAuthUrlForOfflineAccessToken() {
        // Unlike the short-lived URL, scope and redirect are inserted as plain strings.
        // response_type=code with access_type=offline requests an authorization code, and
        // approval_prompt=force shows the consent screen on every request.
        return OAUTH_ENDPOINT
                + "?"
                + "scope="
                + SCOPE_OFFLINE_ACCESS_TOKEN
                + "&"
                + "state=anyRandomString"
                + "&"
                + "redirect_uri="
                + REDIRECT_URI
                + "&"
                + "response_type=code"
                + "&"
                + "client_id="
                + CLIENT_ID
                + "&"
                + "access_type=offline"
                + "&"
                + "approval_prompt=force";
    }

}
