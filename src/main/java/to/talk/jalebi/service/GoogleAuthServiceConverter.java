/*
 * Turns JSON response bodies from Google's OAuth endpoints into an access token string or a
 * GoogleUserInfo.
 */
package to.talk.jalebi.service;

import org.json.JSONException;
import org.json.JSONObject;

import to.talk.jalebi.app.businessobjects.GoogleUserInfo;
import to.talk.jalebi.utils.CustomHttpResponse;

public class GoogleAuthServiceConverter {

    public String convertToAccessToken(CustomHttpResponse response) throws JSONException {
        JSONObject object = new JSONObject(response.getResponseBody());
        // Throws JSONException when the body has no access_token.
        return object.getString("access_token");
    }

    public GoogleUserInfo convertToGoogleUserInfo(CustomHttpResponse response) throws JSONException {
        JSONObject object = new JSONObject(response.getResponseBody());
        // Email and id are required, and name falls back to an empty string.
        String name = object.optString("name");
        String email = object.getString("email");
        String id = object.getString("id");
        String verifiedEmailValue = object.optString("verified_email");
        // parseBoolean returns true only for a case-insensitive "true", so an absent field, which
        // optString turns into an empty string, becomes false.
        boolean verifiedEmail = Boolean.parseBoolean(verifiedEmailValue);

        return new GoogleUserInfo(id, email, verifiedEmail, name);
    }
}
