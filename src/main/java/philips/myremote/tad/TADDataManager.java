/*
 * Runs a state machine that finds a media server's TV folders, reads the current channel and the
 * WatchTV and WatchSat channel lists, and keeps them current. Worker threads do each browse and
 * report progress through setCurrentTADState, which posts TAD_STATE_CHANGED; handleMessage then
 * reads the stored state and starts the next step. Startup runs STARTED, VALIDATED,
 * FETCHED_CURRENTCHANNEL, one FETCHED_LIST per list, then READY. A list is read from the
 * DataService tables when the stored update ID and child count match the server, and is written
 * back there after a full browse. Container update events refetch single pieces, errors retry up
 * to three times, and a static thread count makes a restart wait until the threads of an earlier
 * run have exited.
 */
package philips.myremote.tad;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;

import com.philips.upnp.UPnPAVObject;
import com.philips.upnp.UPnPEventInfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Pattern;

import philips.myremote.epg.EPGUtils;
import philips.myremote.services.DataService;
import philips.myremote.services.DataService.onDatabaseOperations;
import philips.myremote.services.DeviceService;
import philips.myremote.services.MRADevice;
import philips.myremote.services.ServiceCapability;
import philips.myremote.simplyshare.ControlPointManager;
import philips.myremote.tad.ChannelItem.ItemType;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.MessagePumpEngine.MessageID;
import philips.myremote.utils.TLog;

/**
 * Registers the TAKE_AWAY_DISPLAY capability for one device. It is the callback of its own Handler
 * and also an observer of the static thread counter, so a restart can wait until older worker
 * threads have finished.
 */
public class TADDataManager extends DeviceService implements Callback, Observer, onDatabaseOperations
{
    
    private static final String LOG = TADDataManager.class.getSimpleName();
    /**
     * Page size for channel browses. A list of 120 channels is read in three browses starting at
     * 0, 50 and 100. The UI is also told when a list first holds exactly this many entries.
     */
    private static final int M_FETCHTHRESOLD = 50;
    /**
     * After TAD_ERROR a retry is scheduled at most this many times, each one RETRY_DELAY
     * milliseconds (3 seconds) later. The fourth error in a row posts TAD_GENERIC_ERROR instead,
     * and the counter resets only on TAD_READY.
     */
    private static final int RETRY_ATTEMPTS = 3;
    private static final int RETRY_DELAY = 3000;
    /**
     * Private message code for the delayed retry. handleMessage checks msg.what against it before
     * mapping the code to a MessageID, so a message with this code never reaches the MessageID
     * switch.
     */
    private static final int RETRY_BROWSE = 1000;
    /**
     * Counts live worker threads across all instances and is changed only by the static
     * synchronized increment and decrement methods. It stops changing while finalState is
     * TAD_READY and is set back to zero on reaching that state.
     */
    private static int TAD_ThreadCount = 0;
    /**
     * Static state that startTADService sets to STARTED and the TAD_READY handler sets to READY;
     * it turns the thread counting on and off.
     */
    private static TAD_STATE finalState;
    /**
     * Set by stopTADService and polled by the worker threads after their browses, so they return
     * early. It is cleared only when the TAD_STARTED state is handled, so threads from a stopped
     * run still exit while a restart waits for them.
     */
    private boolean stopTAD=false;
    /**
     * Number of retries scheduled since the last TAD_READY, compared against RETRY_ATTEMPTS.
     */
    private int m_retryBrowse = 0;
    /**
     * Messages this handler registers for with the app message pump; stopTADService removes the
     * same set.
     */
    private final static MessageID[] m_myMessages =
        { MessageID.TAD_STATE_CHANGED, MessageID.CPS_CONTAINER_UPDATE,MessageID.TAD_NOTIFICATION_RETRY_CLICKED, MessageID.TAD_NOW_NEXT_PROCESS };
    public enum TAD_STATE
    {
        TAD_IDLE, TAD_STARTED, TAD_VALIDATED, TAD_FETCHED_CURRENTCHANNEL, TAD_FETCHED_LIST, TAD_READY, TAD_ERROR
    }
    /**
     * Pairs the current channel item with its index parsed from the play URL; an index of -1 means
     * no index was found.
     */
    public class ChannelData
    {
        public ChannelItem m_item;
        public int m_index;
        public ChannelData(ChannelItem item, int index) 
        {
            m_item = item;
            m_index = index;
        }        
    }
    
    /**
     * A single instance that fetchCurrentChannel updates in place and getCurrentChannel returns as
     * is, so callers holding it see later changes; stopTADService nulls only its item.
     */
    private final  ChannelData m_currentChannel = new ChannelData(null, -1);
    /**
     * Tells the TAD_FETCHED_LIST handler which list finished. It must be set before the state
     * change is posted, because the handler reads it when the message is processed.
     */
    private enum TAD_SUB_STATE
    {
        TAD_FETCHED_WATCHTV, TAD_FETCHED_WATCHSAT
    }
    private Handler m_messageHandler;
    private DataService m_dataService;
    /**
     * Written under the object lock by setCurrentTADState and read by handleMessage when each
     * state message arrives.
     */
    private  TAD_STATE m_currentTADState = TAD_STATE.TAD_IDLE;
    private TAD_SUB_STATE m_currentTADSubState;
    
    /**
     * Channel lists filled by the fetch threads and read by callers by position. Each fetch clears
     * its list first, so a reader may see a partial list while pages arrive.
     */
    private final Vector<ChannelItem> m_watchTV = new Vector<ChannelItem>();
    private final Vector<ChannelItem> m_watchSAT = new Vector<ChannelItem>();
    /**
     * Expected list sizes, taken from the child count of the folder objects that validate
     * recorded.
     */
    private int m_watchTVItemCount =0;
    private int m_watchSATItemCount = 0;
    /**
     * Object IDs recorded by validate; they are the browse targets and are matched against
     * container update events.
     */
    private String m_watchTVObjectID = null;
    private String m_watchSATObjectID = null;
    /**
     * Folder objects from validate. A fetch reads their child count to know how many channels to
     * expect.
     */
    private UPnPAVObject m_watchTVobj;
    private UPnPAVObject m_watchSATobj;
    
    /**
     * Container update IDs last seen from the server, -1 until validate reads them.
     * handleContainerUpdate compares event IDs with these and skips events that change nothing.
     */
    private int m_currentChannelUpdateID = -1;
    private int m_watchTVUpdateID = -1;
    private int m_watchSATUpdateID = -1;
    /**
     * Update IDs and child counts stored in the DataService tables, read only during startup. A
     * list is loaded from the database only when its server update ID equals the stored one and
     * the child counts agree.
     */
    private int m_dbWatchTVUpdateID = -1;
    private int m_dbWatchSATUpdateID = -1;
    private int m_dbWatchTVChildCount = -1;
    private int m_dbWatchSATChildCount = -1;
    private String m_currentChannelObjectID;
    /**
     * True while the current channel thread runs, so getChannelItem reports an Analog type only
     * for the current channel and not for list entries.
     */
    private boolean m_fetchingCurrentChannel = false;
    /**
     * Set when a container update arrives while that list is still being fetched. The running
     * fetch returns after its next browse, and the FETCHED_LIST handler then starts a new fetch.
     */
    private boolean m_updateWatchTVfetch = false;
    private boolean m_updateWatchSATfetch = false;
    /**
     * Set by the handler once a list is complete. Together with the no-channel flags they decide
     * when READY is reached and whether a container update may refetch at once.
     */
    private boolean m_flagwatchTVFetched = false;
    private boolean m_flagwatchSATFetched = false;
    /**
     * Set by the fetch threads when a folder reports no children, and for WatchSat also when a
     * page browse returns null; both count as finished for READY.
     */
    private boolean m_flagwatchTVNoChannels = false;
    private boolean m_flagwatchSATNoChannels = false;
    
    /**
     * Created on the first TAD_NOW_NEXT_PROCESS message and then reused.
     */
    private NowNextDataManager m_NowNextDataManager;
    boolean isLinked = false ;

    /**
     * True from handling TAD_STARTED until TAD_READY. It gates the database reads and the advance
     * to the next startup state, so refetches caused by later container updates do not rerun the
     * startup chain.
     */
    private boolean initialization = false;
    
    private String m_playURLPrefix = null;
    private final MRADevice m_currentDevice;
    private  final TVChannelCaching m_channelCaching;
    /**
     * Created only when a start finds threads still counted; this instance observes it until
     * update clears it.
     */
    private static TADObservable m_tadObservable = null;
    
     /**
      * Only records the device, builds the logo cache and registers the capability. No network or
      * database work happens until startTADService.
      */
     public TADDataManager(MRADevice selectedDevice) 
    {
        m_currentDevice = selectedDevice;
        m_channelCaching = new TVChannelCaching(selectedDevice);
        setCapability(ServiceCapability.TAKE_AWAY_DISPLAY);
        TLog.d(LOG, "TAD CONSTRUCTOR: Current TAD State :"+m_currentTADState);
        TLog.i(LOG, "Setting TAD state as Idle for device :" + m_currentDevice.getIpAddress());
    }
    
    /**
     * Subscribes to server events, registers a new Handler with the pump, and then either starts
     * at once by posting TAD_STARTED or, while worker threads of an earlier run are still counted,
     * waits for the observable to call update when the count reaches zero. The DataService tables
     * are prepared in both cases.
     */
    public void startTADService()
    {
        
        ControlPointManager.getInstance().subscribeToCallback(m_currentDevice.getDMSId());
        m_messageHandler = new Handler(this);
        MessagePumpEngine.addAppMessageHandler(m_messageHandler, m_myMessages);
        TLog.i(LOG, "Start TAD Service For :" + m_currentDevice.getIpAddress());
        // Set before the counter check so that threads still running from an earlier run keep
        // decrementing the counter and can trigger the deferred start.
        finalState = TAD_STATE.TAD_STARTED;
        if(TAD_ThreadCount!=0)
        {
            m_tadObservable = new TADObservable();
            m_tadObservable.addObserver(this);
            TLog.d(LOG,"Adding Observer for TAD Threads");
        }
        else
        {
            setCurrentTADState(TAD_STATE.TAD_STARTED);
            TLog.i(LOG, "Setting TAD State as Started for device :" + m_currentDevice.getIpAddress());
        }
         // The database path is optional. Without a DataService the lists are always browsed from
         // the server and never stored.
         m_dataService = (DataService)m_currentDevice.getService(ServiceCapability.DATA_SERVICE);
         if(m_dataService!=null)
         {
             m_dataService.initForTAD(m_currentDevice.getDMSId());
             m_dataService.createTADInfoTable(this);
             TLog.i(LOG,"Creating the Master Table ");
         }
         else
             TLog.w(LOG, "Database for TAD not created");
     }
    
    /**
     * Runs on the handler's thread and shares the object lock with the state setter. A
     * TAD_STATE_CHANGED message acts on the state stored when it is handled, not on the state at
     * posting time.
     */
    @Override
    public synchronized boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
           case RETRY_BROWSE:
            {
                TLog.d(LOG,"Retry Browse Call");
                // The delayed retry restarts only if the state is still TAD_ERROR; a retry click
                // or a container event may already have restarted the service.
                if(m_currentTADState == TAD_STATE.TAD_ERROR)
                { 
                  stopTADService();
                  startTADService();
                }
                return true;
            }
            
            default:
                break;
        }
        MessageID messageType = MessageID.getID(msg.what);
        switch (messageType)
        {
        
            case TAD_NOW_NEXT_PROCESS:
            {
                // If construction throws, this request is dropped and the next request tries
                // again.
                if (m_NowNextDataManager == null)
                {
                  try {
                    m_NowNextDataManager = new NowNextDataManager(m_currentDevice);
                  } catch (Throwable e) {
                    TLog.w(LOG, "Throwable:" + e.getMessage());
                    return true;
                  }
                }
                // msg.obj carries the list type and arg1 the position, as posted by
                // validateAndGet.
                m_NowNextDataManager.processChannel((ItemType) msg.obj, msg.arg1);
                break;
            }
            case CPS_CONTAINER_UPDATE:
                {
                    UPnPEventInfo obj = (UPnPEventInfo) msg.obj;
                    // Events from other servers are ignored by comparing the event UDN with this
                    // device's DMS ID.
                    String deviceUDN = obj.getStringValue(UPnPEventInfo.UPnP_EVENT_INFO_UDN);
                    if (deviceUDN.equals(m_currentDevice.getDMSId()))
                    {
                        TLog.i(LOG, "TAD DMS Container IS Updated for the Current Device");
                        // Events during IDLE or STARTED are ignored because the container IDs and
                        // update IDs are not known yet. In ERROR the whole service restarts;
                        // otherwise the changed containers are examined.
                        if ((m_currentTADState != TAD_STATE.TAD_IDLE) && (m_currentTADState != TAD_STATE.TAD_STARTED))
                        {
                            if (m_currentTADState == TAD_STATE.TAD_ERROR)
                            
                            {
                                stopTADService();
                                startTADService();
                            }
                            else
                                getContainerUpdateInfo(obj);
                        }
                    }
                    break;
                }
                
            case TAD_STATE_CHANGED:
            {
                TLog.d(LOG, "TAD HANDLER : Current TAD State :" + m_currentTADState);
                switch (m_currentTADState)
                {
                    case TAD_STARTED:
                    {
                        // Marks the startup pass and clears the stop flag that stopTADService set,
                        // before the new threads begin.
                        initialization = true;
                        stopTAD=false;
                         validate();
                         break;
                    }
                    case TAD_VALIDATED:
                    {
                        // The current channel comes before the lists; its container ID is known
                        // once validation is done.
                        fetchCurrentChannel();
                        break;
                    }
                    
                    case TAD_FETCHED_CURRENTCHANNEL:
                    {
                        TLog.i(LOG, "Current Channel Is fetched");
                        // Both lists are fetched on separate threads at the same time, and each
                        // posts TAD_FETCHED_LIST with its own sub state.
                        fetchWatchTV();
                        fetchWatchSAT();
                        break;
                        
                    }
                    case TAD_FETCHED_LIST:
                    {
                        TLog.i(LOG, "TAD List Fetched");
                        TLog.d(LOG,"TAD HANDLER : Current TAD SubState :"+m_currentTADSubState);
                        switch (m_currentTADSubState)
                        {
                            case TAD_FETCHED_WATCHTV:
                            {
                                TLog.i(LOG, "Watch TV List Is fetched");
                                m_flagwatchTVFetched = true;
                                // A container update arrived while this list was being fetched, so
                                // a new fetch starts instead of counting the partial list as done.
                                if (m_updateWatchTVfetch == true)
                                {
                                    fetchWatchTV();
                                    m_updateWatchTVfetch = false;
                                    
                                }
                                else
                                {
                                    // Moves to READY once both lists are done, then starts the
                                    // logo download, which starts only once.
                                    updateTADFetchedState();
                                    fetchChannelLogos();
                                }
                                break;
                            }
                            case TAD_FETCHED_WATCHSAT:
                            {
                                TLog.i(LOG, "Watch Satellite List Is fetched");
                                m_flagwatchSATFetched = true;
                                if (m_updateWatchSATfetch == true)
                                {
                                    fetchWatchSAT();
                                    m_updateWatchSATfetch = false;
                                    
                                }
                                else
                                {
                                    updateTADFetchedState();
                                    fetchChannelLogos();
                                }
                                break;
                            }
                            default:
                                TLog.i(LOG, "TAD SUB STATE: Default Case Reached");
                                break;
                        }
                        break;
                    }
                    case TAD_READY:
                    {
                        TLog.i(LOG, "TAD is Ready");
                        initialization = false;
                        // With finalState READY, thread counting stops and the counter is zeroed,
                        // so threads from later refetches cannot hold up a future restart.
                        finalState = TAD_STATE.TAD_READY;
                        TAD_ThreadCount=0;
                        m_retryBrowse = 0;
                        break;
                    }
                    case TAD_ERROR:
                    {
                        TLog.i(LOG, "TAD in Error");
                        // Example: three errors in a row schedule a retry 3 seconds after each;
                        // the fourth error posts TAD_GENERIC_ERROR for the UI.
                        if(m_retryBrowse < RETRY_ATTEMPTS)
                        {
                            // The retry message goes straight to this Handler with the private
                            // code, not through the message pump.
                            Message message = Message.obtain(m_messageHandler,RETRY_BROWSE);
                            m_messageHandler.sendMessageDelayed(message, RETRY_DELAY);
                            m_retryBrowse++;
                        }
                        else
                            MessagePumpEngine.sendAppMessage(MessageID.TAD_GENERIC_ERROR);
                        break;
                    }
                    default:
                    {
                        TLog.i(LOG, "TAD STATE: Default Case Reached");
                        break;
                    }
                }
                break;
            }
            
            case TAD_NOTIFICATION_RETRY_CLICKED:
            {
                TLog.i(LOG, "TAD Retry Is Clicked");
                // A retry from the UI restarts only from TAD_ERROR; in other states the click is
                // ignored.
                if(m_currentTADState == TAD_STATE.TAD_ERROR)
                { 
                  stopTADService();
                  startTADService();
                }
                break;
            }
            
            default:
                break;
        }
        return true;
    }
    
    private void getContainerUpdateInfo(UPnPEventInfo eventInfo)
    {
        // Example: the string 0/TROOT/WatchTV,12,0/TROOT/TCurrent,5 gives two calls, one with
        // update ID 12 and one with 5. The loop bound skips an odd trailing element.
        String info = eventInfo.getStringValue(UPnPEventInfo.UPnP_EVENT_INFO_CONTAINER_UPDATE_IDS);
        String[] objectId = info.split(",");
        // The list holds pairs of object ID and container update ID
        for (int i = 0; i + 1 < objectId.length; i+=2)
        {
            String objectID = objectId[i];
            String containerUpdate = objectId[i + 1];
            handleContainerUpdate(objectID, containerUpdate);            
        }
    }
    
    /**
     * Matches the object ID case-insensitively against the three known containers and acts only
     * when the update ID differs from the stored one. The ID is parsed with Integer.parseInt, so a
     * non-numeric value throws NumberFormatException to the caller.
     */
    private void handleContainerUpdate(String objectID, String containerUpdate)
    {
        int updateID = Integer.parseInt(containerUpdate);
        if (objectID.equalsIgnoreCase(m_currentChannelObjectID))
        {
            // After startup, refetching the current channel only notifies the UI and does not
            // change the state.
            if (m_currentChannelUpdateID != updateID)
            {
                m_currentChannelUpdateID = updateID;
                TLog.i(LOG, "Current Channel has Changed,Fetching Current Channel");
                fetchCurrentChannel();
            }
            
        }
        else if (objectID.equalsIgnoreCase(m_watchTVObjectID))
        {
            if (m_watchTVUpdateID != updateID)
            {
                m_watchTVUpdateID = updateID;
                TLog.i(LOG, "Watch TV List has Changed,Fetching Watch TV List");
                // A finished or empty list is fetched again at once. Clearing its flags makes the
                // list count as not done until the new fetch reports back.
                if (m_flagwatchTVFetched || m_flagwatchTVNoChannels)
                {
                    // If the Fetching is over.Update the UI by Fetching
                    fetchWatchTV();
                    m_flagwatchTVFetched = false;
                    m_flagwatchTVNoChannels = false;
                }
                else
                {
                    TLog.d(LOG, "Setting m_updateWatchTVfetch :true ");
                    // m_updateWatchTVfetch set to true,this will be used by
                    // fetchWatchTV to stop previous fetch and start Fetching
                    // again
                    m_updateWatchTVfetch = true;
                    
                }
            }
        }
        else if (objectID.equalsIgnoreCase(m_watchSATObjectID))
        {
            if (m_watchSATUpdateID != updateID)
            {
                m_watchSATUpdateID = updateID;
                TLog.i(LOG, "Watch SAT List has Changed,Fetching Watch SAT List");
                // Same rule as for WatchTV: refetch now if the list is done or empty, otherwise
                // flag the running fetch to stop and restart.
                if (m_flagwatchSATFetched || m_flagwatchSATNoChannels)
                {
                    fetchWatchSAT();
                    m_flagwatchSATFetched = false;
                    m_flagwatchSATNoChannels = false;
                }
                else
                {
                    TLog.d(LOG, "Setting m_stopWatchSATfetch :true ");
                    m_updateWatchSATfetch = true;
                }
            }
            
        }
        else
            TLog.i(LOG, "No Change in Containers Found");
        
    }
    /**
     * Called each time a list finishes; the download starts only if it has not started yet, and
     * gets both current update IDs.
     */
    private void fetchChannelLogos()
    {
        if(!m_channelCaching.isDownloadStarted())
        {
            m_channelCaching.startDownload(ItemType.WATCH_TV, m_watchTVUpdateID, m_watchSATUpdateID);
            TLog.i(LOG, "Started channel logo fetch");
        }
    }
    /**
     * Returns the item at pos through Vector.get, which throws for a position outside the list. If
     * the item has no now/next end time, or that time has passed, and the device is linked, a
     * TAD_NOW_NEXT_PROCESS message asks the handler to refresh that position's program data.
     */
    public ChannelItem validateAndGet(ItemType type, int pos) 
    {
        ChannelItem ret = null;
        switch(type)
        {
            case WATCH_TV:
                ret = m_watchTV.get(pos);
                break;
            case WATCH_SATELLITE:
                ret = m_watchSAT.get(pos);
                break;
            default:
                break;
        }
        if((ret!=null) && ClearIfInvalid(ret) && EPGUtils.isLinkedDevice(m_currentDevice))
        {
            MessagePumpEngine.sendAppMessage(MessageID.TAD_NOW_NEXT_PROCESS,type, pos, 0);   
        }
        return ret;
    }
    /**
     * Returns true when the item needs fresh now/next data: when it has no end time, when the end
     * time has passed, or when parsing the current time fails. Stale fields are nulled in place on
     * the shared item.
     */
    private boolean ClearIfInvalid(ChannelItem item) 
    {
    	boolean ret = true;
    	if(item.m_nowEndTime != null){
    		// Formatting the current UTC time to the minute and parsing it back drops the seconds.
    		// At 10:30:45 the current time compares as 10:30, so an end time of 10:30 is not yet
    		// past.
    		SimpleDateFormat utcFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    		TimeZone gmtTime = TimeZone.getTimeZone("UTC");
    		utcFormat.setTimeZone(gmtTime);
    		String currentDateTimeinGMT = utcFormat.format(new Date());        
    		try {
    			Date currentdatetime =  utcFormat.parse(currentDateTimeinGMT);
    			ret = currentdatetime.after(item.m_nowEndTime);
    			if(ret){
    				TLog.d(LOG, "Current Time:"+currentDateTimeinGMT+ " NowNext past for "+ item.m_channelName);
    				item.m_nowStartTime = null;
    				item.m_nowEndTime = null;
    				item.m_nowProgramTitle = null;
    				item.m_nowIsMovie = null;
    				item.m_nextStartTime = null;
    				item.m_nextEndTime = null;
    				item.m_nextprogramTitle = null;
    				item.m_nextIsMovie = null;
    				item.m_lastRequestedTime = null;
    			}
    		} catch (ParseException e) {
    			TLog.w(LOG, "ParseException:" + e.getMessage());
    		}
    	}
    	return ret;
	}
	/**
	 * The channel number is turned into its decimal string as the cache key.
	 */
	public Drawable getChannelLogo(int channelNumber,ItemType channelType)
    {
        return m_channelCaching.getCachedChannelLogo(m_currentDevice,""+channelNumber, channelType);
    }
    
    /**
     * Each list counts as done when fetched or reported empty, and with both done the state goes
     * to READY. If both folders are empty, TAD_TV_NOCHANNELS is also posted.
     */
    private void updateTADFetchedState()
    {
         if ((m_flagwatchTVFetched || m_flagwatchTVNoChannels) && (m_flagwatchSATFetched || m_flagwatchSATNoChannels))
         {
           setCurrentTADState(TAD_STATE.TAD_READY);
         }    
        if (m_flagwatchTVNoChannels && m_flagwatchSATNoChannels)
            MessagePumpEngine.sendAppMessage(MessageID.TAD_TV_NOCHANNELS); 
    }
    /**
     * Runs on a new thread. It browses the server root for the 0/TROOT container, then browses
     * that container for TCurrent, WatchTV and WatchSat and records their IDs and update IDs. A
     * missing container or a null browse posts TAD_ERROR, and each return path decrements the
     * thread count that was incremented at the start.
     */
    private void validate()
    {
        TLog.i(LOG, "Validating for device :"+m_currentDevice.getIpAddress());
        new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    incrementTADThreadCount();
                    String tvObjID =null;
                    boolean currentChannelFound = false;
                    boolean watchTVFound = false;
                    boolean watchSATFound = false;
                    UPnPAVObject[] arr;
                    TLog.i(LOG, "Browsing the Root Folder for Device :"+m_currentDevice.getIpAddress());
                    arr = ControlPointManager.getInstance().browse(m_currentDevice.getDMSId(), "", 1, "", 0, 0, "");
                    if(stopTAD == true)
                    {
                            TLog.d(LOG, "Returning the Validation Thread");
                            decrementTADThreadCount();
                            return;
                    }
                    if (arr != null)
                    {
                        for (int idx = 0, len = arr.length; idx < len; idx++)
                        {
                            String objectID = arr[idx].getStringValue(UPnPAVObject.UPnP_AV_OBJECT_ID);
                            TLog.d(LOG, "UPnP_AV_OBJECT_ID:" + objectID);
                            // Only the ID 0/TROOT, compared case-insensitively, marks the TV
                            // folder; the first match ends the scan.
                            if ((objectID != null) && (objectID.equalsIgnoreCase("0/TROOT")))
                            {
                                tvObjID = objectID;
                                break;
                            }
                        }
                        if (tvObjID != null)
                        {
                            TLog.d(LOG, "Browsing TV Folder");
                            // The loop repeats only for an empty listing. A non-empty listing
                            // either contains TCurrent or ends in TAD_ERROR.
                            while (!currentChannelFound)
                            {
                                arr = ControlPointManager.getInstance().browse(m_currentDevice.getDMSId(), tvObjID, 1, "*", 0, 0, "");
                                if(stopTAD == true)
                                {
                                        TLog.d(LOG, "Returning the Validation Thread");
                                        decrementTADThreadCount();
                                        return;
                                }
                                if (arr == null)
                                {
                                    TLog.i(LOG,"Browsing Call for TV Folder retruns null,Notifying UI that Generic Error has occured");
                                    setCurrentTADState(TAD_STATE.TAD_ERROR);
                                    decrementTADThreadCount();
                                    return;
                                }
                                // Entries are scanned from last to first, and each one is checked
                                // against all three container IDs.
                                for (int idx = arr.length - 1; idx >= 0; idx--)
                                {
                                    String objectID = arr[idx].getStringValue(UPnPAVObject.UPnP_AV_OBJECT_ID);
                                    TLog.i(LOG, "UPnP_AV_OBJECT_TITLE INSIDE TV :" + objectID);
                                    if (objectID != null)
                                    {
                                        if (objectID.equalsIgnoreCase("0/TROOT/TCurrent"))
                                        {
                                            currentChannelFound = true;
                                            m_currentChannelUpdateID = arr[idx].getIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_CONTAINER_UPDATE_ID);
                                            m_currentChannelObjectID = objectID;
                                        }
                                        else if (objectID.equalsIgnoreCase("0/TROOT/WatchTV"))
                                        {
                                            watchTVFound = true;
                                            m_watchTVobj = arr[idx];
                                            m_watchTVObjectID = objectID;
                                            m_watchTVUpdateID = arr[idx].getIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_CONTAINER_UPDATE_ID);
                                            if(m_dataService!=null && initialization == true)
                                            {
                                                // Stored update ID for the TV list, read with
                                                // database index 0; WatchSat uses index 1. It is
                                                // read only during startup.
                                                m_dbWatchTVUpdateID = m_dataService.getUpdateId(m_currentDevice.getDMSId(),0);
                                                TLog.i(LOG,"Fetched TV Update Id :"+m_dbWatchTVUpdateID);
                                            }
                                            
                                        }
                                        else if (objectID.equalsIgnoreCase("0/TROOT/WatchSat"))
                                        {
                                            watchSATFound = true;
                                            m_watchSATobj = arr[idx];
                                            m_watchSATObjectID = objectID;
                                            m_watchSATUpdateID = arr[idx].getIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_CONTAINER_UPDATE_ID);
                                            if(m_dataService!=null && initialization == true)
                                            {
                                                m_dbWatchSATUpdateID = m_dataService.getUpdateId(m_currentDevice.getDMSId(),1);
                                                TLog.i(LOG,"Fetched SAT Update Id :"+m_dbWatchSATUpdateID);
                                            }
                                        }
                                    }
                                }
                                // An empty TV folder listing is browsed again
                                if (!currentChannelFound && arr.length != 0)
                                {
                                    TLog.i(LOG,"Current Channel Folder Not Found,Notifying UI that Generic Error has occured");
                                    setCurrentTADState(TAD_STATE.TAD_ERROR);
                                    decrementTADThreadCount();
                                    return;
                                }
                            }
                            // Validation needs at least one of the two list folders. Outside
                            // startup this path posts nothing on success and no error otherwise.
                            if ((watchTVFound || watchSATFound)&&(initialization == true))
                            {
                                TLog.i(LOG, "Validated TAD For Device :"+m_currentDevice.getIpAddress());
                                setCurrentTADState(TAD_STATE.TAD_VALIDATED);
                                decrementTADThreadCount();
                            }
                            else
                            {
                                TLog.i(LOG, "WatchTV and WatchSat Folders Not Found, Notifying UI that Generic Error has occured");
                                if (initialization == true)
                                    setCurrentTADState(TAD_STATE.TAD_ERROR);
                                decrementTADThreadCount();
                                return;
                            }
                        }
                        else
                        {
                            TLog.i(LOG, "TV Folder Not Found, Notifying UI that Generic Error has occured");
                            setCurrentTADState(TAD_STATE.TAD_ERROR);
                            decrementTADThreadCount();
                            return;
                        }
                    }
                    else
                    {
                        TLog.i(LOG,"Browsing Call for Root Folder retruns null,Notifying UI that Generic Error has occured");
                        setCurrentTADState(TAD_STATE.TAD_ERROR);
                        decrementTADThreadCount();
                        return;
                    }
                }
            }, LOG).start();
    }
    
    /**
     * Browses the TCurrent container on a new thread, takes its first child as the current channel
     * and works out its index from the play URL. During startup, with the state at VALIDATED,
     * success advances to FETCHED_CURRENTCHANNEL; otherwise it only posts
     * TAD_CURRENT_CHANNEL_UPDATED.
     */
    private void fetchCurrentChannel()
    {
        TLog.i(LOG, "Fetching Current Channel for device :" + m_currentDevice.getIpAddress());
        new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    incrementTADThreadCount();
                    // Set before the browse so that getChannelItem can post the analog notice for
                    // this item.
                    m_fetchingCurrentChannel = true;
                    UPnPAVObject[] arr = ControlPointManager.getInstance().browse(m_currentDevice.getDMSId(), m_currentChannelObjectID, 1, "*", 0, 0, "");
                    if(stopTAD == true)
                    {
                            TLog.d(LOG, "Returning the fetchCurrentChannel Thread");
                            decrementTADThreadCount();
                            m_fetchingCurrentChannel = false;
                            return;
                    }
                    if (arr == null)
                    {
                        TLog.i(LOG, "Browsing Call for Current Channel retruns null,Notifying UI that No Current Channel");
                        if(initialization == true)
                            setCurrentTADState(TAD_STATE.TAD_ERROR);
                        MessagePumpEngine.sendAppMessage(MessageID.TAD_NO_CURRENT_CHANNEL);
                        decrementTADThreadCount();
                        m_fetchingCurrentChannel = false;
                        return;
                    }

                    // An empty result is handled like a missing object and posts
                    // TAD_NO_CURRENT_CHANNEL.
                    UPnPAVObject obj = arr.length > 0 ? arr[0] : null;
                    if (obj != null)
                    {
                        m_currentChannel.m_item = getChannelItem(obj);
                    }
                    if (obj != null)
                    {
                        m_currentChannel.m_index = getCurrentChannelIndex();
                        TLog.i(LOG, "Current Channel Index :" + m_currentChannel.m_index);
                        TLog.d(LOG, "Notifyng UI that Current Channel has updated ");
                        MessagePumpEngine.sendAppMessage(MessageID.TAD_CURRENT_CHANNEL_UPDATED);
                        // The state check keeps a later container-update refetch from moving a
                        // READY service back to FETCHED_CURRENTCHANNEL.
                        if((initialization == true) && (m_currentTADState == TAD_STATE.TAD_VALIDATED))
                             setCurrentTADState(TAD_STATE.TAD_FETCHED_CURRENTCHANNEL);
                        m_fetchingCurrentChannel = false;
                        decrementTADThreadCount();
                        
                    }
                    else
                    {
                        TLog.i(LOG, "Current Channel Object is null,,Notifying UI that No Current Channel");
                        if((initialization == true) && (m_currentTADState == TAD_STATE.TAD_VALIDATED))
                            setCurrentTADState(TAD_STATE.TAD_ERROR);
                        MessagePumpEngine.sendAppMessage(MessageID.TAD_NO_CURRENT_CHANNEL);
                        m_fetchingCurrentChannel = false;
                        decrementTADThreadCount();
                    }

                }
            },"LOG").start();
        
    }
    /**
     * Splits the play URL path on underscores, scans the parts from last to first for one
     * containing Index, turns every non-digit into an underscore and parses the last run of
     * digits. Example: /Ch_Index12.ts gives the parts /Ch and Index12.ts; the second becomes
     * _____12___, whose last non-empty piece is 12. Returns -1 when there is no URL or no part
     * contains Index.
     */
    private int getCurrentChannelIndex()
    {
        String playableURL = m_currentChannel.m_item.m_playableURL;
        if (playableURL != null)
        {
            Pattern pattern = Pattern.compile("[\\_\"]");
            String[] s = playableURL.split("\\_");
            for (int idx = s.length; idx != 0; )
            {
                idx--;
                if (s[idx].contains("Index"))
                {
                    String st = s[idx].replaceAll("[\\D]", "_");
                    String[] result = pattern.split(st);
                    return Integer.parseInt(result[result.length - 1]);
                }
            }
        }
        return -1;
        
    }
    private String getPlayURLPrefix(String url)
    {
        if (url != null)
        {
            try
            {
                URL prefix = new URL(url);
                String protocol = prefix.getProtocol();
                return protocol == null ? "http://" + prefix.getAuthority() : protocol + "://" + prefix.getAuthority();
            }
            catch (MalformedURLException e)
            {
                TLog.e(LOG, "URL Malformed Exception:" + e.getMessage());
            }
        }
        return null;
    }
    
    /**
     * Returns the shared holder itself, not a copy.
     */
    public ChannelData getCurrentChannel()
    {
        return m_currentChannel;
    }
    public String getPlayableURLPrefix()
    {
        if(m_playURLPrefix == null && m_currentChannel.m_item !=null)
        m_playURLPrefix = getPlayURLPrefix(m_currentChannel.m_item.m_playableURL);
        return m_playURLPrefix != null ? m_playURLPrefix : "http://" + m_currentDevice.getIpAddress() + ":49154";
    }
    
    /**
     * Returns the live vector that the fetch threads fill, or null for any other type.
     */
    protected Vector<ChannelItem> getChannelListForType(ItemType type)
    {
        Vector<ChannelItem> ret = null;
        switch(type)
        {
            case WATCH_TV:
                ret = m_watchTV;
                break;
                
            case WATCH_SATELLITE:
                ret = m_watchSAT;
                break;
            default:
                TLog.i(LOG, "Unknow Item Type retured by callback :"+type);
                break;
        }
        return ret;
    }
    
    /************************************************************
      * Browse the WatchTV folder and store the fetched channels
      ************************************************************/
    
    private void fetchWatchTV()
    {
        // Clears the list on the calling thread, then fills it on a new thread. The data comes
        // from the database when the stored update ID and child count match the server, and from
        // paged browses otherwise. Completion is reported by setting the WATCHTV sub state and
        // then posting TAD_FETCHED_LIST; a stop request returns without reporting.
        TLog.i(LOG, "Fetching WatchTV List for device :" + m_currentDevice.getIpAddress());
        m_watchTV.clear();
        new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // When the folder object is null, the previous item count is kept.
                    if (m_watchTVobj != null)
                    {
                        m_watchTVItemCount= m_watchTVobj.getIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_CHILD_COUNT);
                    }
                    TLog.i(LOG, "WatchTV Items Child Count Set To :"+m_watchTVItemCount);
                    incrementTADThreadCount();
                    UPnPAVObject[] arr;
                    
                    // A folder with no children is reported as fetched and flagged as empty, so
                    // READY does not wait for it.
                    if (m_watchTVItemCount == 0)
                    {
                        TLog.d("LOG", " Watch TV Folder has no Channels");
                        setCurrentTADSubState(TAD_SUB_STATE.TAD_FETCHED_WATCHTV);
                        setCurrentTADState(TAD_STATE.TAD_FETCHED_LIST);
                        m_flagwatchTVNoChannels = true;
                        decrementTADThreadCount();
                        return;
                    }
                        
                    if(m_dataService!=null && initialization == true)
                    {
                      // The database child count is read only when the update IDs match; otherwise
                      // it keeps its previous value, which starts at -1.
                      if(m_watchTVUpdateID == m_dbWatchTVUpdateID)
                      {
                          m_dbWatchTVChildCount = m_dataService.getTVChildCount(m_currentDevice.getDMSId(),0);
                          TLog.i(LOG, "Fetched TV Child Count From DB :"+m_dbWatchTVChildCount);
                      }
                      if(m_watchTVItemCount == m_dbWatchTVChildCount)
                      {
                          // Loads rows 0 to count-1. The result is used only if exactly the
                          // expected number arrived; otherwise the list is browsed again from the
                          // server.
                          m_dataService.getData(m_watchTV,0,m_dbWatchTVChildCount-1,ItemType.WATCH_TV);
                          TLog.i(LOG, "Fetched Watch TV List from DB ");
                          if(m_watchTV.size() == m_watchTVItemCount)
                          {
                              TLog.i(LOG, "Fetched Watch TV List from DB Added to Watch TV Vector ");
                              // Items carry only URL paths, so one item is browsed just for
                              // getChannelItem's side effect of setting m_playURLPrefix; the
                              // returned item is thrown away.
                              if(m_playURLPrefix==null)
                              {
                                  arr = ControlPointManager.getInstance().browse(m_currentDevice.getDMSId(), m_watchTVObjectID, 1, "*", 0, 1, "");
                                  if(arr!=null && arr.length > 0 && arr[0] != null)
                                  {
                                      getChannelItem(arr[0]);
                                  }
                              }
                              setCurrentTADSubState(TAD_SUB_STATE.TAD_FETCHED_WATCHTV);
                              setCurrentTADState(TAD_STATE.TAD_FETCHED_LIST);
                              MessagePumpEngine.sendAppMessage(MessageID.TAD_WATCHTV_UPDATED);
                              TLog.d(LOG, "Returning the WatchTV Thread");
                              decrementTADThreadCount();
                              return;
                          }
                          else
                            TLog.w(LOG, "Fetched Watch TV List from DB is inconsistent , fetching from TV ");
                      }
                    }
                    // A container update that arrived before the browse began skips it and reports
                    // at once, so the handler starts a fresh fetch.
                    if (!m_updateWatchTVfetch)
                    {
                        m_watchTV.clear();
                        ArrayList<ChannelItem> tempwatchTV = new ArrayList<ChannelItem>();
                        
                        int startIndex = 0, endIndex;
                        // Browses M_FETCHTHRESOLD items at a time. startIndex moves on by the
                        // number actually returned, so a short page skips nothing, and an empty
                        // page ends the loop early.
                        while (startIndex < m_watchTVItemCount)
                        {
                            arr = ControlPointManager.getInstance().browse(m_currentDevice.getDMSId(), m_watchTVObjectID, 1, "*", startIndex, M_FETCHTHRESOLD, "");
                            
                            // Checked after each browse: an update during the fetch ends this
                            // thread as FETCHED_LIST with the flag still set, and the handler
                            // restarts the fetch.
                            if (m_updateWatchTVfetch == true)
                            {
                                TLog.d(LOG, "Watch TV List is Updated,Returning the WatchTV Thread");
                                setCurrentTADSubState(TAD_SUB_STATE.TAD_FETCHED_WATCHTV);
                                setCurrentTADState(TAD_STATE.TAD_FETCHED_LIST);
                                decrementTADThreadCount();
                                return;
                            }
                            if(stopTAD == true)
                            {
                                    TLog.d(LOG, "Returning the WatchTV Thread");
                                    decrementTADThreadCount();
                                    return;
                            }
                            // A null browse reports the list as fetched without the empty flag,
                            // even if only part of it arrived.
                            if (arr == null)
                            {
                                TLog.i(LOG, "Browsing Call for WatchTV Folder retruns null");
                                setCurrentTADSubState(TAD_SUB_STATE.TAD_FETCHED_WATCHTV);
                                setCurrentTADState(TAD_STATE.TAD_FETCHED_LIST);
                                decrementTADThreadCount();
                                return;
                            }
                            if (arr.length == 0)
                            {
                                break;
                            }
                            endIndex = startIndex + arr.length;
                            TLog.i(LOG, "WatchTV Fetched Items Length From DMS :"+arr.length);
                            // i only bounds the loop and j indexes the page. Null entries are
                            // skipped, so the list can end up shorter than the child count.
                            for (int i = startIndex, j = 0; i < endIndex; i++, j++)
                            {
                                UPnPAVObject obj = arr[j];
                                if (obj != null)
                                {
                                    ChannelItem watchTVChannel = getChannelItem(obj);
                                    if(stopTAD == true)
                                    {
                                            TLog.d(LOG, "Returning the Watch TV Thread");
                                            decrementTADThreadCount();
                                            return;
                                    }
                                    tempwatchTV.add(watchTVChannel);
                                }
                            }
                            // Each page is added in one call, so readers see whole pages appear.
                            if(tempwatchTV.size()!=0)
                            {
                                m_watchTV.addAll(tempwatchTV);
                            }
                            tempwatchTV.clear();
                            startIndex = endIndex;
                            // The UI is told after a first page of exactly 50 items and when the
                            // list is complete. With a child count of 30, only the completion
                            // notice fires.
                            if((m_watchTV.size() == M_FETCHTHRESOLD) || (m_watchTV.size() == m_watchTVItemCount))
                            {
                                MessagePumpEngine.sendAppMessage(MessageID.TAD_WATCHTV_UPDATED);
                                TLog.i(LOG, "Notifying UI that watch TV List is Updated ");
                            }
                        }
                        TLog.i(LOG, "Watch TV List Size :" + m_watchTV.size());
                        // Only a complete list is reported and written to the database. The master
                        // table row for index 0 gets the update ID and size, then the WatchTV
                        // table is dropped, recreated and refilled when createTableForType returns
                        // 1.
                        if (m_watchTVItemCount == m_watchTV.size())
                        {
                            setCurrentTADSubState(TAD_SUB_STATE.TAD_FETCHED_WATCHTV);
                            setCurrentTADState(TAD_STATE.TAD_FETCHED_LIST);
                            if(m_dataService!=null)
                            {
                                m_dataService.updateTadDeviceTable(m_currentDevice.getDMSId(),0,0,m_watchTVUpdateID,m_watchTV.size());
                                TLog.i(LOG, " Updated Master Table with Watch TV List Info ");
                                m_dataService.deleteTable(m_currentDevice.getDMSId(), ItemType.WATCH_TV);
                                int status = m_dataService.createTableForType(ItemType.WATCH_TV); 
                                if(status == 1)
                                {
                                    m_dataService.addData(ItemType.WATCH_TV, 0,m_watchTV);
                                    TLog.i(LOG, " Created and added Data for Watch TV Table ");
                                }
                              }
                         }
                            TLog.d(LOG, "Returning the WatchTV Thread");
                            decrementTADThreadCount();
                            return;
                    }
                    else
                    {
                        TLog.d(LOG,"Watch TV List is Updated,Returning the WatchTV Thread");
                        setCurrentTADSubState(TAD_SUB_STATE.TAD_FETCHED_WATCHTV);
                        setCurrentTADState(TAD_STATE.TAD_FETCHED_LIST);
                        decrementTADThreadCount();
                        return;
                    }
                }
            }, LOG).start();
    }
    
     /************************************************************
      * Browse the WatchSAT folder and store the fetched channels
      ************************************************************/
    
    private void fetchWatchSAT()
    {
        // Follows the same flow as fetchWatchTV for the satellite list, with database index 1 and
        // the WATCHSAT sub state.
        TLog.i(LOG, "Fetching Watch Satellite List for device :" + m_currentDevice.getIpAddress());
        m_watchSAT.clear();
        new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Unlike the TV fetch, the thread is counted before the child count is read.
                    incrementTADThreadCount();
                    UPnPAVObject[] arr ;
                    
                    if (m_watchSATobj != null)
                    {
                        m_watchSATItemCount = m_watchSATobj.getIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_CHILD_COUNT);
                    }
                    TLog.i(LOG, "Watch SAT Items Child Count Set To :"+m_watchSATItemCount);
                    if (m_watchSATItemCount == 0)
                    {
                        TLog.d("LOG", " Watch SAT Folder has No Channels");
                        setCurrentTADSubState(TAD_SUB_STATE.TAD_FETCHED_WATCHSAT);
                        setCurrentTADState(TAD_STATE.TAD_FETCHED_LIST);
                        m_flagwatchSATNoChannels =  true;
                        decrementTADThreadCount();
                        return;
                    }
                    
                    if(m_dataService!=null && initialization == true)
                    {
                      if(m_watchSATUpdateID == m_dbWatchSATUpdateID)
                      {
                          m_dbWatchSATChildCount= m_dataService.getTVChildCount(m_currentDevice.getDMSId(),1);
                          TLog.i(LOG, "Fetched SAT Child Count :"+m_dbWatchSATChildCount);
                      }
                      if(m_watchSATItemCount == m_dbWatchSATChildCount)
                      {
                          m_dataService.getData(m_watchSAT,0,m_dbWatchSATChildCount-1,ItemType.WATCH_SATELLITE);
                          TLog.i(LOG, "Fetched Watch SAT List from DB ");
                          if(m_watchSAT.size() == m_watchSATItemCount)
                          {
                              TLog.i(LOG, "Fetched Watch SAT List from DB Added to Watch SAT Vector ");
                              if(m_playURLPrefix==null)
                              {
                                  arr = ControlPointManager.getInstance().browse(m_currentDevice.getDMSId(), m_watchSATObjectID, 1, "*", 0, 1, "");
                                  if(arr!=null && arr.length > 0 && arr[0] != null)
                                  {
                                      getChannelItem(arr[0]);
                                  }
                              }
                              setCurrentTADSubState(TAD_SUB_STATE.TAD_FETCHED_WATCHSAT);
                              setCurrentTADState(TAD_STATE.TAD_FETCHED_LIST);
                              MessagePumpEngine.sendAppMessage(MessageID.TAD_WATCHSAT_UPDATED);
                              TLog.d(LOG, "Returning the Watch Satllite Thread");
                              decrementTADThreadCount();
                              return;
                          }
                          else
                            TLog.w(LOG, "Fetched Watch SAT List from DB is inconsistent , fetching from TV ");
                      }
                    }
                    if (!m_updateWatchSATfetch)
                    {
                        m_watchSAT.clear();
                        ArrayList<ChannelItem> tempwatchSAT = new ArrayList<ChannelItem>();
                        
                        int startIndex = 0, endIndex;
                        // Pages are browsed until startIndex equals the child count exactly.
                        while (startIndex != m_watchSATItemCount)
                        {
                            arr = ControlPointManager.getInstance().browse(m_currentDevice.getDMSId(), m_watchSATObjectID, 1, "*", startIndex, M_FETCHTHRESOLD, "");
                            if (m_updateWatchSATfetch == true)
                            {
                                TLog.d(LOG, "Watch SAT List is Updated,Returning the Watch SAT Thread");
                                setCurrentTADSubState(TAD_SUB_STATE.TAD_FETCHED_WATCHSAT);
                                setCurrentTADState(TAD_STATE.TAD_FETCHED_LIST);
                                decrementTADThreadCount();
                                return;
                            }
                            if(stopTAD == true)
                            {
                                    TLog.d(LOG, "Returning the Watch SAT Thread");
                                    decrementTADThreadCount();
                                    return;
                            }
                            // A null browse also sets the empty flag here, so READY can be reached
                            // with a partial satellite list.
                            if (arr == null)
                            {
                                TLog.i(LOG, "Browsing Call for Watch SAT Folder Returns null");
                                setCurrentTADSubState(TAD_SUB_STATE.TAD_FETCHED_WATCHSAT);
                                setCurrentTADState(TAD_STATE.TAD_FETCHED_LIST);
                                m_flagwatchSATNoChannels = true;
                                decrementTADThreadCount();
                                return;
                            }
                            endIndex = startIndex + arr.length;
                            TLog.i(LOG, "Watch SAT Fetched Items Length fetched from DMS :"+arr.length);
                            for (int i = startIndex, j = 0; i < endIndex; i++, j++)
                            {
                                UPnPAVObject obj = arr[j];
                                if (obj != null)
                                {
                                    ChannelItem watchSATChannel = getChannelItem(obj);
                                    if(stopTAD == true)
                                    {
                                            TLog.d(LOG, "Returning the Watch SAT Thread");
                                            decrementTADThreadCount();
                                            return;
                                    }
                                    tempwatchSAT.add(watchSATChannel);
                                }
                            }
                            if(tempwatchSAT.size()!=0)
                            {
                                m_watchSAT.addAll(tempwatchSAT);
                            }
                            tempwatchSAT.clear();
                            startIndex = endIndex;
                            if((m_watchSAT.size() == M_FETCHTHRESOLD)|| (m_watchSAT.size() == m_watchSATItemCount))
                            {
                                MessagePumpEngine.sendAppMessage(MessageID.TAD_WATCHSAT_UPDATED);
                                TLog.i(LOG, "Notifying UI that watch SAT List is Updated ");
                            }
                        }
                        TLog.i(LOG, "Fetched Watch SAT List Size :" + m_watchSAT.size());
                        // A complete list updates the master table row for index 1 and rebuilds
                        // the satellite table in the same order as for WatchTV.
                        if (m_watchSATItemCount == m_watchSAT.size())
                        {
                            setCurrentTADSubState(TAD_SUB_STATE.TAD_FETCHED_WATCHSAT);
                            setCurrentTADState(TAD_STATE.TAD_FETCHED_LIST);
                            if(m_dataService!=null)
                            {
                                m_dataService.updateTadDeviceTable(m_currentDevice.getDMSId(),1,0,m_watchSATUpdateID,m_watchSAT.size());
                                TLog.i(LOG, "Updated Master Table with Watch SAT List Info");
                                m_dataService.deleteTable(m_currentDevice.getDMSId(), ItemType.WATCH_SATELLITE);
                                int status = m_dataService.createTableForType(ItemType.WATCH_SATELLITE);
                                if(status == 1)
                                {
                                    m_dataService.addData(ItemType.WATCH_SATELLITE, 0,m_watchSAT);
                                    TLog.i(LOG, "Created and added Data for Watch SAT Table ");
                                }
                              }
                            
                        }
                        TLog.d(LOG, "Returning the Watch SAT Thread");
                        decrementTADThreadCount();
                        return;
                    }
                    else
                    {
                        TLog.d(LOG,"Watch SAT List is Updated,Returning the Watch SAT Thread");
                        setCurrentTADSubState(TAD_SUB_STATE.TAD_FETCHED_WATCHSAT);
                        setCurrentTADState(TAD_STATE.TAD_FETCHED_LIST);
                        decrementTADThreadCount();
                        return;
                    }
                }
            }, LOG).start();
        
    }
    
    /**
     * Stores the state and posts TAD_STATE_CHANGED through the pump. Worker threads call it, and
     * the handler then does the work on its own thread. stopTADService writes the field directly
     * to IDLE without posting.
     */
    private synchronized void setCurrentTADState(TAD_STATE currentTADState)
    {
        m_currentTADState = currentTADState;
        MessagePumpEngine.sendAppMessage(MessageID.TAD_STATE_CHANGED);
    }
    public synchronized TAD_STATE getCurrentTADState()
    {
        return m_currentTADState;
    }
    /**
     * Posts nothing; the following state change carries it to the handler.
     */
    private synchronized void setCurrentTADSubState(TAD_SUB_STATE currentTADSubState)
    {
        m_currentTADSubState = currentTADSubState;
    }
    /**
     * Returns the current size, which can be partial during a fetch; a null or other type gives 0.
     */
    public int getChannelItemCount(ItemType type)
    {
        int i= 0;
        if (type != null)
        {        
            switch (type)
            {
                case WATCH_TV:
                    
                    i=  m_watchTV.size();
                    break;
                
                case WATCH_SATELLITE:
                    
                    i=  m_watchSAT.size();
                    break;
                    
                default:
                break;
            }    
        }
        return i;
    }
    
    /**
     * Returns null when location is at or past the end of the list, or when the type is null or
     * not a list type.
     */
    public ChannelItem getChannelItem(ItemType type, int location)
    {
        ChannelItem item = null;
        if (type != null)
        {
            switch (type)
            {
                case WATCH_TV:
                    if(location < m_watchTV.size())
                    {
                        item =  m_watchTV.get(location);
                    }
                    break;
                
                case WATCH_SATELLITE:
                    if(location < m_watchSAT.size())
                    {
                        item =  m_watchSAT.get(location);
                    }
                    break;
                    
                default:
                break;
            }
        }
        return item;
    }
    
    /**
     * Builds a ChannelItem from a browse result. The first channel-type value picks the type:
     * WatchTV, WatchSatellite, or R for a recording; anything else, Analog included, stays
     * UNKNOWN. As a side effect, the first URL seen sets m_playURLPrefix.
     */
    private ChannelItem getChannelItem(UPnPAVObject obj)
    {
        ChannelItem ret = null;
        ItemType currentItemType= ItemType.UNKNOWN;
        String channelID="";
        String originalNwID="";
        String transportID="";
        String serviceID="";
        int channelNum = -1;
        String channelName = "";
        String playURL ="";
        boolean isRadio = false;
        
        String itemType = obj.getMultiValueValue(UPnPAVObject.UPnP_AV_OBJECT_CHANNEL_TYPE, 0);
        if (itemType != null)
        {
            if (itemType.equalsIgnoreCase("WatchTV"))
            {
                currentItemType = ItemType.WATCH_TV;
            }
            else if (itemType.equalsIgnoreCase("WatchSatellite"))
            
            {
                currentItemType = ItemType.WATCH_SATELLITE;
            }
            else if (itemType.equalsIgnoreCase("R"))
            
            {
                currentItemType = ItemType.PVR_RECORDING;
            }
            else if(itemType.equalsIgnoreCase("Analog"))
            {
                // The analog notice is posted only while the current channel is being fetched.
                if(m_fetchingCurrentChannel == true)
                {
                    TLog.i(LOG, "Current Channel is of type Analog");
                    TLog.i(LOG, "Notifying UI,TAD Analog Channel Type is Detected");
                    MessagePumpEngine.sendAppMessage(MessageID.TAD_CURRENT_CHANNEL_ANALOG);
                }
            }
        }
        
        if ((currentItemType == ItemType.UNKNOWN)||(currentItemType == ItemType.PVR_RECORDING))
            // No Info is Provided in the Recording Case,So Adding Default Values
            return new ChannelItem(currentItemType, channelID, originalNwID, transportID,serviceID, channelNum, channelName, playURL, isRadio);
        
        
        TLog.i(LOG, "Item Type for Channel= "+itemType);
        String itemID = obj.getMultiValueValue(UPnPAVObject.UPnP_AV_OBJECT_CHANNEL_ID, 0);
        TLog.d(LOG, "Channel ID :" + itemID);
        if (itemID != null)
        {
            // Example: the ID c7_on1_ts2_s3 gives the channel ID c7 and keeps only the digits of
            // the rest, 1, 2 and 3. With fewer than four parts, only the channel ID is set.
            String[] parts = itemID.split("_");
            if (parts.length > 0)
            {
                channelID = parts[0];
            }
            if (parts.length > 3)
            {
                originalNwID = parts[1].replaceAll("[\\D]", "");
                transportID = parts[2].replaceAll("[\\D]", "");
                serviceID = parts[3].replaceAll("[\\D]", "");
            }
            else
            {
                TLog.w(LOG, "Unexpected Channel ID format :" + itemID);
            }
        }
        channelNum = obj.getIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_CHANNEL_NR);
        channelName = obj.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_TITLE);
        // Without a title, the channel number is used as the name, so channel 7 is named 7.
        if (channelName == null)
        {
            channelName =String.valueOf(channelNum);
        }
        playURL = obj.getResourceValue(UPnPAVObject.UPnP_AV_OBJECT_RES_URL, 0);
        if(m_playURLPrefix == null)
        m_playURLPrefix = getPlayURLPrefix(playURL);
        playURL = getPlayableURL(playURL);
        
        String upnpClass = obj.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_CLASS);
        // Any class other than videoBroadcast counts as radio; a missing class leaves the default
        // of not radio.
        if (upnpClass != null)
        {
            if (upnpClass.equalsIgnoreCase("object.item.videoItem.videoBroadcast"))
            {
                isRadio = false;
            }
            else
            {
                isRadio = true;
            }
        }
        ret = new ChannelItem(currentItemType, channelID, originalNwID, transportID,serviceID, channelNum, channelName, playURL,isRadio);
        return ret;
    }
    
    /**
     * Returns URL.getFile of the address, or null for a null or malformed address.
     */
    private String getPlayableURL(String playURL)
    {
        if (playURL != null)
        {
            try
            {
                URL url = new URL(playURL);
                return url.getFile();
            }
            catch (MalformedURLException e)
            {
                TLog.e(LOG, "URL Malformed Exception:" + e.getMessage());
            }
        }
        return null;
    }
    
    /**
     * Does nothing while finalState is READY, so threads started after startup, such as
     * container-update refetches, are not counted.
     */
    public static synchronized void incrementTADThreadCount()
    {
        if(finalState != TAD_STATE.TAD_READY)
        {
          TAD_ThreadCount++;
          TLog.d(LOG,"Incremented Thread Count :"+TAD_ThreadCount);
        }
    }
    
    /**
     * Does nothing while finalState is READY. When the count reaches zero and a start is waiting,
     * it notifies the observable, which calls update on this same worker thread.
     */
    public static synchronized void decrementTADThreadCount()
    {
        if(finalState != TAD_STATE.TAD_READY)
        {
            TAD_ThreadCount--;
            TLog.d(LOG,"Decremented Thread Count :"+TAD_ThreadCount);
            if(TAD_ThreadCount==0)
            {
                if(m_tadObservable!=null)
                m_tadObservable.notifyTAD();
            }
        }
    }
    
    /**
     * Asks running threads to exit through stopTAD, stops the logo download, leaves the pump,
     * empties the lists and the current item, sets IDLE without posting and unsubscribes from
     * server events. A thread already in a browse finishes that call before it sees the flag.
     * Container IDs, update IDs and flags stay for the next start.
     */
    public void stopTADService()
    {       
        stopTAD=true;
        m_channelCaching.stopDownload();
        MessagePumpEngine.removeAppMessageHandler(m_messageHandler, m_myMessages);
        m_watchTV.clear();
        m_watchSAT.clear();
        m_currentChannel.m_item =null;
        m_currentTADState = TAD_STATE.TAD_IDLE;
        TLog.i(LOG, "TAD Service Stopped for :"+m_currentDevice.getIpAddress());
        TLog.d(LOG,"Stop TAD Service:Current TAD State  :" + m_currentTADState);
        ControlPointManager.getInstance().UnsubscribeToCallback(m_currentDevice.getDMSId());
    }
    
    /**
     * Lets the static decrement reach the observer. Observable's setChanged is protected, and
     * notifyObservers does nothing unless setChanged was called first.
     */
    public class TADObservable extends Observable
    {
        public void notifyTAD()
        {
            TLog.d(LOG,"Notify TAD Observers");
            setChanged() ;
            notifyObservers();
        }
    }
    /**
     * Starts the deferred run by posting TAD_STARTED, then drops the observable so later zero
     * counts do not start it again.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        TLog.d(LOG, "In Observer Update ");
        setCurrentTADState(TAD_STATE.TAD_STARTED);
        TLog.d(LOG, "Setting TAD State as Started for device :"+m_currentDevice.getIpAddress());
        m_tadObservable = null;
        
    }

    /**
     * DataService callback; a deleted table needs no action here.
     */
    @Override
    public void onTADInfoTableDeleted(int status) 
    {
    }

    /**
     * Table creation and master table updates are only logged; the fetch threads do not wait for
     * these callbacks.
     */
    @Override
    public void onTADInfoTableCreated(int status) 
    {
        TLog.i(LOG,"TAD Info Table is Created");   
    }

    @Override
    public void onTadMasterTableUpdate(int status)
    {
        TLog.i(LOG,"TAD Info Table is Updated");   
    }
    
    
    
}
