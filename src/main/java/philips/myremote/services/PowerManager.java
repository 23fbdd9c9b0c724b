/*
 * Tracks whether the screen is on and forwards screen-off, screen-on and unlock broadcasts to
 * MessagePumpEngine. The constructor registers the inner receiver and seeds the flag from the
 * system power service, and later broadcasts keep it current.
 */
package philips.myremote.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.MessagePumpEngine.MessageID;
import philips.myremote.utils.TLog;

public class PowerManager {

    private static final String LOG = PowerManager.class.getSimpleName();
    private boolean screenOn;
    private PowerBroadcastReceiver m_powerBroadcastReceiver = null;
    private IntentFilter m_powerEventFilter = null;

    public PowerManager(Context applicationContext) {
        m_powerBroadcastReceiver = new PowerBroadcastReceiver();
        m_powerEventFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        m_powerEventFilter.addAction(Intent.ACTION_SCREEN_ON);
        m_powerEventFilter.addAction(Intent.ACTION_USER_PRESENT);
        // Screen on and off broadcasts reach only receivers registered at run time, which is why
        // registration happens in this constructor; the sticky result is only logged.
        Intent stickedIntent = applicationContext.registerReceiver(m_powerBroadcastReceiver, m_powerEventFilter);
        if (stickedIntent != null) {
            TLog.i(LOG, "sticky: " + stickedIntent.getAction());
        }

		// Get initial screen state from PowerManager
        android.os.PowerManager pwr = (android.os.PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
        // The platform class is written fully qualified because this class has the same simple
        // name.
        screenOn = pwr.isScreenOn();
    }

    public boolean isScreenOn() {
        return screenOn;
    }



    public class PowerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                screenOn = false;
                MessagePumpEngine.sendAppMessage(MessageID.PM_SCREEN_OFF);
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                screenOn = true;
                MessagePumpEngine.sendAppMessage(MessageID.PM_SCREEN_ON);
            } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                // User-present follows keyguard dismissal; it sends PM_UNLOCK_KEYGUARD and leaves
                // screenOn unchanged.
                MessagePumpEngine.sendAppMessage(MessageID.PM_UNLOCK_KEYGUARD);
            }
        }
    }
}
