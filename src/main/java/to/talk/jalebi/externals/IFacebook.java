/*
 * Abstracts the Facebook operations the app uses. Authorization results come back through
 * authorizeCallback with the request code, result code and intent data. Token extension reports
 * through an ICallback whose success value is a Bundle. Graph path requests return a string and
 * may throw IOException.
 */
package to.talk.jalebi.externals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

import to.talk.jalebi.contracts.utils.ICallback;
import to.talk.jalebi.externals.facebook.Facebook;

public interface IFacebook {
	public boolean shouldExtendAccessToken(String accessToken); 
	public void extendAccessTokenIfNeeded(Context context,String accessToken, ICallback<Bundle, String> callback);
	public void authorizeCallback(int requestCode, int resultCode, Intent data);
	public void authorize(int requestCode, final Activity activity, final String[] permissions, final Facebook.DialogListener listener);
	public String getAccessToken();
	public long getAccessExpires();
	public String request(String graphPath) throws IOException;
}
