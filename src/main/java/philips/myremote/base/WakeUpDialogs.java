/*
 * confirmWakeUpPopUp has to come first, because it stores the device that wakeUp and handleMessage
 * read. A yes answer sends the wake-up packet on a worker thread, subscribes to capability-added
 * messages, starts a 60-second timer and shows a cancelable progress dialog. The wait ends in one
 * of three ways: the TV gains VIRTUAL_REMOTE, the timer fires, or the user cancels. Each of the
 * three calls stopWaiting before reporting, and declining or cancelling the first dialog reports
 * at once without waiting.
 */
package philips.myremote.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import philips.myremote.services.MRADevice;
import philips.myremote.services.ServiceCapability;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.MessagePumpEngine.MessageID;
import philips.myremote.utils.TLog;
import philips.myremote.utils.Utils;
import philips.oneremote.R;

/**
 * Wakes an offline TV over Wi-Fi: asks the user, sends the Wake-on-LAN packet to the TV's MAC,
 * waits until the TV is found again (it regains the virtual remote capability) and reports the
 * result to the listener.
 */
public class WakeUpDialogs implements Handler.Callback {

    private static final String LOG = WakeUpDialogs.class.getSimpleName();

    /** Time the TV gets to come up after the packet was sent. */
    static final int WAKE_UP_TIMEOUT = 60000; // in ms

    /**
     * The same array is passed both when subscribing and when unsubscribing, so the two always
     * cover the same messages.
     */
    private static final MessageID[] m_myMessages = { MessageID.DM_CAPABILITY_ADDED_JS };

    public enum WakeUpResult {
        SUCCESS, FAILURE, USER_DECLINED, USER_CANCELLED
    }

    public interface WakeUpListener {
        void onWakeUpResult(WakeUpResult result);
    }

    private final Activity m_activity;
    private final Handler m_messageHandler = new Handler(this);
    /**
     * Optional; results are dropped while it is null.
     */
    private WakeUpListener m_listener;
    /**
     * The TV being woken; handleMessage checks its capabilities on every matching message.
     */
    private MRADevice m_device;
    private ProgressDialog m_progressDialog;

    public WakeUpDialogs(Activity activity) {
        m_activity = activity;
    }

    public void setListener(WakeUpListener listener) {
        m_listener = listener;
    }

    /**
     * Asks the user whether to wake the given TV; on yes, wakes it.
     */
    public void confirmWakeUpPopUp(MRADevice device) {
        m_device = device;
        new AlertDialog.Builder(m_activity).setMessage(R.string.WAKE_UP_TV).setCancelable(true)
                .setPositiveButton(R.string.wake_up_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        wakeUp();
                    }
                }).setNegativeButton(R.string.wake_up_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        report(WakeUpResult.USER_DECLINED);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        report(WakeUpResult.USER_CANCELLED);
                    }
                }).show();
    }

    private void wakeUp() {
        // The ID is read on the main thread before the worker starts, so the worker only gets a
        // string.
        final String mac = m_device.getWakeUpDeviceId();
        TLog.i(LOG, "waking up " + m_device.getFriendlyName() + " " + mac);
        // The packet is sent on its own thread, which keeps the send off the main thread.
        new Thread(new Runnable() {
            public void run() {
                Utils.wakeUp(mac, m_activity.getApplicationContext());
            }
        }).start();

        // Listening starts right after the send is handed off, so a TV that answers quickly is
        // still caught.
        MessagePumpEngine.addAppMessageHandler(m_messageHandler, m_myMessages);
        m_messageHandler.postDelayed(m_timeout, WAKE_UP_TIMEOUT);
        // The arguments after the message mean indeterminate and cancelable; back or an outside
        // touch runs the cancel listener below.
        m_progressDialog = ProgressDialog.show(m_activity, null, m_activity.getString(R.string.WAKE_UP_IN_PROGRESS),
                true, true, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        stopWaiting();
                        report(WakeUpResult.USER_CANCELLED);
                    }
                });
    }

    /**
     * Runs on the handler's thread 60000 ms after wakeUp, unless stopWaiting removed it first.
     */
    private final Runnable m_timeout = new Runnable() {
        public void run() {
            TLog.w(LOG, "TV did not wake up");
            stopWaiting();
            new AlertDialog.Builder(m_activity)
                    .setView(m_activity.getLayoutInflater().inflate(R.layout.wake_up_failure_dialog, null))
                    .setPositiveButton(R.string.ok, null).show();
            report(WakeUpResult.FAILURE);
        }
    };

    @Override
    public boolean handleMessage(Message msg) {
        // Capability messages can concern any device. One that leaves this TV without
        // VIRTUAL_REMOTE is ignored, and the wait goes on.
        if (MessageID.getID(msg.what) == MessageID.DM_CAPABILITY_ADDED_JS
                && m_device.hasCapability(ServiceCapability.VIRTUAL_REMOTE)) {
            TLog.i(LOG, "TV is awake");
            stopWaiting();
            Toast.makeText(m_activity, R.string.WAKE_UP_SUCCESS, Toast.LENGTH_SHORT).show();
            report(WakeUpResult.SUCCESS);
        }
        // Every message is marked as handled, the ignored ones included.
        return true;
    }

    private void stopWaiting() {
        m_messageHandler.removeCallbacks(m_timeout);
        MessagePumpEngine.removeAppMessageHandler(m_messageHandler, m_myMessages);
        // Dismiss, unlike cancel, does not run the cancel listener, so closing the dialog here
        // never adds a USER_CANCELLED report.
        if (m_progressDialog != null && m_progressDialog.isShowing())
            m_progressDialog.dismiss();
    }

    private void report(WakeUpResult result) {
        if (m_listener != null)
            m_listener.onWakeUpResult(result);
    }
}
