/*
 * Runs a background thread that keeps POSTing the app's last known TV states (text entry, context,
 * power, wake-on-lan) as JSON to the TV's notifychange endpoint, and applies whatever states each
 * reply carries. Each reply updates this service's fields, and those fields become the payload of
 * the next request. Changes reach the app as MessagePumpEngine messages: keyboard updates, power
 * state, and wake-on-lan discovery or loss. start creates the thread only when none is held; stop
 * aborts the pending HTTP request, interrupts the thread and clears keyboard and context state.
 * Construction and updateInfo also fire a one-time asynchronous software-version query, whose
 * callback records text-entry support on the device.
 */
package philips.myremote.services;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import philips.myremote.json.TVSoftwareVersion;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.TLog;
import philips.myremote.utils.Utils;

/**
 * Listens for Json notifications (text entry, context, power state, wake-on-lan) from the TV.
 * Uses {@link TVSoftwareVersion} to get TV Software version
 * 
 * @see JsonService
 */
public class JsonNotificationService extends DeviceService implements TVSoftwareVersion.TVSoftwareVersionCallback {

    /**
     * The protocol used to communicate with the TV
     */
    public static final String JSON_PROTOCOL = "http://";

    /**
     * Appended straight after the IP address, so it carries its own colon; the request URL is
     * protocol + address + port + path.
     */
    public static final String JSON_PORT = ":1925";

    /**
     * Key board state data
     */
    public static class KeyboardNotification {
        /**
         * Active state of key board
         */
        public boolean      m_isActive;

        /**
         * Initial display string replied by TV
         */
        public String       m_initialString;

        /**
         * Cursor position replied by TV
         */
        public int          m_cursorPosition;

        /**
         * Every instance built in this file passes -1 as the cursor position, both when a TV reply
         * arrives and when stop announces the keyboard closed.
         */
        KeyboardNotification(boolean isActive, String initialString, int cursorPosition) {
            this.m_isActive = isActive;
            this.m_initialString = initialString;
            this.m_cursorPosition = cursorPosition;
        }
    };

    /**
     * TV currently context information data
     */
    public static class TVContextObject {
        /**
         * Json enumeration ID
         */
        public JsonService.TVContext m_contextID;

        /**
         * Actual Activity name replied by TV
         */
        public String                m_contextActivity;

        /**
         * Actual Menu name replied by TV
         */
        public String                m_contextMenu;


        /**
         * Starts at NO_CONTEXT with null names; getTVContextJson turns the null activity into
         * empty strings for the request.
         */
        TVContextObject() {
            this.m_contextID = JsonService.TVContext.NO_CONTEXT;
            this.m_contextActivity = null;
            this.m_contextMenu = null;
        }

        /**
         * Reset TV context data
         */
        public void reset() {
            // Gives the same state as a fresh object; stop calls it so getCurrentTVContext reports
            // NO_CONTEXT while no thread is listening.
            this.m_contextID = JsonService.TVContext.NO_CONTEXT;
            this.m_contextActivity = null;
            this.m_contextMenu = null;
        }

        /**
         * Update all TV context data
         * 
         * @param contextActivity actual Activity
         * @param contextMenu actual Menu
         */
        public void setContext(String contextActivity, String contextMenu) {
            // Both names are stored as received before mapping, so the next request echoes exactly
            // what the TV sent, even when the pair maps to UNKNOWN_CONTEXT.
            this.m_contextActivity = contextActivity;
            this.m_contextMenu = contextMenu;

            // The menu is tested before the activity, so any activity with menu Home maps to
            // APP_HOME; e.g. (NetTv, Home) gives APP_HOME, not a NetTv context.
            if (contextMenu.equals("Home")) {
                this.m_contextID = JsonService.TVContext.APP_HOME;
            }
            else if (contextActivity.equals("WatchTv")) {
                if (contextMenu.equals("Playstate")) {
                    this.m_contextID = JsonService.TVContext.WATCH_TV_PLAY;
                }
                else if (contextMenu.equals("Options")) {
                    this.m_contextID = JsonService.TVContext.WATCH_TV_OPTIONS;
                }
                else if (contextMenu.equals("Settings")) {
                    this.m_contextID = JsonService.TVContext.WATCH_TV_SETTINGS;
                }
                else if (contextMenu.contains("Autostore")) {
                    // Reached for any WatchTv menu whose name merely contains Autostore; every
                    // other menu test in this method is an exact match.
                    this.m_contextID = JsonService.TVContext.WATCH_TV_AUTOSHARE;
                }
                else if (contextMenu.equals("NA")) {
                    this.m_contextID = JsonService.TVContext.WATCH_TV_NA;
                }
                else {
                    // An unrecognised menu under a known activity still yields UNKNOWN_CONTEXT,
                    // e.g. (WatchTv, Browsestate).
                    this.m_contextID = JsonService.TVContext.UNKNOWN_CONTEXT;
                }
            }
            else if (contextActivity.equals("WatchSatellite")) {
                if (contextMenu.equals("Playstate")) {
                    this.m_contextID = JsonService.TVContext.WATCH_SATELLITE_PLAY;
                }
                else if (contextMenu.equals("Options")) {
                    this.m_contextID = JsonService.TVContext.WATCH_SATELLITE_OPTIONS;
                }
                else if (contextMenu.equals("Settings")) {
                    this.m_contextID = JsonService.TVContext.WATCH_SATELLITE_SETTINGS;
                }
                else if (contextMenu.equals("NA")) {
                    this.m_contextID = JsonService.TVContext.WATCH_SATELLITE_NA;
                }
                else {
                    this.m_contextID = JsonService.TVContext.UNKNOWN_CONTEXT;
                }
            }
            else if (contextActivity.equals("WatchExtension")) {
                if (contextMenu.equals("Playstate")) {
                    this.m_contextID = JsonService.TVContext.WATCH_EXT_PLAY;
                }
                else if (contextMenu.equals("Options")) {
                    this.m_contextID = JsonService.TVContext.WATCH_EXT_OPTIONS;
                }
                else if (contextMenu.equals("NA")) {
                    this.m_contextID = JsonService.TVContext.WATCH_EXT_NA;
                }
                else {
                    this.m_contextID = JsonService.TVContext.UNKNOWN_CONTEXT;
                }
            }
            else if (contextActivity.equals("Zapper")) {
                if (contextMenu.equals("NA")) {
                    this.m_contextID = JsonService.TVContext.ZAPPER;
                }
                else {
                    this.m_contextID = JsonService.TVContext.UNKNOWN_CONTEXT;
                }
            }
            else if (contextActivity.equals("Epg")) {
                if (contextMenu.equals("NA")) {
                    this.m_contextID = JsonService.TVContext.EPG;
                }
                else {
                    this.m_contextID = JsonService.TVContext.UNKNOWN_CONTEXT;
                }
            }
            else if (contextActivity.equals("NetTv")) {
                if (contextMenu.equals("Playstate")) {
                    this.m_contextID = JsonService.TVContext.NET_TV_PLAY;
                }
                else if (contextMenu.equals("NA")) {
                    this.m_contextID = JsonService.TVContext.NET_TV_NA;
                }
                else if (contextMenu.equals("Browsestate")) {
                    this.m_contextID = JsonService.TVContext.NET_TV_BROWSE;
                }
                else {
                    this.m_contextID = JsonService.TVContext.UNKNOWN_CONTEXT;
                }
            }
            else if (contextActivity.equals("Skype")) {
                if (contextMenu.equals("NA")) {
                    this.m_contextID = JsonService.TVContext.SKYPE;
                }
                else {
                    this.m_contextID = JsonService.TVContext.UNKNOWN_CONTEXT;
                }
            }
            else if (contextActivity.equals("BrowseUsb")) {
                if (contextMenu.equals("Playstate")) {
                    this.m_contextID = JsonService.TVContext.BROWSE_USB_PLAY;
                }
                else if (this.m_contextMenu.equals("NA")) {
                    this.m_contextID = JsonService.TVContext.BROWSE_USB_NA;
                }
                else if (contextMenu.equals("Browsestate")) {
                    this.m_contextID = JsonService.TVContext.BROWSE_USB_BROWSE;
                }
                else {
                    this.m_contextID = JsonService.TVContext.UNKNOWN_CONTEXT;
                }
            }
            else if (contextActivity.equals("BrowseDlna")) {
                if (contextMenu.equals("Playstate")) {
                    this.m_contextID = JsonService.TVContext.BROWSE_DLNA_PLAY;
                }
                else if (contextMenu.equals("NA")) {
                    this.m_contextID = JsonService.TVContext.BROWSE_DLNA_NA;
                }
                else if (contextMenu.equals("Browsestate")) {
                    this.m_contextID = JsonService.TVContext.BROWSE_DLNA_BROWSE;
                }
                else {
                    this.m_contextID = JsonService.TVContext.UNKNOWN_CONTEXT;
                }
            }
            else if (contextActivity.equals("MultiView")) {

                // Mapping the Multi view context to watch TV
                this.m_contextID = JsonService.TVContext.WATCH_TV_PLAY;
            }
            else if (contextActivity.equals("Teletext")) {
                if (contextMenu.equals("NA")) {
                    this.m_contextID = JsonService.TVContext.TELETEXT;
                }
                else {
                    this.m_contextID = JsonService.TVContext.UNKNOWN_CONTEXT;

                }
            }
            else if (contextActivity.equals("NA")) {
                if (contextMenu.equals("NA")) {
                    this.m_contextID = JsonService.TVContext.NA_NA;
                }
                else if (contextMenu.equals("Experience_settings_menu")) {
                    this.m_contextID = JsonService.TVContext.NA_EXPERIENCE_SETTINGS;
                }
                else if (contextMenu.equals("green_eco")) {
                    this.m_contextID = JsonService.TVContext.NA_GREEN_ECO;
                }
                else if (contextMenu.equals("Setup_Menu")) {
                    this.m_contextID = JsonService.TVContext.NA_SETUP;
                }
                else if (contextMenu.equals("AV Settings")) {
                    this.m_contextID = JsonService.TVContext.NA_AV_SETTINGS;
                }
                else if (contextMenu.equals("Source_menu")) {
                    this.m_contextID = JsonService.TVContext.NA_SOURCE;
                }
                else if (contextMenu.equals("Network_installation")) {
                    this.m_contextID = JsonService.TVContext.NA_NETWORK_INSTALLATION;
                }
                else {
                    this.m_contextID = JsonService.TVContext.UNKNOWN_CONTEXT;
                }
            }
            else {
                // Any activity not listed above lands here, whatever the menu.
                this.m_contextID = JsonService.TVContext.UNKNOWN_CONTEXT;
            }

            // UNKNOWN_CONTEXT is logged but still stored, so callers see it rather than the
            // previous context.
            if (this.m_contextID == JsonService.TVContext.UNKNOWN_CONTEXT) {
                TLog.i(LOG, "Unknown Context");
            }
            TLog.i(LOG, "setContext:" + this.m_contextActivity + "/" + this.m_contextMenu + ":-"
                    + this.m_contextID);
        }
    }


    private static final String             LOG               = JsonNotificationService.class.getSimpleName();
    /**
     * Client of the request in flight; the notification thread sets it just before execute and
     * clears it after each attempt, so stop can shut its connection manager down to abort a
     * blocking call.
     */
    private HttpClient                      m_notificationRequest;
    /**
     * Taken from the device in updateInfo; while it is null the thread sends nothing and rechecks
     * every 600 s.
     */
    private String                          m_ipAddress       = null;                                          // Current IP Address

    /**
     * Last text-entry state reported by the TV; each request sends it back as requested or not
     * requested.
     */
    private boolean                         m_currentKeyboardState  = false;                                // Current JSON key board state

    /**
     * Current TV Json state and context
     */
    private final TVContextObject           m_currentTVContext = new TVContextObject();

    /**
     * Raw powerstate string from the last reply; null until one arrives, and sent as an empty
     * string until then.
     */
    private String			                m_powerState = null;

    /**
     * Last wake-on-lan value read from the reply's Wifi object; while null, the request sends
     * Disabled.
     */
    private String                          m_wowlanState = null;

    /**
     * Device whose ids, friendly name and software version the handlers and the version callback
     * read or write.
     */
    private MRADevice                       m_currentDevice   = null;

    /**
     * Notification thread - <it>Listener for TV Json events</it>
     */
    private JsonNotificationThread          m_notifyThread    = null;

    /**
     * Guards updateInfo so the software-version query is issued at most once per service instance.
     */
    private boolean                         m_versionRequested = false;

    /**
     * Constructor
     * 
     * @param dev Device Object for IP address
     */
    public JsonNotificationService(MRADevice dev) {
        // updateInfo runs before the capability is set, so the version query may already start
        // during construction.
        updateInfo(dev);

        setCapability(ServiceCapability.JSON_NOTIFICATION_SERVICE);
    }

    /**
     * Update device information
     * 
     * @param dev Device Object for IP address
     */
    public void updateInfo(MRADevice dev) {
        m_currentDevice = dev;
        // A null device clears m_currentDevice but keeps the previous address and skips the
        // version query.
        if (m_currentDevice != null) {
            m_ipAddress = m_currentDevice.getIpAddress();
            if (!m_versionRequested) {
                // Only model names passing one of these two checks get the query; for others
                // m_versionRequested stays false, so a later updateInfo with a qualifying device
                // can still trigger it.
                if (Utils.isR3Extesion(dev.getJSModelName()) || Utils.isMTK2K14OrAbove(dev.getJSModelName())) {
                    TVSoftwareVersion request = new TVSoftwareVersion(dev, this);
                    request.getAsync();
                    m_versionRequested = true;
                }
            }
        }
    }

    /**
     * Stop notification service
     * 
     * @see JsonService
     */
    @Override
    public void stop() {

        TLog.i(LOG, "JsonNotification Service stopping for " + m_ipAddress);
        // If the TV last asked for text entry, the app is told the keyboard is now inactive, since
        // no further replies will arrive to close it.
        if (m_currentKeyboardState) {
            m_currentKeyboardState = false;
            KeyboardNotification kbn = new KeyboardNotification(m_currentKeyboardState, "", -1);
            MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.KBW_UPDATE, kbn);
        }

        m_currentTVContext.reset();

        //To disconnect to TV
        if (m_notificationRequest != null) {
            // Shutting the connection manager down unblocks a thread waiting in execute; that call
            // then ends with an exception and returns -1.
            m_notificationRequest.getConnectionManager().shutdown();
        }

        if (m_notifyThread != null) {
            // stopThread sets the exit flag and interrupts any backoff sleep. The field is cleared
            // at once, so isRunning turns false and start can create a new thread before the old
            // one has left run.
            m_notifyThread.stopThread();
            m_notifyThread = null;
        }
    }

    /**
     * Start notification service
     * 
     * @see JsonService
     */
    public void start() {
        // Only one thread per service; a second call just logs.
        if (m_notifyThread == null) {
            TLog.i(LOG, "JsonNotification Service starting for " + m_ipAddress);
            m_notifyThread = new JsonNotificationThread("notifyThread " + m_ipAddress);
            m_notifyThread.start();
        }
        else {
            TLog.i(LOG, "JsonNotification Service already started for " + m_ipAddress);

        }
    }

    /**
     * Restart notification service
     * 
     * @see JsonService
     */
    public void restart() {
        // Because stop clears m_notifyThread, start always creates a fresh thread here.
        this.stop();
        this.start();
    }

    /**
     * Reads the stream one byte at a time until read returns -1, appending each value cast to
     * char; the caller passes the result through JsonService.getProperJSONString before parsing.
     */
    public static String getDataFromInputStream(InputStream stream) throws IOException {

        String resp = "";
        char ch;
        int charvalue = stream.read();
        ch = (char) charvalue;

        resp += ch;
        while (charvalue != -1) {
            charvalue = stream.read();
            ch = (char) charvalue;
            resp += ch;
        }
        return resp;

    }

    /**
     * Builds input/textentry holding textentry: requested, or not requested, from the current
     * keyboard state. A JSONException is rethrown as a plain Exception, which makes
     * listenForTVEventsAndNotify skip the request and return -1.
     */
    private JSONObject getTextEntryJson() throws Exception {

        JSONObject textentry = new JSONObject();
        try {
            JSONObject statetext = new JSONObject();
            if (this.m_currentKeyboardState) {
                statetext.put("textentry", "requested");
            }
            else {
                statetext.put("textentry", "not requested");
            }


            textentry.put("input/textentry", statetext);

        }
        catch (JSONException e) {
            throw new Exception(e.getMessage() + " while preparing textentry Json");
        }
        return textentry;


    }


    /**
     * Sends the last activity and menu names as setContext stored them; with no activity both are
     * empty strings, and a null menu alone is sent as empty.
     */
    private JSONObject getTVContextJson() throws Exception {

        JSONObject context = new JSONObject();
        try {
            JSONObject statetext = new JSONObject();
            if (this.m_currentTVContext.m_contextActivity != null) {
                statetext.put("activity", this.m_currentTVContext.m_contextActivity);
                if (this.m_currentTVContext.m_contextMenu != null)
                    statetext.put("menu", this.m_currentTVContext.m_contextMenu);
                else
                    statetext.put("menu", "");
            }
            else {
                statetext.put("activity", "");
                statetext.put("menu", "");
            }

            context.put("context", statetext);

        }
        catch (JSONException e) {
            throw new Exception(e.getMessage() + " while preparing context Json");
        }
        return context;


    }

    /**
     * Wraps the last powerstate string in a power_state object, using an empty string before any
     * reply.
     */
    private JSONObject getTVPowerstateJson() throws Exception {

        JSONObject powerstate = new JSONObject();
        try {
            JSONObject statetext = new JSONObject();

            if (this.m_powerState != null) {
                statetext.put("powerstate", this.m_powerState);
			}
            else {
                statetext.put("powerstate", "");
            }

            powerstate.put("power_state", statetext);

        }
        catch (JSONException e) {
            throw new Exception(e.getMessage() + " while preparing context Json");
        }
        return powerstate;


    }

    /**
     * Unlike the other three builders, this returns the state object itself with no wrapper key,
     * so the array element is just wake-on-lan: value; the reply side reads it from a Wifi object
     * instead.
     */
    private JSONObject getTVWOWLANSupport() throws Exception {

        JSONObject statetext = new JSONObject();
        try {
            if (this.m_wowlanState != null) {
                statetext.put("wake-on-lan", this.m_wowlanState);
			}
            else {
                statetext.put("wake-on-lan", "Disabled");
            }

        }
        catch (JSONException e) {
            throw new Exception(e.getMessage() + " while preparing context Json for wowlan");
        }
        return statetext;


    }


    /**
     * org.json's get throws JSONException when a key is absent, so a reply without input/textentry
     * logs a warning and returns false. If textentry is present but initialstring is not, the
     * stored state is updated yet no KBW_UPDATE is sent.
     */
    private boolean handleTextEntryResponse(JSONObject response) {
        boolean isResponseReceived = false;

        if (response != null) {

            try {

                JSONObject inputobj = (JSONObject) response.get("input/textentry");
                if (inputobj != null) {
                    // Any value other than requested counts as inactive.
                    this.m_currentKeyboardState = inputobj.getString("textentry").equals("requested");

                    String initStr = inputobj.getString("initialstring");

                    KeyboardNotification kbn = new KeyboardNotification(this.m_currentKeyboardState,
                            initStr, -1);
                    MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.KBW_UPDATE, kbn);
                    isResponseReceived = true;
                }
            }
            catch (JSONException e) {
                TLog.w(LOG, "invalid response for input/textentry");
            }

        }
        return isResponseReceived;
    }

    /**
     * A missing context, activity or menu key throws JSONException, which is logged at debug level
     * and leaves the previous context in place; returns true only when setContext ran.
     */
    private boolean handleContextResponse(JSONObject response) {
        boolean isResponseReceived = false;

        try {

            JSONObject contextobj = (JSONObject) response.get("context");
            if (contextobj != null) {
                TLog.i(LOG, "contextObj is received");
                String activity = contextobj.getString("activity");
                String menu = contextobj.getString("menu");

                this.m_currentTVContext.setContext(activity, menu);

                isResponseReceived = true;
            }
        }
        catch (JSONException e) {
            TLog.d(LOG, "context not present");
        }

        return isResponseReceived;
    }


    /**
     * Example: powerstate On sends TV_POWER_STATE with 1 for m_currentDevice, and any other string
     * sends 0. The raw string is kept for the next request and for getPowerState.
     */
    private boolean handlePowerStateResponse(JSONObject response) {
        boolean isResponseReceived = false;
        TLog.i(LOG,"inside handlePowerStateResponse");
        try {

			JSONObject powerobj = (JSONObject) response.get("power_state");
            if (powerobj != null) {
                TLog.i(LOG, "powerObj is received");
                this.m_powerState = powerobj.getString("powerstate");
				isResponseReceived = true;
                int powerValue;
                powerValue = this.m_powerState.equals("On") ? 1 : 0 ;
                TLog.i(LOG,"POwer state is : " + powerValue);
                MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.TV_POWER_STATE, m_currentDevice, powerValue, -1);
            }
        }
        catch (JSONException e) {
            TLog.d(LOG, "powerstate not present");
        }

        return isResponseReceived;
    }

    /**
     * Reads wake-on-lan, mac and type from the reply's Wifi object and posts a WOWLANDevice built
     * from them, the device's ids and name, and the current time in milliseconds. Enabled posts
     * DISCOVERED_WOWLAN; any other value posts DEVICE_LOST_WOWLAN.
     */
    private boolean handleWowlanStateResponse(JSONObject response) {
        boolean isResponseReceived = false;

        try {

            JSONObject wowlanobj = (JSONObject) response.get("Wifi");
			if(wowlanobj != null){
                TLog.i(LOG, "wowlan is received");
                // Stored before mac and type are read, so a Wifi object lacking mac still changes
                // the next request's value without posting any message.
                this.m_wowlanState = wowlanobj.getString("wake-on-lan");

                boolean isEnabled = this.m_wowlanState.equals("Enabled") ? true : false ;

                String mac = wowlanobj.getString("mac");
                String type = wowlanobj.getString("type");

                Date date = new Date();
                long detectedTime = date.getTime();


                WakeUpService.WOWLANDevice devInfo  = new WakeUpService.WOWLANDevice(isEnabled, type, mac, m_currentDevice.getJSId(),
                        m_currentDevice.getDMSId(), m_currentDevice.getFriendlyName(), detectedTime);

                if (isEnabled) {
                    MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.DISCOVERED_WOWLAN,devInfo);
                }
                else {
                    MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.DEVICE_LOST_WOWLAN,devInfo);
                }


				isResponseReceived = true;
                TLog.v(LOG, "WOWLAN " + this.m_wowlanState);
            }
            else {
                TLog.v(LOG,"wowlan "+ null);
            }
        }
        catch (JSONException e) {
            TLog.v(LOG, "wowlan response not present ");
        }

        return isResponseReceived;
    }

    /**
     * Returns the raw string from the last reply that had power_state, or null before any such
     * reply.
     */
    public String getPowerState() {
		TLog.i(LOG,"current power state: " +  this.m_powerState);
        return this.m_powerState;
    }


    /**
     * Return current TV context information
     * 
     * @return TV context Json enumeration ID
     */
    public JsonService.TVContext getCurrentTVContext() {
        return this.m_currentTVContext.m_contextID;
    }


    /**
     * Reflects only whether a thread object is held; stop clears it immediately.
     */
    public boolean isRunning() {
        return (m_notifyThread != null) ? true : false;
    }

    /*
     * TVSoftwareVersion callback 
     */

	   /* (non-Javadoc)
	    * @see philips.myremote.json.TVSoftwareVersion.TVSoftwareVersionCallback#onTVSoftwareVersionReceived(java.lang.String)
	    */
	   @Override
	   public void onTVSoftwareVersionReceived(String strVersion) {
		   // Null when updateInfo was last given a null device; the result is then dropped.
		   if(m_currentDevice != null) {
			   // Utils derives text-entry support from the version string before the version
			   // itself is stored on the device.
			   m_currentDevice.setJsonTextEntrySupport(Utils.isJsonTextEntrySupported(strVersion));
			   m_currentDevice.setSoftwareVersionNumber(strVersion);
		   }
	   }

	   /* (non-Javadoc)
	    * @see philips.myremote.json.TVSoftwareVersion.TVSoftwareVersionCallback#onError(int)
	    */
	   @Override
	   public void onError(int error) {
		 // A failed query is only logged; m_versionRequested stays true, so updateInfo won't issue
		 // it again.
		 TLog.i(LOG,"TV Software version fetch failed");
	   }


    /**
     * Thread to notify For Events from TV
     */
    private class JsonNotificationThread extends Thread {

        /**
         * Set only by stopThread; checked at the top of each loop pass and right after each
         * request returns, so a stop during a blocking call ends the loop without a backoff sleep.
         */
        private boolean m_isExiting = false;


        /**
         * Constructor for the thread
         * 
         * @param threadName thread name
         */
        public JsonNotificationThread(String threadName) {
            this.setName(threadName);
        }

        /**
         * Stop current thread and free all resources
         */
        public void stopThread() {
            m_isExiting = true;
            // The interrupt wakes any backoff sleep; the caught InterruptedException leads back to
            // the loop condition, which then sees the flag.
            this.interrupt();
        }

        /**
         * Override Thread implementation
         */
        @Override
        public void run() {

            TLog.i(LOG, "JsonNotification Service started for " + m_ipAddress);

            while (!m_isExiting) {


                // With no address the thread polls every 600 s; an address set by updateInfo is
                // only noticed after the sleep ends.
                if (m_ipAddress == null) {
                    TLog.w(LOG, "m_ipAddress is null, waiting for 600 sec");
                    try {
                        Thread.sleep(600000);
                    }
                    catch (InterruptedException e) {
                        // Wake up from sleep
                        TLog.i(LOG,"Wake up from sleep");
                    }
                    continue;
                }

                TLog.i(LOG, "listening for TV event/notify");
                // Backoff by status: below 200, including -1 for any failure or timeout, waits 10
                // s; 2xx waits not at all, so the next request goes out at once with the updated
                // states. 3xx waits 60 s, 4xx 600 s, and 500 or above 10 s; e.g. a 404 waits 600
                // s.
                int responseCode = listenForTVEventsAndNotify();

                // A stop during the request must not be followed by a sleep.
                if (m_isExiting)
                    break;

                if (responseCode < 200) {
                    TLog.w(LOG, "Informational Error while listening for TV event" + ", waiting for 10 sec");
                    try {
                        Thread.sleep(10000);
                    }
                    catch (InterruptedException e) {
                        // Wake up from sleep
                        TLog.i(LOG,"Wake up from sleep");
                    }
                    continue;
                }
                else if (responseCode >= 300) {

                    if (responseCode < 400) {
                        TLog.w(LOG, "Redirection Error while listening for TV event" + ", waiting for 60 sec");
                        try {
                            Thread.sleep(60000);
                        }
                        catch (InterruptedException e) {
                            // Wake up from sleep
                            TLog.i(LOG,"Wake up from sleep");
                        }
                        continue;
                    }
                    else if (responseCode < 500) {
                        TLog.w(LOG, "Client Error while listening for TV event" + ", waiting for 600 sec");
                        try {
                            Thread.sleep(600000);
                        }
                        catch (InterruptedException e) {
                            // Wake up from sleep
                            TLog.i(LOG,"Wake up from sleep");

                        }
                        continue;
                    }
                    else {
                        TLog.w(LOG, "Server Error while listening for TV event" + ", waiting for 10 sec");
                        try {
                            Thread.sleep(10000);
                        }
                        catch (InterruptedException e) {
                            // Wake up from sleep
                            TLog.i(LOG,"Wake up from sleep");
                        }
                    }
                }
            }

            TLog.i(LOG, "JsonNotification Service stopped for " + m_ipAddress);
        }

        /**
         * Returns the HTTP status, or -1 when building the payload fails, when the request throws
         * (including a timeout or an abort by stop), or when a stop is seen after execute.
         */
        private int listenForTVEventsAndNotify() {
            int responseCode = -1;
            HttpResponse response;
            JSONObject notify = new JSONObject();
            JSONArray tvStates = new JSONArray();

            try
            {

                try {

                    // The array order is text entry, context, power, wake-on-lan; each builder
                    // reads the state stored from the previous reply.
                    JSONObject jobj =  getTextEntryJson();

                    tvStates.put(jobj);


                    jobj = getTVContextJson();
                    tvStates.put(jobj);

                    jobj = getTVPowerstateJson();
                    tvStates.put(jobj);

                    jobj = getTVWOWLANSupport();
                    tvStates.put(jobj);

                    notify.put("notifications", tvStates);
                }
                catch (Exception e) {
                    TLog.w(LOG, "Exception:" + e.getMessage());
                    return responseCode;
                }

                // run only reaches this call when m_ipAddress was non-null at its loop test.
                String url = JSON_PROTOCOL + m_ipAddress + JSON_PORT + "/1/notifychange";
                String notifytStr = notify.toString();

                TLog.d(LOG,"Request Data " + notifytStr);

                // Set connection timeout as 150 sec

                HttpParams httpParams = new BasicHttpParams();
                // Connect and read timeouts are both 150 s, so a reply held open longer ends with
                // an IOException and -1, followed by a 10 s wait in run.
                HttpConnectionParams.setConnectionTimeout(httpParams, 150*1000);
                HttpConnectionParams.setSoTimeout(httpParams, 150*1000);

                //Making http connection
                m_notificationRequest = new DefaultHttpClient(httpParams);
                HttpPost request = new HttpPost(url);
                // The JSON text is sent as UTF-8 bytes; no content type is set on the entity.
                request.setEntity(new ByteArrayEntity(notifytStr.getBytes("UTF8")));
                // Blocks until the TV replies or a timeout fires; the client was stored in
                // m_notificationRequest beforehand so stop can abort this call.
                response = m_notificationRequest.execute(request);


                // Returning -1 after a stop makes run break out rather than treat the reply as a
                // status.
                if (m_isExiting || response == null) {
                    responseCode = -1;
                }
                else {
                    String strResponse;
                    JSONObject jsonObj;

                    responseCode = response.getStatusLine().getStatusCode();
                    TLog.d(LOG,"Response status " + response.getStatusLine().getReasonPhrase() + " " + responseCode);

                    // Only 2xx bodies are read and parsed; any other status leaves all stored
                    // states unchanged.
                    if (responseCode >= 200 && responseCode < 300) {
                        strResponse = getDataFromInputStream(response.getEntity().getContent());

                        TLog.d(LOG,"Response Data " + strResponse);

                        try {
                            jsonObj = new JSONObject(JsonService.getProperJSONString(strResponse));
                            // The four handlers work on the same object independently; each
                            // catches its own JSONException, so a missing section in one doesn't
                            // stop the others.
                            handleTextEntryResponse(jsonObj);
                            handleContextResponse(jsonObj);
                            handlePowerStateResponse(jsonObj);
                            handleWowlanStateResponse(jsonObj);
                        }
                        catch (JSONException e) {
                            TLog.w(LOG, "JSONException:" + e.getMessage());
                        }
                    }


                }

            }
            catch (IOException e) {
                TLog.w(LOG, "IOException:" + e.getMessage());
            }
            catch (Exception e) {
                TLog.w(LOG, "Exception:" + e.getMessage());
            }
            // Cleared after every attempt, successful or not, so a later stop finds no finished
            // client to shut down.
            m_notificationRequest = null;

            return responseCode;
        }

    }


}
