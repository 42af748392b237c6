// Stand-in for com.google.android.gcm.GCMBroadcastReceiver of Google's GCM client library (gcm.jar),
// which is not served: hands the push service's broadcasts (REGISTRATION, RECEIVE) to the app's
// GCMIntentService, as Google's receiver does.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Declared in the app's manifest for the push actions with the app's package as category. The
 * service is found by name: the app's package followed by ".GCMIntentService".
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.setClassName(context, getGCMIntentServiceClassName(context));
		context.startService(intent);
	}

	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
