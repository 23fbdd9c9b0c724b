/*
 * Keeps one shared list of devices, built by merging discovery and loss events from several
 * sources into MRADevice entries: JointSpace TVs, EPG, SSDP, DLNA servers and renderers, and
 * wake-on-WLAN. run() must execute on its own thread; it creates a Looper and a Handler whose
 * callback is handleMessage, and subscribes that Handler to the IDs in m_myMessages. Each event
 * finds an existing entry through getDevice, or creates and adds a new one, and then broadcasts
 * DM_* messages through MessagePumpEngine. The list is locked for every access, because
 * getDevices, getAccessibleDevices and getDevice can be called from other threads. stop() ends the
 * loop, which unsubscribes the Handler and drops the list.
 */
package philips.myremote.services;

import static philips.myremote.utils.MessagePumpEngine.MessageID.*;
import static philips.myremote.utils.MessagePumpEngine.sendAppMessage;

import android.content.Context;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import com.philips.upnp.UPnPDeviceInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import philips.myremote.MRApplication;
import philips.myremote.epg.EPGUtils;
import philips.myremote.epg.EPGUtils.EpgDevice;
import philips.myremote.services.BaseUrlParser.SSDPdevice;
import philips.myremote.services.WakeUpService.WOWLANDevice;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.MessagePumpEngine.MessageID;
import philips.myremote.utils.TLog;
import philips.myremote.utils.Utils;

public class DeviceManager implements Callback, Runnable {

	private static final String LOG = DeviceManager.class.getSimpleName();

	/**
	 * Null until run() starts and again after its loop ends, so the query methods only work while
	 * the loop is running; every read or write locks on this list.
	 */
	private List<MRADevice> m_devices;
	/**
	 * Bound to the Looper that run() prepares, so all subscribed messages are handled on that
	 * thread, one at a time.
	 */
	private Handler m_messageHandler;
	private final Context m_context;

	/**
	 * The IDs this handler subscribes to; a switch case in handleMessage is only reached if its ID
	 * is also listed here.
	 */
	private static final MessageID[] m_myMessages = { DISCOVERED_JS_DEVICE, DISCOVERED_EPG_DEVICE, UPDATE_EPG_DEVICE,
			DISCOVERED_SSDP_DEVICE, DISCOVERED_DLNA_SERVER, DISCOVERED_DLNA_RENDERER, DISCOVERED_WOWLAN,
			DEVICE_LOST_JS_DEVICE, DEVICE_LOST_SSDP_DEVICE, DEVICE_LOST_EPG_DEVICE, DEVICE_LOST_DLNA_SERVER,
			DEVICE_LOST_DLNA_RENDERER, DEVICE_LOST_WOWLAN, NM_WIFI_DISABLED, NM_MOBILE_DISABLED, CLEAR_DEVICE_LIST, };

	/**
	 * The context is kept so it can be handed to the MRADevice constructors used for SSDP and DLNA
	 * devices.
	 */
	public DeviceManager(Context applicationContext) {
		m_context = applicationContext;
	}

	/**
	 * Blocks inside Looper.loop() until stop() quits the looper; only then does it unsubscribe and
	 * release the list and handler.
	 */
	@Override
	public void run() {
		// Must come before the Handler is created, because a Handler built without an explicit
		// Looper binds to the current thread's Looper.
		Looper.prepare();

		m_messageHandler = new Handler(this);
		m_devices = new ArrayList<MRADevice>();
		// Subscribing only after m_devices exists makes sure that no message can reach
		// handleMessage while the list is still null.
		MessagePumpEngine.addAppMessageHandler(m_messageHandler, m_myMessages);
		Looper.loop();
		MessagePumpEngine.removeAppMessageHandler(m_messageHandler, m_myMessages);
		m_devices = null;
		m_messageHandler = null;
	}

	/**
	 * Requires run() to have created the handler already; the loop then returns and run() performs
	 * its cleanup on its own thread.
	 */
	public void stop() {
		m_messageHandler.getLooper().quit();
	}

	/**
	 * Each case either resolves the sender's object to an entry and merges or creates a device, or
	 * removes one capability and reports the loss. The two flags record the outcome so that the
	 * shared code after the switch can drop emptied devices and persist new TVs.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		MRADevice existingDevice = null;
		MessageID messageType = MessageID.getID(msg.what);
		Object newDevice = msg.obj;

		boolean addedCapability = false;
		boolean removedCapablity = false;
		switch (messageType) {
		case DISCOVERED_EPG_DEVICE: {
			EpgDevice epgTv = (EpgDevice) newDevice;
			existingDevice = getDevice(null, epgTv.mJointSpaceId, null, null, null);
			TLog.i(LOG,"EPGDEVICE " + epgTv.mJointSpaceId);
			if (existingDevice == null) {
				addedCapability = true;
				existingDevice = new MRADevice(epgTv.mJointSpaceId, epgTv.mEpgId,
						epgTv.mCanRecord, epgTv.mLastfavId, epgTv.mFavList);
				synchronized (m_devices) {
					m_devices.add(existingDevice);
				}
				// DM_DEVICE_ADDED is sent before the capability message, so listeners know about
				// the device before its first capability is reported.
				sendAppMessage(DM_DEVICE_ADDED, existingDevice);

				sendAppMessage(DM_CAPABILITY_ADDED_EPG, existingDevice);
			} else {
				// mergeDevice reports whether the capability is new, so a repeated discovery of an
				// EPG device that is already known sends no message.
				addedCapability = existingDevice.mergeDevice(newDevice, ServiceCapability.EPG_CONTROLLER);
				if (addedCapability) {
					sendAppMessage(MessageID.DM_CAPABILITY_ADDED_EPG, existingDevice);
				}
			}
		}
			break;
		// Only refreshes the attributes of an existing EPG service; it never creates a device,
		// sends no message and leaves addedCapability false.
		case UPDATE_EPG_DEVICE: {
			EpgDevice epgDevice = (EpgDevice) newDevice;
			existingDevice = getDevice(null, epgDevice.mJointSpaceId, null, null, null);
			if (existingDevice != null) {
				EPGService service = (EPGService) existingDevice.getService(ServiceCapability.EPG_CONTROLLER);
				if (service != null) {
					service.updateAttributes(epgDevice.mCanRecord, epgDevice.mLastfavId, epgDevice.mFavList);
				}
			}
		}
			break;
		case DISCOVERED_SSDP_DEVICE: {
			SSDPdevice ssdpDev = (SSDPdevice) newDevice;
			String ssdpIp = ssdpDev.baseURL.replace("http://", "");
			if (ssdpIp.contains(":")) {
				ssdpIp = ssdpIp.substring(0, ssdpIp.lastIndexOf(":"));
			}
			// Matches either by that host or by the UDN, which is treated as the SSDP identifier.
			existingDevice = getDevice(ssdpIp, null, null, null, ssdpDev.UDN);
			if (existingDevice == null) {
				addedCapability = true;
				existingDevice = new MRADevice(ssdpDev, m_context);
				synchronized (m_devices) {
					m_devices.add(existingDevice);
				}
				sendAppMessage(MessageID.DM_DEVICE_ADDED, existingDevice);
				sendAppMessage(DM_CAPABILITY_ADDED_SSDP, existingDevice);
			} else {
				addedCapability = existingDevice.mergeDevice(newDevice, ServiceCapability.WEB_REMOTE);
				if (addedCapability) {
					sendAppMessage(DM_CAPABILITY_ADDED_SSDP, existingDevice);
				}
			}
		}
			break;
		case DISCOVERED_JS_DEVICE: {
			JointSpaceTV jsTv = (JointSpaceTV) newDevice;
			String ip = jsTv.getAddress().replace("http://", "");
			if (ip.contains(":")) {
				ip = ip.substring(0, ip.lastIndexOf(":"));
			}
			// Both the host and the JointSpace id are supplied, and whichever matches the first
			// entry wins, following the order checked in getDevice.
			existingDevice = getDevice(ip, jsTv.getId(), null, null, null);
			TLog.i(LOG,"JOINTSPACE: DISCOVERED_JS_DEVICE = " + jsTv.getName() + "ip = " + ip + "model " + jsTv.getModel() + "ID "
					+ jsTv.getId());
			if (existingDevice == null) {
				addedCapability = true;
				existingDevice = new MRADevice(jsTv);
				synchronized (m_devices) {
					m_devices.add(existingDevice);
				}
				sendAppMessage(MessageID.DM_DEVICE_ADDED, existingDevice);
				sendAppMessage(MessageID.DM_CAPABILITY_ADDED_JS, existingDevice);
			} else {
				// After the merge, every list entry that matches the same host or JointSpace id is
				// collected, keyed by its index in the list.
				addedCapability = existingDevice.mergeDevice(newDevice, ServiceCapability.VIRTUAL_REMOTE);
				SparseArray<MRADevice> map = getDeviceMap(ServiceCapability.VIRTUAL_REMOTE, ip, jsTv.getId(), null,
						null, null);
				// A single match means the list is already consistent; two or more means that
				// several entries describe the same TV.
				if (map != null && map.size() > 1) {
					boolean removed = false;
					// the passed object is a duplicate
					int mapSize = map.size();
					// The map also contains existingDevice itself, since it was the first match,
					// so it is merged into itself as well as into the other matches.
					for (int i1 = 0; i1 < mapSize; i1++) {
						existingDevice.mergeDevice(map.valueAt(i1));
						TLog.i(LOG,"Multiple Instances:Merging " + map.valueAt(i1).toString() + " to "
								+ existingDevice.toString());
					}
					synchronized (m_devices) {
						// remove() takes out only one equal entry per call, so the loop repeats
						// until none is left.
						while (m_devices.contains(existingDevice)) {
							boolean wasRemoved = m_devices.remove(existingDevice);
							if (wasRemoved) {
								removed = wasRemoved;
								TLog.i(LOG,"Removed duplicate device " + existingDevice.toString());
							} else {
								TLog.w(LOG,"Failed to remove , may lead to infinite loop");
							}

						}
						// The merged instance is added again once, at the end of the list, so that
						// exactly one copy of it remains.
						if (removed) {
							TLog.i(LOG,"Keeping Merged device " + existingDevice.toString());
							if (m_devices.add(existingDevice)) {
								TLog.i(LOG,"Added Merged device " + existingDevice.toString());
							}
						}
					}
				}
				if (addedCapability) {
					sendAppMessage(MessageID.DM_CAPABILITY_ADDED_JS, existingDevice);
				}
			}
		}
			break;
		case DISCOVERED_WOWLAN: {
			WOWLANDevice wowlanDev = (WOWLANDevice) newDevice;
			// A wake-on-WLAN record carries both a JointSpace id and a DMS id, so either one can
			// link it to a known TV or media server.
			existingDevice = getDevice(null, wowlanDev.m_jsID, null, wowlanDev.m_dmsID, null);
			TLog.i(LOG,"WOWLAN:DISCOVERED_WOWLAN " + wowlanDev.m_jsID + " " + wowlanDev.m_dmsID);
			if (existingDevice == null) {
				addedCapability = true;
				existingDevice = new MRADevice(wowlanDev);
				synchronized (m_devices) {
					m_devices.add(existingDevice);
				}
				sendAppMessage(MessageID.DM_DEVICE_ADDED, existingDevice);
				sendAppMessage(MessageID.DM_CAPABILITY_ADDED_WOWLAN, existingDevice);
			} else {
				addedCapability = existingDevice.mergeDevice(newDevice, ServiceCapability.WAKEUP_ON_WIRELESS_LAN);
				if(addedCapability){
					sendAppMessage(MessageID.DM_CAPABILITY_ADDED_WOWLAN, existingDevice);
				}
			}
		}
			break;
		case DEVICE_LOST_EPG_DEVICE: {
			EpgDevice epgTv = (EpgDevice) newDevice;
			existingDevice = getDevice(null, epgTv.mJointSpaceId, null, null, null);
			if (existingDevice != null) {
				removedCapablity = existingDevice.removeCapability(ServiceCapability.EPG_CONTROLLER);
				if (removedCapablity)
					sendAppMessage(DM_CAPABILITY_LOST_EPG, existingDevice);
			}
		}
			break;
		case DEVICE_LOST_SSDP_DEVICE: {
			// For this event msg.obj is the UDN string itself rather than a device object.
			existingDevice = getDevice(null, null, null, null, (String) newDevice);
			if (existingDevice != null) {
				removedCapablity = existingDevice.removeCapability(ServiceCapability.WEB_REMOTE);
				if (removedCapablity)
					sendAppMessage(DM_CAPABILITY_LOST_SSDP, existingDevice);
			}
		}
			break;
		case DEVICE_LOST_JS_DEVICE: {
			JointSpaceTV jsTv = (JointSpaceTV) newDevice;
			String ip = jsTv.getAddress().replace("http://", "");
			if (ip.contains(":")) {
				ip = ip.substring(0, ip.lastIndexOf(":"));
			}
			TLog.e(LOG,"JOINTSPACE: DEVICE_LOST_JS_DEVICE = " + jsTv.getName() + "ip = " + ip + " ID " + jsTv.getId());
			// Lookup uses the same host parsing as the discovery case, so a loss event resolves to
			// the same entry its discovery event found.
			existingDevice = getDevice(ip, jsTv.getId(), null, null, null);
			if (existingDevice != null) {
				TLog.v(LOG,"Probs" + existingDevice.toString());
				removedCapablity = existingDevice.removeCapability(ServiceCapability.VIRTUAL_REMOTE);
				if (removedCapablity) {
					sendAppMessage(DM_CAPABILITY_LOST_JS, existingDevice);
				}
			}
		}
			break;
		case DEVICE_LOST_WOWLAN: {
			WOWLANDevice wowlanDev = (WOWLANDevice) newDevice;
			existingDevice = getDevice(null, wowlanDev.m_jsID, null, wowlanDev.m_dmsID, null);
			if (existingDevice != null) {
				removedCapablity = existingDevice.removeCapability(ServiceCapability.WAKEUP_ON_WIRELESS_LAN);
				if (removedCapablity) {
					sendAppMessage(DM_CAPABILITY_LOST_WOWLAN, existingDevice);
				}
			}
		}
			break;
		case NM_WIFI_DISABLED: {
			synchronized (m_devices) {
			// An Iterator is used so that emptied devices can be removed while the list is being
			// traversed.
			Iterator<MRADevice> i = m_devices.iterator();
			MRADevice dev;
			while (i.hasNext()) {
				dev = i.next();
				if (dev.removeCapability(ServiceCapability.CONTENT_PROVIDER)) {
					sendAppMessage(DM_CAPABILITY_LOST_DMS, dev);
				}
				if (dev.removeCapability(ServiceCapability.PLAYBACK_CONTROLLER)) {
					sendAppMessage(DM_CAPABILITY_LOST_DMR, dev);
				}
				if (dev.removeCapability(ServiceCapability.TAKE_AWAY_DISPLAY)) {
					sendAppMessage(DM_CAPABILITY_LOST_TAD, dev);
				}
				// A device left with no capability is dropped right away and reported with
				// DM_DEVICE_LOST.
				if(!dev.hasAnyCapability()) {
					i.remove();
					MessagePumpEngine.sendAppMessage(MessageID.DM_DEVICE_LOST, dev);
				}
			}
			}
		}
			break;
		// Only EPG loss is reported for each device; the whole list is then emptied after a single
		// DM_DEVICE_LIST_CLEARED, and no DM_DEVICE_LOST is sent per device.
		case NM_MOBILE_DISABLED: {
			synchronized (m_devices) {
			MRADevice dev;
			for (int i = 0; i < m_devices.size(); i++) {
				dev = m_devices.get(i);
				if (dev.removeCapability(ServiceCapability.EPG_CONTROLLER)) {
					sendAppMessage(DM_CAPABILITY_LOST_EPG, dev);
				}
			}
			sendAppMessage(DM_DEVICE_LIST_CLEARED, null);
			m_devices.clear();
			}
		}
			break;
		// Strips each capability in turn and reports each one the device actually held, then
		// clears the list and the stored TV list.
		case CLEAR_DEVICE_LIST: {
			synchronized (m_devices) {
				MRADevice dev;
				for (int i = 0; i < m_devices.size(); i++) {
					dev = m_devices.get(i);
					if (dev.removeCapability(ServiceCapability.CONTENT_PROVIDER)) {
						sendAppMessage(DM_CAPABILITY_LOST_DMS, dev);
					}
					if (dev.removeCapability(ServiceCapability.EPG_CONTROLLER)) {
						sendAppMessage(DM_CAPABILITY_LOST_EPG, dev);
					}
					if (dev.removeCapability(ServiceCapability.LOCAL_CONTENT_PROVIDER)) {
						sendAppMessage(DM_CAPABILITY_LOST_LOCAL_DMS, dev);
					}
					if (dev.removeCapability(ServiceCapability.PLAYBACK_CONTROLLER)) {
						sendAppMessage(DM_CAPABILITY_LOST_DMR, dev);
					}
					if (dev.removeCapability(ServiceCapability.WAKEUP_ON_WIRELESS_LAN)) {
						sendAppMessage(DM_CAPABILITY_LOST_WOWLAN, dev);
					}
					if (dev.removeCapability(ServiceCapability.VIRTUAL_REMOTE)) {
						sendAppMessage(DM_CAPABILITY_LOST_JS, dev);
					}
					// Removed without a message of its own.
					dev.removeCapability(ServiceCapability.TAKE_AWAY_DISPLAY);
					if(!dev.hasAnyCapability()) {
						sendAppMessage(MessageID.DM_DEVICE_LOST, dev);
					}else{
						TLog.w(LOG,"CLEAR is not clearing all the capabilities");
					}
				}
				// Sent before the clear while the lock is still held, so listeners see the event
				// before another thread could observe an empty list.
				sendAppMessage(DM_DEVICE_LIST_CLEARED, null);
				m_devices.clear();

				// reset TV ids
				DataManagerService manager = MRApplication.getEngine().getDataManagerService();
				// Also deletes the persisted TVs, so that saved TV ids do not survive the clear.
				manager.deleteDeviceList();
			}
		}
			break;
		case DISCOVERED_DLNA_SERVER: {
			UPnPDeviceInfo item = (UPnPDeviceInfo) newDevice;
			String ip = item.getIpaddress();
			TLog.e(LOG,"DLNA: DISCOVERED_DLNA_SERVER = " + item.getFriendlyName() + "ip = " + ip);

			// The UDN is passed as the DMS identifier, so a server is linked to an entry with the
			// same host or the same media-server id.
			existingDevice = getDevice(ip, null, null, item.getUdn(), null);
			// A match that has no JointSpace id still leads to a new entry; a server is merged
			// only into a device that is known as a JointSpace TV.
			if (existingDevice == null || existingDevice.getJSId() == null) {
				addedCapability = true;
				existingDevice = new MRADevice(item, null, 1, m_context);
				synchronized (m_devices) {
					m_devices.add(existingDevice);
				}
				sendAppMessage(MessageID.DM_DEVICE_ADDED, existingDevice);
				sendAppMessage(MessageID.DM_CAPABILITY_ADDED_DMS, existingDevice);
			} else {
				addedCapability = existingDevice.mergeDevice(item, ServiceCapability.CONTENT_PROVIDER);
				if (addedCapability) {
					sendAppMessage(MessageID.DM_CAPABILITY_ADDED_DMS, existingDevice);
				}
			}

		}
			break;
		case DISCOVERED_DLNA_RENDERER: {
			UPnPDeviceInfo item = (UPnPDeviceInfo) newDevice;
			String ip = item.getIpaddress();
			TLog.e(LOG,"DLNA: DISCOVERED_DLNA_RENDERER = " + item.getFriendlyName() + "ip = " + ip);

			// The UDN is passed as the DMR identifier here, unlike the server case, which passes
			// it as the DMS identifier.
			existingDevice = getDevice(ip, null, item.getUdn(), null, null);
			// A renderer is merged only into a JointSpace TV or a device with an accessible
			// WEB_REMOTE service; otherwise it becomes an entry of its own.
			if (existingDevice == null || (existingDevice.getJSId() == null
					&& !existingDevice.hasAccessibleCapability(ServiceCapability.WEB_REMOTE))) {
				addedCapability = true;
				existingDevice = new MRADevice(item, null, 0, m_context);
				synchronized (m_devices) {
					m_devices.add(existingDevice);
				}
				sendAppMessage(MessageID.DM_DEVICE_ADDED, existingDevice);
				sendAppMessage(MessageID.DM_CAPABILITY_ADDED_DMR, existingDevice);
			} else {
				addedCapability = existingDevice.mergeDevice(item, ServiceCapability.PLAYBACK_CONTROLLER);
				if (addedCapability) {
					sendAppMessage(MessageID.DM_CAPABILITY_ADDED_DMR, existingDevice);
				}
			}

		}
			break;
		case DEVICE_LOST_DLNA_RENDERER: {
			UPnPDeviceInfo item = (UPnPDeviceInfo) newDevice;
			String ip = item.getIpaddress();
			TLog.d(LOG,"DLNA: renderer lost = " + item.toString() + " - :" + ip);

			// The lookup is done by UDN only; the host is used just for logging.
			existingDevice = getDevice(null, null, item.getUdn(), null, null);
			if (existingDevice != null) {
				removedCapablity = existingDevice.removeCapability(ServiceCapability.PLAYBACK_CONTROLLER);
				if (removedCapablity) {
					sendAppMessage(DM_CAPABILITY_LOST_DMR, existingDevice);
				}
			}

		}
			break;
		case DEVICE_LOST_DLNA_SERVER: {
			UPnPDeviceInfo item = (UPnPDeviceInfo) newDevice;
			String ip = item.getIpaddress();
			TLog.d(LOG,"DLNA: server lost = " + item.toString() + " - :" + ip);
			existingDevice = getDevice(null, null, null, item.getUdn(), null);
			if (existingDevice != null) {
				// Each capability is checked before it is removed, so a loss message is sent only
				// for a capability the device held.
				if (existingDevice.hasCapability(ServiceCapability.TAKE_AWAY_DISPLAY)) {
					removedCapablity = existingDevice.removeCapability(ServiceCapability.TAKE_AWAY_DISPLAY);
					sendAppMessage(DM_CAPABILITY_LOST_TAD, existingDevice);
				}
				if (existingDevice.hasCapability(ServiceCapability.CONTENT_PROVIDER)) {
					removedCapablity = existingDevice.removeCapability(ServiceCapability.CONTENT_PROVIDER);
					sendAppMessage(DM_CAPABILITY_LOST_DMS, existingDevice);
				}

			}

		}
			break;
		// Reached only for a subscribed ID that has no case, such as a DEVICE_LOST_* kind added to
		// m_myMessages without a matching branch.
		default:
			TLog.i(LOG,"Unhandled case in handleMessage");
			break;
		}
		// removedCapablity is set only inside branches where existingDevice was found, so it is
		// non-null here. The loop drops only the first entry in the list that has no capability,
		// and reports it through DM_DEVICE_LOST.
		if(removedCapablity && !existingDevice.hasAnyCapability()){
			synchronized (m_devices) {
				for (int i=0, size= m_devices.size(); i < size; i++) {
					if(!m_devices.get(i).hasAnyCapability()) {
						MessagePumpEngine.sendAppMessage(MessageID.DM_DEVICE_LOST, m_devices.remove(i));
						break;
					}
				}
			}
		}else if(removedCapablity && !existingDevice.hasCapability(ServiceCapability.CONTENT_PROVIDER | ServiceCapability.PLAYBACK_CONTROLLER
				| ServiceCapability.TAKE_AWAY_DISPLAY | ServiceCapability.VIRTUAL_REMOTE)){
			// The device stays listed, but when hasCapability is false for the combined mask its
			// IP address is cleared, so that later host lookups no longer match it.
			TLog.i(LOG,"DLNA: device doesnt have capability " + existingDevice.getFriendlyName());
			existingDevice.setIpAddress(null);
		}

    	// A newly added or merged capability on a JointSpace or EPG TV is saved to the persisted
    	// device list.
    	if (addedCapability && existingDevice.hasCapability(ServiceCapability.VIRTUAL_REMOTE | ServiceCapability.EPG_CONTROLLER)) {
    		DataManagerService manager = MRApplication.getEngine().getDataManagerService();
    	    manager.insertDeviceIntoDeviceList(existingDevice);
    	}
		// Runs after every added capability on such a TV, not only after DLNA discovery, and tries
		// to add take-away display when the device is a media server of a supporting model.
		if (addedCapability && existingDevice.hasCapability(ServiceCapability.VIRTUAL_REMOTE | ServiceCapability.EPG_CONTROLLER)) {
    	    if(existingDevice.hasCapability(ServiceCapability.CONTENT_PROVIDER)){
    	        if(Utils.isTadSupportingModel(existingDevice.getJSModelName())){
    	            // When the merge succeeds, listeners receive a DMS loss followed by a TAD
    	            // addition for the same device.
    	            if(existingDevice.mergeDevice(newDevice, ServiceCapability.TAKE_AWAY_DISPLAY)){
                        sendAppMessage(MessageID.DM_CAPABILITY_LOST_DMS, existingDevice);
                        sendAppMessage(MessageID.DM_CAPABILITY_ADDED_TAD, existingDevice);
                    }
                }
            }

		}
		// Returning false lets the Handler go on to its own handleMessage, which does nothing here
		// because the Handler is not subclassed.
		return false;
	}

	/**
	 * Returns a new list holding the devices that hasCapability accepts for the given mask, so
	 * callers can iterate it without holding the lock.
	 */
	public List<MRADevice> getDevices(int serviceCapabilities) {
		List<MRADevice> ret = new ArrayList<MRADevice>();
		synchronized (m_devices) {
			for (MRADevice device : m_devices) {
				if (device.hasCapability(serviceCapabilities)) {
					ret.add(device);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Same as getDevices, but the filter uses hasAccessibleCapability.
	 */
	public List<MRADevice> getAccessibleDevices(int serviceCapabilities) {
		List<MRADevice> ret = new ArrayList<MRADevice>();
		synchronized (m_devices) {
			for (MRADevice device : m_devices) {
				if (device.hasAccessibleCapability(serviceCapabilities)) {
					ret.add(device);
				}
			}
		}
		return ret;
	}

	/**
	 * Scans in list order and returns the first device that matches any one identifier. Each
	 * device is checked in the order IP, DMS, DMR, JointSpace, SSDP. Null or empty arguments are
	 * ignored, ids are compared after trimming, and the result is null when nothing matches.
	 */
	public MRADevice getDevice(String ipAddress, String jsId, String dmrId, String dmsId, String ssdpId) {
		MRADevice exist = null;
		synchronized (m_devices) {
			MRADevice dev;
			for (int i = 0; i < m_devices.size(); i++) {
				dev = m_devices.get(i);
				// The IP comparison is exact, with no trimming, unlike the identifier checks
				// below.
				if (isIPMatches(ipAddress, dev.getIpAddress())) {
					exist = dev;
				} else if ((dmsId != null && dmsId.length() > 0)
						&& (dev.getDMSId() != null && dev.getDMSId().trim().length() > 0)
						&& (dmsId.trim().equals(dev.getDMSId().trim()))) {
					exist = dev;
				} else if ((dmrId != null && dmrId.length() > 0)
						&& (dev.getDMRId() != null && dev.getDMRId().trim().length() > 0)
						&& (dmrId.trim().equals(dev.getDMRId().trim()))) {
					exist = dev;
				} else if ((jsId != null && jsId.trim().length() > 0)
						&& (dev.getJSId() != null && dev.getJSId().trim().length() > 0)
						&& (jsId.trim().equals(dev.getJSId().trim()))) {
					exist = dev;
				} else if ((ssdpId != null && ssdpId.length() > 0)
						&& (dev.getSSDPId() != null && dev.getSSDPId().trim().length() > 0)
						&& (ssdpId.trim().equals(dev.getSSDPId().trim()))) {
					exist = dev;
				}
				if (exist != null) {
					break;
				}
			}
		}
		return exist;
	}

	/**
	 * Applies the same matching rules as getDevice but collects every match, keyed by its list
	 * index, instead of stopping at the first one. deviceType is not consulted, and null is
	 * returned when nothing matches.
	 */
	private SparseArray<MRADevice> getDeviceMap(int deviceType, String ipAddress, String jsId, String dmrId, String dmsId,
			String ssdpId) {
		MRADevice exist = null;
		SparseArray<MRADevice> devList = null;

		List<MRADevice> devices;
		devices = this.m_devices;
		synchronized (devices) {
			MRADevice dev;
			for (int i = 0; i < devices.size(); i++) {

				dev = devices.get(i);

				if (isIPMatches(ipAddress, dev.getIpAddress()))
					exist = dev;
				else if ((dmsId != null && dmsId.length() > 0) && (dev.getDMSId() != null && dev.getDMSId().trim().length() > 0)
						&& (dmsId.trim().equals(dev.getDMSId().trim())))
					exist = dev;
				else if ((dmrId != null && dmrId.length() > 0) && (dev.getDMRId() != null && dev.getDMRId().trim().length() > 0)
						&& (dmrId.trim().equals(dev.getDMRId().trim())))
					exist = dev;
				else if ((jsId != null && jsId.trim().length() > 0) && (dev.getJSId() != null && dev.getJSId().trim().length() > 0)
						&& (jsId.trim().equals(dev.getJSId().trim())))
					exist = dev;
				else if ((ssdpId != null && ssdpId.length() > 0) && (dev.getSSDPId() != null && dev.getSSDPId().trim().length() > 0)
						&& (ssdpId.trim().equals(dev.getSSDPId().trim())))
					exist = dev;

				if (exist != null) {
					if (devList == null)

						devList = new SparseArray<MRADevice>();

					// exist is reset after each match so that the next device is judged on its
					// own.
					devList.put(i, exist);
					exist = null;
				}

			}
		}
		return devList;
	}

	/**
	 * Two null or empty addresses do not count as a match, so a lookup without an IP never pairs
	 * up with devices whose IP is unset.
	 */
	private boolean isIPMatches(String ip1, String ip2) {
		if (ip1 != null && ip1.length() > 0 && ip2 != null && ip2.length() > 0 && ip1.equals(ip2)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the live list rather than a copy, so a caller that iterates it while the handler
	 * thread is adding or removing entries needs to lock on it, as this class does.
	 */
	public List<MRADevice> getDevicesList() {
		return m_devices;
	}
}
