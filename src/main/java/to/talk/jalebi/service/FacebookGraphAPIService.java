/*
 * Fetches the token owner's profile from the Facebook Graph "me" endpoint, converts the JSON
 * response into FacebookUserDetails and hands it to a callback. setUserDetail separately writes a
 * user's display id and real name into a key-value store, with one key per field built from a
 * fixed prefix plus the user id. The HTTP request runs on the calling thread, so getUserDetails
 * blocks until the response or a failure arrives.
 */
package to.talk.jalebi.service;

import java.net.URI;

import to.talk.jalebi.app.businessobjects.FacebookUserDetails;
import to.talk.jalebi.contracts.store.IKeyValueStore;
import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.contracts.utils.ICustomHttpResponse;
import to.talk.jalebi.contracts.utils.IHttpClient;
import to.talk.jalebi.externals.facebook.FacebookError;
import to.talk.jalebi.utils.HttpFactory;
import to.talk.jalebi.utils.Utils;

public class FacebookGraphAPIService {

    private static final String LOGTAG = "Talkto_" + FacebookGraphAPIService.class.getSimpleName();
    private final String GRAPH_API_URI = "https://graph.facebook.com/me?access_token=";
    private final FacebookGraphAPIServiceConverter mConverter = new FacebookGraphAPIServiceConverter();
    private IKeyValueStore mKeyValueStore;

    public FacebookGraphAPIService(IKeyValueStore keyValueStore) {
        mKeyValueStore = keyValueStore;
    }

    /**
     * Every failure path calls failure(null): a null response, a FacebookError, or any other
     * exception such as a bad URI or JSON error. An exception thrown by success itself is also
     * caught and reported as failure.
     */
    public void getUserDetails(String token, final ICallback<FacebookUserDetails, String> userDetailCallback) {
        ICustomHttpResponse httpResponse;
        IHttpClient httpClient = new HttpFactory().getHttpClient();
        URI apiUrl;
        FacebookUserDetails fbUser;

        try {
            // The token is concatenated as given; characters not allowed in a URI make this
            // constructor throw, which the general catch handles.
            apiUrl = new URI(GRAPH_API_URI + token);
            httpResponse = httpClient.get(apiUrl);
            if (httpResponse == null) {
                userDetailCallback.failure(null);
            } else {
                fbUser = mConverter.getFacebookUserDetails(httpResponse);
                userDetailCallback.success(fbUser);
            }
        } catch (FacebookError facebookError) {
            facebookError.printStackTrace();
            userDetailCallback.failure(null);
        } catch (Exception ex) {
            Utils.logE(LOGTAG, ex.getMessage());
            userDetailCallback.failure(null);
            ex.printStackTrace();
        }
    }

    /**
     * Writes two entries under the same user id; for example, user id U gives keys
     * "user_display_id_U" and "user_real_name_U", with a later call overwriting both.
     */
    public void setUserDetail(FacebookUserDetails userDetails) {
        String realName = userDetails.getRealName();
        String displayId = userDetails.getAlternateDisplayName();
        setUserDisplayId(userDetails.getUserId(), displayId);
        setUserRealName(userDetails.getUserId(), realName);
    }

    private void setUserDisplayId(String userId, String userName) {
        mKeyValueStore.set("user_display_id_" + userId, userName);
    }

    private void setUserRealName(String userId, String realName) {
        mKeyValueStore.set("user_real_name_" + userId, realName);
    }
}
