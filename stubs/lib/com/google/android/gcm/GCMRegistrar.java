/*
 * Stand-in for the GCM client library (gcm.jar), which no registry serves and whose service is
 * shut down. Registration needs no network here: the registration id is made on the phone from a
 * random UUID, kept in the library's preferences and handed to the app's GCMIntentService as
 * Google's servers would hand it, so that onRegistered runs. Only the members the app calls are
 * here.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

/**
 * Registration of this app for push messages, and the state of that registration.
 */
public final class GCMRegistrar {

	static final String LOG = "GCMRegistrar";

	private static final String PREFS_NAME = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/**
	 * Makes a new registration id, stores it and delivers it to the app's GCMIntentService
	 * (onRegistered) through an intent with action {@link GCMBaseIntentService#ACTION_REGISTRATION}.
	 */
	public static void register(Context context, String... senderIds) {
		String regId = "local-" + UUID.randomUUID();
		Log.i(LOG, "registering locally (stand-in), id " + regId);
		getPrefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
		GCMBaseIntentService.runIntentInService(context, intent);
	}

	/**
	 * @return the registration id, or "" when this app is not registered yet
	 */
	public static String getRegistrationId(Context context) {
		return getPrefs(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegisteredOnServer(Context context) {
		return getPrefs(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPrefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
