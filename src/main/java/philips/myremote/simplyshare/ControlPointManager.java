/*
 * Runs DLNA/UPnP discovery and playback control on its own looper thread. start() spawns that
 * thread, and its run() registers for app messages and binds the control point service. The
 * service callbacks (serviceEnabled, serverStarted, serviceDisabled, serverStopped) then advance
 * the State field, so a start or stop request that arrives mid-transition is carried out once the
 * current transition completes. Public wrappers forward browse, transport, volume and position
 * calls to the bound control point and return -1, 0, null or false when it is unbound or a
 * RemoteException occurs. Device and eventing callbacks become MessagePumpEngine broadcasts or are
 * forwarded to the current renderer's playback service, while AsyncTasks list devices with delayed
 * retries, subscribe and fetch sink protocol info off the calling thread.
 */
package philips.myremote.simplyshare;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.philips.upnp.UPnPAVObject;
import com.philips.upnp.UPnPDeviceInfo;
import com.philips.upnp.UPnPEventInfo;
import com.ixdario.upnp.controlpoint.IUPnPControlPointCallbacks;
import com.ixdario.upnp.controlpoint.UPnPControlPointService;
import com.ixdario.upnp.controlpoint.UPnPWrapper;
import com.ixdario.upnp.mediaserver.IUPnPMediaServerCallbacks;
import com.ixdario.upnp.mediaserver.UPnPMediaServerLocalService;
import com.ixdario.upnp.mediaserver.UPnPMediaServerWrapper;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import philips.myremote.MRApplication;
import philips.myremote.services.DeviceDiscoveryServiceInterface;
import philips.myremote.services.MRADevice;
import philips.myremote.services.PlaybackControllerService;
import philips.myremote.services.ServiceCapability;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.TLog;

/**
 * Lazily created singleton that is its own Runnable (the looper thread body), its own
 * Handler.Callback (messages on that thread) and the callback target for both service wrappers, so
 * every service event lands on one of the methods below.
 */
public class ControlPointManager implements Handler.Callback,DeviceDiscoveryServiceInterface,
        IUPnPControlPointCallbacks, IUPnPMediaServerCallbacks, Runnable
{

    public static final int MEDIA_RENDERER = 0;
    public static final int MEDIA_SERVER = 1;
    /**
     * Value passed to removeAllDevicesAndRescan when the device list is rebuilt after
     * DM_DEVICE_LIST_CLEARED.
     */
    private static final int SEARCH_INTERVAL = 15;
    private static String TAG = ControlPointManager.class.getName();
    /**
     * Singleton instance.
     */
    private static ControlPointManager m_instance = null;
    /**
     * Shared across calls: each getInstance(Context) call and each startCPService call replaces
     * it, and it is used for binding, unbinding and reading the "lastUsed" preferences.
     */
    private static Context m_context = null;

    private static final String LOG = ControlPointManager.class.getSimpleName();
    /**
     * Last SystemUpdateID reported for the local server; internalSystemUpdateID compares new
     * values against it, so starting at 0 makes the first nonzero report count as a change.
     */
    private static long m_internalSystemId = 0; // System update id of local server
    /**
     * Message IDs that run() registers the looper handler for and removes again after the loop
     * ends; handleMessage only acts on these.
     */
    private static final MessagePumpEngine.MessageID[] m_myMessages = {
        MessagePumpEngine.MessageID.TS_CHANGE_LOCAL_SERVER_NAME,
        MessagePumpEngine.MessageID.CAN_CLEAR_DEVICE_LIST,
        MessagePumpEngine.MessageID.DM_DEVICE_LIST_CLEARED,
        MessagePumpEngine.MessageID.CHECK_AND_REMOVE_DEVICE,
        MessagePumpEngine.MessageID.TAD_STREAM_NO_ROUTE_ERROR,
        MessagePumpEngine.MessageID.DM_DEVICE_LIST_CLEARED };
    /**
     * UDN of the renderer the user picked; canPlay, the AVT/RCS event filters and stop() all read
     * it, and it stays null until setCurrentRenderer is called.
     */
    private String m_currentRendererID;
    private Thread m_thread;
    /**
     * Created inside run() on the looper thread and cleared when run() returns, so a non-null
     * value is what isRunning() reports as running.
     */
    protected Handler m_messageHandler = null;
    /**
     * Built with the no-argument constructor, so it posts to the looper of whichever thread first
     * constructs the singleton; the search retries are delayed through it.
     */
    private final  Handler m_deviceSearchHandler = new Handler();
    /**
     * Retry counters for empty renderer and server listings; ListUPnPDevices resets both to 0 and
     * each search task's onPostExecute advances or resets its own counter.
     */
    volatile int m_searchMRDevicesCount = 0; // Actual search requests
    volatile int m_searchMSDevicesCount = 0; // Actual search requests
    private  boolean m_IsMediaServerConnected = false;
    private UPnPMediaServerWrapper mUPnPMSWrapper = null;
    private UPnPWrapper m_UPnPWrapper = null;
    /**
     * True from serviceEnabled until serviceDisabled; resume, forceRescan, checkAndRemove and
     * removeAndRescan do nothing while it is false.
     */
    private Boolean m_CPServiceRunning = false;
    /**
     * Set when the looper ends while the media server is still bound, so serverStopped knows to
     * unbind the control point service afterwards instead of leaving it bound.
     */
    private Boolean m_CPShouldShutDown = false;
    /**
     * Set by folderScanStarted for folders under /mnt/sdcard and cleared by the next
     * internalSystemUpdateID callback; getScanningStatus exposes it.
     */
    private Boolean isScanningGoingOn = false;
    private String localServerUDN = null;

    /**
     * Lifecycle position used to defer requests: start() sets STARTING, stop() sets STOPPING, and
     * the service callbacks move it to STARTED or STOPPED or act on a pending opposite request.
     */
    private State m_CPManagerState = null;

    /**
     * Retry step for the server listing: it cancels the task held in the field and runs a fresh
     * one, since an AsyncTask instance can execute only once.
     */
    private final Runnable mListMSRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            ControlPointManager.this.serverSearch.cancel(true);
            ControlPointManager.this.serverSearch = new serverSearchAsync();
            ControlPointManager.this.serverSearch.execute((Void)null);
        }
    };
    private final Runnable mListMRRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            ControlPointManager.this.rendererSearch.cancel(true);
            ControlPointManager.this.rendererSearch = new rendererSearchAsync();
            ControlPointManager.this.rendererSearch.execute((Void)null);

        }
    };

    /**
     * Instances held only so the retry runnables have something to cancel before replacing them;
     * ListUPnPDevices starts its own local tasks instead.
     */
    private rendererSearchAsync rendererSearch = new rendererSearchAsync();
    private serverSearchAsync serverSearch = new serverSearchAsync();
    /**
     * Placeholder with no UDN or callback so the first getSinkProtocolInfo call has a task to
     * cancel; its doInBackground returns null because RendererUDN is null.
     */
    private ProtocolInfoAsync protocol = new ProtocolInfoAsync(null,null);


    private ControlPointManager()
    {

    }

    /**
     * Stores the given context even when the instance already exists, so the latest caller's
     * context is the one used for later service binding.
     */
    public static ControlPointManager getInstance(Context applicationContext)
    {
        m_context = applicationContext;
        if (m_instance == null)
        {
            m_instance = new ControlPointManager();
        }
        return m_instance;
    }

    public static ControlPointManager getInstance()
    {
        if (m_instance == null)
        {
            m_instance = new ControlPointManager();
        }
        return m_instance;
    }

    /**
     * Starts the Control point manager.
     */
    private void startControlPointManager()
    {
        // Only one looper thread at a time: run() clears both m_thread and m_messageHandler on
        // exit, which is what lets a later call spawn a new thread.
        if(m_thread == null && !isRunning())
        {
            TLog.i(TAG, "DLNA: start in CPM");
            m_thread = new Thread(this, LOG);
            m_thread.start();
        }
    }
    /**
     * Stops the Control point manager.
     */
    private void stopControlPointManager()
    {
        if(isRunning())
        {
            // Copied to a local so the null check and the quit act on the same object even if
            // run() clears the field concurrently.
            final Handler handler = m_messageHandler;
            if(handler != null)
            {
                // Locks on the same handler that run() holds while registering and unregistering,
                // so the quit cannot interleave with those steps; quitting makes Looper.loop()
                // return and run() proceeds to its shutdown sequence.
                synchronized(handler)
                {
                    handler.getLooper().quit();
                }
            }
        }
    }



    /**
     * Starting control point service
     */
    public void startCPService(Context context) throws Exception
    {
        TLog.i(TAG, "DLNA: starting CP");
        // Binding is asynchronous: serviceEnabled arrives later through the wrapper, and a second
        // call while a wrapper exists only logs instead of binding again.
        if (context == null)
        {
            throw new Exception("Context can't be NULL");
        }
        m_context = context;
        if(m_UPnPWrapper == null)
        {
            m_UPnPWrapper = new UPnPWrapper(this);
            m_context.bindService(new Intent(m_context, UPnPControlPointService.class), m_UPnPWrapper,
                    Context.BIND_AUTO_CREATE);
        }
        else
        {
            TLog.d(TAG, "DLNA: m_UPnPWrapper not null");
        }
    }

    /**
     * Stopping control point service
     */
    public void stopCPService()
    {
        TLog.i(TAG, "DLNA: stopping CP");
        // Unbinds only a bound wrapper and drops it, so the next startCPService creates and binds
        // a fresh one.
        if(m_UPnPWrapper != null && m_UPnPWrapper.isBinded())
        {
            TLog.d(LOG, "DLNA: unbindService");
            m_context.unbindService(m_UPnPWrapper);
            m_UPnPWrapper = null;
        }
    }

    public void startMediaServer()
    {
        // Binds the local media server only when it is neither connected nor already being bound;
        // serverInitialized then starts it with the stored name and serverStarted marks it
        // connected.
        if(m_IsMediaServerConnected == false)
        {
            TLog.i("TAG", "DLNA: startMediaServer");
            if (mUPnPMSWrapper == null)
            {
                mUPnPMSWrapper = new UPnPMediaServerWrapper(this);
                m_context.bindService(new Intent(m_context, UPnPMediaServerLocalService.class),
                        mUPnPMSWrapper, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Set media server name
     */
    public void setMediaServerName(final String name)
    {
        // Requires serverStarted to have run, because the name is pushed to the running server;
        // calls made earlier are only logged and dropped.
        if(mUPnPMSWrapper != null && mUPnPMSWrapper.isBinded() && m_IsMediaServerConnected)
        {
            TLog.d(TAG, "DLNA: setting MediaServer name to  = " + name);
            mUPnPMSWrapper.getMediaServer().setName(name);
        }
        else
        {
            TLog.d(TAG, "DLNA: cant set name");
        }
    }

    /**
     * Get the localserver name
     *
     * @return Returns the local server name.
     */
    public String getMediaServerName()
    {
        String res = "";
        // Returns an empty string, not null, while the server wrapper is absent or unbound.
        if(mUPnPMSWrapper != null && mUPnPMSWrapper.isBinded())
        {
            res = mUPnPMSWrapper.getMediaServer().getName();
        }
        return res;
    }

    public void stopMediaServer()
    {
        TLog.e(TAG, "DLNA: stopMediaServer ");
        // Clearing the wrapper and the connected flag lets startMediaServer bind again later; the
        // server's own serverStopped callback may still arrive after this.
        if (mUPnPMSWrapper != null && mUPnPMSWrapper.isBinded())
        {
            m_context.unbindService(mUPnPMSWrapper);
            m_IsMediaServerConnected = false;
            mUPnPMSWrapper = null;
        }
        else
        {
            TLog.d(LOG, "DLNA: cant stop media server");
        }
    }

    public void ListUPnPDevices()
    {
        TLog.i(TAG, "ListUPnPDevices");
        // Resetting both counters gives each listing up to two delayed retries at 2000 ms when it
        // comes back empty, so three attempts in all before the counter returns to 0.
        m_searchMRDevicesCount = 0;
        m_searchMSDevicesCount = 0;
        final rendererSearchAsync rendererSearch = new rendererSearchAsync();
        rendererSearch.execute((Void)null);
        final serverSearchAsync serverSearch = new serverSearchAsync();
        serverSearch.execute((Void)null);
    }

    /**
     * Returns null when there is no wrapper or when the remote call fails; rendererSearchAsync
     * treats null like an empty list.
     */
    private UPnPDeviceInfo[] ListUPnPMediaRendererDevices()
    {
        TLog.i(TAG, "ListUPnPMediaRendererDevices");
        UPnPDeviceInfo[] mediaRendererDeviceInfo = null;
        try
        {
            if (m_UPnPWrapper != null)
            {
                mediaRendererDeviceInfo = m_UPnPWrapper.getControlPoint().getAllRenderers();
            }

        }
        catch (RemoteException e)
        {
            TLog.e(TAG, "DLNA: error = " + e.getMessage());
        }
        return mediaRendererDeviceInfo;

    }

    /**
     * Runs on an AsyncTask background thread via serverSearchAsync; null means unbound or remote
     * failure and triggers the retry path.
     */
    private UPnPDeviceInfo[] ListUPnPMediaServerDevices()
    {
        TLog.i(TAG, "ListUPnPMediaServerDevices");

        UPnPDeviceInfo[] mediaServerDeviceInfo = null;
        try
        {
            if(m_UPnPWrapper != null && m_UPnPWrapper.isBinded())
            {
                mediaServerDeviceInfo = m_UPnPWrapper.getControlPoint().getAllServers();
            }
        }
        catch (RemoteException e)
        {
            TLog.e(TAG, "DLNA: error = " + e.getMessage());
        }
        return mediaServerDeviceInfo;

    }

    /**
     * Browse for media server contents
     */
    public UPnPAVObject[] browse(String Udn, String objectID, int flag, String filter,
            int startingIndex, int requestedCount, String sortCriteria)
    {
        // Arguments pass through unchanged to the control point's browse; the result is null when
        // unbound or on RemoteException.
        UPnPAVObject[] list = null;
        try
        {
            if (m_UPnPWrapper != null && m_UPnPWrapper.isBinded())
            {
                list = m_UPnPWrapper.getControlPoint().browse(Udn, objectID, flag, filter,
                        startingIndex, requestedCount, sortCriteria);
            }
        }
        catch (RemoteException e)
        {
            TLog.e(TAG, "DLNA: error = " + e.getMessage());
        }
        return list;
    }

    /**
     * Send play command to UPnP device
     */
    public int play(String UDN)
    {
        // -1 doubles as "not bound" and "remote call failed"; otherwise the control point's own
        // return code comes back. pause, stop and setURL follow the same pattern.
        int res = -1;
        try
        {
            if (m_UPnPWrapper != null && m_UPnPWrapper.isBinded())
            {
                res = m_UPnPWrapper.getControlPoint().play(UDN);
            }
        }
        catch (RemoteException e)
        {
            TLog.e(TAG, "DLNA: error = " + e.getMessage());
        }
        return res;
    }
	 /**
     * Send pause command to UPnP device
     */
    public int pause(String UDN)
    {
        int res = -1;
        try
        {
            if (m_UPnPWrapper != null && m_UPnPWrapper.isBinded())
            {
                res = m_UPnPWrapper.getControlPoint().pause(UDN);
            }
        }
        catch (RemoteException e)
        {
            TLog.e(TAG, "DLNA: error = " + e.getMessage());
        }
        return res;
    }

    /**
     * Send stop command to UPnP device
     */
    public int stop(String UDN)
    {
        int res = -1;
        try
        {
            if (m_UPnPWrapper != null && m_UPnPWrapper.isBinded())
            {
                res = m_UPnPWrapper.getControlPoint().stop(UDN);
            }
        }
        catch (RemoteException e)
        {
            TLog.e(TAG, "DLNA: error = " + e.getMessage());
        }
        return res;
    }

    /**
     * Set URL to UPnP device
     */
    public int setURL(String UDN, UPnPAVObject obj)
    {
        int res = -1;
        try
        {
            if (m_UPnPWrapper != null && m_UPnPWrapper.isBinded())
            {
                res = m_UPnPWrapper.getControlPoint().setUrl(UDN, obj);
            }
        }
        catch (RemoteException e)
        {
            TLog.e(TAG, "DLNA: error = " + e.getMessage());
        }
        return res;
    }


    /**
     * Returns volume
     */
    public int getVolume(final String UDN)
    {
        TLog.i(TAG, "invoke getVolume on " + UDN);
        // -1 is returned when the wrapper is unbound or the call throws, so callers cannot tell
        // that apart from a renderer that reports -1.
        int volume = -1;
        try
        {
        	 if (m_UPnPWrapper != null && m_UPnPWrapper.isBinded())
             {
                 volume = m_UPnPWrapper.getControlPoint().getVolume(UDN);
             }
        }
        catch (RemoteException e)
        {
            TLog.e(TAG, "getVolume error = " + e.getMessage());
        }
        return volume;
    }

    /**
     * Set volume
     */
    public boolean setVolume(String UDN, int volume)
    {
        TLog.i(TAG, "invoke setVolume on " + UDN);
        boolean ret = false;
        try
        {
            // The && chain short-circuits, so setVolume is only sent when bound, and any result
            // other than -1 counts as success.
            if (m_UPnPWrapper != null && m_UPnPWrapper.isBinded() &&
                    m_UPnPWrapper.getControlPoint().setVolume(UDN, volume) != -1)
            {
                ret = true;
            }
        }
        catch (RemoteException e)
        {
            TLog.e(TAG, "DLNA: error = " + e.getMessage());
        }
        return ret;
    }


    /**
     * Gets duration if available.
     *
     * @return the duration.
     */
    public long getDuration(final String UDN)
    {
        // A null UDN or an unbound wrapper leaves the -1 default, which milisecToString renders as
        // "00:00:00" because it is not positive.
        long totalDuration = -1;
        if (UDN != null)
        {
            try
            {
                if (m_UPnPWrapper != null && m_UPnPWrapper.isBinded())
                {
                    totalDuration = m_UPnPWrapper.getControlPoint().getDuration(
                            UDN);
                }

            }
            catch (RemoteException e)
            {
                TLog.e(TAG, "DLNA: error = " + e.getMessage());
            }
        }
        return totalDuration;
    }

    /**
     * Gets current position, if available.<br>
     * This method is also available for streaming content.
     *
     * @return the current position.
     */
    public long getCurrentPosition(final String UDN)
    {
        // Unlike getDuration the fallback here is 0, so an unknown position reads as the start of
        // the track.
        long position = 0;
        if (UDN != null)
        {
            try
            {
                if (m_UPnPWrapper != null && m_UPnPWrapper.isBinded())
                {
                    position = m_UPnPWrapper.getControlPoint().getProgress(
                            UDN);
                }

            }
            catch (RemoteException e)
            {
                TLog.e(TAG, "DLNA: error = " + e.getMessage());
            }
        }
        return position;
    }

    public String[]  getCurrentPositionInfo(final String UDN)
    {
        // Returns the control point's array as is, or null for a null UDN, an unbound wrapper or a
        // remote failure.
        String[] ret = null;
        if (UDN != null)
        {
            try
            {
                if (m_UPnPWrapper != null && m_UPnPWrapper.isBinded())
                {
                	ret = m_UPnPWrapper.getControlPoint().getPositionInfo(
                            UDN);
                }

            }
            catch ( RemoteException e)
            {
                TLog.i(TAG, "DLNA: error = " + e.getMessage());
            }
        }
        return ret;
    }





    /**
     * Set current position
     */
    public boolean setCurrentPosition(final String UDN, int progress)
    {
        boolean ret = false;
        if (UDN != null)
        {
            try
            {
                if (m_UPnPWrapper != null && m_UPnPWrapper.isBinded())
                {
                    // progress is passed to seekByTime unchanged; only a return code of 0 counts
                    // as success, and any other code is logged and yields false.
                    int res = m_UPnPWrapper.getControlPoint().seekByTime(UDN, progress);
                    TLog.d(LOG, "DLNA: seekByTime returns = " + res);
                    if (res == 0)
                    {
                        ret = true;
                    }
                }
            }
            catch (RemoteException e)
            {
                TLog.e(TAG, "DLNA: error = " + e.getMessage());
            }
        }
        return ret;
    }

    /**
     * Returns the transport state of the renderer, or -1 if unknown.
     */
    public int getRendererState(String udn)
    {
        int res = -1;
        try
        {
            if (m_UPnPWrapper != null && udn != null && m_UPnPWrapper.isBinded())
            {
                // Only the first element of the transport info array is used; null, a null first
                // entry or an empty string leaves the -1 default, otherwise it is parsed with
                // Integer.valueOf.
                String[] transport = m_UPnPWrapper.getControlPoint().getTransportInfo(udn, 0);
                if (transport != null && transport[0] != null && !transport[0].equals(""))
                {
                    res = Integer.valueOf(transport[0]);
                }
            }
        }
        catch (RemoteException e)
        {
            TLog.e(TAG, "DLNA: error in state = " + e.getMessage());
        }
        return res;
    }
    
    public void setCurrentRenderer(final String currentRenderer)
    {
    	m_currentRendererID=currentRenderer;
    }

    public void getSinkProtocolInfo(String udn,final ProtocolInfoCallback callback)
    {
        // Cancelling the previous request drops its callback in onCancelled and prevents its
        // onPostExecute, so only the latest renderer's protocol info reaches a caller.
        protocol.cancel(true);
        protocol = new ProtocolInfoAsync(udn,callback);
        protocol.execute((Void)null);
    }
    
    public Bitmap getBitmap(String udn)
    {
    	Bitmap res = null;
    	if (udn != null)
        {
            try
            {
                if (m_UPnPWrapper != null && m_UPnPWrapper.isBinded())
                {
                	res = m_UPnPWrapper.getControlPoint().getDeviceIcon(udn);
                }
            }
            catch (RemoteException e)
            {
                TLog.e(TAG, "getBitmap error = " + e.getMessage());
            }
        }
    	return res;
    }

    /**
     * Converts milliseconds to "H:M:S" format.
     *
     * @param duration the duration in milliseconds.
     * @return "H:M:S" formated string.
     */
    public String milisecToString(final long duration)
    {
        String s;
        // Zero and negative durations both yield "00:00:00".
        if (duration > 0 )
        {
            // Each unit is taken modulo the next larger one, e.g. 3,725,000 ms gives 3725 s, so
            // seconds 5, minutes 62 % 60 = 2, hours 1, formatted "01:02:05"; hours are taken
            // modulo 24, so 90,000,000 ms (25 h) formats as "01:00:00".
            int seconds = (int) (duration / 1000) % 60;
            int minutes = (int) ((duration / (1000 * 60)) % 60);
            int hours = (int) ((duration / (1000 * 60 * 60)) % 24);

            s = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }
        else
        {
            s = "00:00:00";
        }

        return s;
    }

    

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        // Runs on the looper thread and dispatches only the registered IDs;
        // TAD_STREAM_NO_ROUTE_ERROR and any other ID fall through to default.
        MessagePumpEngine.MessageID id = MessagePumpEngine.MessageID.getID(msg.what);
        switch (id)
        {
        case TS_CHANGE_LOCAL_SERVER_NAME:
            setMediaServerName((String) msg.obj);
            break;

        case CHECK_AND_REMOVE_DEVICE:
            checkAndRemove((String) msg.obj);
            break;

        case CAN_CLEAR_DEVICE_LIST:
            removeAndRescan();
            break;
        case DM_DEVICE_LIST_CLEARED:
            rescanDevices();
            break;

        default:
            break;
        }
        // Returning false lets the Handler's own handleMessage run as well, per the Android
        // Handler.Callback contract.
        return false;
    }

    private void rescanDevices()
    {
        TLog.i(LOG, "Removed all devices, call Rescan" );
        if (m_UPnPWrapper != null && m_UPnPWrapper.isBinded())
        {
            try
            {
                // Second half of the list-clearing handshake: removeAndRescan broadcasts
                // CLEAR_DEVICE_LIST, and when DM_DEVICE_LIST_CLEARED arrives this asks the control
                // point to drop every device and search again.
                m_UPnPWrapper.getControlPoint().removeAllDevicesAndRescan(SEARCH_INTERVAL);
            }
            catch (RemoteException e)
            {
                TLog.w(LOG,"Exception while rescanning the devices");
                e.printStackTrace();
            }
        }
    }

    private void checkAndRemove(String udn)
    {
        TLog.d(LOG, "DLNA: in checkandremove = " + udn);
        if (m_CPServiceRunning)
        {
            try
            {
                if (m_UPnPWrapper != null && m_UPnPWrapper.isBinded())
                {
                    // Only issues a search for this one UDN; nothing is removed locally here.
                    m_UPnPWrapper.getControlPoint().searchDevice(udn);
                }
                else
                {
                    TLog.w(LOG, "m_UPnPWrapper is not binded");
                }

            }
            catch (RemoteException e)
            {
                TLog.e(LOG, "ERROR:" +  e.getMessage());

            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRunning()
    {
        TLog.i(TAG, "DLNA: isRunning?");
        // True from handler creation in run() until run() clears the field after the loop, which
        // includes the shutdown work done after Looper.loop() returns.
        return (m_messageHandler != null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run()
    {
        TLog.i(TAG, "DLNA: inside run");
        // The looper must be prepared on this thread before the Handler is created, because new
        // Handler(this) attaches to the current thread's looper.
        Looper.prepare();
        m_messageHandler = new Handler(this);
        synchronized (m_messageHandler)
        {


            // Registration and the service bind happen under the handler lock so
            // stopControlPointManager cannot quit the looper halfway through them.
            MessagePumpEngine.addAppMessageHandler(m_messageHandler, m_myMessages);

            try
            {
                if (m_context != null)
                {
                    m_CPShouldShutDown = false;
                    // Clears the shutdown flag from any earlier run before binding, so a later
                    // serverStopped does not unbind the freshly bound control point service.
                    startCPService(m_context);
                }
            }
            catch (Exception e)
            {
                TLog.e(TAG, "DLNA: error in starting CP service = " + e.getMessage());
            }
        }

        // Blocks here handling messages until stopControlPointManager quits the looper.
        Looper.loop();

        synchronized (m_messageHandler)
        {
        	// With the media server bound, teardown is chained: stopMediaServer unbinds it, and
        	// serverStopped then sees m_CPShouldShutDown and unbinds the control point service;
        	// otherwise the control point service is unbound directly.
        	if (mUPnPMSWrapper != null && mUPnPMSWrapper.isBinded())
        	{
	            m_CPShouldShutDown = true;
	            stopMediaServer();
            }
        	else
        	{
        		stopCPService();
        	}
            MessagePumpEngine.removeAppMessageHandler(m_messageHandler, m_myMessages);

        }
        // Clearing the handler and the thread reference allows startControlPointManager to
        // spawn a new thread.
        m_messageHandler = null;
        m_thread = null;
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void start()
    {
        TLog.i(TAG, "DLNA: ControlPoint Manager start request coming in");
        // A request while already STARTED is ignored; in any other state, including STOPPING, it
        // marks STARTING so serviceDisabled restarts the thread if a stop is still completing.
        if (m_CPManagerState != State.STARTED)
        {
            m_CPManagerState = State.STARTING;
            startControlPointManager();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop()
    {
        TLog.i(TAG, "DLNA: ControlPoint Manager stop request coming in");
        if (m_CPManagerState != State.STOPPED)
        {
            m_CPManagerState = State.STOPPING;
            // Unsubscribing from the stored server and current renderer runs as AsyncTasks, queued
            // before the looper is told to quit.
            final SharedPreferences simplyShareSettings = m_context.getSharedPreferences("lastUsed", Context.MODE_PRIVATE);

            // The key is read with a null default, so with no stored server only the renderer (if
            // set) is unsubscribed.
            String serverID = simplyShareSettings.getString("CURRENT_SERVER_ID",null);
            if ( serverID != null)
            {
                UnsubscribeToCallback(serverID);

            }

            if (m_currentRendererID != null)
            {
                UnsubscribeToCallback(m_currentRendererID);
            }
            // Cached navigation is dropped on stop so stale server listings are not shown after a
            // restart.
            NavigationCache.clearCache();
            // If the thread is not running yet, this does nothing; serviceEnabled or serverStarted
            // then see STOPPING and call it again once startup completes.
            stopControlPointManager();
        }
        
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void pause()
    {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resume()
    {
        // Skips the search while the manager is mid-transition, since the wrapper may be getting
        // bound or unbound then.
        if (m_CPServiceRunning && m_CPManagerState != State.STOPPING 
        		&& m_CPManagerState != State.STARTING )
        {
            try
            {
                m_UPnPWrapper.getControlPoint().searchAllDevices();
            }
            catch (RemoteException e)
            {
                TLog.e(LOG, "ERROR:" +  e.getMessage());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void forceRescan()
    {
        // Unlike resume, this ignores the lifecycle state and only requires serviceEnabled to have
        // run.
        if (m_CPServiceRunning)
        {
            try
            {
                m_UPnPWrapper.getControlPoint().searchAllDevices();
            }
            catch (RemoteException e)
            {
                TLog.e(LOG, "ERROR:" +  e.getMessage());
            }
        }
    }

    public void showError()
    {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mediaServerDeviceLeaving(UPnPDeviceInfo device)
    {

        MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.DEVICE_LOST_DLNA_SERVER, device);
        // The leaving server's UDN prefixes its cache keys, so its navigation entries are purged
        // after the loss is broadcast.
        clearAllContentsFromCache(device.getUdn());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mediaServerDeviceArriving(UPnPDeviceInfo device)
    {
        MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.DISCOVERED_DLNA_SERVER, device);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mediaRendererDeviceLeaving(UPnPDeviceInfo device)
    {
        MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.DEVICE_LOST_DLNA_RENDERER, device);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mediaRendererDeviceArriving(UPnPDeviceInfo device)
    {
        MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.DISCOVERED_DLNA_RENDERER, device);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deviceLeaving(UPnPDeviceInfo info)
    {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deviceArriving(UPnPDeviceInfo info)
    {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void avtDeviceUpdate(UPnPEventInfo info)
    {
        // Events are forwarded only for the renderer currently selected: the device is looked up
        // by m_currentRendererID and its DMR id must equal the event's UDN.
        if (m_currentRendererID != null)
        {
            MRADevice renderer = MRApplication.getEngine().getAccessibleDevice(m_currentRendererID, ServiceCapability.PLAYBACK_CONTROLLER);
            if (renderer != null)
            {
                if (info.UDN.equals(renderer.getDMRId()))
                {
                   final PlaybackControllerService pcService = (PlaybackControllerService)renderer.getService(ServiceCapability.PLAYBACK_CONTROLLER);
                   if ( pcService != null)
                   {
                       pcService.deviceUpdate(info);
                   }
                }
            }

        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rcsDeviceUpdate(UPnPEventInfo info)
    {
        // Same filtering as avtDeviceUpdate; both kinds of event reach the same deviceUpdate
        // method on the playback service.
        if (m_currentRendererID != null)
        {
            MRADevice renderer = MRApplication.getEngine().getAccessibleDevice(m_currentRendererID, ServiceCapability.PLAYBACK_CONTROLLER);
            if (renderer != null)
            {
                if (info.UDN.equals(renderer.getDMRId()))
                {
                   final PlaybackControllerService pcService = (PlaybackControllerService)renderer.getService(ServiceCapability.PLAYBACK_CONTROLLER);
                   if ( pcService != null)
                   {
                       pcService.deviceUpdate(info);
                   }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void serviceEnabled()
    {
        TLog.i(TAG, "DLNA: cp serviceEnabled");
        // From here on the control point calls guarded by m_CPServiceRunning are allowed.
        m_CPServiceRunning = true;
        final SharedPreferences simplyShareSettings = m_context.getSharedPreferences("lastUsed", Context.MODE_PRIVATE);
        Boolean canStartServer= true;
        // Missing preference means true, so the local media server starts unless it was explicitly
        // switched off.
        canStartServer = simplyShareSettings.getBoolean("localServerState", canStartServer);
        // When the server is started, STARTED is set later in serverStarted instead of here, and a
        // pending stop is handled there as well.
        if (canStartServer != null && canStartServer)
        {
            startMediaServer ();
        }
        else if (m_CPManagerState == State.STOPPING)
        {
            TLog.i(TAG, "DLNA: ControlPoint Manager started successfully but now handling stop request");
            stopControlPointManager();
        }
        else
        {
        	// Startup is complete without a local server, so the state settles here.
        	m_CPManagerState = State.STARTED;
            TLog.i(TAG, "DLNA: ControlPoint Manager started successfully");
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void serviceDisabled()
    {
        TLog.i(TAG, "DLNA: cp serviceDisabled");
        m_CPServiceRunning = false;
        // A start() that arrived while stopping left STARTING, so the thread is spawned again now
        // that the service is gone.
        if (m_CPManagerState == State.STARTING)
        {
            TLog.i(TAG, "DLNA: ControlPoint Manager stopped successfully but now handling start request");
            startControlPointManager();
        }
        else
        {
        	m_CPManagerState = State.STOPPED;
            TLog.i(TAG, "DLNA: ControlPoint Manager stopped successfully");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cdsSystemUpdate(UPnPEventInfo info)
    {
        TLog.i(TAG, "DLNA: cdsSystemUpdate UDN = " + info.getStringValue(UPnPEventInfo.UPnP_EVENT_INFO_UDN));

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cdsContainerUpdate(UPnPEventInfo info)
    {
        TLog.i(TAG, "DLNA: cdsContainerUpdate string = " + info.getStringValue(UPnPEventInfo.UPnP_EVENT_INFO_CONTAINER_UPDATE_IDS));
        // Container update events are only rebroadcast; this class does not touch the cache for
        // them.
        MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.CPS_CONTAINER_UPDATE, info);
    }

    public void removeAndRescan()
    {
        TLog.d(LOG, "DLNA: removeAndRescan");
        // The cache is cleared before the service checks, so it is emptied even when no rescan
        // follows.
        NavigationCache.clearCache();
        if (m_UPnPWrapper != null && m_UPnPWrapper.isBinded() && m_CPServiceRunning)
        {
            try
            {
                // A return code of 0 means the control point is ready; any other value is logged
                // and the device list is left as it is.
                final int res = m_UPnPWrapper.getControlPoint().prepareToRemoveAndScan();
                if (res == 0 )
                {
                    // Reset the currentRenderer
                	final SharedPreferences settings = m_context.getSharedPreferences("lastUsed", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = settings.edit();
                    // The stored renderer is cleared because the list it belonged to is about to
                    // be rebuilt.
                    editor.putString("CURRENT_RENDERER_ID", null);
                    editor.commit();
                	// Announces the clear; when DM_DEVICE_LIST_CLEARED comes back, handleMessage
                	// runs rescanDevices to finish the cycle.
                	MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.CLEAR_DEVICE_LIST);
                }
                else
                {
                    TLog.d(LOG, "DLNA: PreparetoRemoveAndScan error = " + res);
                }
            }
            catch (RemoteException e)
            {
                TLog.d(LOG, "DLNA: removeAllDevicesAndRescan error = " + e.getMessage());
            }
        }
        else
        {
            TLog.d(LOG,
                    "DLNA: m_UPnPWrapper is either null or not binded, so dont rescan the device list");
        }
    }

    /** {@inheritDoc} */
    @Override
    public void serverInitialized()
    {
        TLog.i(TAG, "DLNA: media serverInitialized");
        if (mUPnPMSWrapper != null && mUPnPMSWrapper.isBinded())
        {
        	final SharedPreferences simplyShareSettings = m_context.getSharedPreferences("lastUsed", Context.MODE_PRIVATE);
        	String serverName = null;
        	// Falls back to "Android Device" when no name was ever saved under localServerName.
        	serverName = simplyShareSettings.getString("localServerName",serverName);
        	if ( serverName == null)
        	{
        		serverName = "Android Device";
        	}
            mUPnPMSWrapper.getMediaServer().startAsync(serverName);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void serverIllegalState()
    {
        TLog.e(TAG, "DLNA: COULD NOT START LOCAL SERVER");

    }

    /** {@inheritDoc} */
    @Override
    public void serverStarted()
    {
        TLog.i(TAG, "DLNA: media serverStarted");
        // Marks the server usable, which setMediaServerName requires.
        m_IsMediaServerConnected = true;
        MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.LOCAL_SERVER_STARTED);

        // Completes a start that serviceEnabled deferred because the local server was enabled; a
        // stop requested meanwhile is carried out instead.
        if (m_CPManagerState != State.STARTED)
        {
            if (m_CPManagerState == State.STOPPING)
            {
                TLog.i(TAG, "DLNA: ControlPoint Manager started successfully but now handling stop request");
                stopControlPointManager();
            }
            else
            {
            	m_CPManagerState = State.STARTED;
                TLog.i(TAG, "DLNA: ControlPoint Manager started successfully");
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void serverStopped()
    {
        TLog.i(TAG, "DLNA: media serverStopped");
        // Only set when run() ended with the server bound, so the control point service is unbound
        // last in that teardown.
        if( m_CPShouldShutDown)
        {
        	stopCPService();
        }
        MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.LOCAL_SERVER_STOPPED);
    }

   
    /**
     * Returns possibility if the current object can played on the renderer
     *
     * @param currentObject is currently selected object to play.
     * @return true if it can be played, false otherwise.
     */
    public Boolean canPlay(UPnPAVObject currentObject)
    {
    	ContentViewController.ObjectType type;
    	
    	if(currentObject != null)
    	{
    		// The object's integer type is used as an index into
    		// ContentViewController.ObjectType.values().
    		type = ContentViewController.ObjectType.values()[currentObject.getIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_TYPE)];
    		// The condition holds for every type except CONTAINER, so only items go on to the
    		// format check and containers return false.
    		if(type != ContentViewController.ObjectType.CONTAINER || type == ContentViewController.ObjectType.AUDIOITEM 
    				|| type == ContentViewController.ObjectType.VIDEOITEM || type == ContentViewController.ObjectType.IMAGEITEM)
    		{
		        String upnpClass = currentObject.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_CLASS);
				if(upnpClass == null)
				{
					return false;
				}
		        // The UPnP class is reduced to one of "audio", "video" or "image", later matched
		        // against each resource's MIME type; any other class cannot be played.
		        if ( upnpClass.toLowerCase().contains("audio"))
		        {
		            upnpClass = "audio";
		        }
		        else if ( upnpClass.toLowerCase().contains("video"))
		        {
		            upnpClass = "video";
		        }
		        else if ( upnpClass.toLowerCase().contains("image"))
		        {
		            upnpClass = "image";
		        }
		        else
		        {
		            return false;
		        }

		        MRADevice renderer = MRApplication.getEngine().getAccessibleDevice(m_currentRendererID,
		        						ServiceCapability.PLAYBACK_CONTROLLER);
		        // Without a selected renderer that has known sink protocol info, nothing is
		        // playable.
		        if (renderer != null && renderer.getProtocolInfo() != null)
		        {

		            if ( currentObject.getIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_RESOURCE_COUNT) > 0)
		            {
		                // Resources whose protocol info is null or empty are skipped, and so are
		                // those whose MIME type lacks the class word; the first remaining resource
		                // decides the result, and later ones are not examined.
		                for (final UPnPAVObject.Resource resource : currentObject.getRessourcesList())
		                {
		                    String info = resource.getProtocolInfo();
		                    if ( info != null && info.length() > 0)
		                    {
		                        final String mimetype = UPnPAVObject.getMIMEtypeFromProtocolInfo(info);
		                        if (mimetype != null && !mimetype.toLowerCase().contains(upnpClass))
		                        {
		                            continue;
		                        }

		                        // get the part off the protocolinfo which contains the "ORG.PN" which defines a format like MP3 or JPEG
		                        final int orgPnPosition = info.indexOf("DLNA.ORG_PN");
		                        // For "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01" the
		                        // '=' after DLNA.ORG_PN is found and the next ';' ends the
		                        // profile; without a trailing ';' the end of the string is used.
		                        final int firstQuote = info.indexOf("=", orgPnPosition);
		                        int secondQuote = info.indexOf(";", firstQuote + 1);        // search from the first quote. Note that if the protocolinfo does not finish with ";" this
		                                                                                // would come -1
		                        if (secondQuote < 0)
		                        {
		                            secondQuote = info.length();
		                        }
		                        // Without a DLNA.ORG_PN profile the decision rests on the MIME
		                        // type alone being listed in the renderer's protocol info.
		                        if (orgPnPosition == -1)
		                        {
		                            return mimetype != null && renderer.getProtocolInfo().toLowerCase().contains(mimetype);

		                        }

		                        // The substring keeps the leading '=', e.g. "=MP3", which is
		                        // lower-cased and looked for in the lower-cased renderer protocol
		                        // info.
		                        final String orgPN = info.substring(firstQuote, secondQuote); // contains for example "=MP3" or "=JPEG_SM" (small jpeg, picture)
		                        if (renderer.getProtocolInfo().toLowerCase().contains(orgPN.toLowerCase()))
		                        {
		                            return true;
		                        }
		                        // If the profile is not listed, a match on the MIME type still
		                        // allows playback.
		                        return mimetype != null && renderer.getProtocolInfo().toLowerCase().contains(mimetype)?true:false;
		                    }
		                }
		            }
		        }
    		}
    		else
    		{
    			return false;
    		}
    	}
        return false;

    }


    /**
     * Callback that receives the new SystemUpdateID value of the local device. 
     */
    @Override
    public void internalSystemUpdateID(String UDN, long systemUpdateID) 
    {
    	TLog.d(LOG, "DLNA: internalSystemUpdateID:systemUpdateID " + systemUpdateID);
    	// Any SystemUpdateID report ends the scanning state set by folderScanStarted.
    	isScanningGoingOn = false;
    	// Only a change triggers the cache purge and broadcast; a repeated ID just refreshes the
    	// stored value.
    	if(m_internalSystemId != systemUpdateID)
    	{
    		clearAllContentsFromCache(UDN);
    		MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.CP_INTERNAL_SYSTEM_UPDATE, UDN);
    	}
    	m_internalSystemId = systemUpdateID;
        
    }
    private void clearAllContentsFromCache(String UDN)
    {
    	// Iterates the key set of the map returned by snapshot() and removes matches through the
    	// cache itself.
    	final Map<String, ContentProviderNavigation> lrumap = NavigationCache.getInstance().snapshot();
    	final Set<String> keysList = lrumap.keySet();
    	final Iterator<String> itr = keysList.iterator();
    	String patternString = UDN;
    	// The UDN is compiled as a regular expression and lookingAt matches at the start of a key,
    	// so keys beginning with the UDN are removed and keys that merely contain it elsewhere
    	// stay.
    	final Pattern pattern = Pattern.compile(patternString);
    	while(itr.hasNext())
    	{
    		final String key = itr.next();
    		final Matcher matcher = pattern.matcher(key);
    		if(matcher.lookingAt())
    		{
    			NavigationCache.getInstance().remove(key);
    		}
    	}
    }

    @Override
	public void folderScanStarted(String UDN, String folderName) 
    {
    	TLog.d(LOG, "DLNA: folderScanStarted: " + folderName);
    	localServerUDN = UDN;
		// Only folders whose path contains /mnt/sdcard raise the scanning flag; the UDN is
		// recorded for every folder.
		if(folderName.contains("/mnt/sdcard"))
		{
			isScanningGoingOn = true;
		}
	}

	public Boolean getScanningStatus() 
	{
		return isScanningGoingOn;
	}
	
	public long getSystemUpdateId()
	{
		return m_internalSystemId;
	}
	public String getLocalServerUDN()
	{
		return localServerUDN;
	}

    /**
     * Returns false for a null UDN or an unbound service; unlike the other wrappers it also checks
     * getControlPoint() for null.
     */
    public boolean isSubscribed(String Udn){
        boolean res = false;
        if ( Udn != null && m_UPnPWrapper != null && m_UPnPWrapper.getControlPoint() != null
                && m_UPnPWrapper.isBinded())
        {
            res = m_UPnPWrapper.getControlPoint().isSubscribed(Udn);
        }
        return res;
    }

    public void subscribeToCallback(String UDN)
    {
        // Runs in the background; the task subscribes only when isSubscribed reports false, so
        // repeated calls do not subscribe twice.
        subscribeAsync subscribe = new subscribeAsync();
        subscribe.execute(UDN);
    }

    public void UnsubscribeToCallback(String UDN)
    {
        unSubscribeAsync Unsubscribe = new unSubscribeAsync();
        Unsubscribe.execute(UDN);
    }
    /**
     * Receives the lower-cased sink protocol info together with the renderer UDN it belongs to; it
     * is never called when the lookup yields null.
     */
    public interface ProtocolInfoCallback
    {
        void call(final String protocolInfo,final String udn);
    }

    public String getCurrentRenderer()
    {
    	return m_currentRendererID;
    }

    /**
     * Only STARTING, STARTED, STOPPING and STOPPED are assigned in this class; a null state
     * (before the first start) is treated like any non-matching state.
     */
    private enum State
    {
        STARTING,
        STARTED,
        STOPPING,
        STOPPED,
        PENDING_START,
        PENDING_STOP
    }

   private class serverSearchAsync extends AsyncTask<Void, Void, UPnPDeviceInfo[]>
    {
        @Override
        protected UPnPDeviceInfo[] doInBackground(Void... params)
        {
            // Runs the blocking service query off the calling thread; results are broadcast in
            // onPostExecute on the thread that executed the task.
            return ListUPnPMediaServerDevices();
        }

        @Override
        protected void onPostExecute(UPnPDeviceInfo[] mediaServerDeviceInfo)
        {
            TLog.i(TAG, "DLNA: in post of serverSearchAsync");
            if (mediaServerDeviceInfo != null
                    && mediaServerDeviceInfo.length != 0)
            {
                for (final UPnPDeviceInfo device : mediaServerDeviceInfo)
                {

                    if(device != null)
                    {
                        MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.DISCOVERED_DLNA_SERVER,
                            device);
                    }
                }
            }
            else
            {
            	TLog.i(TAG, "No MediaServer found!");
            	// Counter 0 or 1 schedules another attempt in 2000 ms and increments it; at 2 it
            	// is reset to 0 and no further retry is scheduled.
            	if (ControlPointManager.this.m_searchMSDevicesCount < 2)
            	{
            		ControlPointManager.this.m_deviceSearchHandler.postDelayed(mListMSRunnable, 2000);
            		ControlPointManager.this.m_searchMSDevicesCount++;
            	}
            	else
            	{
            		ControlPointManager.this.m_searchMSDevicesCount = 0;
            	}
            }
        }

    }

    /**
     * Async Task to check if any Media Renderer Devices available
     */
   private class rendererSearchAsync extends AsyncTask<Void, Void, UPnPDeviceInfo[]>
    {

           @Override
        protected UPnPDeviceInfo[] doInBackground(Void... params)
        {
            return ListUPnPMediaRendererDevices();
        }

        @Override
        protected void onPostExecute(UPnPDeviceInfo[] mediaRendererDeviceInfo)
        {
            TLog.i(TAG, "DLNA: in post of rendererSearchAsync");
            if (mediaRendererDeviceInfo != null
                    && mediaRendererDeviceInfo.length != 0)
            {
                TLog.i(TAG, "DLNA: number of renderers =  " + mediaRendererDeviceInfo.length);
                for (final UPnPDeviceInfo device : mediaRendererDeviceInfo)
                {
                    if(device != null)
                    {
                        MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.DISCOVERED_DLNA_RENDERER,
                            device);
                    }

                }
            }
            else
            {
                TLog.i(TAG, "DLNA: No MediaRenderers found!");
                // Same retry rule as the server search, kept with its own counter so the two
                // listings retry independently.
                if (ControlPointManager.this.m_searchMRDevicesCount < 2)
                {
                    ControlPointManager.this.m_deviceSearchHandler.postDelayed(mListMRRunnable, 2000);
                    ControlPointManager.this.m_searchMRDevicesCount++;
                }
                else
                {
                    ControlPointManager.this.m_searchMRDevicesCount = 0;
                }

            }
        }

    }


    private class subscribeAsync extends AsyncTask<String, String, Void>
    {
        @Override
        protected Void doInBackground(String... params)
        {
             // params[0] is the UDN handed to execute; a null UDN makes isSubscribed return false
             // and the inner null check then skips the subscribe.
             if (!isSubscribed(params[0]))
             {
                TLog.d(LOG, "DLNA: SubscribeAsync: " + params[0]);
                if (params[0] != null && m_UPnPWrapper != null && m_UPnPWrapper.isBinded())
                {
                    m_UPnPWrapper.getControlPoint().subscribe(params[0]);
                }

             }
            return null;
        }
    }

    private class unSubscribeAsync extends AsyncTask<String, String, Void>
    {
        @Override
        protected Void doInBackground(String... params)
        {
            // Unsubscribes only UDNs the control point reports as subscribed, so stop() can call
            // this for a renderer that was never subscribed.
            if (isSubscribed(params[0]))
            {
               TLog.d(LOG, "DLNA: unSubscribeAsync: " + params[0]);

                if (params[0] != null && m_UPnPWrapper != null && m_UPnPWrapper.isBinded())
                {
                    m_UPnPWrapper.getControlPoint().unSubscribe(params[0]);
                }
            }
            return null;
        }
    }

    /**
     * Async Task to fetch the sink protocol info of a renderer.
     */
    private class ProtocolInfoAsync extends AsyncTask<Void, Void, String>
    {
        String RendererUDN;
        ProtocolInfoCallback protocallback;

        public ProtocolInfoAsync(String udn,final ProtocolInfoCallback callback)
        {
            RendererUDN = udn;
            protocallback = callback;
        }

        @Override
        protected String doInBackground(Void... params)
        {
            String protocol = null;
            try
            {
                // Get the protocolinfo from the current protocolinfo collectionlist of the current selected dmr
                // you need this to know if you can play a contentobject with the current dmr.
                if (RendererUDN != null && m_UPnPWrapper != null &&  m_UPnPWrapper.isBinded())
                {
                    TLog.i("CVC", "DLNA: calling ProtocolInfoAsync ");
                    // The renderer's sink protocol info is what canPlay later compares resource
                    // formats against.
                    protocol = m_UPnPWrapper.getControlPoint().getProtocolInfo(RendererUDN);
                }
            }
            catch ( RemoteException e)
            {
                TLog.e(TAG, "DLNA: ProtocolInfoAsync error = " + e.getMessage());
            }
            return protocol;
        }

        @Override
        protected void onPostExecute(String currentDMRSinkProtocolInfo)
        {
            TLog.i("CVC", "DLNA: calling onPostExecute ProtocolInfoAsync = ");
            // A null result (unbound service or remote failure) leaves the callback uncalled.
            if( protocallback != null && currentDMRSinkProtocolInfo != null)
            {
                protocallback.call(currentDMRSinkProtocolInfo.toLowerCase(),RendererUDN);
                // Nulling the callback after one call means it fires once per request.
                protocallback = null;
            }
        }

        @Override
        protected void onCancelled()
        {
            // Dropping the callback on cancel ensures a superseded request never reports back,
            // complementing the cancel in getSinkProtocolInfo.
            protocallback = null;
        }
    }
}
