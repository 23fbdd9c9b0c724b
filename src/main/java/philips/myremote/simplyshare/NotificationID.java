/*
 * Shows and cancels three ongoing status-bar notifications (connecting, queueing and content
 * scanning) through static methods. initialize must run first, because it stores the context and
 * the NotificationManager that every other call uses, and it clears any notifications left over. A
 * per-kind flag records whether each notification is posted, so repeated show or hide calls for
 * the same kind do nothing. The three kinds share one Notification object, which is refilled
 * before each post.
 */
package philips.myremote.simplyshare;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import philips.myremote.utils.TLog;
import philips.oneremote.R;

public class NotificationID {
    private static final String LOG = NotificationID.class.getSimpleName();
    /**
     * These ints double as the NotificationManager ids and as the switch cases. The public Integer
     * constants below wrap them for callers.
     */
    private static final int CONNECTING_ID = 1;
    private static final int QUEUEING_ID = 2;
    private static final int SCANNING_ID = 3;

    private static Context mApplicationContext = null;
    private static NotificationManager mNotificationManager = null;

    public static final Integer CONNECTING = CONNECTING_ID;
    /**
     * Each flag is set only after notify and cleared only after cancel or cancelAllNotifications.
     */
    private static boolean isConnectingNotificationVisible = false;
    public static final Integer QUEUEING = QUEUEING_ID;
    private static boolean isQueueingNotificationVisible = false;
    public static final Integer SCANNING = SCANNING_ID;
    private static boolean isScanningNotificationVisible = false;

    /**
     * A single instance is reused for every kind; getNotification overwrites its ticker, time and
     * content on each call.
     */
    private static Notification mNotification = new Notification(R.drawable.notification_icon, "",
            System.currentTimeMillis());

    public static void initialize(Context context) {

        mApplicationContext = context;
        mNotificationManager = (NotificationManager) mApplicationContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        cancelAllNotifications();
    }

    /**
     * Returns null for an id outside the three known ones, which leaves the ticker and content
     * text empty.
     */
    private static String getNotificationLabel(int notificationId) {
        TLog.i(LOG, "getNotificationLabel");
        String notificationLabel;
        switch (notificationId) {
            case CONNECTING_ID:
                notificationLabel = mApplicationContext
                        .getString(R.string.connecting_message);
                break;
            case QUEUEING_ID:
                notificationLabel = mApplicationContext
                        .getString(R.string.queuing).concat("...");
                break;
            case SCANNING_ID:
                notificationLabel = mApplicationContext
                .getString(R.string.content_loading).concat("...");
                break;
            default:
                TLog.i(LOG, "Notifivation ID not matched");
                notificationLabel = null;
                break;
        }
        return notificationLabel;
    }

    private static Notification getNotification(int notificationId,
            Class<?> mRefActivity) {
        Notification not = mNotification;
        not.tickerText = getNotificationLabel(notificationId);
        not.when = System.currentTimeMillis();
        // Both flags keep the notification in place when the user clears notifications. ORing them
        // again on reuse changes nothing.
        not.flags |= Notification.FLAG_NO_CLEAR;
        not.flags |= Notification.FLAG_ONGOING_EVENT;
        not.setLatestEventInfo(mApplicationContext,
                mApplicationContext.getString(R.string.app_name),
                getNotificationLabel(notificationId),
                PendingIntent.getActivity(mApplicationContext, 0, new Intent(
                        mApplicationContext, mRefActivity), 0));

        return not;
    }

    public static void showPendingTaskNotification(Object notificationId,
            Class<?> mRefActivity) {
        TLog.i(LOG, "showPendingTaskNotification");
        // notificationId is unboxed after a cast, so anything other than a non-null Integer throws
        // here.
        int notifId = (Integer) notificationId;
        switch (notifId) {
            case CONNECTING_ID:
                // While this kind is visible, later calls are ignored, even if they pass a
                // different activity.
                if (!isConnectingNotificationVisible) {
                    mNotificationManager.notify(notifId, getNotification(notifId,
                            mRefActivity));
                    isConnectingNotificationVisible = true;
                }
                break;
            case QUEUEING_ID:
                if (!isQueueingNotificationVisible) {
                    mNotificationManager.notify(notifId, getNotification(notifId,
                            mRefActivity));
                    isQueueingNotificationVisible = true;
                }
                break;
            case SCANNING_ID:
                if (!isScanningNotificationVisible) {
                    mNotificationManager.notify(notifId, getNotification(notifId,
                            mRefActivity));
                    isScanningNotificationVisible = true;
                }
                break;
            default:
                TLog.i(LOG, "Notifivation ID not matched");
                break;
        }
    }

    public static void hidePendingTaskNotification(Object notificationId) {
        TLog.i(LOG, "hidePendingTaskNotification");
        int notifId = (Integer) notificationId;
        // A kind is cancelled only when its flag says it is posted. Unknown ids are only logged.
        switch (notifId) {
            case CONNECTING_ID:
                if (isConnectingNotificationVisible) {
                    mNotificationManager.cancel(notifId);
                    isConnectingNotificationVisible = false;
                }
                break;
            case QUEUEING_ID:
                if (isQueueingNotificationVisible) {
                    mNotificationManager.cancel(notifId);
                    isQueueingNotificationVisible = false;
                }
                break;
            case SCANNING_ID:
                if (isScanningNotificationVisible) {
                    mNotificationManager.cancel(notifId);
                    isScanningNotificationVisible = false;
                }
                break;
            default:
                TLog.i(LOG, "Notifivation ID not matched");
                break;
        }

    }

    public static void cancelAllNotifications() {
        TLog.i(LOG, "cancelAllNotifications");
        // Before initialize this does nothing, and the visibility flags keep their values.
        if (mNotificationManager != null) {
            mNotificationManager.cancel(CONNECTING);
            mNotificationManager.cancel(QUEUEING);
            mNotificationManager.cancel(SCANNING);
            isConnectingNotificationVisible = false;
            isQueueingNotificationVisible = false;
            isScanningNotificationVisible = false;
        }
    }
}
