/*
 * Represents one discovered network device, such as a TV, media renderer or media server, as a
 * bitmask of capability flags plus a list of DeviceService objects. Each constructor handles one
 * discovery source: UPnP renderer or server info, an SSDP description, a JointSpaceTV record, an
 * EPG record or event, a wake-on-WLAN record, or a bare UDN. When several sources find the same
 * device, equals matches on IP or any shared identifier, and a mergeDevice overload folds the new
 * source's identifiers and services into the existing object. Stored names, dates and model names
 * are read and written through the engine's DataManagerService, keyed by m_jsID. Icons are fetched
 * asynchronously, either on a raw thread or through GetBitmapTask, whose callback finds the device
 * again through the engine.
 */
package philips.myremote.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.philips.upnp.UPnPDeviceInfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import philips.myremote.MRApplication;
import philips.myremote.callbacks.AsyncTaskCallback;
import philips.myremote.epg.EPGUtils;
import philips.myremote.json.TVWOWLANState;
import philips.myremote.simplyshare.ControlPointManager;
import philips.myremote.tad.TADDataManager;
import philips.myremote.tasks.playbackcontrollertasks.GetBitmapTask;
import philips.myremote.utils.TLog;
import philips.myremote.utils.Utils;
import philips.oneremote.R;

/**
 * Implements the protocol-info callback so that fetchProtoColoInfo can deliver a renderer's
 * protocol info into m_protocolInfo; the wake-on-WLAN callback handler is empty.
 */
public class MRADevice implements TVWOWLANState.TVWOWLANStateCallback, ControlPointManager.ProtocolInfoCallback{
   
    
    private static final String LOG = MRADevice.class.getSimpleName(); 
    
    
    /**
     * Model-name strings of which only MODEL_NAME_2K9 is referenced in this class, in the last
     * case of equals.
     */
    public static final String MODEL_NAME_2K9 = "2k9";
    public static final String MODEL_NAME_2K10 = "2k10";
    public static final String MODEL_NAME_2K11 = "2k11";
    public static final String MODEL_NAME_2K11H2 = "2k11h2";
    public static final String MODEL_NAME_2K11STAR = "2k11*";
    public static final String MODEL_NAME_2K12 = "2k12";
    public static final String MODEL_NAME_2K12H2 = "2k12h2";
    public static final String MODEL_NAME_2K12O0 = "2k12O0";
    public static final String MODEL_NAME_2K12STAR = "2k12*";
    public static final String MODEL_NAME_2K13H2 =  "2k13h2";
    public static final String MODEL_NAME_2K13O0 = "2K13O0";
    public static final String MODEL_NAME_2K13O1 = "2K13O1";
    public static final String MODEL_NAME_2K13O2 = "2K13O2";
    public static final String MODEL_NAME_2K14O0 = "2K14O0";
    public static final String MODEL_NAME_2K14O1 = "2K14O1";
    public static final String MODEL_NAME_2K14O2 = "2K14O2";
    public static final String MODEL_NAME_2K14O5 = "2K14O5";
    public static final String MODEL_NAME_2K14O6 = "2K14O6";
    public static final String MODEL_NAME_2K14O7 = "2K14O7";
    
    /**
     * Lower-case token that isPhilipsDevice searches for in the lower-cased manufacturer. The
     * TV-record constructor stores it as the manufacturer, so those devices pass that check.
     */
    private static final String MANUFACTURER_PHILIPS = "philips";
    
    //By default the time stamp is 0 until the device is detected
    private long m_timeStamp = 0;
    /**
     * Last time this device was selected. It is loaded by updateDataFromDb and changed by
     * setSelectedTime, and stays 0 when no m_jsID is known.
     */
    private long m_lastSelectedTime = 0;
    
    /**
     * User-chosen name, loaded by m_jsID and saved through setDisplayName; it is null until one of
     * those happens.
     */
    private String m_DisplayName = null;
    
    /**
     * m_capabilities is a bitmask of ServiceCapability flags. m_deviceType is 0 for a renderer and
     * 1 for a server; only the UPnP constructor sets it, and setDefaultIcon reads it.
     */
    private int m_capabilities, m_deviceType;
    
    /**
     * Cached icon; while it is null, getIcon starts a fetch instead of returning one.
     */
    private Bitmap m_icon = null;
    
    /**
     * Per-protocol identifiers compared by equals. All start empty except m_jsID, which starts
     * null, so every check tests for both null and empty.
     */
    private String m_dmsID = "", m_dmrID = "", m_jsID = null, 
                   m_ssdpID = "";
    
    /**
     * Descriptive fields filled by whichever constructor or merge handled the matching source; any
     * of them may remain null.
     */
    private String m_baseURL, m_modelName, m_protocolInfo, 
                   m_dlnaDmsModelDescription, m_dlnaDmrModelDescription,
                   m_ModelDescription, m_dlnaDeviceName, m_friendlyName, 
                   m_ipAddress, m_jsModelName, m_manufacturer;
    
    /**
     * No code in this class sets it true.
     */
    private boolean m_isLocal = false;
    /**
     * Identifier used for waking the device, taken from wake-on-WLAN records or from a server's
     * WOF device id.
     */
    private String  m_wakeUpDeviceId = null;
    
    /**
     * setSelected starts or stops the TAD and JSON notification services. Merges register the
     * virtual remote watcher or start TAD only while this is true.
     */
    private boolean isSelected = false;
    /**
     * Fallback icons shared by all instances, decoded once by setDefaultIcons.
     */
    private static Bitmap defaultRendererIcon = null;
    private static Bitmap defaultSourceIcon   = null;
    
    /**
     * Pending icon fetch; getIcon cancels it before starting a new one.
     */
    protected GetBitmapTask getBitmapTask = null;

    /**
     * Starts true; the wake-on-WLAN capability is added only when a record marks the device as not
     * wired.
     */
    private boolean m_isWired = true;
    /**
     * Usage dates kept as strings, loaded from the database and written back by their setters.
     */
    private String m_firstDateLogged = "";
    private String m_billedDateLogged = "";

    /**
     * A merge copies only a true value from the other device, so once set it is never reset by
     * merging.
     */
    private boolean m_isJsonTextEntrySupported = false;
    /**
     * Services backing the capabilities. A service is found by comparing its getCapability value,
     * and getService returns the first match.
     */
    private final List<DeviceService> m_deviceServices;  
    private String m_softwareVersionNumber;

    /**
     * Receives the GetBitmapTask result together with the UDN it was started for. It looks the
     * device up again through the engine, passing that UDN in two argument positions, rather than
     * using this instance, so the icon lands on whichever device the engine returns. Errors are
     * ignored.
     */
    protected final AsyncTaskCallback<Bitmap,String> m_bitmapCallback = 
            new AsyncTaskCallback<Bitmap,String>() {
        @Override 
        public void onSuccess(Bitmap response, String udn) {                

            MRADevice device = MRApplication.getEngine().getDevice(null, null, udn, udn, null);
                    
            if ( device != null ) {
                TLog.d(LOG, "DLNA-me: got icon for: " + device.getFriendlyName());
                
                device.setIcon(response);
            }              
        }            
        @Override
        public boolean onError(Exception error) {
             // not used, return false
             return false; 
        }
    };
    /**
     * Device known only by its SSDP UDN. It adds a WebRemoteService with an empty URL but sets no
     * WEB_REMOTE bit, so the only bit set is DATA_SERVICE, via addDataService.
     */
    public MRADevice(String UDN) {
        m_deviceServices = new ArrayList<DeviceService>(7);
        m_ssdpID = UDN;
        m_deviceServices.add(new WebRemoteService(""));
        addDataService();
    }
    
    /**
     * m_jsID is set first because updateDataFromDb keys every lookup on it, filling display name,
     * dates, model name and friendly name before the EPG service is added.
     */
    public MRADevice(String jointspaceId, String epgId, String canRecord, String lastFavId, ArrayList<String> favList) { 
        m_deviceServices = new ArrayList<DeviceService>(7);
        m_jsID = jointspaceId;
        updateDataFromDb(m_jsID);
        addCapability(ServiceCapability.EPG_CONTROLLER);
        m_deviceServices.add(new EPGService(epgId, canRecord, lastFavId, favList));
        addDataService();
    }
    
    /**
     * Builds a device from an EPG event record with no services. m_jsID must be set before the two
     * date setters, since each also writes its date to the database under m_jsID.
     */
    public MRADevice(EPGUtils.EpgDevice.EventDevice dev){
        m_deviceServices = new ArrayList<DeviceService>(7);
        m_jsID = dev.getjsID();
        setFirstLoggedDate(dev.getfirstUseDate());
        setBilledLoggedDate(dev.getbilledUseDate());
    }

    public MRADevice(final BaseUrlParser.SSDPdevice device, Context context) {
        m_deviceServices = new ArrayList<DeviceService>(7);
        m_ipAddress = device.baseURL.replace("http://", "");

        if (m_ipAddress.contains(":")) {
            m_ipAddress = m_ipAddress.substring(0, m_ipAddress.lastIndexOf(":"));
        }

        m_friendlyName = device.friendlyName;
        m_ModelDescription = device.modelDescription;
        m_baseURL = device.baseURL;
        m_ssdpID = device.UDN;
        m_isLocal = false;
        m_manufacturer = device.manufacturer ;
        // Must run before the icon thread starts, because setDefaultIcon reads the static
        // fallbacks.
        setDefaultIcons(context);
        // Fetches the largest icon on a background thread, trying up to 20 times. m_icon is
        // written from that thread. m_deviceType is never set by this constructor and stays 0, so
        // the fallback is the renderer icon. A MalformedURLException also uses the fallback.
        final Thread thread = new Thread(new Runnable() {
            public void run() {
                String iconUrl = getIconUrl(device.iconList, device.baseURL);
                Bitmap tmp = null;
                int i = 0;

                try {
                    // Get high resolution of icon
                    while (tmp == null && i < 20) {
                        // Retries the download back to back, with no delay, until a bitmap is
                        // returned or 20 attempts are used.
                        tmp = Utils.getBitmap(new URL(iconUrl));
                        i++;
                    }

                    if (tmp != null) {
                        m_icon = tmp;
                    }
                    else {
                        setDefaultIcon();
                    }
                } catch (MalformedURLException e) {
                    TLog.w(LOG, "MalformedURLException:" + e.getMessage());
                    setDefaultIcon();
                }
            }
        }, LOG);

        // The thread runs independently, so the icon may be set before or after this constructor
        // returns.
        thread.start();

        if (isPhilipsDevice()) {
            String presentationURL = device.presentationURL;
            if (!device.presentationURL.contains("http://")) {
                presentationURL = m_baseURL + device.presentationURL;
            }
            addCapability(ServiceCapability.WEB_REMOTE);
            m_deviceServices.add(new WebRemoteService(presentationURL));
        }
        addDataService();
    }
    
    /**
     * Built from a TV record. It adds the virtual remote and, for models
     * Utils.isContextSupportingModel accepts, a JSON notification service holding this device. The
     * manufacturer is forced to the constant, so isPhilipsDevice returns true.
     */
    public MRADevice(JointSpaceTV tv) {
        m_deviceServices = new ArrayList<DeviceService>(7);
        m_friendlyName = tv.getName();
        m_ipAddress = tv.getAddress();
        m_jsModelName = tv.getModel();
        m_jsID = tv.getId();
        addCapability(ServiceCapability.VIRTUAL_REMOTE);
        m_deviceServices.add(new VirtualRemoteService(tv.getAddress(), tv.getModel()));
        
        if(Utils.isContextSupportingModel(getJSModelName())) {
            addCapability(ServiceCapability.JSON_NOTIFICATION_SERVICE);
            m_deviceServices.add(new JsonNotificationService(this));
        }
        
        m_manufacturer = MANUFACTURER_PHILIPS;
        // Runs after m_jsModelName is set, so the stored model name is used only when the record
        // had none; a stored friendly name still replaces the record's name.
        updateDataFromDb(m_jsID);
        m_timeStamp = new Date().getTime();
        TLog.i(LOG, "time when device is detected:: " + m_timeStamp);
        addDataService();
    }
    
    /**
     * Built from a wake-on-WLAN record. It sets the capability bit with no service object behind
     * it, marks the device wireless, and keeps the record's last detection time as m_timeStamp
     * instead of now.
     */
    public MRADevice(WakeUpService.WOWLANDevice dev) {
        m_deviceServices = new ArrayList<DeviceService>(7);
        addCapability(ServiceCapability.WAKEUP_ON_WIRELESS_LAN);
        m_isWired = false;
        // m_dmsID still holds its initial empty string here, so the record's DMS id is taken.
        if(m_dmsID == null || m_dmsID.trim().length() == 0){
            m_dmsID = dev.m_dmsID;
        }
       
        m_friendlyName = dev.m_friendlyName;
        m_jsID = dev.m_jsID;
        updateDataFromDb(m_jsID);
        m_timeStamp = dev.m_lastDectedTime;
        m_wakeUpDeviceId = dev.m_mac;
        addDataService();
    }
    
    /**
     * Built from UPnP info for a renderer (type 0) or a server (type 1); any other type throws
     * IllegalArgumentException. Only the renderer stores model name and protocol info, and only
     * the server stores a wake-up id, when the WOF id is non-empty. The icon is then fetched by
     * GetBitmapTask and delivered to m_bitmapCallback.
     */
    public MRADevice(UPnPDeviceInfo deviceInfo, Bitmap icon, int type, Context context) {

        m_deviceServices = new ArrayList<DeviceService>(7);
         TLog.i(LOG, "DLNA: in MRADevice type = " +type );
        m_ipAddress = deviceInfo.getIpaddress();
        m_friendlyName = deviceInfo.getFriendlyName();
        m_manufacturer = "";
        m_timeStamp = new Date().getTime();
        String udn = deviceInfo.getUdn();
        m_deviceType = type;
        switch (type) {

            // renderer
            case 0:
                m_modelName = deviceInfo.getModelName();
                m_protocolInfo = deviceInfo.getProtocolInfo();
                m_dmrID = deviceInfo.getUdn();
                TLog.i(LOG, "DLNA: RENDERER" + m_friendlyName + " " + m_modelName);
                addCapability(ServiceCapability.PLAYBACK_CONTROLLER);
                m_deviceServices.add(new PlaybackControllerService(udn));
                break;

            // server
            case 1:
                TLog.i(LOG, "DLNA: SERVER = " + m_friendlyName);
                m_dmsID = deviceInfo.getUdn();
                addCapability(ServiceCapability.CONTENT_PROVIDER);
                m_deviceServices.add(new ContentProviderService(udn));
                if (deviceInfo.getWofDeviceID().length() > 0) {
                    m_wakeUpDeviceId = deviceInfo.getWofDeviceID();
                }
                break;

            default:
                throw new IllegalArgumentException();
        }
        addDataService();
        getBitmapTask = new GetBitmapTask(deviceInfo.getUdn(), m_bitmapCallback);
        getBitmapTask.execute();
        TLog.d(LOG, "m_friendlyName: " + m_friendlyName + " IP:" + m_ipAddress);
    }

    /**
     * Decodes the two fallback icons from resources on the first call and keeps them in static
     * fields for all devices; later calls, with any context, do nothing.
     */
    public void  setDefaultIcons(Context context) {

        if (defaultRendererIcon == null) {
            defaultRendererIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_renderer_icon);
        }
        if (defaultSourceIcon == null) {
            defaultSourceIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_source_icon);
        }
    }
    
    /**
     * Returns the base URL plus the URL of the tallest icon. Heights that fail to parse are
     * skipped, and a tie keeps the earlier icon because the comparison is strict: for heights
     * "48", "abc" and "120", the 120 entry wins. An empty list, all-unparseable heights or a null
     * icon URL give null.
     */
    public String getIconUrl (List<BaseUrlParser.Icon> iconList, String baseURL) {
        
        int biggestHeight = -1;
        BaseUrlParser.Icon biggestIcon = null;
        for (BaseUrlParser.Icon iconData : iconList) {
            try {
                int iconHeight = Integer.valueOf(iconData.height);
                if (biggestHeight < iconHeight) {
                    biggestIcon = iconData;
                    biggestHeight =iconHeight;
                }
            } catch (NumberFormatException e) {
                TLog.w(LOG, "NumberFormatException:" + e.getMessage());
            }
        }
        
        if (biggestIcon == null || biggestIcon.url == null) {
            return null;
        }
        return baseURL + biggestIcon.url;        
    }
    
    /**
     * Case-insensitive substring test of the manufacturer against the constant. A null
     * manufacturer gives false, and so does the empty manufacturer set by the UPnP constructor.
     */
    public boolean isPhilipsDevice() {
        Boolean isPhilipsDevice = false;
        String manufacturer = getManufacturer();
        if (manufacturer != null) {
            isPhilipsDevice = manufacturer.toLowerCase().contains(MANUFACTURER_PHILIPS);
        }

        return isPhilipsDevice ;
    }
    
    /**
     * Collects each service whose capability equals the argument exactly, so an OR-ed mask matches
     * only a service reporting that same combined value. The result is a new list and may be
     * empty.
     */
    public List<DeviceService> getServices(int availableCapability) {
        List<DeviceService> list = new ArrayList<DeviceService>();
        for (DeviceService deviceService : m_deviceServices) {
            if (deviceService.getCapability() == availableCapability) {
                list.add(deviceService);
            }
        }
        
        return list;
    }
    
    /**
     * Returns the first service whose capability equals the argument exactly, or null.
     */
    public DeviceService getService(int availableCapability) {
        DeviceService ret = null;
        
        for (DeviceService deviceService : m_deviceServices) {
            if (deviceService.getCapability() == availableCapability) {
                ret = deviceService;
                break;
            }
        }

        return ret;
    }
    
    /**
     * False when no UPnP model name is known.
     */
    public boolean isPhilipsHotelTV () {
        return (m_modelName != null && m_modelName.contains("PhilipsHotelTV"));
    }
    
    /**
     * Searches for "audio", "video" or "image" anywhere in the protocol info. That string comes
     * from UPnP info, a merge, setProtocolInfo or the call callback.
     */
    public boolean isMediaRenderingSupported () {

        return (m_protocolInfo != null && 
               (m_protocolInfo.contains("audio")||m_protocolInfo.contains("video") || 
                m_protocolInfo.contains("image")));
                
    }
    /**
     * Capabilities are bit flags, so adding the same one twice changes nothing.
     */
    public void addCapability(int serviceCapability) {
        m_capabilities |= serviceCapability;
    }
    
    public int getCapabilities() {
        return m_capabilities;
    }
    
    /**
     * True if any bit of the argument is set, so an OR-ed mask asks whether at least one flag is
     * present, as getFriendlyName does.
     */
    public boolean hasCapability(int deviceCapability) {
        return (m_capabilities & deviceCapability) != 0;
    }
    
    /**
     * ORs the capability values of the services actually in the list. This can differ from
     * m_capabilities: the wake-on-WLAN bit has no service behind it, and the UDN constructor adds
     * a web remote service without setting its bit.
     */
    public int getAccessibleCapabilities() {
        int accessibleCapabilities = 0;
        
        for (DeviceService service : m_deviceServices) {
            accessibleCapabilities |= service.getCapability();
        }
        
        return accessibleCapabilities;
    }
    
    public boolean hasAccessibleCapability(int deviceCapability) {
        return (getAccessibleCapabilities() & deviceCapability) != 0;
    }
    
    @Override
    public String toString() {
        // Used by both merge methods for their before and after log lines; capabilities print as
        // the raw integer.
        return "Device: " + m_friendlyName + 
               " " + m_capabilities + " " + m_dlnaDmsModelDescription +
               " " + m_dlnaDmrModelDescription + " " + m_ModelDescription + 
               " " + m_ipAddress +
               " " + m_dmrID + " " + m_dmsID + " " + m_jsID +
               " " + m_ssdpID;
    }
    
    /**
     * Two devices are equal when their IPs match, or when both have the same non-empty DMS, DMR,
     * m_jsID or SSDP id, compared after trimming and checked in that order. The last case requires
     * both devices to have the 2k9 model name and equal IPs. This lets a device found by another
     * protocol match its existing entry before a merge.
     */
    @Override
    public boolean equals(Object o) {
        boolean equalness = false;
           
        if(o != null && o instanceof MRADevice){
            MRADevice otherDevice = (MRADevice)o;
            
            if (isIPMatches(this, otherDevice)) {
                equalness = true;
            }
            else if ((m_dmsID != null && m_dmsID.length() > 0) && 
                     (otherDevice.m_dmsID != null && otherDevice.m_dmsID.length() > 0) &&
                      m_dmsID.trim().equals(otherDevice.m_dmsID.trim())) {
               equalness = true;
            }
            else if ((m_dmrID != null && m_dmrID.length() > 0) && 
                    (otherDevice.m_dmrID != null && otherDevice.m_dmrID.length() > 0)  && 
                    m_dmrID.trim().equals(otherDevice.m_dmrID.trim()) ) {
               equalness = true;
            }
            else if ((m_jsID != null && m_jsID.trim().length() > 0) &&
                    (otherDevice.m_jsID != null && otherDevice.m_jsID.trim().length() > 0) &&
                    m_jsID.trim().equals(otherDevice.m_jsID.trim())) {
                equalness = true;
                
            }
            else if ((m_ssdpID != null && m_ssdpID.length() > 0) && 
                    (otherDevice.m_ssdpID != null && otherDevice.m_ssdpID.length() > 0) &&
                    m_ssdpID.trim().equals(otherDevice.m_ssdpID.trim())) {
                equalness = true;
            }
            else if ((m_jsModelName != null &&  MODEL_NAME_2K9.equals(m_jsModelName) ) && 
                    (otherDevice.m_jsModelName != null && MODEL_NAME_2K9.equals(otherDevice.m_jsModelName))  && 
                    m_ipAddress != null && otherDevice.m_ipAddress != null && m_ipAddress.equals(otherDevice.m_ipAddress)) {
                equalness = true;
                
            }
        }
        
        return equalness;
    }
    
    /**
     * Both addresses must be non-null and non-empty, so two devices without an IP never match
     * here.
     */
    private boolean isIPMatches (MRADevice first, MRADevice second ) {
        String firstIp  = first.getIpAddress();
        String secondIp = second.getIpAddress();
        
        return (firstIp != null && firstIp.length() > 0 & secondIp != null && secondIp.length() > 0 && 
               firstIp.equals(secondIp));
    }

    /**
     * Stops the service before dropping it. TAD is stopped, a running playback controller is
     * stopped, and the virtual remote watcher is unregistered only while selected, since merges
     * register it only then. With no service found, the result is true only for a wake-on-WLAN bit
     * that was set. The bits are cleared in every case.
     */
    public boolean removeCapability (int capability) {
        DeviceService         service;
        PlaybackControllerService playServ;
        VirtualRemoteService  vrService;
        boolean removedCapability = false;
        
        if ((service = getService(capability)) != null) {
            if (service instanceof TADDataManager) {
                TADDataManager tadDataManager = (TADDataManager) service;
                tadDataManager.stopTADService();
            }

            if (service instanceof PlaybackControllerService) {
                playServ = (PlaybackControllerService) service; 
                if (playServ.isRunning()) {
                    playServ.stopService();
                }
            }
            if (isSelectedDevice() && 
                    (service instanceof VirtualRemoteService)) {
                vrService = (VirtualRemoteService) service;
                vrService.unregisterWatcher();
            }
            // Removes only the first service with that capability, the same one getService found.
            removedCapability = m_deviceServices.remove(service);
        }
        else {
            if ((capability == ServiceCapability.WAKEUP_ON_WIRELESS_LAN &&
                (hasCapability(ServiceCapability.WAKEUP_ON_WIRELESS_LAN)))) {
                removedCapability = true;
            }
        }
        
        m_capabilities &= ~capability;
        return removedCapability;
    }
    
    /**
     * DATA_SERVICE and JSON_NOTIFICATION_SERVICE are not in the mask, so a device holding only its
     * data service counts as having no capability.
     */
    public boolean hasAnyCapability () {
        return (m_capabilities & (ServiceCapability.WEB_REMOTE |
               ServiceCapability.WAKEUP_ON_WIRELESS_LAN | 
               ServiceCapability.PLAYBACK_CONTROLLER | 
               ServiceCapability.CONTENT_PROVIDER |
               ServiceCapability.EPG_CONTROLLER |
               ServiceCapability.LOCAL_CONTENT_PROVIDER |
               ServiceCapability.TAKE_AWAY_DISPLAY |
               ServiceCapability.VIRTUAL_REMOTE)) != 0;
    }
    
    /**
     * Folds one raw discovery result into this device, and devicetype decides the cast.
     * UPnPDeviceInfo goes with content provider or playback controller, JointSpaceTV with virtual
     * remote, SSDPdevice with web remote, EpgDevice with EPG and WOWLANDevice with wake-on-WLAN;
     * the take-away display branch never reads the object. Source fields are always copied, but a
     * capability is added, m_timeStamp refreshed and true returned only when that capability was
     * missing.
     */
    public boolean mergeDevice(Object deviceToMerge, int devicetype) {
        boolean updated = false;
 
        int tempCapabilities = m_capabilities;
        TLog.i(LOG, "Before merging " + toString());
        
        // Ensures the data service exists, since a device built from an EPG event record starts
        // without one.
        addDataService();
        if (ServiceCapability.CONTENT_PROVIDER == devicetype) {
            UPnPDeviceInfo cpDevice = (UPnPDeviceInfo) deviceToMerge;
            // Null UPnP values become empty strings, so the id and name checks elsewhere see an
            // empty string rather than null.
            m_dmsID = cpDevice.getUdn() == null ? new String() : cpDevice.getUdn();
            m_dlnaDmsModelDescription = cpDevice.getModelDescription() == null? new String() : cpDevice.getModelDescription();
            m_dlnaDeviceName = cpDevice.getModelDescription() == null? new String() : cpDevice.getModelDescription();
            m_friendlyName = cpDevice.getFriendlyName()  == null? new String() : cpDevice.getFriendlyName();
            
            // A device that already has a take-away display does not get a content provider back,
            // because the take-away display replaces it.
            if(!hasCapability(ServiceCapability.CONTENT_PROVIDER) && !hasCapability(ServiceCapability.TAKE_AWAY_DISPLAY)) {
                addCapability(ServiceCapability.CONTENT_PROVIDER);
                m_deviceServices.add(new ContentProviderService(cpDevice.getUdn()));
                updated = true;
                m_timeStamp = new Date().getTime();
            }
            
            m_wakeUpDeviceId = cpDevice.getWofDeviceID();
			// Persists the new friendly name, then passes the changed device to the JSON
			// notification service if one exists.
			MRApplication.getEngine().getDataManagerService().updateFriendlyName(this);
            
            if(hasCapability(ServiceCapability.JSON_NOTIFICATION_SERVICE)){
            	JsonNotificationService notify = (JsonNotificationService) getService(ServiceCapability.JSON_NOTIFICATION_SERVICE);
            	if(notify != null){
	        		notify.updateInfo(this);
	        	}
            }
            
        }
        else if (ServiceCapability.VIRTUAL_REMOTE == devicetype) {
            JointSpaceTV jsDevice = (JointSpaceTV) deviceToMerge;

            m_jsID = jsDevice.getId();
            m_jsModelName = jsDevice.getModel();
            m_ipAddress = jsDevice.getAddress();
            String jsName = jsDevice.getName();
            // Uses the TV record's name only when no name is known yet and it is not the generic
            // fallback name that getFriendlyName also produces, so an existing UPnP friendly name
            // is never overwritten here.
            if ((jsName != null && jsName.length() > 0) &&
                !jsName.equals("Philips TV") &&
               (m_friendlyName == null || m_friendlyName.length() == 0)) {
                m_friendlyName = jsName;
            }
            if (!hasCapability(ServiceCapability.VIRTUAL_REMOTE)) {
                addCapability(ServiceCapability.VIRTUAL_REMOTE);
                VirtualRemoteService service = new VirtualRemoteService(m_ipAddress, m_jsModelName);
                m_deviceServices.add(service);

                updated = true;
                // Registers the watcher only for the selected device; removeCapability unregisters
                // it under the same condition.
                if (this.isSelected) {
                    service.registerWatcher();
                }
                m_timeStamp = new Date().getTime();
            }

            if(!hasCapability(ServiceCapability.JSON_NOTIFICATION_SERVICE) &&
                Utils.isContextSupportingModel(getJSModelName())) {
                addCapability(ServiceCapability.JSON_NOTIFICATION_SERVICE);
                JsonNotificationService jservice = new JsonNotificationService(this);
                m_deviceServices.add(jservice);
            }

        }
        else if(ServiceCapability.WEB_REMOTE == devicetype) {
            BaseUrlParser.SSDPdevice wrDevice = (BaseUrlParser.SSDPdevice) deviceToMerge;
            // Derives the IP from the base URL, as in the SSDP constructor, only when none is
            // known.
            if (m_ipAddress == null) {
                m_ipAddress = wrDevice.baseURL.replace("http://", "");

                if (m_ipAddress.contains(":")) {
                    m_ipAddress = m_ipAddress.substring(0, m_ipAddress.lastIndexOf(":"));
                }
            }

            m_ssdpID = wrDevice.UDN;
            m_baseURL = wrDevice.baseURL;
            if ( !hasCapability(ServiceCapability.WEB_REMOTE)) {                
                addCapability(ServiceCapability.WEB_REMOTE);
                String presentationURL = wrDevice.presentationURL;
                if (!wrDevice.presentationURL.contains("http://")) {
                    presentationURL = m_baseURL + wrDevice.presentationURL;
                }
                m_deviceServices.add(new WebRemoteService(presentationURL));
                updated = true;
                m_timeStamp = new Date().getTime();
            }
        }
        else if (ServiceCapability.EPG_CONTROLLER == devicetype) {
            DataManagerService manager = MRApplication.getEngine().getDataManagerService();
            EPGUtils.EpgDevice netTvDevice = (EPGUtils.EpgDevice) deviceToMerge;
            m_jsID = netTvDevice.mJointSpaceId;
            // Takes the model name from the database by m_jsID only when no TV record supplied
            // one.
            if (m_jsModelName == null) {
                m_jsModelName = manager.getModelName(m_jsID);
            }
            
            if (!hasCapability(ServiceCapability.EPG_CONTROLLER)) {
                addCapability(ServiceCapability.EPG_CONTROLLER);
                m_deviceServices.add(new EPGService(netTvDevice.mEpgId, netTvDevice.mCanRecord, 
                                                    netTvDevice.mLastfavId, netTvDevice.mFavList));
                updated = true;
                m_timeStamp = new Date().getTime();
            }
        }
        else if (ServiceCapability.WAKEUP_ON_WIRELESS_LAN == devicetype) {
           
            WakeUpService.WOWLANDevice wowlanDevice = (WakeUpService.WOWLANDevice) deviceToMerge;
            
            if ((wowlanDevice.m_jsID != null && wowlanDevice.m_jsID.length() > 0)) {
                m_jsID = wowlanDevice.m_jsID;
            }
            
            // Any connection type other than the exact "Wired" string counts as wireless, and only
            // a wireless device gets the wake-up capability.
            m_isWired = wowlanDevice.m_connectionType.equals("Wired");
            m_wakeUpDeviceId = wowlanDevice.m_mac;
            
            if (!hasCapability(ServiceCapability.WAKEUP_ON_WIRELESS_LAN) && !m_isWired) {
                addCapability(ServiceCapability.WAKEUP_ON_WIRELESS_LAN);
                updated = true;
            }
        }
        
        // A separate if, not part of the chain above, that runs only for the playback controller
        // value. It also refreshes the protocol info read by isMediaRenderingSupported.
        if (ServiceCapability.PLAYBACK_CONTROLLER == devicetype) {
            UPnPDeviceInfo playbackDevice = (UPnPDeviceInfo) deviceToMerge;
            m_modelName = playbackDevice.getModelName();
            m_protocolInfo = playbackDevice.getProtocolInfo();
            m_dmrID = playbackDevice.getUdn() == null ? new String() : playbackDevice.getUdn();
            m_dlnaDmrModelDescription = playbackDevice.getModelDescription() == null? new String() : playbackDevice.getModelDescription();
            m_dlnaDeviceName = playbackDevice.getModelDescription()  == null? new String() : playbackDevice.getModelDescription();
            m_friendlyName = playbackDevice.getFriendlyName() == null? new String() : playbackDevice.getFriendlyName();
            m_protocolInfo = playbackDevice.getProtocolInfo() == null? new String() : playbackDevice.getProtocolInfo();
                
            if (!hasCapability(ServiceCapability.PLAYBACK_CONTROLLER)) {
                addCapability(ServiceCapability.PLAYBACK_CONTROLLER);
                m_deviceServices.add(new PlaybackControllerService(playbackDevice.getUdn()));
                updated = true;
                m_timeStamp = new Date().getTime();
            }
            
            MRApplication.getEngine().getDataManagerService().updateFriendlyName(this);
            
            if(hasCapability(ServiceCapability.JSON_NOTIFICATION_SERVICE)){
            	JsonNotificationService notify = (JsonNotificationService) getService(ServiceCapability.JSON_NOTIFICATION_SERVICE);
            	if(notify != null){
	        		notify.updateInfo(this);
	        	}
            }
        }
        
        // Take-away display replaces the content provider. That capability and its service are
        // removed first, then a TADDataManager for this device is added and started at once if the
        // device is selected.
        if(ServiceCapability.TAKE_AWAY_DISPLAY == devicetype) {
            if (!hasCapability(ServiceCapability.TAKE_AWAY_DISPLAY)) {
                removeCapability(ServiceCapability.CONTENT_PROVIDER);
                addCapability(ServiceCapability.TAKE_AWAY_DISPLAY);
                m_deviceServices.add(new TADDataManager(this));
                if (isSelected) {
                    TADDataManager tadDataManager = (TADDataManager) getService(ServiceCapability.TAKE_AWAY_DISPLAY);
                    tadDataManager.startTADService();
                }
                updated = true;
            }
        }
        // Reloads stored names and dates when something was added, using m_jsID as it stands after
        // this merge, where it may just have been set.
        if (updated) {
            String id =  getJSId();
            updateDataFromDb(id);
        }
        // The logged difference of bitmasks can be negative when a take-away display removed the
        // content provider bit.
        TLog.i(LOG, "After merging Added " + (m_capabilities - tempCapabilities) + " " + toString());
        return updated;
    }
    
    /*
     * Method to update the missing device information from other
     * matching device
     */
    public boolean mergeDevice(MRADevice dev) {
        // Copies fields and takes over service objects from another device that equals matched;
        // the services added are the very instances dev holds, not copies. Unlike the raw-object
        // overload, this one never reloads data from the database.
        boolean updated = false;

        // Only a true value is copied from dev.
        if (true == dev.getJsonTextEntrySupport()) {
            setJsonTextEntrySupport(true);
        }
        
        int tempCapabilities = m_capabilities;
        TLog.i(LOG, "Multiple : Before merging " + toString());
        
        addDataService();
        
        if(dev.hasCapability(ServiceCapability.CONTENT_PROVIDER)){
            m_dmsID = dev.m_dmsID;
            m_dlnaDmsModelDescription = dev.m_dlnaDmsModelDescription;
            m_dlnaDeviceName = dev.m_dlnaDeviceName;
            m_friendlyName = dev.m_friendlyName;
            if(!hasCapability(ServiceCapability.CONTENT_PROVIDER)
                  && !hasCapability(ServiceCapability.TAKE_AWAY_DISPLAY)) { // Prevents the reset of TAD capability
                addCapability(ServiceCapability.CONTENT_PROVIDER);
                // Takes over dev's own service object, so both devices refer to the same instance.
                m_deviceServices.add(dev.getService(ServiceCapability.CONTENT_PROVIDER));
                updated = true;
                m_timeStamp = new Date().getTime();
            }
            
            m_wakeUpDeviceId = dev.m_wakeUpDeviceId;
            MRApplication.getEngine().getDataManagerService().updateFriendlyName(this);
        }
        if (dev.hasCapability(ServiceCapability.VIRTUAL_REMOTE)) {
            m_jsID = dev.m_jsID;
            m_jsModelName = dev.m_jsModelName;
            m_ipAddress = dev.m_ipAddress;
         
            if(!hasCapability(ServiceCapability.VIRTUAL_REMOTE)) {
                addCapability(ServiceCapability.VIRTUAL_REMOTE);
                VirtualRemoteService service = (VirtualRemoteService) dev.getService(ServiceCapability.VIRTUAL_REMOTE);

                m_deviceServices.add(service);
                if(this.isSelected){
                    service.registerWatcher();
                }
                
                updated = true;
                m_timeStamp = new Date().getTime();
            }
            String jsName = dev.getFriendlyName();
            if ((jsName != null && jsName.length() > 0) &&
                !jsName.equals("Philips TV") &&
               (m_friendlyName == null || m_friendlyName.length() == 0)) {
                m_friendlyName = jsName;
            }

            // The bit is set even when dev holds no such service. The service taken from dev is
            // started only when dev, not this device, is selected and the service is not already
            // running.
            if (Utils.isContextSupportingModel(dev.getJSModelName()) && !hasCapability(ServiceCapability.JSON_NOTIFICATION_SERVICE)) {
                addCapability(ServiceCapability.JSON_NOTIFICATION_SERVICE);
                JsonNotificationService jservice = (JsonNotificationService) dev.getService(ServiceCapability.JSON_NOTIFICATION_SERVICE);

                if (jservice != null) {
                    m_deviceServices.add(jservice);
                    TLog.i(LOG, "Merged :JSON_NOTIFICATION_SERVICE" + toString());
                    
                    if (dev.isSelectedDevice()) {
                        TLog.i(LOG, "Merged :Starting JSON_NOTIFICATION_SERVICE" + toString());
                        if (!jservice.isRunning()) {
                            jservice.start();
                        }
                    }
                }
            }
        }
        
        if (dev.hasCapability(ServiceCapability.WEB_REMOTE)) {
            m_ssdpID = dev.m_ssdpID;
            m_baseURL = dev.m_baseURL;
            if(!hasCapability(ServiceCapability.WEB_REMOTE)) {
                addCapability(ServiceCapability.WEB_REMOTE);
                m_deviceServices.add(dev.getService(ServiceCapability.WEB_REMOTE));
                updated = true;
                m_timeStamp = new Date().getTime();
            }
        }
        // Only this overload handles a local content provider; the raw-object overload has no
        // branch for it.
        if (dev.hasCapability(ServiceCapability.LOCAL_CONTENT_PROVIDER)) {
            m_dmsID = dev.m_dmsID;

            if (!hasCapability(ServiceCapability.LOCAL_CONTENT_PROVIDER)) {
                addCapability(ServiceCapability.LOCAL_CONTENT_PROVIDER);
                m_deviceServices.add(dev.getService(ServiceCapability.LOCAL_CONTENT_PROVIDER));
                updated = true;
                m_timeStamp = new Date().getTime();
            }
        }
        
        if (dev.hasCapability(ServiceCapability.EPG_CONTROLLER)) {
            m_jsID = dev.m_jsID;
            if (m_jsModelName == null) {
                m_jsModelName = dev.getJSModelName();
            }
            
            if (!hasCapability(ServiceCapability.EPG_CONTROLLER)) {
                addCapability(ServiceCapability.EPG_CONTROLLER);
                m_deviceServices.add(dev.getService(ServiceCapability.EPG_CONTROLLER));
                updated = true;
                m_timeStamp = new Date().getTime();
            }
        }
      
        // m_isWired is set false just before the test, so the capability is added whenever it was
        // missing.
        if (dev.hasCapability(ServiceCapability.WAKEUP_ON_WIRELESS_LAN)) {
            m_jsID = dev.m_jsID;
            m_isWired = false;
            m_wakeUpDeviceId = dev.m_wakeUpDeviceId;
            
            if (!hasCapability(ServiceCapability.WAKEUP_ON_WIRELESS_LAN) && !m_isWired) {
                addCapability(ServiceCapability.WAKEUP_ON_WIRELESS_LAN);
                updated = true;
            }
        }
        
        if(dev.hasCapability(ServiceCapability.PLAYBACK_CONTROLLER)) {
            m_dmrID = dev.m_dmrID;
		    m_modelName = dev.m_modelName;
            m_protocolInfo = dev.m_protocolInfo;
            m_dlnaDmrModelDescription = dev.m_dlnaDmrModelDescription;
            m_dlnaDeviceName = dev.m_dlnaDeviceName;
            m_friendlyName = dev.m_friendlyName;
           
            if (!hasCapability(ServiceCapability.PLAYBACK_CONTROLLER)) {
                addCapability(ServiceCapability.PLAYBACK_CONTROLLER);
                m_deviceServices.add(dev.getService(ServiceCapability.PLAYBACK_CONTROLLER));
                updated = true;
                m_timeStamp = new Date().getTime();
            }
			
            MRApplication.getEngine().getDataManagerService().updateFriendlyName(this);
        }
        
        // The content provider is removed whenever dev has a take-away display, even if this
        // device already had one, so after this merge no content provider remains beside it.
        if(dev.hasCapability(ServiceCapability.TAKE_AWAY_DISPLAY)) {
            //remove content provider if already available
            removeCapability(ServiceCapability.CONTENT_PROVIDER);
            if (!hasCapability(ServiceCapability.TAKE_AWAY_DISPLAY)) {                
                addCapability(ServiceCapability.TAKE_AWAY_DISPLAY);
                m_deviceServices.add(dev.getService(ServiceCapability.TAKE_AWAY_DISPLAY));
                
                if(isSelected) {
                    TADDataManager tadDataManager = (TADDataManager) getService(ServiceCapability.TAKE_AWAY_DISPLAY);
                    tadDataManager.startTADService();
                }
                updated = true;
            }
        }

        TLog.i(LOG, "Multiple : After merging " + (m_capabilities - tempCapabilities) + " " + toString());
        return updated;
    }
    
    public void setDisplayName(String name) {
        m_DisplayName = name;
        // Also stores the device in the engine's device list through DataManagerService.
        MRApplication.getEngine().getDataManagerService().insertDeviceIntoDeviceList(this);
    }

    public void setFirstLoggedDate(String date) {
        // Writes the date to the database under the current m_jsID, so m_jsID must be set first;
        // the getter returns only the in-memory copy.
        m_firstDateLogged = date;
        MRApplication.getEngine().getDataManagerService().updateFirstUseDate(m_jsID, date);
    }

    public String getFirstLoggedDate() {
        return m_firstDateLogged;
    }
    
    public void setBilledLoggedDate(String date) {
        // Same as setFirstLoggedDate: the database write is keyed by the current m_jsID.
        m_billedDateLogged = date;
        MRApplication.getEngine().getDataManagerService().updateBilledUseDate(m_jsID, date);
    }

    public String getBilledLoggedDate() {
        return m_billedDateLogged;
    }

    /**
     * Loads stored values keyed by the id; a null or empty id leaves everything unchanged. Display
     * name, last selected time and dates are always overwritten, the model name only fills a gap,
     * and the friendly name is replaced only when a stored one exists.
     */
    private void updateDataFromDb(String JointspaceID) {
        if (JointspaceID != null && JointspaceID.length() > 0) {
            DataManagerService manager = MRApplication.getEngine().getDataManagerService();
            m_DisplayName = manager.getDisplayName(JointspaceID);
            m_lastSelectedTime = manager.getLastSelectedTime(JointspaceID);
            m_firstDateLogged = manager.getFirstUseDate(JointspaceID);
            m_billedDateLogged = manager.getBilledUseDate(JointspaceID);            
            if (m_jsModelName == null) {
                m_jsModelName = manager.getModelName(JointspaceID);
            }
            String friendlyName = manager.getFriendlyName(JointspaceID);
            if(friendlyName != null) {
                m_friendlyName = friendlyName;
            }
        }
    }

    /**
     * Returns the cached icon, or null while there is none. With no icon and a non-empty UDN, it
     * cancels any pending fetch and starts a new one whose result reaches setIcon through
     * m_bitmapCallback, so callers must ask again later.
     */
    public Bitmap getIcon(String UDN) {
        
        Bitmap bitmap = null;

        if (m_icon != null) {
            bitmap = m_icon;
        }
        else if ( UDN != null && UDN.length() > 0) {
            if (getBitmapTask != null) {
                getBitmapTask.cancel(true);
            }
            getBitmapTask = new GetBitmapTask(UDN, m_bitmapCallback);
            getBitmapTask.execute();
        }

        return bitmap ;
    }

    public void setIcon(Bitmap bitmap) {
        m_icon = bitmap;
    }

    public void setFriendlyName(String value) {
        m_friendlyName = value;
    }
    
    public String getBaseUrl() {
        return m_baseURL;
    }
    
    public void setBaseUrl(String url) {
        m_baseURL =  url;
    }
    
    public String getDMSId(){
        return m_dmsID;
    }
    
    public String getDMRId(){
        return m_dmrID;
    }
    
    public String getJSId() {
        return m_jsID;
    }
   
    public String getSSDPId(){
        return m_ssdpID;
    }
    
    /**
     * Falls back to "Unknown", or to the generic TV name for devices with the virtual remote, EPG
     * or wake-on-WLAN bit, or for manufacturer-matched playback controllers. For example, an
     * unnamed device with only the EPG bit gets the generic TV name.
     */
    public String getFriendlyName(){
     
        String name = "Unknown";
        if (m_friendlyName != null && m_friendlyName.length() > 0) {
            name = m_friendlyName;
        }
        else if (hasCapability(ServiceCapability.VIRTUAL_REMOTE | 
                               ServiceCapability.EPG_CONTROLLER | 
                               ServiceCapability.WAKEUP_ON_WIRELESS_LAN)) {
            name = "Philips TV";
        }
        else if (isPhilipsDevice()) {
            if  (hasCapability(ServiceCapability.PLAYBACK_CONTROLLER)) {
                name = "Philips TV";
            }
        }
        return name;
    }

    public void setSelectedTime(long time) {
        m_lastSelectedTime = time;
    }

    public String getDisplayName() {
        return m_DisplayName;
    }

    public String getWakeUpDeviceId() {
        return m_wakeUpDeviceId;
    }

    public String getProtocolInfo() {
         return m_protocolInfo;
    }
 
    public void setProtocolInfo(String info) {
        m_protocolInfo = info;
    }

    public String getDlnaDmsModelDescription() {
        return m_dlnaDmsModelDescription;
    }

    public String getDlnaDmrModelDescription() {
        return m_dlnaDmrModelDescription;
    }

    public String getModelDescription() {
        return m_ModelDescription;
    }

    public String getDlnaModelName() {
        return m_dlnaDeviceName;
    }
    
    public String getJSModelName() {
        return m_jsModelName;
    }

    public String getIpAddress() {
        return m_ipAddress;
    }

    public void setIpAddress(String ip) {
        m_ipAddress = ip;
    }

    public String getManufacturer() {
         return m_manufacturer;
    }

    public boolean isLocal() {
         return m_isLocal;
    }

    /**
     * Detection time, or the time a merge last added a capability; it stays 0 when no constructor
     * or merge sets it.
     */
    public long getTimeStamp() {
        return m_timeStamp;
    }

    /**
     * Returns an empty string when the device has no EPG service.
     */
    public String getEpgId() {
        String epgId = "";
        
        EPGService service = (EPGService) getService(ServiceCapability.EPG_CONTROLLER);
        if (service != null) {
            epgId = service.getEpgId();
        }

        return epgId;
    }

    /**
     * Picks the static fallback by m_deviceType; any value other than 0 or 1 throws
     * IllegalArgumentException. The fallback is null if setDefaultIcons has not run.
     */
    private void setDefaultIcon() {
        switch (m_deviceType) {
            // renderer
            case 0:
                m_icon = defaultRendererIcon;
                break;

            // server
            case 1:
                m_icon = defaultSourceIcon;
                break;

            default:
                throw new IllegalArgumentException();
        }
    }

    public boolean isSelectedDevice(){
        return isSelected;
    }

    /**
     * Selecting starts the take-away display service and deselecting stops it. Deselecting also
     * stops the JSON notification service, which selecting does not start here.
     */
    public void setSelected(boolean bSelected) {
        isSelected = bSelected;

        if (hasCapability(ServiceCapability.TAKE_AWAY_DISPLAY)) {
            TADDataManager tadDataManager = (TADDataManager) getService(ServiceCapability.TAKE_AWAY_DISPLAY);
            if (tadDataManager != null) {
                if (bSelected) {
                    tadDataManager.startTADService();
                }
                else {
                    tadDataManager.stopTADService();
                }
            }
        }

        if (!bSelected) {
            JsonNotificationService jService = (JsonNotificationService) getService(ServiceCapability.JSON_NOTIFICATION_SERVICE);
            if (jService != null) {
                jService.stop();
            }
        }
    }

    /**
     * Meaningful only for devices from the UPnP constructor; every other device reports 0, the
     * renderer value.
     */
    public int getType() {
        return m_deviceType;
    }
    
    public long getLastSelectedTime() {
        return m_lastSelectedTime;
    }

    /**
     * Required by the callback interface; it does nothing.
     */
    @Override
    public void onWOWLANStateReceived(WakeUpService.WOWLANDevice device) {}
    
    /**
     * Result of fetchProtoColoInfo: the string replaces m_protocolInfo, and the renderer UDN is
     * ignored.
     */
    @Override
    public void call(String protocolInfo, String rendererUDN) {
        m_protocolInfo = protocolInfo;
    }
    
    /**
     * Asks the control point for the sink protocol info of the renderer with m_dmrID; the answer
     * arrives asynchronously through call.
     */
    public void fetchProtoColoInfo() {
        ControlPointManager.getInstance().getSinkProtocolInfo(m_dmrID, this);
    }

    /**
     * Adds the data service only once; later calls, such as those made by every merge, change
     * nothing.
     */
    public void addDataService() {

        DataService m_dataService = (DataService) getService(ServiceCapability.DATA_SERVICE);
        if (m_dataService == null) {
            m_deviceServices.add(new DataService(this));
            addCapability(ServiceCapability.DATA_SERVICE);
        }
    }

    public void setJsonTextEntrySupport(boolean supported)
    {
        m_isJsonTextEntrySupported = supported;
    }

    public boolean getJsonTextEntrySupport()
    {
        return m_isJsonTextEntrySupported;
    }

    public void setSoftwareVersionNumber(String version)
    {
        m_softwareVersionNumber = version;
        
    }

    public String getSoftwareVersionNumber()
    {
           return m_softwareVersionNumber;
    }
}
