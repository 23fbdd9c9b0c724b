/*
 * Discovers UPnP devices on the local network over SSDP and announces Philips root devices that
 * have an XScreen entry to the rest of the app. start creates the looper handler, and
 * enableDiscovery then opens the native socket and sends search broadcasts. ssdpCallback turns an
 * announcement's NTS, USN and LOCATION into a packet posted to the handler, so addDevice and the
 * timed search ticks all run on this thread. Every second tick, any known device not heard from
 * since the previous check is reported lost. quit disables discovery and detaches from the message
 * pump.
 */
package philips.myremote.services;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Patterns;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import philips.myremote.services.BaseUrlParser.SSDPdevice;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.MessagePumpEngine.MessageID;
import philips.myremote.utils.TLog;
import philips.myremote.utils.Utils;

/**
 * Runs SSDP discovery on its own looper thread, using native socket calls. The entry points and
 * the loop's broadcasts are synchronized on this object, so enable/disable never interleaves with
 * them. A device's description is fetched outside the monitor, so a slow device holds up no caller.
 */
public class SSDP extends HandlerThread implements Handler.Callback {

    private static final String LOG = SSDP.class.getSimpleName();
    private static final String SSDP_BYEBYE = "byebye";
    private static final String SSDP_ALIVE = "alive";
    private static final String SSDP_ROOT_DEVICE = "::upnp:rootdevice";
    /**
     * Local message codes; handleMessage tells them apart from MessageID ordinals by comparing
     * what with the enum's size.
     */
    private static final int ADD_SSDP_DEVICE = 1000;
    private static final int DISCOVER_SSDP_DEVICE = 1001;
    /**
     * 120000 ms between search rounds.
     */
    private static final int SSDP_LOOP_DELAY_MS = 1000 * 60 * 2; // 2 minutes
    /**
     * With a check every second tick, a device is reported lost once a whole two-tick window,
     * about four minutes, passes with no alive announcement from it.
     */
    private static final int DELAY_LOOP_COUNT = 2; // used for periodic device checking
    private static final MessageID[] m_myMessages = {
            MessageID.CLEAR_DEVICE_LIST
    };
    /**
     * Maps each USN to the first packet seen for it; a USN present here has its description
     * fetched only once.
     */
    private final Map<String, SSDPpacket> m_aliveDevicesMap = new ConcurrentHashMap<String, SSDPpacket>();
    /**
     * USNs heard alive since the last lost-device check; emptied after each check and on
     * CLEAR_DEVICE_LIST.
     */
    private final Set<String> m_discoveredDevicesSet = new HashSet<String>();
    private final BaseUrlParser m_baseParser = new BaseUrlParser();
    /**
     * Scratch set that is filled and emptied within one lost-device check.
     */
    private final Set<String> lostDevices = new HashSet<String>();
    private int loopCount = 0;
    private Handler m_messageHandler = null;
    /**
     * True between a successful enableDiscovery and disableDiscovery; a search tick schedules the
     * next one only while it is set.
     */
    private boolean m_runDiscovery = false;

    static {
        // If the library fails to load, the class still loads, but the first native call then
        // throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("ssdpJNI");
        } catch (UnsatisfiedLinkError e) {
            TLog.e(LOG, "failed to load libssdpJNI Interface library", e);
        }
    }


    public SSDP(String ssdpThreadName) {
        super(ssdpThreadName);
    }

    @Override
    public synchronized void start() {
        super.start();
        // getLooper blocks until the new thread has prepared its looper, so the handler is bound
        // to this thread. The other methods test the handler for null, and it stays null until
        // this point and again after quit.
        m_messageHandler = new Handler(getLooper(), this);
        MessagePumpEngine.addAppMessageHandler(m_messageHandler, m_myMessages);
    }

    @Override
    public boolean handleMessage(Message message) {
        // App messages arrive with their MessageID ordinal as what; values at or above the enum's
        // size are treated as this class's local codes.
        if (message.what < MessageID.values().length) {
            if (message.what == MessageID.CLEAR_DEVICE_LIST.ordinal()) {
                // clear discovered devices
                m_aliveDevicesMap.clear();
                m_discoveredDevicesSet.clear();
                synchronized (this) {
                    if (m_messageHandler != null) {
                        // Drops the pending timed tick and runs one now; that tick reschedules
                        // itself only while discovery is enabled.
                        m_messageHandler.removeMessages(DISCOVER_SSDP_DEVICE);
                        m_messageHandler.sendEmptyMessage(DISCOVER_SSDP_DEVICE);
                    }
                }
            }
        } else {
            switch (message.what) {
                case ADD_SSDP_DEVICE:
                    addDevice((SSDP.SSDPpacket) message.obj);
                    break;
                case DISCOVER_SSDP_DEVICE:

                    loopCount++;
                    // CLEAR_DEVICE_LIST does not reset loopCount, so checks keep falling on every
                    // second tick counted from the start.
                    if (loopCount == DELAY_LOOP_COUNT) {
                        // check for existing device
                        loopCount = 0;

                        Set<String> devicesSet = m_aliveDevicesMap.keySet();
                        for (String USN : devicesSet)
                            if (!m_discoveredDevicesSet.contains(USN)) {
                                lostDevices.add(USN);
                            }

                        // Lost USNs are collected first and handled after the key-set loop, so no
                        // entry is removed during that iteration.
                        for (String USN : lostDevices) {
                            // issue lost event to the device list holder
                            MessagePumpEngine.sendAppMessage(MessageID.DEVICE_LOST_SSDP_DEVICE, USN);
                            // Remove lost device from our list as well
                            m_aliveDevicesMap.remove(USN);
                            TLog.e(LOG, "Lost device: " + USN);
                        }
                        lostDevices.clear();
                        m_discoveredDevicesSet.clear();
                    }
                    // Holding the monitor keeps disableDiscovery from closing the socket between
                    // these sends and the flag check that decides rescheduling.
                    synchronized (this) {
                        // send broadcast search
                        sendBroadcastMX5();
                        sendBroadcastMX5();
                        sendBroadcastMX5();
                        sendBroadcastMX5();
                        if (m_runDiscovery && m_messageHandler != null) {
                            m_messageHandler.sendEmptyMessageDelayed(DISCOVER_SSDP_DEVICE, SSDP_LOOP_DELAY_MS);
                        }
                    }
                    break;
                default:
                    TLog.w(LOG, "Unknown message:" + message.what);
            }
        }
        return true;
    }

    @Override
    public synchronized boolean quit() {
        // Discovery is disabled before the handler is dropped, because disableDiscovery does
        // nothing once the handler is null. Nulling the handler also makes ssdpCallback and the
        // clear path ignore late events.
        if (m_messageHandler != null) {
            disableDiscovery();
            MessagePumpEngine.removeAppMessageHandler(m_messageHandler, m_myMessages);
            m_messageHandler.removeMessages(ADD_SSDP_DEVICE);
            m_messageHandler.removeMessages(DISCOVER_SSDP_DEVICE);
            m_messageHandler = null;
        }
        return super.quit();
    }

    public synchronized boolean enableDiscovery() {
        boolean result = true;
        // Returns false only when start has not created the handler or quit has removed it; a
        // repeat call while discovery runs changes nothing.
        if (m_messageHandler == null) {
            result = false;
        } else if (!m_runDiscovery) {
            // Only an openSocket result of 0 starts discovery: the listener is registered, three
            // searches go out at once, and the first timed round follows two minutes later.
            if (openSocket() == 0) {
                registerListener();
                sendBroadcastMX3();
                sendBroadcastMX5();
                sendBroadcastMX3();
                startDiscovery();
                m_runDiscovery = true;
                m_messageHandler.sendEmptyMessageDelayed(DISCOVER_SSDP_DEVICE, SSDP_LOOP_DELAY_MS);
            }
        }
        return result;
    }

    public synchronized boolean disableDiscovery() {
        boolean result = false;
        if (m_messageHandler != null) {
            if (m_runDiscovery) {
                // The flag is cleared first. A tick that is already running reaches its
                // synchronized rescheduling check only after this method returns, finds the flag
                // false and does not queue another tick.
                m_runDiscovery = false;
                unregisterListener();
                m_messageHandler.removeMessages(DISCOVER_SSDP_DEVICE);
                closeSocket();
                stopDiscovery();
            }
            result = true;
        }
        return result;
    }

    // check for XScreen and Philips
    private SSDPdevice getRootPhilipsDevice(List<SSDPdevice> devicesList, String baseURL) {
        SSDPdevice philipsDevice = null;

        if (devicesList.size() > 0) {
            SSDPdevice device = devicesList.get(0);

            if (device != null && device.manufacturer != null) {
                if (device.manufacturer.toLowerCase().contains("philips")
                        && device.modelName != null
                        // exclude models whose name contains "nmr"
                        && !device.modelName.toLowerCase().contains("nmr")
                        && device.presentationURL != null) {
                    if (device.xScreen != null) {
                        if (baseURL != null) {
                            device.baseURL = baseURL.replaceAll("[\\w\\.]*$", "");
                        } else {
                            TLog.w(LOG, "Base url null");
                        }
                        philipsDevice = device;
                    }
                }
            }
        }
        return philipsDevice;
    }

    private synchronized void ssdpCallback(final String NTS, final String USN, final String LOCATION) {
        if (m_messageHandler != null) {
            // Announcements whose LOCATION is not a web URL are dropped before anything is queued.
            if (LOCATION == null || LOCATION.isEmpty() || !Patterns.WEB_URL.matcher(LOCATION).matches()) {
                TLog.w(LOG, "ssdpCallback invalid URL:" + LOCATION);
            } else {
                // Removing the root-device suffix maps uuid:abc::upnp:rootdevice and uuid:abc to
                // one key, so the device counts once.
                String processedUSN = USN.replace(SSDP_ROOT_DEVICE, "");
                SSDPpacket ssdpPacket = new SSDPpacket(NTS, processedUSN, LOCATION);
                // Queuing the packet moves the HTTP fetch in addDevice onto the looper thread,
                // outside this synchronized method.
                Message message = Message.obtain(m_messageHandler, ADD_SSDP_DEVICE, ssdpPacket);
                m_messageHandler.sendMessage(message);
            }
        }
    }

    private native int openSocket();

    private native int registerListener();

    private native int sendBroadcastMX3();

    private native int sendBroadcastMX5();

    private native int startDiscovery();

    private native void stopDiscovery();

    private native void unregisterListener();

    private native void closeSocket();

    private void addDevice(SSDPpacket SSDPpacket) {
        // A null NTS falls through to the alive branch; any other non-alive NTS matters only when
        // it contains byebye, and other values are ignored.
        if (SSDPpacket.NTS != null && !SSDPpacket.NTS.contains(SSDP_ALIVE)) {
            if (SSDPpacket.NTS != null && SSDPpacket.NTS.contains(SSDP_BYEBYE)) {
                //drop device from set for device discovery
                m_discoveredDevicesSet.remove(SSDPpacket.USN);
                //remove device from Map
                m_aliveDevicesMap.remove(SSDPpacket.USN);
                //send lost device
                MessagePumpEngine.sendAppMessage(MessageID.DEVICE_LOST_SSDP_DEVICE, SSDPpacket.USN);
            }
        } else {
            // Every alive announcement marks the device as seen for the lost-device check, even
            // when it is already known.
            m_discoveredDevicesSet.add(SSDPpacket.USN);
            if (!m_aliveDevicesMap.containsKey(SSDPpacket.USN)) {
                try {
                    // We check if the device descriptor can be retrieved at this location at best.
                    String rootDeviceXML = Utils.getHTTP(new URL(SSDPpacket.LOCATION));
                    m_baseParser.parse(rootDeviceXML);
                    SSDPdevice device = getRootPhilipsDevice(m_baseParser.getDevicesList(), SSDPpacket.LOCATION);
                    if (device != null) {
                        MessagePumpEngine.sendAppMessage(MessageID.DISCOVERED_SSDP_DEVICE, device);
                    }
                    // Non-Philips devices are stored too, so their description is not fetched
                    // again on each announcement. A malformed URL skips the put, and the device is
                    // tried again on its next alive.
                    m_aliveDevicesMap.put(SSDPpacket.USN, SSDPpacket);
                } catch (MalformedURLException e) {
                    TLog.w(LOG, "MalformedURLException:" + e.getMessage());
                }
            }
        }
    }

    // Classes
    private static class SSDPpacket {
        /**
         * Immutable holder for one announcement, carried from ssdpCallback to the looper inside a
         * Message.
         */
        public final String NTS;
        public final String USN;
        public final String LOCATION;

        public SSDPpacket(String NTS, String USN, String LOCATION) {
            this.NTS = NTS;
            this.USN = USN;
            this.LOCATION = LOCATION;
        }
    }
}
