package philips.oneremote;

import java.io.IOException;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import philips.myremote.MyRemoteApp;
import philips.myremote.epg.EPGUtils;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.TLog;

/**
 * The push service of the app; the GCM client finds it as {@code <app package>.GCMIntentService}.
 * It registers the phone's GCM id with the EPG server (RegisterUuId), and turns a reminder push
 * (extras Message, epgId, msgId) into the reminder dialog through SHOW_REMINDER_MESSAGE, or into a
 * notification that opens the app with the reminder when no app home is there to show it.
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String LOG = GCMIntentService.class.getSimpleName();

	/** The GCM project number of the app. */
	private static final String SENDER_ID = "GCM_SENDER_ID_PLACEHOLDER";

	private static final int REMINDER_NOTIFICATION_ID = 100;

	/** The running registration with the EPG server, or null. */
	private static AsyncTask<Void, Void, Boolean> m_registerTask = null;

	/**
	 * Gets a GCM id when there is none; onRegistered then registers it with the EPG server. An id
	 * that the EPG server does not know yet is registered with it in the background.
	 */
	public static void registerwithGCMAsync(final Context context) {
		final String regId = GCMRegistrar.getRegistrationId(context);
		if ("".equals(regId)) {
			GCMRegistrar.register(context, SENDER_ID);
		} else if (!GCMRegistrar.isRegisteredOnServer(context)) {
			m_registerTask = new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					return register(context, regId);
				}

				@Override
				protected void onPostExecute(Boolean result) {
					m_registerTask = null;
				}
			};
			m_registerTask.execute();
		}
	}

	/**
	 * Stops the background registration with the EPG server, if one is running.
	 */
	public static void cancelGCMRegistration(Context context) {
		if (m_registerTask != null) {
			m_registerTask.cancel(true);
			m_registerTask = null;
		}
	}

	/**
	 * Registers the GCM id with the EPG server. Blocking: call it off the main thread.
	 *
	 * @return true when the server answered HTTP 200; the id is then marked as known to the server
	 */
	public static boolean register(Context context, String regId) {
		boolean status = false;
		try {
			status = EPGUtils.postToServer(EPGUtils.getRegistrationURL(regId));
		} catch (IOException e) {
			TLog.w(LOG, "register failed: " + e.getMessage());
		}
		GCMRegistrar.setRegisteredOnServer(context, status);
		TLog.i(LOG, "Registered with EPG server: " + status);
		return status;
	}

	/**
	 * Registers again with the EPG server, which has just changed, in the background.
	 */
	public static void registerWithServer(Context context) {
		GCMRegistrar.setRegisteredOnServer(context, false);
		registerwithGCMAsync(context);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		TLog.i(LOG, "GCM id: " + registrationId);
		register(context, registrationId);
	}

	/**
	 * A reminder. Its bundle is what ReminderDialog and the home screens read.
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		Bundle reminder = new Bundle();
		reminder.putString("Message", intent.getStringExtra("Message"));
		reminder.putString("epgId", intent.getStringExtra("epgId"));
		reminder.putString("msgId", intent.getStringExtra("msgId"));
		reminder.putBoolean("STARTED_FROM_NOTIFICATION", true);
		TLog.i(LOG, "Reminder " + reminder.getString("msgId") + " for " + reminder.getString("epgId"));
		// No handler (no app home) takes the message: the notification opens the app instead,
		// and MyRemoteApp forwards the bundle to the home screen.
		if (!MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.SHOW_REMINDER_MESSAGE, reminder)) {
			Intent start = new Intent(context, MyRemoteApp.class);
			start.putExtras(reminder);
			start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Notification notification = new Notification.Builder(context)
					.setSmallIcon(R.drawable.icon)
					.setContentTitle(context.getString(R.string.reminder))
					.setContentText(reminder.getString("Message"))
					.setContentIntent(PendingIntent.getActivity(context, 0, start,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
					.setAutoCancel(true)
					.build();
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
					.notify(REMINDER_NOTIFICATION_ID, notification);
		}
	}
}
