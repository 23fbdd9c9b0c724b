/*
 * Stand-in for the GCM client library (gcm.jar), which no registry serves and whose service is
 * shut down. The app's push service extends this class; it runs the intents that
 * GCMBroadcastReceiver (a push message) and GCMRegistrar (a new registration id) hand it.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Base of the app's push service, which must be named {@code <app package>.GCMIntentService}.
 * Each intent is handled on the service's worker thread:
 * <ul>
 * <li>action {@link #ACTION_RECEIVE}, a push message whose data are the intent's extras:
 * {@link #onMessage};</li>
 * <li>action {@link #ACTION_REGISTRATION} with the extra {@link #EXTRA_REGISTRATION_ID}:
 * {@link #onRegistered}.</li>
 * </ul>
 */
public abstract class GCMBaseIntentService extends IntentService {

	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";

	private static final String LOG = "GCMBaseIntentService";

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	/**
	 * Starts the app's GCMIntentService with the intent.
	 */
	static void runIntentInService(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(intent);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if (ACTION_RECEIVE.equals(action)) {
			onMessage(this, intent);
		} else if (ACTION_REGISTRATION.equals(action)) {
			onRegistered(this, intent.getStringExtra(EXTRA_REGISTRATION_ID));
		} else {
			Log.w(LOG, "unknown action " + action);
		}
	}

	/**
	 * A push message arrived; its data are the intent's extras.
	 */
	protected abstract void onMessage(Context context, Intent intent);

	/**
	 * This app got a registration id, which it sends to its own server.
	 */
	protected abstract void onRegistered(Context context, String registrationId);
}
