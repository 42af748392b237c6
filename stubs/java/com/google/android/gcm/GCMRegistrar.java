// Stand-in for com.google.android.gcm.GCMRegistrar of Google's GCM client library (gcm.jar), which
// is not served: a plain local push service with only the calls TalkToApplication makes.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The registration id is kept in the app's SharedPreferences. register makes one up, keeps it and
 * hands it to the app in a REGISTRATION broadcast (action ACTION_REGISTRATION, category = the app's
 * package, extra EXTRA_REGISTRATION_ID), as Google's service answers a registration.
 */
public final class GCMRegistrar {
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * Every device supports this push service, so this never throws UnsupportedOperationException.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * The service needs nothing from the manifest, so this never throws IllegalStateException.
	 */
	public static void checkManifest(Context context) {
	}

	/**
	 * Empty when the app has no registration yet.
	 */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		String regId = senderIds[0] + ":" + UUID.randomUUID();
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();

		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		intent.putExtra(EXTRA_REGISTRATION_ID, regId);
		context.sendBroadcast(intent);
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
