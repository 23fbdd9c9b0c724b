/*
 * Wraps a UPnP control point for clients of an Android Binder, forwarding control commands and
 * relaying device events back to them. The constructor initialises the UPnP stack with the given
 * IP address, starts the control point, registers one event listener and schedules a device search
 * three seconds later. Events arrive on the control point's own threads; the listener turns each
 * one into a Message and posts it to mCallbackHandler, which replays it to every registered
 * callback on the Handler's thread. Renderer arrivals go through a worker thread that attaches
 * protocol info first. Most public methods forward straight to mControlPoint and depend on it
 * still being set.
 */
package com.ixdario.upnp.controlpoint;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.philips.android.icon.upnp.DeviceIconManager;
import com.philips.android.log.Alog;
import com.philips.upnp.IUPnPControlPointEvents;
import com.philips.upnp.UPnPAVObject;
import com.philips.upnp.UPnPControlPoint;
import com.philips.upnp.UPnPDeviceInfo;
import com.philips.upnp.UPnPEventInfo;
import com.philips.upnp.UPnPFeature;
import com.philips.upnp.UPnPIcon;
import com.philips.upnp.UPnPInit;
import com.philips.upnp.UPnPServiceInfo;
import com.philips.upnp.UPnPTransform;
import com.philips.upnp.UPnPTransformSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Binder exposing the UPnP control point to clients and forwarding
 * control point events to the registered callbacks.
 */
public class UPnPControlPointBinder extends Binder
{

    /**
     * Used as the log tag and as the prefix of the worker thread names, which get the suffixes _1,
     * _2 and _3.
     */
    private static final String TAG = UPnPControlPointBinder.class
            .getSimpleName();

    /**
     * Set to null by stopControlPoint. Worker threads copy it into a local variable before the
     * null check, so the reference they test is the one they use.
     */
    private UPnPControlPoint mControlPoint = null;

    private UPnPInit m_UPnPInit = null;

    /**
     * Read only by initializeUPnP; a null or empty value means the stack is never initialised
     * here.
     */
    private String mIpAddress = null;

    /**
     * Set to null by stopControlPoint, which is why downloadDeviceIcon checks it before use.
     */
    private DeviceIconManager mDeviceIconManager = null;

    /**
     * Makes startControlPoint and stopControlPoint act only once per state change;
     * registerControlPointCallback reads it to decide whether to send an enabled notification.
     */
    private boolean mIsControlPointRunning = false;

    private int mSearchAllDevicesCount = 0;

    /**
     * Gate for SearchAllDevicesAsync: a search starts only while this is true, the method sets it
     * false, and the search thread sets it back to true when it finishes.
     */
    private boolean mSearchAllDevicesAsyncDone = false;

    /**
     * List of callback objects registered by clients for notifications
     */
    private final ArrayList<IUPnPControlPointCallbacks> mCallbackList = new ArrayList<IUPnPControlPointCallbacks>();

    /**
     * Values of Message.what posted to mCallbackHandler; each one selects a case in handleMessage
     * and the callback method to invoke.
     */
    private static final int NOTIFY_UPNP_ENABLED = 0;
    private static final int NOTIFY_UPNP_DISABLED = 1;
    private static final int NOTIFY_SERVER_ARRIVING = 2;
    private static final int NOTIFY_SERVER_LEAVING = 3;
    private static final int NOTIFY_RENDERER_ARRIVING = 4;
    private static final int NOTIFY_RENDERER_LEAVING = 5;
    private static final int NOTIFY_DEVICE_ARRIVING = 6;
    private static final int NOTIFY_DEVICE_LEAVING = 7;
    private static final int NOTIFY_AVT_DEVICE_UPDATE = 8;    
    private static final int NOTIFY_RCS_DEVICE_UPDATE = 9;
    private static final int NOTIFY_CDS_SYSYTEM_UPDATE = 10;
    private static final int NOTIFY_CDS_CONTAINER_UPDATE = 11;

    /**
     * Handler object responsible for transferring notifications from the
     * ControlPoint thread to the thread associated with the remote client
     */
    private final Handler mCallbackHandler = new Handler()
    {
        // Runs on the thread whose Looper the no-argument Handler took at construction, so the
        // callbacks run there rather than on the control point's threads.
        public void handleMessage(Message msg)
        {
            // The size is read once, so each case calls the first N callbacks in list order.
            final int N = mCallbackList.size();

            switch (msg.what)
            {
            // Posted by stopControlPoint and deInitializeUPnPAsync; every registered callback gets
            // serviceDisabled.
            case NOTIFY_UPNP_DISABLED:
                for (int i = 0; i < N; i++)
                {
                    Alog.d(Alog.APP_TAG, "cp",
                            "DLNA: stopControlPoint" + " N= " + N);
                    mCallbackList.get(i).serviceDisabled();
                }
                break;
            // Posted by registerControlPointCallback while the control point is running.
            case NOTIFY_UPNP_ENABLED:
                for (int i = 0; i < N; i++)
                {
                    mCallbackList.get(i).serviceEnabled();
                }
                break;
            case NOTIFY_DEVICE_ARRIVING:
            {
                // msg.obj holds the UPnPDeviceInfo set by the matching listener method; the same
                // object is handed to every callback.
                UPnPDeviceInfo info = (UPnPDeviceInfo) msg.obj;
                for (int i = 0; i < N; i++)
                {
                    mCallbackList.get(i).deviceArriving(info);
                }
                break;
            }
            case NOTIFY_DEVICE_LEAVING:
            {
                UPnPDeviceInfo info = (UPnPDeviceInfo) msg.obj;
                for (int i = 0; i < N; i++)
                {
                    mCallbackList.get(i).deviceLeaving(info);
                }
                break;
            }
            case NOTIFY_SERVER_ARRIVING:
            {
                UPnPDeviceInfo info = (UPnPDeviceInfo) msg.obj;
                for (int i = 0; i < N; i++)
                {
                    mCallbackList.get(i).mediaServerDeviceArriving(info);
                }
                break;
            }
            case NOTIFY_SERVER_LEAVING:
            {
                UPnPDeviceInfo info = (UPnPDeviceInfo) msg.obj;
                for (int i = 0; i < N; i++)
                {
                    mCallbackList.get(i).mediaServerDeviceLeaving(info);
                }
                break;
            }
            // For renderers, msg.obj is the copy built by the worker thread in
            // mediaRendererDeviceArriving, with protocol info filled in.
            case NOTIFY_RENDERER_ARRIVING:
            {
                UPnPDeviceInfo info = (UPnPDeviceInfo) msg.obj;
                for (int i = 0; i < N; i++)
                {
                    mCallbackList.get(i).mediaRendererDeviceArriving(info);
                }
                break;
            }
            case NOTIFY_RENDERER_LEAVING:
            {
                UPnPDeviceInfo info = (UPnPDeviceInfo) msg.obj;
                for (int i = 0; i < N; i++)
                {
                    mCallbackList.get(i).mediaRendererDeviceLeaving(info);
                }
                break;
            }
            // AVT and RCS updates both come from the listener's avtDeviceUpdate, split there by
            // deviceSubCode.
            case NOTIFY_AVT_DEVICE_UPDATE:            	
            	for (int i = 0; i < N; i++)
                {
                    mCallbackList.get(i).avtDeviceUpdate(
                            (UPnPEventInfo) msg.obj);
                }
            	break;            	
            case NOTIFY_RCS_DEVICE_UPDATE:            	
            	for (int i = 0; i < N; i++)
                {
                    mCallbackList.get(i).rcsDeviceUpdate(
                            (UPnPEventInfo) msg.obj);
                }
            	break;
            // System and container updates both come from the listener's cdsDeviceUpdate, split
            // there by deviceSubCode.
            case NOTIFY_CDS_SYSYTEM_UPDATE:
            	for (int i = 0; i < N; i++)
                {
                    mCallbackList.get(i).cdsSystemUpdate(
                            (UPnPEventInfo) msg.obj);
                }
            	break;
            case NOTIFY_CDS_CONTAINER_UPDATE:
            	for (int i = 0; i < N; i++)
                {
                    mCallbackList.get(i).cdsContainerUpdate(
                            (UPnPEventInfo) msg.obj);
                }
            	break;
            default:
                break;
            }
        }
    };

    /**
     * Single listener receiving the control point events of all devices.
     */
    private final IUPnPControlPointEvents mControlPointEvents = new IUPnPControlPointEvents()
    {

        // Registered with the control point in startControlPoint and removed in stopControlPoint.
        // Its methods run on the control point's threads and only post messages, so callbacks
        // never run on those threads.
        @Override
        public void mediaServerDeviceLeaving(UPnPDeviceInfo info)
        {
        	Alog.i(TAG, "UPnPControlPointBinder",
                    "mediaServerDeviceLeaving");
        	
        	Message msg = Message.obtain();
            msg.what = NOTIFY_SERVER_LEAVING;
            msg.obj = info;
            mCallbackHandler.sendMessage(msg);
        }

        @Override
        public void mediaServerDeviceArriving(UPnPDeviceInfo info)
        {
        	Alog.i(TAG, "UPnPControlPointBinder",
                    "mediaServerDeviceArriving");
        	
        	// downloadDeviceIcon runs on the event thread before the arrival is posted, and does
        	// nothing for a device the icon manager already knows.
        	downloadDeviceIcon(info.getUdn());
            Message msg = Message.obtain();
            msg.what = NOTIFY_SERVER_ARRIVING;
            msg.obj = info;
            mCallbackHandler.sendMessage(msg);
        }

        @Override
        public void mediaRendererDeviceLeaving(UPnPDeviceInfo info)
        {
        	Alog.i(TAG, "UPnPControlPointBinder",
                    "mediaRendererDeviceLeaving");
        	
            Message msg = Message.obtain();
            msg.what = NOTIFY_RENDERER_LEAVING;
            msg.obj = info;
            mCallbackHandler.sendMessage(msg);
        }

        @Override
        public void mediaRendererDeviceArriving(final UPnPDeviceInfo info)
        {
        	Alog.i(TAG, "UPnPControlPointBinder",
                    "mediaRendererDeviceArriving");
        	
            downloadDeviceIcon(info.getUdn());
            
            // The arrival is not posted from the event thread. The worker waits 500 ms, asks the
            // control point for the renderer's protocol info, and only then posts
            // NOTIFY_RENDERER_ARRIVING, so a renderer can reach clients later than other arrivals
            // sent around the same time.
            Thread FetchRendererProtocolInfo = new Thread(TAG + "_1")
            {
                @Override
                public void run()
                {
                    Alog.e(TAG, "UPnPControlPointBinder",
                            "fetching MR protocol info");

                    try
                    {
                        // If the sleep is interrupted, the stack trace is printed and the protocol
                        // info query goes ahead at once.
                        Thread.sleep(500);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    // stopControlPoint may set the field to null while the worker sleeps; in that
                    // case nothing is posted and clients never hear of this arrival.
                    UPnPControlPoint controlPoint = mControlPoint;
                    if (controlPoint != null)
                    {
                        String protocolInfo = controlPoint
                        
                                .getProtocolInfo(info.getUdn());
                        Alog.i(TAG,"UPnPControlPointBinder",
                                "mediaRendererDeviceArriving, protocol info is: "
                                        + protocolInfo);

                        // A fresh object receives the fields copied below plus the protocol info;
                        // any field of info not copied here is missing from what clients receive.
                        UPnPDeviceInfo infoWithProtocol = new UPnPDeviceInfo();
                        if (infoWithProtocol != null)
                        {
                            infoWithProtocol.setUdn(info.getUdn());
                            infoWithProtocol.setFriendlyName(info
                                    .getFriendlyName());
                            infoWithProtocol.setextPresentationUrlLarge(info
                                    .getextPresentationUrlLarge());
                            infoWithProtocol.setIpaddress(info.getIpaddress());
                            infoWithProtocol.setModelDescription(info
                                    .getModelDescription());
                            infoWithProtocol
                                    .setModelName(info.getModelName());
                            infoWithProtocol.setPresentationUrl(info
                                    .getPresentationUrl());
                            infoWithProtocol.setWofDeviceID(info
                                    .getWofDeviceID());
                            infoWithProtocol.setWofMethodType(info
                                    .getWofMethodType());
                            infoWithProtocol.setProtocolInfo(protocolInfo);
                            Alog.i(TAG, "UPnPControlPointBinder",
                                    "mediaRendererDeviceArriving, ready");

                            Message msg = Message.obtain();
                            msg.what = NOTIFY_RENDERER_ARRIVING;
                            msg.obj = infoWithProtocol;
                            mCallbackHandler.sendMessage(msg);
                        }
                    }
                }
            };

            FetchRendererProtocolInfo.start();
        }

        @Override
        public void deviceLeaving(UPnPDeviceInfo info)
        {
        	Alog.i(TAG, "UPnPControlPointBinder",
                    "deviceLeaving");
        	
            Message msg = Message.obtain();
            msg.what = NOTIFY_DEVICE_LEAVING;
            msg.obj = info;
            mCallbackHandler.sendMessage(msg);
        }

        @Override
        public void deviceArriving(UPnPDeviceInfo info)
        {
        	Alog.i(TAG, "UPnPControlPointBinder",
                    "deviceArriving");
        	
            Message msg = Message.obtain();
            msg.what = NOTIFY_DEVICE_ARRIVING;
            msg.obj = info;
            mCallbackHandler.sendMessage(msg);
        }

        @Override
        public void avtDeviceUpdate(UPnPEventInfo info)
        {
            // The message is built before the subcode test, and msg.what is set only for subcode 0
            // (AVT) or 1 (RCS).
            Message msg = Message.obtain();
            if(info.deviceSubCode == 0){
            	Alog.i(TAG, "UPnPControlPointBinder",
                        "avtDeviceUpdate");
            	msg.what = NOTIFY_AVT_DEVICE_UPDATE;                
            }
            else if(info.deviceSubCode == 1){
            	Alog.i(TAG, "UPnPControlPointBinder",
                        "rcsDeviceUpdate");
            	msg.what = NOTIFY_RCS_DEVICE_UPDATE;                
            }
            msg.obj = info;
            mCallbackHandler.sendMessage(msg);
        }

        @Override
        public void cdsDeviceUpdate(UPnPEventInfo info)
        {
        	Alog.i(TAG, "UPnPControlPointBinder",
                    "cdsDeviceUpdate");
        	// Subcode 0 becomes a system update and subcode 1 a container update; for subcode 1
        	// the container update IDs are logged as well.
        	Message msg = Message.obtain();
            if(info.deviceSubCode == 0){  
    	        msg.what = NOTIFY_CDS_SYSYTEM_UPDATE;                
            }
            else if(info.deviceSubCode == 1){
            	msg.what = NOTIFY_CDS_CONTAINER_UPDATE;   
            	Alog.i(TAG, "UPnPControlPointBinder",
                        "cdsDeviceUpdate: " + info.getStringValue(UPnPEventInfo.UPnP_EVENT_INFO_CONTAINER_UPDATE_IDS));
            }
            msg.obj = info;
            mCallbackHandler.sendMessage(msg);
        }

    };

    /**
     * Package-private, so only code in this package creates the binder. The field initialiser
     * creates mCallbackHandler during construction, and a no-argument Handler needs a Looper on
     * the calling thread. Construction starts the control point at once.
     */
    UPnPControlPointBinder(UPnPControlPoint controlPointInstance,
            String ipAddress, DeviceIconManager iconMng, UPnPInit uPnPInit)
    {
        Alog.e(Alog.APP_TAG, "ControlPointBinder", "onCreate");

        this.mControlPoint = controlPointInstance;
        this.mIpAddress = ipAddress;
        this.mDeviceIconManager = iconMng;
        this.m_UPnPInit = uPnPInit;

        startControlPoint();

        // Opens the gate so the search triggered by the discovery timer can start.
        mSearchAllDevicesAsyncDone = true;
    }

    /**
     * Does work only when a control point is set and running. The listener is removed first so no
     * new events get posted during teardown. Icon downloads are stopped, the control point is
     * stopped and the stack is deinitialised, and only then is the disabled notice posted. Both
     * mControlPoint and mDeviceIconManager end up null.
     */
    private void stopControlPoint()
    {
        if (mControlPoint != null && mIsControlPointRunning)
        {

            Alog.i(Alog.APP_TAG, "CP", "DLNA: stopping CP");

            mControlPoint.removeUPnPEventListener();
            mDeviceIconManager.stopDownloadTasks();
            mDeviceIconManager = null;
            mControlPoint.stopCP();
            m_UPnPInit.Deinit();
            mIsControlPointRunning = false;
            mControlPoint = null;

            // Posted rather than called directly, so serviceDisabled reaches callbacks on the
            // Handler's thread.
            mCallbackHandler.sendEmptyMessage(NOTIFY_UPNP_DISABLED);
        }
    }

    public void shutdown()
    {
        Alog.i(Alog.APP_TAG, "CP", "DLNA: CP Binder shutdown shutdown");
        stopControlPoint();
    }

    /**
     * Returns true at once if the stack is already initialised. Otherwise it calls Init with the
     * stored address and 0 only when the address is neither null nor empty. For example, a null
     * address with an uninitialised stack returns false, and startControlPoint then leaves the
     * control point stopped.
     */
    private boolean initializeUPnP()
    {
        boolean res = false;

        res = m_UPnPInit.isInitialized();

        if (mIpAddress != null && !res)
        {
            if (!mIpAddress.equals(""))
            {
                res = m_UPnPInit.Init(mIpAddress, 0);
            }
        }
        return res;
    }

    /**
     * Deinit runs on a separate thread so the caller is not blocked; the disabled notice is posted
     * only after Deinit returns.
     */
    private void deInitializeUPnPAsync()
    {
        Thread deInitializeUPnPThread = new Thread(TAG + "_2")
        {
            public void run()
            {
                m_UPnPInit.Deinit();
                mCallbackHandler.sendEmptyMessage(NOTIFY_UPNP_DISABLED);
            }
        };

        deInitializeUPnPThread.start();
    }

    /**
     * Uses a one-shot Timer: the task runs once on the Timer's thread 3000 ms after the call and
     * then starts the asynchronous search.
     */
    public void discoverDevices()
    {
        Alog.e(TAG, "UPnPControlPointBinder", "DLNA: discoverDevices");

        final Timer timer = new Timer();

        timer.schedule(new TimerTask()
        {
            public void run()
            {
                if (mSearchAllDevicesCount < 3)
                {
                    SearchAllDevicesAsync();
                    mSearchAllDevicesCount++;
                    mSearchAllDevicesCount = 0;
                    // Cancelling ends the Timer's background thread once the single run is done.
                    timer.cancel();
                }
            }
        }, 3000);
    }

    /**
     * Synchronized on the binder, so the test and the clearing of the gate flag cannot interleave
     * between callers. As a result, at most one search thread started here is active at a time.
     */
    private synchronized void SearchAllDevicesAsync()
    {
        Alog.e(Alog.APP_TAG, "CP", "DLNA: in SearchAllDevicesAsync = "
                + mSearchAllDevicesAsyncDone);
        if (mSearchAllDevicesAsyncDone)
        {
            Alog.e(TAG, "UPnPControlPointBinder",
                    "DLNA: Starting a new UPnP device search ");
            mSearchAllDevicesAsyncDone = false;

            Thread SearchUPnPDevicesThread = new Thread(TAG + "_3")
            {
                @Override
                public void run()
                {
                    Alog.e(TAG, "UPnPControlPointBinder",
                            "DLNA: Searching...");
                    UPnPControlPoint controlPoint = mControlPoint;
                    if (controlPoint != null)
                    {
                        // searchAllDevices is called on the worker thread, and ListDevices then
                        // requests icons for every device known at that point.
                        controlPoint.searchAllDevices();
                        ListDevices();
                    }
                    // Reset even when the control point was null, so later searches can start.
                    mSearchAllDevicesAsyncDone = true;
                }
            };

            SearchUPnPDevicesThread.start();
        }
    }

    /**
     * Returns 0 when devices are found and -1 when the list is null or empty. For each device
     * found it goes through downloadDeviceIcon, which skips devices whose icons are already known.
     */
    private synchronized int ListDevices()
    {
        int result = 0;
        UPnPDeviceInfo devicesList[] = null;

        Alog.i(TAG, "UPnPControlPointBinder",
                "Checking for all available devices on the network");
        if (mControlPoint != null)
        {
            devicesList = mControlPoint.getDeviceList();
        }
        if (devicesList == null || devicesList.length == 0)
        {
            result = -1;
        }
        else
        {
            for (UPnPDeviceInfo element : devicesList)
            {
                downloadDeviceIcon(element.getUdn());
            }
        }
        return result;
    }

    /**
     * Skips the request when the control point or the icon manager is gone, which is the state
     * after stopControlPoint, or when the manager already knows the UDN. Otherwise it fetches the
     * device's icon list and passes it to the manager.
     */
    private void downloadDeviceIcon(String udn)
    {
    	Alog.i(TAG, "UPnPControlPointBinder",
                "Retrieving icon for device: " + udn);
    	
        if (mControlPoint != null && mDeviceIconManager != null
                && !mDeviceIconManager.isDeviceKnown(udn))
        {           
        	UPnPIcon[] icons = mControlPoint.getIconList(udn);
            mDeviceIconManager.downloadIcons(udn, icons);
        }
    }

    /**
     * Does work only while not running. The stack must initialise and startCP must succeed; only
     * then is the listener registered, discovery scheduled and the running flag set. On any
     * failure the flag stays false, so a later call can try again.
     */
    private void startControlPoint()
    {
        if (!mIsControlPointRunning)
        {
            Alog.i(TAG, "UPnPControlPointBinder",
                    "startControlPoint");

            boolean res = initializeUPnP();
            if (res && mControlPoint != null)
            {
                if (mControlPoint.startCP(null))
                {
                    Alog.i(TAG,"UPnPControlPointBinder",
                            "control point started");

                    // The listener is registered before the delayed search is scheduled, so
                    // arrivals found by that search reach the listener.
                    mControlPoint.addUPnPEventListener(mControlPointEvents);
                    discoverDevices();
                    mIsControlPointRunning = true;
                    Alog.e(TAG, "UPnPControlPointBinder",
                            "Could not start ControlPoint.");
                }
                else
                {
                	Alog.e(TAG, "UPnPControlPointBinder",
                            "Could not start ControlPoint.");
                }
            }
        }
    }

    
    // Get all devices
    
    public UPnPDeviceInfo[] getAllRenderers() throws RemoteException
    {
        // Uses the control point's renderer list that includes protocol info, not a plain device
        // list.
        return mControlPoint.getRendererListWithProtocolInfo();
    }

    public UPnPDeviceInfo[] getAllServers() throws RemoteException
    {
        return mControlPoint.getMediaServerList();
    }

    public UPnPDeviceInfo[] getAllDevices() throws RemoteException
    {
        return mControlPoint.getDeviceList();
    }
    
    /**
     * Scans every service known to the control point and keeps those whose UDN equals the
     * argument. For example, two services on device A and one on device B give a two-element array
     * for A; an unknown UDN gives an empty array, never null.
     */
    public UPnPServiceInfo[] getServiceInfo(String udn) throws RemoteException
    {
    	List<UPnPServiceInfo> list = new ArrayList<UPnPServiceInfo>();
    	for (UPnPServiceInfo info : mControlPoint.getServicesList()) {
    		if (info.getUdn().equals(udn)) {
    			list.add(info);
    		}
    	}
    	
    	return list.toArray(new UPnPServiceInfo[list.size()]);
    }

    /**
     * Prefers the large icon and falls back to the small one; returns null when the manager has
     * neither.
     */
    public Bitmap getDeviceIcon(String udn) throws RemoteException
    {
        Bitmap bmp = mDeviceIconManager.getLargeIcon(udn);
        if (bmp == null)
        {
            bmp = mDeviceIconManager.getSmallIcon(udn);
        }
        return bmp;
    }

    public int setURL(String rUdn, String URL) throws RemoteException
    {
        Alog.i(TAG, "UPnPControlPointBinder", "Setting URL (" + URL
                + ") to UDN (" + rUdn + ")");
        // Passes an empty string as the third argument of the control point's three-argument
        // setUrl.
        return mControlPoint.setUrl(rUdn, URL, "");
    }

    public int setUrl2(String Udn, int InstanceID, String CurrentURI,
            UPnPAVObject object) throws RemoteException
    {
        Alog.i(TAG, "UPnPControlPointBinder", "Setting URL (" + CurrentURI
                + ") to UDN (" + Udn + ")");
        return mControlPoint.setUrl(Udn, InstanceID, CurrentURI, object);
    }

    public int seekByTime(String rUdn, int progress) throws RemoteException
    {
        Alog.i(TAG, "UPnPControlPointBinder", "Setting progress (" + progress
                + ") to UDN (" + rUdn + ")");
        // The progress value goes to the control point unchanged, and its result code is logged
        // and returned.
        int res = mControlPoint.seekByTime(rUdn, progress);
        Alog.i(TAG, "UPnPControlPointBinder", "Setting progress returned " + res);
        return res;
    }

    public int seek(String Udn, String seekMode, int time)
            throws RemoteException
    {
        Alog.i(TAG, "UPnPControlPointBinder", "Setting progress (" + time
                + ") to UDN (" + Udn + ") with seekmode (" + seekMode + ")");

        // Passes the seek mode and time through unchanged; getSeekMode supplies the mode string
        // the control point reports for the device.
        int res = mControlPoint.seek(Udn, seekMode, time);
        Alog.i(TAG, "UPnPControlPointBinder", "Setting progress returned "
                + res);
        return res;
    }

    public String getSeekMode(String Udn)
    {
        return mControlPoint.getSeekMode(Udn);
    }

    /**
     * Takes element 2 of the position info, splits it on colons, and returns 0 when there are
     * fewer than three parts. Hours, minutes and whole seconds are then combined, and any
     * fractional part after a dot is dropped. For example, "1:02:03.500" gives 3600 + 120 + 3 =
     * 3723 seconds.
     */
    public long getProgress(String rUdn) throws RemoteException
    {
        /*
         * We expect a format h:mm:ss
         */
        String times[] = mControlPoint.getPositionInfo(rUdn)[2].split(":");
        if (times.length < 3)
        {
            return 0;
        }

        int hour = Integer.valueOf(times[0]);
        int min = Integer.valueOf(times[1]);
        int sec = Integer.valueOf(times[2].split("\\.")[0]);

        return (hour * 3600) + (min * 60) + (sec);
    }

    /**
     * Parses element 2 of the media info in the same way as getProgress. For example, "0:45:10"
     * gives 0 + 2700 + 10 = 2710 seconds, and a value without two colons gives 0.
     */
    public long getDuration(String rUdn) throws RemoteException
    {
        /*
         * We expect a format h:mm:ss
         */
        String times[] = mControlPoint.getMediaInfo(rUdn)[2].split(":");
        if (times.length < 3)
        {
            return 0;
        }

        int hour = Integer.valueOf(times[0]);
        int min = Integer.valueOf(times[1]);
        int sec = Integer.valueOf(times[2].split("\\.")[0]);

        long res = ((hour * 3600) + (min * 60) + (sec));

        Alog.e(TAG, "UPnPControlPointBinder", "DLNA: Seek hour test: "
                + hour + " - min: " + min + " - sec: " + sec + " - res: " + res);

        return res;
    }

    public String getURL(String Udn) throws RemoteException
    {
        // Returns element 1 of the same media info array used by getDuration.
        return mControlPoint.getMediaInfo(Udn)[1];
    }

    public String[] getMediaInfo(String Udn) throws RemoteException
    {
        return mControlPoint.getMediaInfo(Udn);
    }

    public UPnPAVObject getAVObject(String Udn) throws RemoteException
    {
        return mControlPoint.getAVObject(Udn);
    }

    public int play(String Udn) throws RemoteException
    {
        Alog.i(TAG, "UPnPControlPointBinder", "Set playing state (Play)"
                + " on UDN: " + Udn);
        int res = mControlPoint.play(Udn);
        Alog.i(TAG, "UPnPControlPointBinder", "Set playing state (Play) returned: "
                + res);
        return res;
    }

    public int pause(String Udn) throws RemoteException
    {
        Alog.i(TAG, "UPnPControlPointBinder", "Set playing state (Pause)"
                + " on UDN: " + Udn);
        int res = mControlPoint.pause(Udn);
        Alog.i(TAG,"UPnPControlPointBinder",
                "Set playing state (Pause) returned: " + res);
        return res;
    }

    public int stop(String Udn) throws RemoteException
    {
        Alog.i(TAG, "UPnPControlPointBinder", "Set playing state (Stop)"
                + " on UDN: " + Udn);
        int res = mControlPoint.stop(Udn);
        Alog.i(TAG, "UPnPControlPointBinder", "Set playing state (Stop) returned: "
                + res);
        return res;
    }

    public boolean searchAllDevices() throws RemoteException
    {
        // Runs the search on the caller's thread and returns its result directly. Unlike
        // SearchAllDevicesAsync, it does not request icons afterwards.
        return mControlPoint.searchAllDevices();
    }

    
    public void getRemoteURL() throws RemoteException
    {
        mControlPoint.getRemoteUIUrl("");
    }

    public boolean isLocalDMS(String UDN) throws RemoteException
    {
        // Maps the control point's integer result to a boolean: only 0 gives true, and any other
        // value gives false.
        int value = mControlPoint.isLocalDMS(UDN);
        if (value == 0)
        {
            return true;
        }

        return false;
    }

    public int next(String Udn) throws RemoteException
    {
        return mControlPoint.next(Udn);
    }

    public int previous(String Udn) throws RemoteException
    {
        return mControlPoint.previous(Udn);
    }

    public int setVolume(String Udn, int desired) throws RemoteException
    {
        return mControlPoint.setVolume(Udn, desired);
    }

    public int getVolume(String Udn) throws RemoteException
    {
        return mControlPoint.getVolume(Udn);
    }

    public boolean getMute(String Udn) throws RemoteException
    {
        return mControlPoint.getMute(Udn);
    }

    public int setMute(String Udn, boolean desired) throws RemoteException
    {
        return mControlPoint.setMute(Udn, desired);
    }

    public String[] getPositionInfo(String Udn) throws RemoteException
    {
        Alog.i(TAG, "UPnPControlPointBinder", "getPositionInfo on UDN: " + Udn);
        String result[] = mControlPoint.getPositionInfo(Udn);
        Alog.i(TAG,"UPnPControlPointBinder", "getPositionInfo returned");
        return result;
    }

    public String[] pollRenderer(String Udn) throws RemoteException
    {
        return mControlPoint.pollRenderer(Udn);
    }

    public int setUrl(String Udn, UPnPAVObject metaData) throws RemoteException
    {
        Alog.i(TAG, "UPnPControlPointBinder", "Set url on UDN: " + Udn);
        int res = mControlPoint.setUrl(Udn, metaData);
        Alog.i(TAG, "UPnPControlPointBinder", "Set url returned: " + res);
        return res;
    }

    public String playText(String Udn, String Text, String Language)
            throws RemoteException
    {
        return mControlPoint.playText(Udn, Text, Language);
    }

    public String playTimedText(String Udn, String Text, String Language,
            String DisplayDuration, String OffsetDuration)
            throws RemoteException
    {
        return mControlPoint.playTimedText(Udn, Text, Language, DisplayDuration,
                OffsetDuration);
    }

    public String getPlayTextQueueIDs(String Udn) throws RemoteException
    {
        return mControlPoint.getPlayTextQueueIDs(Udn);
    }

    public String getTimedTextQueueIDs(String Udn) throws RemoteException
    {
        return mControlPoint.getTimedTextQueueIDs(Udn);
    }

    public int deletePlayText(String Udn, String Language, String TextID)
            throws RemoteException
    {
        return mControlPoint.deletePlayText(Udn, Language, TextID);
    }

    public int deleteTimedText(String Udn, String Language, String TextID)
            throws RemoteException
    {
        return mControlPoint.deleteTimedText(Udn, Language, TextID);
    }
    
    public int setTransform(String Udn, UPnPTransformSetting TransformSetting)
            throws RemoteException
    {
        return mControlPoint.setTransform(Udn, TransformSetting);
    }
    
    public UPnPTransform[] getAllowedTransforms(String Udn)
            throws RemoteException
    {
        return mControlPoint.getAllowedTransforms(Udn);
    }

    // ContentDirectory service
    public UPnPAVObject[] browse(String Udn, String ObjectID, int BrowseFlag,
            String Filter, int StartingIndex, int RequestedCount,
            String SortCriteria) throws RemoteException
    {
        // Paging arguments StartingIndex and RequestedCount, like the filter and sort strings,
        // pass through unchanged.
        return mControlPoint.browse(Udn, ObjectID, BrowseFlag, Filter,
                StartingIndex, RequestedCount, SortCriteria);
    }

    public UPnPAVObject[] browseByLetter(String Udn, String ObjectID,
            int BrowseFlag, String Filter, String StartingLetter,
            int RequestedCount, String SortCriteria) throws RemoteException
    {
        // Same as browse, except that the page start is given by a starting letter instead of an
        // index.
        return mControlPoint.browseByLetter(Udn, ObjectID, BrowseFlag, Filter,
                StartingLetter, RequestedCount, SortCriteria);
    }

    public UPnPAVObject[] search(String Udn, String ContainerID,
            String Filter, String SearchCriteria, int StartingIndex,
            int RequestedCount, String SortCriteria) throws RemoteException
    {
        return mControlPoint.search(Udn, ContainerID, Filter, SearchCriteria,
                StartingIndex, RequestedCount, SortCriteria);
    }

    public String getSearchCapabilities(String Udn) throws RemoteException
    {
        return mControlPoint.getSearchCapabilities(Udn);
    }

    public String getSortCapabilities(String Udn) throws RemoteException
    {
        return mControlPoint.getSortCapabilities(Udn);
    }

    public UPnPFeature[] getFeatureList(String Udn) throws RemoteException
    {
        return mControlPoint.getFeatureList(Udn);
    }

    public String getExtendedPresentationURL(String Udn, String SourceType)
            throws RemoteException
    {
        return mControlPoint.getExtendedPresentationURL(Udn, SourceType);
    }

    public boolean supportsExtendedPresentationURL(String Udn)
            throws RemoteException
    {
        return mControlPoint.supportsExtendedPresentationURL(Udn);
    }

    public int setHotelSecretCode(String udn, String secretCode)
            throws RemoteException
    {
        return mControlPoint.setHotelSecretCode(udn, secretCode);
    }

    public String getProtocolInfo(String renderer) throws RemoteException
    {
        return mControlPoint.getProtocolInfo(renderer);
    }

    public String[] getTransportInfo(String Udn, int instanceID)
            throws RemoteException
    {
        return mControlPoint.getTransportInfo(Udn, instanceID);
    }

    public String[] getDeviceCapabilities(String Udn) throws RemoteException
    {
        return mControlPoint.getDeviceCapabilities(Udn);
    }

    public String[] getTransportSettings(String Udn, int instanceID)
            throws RemoteException
    {
        return mControlPoint.getTransportSettings(Udn, instanceID);
    }

    public int getSystemUpdateID(String Udn) throws RemoteException
    {
        return mControlPoint.getSystemUpdateID(Udn);
    }

    public String getServiceResetToken(String Udn) throws RemoteException
    {
        return mControlPoint.getServiceResetToken(Udn);
    }

    public int deleteResource(String Udn, String ResourceURI)
            throws RemoteException
    {
        return mControlPoint.deleteResource(Udn, ResourceURI);
    }

    public int destroyObject(String Udn, String ObjectID) throws RemoteException
    {
        return mControlPoint.destroyObject(Udn, ObjectID);
    }

    public String x_GetDLNAUploadProfiles(String Udn, String ProfilesCSV)
            throws RemoteException
    {
        return mControlPoint.x_GetDLNAUploadProfiles(Udn, ProfilesCSV);
    }

    public int importResource(String Udn, String SourceURI,
            String DestinationURI) throws RemoteException
    {
        return mControlPoint.importResource(Udn, SourceURI, DestinationURI);
    }

    public int stopTransferResource(String Udn, int TransferID)
            throws RemoteException
    {
        return mControlPoint.stopTransferResource(Udn, TransferID);
    }

    public String[] getTransferProgress(String Udn, int TransferID)
            throws RemoteException
    {
        return mControlPoint.getTransferProgress(Udn, TransferID);
    }

    public String MIMETypeToExt(String mime) throws RemoteException
    {
        return mControlPoint.mimetypeToExt(mime);
    }

    /**
     * Adds the callback to the end of the list; adding the same callback twice means it is
     * notified twice. The enabled notice goes to every registered callback, not only the new one,
     * so earlier callbacks receive serviceEnabled again.
     */
    public void registerControlPointCallback(
            IUPnPControlPointCallbacks callback)
    {
        Alog.i(TAG, "UPnPControlPointBinder",
                "registerControlPointCallback");
        mCallbackList.add(callback);

        if (mIsControlPointRunning)
        {
            mCallbackHandler.sendEmptyMessage(NOTIFY_UPNP_ENABLED);
        }
    }

    public void unregisterControlPointCallback(
            IUPnPControlPointCallbacks callback)
    {
        Alog.i(TAG, "UPnPControlPointBinder",
                "unregisterControlPointCallback");
        // ArrayList.remove removes the first equal entry only, so a callback added twice needs two
        // calls. Removal affects messages handled after this point.
        mCallbackList.remove(callback);
    }

    public int getTransportState(String Udn) throws RemoteException
    {
        return mControlPoint.getTransportState(Udn);
    }

    /*************************
     * Devices management
     *************************/
    public int prepareToRemoveAndScan() throws RemoteException
    {
        Alog.i(TAG, "UPnPControlPointBinder",
                "prepareToRemoveAndScan");
        // Returns the control point's result code unchanged; the reset and rescan themselves are
        // carried out by the control point.
        return mControlPoint.prepareToRemoveAndScan();
    }

    public int removeAllDevicesAndRescan(int searchIntervalSecs) throws RemoteException
    {
        Alog.i(TAG, "UPnPControlPointBinder",
                "removeAllDevicesAndRescan");
        // The interval in seconds is passed through unchanged.
        return mControlPoint.removeAllDevicesAndRescan(searchIntervalSecs);
    }

    /*************************
     * Search management
     *************************/
    public int searchDevice(String UDN) throws RemoteException
    {
        return mControlPoint.searchDevice(UDN);
    }
    
    /*************************
     * Subscriptions management
     ************************/
	public boolean isSubscribed(String Udn)
	{
		// Subscription state is kept by the control point; these three methods forward the UDN
		// without checking that the control point is still set.
		return mControlPoint.isSubscribed(Udn);
	}
	
	public void subscribe(String Udn)
	{
		mControlPoint.subscribe(Udn);
	}
	
	public void unSubscribe(String Udn)
	{
		mControlPoint.unSubscribe(Udn);
	}
}
