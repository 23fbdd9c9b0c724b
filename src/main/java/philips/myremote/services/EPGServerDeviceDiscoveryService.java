/*
 * Polls an EPG server for its linked devices on a background HandlerThread and turns each result
 * into app messages for discovered, updated and lost devices. start registers a handler for
 * CLEAR_DEVICE_LIST and queues the first scan. Each scan queues the next one 180 s later while the
 * service runs, but only queries the server when more than 30 s have passed since the last query.
 * The previous result is kept in a shared map that the next scan compares against. stop quits the
 * thread and resets that state, while discoverAllEPGDevices runs one scan on its own thread with
 * no previous list.
 */
package philips.myremote.services;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import java.util.HashMap;

import philips.myremote.epg.EPGUtils;
import philips.myremote.epg.EPGUtils.EpgDevice;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.MessagePumpEngine.MessageID;
import philips.myremote.utils.TLog;

public class EPGServerDeviceDiscoveryService implements
		DeviceDiscoveryServiceInterface, Handler.Callback {

	private static final String LOG;

	/**
	 * The only app message this service subscribes to, used both when registering and when
	 * removing its handler.
	 */
	private static final MessagePumpEngine.MessageID[] m_myMessages = { MessagePumpEngine.MessageID.CLEAR_DEVICE_LIST };

	/**
	 * Background thread part
	 */
	private Handler m_backgroundHandler = null;

	/**
	 * UI thread part
	 */
	protected Handler m_messageHandler = null;

	private static final int DISCOVER_EPG_DEVICES = 1000;

	/**
	 * Result of the last scan, read and replaced by the background thread; null before the first
	 * scan, so that scan reports every device as discovered.
	 */
	private HashMap<String, EpgDevice> m_currentListOfDevices = null;

	/**
	 * Uptime in milliseconds of the last server query; 0 lets the gap check pass once uptime
	 * exceeds 30 s.
	 */
	private long m_lastCheckTime = 0;

	static private final int DISCOVERY_DELAY_TIME = 180000;

	static private final int DISCOVERY_MIN_GAP_TIME = 30000;

	/**
	 * constructor
	 */
	public EPGServerDeviceDiscoveryService() {
	}

	/**
	 * Set to true after a scan with no previous list returns from the server without throwing.
	 */
	public static boolean FLAG_EPG_DEVICE_AVAILABLE = false;

	static {
		LOG = EPGServerDeviceDiscoveryService.class.getSimpleName();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * philips.myremote.services.DeviceDiscoveryServiceInterface#isRunning()
	 */
	@Override
	public synchronized boolean isRunning() {
		return m_backgroundHandler != null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see philips.myremote.services.DeviceDiscoveryServiceInterface#start()
	 */
	@Override
	public synchronized void start() {

		if (m_messageHandler != null) {
			// Unregisters the handler from an earlier start so repeated starts do not leave a
			// stale handler subscribed.
			MessagePumpEngine.removeAppMessageHandler(m_messageHandler, m_myMessages);
		}
		m_messageHandler = new Handler(this);
		MessagePumpEngine.addAppMessageHandler(m_messageHandler, m_myMessages);

		if (!isRunning()) {
			HandlerThread background = new HandlerThread(LOG);
			background.start();

			m_backgroundHandler = new Handler(background.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					
					long currentTime = SystemClock.uptimeMillis();
					
					// Example: with the last query at 80000 and a message at 100000, the gap is
					// 20000, which is not over 30000, so the query is skipped and only the next
					// scan is queued.
					if (currentTime - m_lastCheckTime > DISCOVERY_MIN_GAP_TIME) {
						m_currentListOfDevices = EPGServerDeviceDiscoveryService
								.discoverEPGDevices(m_currentListOfDevices);
						m_lastCheckTime = SystemClock.uptimeMillis();
					}

					// Locks the service so stop cannot null the handler between the running check
					// and the resend.
					synchronized (EPGServerDeviceDiscoveryService.this) {
						if (EPGServerDeviceDiscoveryService.this.isRunning()) {
							m_backgroundHandler.sendEmptyMessageDelayed(
									DISCOVER_EPG_DEVICES, DISCOVERY_DELAY_TIME);
						}
					}
				}
			};
		}

		// Drops any queued scan first, so repeated starts keep a single scan cycle.
		m_backgroundHandler.removeMessages(DISCOVER_EPG_DEVICES);
		m_backgroundHandler.sendEmptyMessage(DISCOVER_EPG_DEVICES);
	}

	public static void discoverAllEPGDevices() {
		
		Thread th = new Thread(new Runnable() {

			@Override
			public void run() {
				// Passing null sends a DISCOVERED_EPG_DEVICE message for each device found.
				// NO_EPG_DEVICE is sent only for a null or empty result.
				HashMap<String, EpgDevice> mDevices = discoverEPGDevices(null);
				if(mDevices == null || mDevices.isEmpty()) {
					MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.NO_EPG_DEVICE);
				}
			}
		}, LOG);
		th.start();
	}

	private static HashMap<String, EpgDevice> discoverEPGDevices(
			HashMap<String, EpgDevice> currentListOfDevices) {

		String url = EPGUtils.createLinkedDevicesUrl();
		HashMap<String, EpgDevice> discoveredDevices = null;
		try {
			discoveredDevices = EPGUtils.getLinkedDevices(url);
			if (currentListOfDevices == null) {

				// With no previous list, every device is new.
				for (String jsIDkey : discoveredDevices.keySet()) {

					MessagePumpEngine.sendAppMessage(
							MessageID.DISCOVERED_EPG_DEVICE,
							discoveredDevices
									.get(jsIDkey));
					TLog.d(LOG, "EPG Device Discovery Message Sent");
				}

				FLAG_EPG_DEVICE_AVAILABLE = true;
				MessagePumpEngine.sendAppMessage(MessageID.EPG_DEVICE_AVAILABLE);
				return discoveredDevices;

			} else {
				for (String jsIDkey : discoveredDevices.keySet()) {

					if (currentListOfDevices.containsKey(jsIDkey)) {
						// Check for any updates done to existing devices
						boolean update = isEPGDeviceUpdated(jsIDkey,
								discoveredDevices.get(jsIDkey),
								currentListOfDevices);
						if (update) {
							MessagePumpEngine.sendAppMessage(
									MessageID.UPDATE_EPG_DEVICE,
									discoveredDevices
											.get(jsIDkey));
							TLog.d(LOG, "EPG Device Update Message Sent");
						}
						// Removing matched keys leaves only devices that were not found again,
						// which the loop below reports as lost.
						currentListOfDevices.remove(jsIDkey);
					} else {
						MessagePumpEngine.sendAppMessage(
								MessageID.DISCOVERED_EPG_DEVICE,
								discoveredDevices
										.get(jsIDkey));
						TLog.d(LOG, "EPG Device Discovery Message Sent");
						currentListOfDevices.remove(jsIDkey);
					}
				}

				// Whatever is left in the old list was not found again
				for (EpgDevice lostDevice : currentListOfDevices.values()) {
					MessagePumpEngine.sendAppMessage(
							MessageID.DEVICE_LOST_EPG_DEVICE, lostDevice);
					TLog.d(LOG, "EPG Device Lost Message Sent");
				}
				// The old map is emptied because the newly discovered map is returned and replaces
				// it.
				currentListOfDevices.clear();
			}
			} catch (Exception e) {
				TLog.w(LOG, "unable to connect to EPG server to get linked devices");
				// Keep the last known list when the server is unreachable
				discoveredDevices = currentListOfDevices;
			}
		
		return discoveredDevices;
	}

	private static boolean isEPGDeviceUpdated(String key,
			EpgDevice discoveredEPGDevice,
			HashMap<String, EpgDevice> currentListOfDevices) {
		EpgDevice savedDevice = currentListOfDevices.get(key);
		EpgDevice newDevice = discoveredEPGDevice;
		// Relies on EpgDevice.equals to detect any change.
		if (!savedDevice.equals(newDevice)) {
			return true;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see philips.myremote.services.DeviceDiscoveryServiceInterface#stop()
	 */
	@Override
	public synchronized void stop() {
		if (isRunning()) {
			m_backgroundHandler.removeMessages(DISCOVER_EPG_DEVICES);
			// Quitting the looper ends the thread. Nulling the handler makes isRunning false, so a
			// scan still in progress does not reschedule.
			m_backgroundHandler.getLooper().quit();
			m_backgroundHandler = null;
		}

		MessagePumpEngine
				.removeAppMessageHandler(m_messageHandler, m_myMessages);
		m_currentListOfDevices = null;
		m_lastCheckTime = 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * philips.myremote.services.DeviceDiscoveryServiceInterface#forceRescan()
	 */
	@Override
	public synchronized void forceRescan() {
		if (isRunning()) {
			m_lastCheckTime = 0;
			m_backgroundHandler.removeMessages(DISCOVER_EPG_DEVICES);
			m_backgroundHandler.sendEmptyMessage(DISCOVER_EPG_DEVICES);
		}
	}

	@Override
	public void pause() {
		// Since each scan queues the next one, removing the pending message halts the cycle until
		// resume.
		if (isRunning()) {
			// Drop any message we may have pending as we wont use them any more.
			m_backgroundHandler.removeMessages(DISCOVER_EPG_DEVICES);
		}
	}

	@Override
	public void resume() {
		// The 30 s gap check still applies, so this scan may skip the server query.
		if (isRunning()) {
			// (RE) Start the scan at once.
			m_backgroundHandler.sendEmptyMessage(DISCOVER_EPG_DEVICES);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = false;
		MessageID messageID = MessageID.getID(msg.what);

		switch (messageID) {
		case CLEAR_DEVICE_LIST:
			if (isRunning()) {
				// The list is owned by the background thread, so clear it there.
				m_backgroundHandler.post(new Runnable() {
					@Override
					public void run() {
						// Empty rather than null, so the next scan diffs against nothing: every
						// device is reported as discovered and none as lost.
						if (m_currentListOfDevices != null) {
							m_currentListOfDevices.clear();
						}
					}
				});
				// (RE) Start the scan at once.
				m_lastCheckTime = 0;
				m_backgroundHandler.removeMessages(DISCOVER_EPG_DEVICES);
				// Posted after the clear on the same looper, so the clear runs before this scan.
				m_backgroundHandler.sendEmptyMessage(DISCOVER_EPG_DEVICES);
			}
			// Marked handled even when the service is not running.
			handled = true;
			break;
		default:
			break;
		}
		return handled;
	}

}
