/*
 * Runs a background looper thread that announces the wake-on-WLAN devices stored in the database
 * and keeps that store in step with device-manager messages. start() spawns the thread. run()
 * prepares a Looper, registers a Handler for m_myMessages with MessagePumpEngine, loads the stored
 * devices now or after a delay, and then loops. handleMessage either asks a TV for its WOWLAN
 * state asynchronously or clears or inserts database entries, and onWOWLANStateReceived
 * rebroadcasts the answer. stop() quits the looper, after which run() unregisters and nulls
 * m_Handler, which is what isRunning() tests.
 */
package philips.myremote.services;

import android.content.Context;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Looper;
import android.os.Message;

import java.util.List;

import philips.myremote.MRApplication;
import philips.myremote.json.TVWOWLANState;
import philips.myremote.json.TVWOWLANState.TVWOWLANStateCallback;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.MessagePumpEngine.MessageID;
import philips.myremote.utils.TLog;
import philips.oneremote.R;

public class WakeUpService implements DeviceDiscoveryServiceInterface, Runnable, Callback,
                                              TVWOWLANStateCallback
{
    
    private static final String       LOG                   = WakeUpService.class.getSimpleName();
    /**
     * The what value of the delayed startup load; handleMessage tests for it before mapping
     * msg.what to a MessageID.
     */
    private static final int          DATALOAD_STARTUP_MESSAGE = 1000;
    
    /**
     * Set by start() and cleared at the top of run(), so a second start() between the two is
     * refused.
     */
    private boolean                   m_preparingToRun;
    /**
     * Set by stop() and cleared only after Looper.loop() returns in run(), so a repeated stop()
     * cannot quit the looper twice.
     */
    private boolean                   m_preparingToStop;
    
    /**
     * Non-null only from handler creation in run() until the loop exits, so it doubles as the
     * running flag.
     */
    private Handler                   m_Handler;
    
    private Thread                    m_thread;
    
    /** used to keep reference of parent's context */
    private final Context             m_context;
    
    /**
     * Holds the last list read from the database; it stays null until a read happens, or if the
     * data manager returns null.
     */
    private List<WOWLANDevice>        m_wakeupList = null;
    
    /**
     * Registered in run() and unregistered with the same array after the loop ends, so both calls
     * must use this one array.
     */
    private static final MessageID[]  m_myMessages =
                                                     {
 MessageID.DM_CAPABILITY_ADDED_DMS,
                                                             MessageID.DM_CAPABILITY_ADDED_JS,
                                                             MessageID.DM_CAPABILITY_ADDED_TAD,
                                                             MessageID.DM_DEVICE_LIST_CLEARED,
                                                             MessageID.DM_CAPABILITY_LOST_WOWLAN,
                                                             MessageID.DM_CAPABILITY_ADDED_WOWLAN, };
    
    /**
     * Constructor expects the parent's context to be given
     * 
     * @param context
     */
    public WakeUpService( Context context )
    {
        m_context = context;
    }
    
    @Override
    public void run()
    {
        // Must come before new Handler(this), because the Handler binds to the calling thread's
        // Looper.
        Looper.prepare();
        
        // service is running now
        m_preparingToRun = false;
        
        m_Handler = new Handler( this );
        MessagePumpEngine.addAppMessageHandler( m_Handler, m_myMessages );
        
        // The delay is passed to sendEmptyMessageDelayed in milliseconds: 3000 loads the list
        // three seconds after start, while 0 or a negative value reads the database right here
        // before looping.
        int delay = m_context.getResources().getInteger( R.integer.release_conf_load_delaytime );
        if (delay > 0)
        {
            // The wait comes from the resource value.
            m_Handler.sendEmptyMessageDelayed( DATALOAD_STARTUP_MESSAGE,
                    m_context.getResources().getInteger( R.integer.release_conf_load_delaytime ) );
        }
        else
        {
            readDevicesFromDb();
        }
        
        // Blocks until stop() quits this looper.
        Looper.loop();
        
        MessagePumpEngine.removeAppMessageHandler( m_Handler, m_myMessages );
        m_Handler = null;
        
        m_preparingToStop = false;
    }
    
    /**
     * Sends each stored device as DISCOVERED_WOWLAN, so listeners learn about wake-up devices
     * without a live discovery.
     */
    private void readDevicesFromDb()
    {
        DataManagerService dbManager = MRApplication.getEngine().getDataManagerService();
        m_wakeupList = dbManager.getWakeUpList();
        if (m_wakeupList != null)
        {
            for (int i = 0; i < m_wakeupList.size(); i++)
            {
                MessagePumpEngine.sendAppMessage( MessageID.DISCOVERED_WOWLAN, m_wakeupList.get( i ) );
                TLog.i( LOG, "wake up dev read from database send discovered message : "
                        + m_wakeupList.get( i ).m_friendlyName );
            }
        }
    }
    
    @Override
    public boolean isRunning()
    {
        return m_Handler != null;
    }
    
    @Override
    public void start()
    {
        // If the service is already starting or running, it does not start again and sends
        // WAKE_UP_SERVICE_START_FAILED with itself as the payload.
        if (!m_preparingToRun && !isRunning())
        {
            m_preparingToRun = true;
            
            TLog.d( LOG, "starting WakeUpService" );
            
            m_thread = new Thread( this, LOG );
            m_thread.start();
        }
        else
        {
            MessagePumpEngine.sendAppMessage( MessagePumpEngine.MessageID.WAKE_UP_SERVICE_START_FAILED, this );
        }
    }
    
    @Override
    public boolean handleMessage( Message msg )
    {
        if (msg.what == DATALOAD_STARTUP_MESSAGE)
        {
            // Drops any other queued startup messages, so one pending batch causes a single
            // database read.
            if (m_Handler.hasMessages( DATALOAD_STARTUP_MESSAGE ))
                m_Handler.removeMessages( DATALOAD_STARTUP_MESSAGE );
            
            readDevicesFromDb();
        }
        else
        {
            MessageID id = MessageID.getID( msg.what );
            // For the registered device-manager IDs, msg.obj is cast to MRADevice.
            MRADevice dev = (MRADevice) msg.obj;
            
            DataManagerService dbManager = MRApplication.getEngine().getDataManagerService();

            switch (id)
            {
                // A device gaining any of these capabilities is queried for WOWLAN support only if
                // it has a virtual remote; otherwise the code falls through and its wake-up entry
                // is cleared.
                case DM_CAPABILITY_ADDED_DMS:
                case DM_CAPABILITY_ADDED_JS:
                case DM_CAPABILITY_ADDED_TAD:
                {
                    TLog.i( LOG, "Device added message recieved: " + dev.getFriendlyName() );
                    
                    if (dev.hasCapability( ServiceCapability.VIRTUAL_REMOTE ))
                    {
                        // Make an async request to the TV to see if supports WOWLAN
                        TVWOWLANState request = new TVWOWLANState( dev, this );
                        request.getAsync();
                        break;
                    }
                }
                // devices without a virtual remote fall through and are cleared from the wake-up list
                case DM_CAPABILITY_LOST_WOWLAN:
                {
                    // Wake-up entries are keyed by the device's JS id.
                    dbManager.clearWakeUpDevice( dev.getJSId() );
                    break;
                }
                case DM_CAPABILITY_ADDED_WOWLAN:
                {
                    dbManager.insertDeviceIntoDeviceList( dev );
                    break;
                }
            }
        }
        
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }
    
    @Override
    public void stop()
    {
        if (!m_preparingToStop && isRunning())
        {
            m_preparingToStop = true;
            
            TLog.d( LOG, "stopping WakeUpService" );
            // Quitting makes Looper.loop() return on the service thread; isRunning() stays true
            // until run() nulls m_Handler there.
            m_Handler.getLooper().quit();
        }
        else
        {
            TLog.w( LOG, "you should not stop when it's stopped" );
        }
    }
    
    /**
     * Pausing, resuming and rescanning do nothing for this service.
     */
    @Override
    public void pause()
    {
    }
    
    @Override
    public void resume()
    {
    }
    
    @Override
    public void forceRescan()
    {
    }
    
    @Override
    public void onWOWLANStateReceived( WOWLANDevice device )
    {
        // A null answer is ignored; an active device is rebroadcast as DISCOVERED_WOWLAN and an
        // inactive one as DEVICE_LOST_WOWLAN.
        if (device != null)
        {
            // Update the device. This will remove it as needed
            if (device.m_isActive)
            {
                MessagePumpEngine.sendAppMessage( MessageID.DISCOVERED_WOWLAN, device );
            }
            else
            {
                MessagePumpEngine.sendAppMessage( MessageID.DEVICE_LOST_WOWLAN, device );
            }
        }
    }
    
    public static class WakeUp
    {
        public String pns_X_WakeUpMethod;
        public String pns_X_WakeUpDeviceID;
    }
    
    /**
     * Value holder for one wake-up device; m_isActive selects the message sent in
     * onWOWLANStateReceived, and m_lastDectedTime defaults to 0 when no time is known.
     */
    public static class WOWLANDevice
    {
        public boolean m_isActive;
        public String  m_connectionType;
        public String  m_mac             = null;
        public String  m_jsID            = null;
        public String  m_dmsID           = null;
        public String  m_friendlyName    = null;
        public long    m_lastDectedTime = 0;
        
        public WOWLANDevice( boolean isActive, String type, String mac, String jsID, String dmsID, String friendlyName,
                long lastSeen )
        {
            this.m_isActive = isActive;
            this.m_connectionType = type;
            this.m_mac = mac;
            this.m_jsID = jsID;
            this.m_dmsID = dmsID;
            this.m_friendlyName = friendlyName;
            this.m_lastDectedTime = lastSeen;
        }
    }
    
}
