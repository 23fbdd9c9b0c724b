/*
 * Watches Wi-Fi and connectivity broadcasts and turns them into app-wide messages on
 * MessagePumpEngine, while keeping a Wi-Fi flag that callers can poll. The constructor registers
 * the inner receiver with the given context and seeds the flag from WifiManager. After that, only
 * onReceive updates the flag and the last seen access point BSSID. isNetworkAvailable queries
 * ConnectivityManager on every call instead of using cached state.
 */
package philips.myremote.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.MessagePumpEngine.MessageID;
import philips.myremote.utils.TLog;

public class NetworkManager {

    private static final String LOG = NetworkManager.class.getSimpleName();
    private final ConnectivityManager cm;
    /**
     * BSSID from the last Wi-Fi connect event, null until the first one; the next connect is
     * compared with it to tell a move to another access point from a plain reconnect.
     */
    private String m_lastBssid = null;
    /**
     * Seeded from WifiManager.isWifiEnabled, which reports whether the radio is on, then
     * overwritten by connect and disconnect broadcasts, so after the first Wi-Fi event it reflects
     * connection state instead.
     */
    private boolean wifiEnabled;
    private NetworkBroadcastReceiver m_networkBroadcastReceiver = null;
    private IntentFilter m_networkEventFilter = null;

    public NetworkManager(Context applicationContext) {
        m_networkBroadcastReceiver = new NetworkBroadcastReceiver();
        m_networkEventFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        m_networkEventFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Both actions are sticky broadcasts, so the current one is returned here and also
        // delivered to the receiver; the returned intent is only logged.
        Intent stickedIntent = applicationContext.registerReceiver(m_networkBroadcastReceiver, m_networkEventFilter);
        if (stickedIntent != null) {
            TLog.i(LOG, "sticky: " + stickedIntent.getAction());
        }
        // get initial wifi state from WifiManager
        WifiManager wifi = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
        wifiEnabled = wifi.isWifiEnabled();

        // Kept for isNetworkAvailable, which queries it on every call.
        cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isWifiEnabled() {
        return wifiEnabled;
    }

    public boolean isNetworkAvailable() {
        // Check mobile network state
        boolean available = false;
        // Yields true only when the mobile NetworkInfo exists and is CONNECTED; a missing entry or
        // any exception from the query leaves false.
        try {
            final NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            available = mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED;
        } catch (Exception e) {
            TLog.e(LOG, "Error Getting Mobile Network State");
        }
        return available;
    }

    public class NetworkBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            MessageID message;
            TLog.d(LOG, "NetworkBroadcastReceiver:onReceive");
            // Wi-Fi state changes carry their NetworkInfo under WifiManager.EXTRA_NETWORK_INFO;
            // events for other network types are only logged.
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                TLog.d(LOG, "NetworkBroadcastReceiver:NETWORK_STATE_CHANGED_ACTION:"+info.getType());
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    TLog.d(LOG, "NetworkBroadcastReceiver:connected");
                    if (info.isConnected()) {
                        // WiFi is connected
                        String bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);
                        // Example: connecting to A gives NM_WIFI_ENABLED, reconnecting to A gives
                        // it again, and a later connect to B, or one with no BSSID extra since
                        // equals(null) is false, gives NM_NETWORK_CHANGED and leaves wifiEnabled
                        // as it was.
                        if (m_lastBssid != null && !m_lastBssid.equals(bssid)) {
                            TLog.d(LOG, "NetworkBroadcastReceiver:NM_NETWORK_CHANGED");
                            message = MessageID.NM_NETWORK_CHANGED;
                        } else {
                            TLog.d(LOG, "NetworkBroadcastReceiver:NM_WIFI_ENABLED");
                            message = MessageID.NM_WIFI_ENABLED;
                            wifiEnabled = true;
                        }
                        // Stored after the comparison, so the next connect is compared against
                        // this access point.
                        m_lastBssid = bssid;
                        // Now notify the applications that we have a valid network connection available.
                        MessagePumpEngine.sendAppMessage(message);
                    } else {
                        // Connection has been lost
                        // Just notify that we do not have an active network link.
                        TLog.d(LOG, "NetworkBroadcastReceiver:disconnected");
                        TLog.d(LOG, "NetworkBroadcastReceiver:NM_WIFI_DISABLED");
                        // m_lastBssid is kept across a disconnect, so reconnecting to another
                        // access point later reports NM_NETWORK_CHANGED.
                        message = MessageID.NM_WIFI_DISABLED;
                        // Anyone reading isWifiEnabled after this message sees false.
                        wifiEnabled = false;
                        MessagePumpEngine.sendAppMessage(message);
                    }
                } else {
                    TLog.d(LOG, "NetworkBroadcastReceiver:not TYPE_WIFI:"+info.getType());
                }
            } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Connectivity changes use ConnectivityManager.EXTRA_NETWORK_INFO; when that extra
                // is missing, an error is logged and nothing is sent.
                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (info != null) {
                    TLog.d(LOG, "NetworkBroadcastReceiver:CONNECTIVITY_ACTION "+info.getType());
                    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        // When both broadcast types report the same Wi-Fi connect, listeners
                        // receive NM_WIFI_ENABLED once from each.
                        if (info.isConnected()) {
                            TLog.d(LOG, "NetworkBroadcastReceiver:NM_WIFI_ENABLED");
                            message = MessageID.NM_WIFI_ENABLED;
                            wifiEnabled = true;
                            MessagePumpEngine.sendAppMessage(message);
                        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE && !info.isConnected()) {
                            message = MessageID.NM_MOBILE_DISABLED;
                            if (!wifiEnabled) {
                                MessagePumpEngine.sendAppMessage(message);
                            }
                        } else if (info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE) {
                            message = MessageID.NM_MOBILE_ENABLED;
                            if (!wifiEnabled) {
                                MessagePumpEngine.sendAppMessage(message);
                            }
                            MessagePumpEngine.sendAppMessage(message);
                        }
                    } else {
                        TLog.d(LOG, "NetworkBroadcastReceiver:not TYPE_WIFI:" + info.getType());
                    }
                } else {
                    TLog.e(LOG, "networkInfo is null");
                }
            } else {
                TLog.d(LOG, "NetworkBroadcastReceiver:other state: "+intent.getAction());
            }
        }
    }
}
