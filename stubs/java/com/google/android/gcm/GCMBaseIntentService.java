// Stand-in for com.google.android.gcm.GCMBaseIntentService of Google's GCM client library (gcm.jar),
// which is not served: the app's push service extends it and gets the push service's answers as
// the callbacks below.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Runs on its own worker thread (IntentService). A REGISTRATION intent carries "registration_id"
 * (registered), "error", or neither (unregistered); a RECEIVE intent is a pushed message.
 */
public abstract class GCMBaseIntentService extends IntentService {
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_ERROR = "error";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + senderIds[0]);
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
			String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			if (intent.getStringExtra(EXTRA_ERROR) != null) {
				onError(this, intent.getStringExtra(EXTRA_ERROR));
			} else if (registrationId != null) {
				onRegistered(this, registrationId);
			} else {
				onUnregistered(this, GCMRegistrar.getRegistrationId(this));
			}
		} else if (ACTION_RECEIVE.equals(intent.getAction())) {
			onMessage(this, intent);
		}
	}
}
