/*
 * Parses a Graph API response body into FacebookUserDetails, rewriting the numeric id into a
 * chat-domain address.
 */
package to.talk.jalebi.service;

import org.json.JSONException;
import org.json.JSONObject;

import to.talk.jalebi.app.businessobjects.FacebookUserDetails;
import to.talk.jalebi.contracts.utils.ICustomHttpResponse;
import to.talk.jalebi.externals.facebook.FacebookError;
import to.talk.jalebi.externals.facebook.Util;

public class FacebookGraphAPIServiceConverter {
    public final String CHAT_DOMAIN = "chat.facebook.com";

    public FacebookUserDetails getFacebookUserDetails(ICustomHttpResponse httpResponse) throws FacebookError, JSONException {
        JSONObject object = Util.parseJson(httpResponse.getResponseBody());

        // The id is required, so getString throws JSONException when it is missing. For example,
        // id 123 becomes "-123@" plus CHAT_DOMAIN. Name and username are optional, and optString
        // yields an empty string when they are absent.
        String userId = object.getString(key.id.toString());
        userId = "-" + userId + "@" + CHAT_DOMAIN;
        String realName = object.optString(key.name.toString());
        String alternateDisplayInfo = object.optString(key.username.toString());

        return new FacebookUserDetails(userId, realName, alternateDisplayInfo);
    }

    /**
     * Constant names equal the JSON field names, so toString gives the key to look up.
     */
    private enum key {
        id, name, user_real_name_, username
    }
}
