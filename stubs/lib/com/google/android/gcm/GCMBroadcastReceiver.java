/*
 * Stand-in for the GCM client library (gcm.jar), which no registry serves and whose service is
 * shut down. Nothing reaches it from Google: a push is delivered by broadcasting an intent with
 * action "com.google.android.c2dm.intent.RECEIVE" whose extras are the message's data.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The receiver that the manifest names for the push intents. It hands each one to the app's
 * {@code <app package>.GCMIntentService}.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		GCMBaseIntentService.runIntentInService(context, new Intent(intent));
	}
}
