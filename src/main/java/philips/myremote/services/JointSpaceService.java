/*
 * Runs a discovery thread with its own Looper that alternately calls the native broadcast and
 * enumerate on a timer, and tracks the Philips TVs it reports in a map keyed by TV id. The
 * deviceFound and deviceDied callbacks update that map under its lock and post
 * DISCOVERED_JS_DEVICE or DEVICE_LOST_JS_DEVICE app messages. start() spawns the thread and stop()
 * quits its Looper. Once the loop returns, run() unsubscribes, destroys the player, reports every
 * remaining TV as lost and announces JSS_SERVICE_STOPPED.
 */
package philips.myremote.services;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import philips.myremote.DirectFBInterface;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.TLog;

/**
 * Service to regularly enumerate the local network for JoinSpace TV.
 */
public class JointSpaceService implements DeviceDiscoveryServiceInterface, Runnable,
		Handler.Callback, DirectFBInterface.PlayerListener {

	private static final String LOG = JointSpaceService.class.getSimpleName();

	/**
	 * Private message codes for the scan cycle; they share a switch with MessagePumpEngine ids, so
	 * they must not equal any id routed to this handler.
	 */
	private static final int SERVICE_PLAYER_BROADCAST = 3000;
	private static final int SERVICE_PLAYER_ENUMERATE = 3001;

	/**
	 * One cycle is broadcast, enumerate 1500 ms later, then broadcast again 2000 ms after that:
	 * 3500 ms in all.
	 */
	private static final int SLEEP_TIME_BEFORE_ENUMERATE = 1500;
	private static final int SLEEP_TIME_BEFORE_BROADCAST = 2000;

	private static final MessagePumpEngine.MessageID[] m_myMessages = { MessagePumpEngine.MessageID.CLEAR_DEVICE_LIST };

	public static final String ASSUMED_DEFAULT_TV_NAME = "PhilipsTV";


	/**
	 * Volatile because start, stop and run execute on different threads.
	 */
	private volatile Thread m_thread = null;
	private volatile Handler m_messageHandler = null;

	/**
	 * Guarded by synchronizing on the map itself.
	 */
	private final HashMap<String, JointSpaceTV> m_discoveredDevices = new HashMap<String, JointSpaceTV>(32);


	@Override
	public boolean isRunning() {
		// True only from handler creation in run until the loop has ended.
		return (m_messageHandler != null);
	}


	@Override
	public void start() {

		if (m_thread == null) {

			TLog.d(LOG, "starting jointSpace");

			m_thread = new Thread(this, LOG);
			m_thread.start();
		}
	}


	@Override
	public void stop() {

		if (m_messageHandler != null) {

			TLog.d(LOG, "stopping jointSpace");
			// Quitting makes Looper.loop in run return, which triggers the cleanup there; pending
			// scan messages are dropped.
			m_messageHandler.getLooper().quit();
		}

		// Clearing lets a later start spawn a new thread even while the old one is still cleaning
		// up.
		m_thread = null;
	}


	@Override
	public void pause() {
	}


	@Override
	public void resume() {
	}


	private void removeAllDevice() {

		synchronized (m_discoveredDevices) {

			final Collection<JointSpaceTV> values = m_discoveredDevices.values();

			for (JointSpaceTV device : values) {
				MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.DEVICE_LOST_JS_DEVICE, device);
			}

			m_discoveredDevices.clear();
		}
	}


	@Override
	public void run() {

		// A Looper must exist on this thread before the Handler is created.
		Looper.prepare();

		DirectFBInterface.InitPlayer(this);

		m_messageHandler = new Handler(this);
		// Queued before the loop starts; it begins the self-rescheduling scan cycle.
		m_messageHandler.sendEmptyMessage(SERVICE_PLAYER_BROADCAST);

		MessagePumpEngine.addAppMessageHandler(m_messageHandler, m_myMessages);
		MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.JSS_SERVICE_STARTED);

		// stop() may have run before the handler existed; then end the loop at once.
		if (m_thread != Thread.currentThread()) {
			Looper.myLooper().quit();
		}

		Looper.loop();

		// Unsubscribe before tearing down so no app messages reach a handler whose loop has ended.
		MessagePumpEngine.removeAppMessageHandler(m_messageHandler, m_myMessages);
		DirectFBInterface.DestroyPlayer();

		// From here isRunning reports false.
		m_messageHandler = null;

		removeAllDevice();

		MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.JSS_SERVICE_STOPPED);
	}


	@Override
	public boolean handleMessage(final Message msg) {

		boolean result = true;

		switch (msg.what) {

		// Each scan case schedules the other, so the cycle continues until the Looper quits.
		case SERVICE_PLAYER_BROADCAST: {
			DirectFBInterface.broadcast();
			m_messageHandler.sendMessageDelayed(m_messageHandler.obtainMessage(SERVICE_PLAYER_ENUMERATE), SLEEP_TIME_BEFORE_ENUMERATE);
			break;
		}
		case SERVICE_PLAYER_ENUMERATE: {
			DirectFBInterface.enumarate();
			m_messageHandler.sendMessageDelayed(m_messageHandler.obtainMessage(SERVICE_PLAYER_BROADCAST), SLEEP_TIME_BEFORE_BROADCAST);
			break;
		}

		default: {
			// handle other messages
			final MessagePumpEngine.MessageID messageID = MessagePumpEngine.MessageID.getID(msg.what);

			switch (messageID) {
			case CLEAR_DEVICE_LIST:
				synchronized (m_discoveredDevices) {
					// Unlike removeAllDevice, no lost messages are sent; the next report of each
					// id is then treated as new and announced again.
					m_discoveredDevices.clear();
				}
				break;

			default:
				// Returning false passes the message on to Handler.handleMessage.
				result = false;
				break;
			}

			break;
		}
		}

		return result;
	}


	@Override
	public void forceRescan() {

		// nothing to do here -> intervall scan is ok
	}


	@Override
	public boolean deviceFound(final String model, final String version, final String vendor, final String name, final String id, final String address) {

		boolean result = false;

		// Case-insensitive substring match on vendor; other vendors are only logged, and false is
		// returned.
		if (vendor.toLowerCase().contains("philips")) {

			synchronized (m_discoveredDevices) {

				final JointSpaceTV previousDevice = m_discoveredDevices.get(id);

				if ((previousDevice != null) && previousDevice.getAddress().equals(address)) {

					previousDevice.onTVResponse();
				}
				else {

					final JointSpaceTV jsDevice = new JointSpaceTV(name, address, model, vendor, id, version);

					final JointSpaceTV oldDevice = m_discoveredDevices.put(id, jsDevice);

					if (oldDevice != null) {
						MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.DEVICE_LOST_JS_DEVICE, oldDevice);
						TLog.v(LOG, "IP address of " + id + " changed from " + oldDevice.getAddress() + " to" + address);
					}

					MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.DISCOVERED_JS_DEVICE, jsDevice);

					result = true;
				}
			}
		}
		else {
			TLog.i(LOG, "discovered non-philips: " + name + " " + address);
		}

		return result;
	}


	@Override
	public void deviceDied(final String address) {

		TLog.i(LOG, "connection to device with IP address " + address + " died.");

		synchronized (m_discoveredDevices) {

			// The first and last loops only log the map contents before and after removal.
			for (Iterator<JointSpaceTV> iterator = m_discoveredDevices.values().iterator(); iterator.hasNext();) {

				final JointSpaceTV device = iterator.next();

				TLog.i(LOG, "before: device in list '" + device.getAddress() + "'");
			}

			for (Iterator<JointSpaceTV> iterator = m_discoveredDevices.values().iterator(); iterator.hasNext();) {

				final JointSpaceTV device = iterator.next();

				if (device.getAddress().equals(address)) {

					TLog.i(LOG, "removing device from list");
					iterator.remove();

					TLog.i(LOG, "sending DEVICE_LOST_JS_DEVICE");
					MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.DEVICE_LOST_JS_DEVICE, device);
					// Only the first entry with this address is removed.
					break;
				}
			}

			for (Iterator<JointSpaceTV> iterator = m_discoveredDevices.values().iterator(); iterator.hasNext();) {

				final JointSpaceTV device = iterator.next();
				TLog.i(LOG, "after: device in list '" + device.getAddress() + "'");
			}
		}

		TLog.i(LOG, "deviceDied out");
	}
}
