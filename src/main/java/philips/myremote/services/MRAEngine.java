/*
 * Ties device discovery, service lifecycle and the currently selected device together for the app.
 * The constructor builds the data, network, power, device and service managers, runs DeviceManager
 * on its own thread, subscribes a Handler to a fixed set of message IDs through MessagePumpEngine,
 * and starts services only if wifi, screen and foreground all look ready. handleMessage then
 * starts, pauses, resumes or stops services and the selected device's JSON notification service as
 * wifi, screen, foreground and discovery messages arrive. The selection lives in m_selectedDevice
 * and changes only through setSelectedDevice, which keeps watchers and selection flags in step and
 * broadcasts the change; the first selection can come from a background lookup against the last
 * stored JS id. The remaining methods are queries delegated to the managers, or messages posted
 * for the local server.
 */
package philips.myremote.services;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.util.List;

import philips.myremote.MRApplication;
import philips.myremote.base.BaseViewController;
import philips.myremote.simplyshare.NotificationID;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.MessagePumpEngine.MessageID;
import philips.myremote.utils.TLog;

public class MRAEngine implements Handler.Callback {
    private static final String LOG = MRAEngine.class.getSimpleName();
    /**
     * Null while nothing is selected; every change, including the one made by
     * FetchSelectedDeviceFromDb, goes through setSelectedDevice.
     */
    private MRADevice m_selectedDevice;
    private final ServiceManager m_serviceManager;
    private final DeviceManager m_deviceManager;
    private final PowerManager m_powerManager;
    private final NetworkManager m_networkManager;
    private final DataManagerService m_dataManagerService;

    private final Handler m_messageHandler;
    /**
     * Every ID listed here has a case in handleMessage; an ID added here without a matching case
     * lands in the default branch, which only logs a warning.
     */
    private final static MessageID[] m_myMessages =
             new MessageID[] {
             MessageID.NM_WIFI_DISABLED,
             MessageID.NM_WIFI_ENABLED,
             MessageID.GET_EPG_DEVICE,
             MessageID.PM_SCREEN_OFF,
             MessageID.PM_SCREEN_ON,
             MessageID.BM_BACKGROUND,
             MessageID.BM_FOREGROUND,
             MessageID.BM_STARTING,
             MessageID.BM_STOPPING,
             MessageID.NID_COMMAND_FOR_LONG_TASK_SENT,
             MessageID.NID_COMMAND_FOR_LONG_TASK_DONE,
             MessageID.DM_DEVICE_LIST_CLEARED,
             MessageID.DM_CAPABILITY_ADDED_JS,
             MessageID.DM_CAPABILITY_ADDED_SSDP,
             MessageID.DM_CAPABILITY_ADDED_EPG,
             MessageID.DM_CAPABILITY_ADDED_WOWLAN,
             MessageID.DM_CAPABILITY_LOST_JS,
             MessageID.DM_DEVICE_LOST
       }; //Register for following messages


    public MRAEngine(Context applicationContext) {
        m_dataManagerService = new DataManagerService(applicationContext);
        m_networkManager = new NetworkManager(applicationContext);
        m_powerManager = new PowerManager(applicationContext);
        m_deviceManager = new DeviceManager(applicationContext);
        // DeviceManager is run as a Runnable on a separate thread named "DeviceManager", started
        // before ServiceManager is created.
        Thread asyncDeviceManager = new Thread(m_deviceManager, "DeviceManager");
        asyncDeviceManager.start();
        m_serviceManager = new ServiceManager(applicationContext);
        // Handler(Callback) binds to the looper of the constructing thread, so handleMessage runs
        // on that thread and the engine must be built on a thread that has a Looper.
        m_messageHandler = new Handler(this);
        m_selectedDevice = null;

        MessagePumpEngine.addAppMessageHandler(m_messageHandler, m_myMessages);
        TLog.i(LOG, String.format("starting application, wifi %s, screen %s, foreground %s",
                m_networkManager.isWifiEnabled(), m_powerManager.isScreenOn(), MRApplication.isInForeground()));
        // Services start here only when all three conditions hold; otherwise they are started
        // later by NM_WIFI_ENABLED or BM_STARTING.
        if (m_networkManager.isWifiEnabled() && m_powerManager.isScreenOn() && MRApplication.isInForeground()) {
        	TLog.i(LOG, "DLNA: start the service as all looks ok!!");
        	m_serviceManager.startServices();
        }
        // initialize notification id
        NotificationID.initialize(applicationContext);

    }

    /**
     * Compares by reference, so selecting the same object again does nothing and sends no message.
     * The old device is deselected and unwatched before the new one is watched. Passing null
     * clears the selection and still broadcasts DEVICE_SELECTION_CHANGED with a null payload.
     */
    public void setSelectedDevice(MRADevice device) {
        if (m_selectedDevice != device) {
            if (m_selectedDevice != null) {
                m_selectedDevice.setSelected(false);
                unregisterWindowWatcher(m_selectedDevice);
            }
            m_selectedDevice = device;
            if (m_selectedDevice != null) {
                registerWindowWatcher(m_selectedDevice);
                m_selectedDevice.setSelected(true);
                MRApplication.trackScreenView(MRApplication.ScreenView.TV_MODEL);
            }
            // fire message to devices
            MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.DEVICE_SELECTION_CHANGED, m_selectedDevice);

        }
    }

    /**
     * Acts only on devices whose capability bits include VIRTUAL_REMOTE; others get neither the
     * watcher nor the JSON notification refresh, even if they carry that service. The JSON service
     * is given the device's info before being restarted.
     */
    private void registerWindowWatcher(MRADevice device) {
        if (device == null)
            return;
        if ((device.getCapabilities() & ServiceCapability.VIRTUAL_REMOTE) == 0)
            return;

        VirtualRemoteService service = (VirtualRemoteService) device.getService(ServiceCapability.VIRTUAL_REMOTE);
        if (service != null) {
            service.registerWatcher();
        }
        TLog.i(LOG, "Registered " + device.toString());

        JsonNotificationService jService = (JsonNotificationService) device.getService(ServiceCapability.JSON_NOTIFICATION_SERVICE);
        if (jService != null) {
        	jService.updateInfo(device);
        	jService.restart();
        }
    }

    /**
     * Undoes registerWindowWatcher in the reverse order: the JSON notification service is stopped
     * before the virtual remote watcher is unregistered.
     */
    private void unregisterWindowWatcher(MRADevice device) {
        if (device == null)
            return;
        if ((device.getCapabilities() & ServiceCapability.VIRTUAL_REMOTE) == 0)
            return;

        JsonNotificationService jService = (JsonNotificationService) device.getService(ServiceCapability.JSON_NOTIFICATION_SERVICE);
        if (jService != null) {
            jService.stop();
        }

        VirtualRemoteService service = (VirtualRemoteService) device.getService(ServiceCapability.VIRTUAL_REMOTE);
        if (service != null) {
            service.unregisterWatcher();
        }
        TLog.i(LOG, "unregistered " + device.toString());
    }

    public MRADevice getSelectedDevice() {
        return m_selectedDevice;
    }

    /**
     * Runs only when the garbage collector finalizes the engine, so the timing of this cleanup is
     * not guaranteed.
     */
    protected void finalize() throws Throwable {
        // clean up notifications
    	NotificationID.cancelAllNotifications();
        super.finalize();
    };

    /**
     * Returning true marks the message as handled. The device-manager cases and the default return
     * false, which lets the Handler's own handleMessage run; the base Handler implementation does
     * nothing.
     */
    @Override
    public boolean handleMessage(Message msg) {
        MessageID messageType = MessageID.getID(msg.what);
        switch (messageType) {
        case DM_CAPABILITY_ADDED_EPG:
        case DM_CAPABILITY_ADDED_WOWLAN:
        case DM_CAPABILITY_ADDED_SSDP:   
            // With nothing selected, each of these capability messages starts its own background
            // lookup for the sent device; once a device is selected they are ignored.
            if (m_selectedDevice == null) {
                // first time we get selection from database and once again we compare with jsid and select, (loose storing anything else)
                FetchSelectedDeviceFromDb obj = new FetchSelectedDeviceFromDb();
                obj.execute((MRADevice)msg.obj);
            }
            return false;
        case DM_CAPABILITY_ADDED_JS:
            if (m_selectedDevice == null) {
            	// first time we get selection from database and once again we compare with jsid and select, (loose storing anything else)
                FetchSelectedDeviceFromDb obj = new FetchSelectedDeviceFromDb();
                obj.execute((MRADevice)msg.obj);
                
            } else {
                // If the device gaining the JSON capability is already the selected one, its
                // watchers are registered again so its services pick up the new capability.
                if (m_selectedDevice == msg.obj) {
                    registerWindowWatcher(m_selectedDevice);
                }
            }
            return false;
            
        case DM_CAPABILITY_LOST_JS:
            MRADevice dev = (MRADevice) msg.obj;
            // The DMS and DMR checks are independent, so a device matching both capability tests
            // sends two CHECK_AND_REMOVE_DEVICE messages, one per id.
            if (dev.hasCapability(ServiceCapability.CONTENT_PROVIDER | ServiceCapability.TAKE_AWAY_DISPLAY)) {
                MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.CHECK_AND_REMOVE_DEVICE, dev.getDMSId());
            }
            if (dev.hasCapability(ServiceCapability.PLAYBACK_CONTROLLER)) {
                MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.CHECK_AND_REMOVE_DEVICE, dev.getDMRId());
            }
            return false;
        
        case DM_DEVICE_LOST:
            // Only the selected object itself, compared by reference, clears the selection; losing
            // any other device leaves it unchanged.
            if (m_selectedDevice == msg.obj) {
                setSelectedDevice(null);
            }
            return false;
        case PM_SCREEN_OFF:
            // Screen events check foreground and foreground events check the screen, so services
            // pause on whichever of screen-off or background comes first and resume only when both
            // are back. For example, screen off while in foreground pauses; a later BM_BACKGROUND
            // sees the screen off and returns early; BM_FOREGROUND with the screen on then
            // resumes.
            if (!m_networkManager.isWifiEnabled() || !MRApplication.isInForeground())
                return true;
            
        	TLog.i(LOG, "screen is off, stopping services");
            m_serviceManager.pauseServices();

            if (m_selectedDevice != null) {
                JsonNotificationService service = (JsonNotificationService) m_selectedDevice
                        .getService(ServiceCapability.JSON_NOTIFICATION_SERVICE);
                if (service != null) {
                    service.stop();
                }
            }
            break;

        case PM_SCREEN_ON:
                // Early returns here still report the message as handled, so nothing else acts on
                // it.
                if (!m_networkManager.isWifiEnabled() || !MRApplication.isInForeground())
                    return true;

                m_serviceManager.resumeServices();
                
                if (m_selectedDevice != null) {
                    JsonNotificationService service = (JsonNotificationService) m_selectedDevice.getService(ServiceCapability.JSON_NOTIFICATION_SERVICE);
                    if (service != null) {
                        service.start();
                    }

                }
            break;

        case BM_FOREGROUND:
            if (!m_networkManager.isWifiEnabled() ||!m_powerManager.isScreenOn())
                return true;
            
            TLog.i(LOG, "going to foregrounsendInternalMessage services");
            m_serviceManager.resumeServices();

           if (m_selectedDevice != null) { 
            JsonNotificationService service = (JsonNotificationService) m_selectedDevice.getService(ServiceCapability.JSON_NOTIFICATION_SERVICE);
            if (service != null) {
                service.start();
            }
           }

            break;

        case BM_BACKGROUND:
            if (!m_networkManager.isWifiEnabled() ||!m_powerManager.isScreenOn())
                return true;
            
            TLog.i(LOG, "going to background, stoppsendInternalMessages");
            m_serviceManager.pauseServices();
            if (m_selectedDevice != null) {
                JsonNotificationService service = (JsonNotificationService) m_selectedDevice.getService(ServiceCapability.JSON_NOTIFICATION_SERVICE);
                if (service != null) {
                    service.stop();
                }
            }
            break;
        case BM_STARTING:
        	// Unlike the constructor, starting here checks only wifi, not the screen or foreground
        	// state.
        	if (m_networkManager.isWifiEnabled()) {
                m_serviceManager.startServices();
        	}
        	break;

        case BM_STOPPING:
            // Clearing the selection after stopping also unregisters the device's watchers and
            // broadcasts a null selection.
            m_serviceManager.stopServices();
            setSelectedDevice(null);
            break;

        case NM_WIFI_ENABLED:
            TLog.i(LOG, "wifi is enabled, starting services");
            // Starts services whatever the screen or foreground state is.
            m_serviceManager.startServices();
            break;
            
        case NM_WIFI_DISABLED:
        	// Notifications are cancelled before services stop; the selected device is kept.
        	NotificationID.cancelAllNotifications();
        	TLog.i(LOG, "wifi is disabled, stopping services");
            m_serviceManager.stopServices();
            break;

        case NID_COMMAND_FOR_LONG_TASK_DONE:
            // clear the command notification after done
            NotificationID.hidePendingTaskNotification(msg.obj);
            break;
        case NID_COMMAND_FOR_LONG_TASK_SENT:
            // pending notification for command sent;
            NotificationID.showPendingTaskNotification(msg.obj, BaseViewController.class);
            break;
            
        case DM_DEVICE_LIST_CLEARED:
            // clearing the data stored in selected device;
            setSelectedDevice(null);
            break;
        case GET_EPG_DEVICE:
            EPGServerDeviceDiscoveryService.discoverAllEPGDevices();
            break;
        default:
            TLog.w(LOG, "Unhandled message" + messageType);
            return false;
        }

        return true;
    }

    public MRADevice getDevice(String inetAddress, String jsId, String dmrId, String dmsId, String ssdpId) {
        return m_deviceManager.getDevice(inetAddress, jsId, dmrId, dmsId, ssdpId);
    }

    public List<MRADevice> getDevices(int deviceType) {
        return m_deviceManager.getDevices(deviceType);
    }

    public List<MRADevice> getAccessibleDevices(int serviceCapability) {
        return m_deviceManager.getAccessibleDevices(serviceCapability);
    }
    
    public List<MRADevice> getDevicesList() {
    	return m_deviceManager.getDevicesList();
    }
    
    /**
     * Linear scan over devices of type EPG_CONTROLLER that returns the first one whose EPG id
     * matches ignoring case, or null if none matches.
     */
    public MRADevice getEPGDevice(String devId){
    	List<MRADevice> list = getDevices(ServiceCapability.EPG_CONTROLLER);
    	for(MRADevice dev : list){
    		if(dev.getEpgId().equalsIgnoreCase(devId))
    			return dev;
    }
    return null;
    }
    
    /**
     * Stops at the first accessible device that reports itself as a Philips device; an empty list
     * gives false.
     */
    public boolean isPhilipsDeviceAvailable() {
        boolean isAvailable = false;
        List<MRADevice> list = m_deviceManager.getAccessibleDevices(ServiceCapability.ALL);
        for (MRADevice device : list) {
            if (device.isPhilipsDevice()) {
                isAvailable = true;
                break;
            }
        }
        return isAvailable;
    }

    /**
     * Any accessible device with the VIRTUAL_REMOTE capability counts as a TV.
     */
    public boolean isPhilipsTVAvailable() {
        boolean isPhilipsTVAvailable = false;
        List<MRADevice> list = m_deviceManager.getAccessibleDevices(ServiceCapability.ALL);
        for (MRADevice device : list) {
            if (device.hasCapability(ServiceCapability.VIRTUAL_REMOTE)) {
            	isPhilipsTVAvailable = true;
                break;
            }
        }
        return isPhilipsTVAvailable;	
    }

    public boolean isWifiEnabled() {
        return m_networkManager.isWifiEnabled();
    }

    public boolean isNetworkAvailable(){
    	return m_networkManager.isNetworkAvailable();
    }
    
    /**
     * The three local-server methods only post messages and return at once; the work is done by
     * whichever handler is registered for the TS_ IDs.
     */
    public void startLocalServer() {
        TLog.d(LOG, "Sending Message to Start Server");
        MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.TS_START_LOCAL_SERVER);
    }

    public void stopLocalServer() {
        TLog.d(LOG, "Sending Message to Stop Server");
        MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.TS_STOP_LOCAL_SERVER);
    }

    public void changeLocalServerNames(String newLocalServername) {
        TLog.d(LOG, "change local server name");
        MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.TS_CHANGE_LOCAL_SERVER_NAME, newLocalServername);
    }

    /**
     * Inner, not static, so it reads m_selectedDevice and calls the engine's methods directly.
     * doInBackground reads the stored JS id off the UI thread. It keeps the device when nothing is
     * stored, or when its JS id equals the stored one. For example, stored "A" with a device JS id
     * of "B", or a device with no JS id, gives null, while a null stored id keeps any device.
     */
    class FetchSelectedDeviceFromDb extends AsyncTask<MRADevice, Void, MRADevice> {
        protected MRADevice doInBackground(MRADevice... params) {
            MRADevice dev = params[0];
            String jsid = getDataManagerService().getLastSelectedDevice();
            if (jsid != null && (dev.getJSId() == null || !dev.getJSId().equals(jsid))) {
                dev = null;
            }
            return dev;
        }
        
        
        /**
         * Runs on the UI thread. The null check is repeated because several lookups can be in
         * flight at once, and an earlier one may already have selected a device. The selection
         * time is recorded only when this task makes the selection.
         */
        protected void onPostExecute(MRADevice selectedDevice) {
            if (m_selectedDevice == null && selectedDevice != null) {
                setSelectedDevice(selectedDevice);
                getDataManagerService().updateSelectedTime(selectedDevice);
            }
            super.onPostExecute(selectedDevice);
        }
        
    }
    
    /**
     * The capability picks which id is compared: VIRTUAL_REMOTE or EPG_CONTROLLER use the JS id,
     * PLAYBACK_CONTROLLER the DMR id, WEB_REMOTE the SSDP id, and CONTENT_PROVIDER or
     * LOCAL_CONTENT_PROVIDER the DMS id. Any other value, including a combined mask, leaves Id
     * null and so returns null. The match is case-sensitive, unlike getEPGDevice.
     */
    public MRADevice getAccessibleDevice(String id, int serviceCapability) {
        MRADevice device = null;
        List<MRADevice> fullDeviceList = getAccessibleDevices(serviceCapability);

        for (MRADevice d : fullDeviceList) {
            String Id = null;
            if (serviceCapability == ServiceCapability.VIRTUAL_REMOTE
                    || serviceCapability == ServiceCapability.EPG_CONTROLLER) {
                Id = d.getJSId();
            } else if (serviceCapability == ServiceCapability.PLAYBACK_CONTROLLER) {
                Id = d.getDMRId();
            } else if (serviceCapability == ServiceCapability.WEB_REMOTE) {
                Id = d.getSSDPId();
            } else if (serviceCapability == ServiceCapability.CONTENT_PROVIDER
                    || serviceCapability == ServiceCapability.LOCAL_CONTENT_PROVIDER) {
                Id = d.getDMSId();
            }

            if ((null != Id) && (Id.equals(id))) {
                device = d;
                break;
            }
        }
        return device;
    }

    public void forceRescan() {
        m_serviceManager.forceRescan();

    }

    public ServiceManager getServiceManager() {

        return m_serviceManager;
    }
    
    /**
     * The same instance is used by FetchSelectedDeviceFromDb to read the last selection and record
     * the selection time.
     */
    public DataManagerService getDataManagerService() {
        return m_dataManagerService;
    }

    public boolean isScreenOn() {
        return m_powerManager.isScreenOn();
    }
}
