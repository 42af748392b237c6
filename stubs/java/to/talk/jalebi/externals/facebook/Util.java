// Stand-in for the Facebook SDK's Util: only parseJson, which FacebookGraphAPIServiceConverter uses.
package to.talk.jalebi.externals.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	private Util() {
	}

	/**
	 * A Graph answer that carries "error" (an object with "message", or a plain text) throws
	 * FacebookError with that message.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			JSONObject error = json.optJSONObject("error");
			throw new FacebookError(error != null ? error.optString("message") : json.getString("error"));
		}
		return json;
	}
}
