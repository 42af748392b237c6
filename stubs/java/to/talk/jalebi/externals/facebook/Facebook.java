// Stand-in for the Facebook SDK's Facebook class: a plain sign-in that asks for an access token
// in a dialog, with only the members IFacebook and its callers use.
package to.talk.jalebi.externals.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.contracts.utils.ICustomHttpResponse;
import to.talk.jalebi.externals.IFacebook;
import to.talk.jalebi.utils.HttpFactory;

/**
 * A token is valid for 60 days from when it was given or last extended. The bundles handed to
 * callers carry "access_token" and "expires_in", the latter being the expiry time in milliseconds
 * since the epoch (FacebookAuthController stores it and passes it back to shouldExtendAccessToken).
 */
public class Facebook implements IFacebook {
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;
	private static final long REFRESH_INTERVAL = 24L * 60 * 60 * 1000;
	private static final String GRAPH_BASE_URL = "https://graph.facebook.com/";

	private String mAccessToken;
	private long mAccessExpires;

	public interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}

	/**
	 * Shows a dialog asking for the access token. Exactly one listener call follows: onComplete
	 * for OK with a token, onError for OK with none, onCancel for Cancel or back. The request code
	 * and permissions are not used.
	 */
	@Override
	public void authorize(int requestCode, final Activity activity, final String[] permissions, final DialogListener listener) {
		final EditText tokenField = new EditText(activity);
		new AlertDialog.Builder(activity)
				.setTitle("Facebook")
				.setMessage("Access token")
				.setView(tokenField)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String token = tokenField.getText().toString().trim();
						if (token.length() == 0) {
							listener.onError(new DialogError("No access token"));
						} else {
							listener.onComplete(setAccessToken(token));
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						listener.onCancel();
					}
				})
				.show();
	}

	/**
	 * The dialog answers directly, so there is no activity result to handle.
	 */
	@Override
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Takes the expiry time stored from an earlier extension (milliseconds, as text), or null when
	 * none was stored. True when none is known, or when the token is still valid and was last
	 * given or extended more than 24 hours ago.
	 */
	@Override
	public boolean shouldExtendAccessToken(String accessExpires) {
		if (accessExpires == null) {
			return true;
		}
		long expires = Long.parseLong(accessExpires);
		long now = System.currentTimeMillis();
		return expires > now && now - (expires - TOKEN_LIFETIME) >= REFRESH_INTERVAL;
	}

	/**
	 * The caller has asked shouldExtendAccessToken already, so the token is extended at once: it is
	 * valid for another 60 days and success gets the new expiry. No token means failure.
	 */
	@Override
	public void extendAccessTokenIfNeeded(Context context, String accessToken, ICallback<Bundle, String> callback) {
		if (accessToken == null || accessToken.length() == 0) {
			callback.failure("No access token");
		} else {
			callback.success(setAccessToken(accessToken));
		}
	}

	@Override
	public String getAccessToken() {
		return mAccessToken;
	}

	@Override
	public long getAccessExpires() {
		return mAccessExpires;
	}

	/**
	 * GET of a Graph path with this token; returns the body.
	 */
	@Override
	public String request(String graphPath) throws IOException {
		String token = mAccessToken == null ? "" : URLEncoder.encode(mAccessToken, StandardCharsets.UTF_8);
		ICustomHttpResponse response = new HttpFactory().getHttpClient().get(URI.create(GRAPH_BASE_URL + graphPath + "?access_token=" + token));
		if (response == null) {
			throw new IOException("Graph request failed: " + graphPath);
		}
		return response.getResponseBody();
	}

	private Bundle setAccessToken(String token) {
		mAccessToken = token;
		mAccessExpires = System.currentTimeMillis() + TOKEN_LIFETIME;
		Bundle values = new Bundle();
		values.putString(TOKEN, mAccessToken);
		values.putLong(EXPIRES, mAccessExpires);
		return values;
	}
}
