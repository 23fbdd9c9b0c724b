/*
 * Stand-in for Google's push delivery (GCM), on the phone's side: it hands the pushes that the
 * stand-in EPG server queued for this app's registration id to the app the way Android would,
 * as a com.google.android.c2dm.intent.RECEIVE broadcast to the GCM client's GCMBroadcastReceiver,
 * and runs the app's GCMIntentService for each intent started for it (pushes, and the
 * registration intents of the GCM client stand-in, whose onRegistered calls RegisterUuId).
 * Robolectric only records started services, so a run calls this after idling the main looper.
 */
package standin.epg;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMBroadcastReceiver;
import com.google.android.gcm.GCMRegistrar;

import philips.oneremote.GCMIntentService;

/**
 * Delivery of GCM intents into the app under Robolectric, on the calling (main) thread.
 */
public final class GcmDelivery {

	/** Intents already run, so that each started intent runs once. */
	private static final Set<Intent> s_handled = Collections.newSetFromMap(new WeakHashMap<Intent, Boolean>());

	private GcmDelivery() {
	}

	/**
	 * Runs GCMIntentService for each intent started for it and not run yet, oldest first.
	 *
	 * @return how many intents ran
	 */
	public static int runGcmService(Context context) {
		ShadowApplication app = Shadows.shadowOf((Application) context.getApplicationContext());
		int count = 0;
		for (Intent intent : app.getAllStartedServices()) {
			// The GCM client names the service <app package>.GCMIntentService.
			String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
			if (!GCMIntentService.class.getName().equals(name)
					&& !(context.getPackageName() + ".GCMIntentService").equals(name)) {
				continue;
			}
			synchronized (s_handled) {
				if (!s_handled.add(intent)) {
					continue;
				}
			}
			Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent().destroy();
			count++;
		}
		return count;
	}

	/**
	 * Delivers the server's pushes for this app's registration id: each one is broadcast to
	 * GCMBroadcastReceiver as a RECEIVE intent whose String extras are the push's data, and
	 * GCMIntentService then runs for it.
	 *
	 * @return how many pushes were delivered
	 */
	public static int deliverPushes(Context context, StandInEpgServer server) {
		String registrationId = GCMRegistrar.getRegistrationId(context);
		int count = 0;
		for (StandInEpgServer.Push push : server.takePushes(registrationId)) {
			Intent intent = new Intent(GCMBaseIntentService.ACTION_RECEIVE);
			for (Map.Entry<String, String> extra : push.getExtras().entrySet()) {
				intent.putExtra(extra.getKey(), extra.getValue());
			}
			new GCMBroadcastReceiver().onReceive(context, intent);
			count++;
		}
		runGcmService(context);
		return count;
	}
}
