/*
 * A screen for browsing media servers and sending their content to a chosen renderer for playback.
 * It keeps one selected server id and one selected renderer id, picked from two collapsible device
 * lists, and saves the choices in shared preferences. Browsing runs in AsyncTasks that call the
 * ContentProviderService in the background and report back by posting MessagePumpEngine messages.
 * handleMessage then rebinds or refreshes the list and grid adapters and starts background
 * thumbnail loading. Both adapters read items straight from the content provider and start a page
 * load when they meet a slot that is not loaded yet. The message handler is registered in onResume
 * and removed in onPause.
 */
package philips.myremote.simplyshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.philips.upnp.UPnPAVObject;
import com.philips.upnp.UPnPEventInfo;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import philips.myremote.MRApplication;
import philips.myremote.apphome.LandscapeSplitViewController;
import philips.myremote.base.BaseFragment;
import philips.myremote.base.BaseViewController;
import philips.myremote.services.ContentProviderService;
import philips.myremote.services.HotelTVService;
import philips.myremote.services.MRADevice;
import philips.myremote.services.PlaybackControllerService;
import philips.myremote.services.PlaybackControllerService.mediaPushState;
import philips.myremote.services.ServiceCapability;
import philips.myremote.simplyshare.ContentViewController.ContentViewControllerListener.ContentType;
import philips.myremote.utils.DialogID;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.MessagePumpEngine.MessageID;
import philips.myremote.utils.TLog;
import philips.oneremote.R;

/**
 * The fragment is its own item-click, click and touch listener. As an InvalidateCache it also
 * receives the server system and container update events that handleMessage forwards to it.
 */
public class ContentViewController extends BaseFragment implements OnItemClickListener, OnClickListener, OnTouchListener ,InvalidateCache
{
    /**
     * Static grid adapter. setContentViewLayoutType and initContentProvider replace it, and
     * notifications always go to the newest instance.
     */
    private static ImageContentAdapter mUPnPAVObject_ImageAdapter;
    /**
     * Written by the image thread in loadBitmap for each item it loads, so it holds the helper of
     * the last item handled.
     */
    private static BitmapFunctionality mBitmapFunc;
    private static ContentProviderService bitmapProvider;
    /**
     * Application context, set in onActivityCreated. downloadBitmap passes it to loadBitmap, where
     * the thumbnail threads build their bitmap helpers from it.
     */
    private static Context context;
    /**
     * Item count of the current list, read by each thumbnail thread before its loop starts.
     */
    private static int totalCount;
    static final String BUCKET_NAME = "bucketName";
    static final String CURRENT_SLIDE = "current_slide";
    /**
     * Level value that getCurrentLevel reports for the server root. setContentLayout starts a root
     * browse for it instead of switching to the folder view.
     */
    private static final int ROOT_LEVEL = 0;
    /**
     * Adapter type codes for DevicesAdapter. They choose the row layout and whether DMR or DMS ids
     * are compared. Their values overlap with the view codes below, so each set is only compared
     * inside its own methods.
     */
    private static final int DEVICE_ADAPTER_RENDERER = 0;
    private static final int DEVICE_ADAPTER_SERVER = 1;
    private static final int TEXT_VISIBLE = 2;
    private static final int IMAGE_VISIBLE = 3;
    /**
     * FOLDER_VIEW and ROOT_VIEW are read by setFolderViewVisibility and setContentListLayout. LIST
     * and GRID are read by setContentViewLayoutType.
     */
    private static final int FOLDER_VIEW = 4;
    private static final int ROOT_VIEW = 5;
    private static final int LIST = 6;
    private static final int GRID = 7;
    private static final int DEVICE_ADAPTER_FILTER_RENDERER = 8;
    /**
     * Static reference to the newest instance, reassigned in onCreateView and each time loadBitmap
     * starts a thread.
     */
    public static ContentViewController ctx;

    public static ContentViewController newInstance()
    {
        // Factory used by the host. It holds no arguments and no state of its own.
        TLog.i(LOG, "ContentViewController newInstance");
        return new ContentViewController();
    }

    /**
     * Message IDs this fragment subscribes to. They are added in onResume and removed in onPause,
     * so messages posted while paused never reach handleMessage. DM_DEVICE_REMOVED has no case in
     * handleMessage and is passed on to the base class.
     */
    private final static MessageID[] m_myMessages =
    { 
      MessageID.DM_CAPABILITY_ADDED_DMR,
      MessageID.DM_CAPABILITY_ADDED_DMS,
      MessageID.DM_CAPABILITY_LOST_DMS,
      MessageID.DM_CAPABILITY_LOST_DMR,
      MessageID.DM_DEVICE_REMOVED,
      MessageID.PCS_TRACK_CHANGED,
      MessageID.TS_LOCAL_SERVER_SCANNING_COMPLETED,
      MessageID.CPS_BROWSE_ROOT_COMPLETED,
      MessageID.CPS_BROWSE_DOWN_COMPLETED,
      MessageID.CP_INTERNAL_SYSTEM_UPDATE,
      MessageID.LOADBITMAP_CALLBACK,
      MessageID.CPS_BROWSE_MORE_COMPLETED,
      MessageID.CPS_SYSTEM_UPDATE,
      MessageID.CPS_CONTAINER_UPDATE,
      MessageID.CURRENT_ITEM_INDEX_CHANGED,
      MessageID.PCS_DEVICE_UPDATE };

    private static final String LOG = ContentViewController.class.getSimpleName();

    /**
     * Ordinals are compared with the integer object types from the provider and
     * UPnP_AV_OBJECT_TYPE, so the order of the constants must match those integers. For example,
     * IMAGEITEM is ordinal 4. ContentAdapter also uses the constant count, 8, as its number of
     * view types.
     */
    public enum ObjectType
    {
        CONTAINER, ITEM, AUDIOITEM, VIDEOITEM, IMAGEITEM, APPLITEM, EPGITEM, TEXTITEM
    }

    /**
     * Handler that only runs setLastClickedDeviceTask. It is posted with zero delay, so the task
     * runs after the current message finishes.
     */
    android.os.Handler setLastClickedDevice = new android.os.Handler();
    private ListView rendererView, serverView, ixdarioListView;
    private DevicesAdapter renderersAdapter, serversAdapter;
    private DevicesAdapter m_renderersFilterAdapter;
    private ViewGroup startView, folderView;
    private GridView ixdarioImageView;
    private ContentAdapter mUPnPAVObject_Adapter;
    private TextView mButtonConnectTV;
    private Context mContext;
    private String currentPlayer;
    ImageDataContainer imageDataContainer;
    /**
     * Sizes read from resources in onActivityCreated and zero before that. getDimension returns
     * pixels, so these hold pixel values and are used directly as animation heights.
     */
    private int SERVERS_ROW_HEIGHT_DP = 0;
    private int SERVERS_ROW_SEPARATOR_HEIGHT_DP = 0;
    private int SEARCHING_FOR_SERVERS_HEIGHT_DP = 0;
    private int RENDERERS_ROW_HEIGHT_DP = 0;
    private int SEARCHING_FOR_RENDERERS_HEIGHT_DP = 0;
    private int MAX_NUMBER_OF_RENDERERS_ON_LIST = 0;
    private int MAX_NUMBER_OF_SERVERS_ON_LIST = 0;
    /**
     * Its callback is this fragment's handleMessage. It also runs the delayed discovery check
     * posted in onResume.
     */
    protected Handler m_messageHandler = new Handler(this);
    /**
     * Runs checkPlaybackTvIsFound. It is posted 10 s after onResume and removed and cleared in
     * onPause.
     */
    private Runnable m_discoveryPopup;
    /**
     * Key of the highlighted item: the server UDN followed by the object ID. Both adapters paint
     * the row whose UDN plus ID equals it light grey.
     */
    private String m_index;
    /**
     * The selected server and renderer ids. The setters move the event subscriptions when these
     * change, while the lost-device handlers clear them directly.
     */
    private String currentDMSId = null;
    private String currentDMRId = null;
    /**
     * Decides grid or list in setContentLayout. onPause saves its ordinal under UPNP_CLASS and
     * restoreStoredValues reads it back.
     */
    private ObjectType currentFolderType;
    /**
     * Kept so the dialogs' OK buttons and onDeviceAdded can dismiss them. Both renderer dialogs
     * write into rendererDisabledDialog, so it holds the one created last.
     */
    private AlertDialog rendererDisabledDialog = null;
    private AlertDialog serverDisabledDialog = null;
    /**
     * Its isShowing state is the test onPause, onDestroyView and onBackButtonPressed use to decide
     * whether browse tasks should be cancelled.
     */
    private ProgressDialog pleaseWaitDialog = null;
    /**
     * Expansion state of the two device lists. Expanding one collapses the other first, so at most
     * one is true. setBrowsable disables content taps while either is set.
     */
    private boolean expandedDMSList = false;
    private boolean expandedDMRList = false;
	IntentFilter sdCardEventFilter = null;
	BroadcastReceiver sdCardEventReceiver = null;
    /**
     * Set by every browse task in onPreExecute and cleared by the matching completion path.
     * refreshCurrentView does nothing while it is true.
     */
    private boolean isBrowsing = false;
    /**
     * Cleared whenever loadBitmap starts a thread. Only the audio and video thread sets it back,
     * after its loop ends.
     */
    public static boolean isFinished = true;
    boolean loadingMore = false;
    /**
     * Static, so it survives recreation of the fragment. onResume compares it with
     * ControlPointManager's current id to catch updates that arrived while paused.
     */
    private static long m_systemUpdateId = 0;
    /**
     * Written by EndlessScrollListener.onScroll. mCurrentVisibleItemCount holds the first visible
     * position and mVisibleItemCount the number of visible rows.
     */
    private static int mCurrentVisibleItemCount = 0;
    private static int mVisibleItemCount = 0;
    private Runnable m_refreshlist;
    /**
     * Delay before the discovery check: 10 * 1000 = 10000 ms.
     */
    private static final int TV_RENDERER_DETECTION_DELAY_TIME = 10 * 1000;// millisecs

    private void setCurrentFolderType(int currentFolderType)
    {
        // Maps a stored or provider ordinal to ObjectType and falls back to ITEM when it is out of
        // range. For example, 4 gives IMAGEITEM, while -1 or 8 give ITEM.
        if (currentFolderType > -1 && currentFolderType < ObjectType.values().length)
        {
            this.currentFolderType = ObjectType.values()[currentFolderType];
        } 
        else
        {
            this.currentFolderType = ObjectType.ITEM;
        }
    }

    private ObjectType getCurrentFolderType()
    {
        return currentFolderType;
    }

    private String getCurrentRendererId()
    {
        return currentDMRId;
    }

    private void setCurrentDMRId(String id)
    {
        // The old renderer is unsubscribed and its playback service stopped before the id changes,
        // then the new id is subscribed. Reversing this order would stop the new renderer's
        // service.
        removeCurrentDMRListener();
        currentDMRId = id;
        setCurrentDMRListener();
        MRADevice renderer = MRApplication.getEngine().getDevice(null, null, currentDMRId, null, null);
        // Without protocol info, canPlay cannot judge items, so the info is fetched and
        // sinkCallBack redraws the list when it arrives. Otherwise the list is redrawn at once so
        // the greyed rows match the new renderer.
        if (renderer != null && renderer.getProtocolInfo() == null)
        {
            ControlPointManager.getInstance().getSinkProtocolInfo(currentDMRId, new sinkCallBack());
        } 
        else
        {
            if (contentProvider != null && mUPnPAVObject_Adapter != null)
            {
                mUPnPAVObject_Adapter.notifyDataSetChanged();
            }
        }
    }

    class sinkCallBack implements ControlPointManager.ProtocolInfoCallback
    {

        @Override
        public void call(String protocolInfo, String rendererUDN)
        {
            // Stores the info on the device looked up by UDN. The list is refreshed whether or not
            // info arrived, so rows redraw with whatever canPlay can decide now.
            if(protocolInfo != null && rendererUDN != null){
                MRADevice renderer = MRApplication.getEngine().getDevice(null, null, rendererUDN, null,null);
                if(renderer != null)
                renderer.setProtocolInfo(protocolInfo);
            }
            
            if (contentProvider != null && mUPnPAVObject_Adapter != null)
            {
                mUPnPAVObject_Adapter.notifyDataSetChanged();
            }
        }

    }

    private void removeCurrentDMRListener()
    {
        // Unsubscribes the current renderer and stops its playback service if it is running.
        // setCurrentDMRId calls this before changing the id.
        if (currentDMRId != null)
        {
            MRADevice currentDMR = MRApplication.getEngine().getDevice(null, null, currentDMRId, null, null);
            if (currentDMR != null)
            {
                ControlPointManager.getInstance().UnsubscribeToCallback(currentDMRId);
                PlaybackControllerService currentPlaybackService = (PlaybackControllerService) currentDMR
                                .getService(ServiceCapability.PLAYBACK_CONTROLLER);
                if (currentPlaybackService != null && currentPlaybackService.isRunning())
                {
                    TLog.i(LOG, "DLNA:  removeCurrentDMRListener");
                    currentPlaybackService.stopService();
                }
            }
        }
    }

    private void removeCurrentDMSListener()
    {
        // Only drops the event subscription of the current server. No service is stopped for
        // servers.
        if (currentDMSId != null)
        {
            MRADevice currentDMS = MRApplication.getEngine().getDevice(null, null, null, currentDMSId, null);
            if (currentDMS != null)
            {
	            ControlPointManager.getInstance().UnsubscribeToCallback(currentDMSId);
            }
        }
    }

    private void setCurrentDMRListener()
    {
        if (currentDMRId != null)
        {
            MRADevice currentDMR = MRApplication.getEngine().getDevice(null, null, currentDMRId, null, null);
            if (currentDMR != null){
                // Subscribes to the renderer's events and makes it ControlPointManager's current
                // renderer, then starts its playback service if needed.
                ControlPointManager.getInstance().subscribeToCallback(currentDMRId);
                ControlPointManager.getInstance().setCurrentRenderer(currentDMR.getDMRId());
                PlaybackControllerService currentPlaybackService = (PlaybackControllerService) currentDMR
                                .getService(ServiceCapability.PLAYBACK_CONTROLLER);
                if (currentPlaybackService != null)
                {
                    if (!currentPlaybackService.isRunning())
                    {
                        currentPlaybackService.startService();
                    } 
                    else
                    {
                        // When the service already runs, tablets (not IS_PHONE) reopen the
                        // playback screen for the item playing now. launchPlaybackScreen throws if
                        // its class names none of audio, video or image.
                        UPnPAVObject itemToPlay = currentPlaybackService.getNowPlayingObject();
                        if (itemToPlay != null && !MRApplication.IS_PHONE)
                        {   
                            String itemClass = itemToPlay.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_CLASS);
                            launchPlaybackScreen(itemClass, false);
                        }
                    }
                }
            }
        }
    }

    private void setCurrentDMSListener(){
        // Subscribes only when the id resolves to a known device.
        if(currentDMSId != null){
            MRADevice currentDMS = MRApplication.getEngine().getDevice(null, null, null, currentDMSId, null);
            if (currentDMS != null)
            {
                ControlPointManager.getInstance().subscribeToCallback(currentDMSId);
            }
        }
    }
    
    private void setCurrentDMSId(String id){
        // The same order as the renderer setter: unsubscribe the old id, store the new one,
        // subscribe.
        removeCurrentDMSListener();
        currentDMSId = id;
        setCurrentDMSListener();
    }
    
    /**
     * Runs 10 s after onResume. NO_PLAYBACK_TV_FOUND is shown only when no renderer is accessible but a
     * remote-control device is, and its model name contains "2k11" or "2k10" (case-insensitive).
     * At most one dialog is shown because of the break.
     */
    private void checkPlaybackTvIsFound(){
        // Counts only accessible devices of each kind.
        List<MRADevice> rendererList = MRApplication.getEngine().getAccessibleDevices(ServiceCapability.PLAYBACK_CONTROLLER);
        List<MRADevice> remoteList = MRApplication.getEngine().getAccessibleDevices(ServiceCapability.VIRTUAL_REMOTE);
        
        if(rendererList.isEmpty() && !remoteList.isEmpty()){
            for(MRADevice device : remoteList){
                if(device.getJSModelName().toLowerCase().contains("2k11") || device.getJSModelName().toLowerCase().contains("2k10")){
                    showDialog(DialogID.NO_PLAYBACK_TV_FOUND);
                    break;
                }
            }
        }  
    }
    
    /**
     * Browsing service of the selected server. It stays null until a server with CONTENT_PROVIDER
     * is chosen, and most paths check for null before using it.
     */
    private ContentProviderService contentProvider;

    private void setContentProvider(ContentProviderService contentProvider)
    {
        this.contentProvider = contentProvider;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        TLog.i(LOG, "onActivityResult");

        // Result codes are checked before request codes. A lost renderer or source therefore
        // skips the button resets for the tooltip and control requests.
        if (resultCode == BaseViewController.RESULT_LOST_RENDERER)
        {

            // Opens the renderer list so the user can pick a new one. This does nothing if the
            // list is already open or empty.
            onDMRListExpand(null);
            disableNowPlayingButton();

            TLog.i(LOG, "RESULT_LOST_RENDERER");
        } 
        else if (resultCode == BaseViewController.RESULT_LOST_SOURCE)
        {
            // Returns to the root view before opening the server list, because the folder being
            // shown belonged to the lost server.
            setFolderViewVisibility(ROOT_VIEW);
            onDMSListExpand(null);
            disableNowPlayingButton();
            TLog.i(LOG, "RESULT_LOST_SOURCE");
        } else if (requestCode == BaseViewController.TOOLTIP_REQUEST_CODE)
        {
            ImageView informationButton = (ImageView) findViewById(R.id.controls_information_button);
            if (informationButton != null){
                informationButton.setSelected(false);
            }
        } else if (requestCode == BaseViewController.CONTROL_REQUEST_CODE)
        {
            ImageView exitButton = (ImageView) findViewById(R.id.controls_exit_button);
            if (exitButton != null){
                exitButton.setSelected(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Callback for loading the content
     */
    public interface browseAsyncCallback
    {
        /**
         * Receives the integer result of contentProvider.browseDown on the UI thread.
         */
        public void call(int res);
    }

    /**
     * Loads the next page while scrolling the current content.
     */
    public class FillGalleryASyncTask extends AsyncTask<Integer, Integer, Boolean>
    {
        /**
         * When true, PLEASE_WAIT_DIALOG is shown for the whole load. Each caller in this file
         * passes true.
         */
        private boolean mShowDialog = false;

        public FillGalleryASyncTask(boolean showDialog)
        {
            mShowDialog = showDialog;
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before the background work, so refreshCurrentView sees a
            // browse in progress at once.
            isBrowsing = true;
            if (mShowDialog == true)
                showDialog(DialogID.PLEASE_WAIT_DIALOG);
        }

        @Override
        protected Boolean doInBackground(Integer... params)
        {
            Boolean res = false;
            // isLoading is cleared in onPostExecute whatever browseForMoreItems returns, so
            // onScrollStateChanged can call scrollComplete again after a failed load.
            isLoading = true;
            if (contentItem1 != null && contentProvider != null)
                res = contentProvider.browseForMoreItems(contentItem1.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_PARENT_ID), params[1], params[2]);
            return res;
        }

        @Override
        protected void onPostExecute(Boolean b)
        {
            TLog.i(LOG, "DLNA:FillGalleryASyncTask postExecute = " + b);
            if (mShowDialog == true)
                dismissDialog(DialogID.PLEASE_WAIT_DIALOG);
            isLoading = false;
            // On success CPS_BROWSE_MORE_COMPLETED is posted, and its handler refreshes the
            // adapter and clears isBrowsing. On failure isBrowsing is cleared here.
            if (b == true)
            {
                MessagePumpEngine.sendAppMessage(MessageID.CPS_BROWSE_MORE_COMPLETED);
            }
            else
            {
                isBrowsing = false;
            }
        }
    }

    /**
     * Load root directory.
     */
    public class browseToRootASyncTask extends AsyncTask<Integer, Integer, Integer>
    {
        /**
         * Whether this task shows and dismisses PLEASE_WAIT_DIALOG.
         */
        private boolean m_isShowing = false;

        public browseToRootASyncTask(Boolean showDialog)
        {
            m_isShowing = showDialog;
        }

        @Override
        protected void onPreExecute()
        {
            isBrowsing = true;
            if (m_isShowing)
                showDialog(DialogID.PLEASE_WAIT_DIALOG);
        }

        @Override
        protected Integer doInBackground(Integer... params)
        {
            if (contentProvider != null)
            {
                // Returns -1 when no provider is set, and then no message is sent.
                return contentProvider.browseToRoot();
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            if (m_isShowing)
                dismissDialog(DialogID.PLEASE_WAIT_DIALOG);
            // A result of 0 posts CPS_BROWSE_ROOT_COMPLETED, whose handler clears isBrowsing. A
            // result of -204 clears isBrowsing here and asks for the server to be checked and
            // removed. No other result sends a message.
            if (result == 0)
            {
                MessagePumpEngine.sendAppMessage(MessageID.CPS_BROWSE_ROOT_COMPLETED);
            } 
            else if (result == -204)
            {
                isBrowsing = false;
                MessagePumpEngine.sendAppMessage(MessageID.CHECK_AND_REMOVE_DEVICE, currentDMSId);
            }
        }
    }

    /**
     * Browses down into a container.
     */
    public class browseDownASyncTask extends AsyncTask<Integer, Integer, Integer>
    {
        private boolean mShowDialog = false;
        String parentID = null;
        String parentTitle = null;
        browseAsyncCallback callback = null;
        /**
         * Passed on to browseDown. User clicks send false, while refreshCurrentView sends true.
         */
        Boolean isCDS;

        public browseDownASyncTask(String parentID, String parentTitle, boolean showDialog, Boolean isCDS,
                        browseAsyncCallback callback)
        {
            mShowDialog = showDialog;
            this.parentID = parentID;
            this.parentTitle = parentTitle;
            this.isCDS = isCDS;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute()
        {
            isBrowsing = true;
            if (mShowDialog)
                showDialog(DialogID.PLEASE_WAIT_DIALOG);
        }

        @Override
        protected Integer doInBackground(Integer... params)
        {
            int res = -1;
            if (contentProvider != null && parentID != null)
            {
                TLog.d(LOG, "DLNA: stared browsing down");
                // Browses the container given by ID and title. The result code is handed to the
                // callback in onPostExecute.
                res = contentProvider.browseDown(parentID, parentTitle, isCDS);
            }
            return res;
        }

        @Override
        protected void onPostExecute(Integer res)
        {
            // For a result of 10000 only isBrowsing is cleared: the dialog is not dismissed and
            // the callback is not called. For every other result the dialog is dismissed and the
            // callback decides what follows.
            if (res != 10000)
            {
                if (mShowDialog)
                    dismissDialog(DialogID.PLEASE_WAIT_DIALOG);
                if (callback != null)
                    callback.call(res);
            } 
            else
            {
                isBrowsing = false;
            }
        }
    }

    /**
     * Placeholder root task. It is never executed itself: startBrowseToRootASyncTask cancels it
     * and puts a fresh task in its place.
     */
    public browseToRootASyncTask mrootAsyncTask = new browseToRootASyncTask(false);
    public browseDownASyncTask mbrowseAsyncTask = null;
    public FillGalleryASyncTask mAsyncTask;

    /**
     * Traverses the Servers/Rendereres list and automatically selects a server
     * and renderer if none is selected.
     */
    Runnable setLastClickedDeviceTask = new Runnable()
    {
        @Override
        public void run()
        {
            MRADevice device;
            // A renderer is picked only when none is selected or the selected id no longer
            // resolves, and then the first accessible one is used.
            List<MRADevice> list = MRApplication.getEngine().getAccessibleDevices(
                            ServiceCapability.PLAYBACK_CONTROLLER);
            if (list.size() > 0)
            {
                if (currentDMRId == null
                                || MRApplication.getEngine().getDevice(null, null, currentDMRId, null, null) == null)
                {
                    device = list.get(0);
                    setCurrentDMRId(device.getDMRId());

                    // setLastClickedDevice sets the DMR id again through setCurrentDMRId and
                    // redraws the list. The slideshow interval is then pushed to the new renderer.
                    renderersAdapter.setLastClickedDevice(device);
                    setupSlideshowInterval();
                    if (!MRApplication.IS_PHONE)
                    {
                        // On tablets the host activity is a LandscapeSplitViewController. Its home
                        // list is refreshed so it shows the new selection.
                        LandscapeSplitViewController lsvc = (LandscapeSplitViewController) getActivity();
                        lsvc.refreshAppHomeViewList();
                    }
                }
            }

            list = MRApplication.getEngine().getAccessibleDevices(ServiceCapability.CONTENT_PROVIDER);
            if (list.size() > 0)
            {
                // For servers a local device is preferred, and the first accessible server is used
                // only if none is local.
                if (currentDMSId == null
                                || MRApplication.getEngine().getDevice(null, null, null, currentDMSId, null) == null)
                {
                    device = null;
                    for (MRADevice maybeLocal : list)
                    {
                        if (maybeLocal.isLocal())
                        {
                            device = maybeLocal;
                            break;
                        }
                    }
                    if (device == null)
                    {
                        device = list.get(0);
                    }
                    setCurrentDMSId(device.getDMSId());
                    serversAdapter.setLastClickedDevice(device);
                    updateDMSAdapter();
                    // Saves the server so onDeviceAdded and restoreStoredValues can pick it again
                    // later, then browses its root if it offers a content service.
                    saveInSharedPreferences(device);
                    
                    setContentProvider((ContentProviderService) device.getService(ServiceCapability.CONTENT_PROVIDER));
                    if (contentProvider != null)
                    {
                        TLog.d(LOG, "DLNA: browsetoroot on setLastClickedDeviceTask");
                        setContentLayout(ROOT_LEVEL);
                    } else
                    {
                        TLog.i(LOG, "contentProvider is null");
                    }
                    if (!MRApplication.IS_PHONE)
                    {
                        LandscapeSplitViewController lsvc = (LandscapeSplitViewController) getActivity();
                        lsvc.refreshAppHomeViewList();
                    }
                }
                
            }
            // Checks both selections again and reposts this task while a renderer or server is
            // still unresolved.
            automaticallySelectDevices();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        TLog.i(LOG, "onCreateView");
        // Set here as well as in loadBitmap.
        ctx = this;
        return inflater.inflate(R.layout.content_browsing_view, container, false);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        TLog.i(LOG, "onActivityCreated");

        super.onActivityCreated(savedInstanceState);

       
        ((RelativeLayout) findViewById(R.id.top_view)).setOnClickListener(this);

        // Row heights and list limits used by the list animations and the info panels.
        Resources res = getResources();
        SERVERS_ROW_HEIGHT_DP = (int) res.getDimension(R.dimen.server_row_height);
        SERVERS_ROW_SEPARATOR_HEIGHT_DP = (int) res.getDimension(R.dimen.server_row_separator_height);
        RENDERERS_ROW_HEIGHT_DP = (int) res.getDimension(R.dimen.renderer_row_height);
        SEARCHING_FOR_SERVERS_HEIGHT_DP = (int) res.getDimension(R.dimen.searching_for_servers_height);
        SEARCHING_FOR_RENDERERS_HEIGHT_DP = (int) res.getDimension(R.dimen.searching_for_renderers_height);
        MAX_NUMBER_OF_RENDERERS_ON_LIST = res.getInteger(R.integer.max_number_of_renderers_on_list);
        MAX_NUMBER_OF_SERVERS_ON_LIST = res.getInteger(R.integer.max_number_of_servers_on_list);

        mButtonConnectTV = (TextView) findViewById(R.id.connecttotv);
        mButtonConnectTV.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The filter dialog is removed before it is shown, so onCreateDialog rebuilds it
                // with the current device list each time.
                getActivity().removeDialog(DialogID.HOTELTV_FILTER);
                showDialog(DialogID.HOTELTV_FILTER);

            }
        });

        rendererView = ((ListView) findViewById(R.id.renderers_list));
        serverView = ((ListView) findViewById(R.id.servers_list));

        // The two list adapters share this fragment as item-click listener. onItemClick tells them
        // apart by comparing parent with rendererView and serverView.
        renderersAdapter = new DevicesAdapter(DEVICE_ADAPTER_RENDERER);
        rendererView.setAdapter(renderersAdapter);
        rendererView.setOnItemClickListener(this);

        serversAdapter = new DevicesAdapter(DEVICE_ADAPTER_SERVER);
        serverView.setAdapter(serversAdapter);
        serverView.setOnItemClickListener(this);

        // Not attached to a view here. onCreateDialog attaches it to the list inside the hotel TV
        // filter dialog.
        m_renderersFilterAdapter = new DevicesAdapter(DEVICE_ADAPTER_FILTER_RENDERER);

        mContext = getApplicationContext();

        context = getApplicationContext();

        startView = (ViewGroup) findViewById(R.id.root_folder_view);
        folderView = (ViewGroup) findViewById(R.id.regular_folder_view);

        // Order matters: restoreStoredValues sets the stored ids, setupContentProvider then reads
        // currentDMSId, and automaticallySelectDevices fills any selection still missing.
        disableNowPlayingButton();
        restoreStoredValues();
        setupContentProvider();
        automaticallySelectDevices();
        // Only removed in onDestroyView.
        m_refreshlist = new RefreshList();
       
    }

    private void setupNowPlayingButton()
    {
        // Called from onResume and on PCS_DEVICE_UPDATE.
        updateNowPlayingButton();
    }

    private void updateNowPlayingButton(){
        MRADevice currentRenderer = MRApplication.getEngine().getDevice(null, null, currentDMRId, null, null);
        PlaybackControllerService playbackService;
        if(currentRenderer != null){
            playbackService = (PlaybackControllerService) currentRenderer.getService(ServiceCapability.PLAYBACK_CONTROLLER);
            // The button is only updated on phones, and only while the renderer's playback service
            // runs. Otherwise its visibility is left as it was.
            if(playbackService != null && playbackService.isRunning() && MRApplication.IS_PHONE){            
                String mime = playbackService.getTrackMetadata();
                // When the track metadata mentions image, the button is shown only during a
                // slideshow. For other media it is hidden when stopped and shown when paused or
                // playing. Any other renderer state, or null metadata, leaves it unchanged.
                if (mime != null && mime.toLowerCase().contains("image"))
                {
                    if(playbackService.inSlideshow() ){
                        enableNowPlayingButton();
                    } else {
                        disableNowPlayingButton();
                    }            
                }
                else if (mime != null)
                {
                    PlaybackControllerService.RendererState rendererState = playbackService.getRendererState();
                    if (rendererState == PlaybackControllerService.RendererState.STOPPED )
                    {
                        disableNowPlayingButton();
                    }
                    else if (rendererState == PlaybackControllerService.RendererState.PAUSED || rendererState == PlaybackControllerService.RendererState.PLAYING)
                    {
                        enableNowPlayingButton();
                    }
                }
            }
        }
    }
    
    private void updateDMRAdapter(){
        // Replaces the list with the accessible renderers. sort then trims it to the current
        // renderer, or moves that renderer to the top when the list is open.
        renderersAdapter.setDevicesList(MRApplication.getEngine().getAccessibleDevices(
                    ServiceCapability.PLAYBACK_CONTROLLER));
        renderersAdapter.sort();
        renderersAdapter.notifyDataSetChanged();
        changeSearchingForRenderersVisibility();
    }
    
    private void disableNowPlayingButton()
    {
        // The root screen and the folder screen each have their own now-playing button, so both
        // are hidden together.
        LinearLayout nowPlayingButton = (LinearLayout) findViewById(R.id.now_playing_button);
        nowPlayingButton.setVisibility(View.GONE);

        LinearLayout nowPlayingButton1 = (LinearLayout) findViewById(R.id.folder_now_playing_button);
        nowPlayingButton1.setVisibility(View.GONE);
    }

    private void enableNowPlayingButton()
    {
        LinearLayout nowPlayingButton = (LinearLayout) findViewById(R.id.now_playing_button);
        nowPlayingButton.setVisibility(View.VISIBLE);

        LinearLayout nowPlayingButton1 = (LinearLayout) findViewById(R.id.folder_now_playing_button);
        nowPlayingButton1.setVisibility(View.VISIBLE);
    }

    private void launchPlaybackScreen(String upnpClass, boolean listItemSelected) throws InvalidParameterException
    {
        // Tests for audio first, then video, then image, and the first substring match wins. For
        // example, "object.item.audioItem.musicTrack" gives AUDIO. A class with none of the three
        // throws, and no caller here catches it.
        if (upnpClass.contains("audio"))
        {
            showPlaybackScreen(ContentType.AUDIO, listItemSelected);
        } 
        else if (upnpClass.contains("video"))
        {
            showPlaybackScreen(ContentType.VIDEO, listItemSelected);
        } 
        else if (upnpClass.contains("image"))
        {
            showPlaybackScreen(ContentType.IMAGE, listItemSelected);
        } 
        else
        {
            throw new InvalidParameterException("Invalid UPNP class");
        }
    }

    private void launchPlayback(UPnPAVObject itemToPlay, int position)
    {
        // Playback is queued before the playback screen opens, so the screen starts with the new
        // track.
        String itemClass = itemToPlay.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_CLASS);
        playItem(itemToPlay, itemClass, position);
        launchPlaybackScreen(itemClass, false);
    }

    private void showPlaybackScreen(ContentType contentType, boolean listItemSelected)
    {
        if (contentProvider != null)
        {
            String title;
            // On phones the title is the current folder title, on tablets the parent title. Each
            // caller here passes false as listItemSelected.
            if (MRApplication.IS_PHONE)
            {
                title = contentProvider.getCurrentTitle();
            } else
            {
                title = contentProvider.getParentTitle();
            }

            ContentViewControllerListener l = (ContentViewControllerListener) getActivity();
            l.showPlayback(contentType, getCurrentRendererId(), currentDMSId, listItemSelected, title);
        }
    }

    private void playItem(UPnPAVObject itemToPlay, String itemClass, int position)
    {
        MRADevice currentRenderer = null;
        // Scans all playback devices, accessible or not. The last one whose DMR id equals the
        // current renderer id wins.
        for (MRADevice device : MRApplication.getEngine().getDevices(ServiceCapability.PLAYBACK_CONTROLLER))
        {
            if (device.getDMRId() != null)
            {
                if (device.getDMRId().equals(getCurrentRendererId()))
                {
                    currentRenderer = device;
                }
            }
        }
        PlaybackControllerService playbackController = (PlaybackControllerService) currentRenderer
                        .getService(ServiceCapability.PLAYBACK_CONTROLLER);
        if (contentProvider != null && itemToPlay != null && playbackController != null
                        && playbackController.isRunning())
        {
            String mime = itemToPlay.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_MIME_TYPE);
            // Passes the list size and the tapped position. For example, tapping position 3 in a
            // 20-item list gives setTrackIndex(20, 3). The whole folder is then queued and
            // playback starts at that item.
            playbackController.setTrackIndex(contentProvider.getNumberOfItemInList(), position);
            // A MIME type that contains image enables slideshow mode for the queue.
            boolean isSlideshow = mime.toLowerCase().contains("image");
            playbackController.setSlideshowAvailable(isSlideshow);
            playbackController.addDirectoryToQueueAndStartPlaybackAtItem(itemToPlay, position,
                            contentProvider.getUdn());
           
        } else
        {
            TLog.d(LOG, "DLNA: playItem, not sending the file");
        }
    }

    private void stopRenderer(String id)
    {
        // The stop runs off the UI thread because it clears the queue and commands the renderer.
        new AsyncStopRenderer().execute(id);
    }

    class AsyncStopRenderer extends AsyncTask<String, Integer, Integer>
    {
        @Override
        protected Integer doInBackground(String... params)
        {
            String id = params[0];
            MRADevice currentRenderer = MRApplication.getEngine().getDevice(null, null, id, null, null);
            if (currentRenderer != null)
            {
                PlaybackControllerService playbackController = (PlaybackControllerService) currentRenderer
                                .getService(ServiceCapability.PLAYBACK_CONTROLLER);
                if (playbackController != null && playbackController.isRunning())
                {
                    // Clears the queue first, then ends any slideshow, then stops the renderer.
                    playbackController.clearNowPlayingQueue();
                    if(playbackController.getisInSlideshow()){
                        playbackController.endSlideshow();
                    }
                    playbackController.stopRenderer(null);
                } else
                {
                    TLog.e(LOG, "stopRenderer PlaybackController is null");
                }
            } else
            {
                TLog.e(LOG, "stopRenderer current renderer is null");
            }
            return null;
        }
    }
    
    /**
     * Shows the connect-to-TV button when a hotel TV is present.
     */
    private void setHotelTVButtonState(){
        boolean found = false;
        // Checks every playback device, not only accessible ones.
        for (MRADevice d : MRApplication.getEngine().getDevices(ServiceCapability.PLAYBACK_CONTROLLER))
        {
            if(d.isPhilipsHotelTV()){
                found = true;
                break;
            }
        }
        if(found){
            mButtonConnectTV.setVisibility(View.VISIBLE);
        } else {
            mButtonConnectTV.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // Dispatches the subscribed messages. Any ID without a case here leaves res false and goes
        // to the base class.
        boolean res = false;

        MessageID id = MessageID.getID(msg.what);
        switch (id)
        {
        case DM_CAPABILITY_ADDED_DMR:
            // When the device that came back is the selected renderer and is a hotel TV without
            // media rendering, the PIN dialog is shown.
            MRADevice detecetedDev = (MRADevice) msg.obj;
            onDeviceAdded((MRADevice) msg.obj);
            MRADevice selectedDevice = MRApplication.getEngine().getDevice(null, null, currentDMRId, null, null);
            if(selectedDevice != null){
                if(selectedDevice.equals(detecetedDev)){
                    if(selectedDevice.isPhilipsHotelTV() && !selectedDevice.isMediaRenderingSupported()){
                        showDialog(DialogID.HOTELTV_PIN);
                    }
                }
            }
            setHotelTVButtonState();
            res = true;
            break;
        case DM_CAPABILITY_ADDED_DMS:
            onDeviceAdded((MRADevice) msg.obj);
            res = true;
            break;
        // The folder type is reset and the root view shown first. That rebinds ixdarioListView to
        // start_list, which initContentProvider then gives fresh adapters.
        case CPS_BROWSE_ROOT_COMPLETED:
            if (contentProvider != null)
            {
                resetTypeOfDirectory();
                setFolderViewVisibility(ROOT_VIEW);
                initContentProvider();
                // The first argument of loadDataToCache differs per path: 0 after a root browse, 1
                // with the current ID after a browse down, and 2 after browseUp.
                contentProvider.loadDataToCache(0,null);
                if (mUPnPAVObject_Adapter != null)
                    mUPnPAVObject_Adapter.notifyDataSetChanged();
                isBrowsing = false;
            }
            res = true;
            break;
        case CPS_BROWSE_DOWN_COMPLETED:
            if (contentProvider != null)
            {
                // The folder type must be set before setContentLayout, which chooses grid or list
                // from it.
                setCurrentFolderType(contentProvider.getObjectType());
                setContentLayout(contentProvider.getCurrentLevel());

                contentProvider.loadDataToCache(1,(String) msg.obj);
                
                // Refreshes the adapter that matches the folder type, then starts a thumbnail
                // thread from the first visible position.
                if (contentProvider.getObjectType() == ObjectType.IMAGEITEM.ordinal())
                {
                    if (mUPnPAVObject_ImageAdapter != null){
                        mUPnPAVObject_ImageAdapter.notifyDataSetChanged();
                    }
                }
                else 
                {
                    if (mUPnPAVObject_Adapter != null)
                    {
                        mUPnPAVObject_Adapter.notifyDataSetChanged();
                    }
                }
                loadBitmap(contentProvider,mContext);
                isBrowsing = false;
                TLog.d(LOG, "DLNA: CPS_BROWSE_DOWN_COMPLETED");
                // Updates the title bar and back button for the folder just entered.
                setupNames();
            }
            res = true;
            break;
        case CPS_SYSTEM_UPDATE:
            cdsSystemUpdate((UPnPEventInfo) msg.obj);
            res = true;
            break;
        case CPS_CONTAINER_UPDATE:
            cdsContainerUpdate((UPnPEventInfo) msg.obj);
            res = true;
            break;
        case PCS_DEVICE_UPDATE:
            TLog.i(LOG, "DLNA: PCS_DEVICE_UPDATE ");
            setupNowPlayingButton();
            res = true;
            break;
        case PCS_TRACK_CHANGED:
            TLog.d(LOG, "DLNA:PCS_TRACK_CHANAGED ");
            // arg1 carries the item's position, which becomes the queue start in playItem.
            launchPlayback((UPnPAVObject) msg.obj, msg.arg1);
            res = true;
            break;
        case CPS_BROWSE_MORE_COMPLETED:
            // The adapter is chosen from the type of contentItem1, the last item drawn, which must
            // be set by then. scrollComplete also posts this message when the visible range is
            // already loaded.
            if (contentItem1.getIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_TYPE) == ObjectType.IMAGEITEM.ordinal())
            {
                if (mUPnPAVObject_ImageAdapter != null)
                {
                    mUPnPAVObject_ImageAdapter.notifyDataSetChanged();
                    loadBitmap(contentProvider, mContext);
                }

            } else if (mUPnPAVObject_Adapter != null)
            {
                mUPnPAVObject_Adapter.notifyDataSetChanged();
                loadBitmap(contentProvider, mContext);
            }
            isBrowsing = false;
            res = true;
            break;
        case TS_LOCAL_SERVER_SCANNING_COMPLETED:
            MRADevice device = MRApplication.getEngine().getDevice(null, null, null, currentDMSId, null);
            // The layout is rebuilt only when the current server is the local one that finished
            // scanning.
            if (device != null && device.isLocal())
            {
                setContentLayout(contentProvider.getCurrentLevel());
            }
            res = true;
            break;
        case DM_CAPABILITY_LOST_DMS:
            onServerLost((MRADevice) msg.obj);
            res = true;
            break;
        case DM_CAPABILITY_LOST_DMR:
            onRendererLost((MRADevice) msg.obj);
            setHotelTVButtonState();
            res = true;
            break;
        case CP_INTERNAL_SYSTEM_UPDATE:
            TLog.i(LOG, "DLNA: CP_INTERNAL_SYSTEM_UPDATE");

            // The UDN is trimmed so it matches the provider's UDN in onInternalSystemUpdate.
            String udn = ((String) msg.obj).trim();

            onInternalSystemUpdate(udn);
            res = true;
            break;
        case LOADBITMAP_CALLBACK:
            // arg1 is the ordinal sent by the thumbnail threads. Image thumbnails refresh the
            // grid. The audio and video thread always sends AUDIOITEM, so its thumbnails refresh
            // the list.
            if (msg.arg1 == ObjectType.IMAGEITEM.ordinal())
            {
                if (mUPnPAVObject_ImageAdapter != null)
                {
                    mUPnPAVObject_ImageAdapter.notifyDataSetChanged();
                }
            } else if ((msg.arg1 == ObjectType.AUDIOITEM.ordinal())
                            || (msg.arg1 == ObjectType.AUDIOITEM.ordinal()))
            {
                if (mUPnPAVObject_Adapter != null)
                {
                    mUPnPAVObject_Adapter.notifyDataSetChanged();
                }
            }
            res = true;
            break;
        case CURRENT_ITEM_INDEX_CHANGED:
            onCurrentItemIndexChanged((UPnPAVObject)msg.obj);
            res = true;
            break;
        }

        if (res == false)
            res = super.handleMessage(msg);

        return res;
    }

    private void onInternalSystemUpdate(String udn)
    {

        TLog.d(LOG, "DLNA: onInternalSystemUpdate");
        // The id is saved first, so the check in onResume does not process the same update again.
        m_systemUpdateId = ControlPointManager.getInstance().getSystemUpdateId();

        String deviceNumber = udn;

        // Only updates for the current server are handled. An open wait dialog is closed, and the
        // view is browsed again only if the cache was actually invalidated.
        if (contentProvider != null && contentProvider.getUdn().equals(deviceNumber))
        {
            if (pleaseWaitDialog != null && pleaseWaitDialog.isShowing())
            {
                TLog.d(LOG, "DLNA: got update from local server");
                dismissDialog(DialogID.PLEASE_WAIT_DIALOG);
            }
            boolean res = contentProvider.invalidateLocalServerCache();
            if (res)
            {
                refreshCurrentView();
            }
        } else
        {
            TLog.d(LOG, "DLNA: its not the current server");
        }
    }
    
    private void onCurrentItemIndexChanged(UPnPAVObject obj){
        TLog.i(LOG, "onCurrentItemIndexChanged");
        if(obj != null){
            // The highlight key uses the same UDN plus ID form that the adapters compare, so the
            // new current item is marked on the next redraw.
            m_index = contentProvider.getUdn() + obj.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_ID);
            int type     = obj.getIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_TYPE);
            // Audio and video live in the list, images in the grid, so only the matching adapter
            // is refreshed.
            if (type == ObjectType.AUDIOITEM.ordinal() || type == ObjectType.VIDEOITEM.ordinal())
            {
                TLog.i(LOG, "index changed for audio/video");
                if (mUPnPAVObject_Adapter != null)
                {
                    mUPnPAVObject_Adapter.notifyDataSetChanged();
                }
            }
            else if (type == ObjectType.IMAGEITEM.ordinal())
            {
                TLog.i(LOG, "index changed for image");
                if (mUPnPAVObject_ImageAdapter != null)
                {
                    mUPnPAVObject_ImageAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    public void downloadBitmap()
    {
        // Uses the static provider and context.
        loadBitmap(bitmapProvider, context);
    }

    private void loadBitmap(ContentProviderService contentProvider, Context mContext)
    {
        // The parameter hides the field, so the thread works on the provider passed in even if the
        // selection changes later.
        if (contentProvider != null)
        {

            int type = contentProvider.getObjectType();
            // Each call starts a new thread that walks from the first visible position to the end
            // of the list. It loads each loaded item's bitmap and posts LOADBITMAP_CALLBACK after
            // each one. For example, first visible 10 and 25 items means positions 10 to 24. Slots
            // not yet loaded are skipped.
            if (type == ObjectType.IMAGEITEM.ordinal())
            {
                isFinished =false;
                ctx = this;
                final Context c = mContext;

                Thread imageItem = new Thread("" + LOG + "_1")
                {

                    @Override
                    public void run()
                    {

                        totalCount = contentProvider.getNumberOfItemInList();
                        UPnPAVObject currentItem = null;
                        TLog.d(LOG, "DLNA: in loadBitmap totalCount = " + totalCount
                                        + " - mCurrentVisibleItemCount" + mCurrentVisibleItemCount);
                        int position = mCurrentVisibleItemCount;
                        while (position < totalCount)
                        {

                            currentItem = contentProvider
                                            .getPageItem(position);
                            if (currentItem != null)
                            {
                                // A new helper is made for each item and stored in the static
                                // field.
                                mBitmapFunc = new BitmapFunctionality(c);

                                try
                                {
                                    mBitmapFunc.loadPhotoBitmap(currentItem, position);
                                    MessagePumpEngine.sendAppMessage(MessageID.LOADBITMAP_CALLBACK,
                                            ObjectType.IMAGEITEM.ordinal(), 0);
                                } catch (RejectedExecutionException e)
                                {
                                    TLog.e(LOG, "DLNA: RejectedExecutionException = " + e.getMessage());
                                    // A rejected load ends the image thread at once, so isFinished
                                    // stays false.
                                    return;
                                }
                            }
                            position++;
                        }

                    }

                };
                imageItem.start();

            } else if (type == ObjectType.AUDIOITEM.ordinal() || type == ObjectType.VIDEOITEM.ordinal())
            {
                isFinished = false;
                ctx = this;
                final Context c = mContext;
                Thread audioItem = new Thread("" + LOG + "_2")
                {

                    @Override
                    public void run()
                    {

                        totalCount = contentProvider.getNumberOfItemInList();
                        UPnPAVObject currentItem = null;
                        // Same walk as the image thread, but it loads video bitmaps and reports
                        // AUDIOITEM, so the list adapter is refreshed.
                        int position = mCurrentVisibleItemCount;
                        BitmapFunctionality mBitmapFunc = null;
                        while ((position)< totalCount)
                        {

                            currentItem = contentProvider.getPageItem(position);

                            if (currentItem != null)
                            {
                                mBitmapFunc = new BitmapFunctionality(c);

                                try
                                {
                                    mBitmapFunc.loadVideoBitmap(currentItem, position);
                                    MessagePumpEngine.sendAppMessage(MessageID.LOADBITMAP_CALLBACK,
                                            ObjectType.AUDIOITEM.ordinal(), 0);
                                } catch (RejectedExecutionException e)
                                {
                                    TLog.e(LOG, "DLNA: RejectedExecutionException = " + e.getMessage());
                                    // Unlike the image thread this one breaks, so isFinished is
                                    // still set to true afterwards.
                                    break;
                                }
                            }
                            position ++;
                        }
                      
                        isFinished = true;
                    }
                };
                audioItem.start();

            }
        }

    }

    /**
     * canPlay is only asked once the renderer's protocol info is known. Without a renderer or its
     * info, RENDERER_NOT_SELECTED is shown and the renderer list opens.
     */
    private void onMultimediaItemClicked(UPnPAVObject itemToPlay, int position)
    {
        // The renderer must resolve and have its protocol info before canPlay can judge whether it
        // supports the item.
        String currentRendererId = getCurrentRendererId();
        MRADevice renderer = MRApplication.getEngine().getDevice(null, null, currentRendererId, null, null);
        if(renderer != null && renderer.getProtocolInfo() != null){
            if(!ControlPointManager.getInstance().canPlay(itemToPlay)){
                showDialog(DialogID.CONTENT_NOT_SUPPORTED); 
            } else {
                launchPlayback(itemToPlay, position);
            }
        } else {
            
            showDialog(DialogID.RENDERER_NOT_SELECTED);
            onDMRListExpand(null);
        }
    }

    /**
     * A new device added
     * 
     * @param device
     */
    private void onDeviceAdded(MRADevice device)
    {
        // Renderer and server ids are compared with those saved in shared preferences. Only ids
        // that are not empty are compared. A match reselects the device and closes the matching
        // "not available" dialog.
        String addedDeviceId = device.getDMRId();
        MRADevice addedDevice = null;

        if (addedDeviceId.length() > 0 && addedDeviceId.equals(m_sharedSettings.getString("CURRENT_RENDERER_ID", null)))
        {
            for (MRADevice d : MRApplication.getEngine().getDevices(ServiceCapability.PLAYBACK_CONTROLLER))
            {
                if (d.getDMRId().equals(addedDeviceId))
                {
                    addedDevice = d;
                    if (rendererDisabledDialog != null)
                    {
                        rendererDisabledDialog.dismiss();
                    }
                    break;
                }
            }
            // If no playback device has the id, null is passed, and the call only redraws the
            // list.
            renderersAdapter.setLastClickedDevice(addedDevice);
            setupSlideshowInterval();

        }

        // addedDevice may still hold the renderer found above. The server block below only
        // replaces it when a server matches.
        addedDeviceId = device.getDMSId();
        if (addedDeviceId.length() > 0 && addedDeviceId.equals(m_sharedSettings.getString("CURRENT_SERVER_ID", null)))
        {
            for (MRADevice d : MRApplication.getEngine().getDevices(ServiceCapability.CONTENT_PROVIDER))
            {
                if (d.getDMSId().equals(addedDeviceId))
                {
                    addedDevice = d;
                    if (serverDisabledDialog != null)
                    {
                        serverDisabledDialog.dismiss();
                    }
                    break;
                }
            }
            if (addedDevice != null)
            {
                setContentProvider((ContentProviderService) addedDevice
                                .getService(ServiceCapability.CONTENT_PROVIDER));
                if (currentDMSId != null && contentProvider != null)
                {
                    serversAdapter.setLastClickedDevice(addedDevice);
                }
            }
        }

        // refresh the renderer list
        updateDMRAdapter();
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.renderer_list_panel);
        LinearLayout ll = (LinearLayout) findViewById(R.id.shadow_up);
        // An open list is animated again to the height for its new entry count.
        if (expandedDMRList)
        {
            animateDMRList(rl, ll);
            updateVisibilityOfSearchingForRendererUnderSingleDevice();
           }
        
        updateDMSAdapter();
        // With exactly one server and none selected, that server is chosen and its root browsed.
        // The loop always stops after the first entry.
        if (serversAdapter.getCount() == 1 && currentDMSId == null)
        {
            TLog.d(LOG, "DLNA: inside: " + device.getFriendlyName());
            for (MRADevice dev : serversAdapter.m_list)
            {
                serversAdapter.setLastClickedDevice(dev);
                setContentProvider((ContentProviderService) dev.getService(ServiceCapability.CONTENT_PROVIDER));
                if (contentProvider != null)
                {
                    setContentLayout(ROOT_LEVEL);
                }
                break;
            }
        }

        if (expandedDMSList)
        {
            RelativeLayout serversPanel = (RelativeLayout) findViewById(R.id.servers_list_panel);
            animateDMSList(serversPanel);
            updateVisibilityOfSearchingForServersUnderSingleDevice();
        }

        automaticallySelectDevices();
    }

    private void automaticallySelectDevices()
    {
        // Posts the selection task when either id is missing or no longer resolves to a device.
        if (currentDMRId == null
                        || currentDMSId == null
                        || (MRApplication.getEngine().getDevice(null, null, currentDMRId, null, null) == null || MRApplication
                                        .getEngine().getDevice(null, null, null, currentDMSId, null) == null))
        {
            setLastClickedDevice.postDelayed(setLastClickedDeviceTask, 0);
        }
    }

    /**
     * A UPnP device disappeared from the network. Check if it was part of our
     * active devices and inform the user.
     * 
     * @param device
     */
    private void onServerLost(MRADevice device)
    {
        if (device != null)
        {
            // The list is refreshed while currentDMSId still holds the lost id.
            updateDMSAdapter();
            if (device.getDMSId().equals(currentDMSId))
            {
                // The id is cleared directly, without setCurrentDMSId, so no unsubscribe is
                // attempted for a device that is gone.
                currentDMSId = null;
                TLog.d(LOG, "DLNA: server lost = " + device.getFriendlyName());
                onCurrentDMSLost(device);
            }

            if (expandedDMSList)
            {
                RelativeLayout rl = (RelativeLayout) findViewById(R.id.servers_list_panel);
                animateDMSList(rl);
                updateVisibilityOfSearchingForServersUnderSingleDevice();
            }
        }
    }

    /**
     * A UPnP device disappeared from the network. Check if it was part of our
     * active devices and inform the user.
     * 
     * @param device
     */
    private void onRendererLost(MRADevice device)
    {
        // The list is refreshed when the lost device is the current renderer or still reports
        // playback capability.
        if (device.getDMRId().equals(currentDMRId) || device.hasCapability(ServiceCapability.PLAYBACK_CONTROLLER))
        {
            updateDMRAdapter();
                if (device.getDMRId().equals(currentDMRId))
                {
                currentDMRId = null;
                    TLog.d(LOG, "DLNA: renderer lost = " + device.getFriendlyName());
                onCurrentDMRLost(device);
                TLog.d(LOG,"DLNA:cancel pending notifications ");
                // Ends the CONNECTING and QUEUEING notifications, because no renderer is left to
                // finish them.
                MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.NID_COMMAND_FOR_LONG_TASK_DONE, NotificationID.CONNECTING);
                MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.NID_COMMAND_FOR_LONG_TASK_DONE, NotificationID.QUEUEING);
            }
           
                if (expandedDMRList)
            {
                    RelativeLayout rl = (RelativeLayout) findViewById(R.id.renderer_list_panel);
                    LinearLayout ll = (LinearLayout) findViewById(R.id.shadow_up);
                animateDMRList(rl, ll);
                updateVisibilityOfSearchingForRendererUnderSingleDevice();
            }
        }
    }

    private void onCurrentDMRLost(MRADevice device)
    {
        TLog.i(LOG, "onCurrentDMRLost");
        // Tells the user, opens the list so a new renderer can be chosen, and hides now-playing.
        showDialog(DialogID.RENDERER_NOT_AVAILABLE);
        onDMRListExpand(null);
        disableNowPlayingButton();
    }

    /**
     * Stops playback on the current renderer, then opens the server list and shows SERVER_NOT_AVAILABLE.
     */
    private void onCurrentDMSLost(MRADevice device)
    {
        // Playback from the lost server is stopped on the current renderer when its service runs.
        MRADevice currentDMR = MRApplication.getEngine().getDevice(null, null, getCurrentRendererId(), null, null);
        if (currentDMR != null)
        {
            PlaybackControllerService playbackService = (PlaybackControllerService) currentDMR
                            .getService(ServiceCapability.PLAYBACK_CONTROLLER);

            if (playbackService != null && playbackService.isRunning())
                playbackService.stopRenderer(null);

        }
        onDMSListExpand(null);
        showDialog(DialogID.SERVER_NOT_AVAILABLE);
        disableNowPlayingButton();
        // Refreshes the title and back button while contentProvider still points at the lost
        // server.
        setupNames();
    }

    private void refreshContent()
    {
        // Every caller in this file has already checked contentProvider, so this guard only logs.
        if (contentProvider == null)
        {
            TLog.e(LOG, "CPS_DIRECTORY_CLICKED has sent null object");
            return;
        } 
        int currentLevel = contentProvider.getCurrentLevel();
        // At root a fresh root browse is started. Otherwise the folder type is read again first so
        // the grid or list choice matches the restored level.
        if(currentLevel == 0){
            setContentLayout(ROOT_LEVEL);
        } else {
            setCurrentFolderType(contentProvider.getObjectType());
            setContentLayout(contentProvider.getCurrentLevel());
        }
    }

    private void setContentLayout(int contentLevel)
    {
        // Sets the layout on the screen and populates the list or gallery with
        // content.
        TLog.i(LOG, "DLNA: content level is " + contentLevel);
        // Only the root level loads data. Other levels just switch views, since the provider
        // already holds that folder.
        if (contentLevel == ROOT_LEVEL)
        {
            startBrowseToRootASyncTask(null, true);
        } else
        { // Set folderView layout
            setFolderViewVisibility(FOLDER_VIEW);
            ObjectType currentFolderType = getCurrentFolderType();
            // Image folders use the grid, and every other type uses the list.
            if (currentFolderType == ObjectType.IMAGEITEM)
            {
                setContentViewLayoutType(GRID);
            } else if (currentFolderType == ObjectType.VIDEOITEM || currentFolderType == ObjectType.AUDIOITEM)
            {
                setContentViewLayoutType(LIST);
            } else
            {
                setContentViewLayoutType(LIST);
            }
        }

    }

    /**
     * Both arguments are ignored. The new task always shows PLEASE_WAIT_DIALOG and replaces the tracked one
     * after cancelling it.
     */
    private void startBrowseToRootASyncTask(UPnPAVObject itemClicked, boolean showDialog)
    {

        // Cancelling the tracked task stops a root browse still running, so two root results
        // cannot race.
        mrootAsyncTask.cancel(true);
        mrootAsyncTask = new browseToRootASyncTask(true);
        mrootAsyncTask.execute();
    }

    private void setContentViewLayoutType(int layoutType)
    {
        if (layoutType == LIST)
        {
            // The list keeps its adapter. Only visibility and the scroll listener change.
            if (ixdarioImageView.getVisibility() == View.VISIBLE)
                ixdarioImageView.setVisibility(View.GONE);
            ixdarioListView.setVisibility(View.VISIBLE);
            ixdarioListView.setOnScrollListener(scroll);

        } else if (layoutType == GRID)
        {
            if (ixdarioListView.getVisibility() == View.VISIBLE)
                ixdarioListView.setVisibility(View.GONE);
            ixdarioImageView.setVisibility(View.VISIBLE);
            // The grid gets a new adapter each time, so it starts with no recycled cells from an
            // earlier folder.
            mUPnPAVObject_ImageAdapter = new ImageContentAdapter(mContext);
            ixdarioImageView.setAdapter(mUPnPAVObject_ImageAdapter);
            ixdarioImageView.setOnScrollListener(scroll);
        }
    }

    private void resetTypeOfDirectory()
    {
        // CONTAINER is the type used for the root and for folders holding folders.
        setCurrentFolderType(ObjectType.CONTAINER.ordinal());
    }

    private void setFolderViewVisibility(int viewType)
    {
        if (viewType == FOLDER_VIEW)
        {
            startView.setVisibility(View.GONE);
            folderView.setVisibility(View.VISIBLE);
        } else if (viewType == ROOT_VIEW)
        {
            startView.setVisibility(View.VISIBLE);
            folderView.setVisibility(View.GONE);
            // Returning to root also resets the folder type, and then the content views are
            // rebound to the chosen screen.
            resetTypeOfDirectory();
        }
        setContentListLayout(viewType);
    }

    /**
     * Rebinds ixdarioListView and ixdarioImageView to the views of the chosen screen. Both
     * screens share folder_grid. The root list gets an adapter only if the provider already has a
     * content list.
     */
    private void setContentListLayout(int viewType)
    {
        if (viewType == FOLDER_VIEW)
        {
            // Both adapters are created on first use and kept after that. The grid starts hidden
            // until setContentViewLayoutType selects it.
            ixdarioListView = (ListView) findViewById(R.id.folder_list);
            ixdarioImageView = (GridView) findViewById(R.id.folder_grid);
            if (mUPnPAVObject_Adapter == null)
            {
                mUPnPAVObject_Adapter = new ContentAdapter(mContext);
            }
            ixdarioListView.setAdapter(mUPnPAVObject_Adapter);
            ixdarioListView.setOnItemClickListener(this);
            ixdarioListView.setVisibility(View.VISIBLE);

            if (mUPnPAVObject_ImageAdapter == null)
            {
                mUPnPAVObject_ImageAdapter = new ImageContentAdapter(mContext);
            }
            ixdarioImageView.setAdapter(mUPnPAVObject_ImageAdapter);
            ixdarioImageView.setOnItemClickListener(this);
            ixdarioImageView.setVisibility(View.GONE);
        } 
        else if (viewType == ROOT_VIEW)
        {
            ixdarioListView = (ListView) findViewById(R.id.start_list);
            ixdarioImageView = (GridView) findViewById(R.id.folder_grid);
            // At root the list only gets an adapter when the provider already holds a content
            // list, so an empty root keeps its previous adapter or none.
            if(contentProvider != null){
                ArrayList<UPnPAVObject> list = contentProvider.getContentList();
                if(list != null){
                    if(mUPnPAVObject_Adapter == null){
                        mUPnPAVObject_Adapter = new ContentAdapter(mContext);
                    }
                    ixdarioListView.setAdapter(mUPnPAVObject_Adapter);
                }
            }
            ixdarioListView.setOnItemClickListener(this);
            ixdarioListView.setVisibility(View.VISIBLE);
            ixdarioImageView.setOnItemClickListener(this);
            ixdarioImageView.setVisibility(View.GONE);
        }
    }

    private void setFolderTitleAndBackButtonSpecialCase(TextView back_text, ImageView back_image, String back_directory,
                    String currentTitle)
    {
        // The back button shows the parent title as text when there is one,
        // otherwise the back arrow.
        TextView textv = (TextView) findViewById(R.id.title_bar);

        // Code 2 shows the parent title as text, and code 3 shows the arrow.
        if (back_directory != null)
        {
            setImageOrTextOnBackButton(back_text, back_image, 2);
            back_text.setText(back_directory);
        } 
        else
        {
            setImageOrTextOnBackButton(back_text, back_image, 3);
        }

        // A null title leaves the title bar unchanged.
        if (currentTitle != null)
        {
            textv.setText(currentTitle);
        }
    }

    private void setImageOrTextOnBackButton(TextView back_text, ImageView back_image, int buttonType)
    {
        // Only 2 and 3 are handled. Any other value leaves both views as they are.
        if (buttonType == 2)
        {
            back_image.setVisibility(View.GONE);
            back_text.setVisibility(View.VISIBLE);
        } else if (buttonType == 3)
        {
            back_image.setVisibility(View.VISIBLE);
            back_text.setVisibility(View.GONE);
        }
    }

    private void initContentProvider()
    {
        try
        {
            String tag = "";
             // Builds new adapters on the views set by setContentListLayout. A null list view
             // skips everything. Any exception, such as a missing grid view, is logged and not
             // rethrown.
             if ((tag != null) && (ixdarioListView != null))
            {

                mUPnPAVObject_Adapter = new ContentAdapter(mContext);
                ixdarioListView.setAdapter(mUPnPAVObject_Adapter);


               mUPnPAVObject_ImageAdapter = new ImageContentAdapter(mContext);
                ixdarioImageView.setAdapter(mUPnPAVObject_ImageAdapter);
                
                // The list is shown and the grid hidden only when the list was hidden.
                if (ixdarioListView.getVisibility() == View.GONE)
                {
                    ixdarioListView.setVisibility(View.VISIBLE);
                    ixdarioImageView.setVisibility(View.GONE);
                }

                mUPnPAVObject_Adapter.notifyDataSetChanged();
            }
        } catch (Throwable e)
        {
            TLog.e(LOG, " exception " + e.getMessage());
        }
    }

    private void updateDMSAdapter()
    {
        // The list is refilled from the engine each time, then trimmed or reordered by sort.
        List<MRADevice> deviceList = MRApplication.getEngine()
                        .getAccessibleDevices(ServiceCapability.CONTENT_PROVIDER);
        serversAdapter.setDevicesList(deviceList);
        serversAdapter.sort();
        serversAdapter.notifyDataSetChanged();
        changeSearchingForServersVisibility();
    }

    private void changeSearchingForServersVisibility()
    {
        // With servers the list replaces the searching bar. The expand button appears only while
        // the list is collapsed, since an open list hides it.
        if (serversAdapter.getCount() > 0)
        {
            View tv = findViewById(R.id.servers_searching_anim_bar);
            tv.setVisibility(View.GONE);
            View lv = findViewById(R.id.servers_list);
            lv.setVisibility(View.VISIBLE);
            if (expandedDMSList == false)
            {
                View iv = findViewById(R.id.expand_servers_list_button);
                iv.setVisibility(View.VISIBLE);
            } 
        } 
        else
        {
            View tv = findViewById(R.id.servers_searching_anim_bar);
            tv.setVisibility(View.VISIBLE);
            View lv = findViewById(R.id.servers_list);
            lv.setVisibility(View.GONE);
            View iv = findViewById(R.id.expand_servers_list_button);
            iv.setVisibility(View.GONE);
        }
    }

    private void changeSearchingForRenderersVisibility()
    {
        // Same rules as for servers, applied to the renderer views.
        if (renderersAdapter.getCount() > 0)
        {
            View tv = findViewById(R.id.renderers_searching_anim_bar);
            tv.setVisibility(View.GONE);
            View lv = findViewById(R.id.renderers_list);
            lv.setVisibility(View.VISIBLE);
            if (expandedDMRList == false)
            {
                View iv = findViewById(R.id.expand_renderers_list_button);
                iv.setVisibility(View.VISIBLE);
            } 
        } 
        else
        {
            View tv = findViewById(R.id.renderers_searching_anim_bar);
            tv.setVisibility(View.VISIBLE);
            View lv = findViewById(R.id.renderers_list);
            lv.setVisibility(View.GONE);
            View iv = findViewById(R.id.expand_renderers_list_button);
            iv.setVisibility(View.GONE);
        }
    }

    public void onDMSListExpand(View view)
    {
        // An empty list never expands. The renderer list is collapsed first, so at most one list
        // is open.
        if (expandedDMSList == false && serversAdapter.getCount() > 0)
        {
            onDMRListColapse(view);
            expandedDMSList = true;

            try
            {
                // setBrowsable runs after the flag is set, so content taps are disabled while the
                // list is open.
                setBrowsable();
            } catch (Exception e)
            {
                TLog.e(LOG, e.getMessage());
            }
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.servers_list_panel);
            ImageView iv = (ImageView) rl.findViewById(R.id.expand_servers_list_button);
            iv.setVisibility(View.GONE);
            // Stretches the overlay over the screen so taps outside the list hit it and not the
            // content.
            dimActivity((LinearLayout)findViewById(R.id.layout_overlay),(ImageView)findViewById(R.id.folder_overlay));

            updateDMSAdapter();
            // On tablets an info panel appears beside a list of more than one server.
            if (!MRApplication.IS_PHONE)
            {
                if (serversAdapter.getCount() > 1)
                {
                    showServerInfoPanel();
                }
            }
            animateDMSList(rl);
            updateVisibilityOfSearchingForServersUnderSingleDevice();
        }
    }

    private void updateVisibilityOfSearchingForServersUnderSingleDevice()
    {
        View searchingFor = findViewById(R.id.servers_searching_anim_bar_under_one_source);
        // The "searching" bar under a single device is shown only while the list is open with
        // exactly one entry.
        searchingFor.setVisibility((expandedDMSList && serversAdapter.getCount() == 1) ? View.VISIBLE : View.GONE);
    }

    private void updateVisibilityOfSearchingForRendererUnderSingleDevice()
    {
        View searchingFor = findViewById(R.id.renderers_searching_anim_bar_under_one_renderer);
        // Same rule as for servers: shown only while the open list has exactly one renderer.
        searchingFor.setVisibility((expandedDMRList && renderersAdapter.getCount() == 1) ? View.VISIBLE : View.GONE);
    }

    private void animateDMSList(RelativeLayout rl)
    {
        int dpHeight;
        // Target height includes separators. For example, with row 60, separator 2, searching bar
        // 40 and a maximum of 4: 0 servers give 62, 1 gives 102, 3 give 186 and 6 give 248.
        if (serversAdapter.getCount() <= 0)
        {
            dpHeight = SERVERS_ROW_HEIGHT_DP + SERVERS_ROW_SEPARATOR_HEIGHT_DP;
        } else if (serversAdapter.getCount() <= 1)
        {
            dpHeight = SERVERS_ROW_HEIGHT_DP + SERVERS_ROW_SEPARATOR_HEIGHT_DP + SEARCHING_FOR_SERVERS_HEIGHT_DP;
        } else if (serversAdapter.getCount() < MAX_NUMBER_OF_SERVERS_ON_LIST)
        {
            dpHeight = serversAdapter.getCount() * (SERVERS_ROW_HEIGHT_DP + SERVERS_ROW_SEPARATOR_HEIGHT_DP);
        } 
        else
        {
            dpHeight = MAX_NUMBER_OF_SERVERS_ON_LIST * (SERVERS_ROW_HEIGHT_DP + SERVERS_ROW_SEPARATOR_HEIGHT_DP);
        }

        // The size values are already pixels, so no conversion is needed.
        int pixHeight = dpHeight;

        // Animates from the panel's current height to the target. The renderer list passes true as
        // the second argument, the server list false.
        DropDownAnim dda = new DropDownAnim(rl, false, rl.getHeight(), pixHeight);
        rl.setAnimation(dda);
    }
    
    private void dimActivity(LinearLayout ll, ImageView iv)
    {
        // Makes both overlays fill their parent. hideOverlay undoes this by setting their size to
        // zero.
        LayoutParams lp = ll.getLayoutParams();
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.MATCH_PARENT;
        ll.setLayoutParams(lp);
        lp = iv.getLayoutParams();
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.MATCH_PARENT;
        iv.setLayoutParams(lp);
    }

    public void onDMRListExpand(View view)
    {
        // Mirrors onDMSListExpand, but the server list is collapsed first.
        if (expandedDMRList == false && renderersAdapter.getCount() > 0)
        {
            onDMSListColapse(view);
            expandedDMRList = true;
            try
            {
                setBrowsable();
            } catch (Exception e)
            {
                TLog.e(LOG, e.getMessage());
            }
            // Called after the flag is set, so sort keeps every renderer and puts the current one
            // on top.
            updateDMRAdapter();
            
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.renderer_list_panel);
            ImageView iv = (ImageView) rl.findViewById(R.id.expand_renderers_list_button);
            iv.setVisibility(View.GONE);
            dimActivity((LinearLayout)findViewById(R.id.layout_overlay),(ImageView)findViewById(R.id.folder_overlay));

            LinearLayout ll = (LinearLayout) findViewById(R.id.shadow_up);
            if (!MRApplication.IS_PHONE)
            {
                if (renderersAdapter.getCount() > 1)
                {
                    showRendererInfoPanel();
                }
            }
            animateDMRList(rl, ll);
            updateVisibilityOfSearchingForRendererUnderSingleDevice();
        }
    }

    public void showRendererInfoPanel()
    {
        TextView infoPanel = (TextView) findViewById(R.id.renderer_info_panel);
        if (infoPanel != null)
        {
            // Centers the panel on the visible rows. For example, with 3 renderers, row 80 and
            // panel 100, the top margin is (240 - 100) / 2 = 70. It is negative when the panel is
            // taller than the rows.
            int itemCount = renderersAdapter.getCount();
            if (itemCount > getResources().getInteger(R.integer.max_number_of_renderers_on_list))
            {
                itemCount = getResources().getInteger(R.integer.max_number_of_renderers_on_list);
            }
            int listHeight = itemCount * RENDERERS_ROW_HEIGHT_DP;
            int infoPanelHeight = (int) getResources().getDimension(R.dimen.renderer_info_height);
            int marginHeight = (listHeight - infoPanelHeight) / 2;
            MarginLayoutParams marginParams = (MarginLayoutParams) infoPanel.getLayoutParams();
            marginParams.topMargin = marginHeight;
            infoPanel.setVisibility(View.VISIBLE);
        }
    }

    public void showServerInfoPanel()
    {
        TextView infoPanel = (TextView) findViewById(R.id.server_info_panel);
        if (infoPanel != null)
        {
            // Same centering as for renderers, but applied as a bottom margin.
            int itemCount = serversAdapter.getCount();
            if (itemCount > getResources().getInteger(R.integer.max_number_of_servers_on_list))
            {
                itemCount = getResources().getInteger(R.integer.max_number_of_servers_on_list);
            }
            int listHeight = itemCount * SERVERS_ROW_HEIGHT_DP;
            int infoPanelHeight = (int) getResources().getDimension(R.dimen.server_info_height);
            int marginHeight = (listHeight - infoPanelHeight) / 2;
            MarginLayoutParams marginParams = (MarginLayoutParams) infoPanel.getLayoutParams();
            marginParams.bottomMargin = marginHeight;
            infoPanel.setVisibility(View.VISIBLE);
        }
    }

    private void animateDMRList(RelativeLayout rl, LinearLayout ll)
    {
        int dpHeight;
        // Target height without separators. For example, with row 80, searching bar 30 and a
        // maximum of 5: 0 renderers give 80, 1 gives 110, 3 give 240 and 7 give 400.
        if (renderersAdapter.getCount() <= 0)
        {
            dpHeight = RENDERERS_ROW_HEIGHT_DP;
        } else if (renderersAdapter.getCount() <= 1)
        {
            dpHeight = RENDERERS_ROW_HEIGHT_DP + SEARCHING_FOR_RENDERERS_HEIGHT_DP;
        } 
        else if (renderersAdapter.getCount() < MAX_NUMBER_OF_RENDERERS_ON_LIST)
        {
            dpHeight = renderersAdapter.getCount() * RENDERERS_ROW_HEIGHT_DP;
        } 
        else
        {
            dpHeight = MAX_NUMBER_OF_RENDERERS_ON_LIST * RENDERERS_ROW_HEIGHT_DP;
        }

        int pixHeight = dpHeight;

        DropDownAnim dda = new DropDownAnim(rl, true, rl.getHeight(), pixHeight);
        rl.setAnimation(dda);
    }

    public void onDMSListColapse(View view)
    {
        // Shrinks the panel back to one row and shows the expand button again.
        if (expandedDMSList)
        {
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.servers_list_panel);
            int one_row_height_in_pixels =  SERVERS_ROW_HEIGHT_DP;
            DropDownAnim dda = new DropDownAnim(rl, true, rl.getHeight(), one_row_height_in_pixels);
            rl.setAnimation(dda);
            ImageView iv = (ImageView) rl.findViewById(R.id.expand_servers_list_button);
            iv.setVisibility(View.VISIBLE);
            // The flag is cleared before setBrowsable and updateDMSAdapter. Browsing is then
            // enabled again unless the renderer list is open, and sort trims the list to the
            // current server.
            expandedDMSList = false;
            
            hideOverlay((LinearLayout)findViewById(R.id.layout_overlay),(ImageView)findViewById(R.id.folder_overlay));
            try
            {
                setBrowsable();
            } catch (Exception e)
            {
                TLog.e(LOG, e.getMessage());
            }
            updateDMSAdapter();
            updateVisibilityOfSearchingForServersUnderSingleDevice();
            if (!MRApplication.IS_PHONE)
            {
                TextView infoPanel = (TextView) findViewById(R.id.server_info_panel);
                if (infoPanel != null)
                {
                    infoPanel.setVisibility(View.GONE);
                }
            }
        }
    }
    
    private void hideOverlay(LinearLayout ll, ImageView iv)
    {
        LayoutParams lp = ll.getLayoutParams();
        lp.width = 0;
        lp.height = 0;
        ll.setLayoutParams(lp);
        lp = iv.getLayoutParams();
        lp.width = 0;
        lp.height = 0;
        iv.setLayoutParams(lp);
    }

    public void onDMRListColapse(View view)
    {

        // Mirrors onDMSListColapse. When the list is already collapsed, only the adapter is
        // refreshed.
        if (expandedDMRList)
        {
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.renderer_list_panel);
            int one_row_height_in_pixels = RENDERERS_ROW_HEIGHT_DP;
            DropDownAnim dda = new DropDownAnim(rl, false, rl.getHeight(), one_row_height_in_pixels);
            rl.setAnimation(dda);
            ImageView iv = (ImageView) rl.findViewById(R.id.expand_renderers_list_button);
            iv.setVisibility(View.VISIBLE);
            
            hideOverlay((LinearLayout)findViewById(R.id.layout_overlay),(ImageView)findViewById(R.id.folder_overlay));
            expandedDMRList = false;
            try
            {
                setBrowsable();
            } catch (Exception e)
            {
                TLog.e(LOG, e.getMessage());
            }
            updateDMRAdapter();
            updateVisibilityOfSearchingForRendererUnderSingleDevice();
            if (!MRApplication.IS_PHONE)
            {
                TextView infoPanel = (TextView) findViewById(R.id.renderer_info_panel);
                if (infoPanel != null)
                {
                    infoPanel.setVisibility(View.GONE);
                }
            }
        } else
        {
            updateDMRAdapter();
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {

        // Dispatches by the view tapped: renderer list, server list, content list or grid, and
        // otherwise the list in the hotel TV filter dialog. A tap on a collapsed device list
        // expands it.
        if (parent == rendererView)
        {
            if (expandedDMRList == true)
            {
                MRADevice selectedDevice = renderersAdapter.getItem(position);
                String newDeviceId = selectedDevice.getDMRId();
                // A new renderer stops playback on the old one, becomes current through
                // setLastClickedDevice, is saved, and closes the playback pane.
                if (newDeviceId != null
                                && (getCurrentRendererId() != null ? !getCurrentRendererId().equals(newDeviceId) : true))
                {
                    stopRenderer(getCurrentRendererId());
                    renderersAdapter.setLastClickedDevice(selectedDevice);
                    disableNowPlayingButton();
                    onDMSListColapse(view);
                    onDMRListColapse(view);
                    setupSlideshowInterval();
                    saveInSharedPreferences(selectedDevice);
                    ContentViewControllerListener listener = (ContentViewControllerListener)getActivity();
                    listener.hidePlayback();
                }
                
                // After the switch the ids match, so this also covers re-tapping the current
                // renderer. Missing protocol info is fetched, otherwise the content list is
                // redrawn.
                if (getCurrentRendererId().equals(newDeviceId))
                {
                    if (selectedDevice.getProtocolInfo() == null)
                    {
                        ControlPointManager.getInstance().getSinkProtocolInfo(currentDMRId, new sinkCallBack());
                    } 
                    else
                    {
                        if (contentProvider != null && mUPnPAVObject_Adapter != null)
                        {
                            mUPnPAVObject_Adapter.notifyDataSetChanged();
                        }
                    }
                }
               
                if (getCurrentRendererId() != null && getCurrentRendererId().equals(currentPlayer))
                {
                    if (MRApplication.IS_PHONE)
                    {
                        enableNowPlayingButton();
                    }
                }
                
                // Collapses both lists whether or not the renderer changed. This does nothing if
                // they are already closed.
                onDMSListColapse(view);
                onDMRListColapse(view);
                
                // A hotel TV that cannot render media yet asks for a PIN.
                if(selectedDevice != null){
                    if(selectedDevice.isPhilipsHotelTV()){
                        if(!selectedDevice.isMediaRenderingSupported()){
                            showDialog(DialogID.HOTELTV_PIN);
                        }
                    }
                }
                
            } else
            {
                onDMRListExpand(null);
            }
        } else if (parent == serverView)
        {
            if (expandedDMSList == true)
            {
                // Only a different server changes the selection and provider, but the root is
                // browsed again even when the same server is tapped.
                if (serversAdapter.getItem(position).getDMSId().equals(currentDMSId) == false)
                {
                    MRADevice selectedDevice = serversAdapter.getItem(position);
                    serversAdapter.setLastClickedDevice(serversAdapter.getItem(position));
                    saveInSharedPreferences(selectedDevice);                    
                    setContentProvider((ContentProviderService) serversAdapter.getItem(position).getService(
                                    ServiceCapability.CONTENT_PROVIDER));
                }
               
                if (contentProvider != null)
                {
                    setContentLayout(ROOT_LEVEL);
                }
                onDMSListColapse(view);
                onDMRListColapse(view);
            } else
            {
                onDMSListExpand(null);
            }
        } else if (parent == ixdarioListView || parent == ixdarioImageView)
        {
            // isBrowsable is false while a device list is open, so a tap on content then only
            // closes the lists.
            if (contentProvider != null && contentProvider.isBrowsable())
            {
                UPnPAVObject item = contentProvider.getPageItem(position);
                // Items with the ID "No content" are placeholders and are ignored.
                if (item != null && !item.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_ID).equals("No content"))
                {
                    itemClicked(item, position, parent);
                }
            }
            else
            {
                onDMSListColapse(view);
                onDMRListColapse(view);
            }
            
            // A tap in the grid hides now-playing while the renderer's service runs.
            if(parent == ixdarioImageView){
                MRADevice currentRenderer = MRApplication.getEngine().getDevice(null, null, currentDMRId, null, null);
                if (currentRenderer != null)
                {
                    PlaybackControllerService playbackService = (PlaybackControllerService) currentRenderer
                            .getService(ServiceCapability.PLAYBACK_CONTROLLER);
                    if(playbackService != null && playbackService.isRunning()){
                        disableNowPlayingButton();
                    }
                }
            }
            
        } else {
            // Only the filter dialog's list reaches this branch. The chosen renderer becomes
            // current and the dialog is removed, so it is rebuilt next time.
            MRADevice selectedDevice = m_renderersFilterAdapter.getItem(position);
            renderersAdapter.setLastClickedDevice(selectedDevice);
            onDMRListColapse(null);
            renderersAdapter.notifyDataSetChanged();
            getActivity().removeDialog(DialogID.HOTELTV_FILTER);
            
            if(selectedDevice != null){
                if(selectedDevice.isPhilipsHotelTV()){
                    if(!selectedDevice.isMediaRenderingSupported()){
                        showDialog(DialogID.HOTELTV_PIN);
                    }
                }
            }
        }
    }

    
    private void itemClicked(UPnPAVObject item, int position, AdapterView<?> parent)
    {
        if (item != null)
        {
            MRADevice currentDMR = MRApplication.getEngine().getDevice(null, null, currentDMRId, null, null);
            TLog.i(LOG, "currentdmr : " + currentDMR);
            // The item type must be a valid ordinal here. Unlike setCurrentFolderType,
            // values()[...] has no range guard.
            ObjectType type = ObjectType.values()[item.getIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_TYPE)];

            if (type == ObjectType.AUDIOITEM || type == ObjectType.IMAGEITEM || type == ObjectType.VIDEOITEM)
            {
                // Media items are highlighted in the adapter they were tapped in before playback
                // starts. Any other type is browsed into as a folder.
                m_index = contentProvider.getUdn() + item.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_ID);
                if (parent == ixdarioListView)
                	mUPnPAVObject_Adapter.notifyDataSetChanged();
                else
                	mUPnPAVObject_ImageAdapter.notifyDataSetChanged();
                onMultimediaItemClicked(item, position);
            } 
            else
            {
                updateContentProvider(item);
            }
        }
    }

    class browseDownCallBack implements browseAsyncCallback
    {
        public void call(int res)
        {
            // A result of 0 reports completion with the new current ID. A result of -204 clears
            // isBrowsing and asks for the server to be checked and removed.
            if (res == 0)
            {
                if (contentProvider != null && contentProvider.getCurrentID() != null)
                    MessagePumpEngine.sendAppMessage(MessageID.CPS_BROWSE_DOWN_COMPLETED,
                                    contentProvider.getCurrentID());
            } else if (res == -204)
            {
                
                isBrowsing = false;
                MessagePumpEngine.sendAppMessage(MessageID.CHECK_AND_REMOVE_DEVICE, currentDMSId);
            }
        }
    }
    
    class cdsBrowseCallBack implements browseAsyncCallback
    {
        public void call(int res)
        {
            // Used by refreshCurrentView. Any failure here falls back to the root, not to a device
            // check.
            if (res == 0 && contentProvider != null && contentProvider.getCurrentID() != null)
            {
                TLog.d(LOG, "DLNA:inside cdsBrowseCallBack: sending CPS_BROWSE_DOWN_COMPLETED");
                MessagePumpEngine.sendAppMessage(MessageID.CPS_BROWSE_DOWN_COMPLETED,
                                contentProvider.getCurrentID());
            } else {
                goToRoot();
            }
        }
    }
    
    private void goToRoot(){
        TLog.d(LOG,"DLNA: content of current server changed: refresh the root view");
        if(contentProvider != null){
            // Clears the provider's ID list, then starts a root browse.
            contentProvider.clearIDList();
            setCurrentFolderType(ObjectType.CONTAINER.ordinal());
            setContentLayout(ROOT_LEVEL);
            
            // This notify uses the object type from before the root browse finishes. The
            // completion message refreshes the views again afterwards.
            if (contentProvider.getObjectType() == ObjectType.IMAGEITEM.ordinal())
            {
                if (mUPnPAVObject_ImageAdapter != null)
                    mUPnPAVObject_ImageAdapter.notifyDataSetChanged();
            }
            else 
            {
                if (mUPnPAVObject_Adapter != null){
                    mUPnPAVObject_Adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updateContentProvider(UPnPAVObject itemClicked)
    {
        if (itemClicked != null)
        {
            // Cancelling any earlier browse-down keeps only the latest tap's result.
            if (mbrowseAsyncTask != null)
            {
                mbrowseAsyncTask.cancel(true);
            }
            mbrowseAsyncTask = new browseDownASyncTask(itemClicked.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_ID),
                            itemClicked.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_TITLE), true, false, new browseDownCallBack());
            mbrowseAsyncTask.execute();
        }
    }
    
    private void setupSlideshowInterval()
    {

        // The interval comes from the "lastUsed" preferences, defaulting to 5. It is sent only to
        // a running service, only when it differs, and never when negative.
        int slideShowTimeInterval = getSharedPreferences("lastUsed", Context.MODE_PRIVATE).getInt("SLIDE_SHOW_INTERVAL", 5);
        TLog.i(LOG, "slideShowTimeInterval" + slideShowTimeInterval);
        MRADevice currentDMR = MRApplication.getEngine().getDevice(null, null, getCurrentRendererId(), null, null);
        if (currentDMR != null)
        {
            PlaybackControllerService playbackService = (PlaybackControllerService) currentDMR
                            .getService(ServiceCapability.PLAYBACK_CONTROLLER);
            if (playbackService != null && playbackService.isRunning())
            {
                if (slideShowTimeInterval > -1)
                {
                    if (playbackService.getSlideshowInterval() != slideShowTimeInterval)
                        playbackService.setSlideshowInterval(slideShowTimeInterval);
                }
            }
        }
    }

    private void saveInSharedPreferences(MRADevice selectedDevice)
    {
        Editor editor = m_sharedSettings.edit();
        String id = null;
        String key_id = "";
        String key_value = "";
        String name = selectedDevice.getFriendlyName();
        // Playback capability is checked first, so a device that is both renderer and server is
        // saved as renderer only.
        if (selectedDevice.hasAccessibleCapability(ServiceCapability.PLAYBACK_CONTROLLER))
        {
            key_id = "CURRENT_RENDERER_ID";
            key_value = "CURRENT_RENDERER_NAME";
            id = selectedDevice.getDMRId();
        } 
        else if (selectedDevice.hasAccessibleCapability(ServiceCapability.CONTENT_PROVIDER))
        {
            key_id = "CURRENT_SERVER_ID";
            key_value = "CURRENT_SERVER_NAME";
            id = selectedDevice.getDMSId();
        }
        editor.putString(key_id, id);
        editor.putString(key_value,name );
        // commit writes synchronously, so the stored ids are current before the next lookup.
        editor.commit();
    }

    @Override
    public void onPause()
    {

        TLog.d(LOG, "DLNA: onPause in contentViewController");
        super.onPause();
        // Messages are unsubscribed first, so no browse result is handled while the fragment is
        // paused.
        MessagePumpEngine.removeAppMessageHandler(m_messageHandler, m_myMessages);

        Editor editor = m_sharedSettings.edit();
        // Saves the folder type for restoreStoredValues.
        editor.putInt("UPNP_CLASS", getCurrentFolderType().ordinal());
        editor.commit();

        if (contentProvider != null)
        {
            // Browse tasks are cancelled only while the wait dialog is showing, which every user
            // browse starts. Tasks without a dialog keep running.
            if(pleaseWaitDialog != null && pleaseWaitDialog.isShowing()){
                TLog.d(LOG, "DLNA: cancle all tasks on pause");
                if(mrootAsyncTask != null)
                mrootAsyncTask.cancel(true);

                if(mbrowseAsyncTask != null)
                mbrowseAsyncTask.cancel(true);

                if(mAsyncTask != null)
                mAsyncTask.cancel(true);
            }
        }
        
        // Stops the pending discovery check, so it cannot show a dialog after leaving the screen.
        m_messageHandler.removeCallbacks(m_discoveryPopup);
        m_discoveryPopup = null;
    }
    
    @Override
    public void onStop()
    {

        super.onStop();
    }

    @Override
    public void onClick(View v)
    {
        // Any click other than on the expand buttons collapses both lists.
        if (v != findViewById(R.id.expand_renderers_list_button)
                        && v != findViewById(R.id.expand_servers_list_button))
        {
            onDMRListColapse(v);
            onDMSListColapse(v);
        }

    }

    @Override
    public Dialog onCreateDialog(int id)
    {

        final Activity currentActivity = getActivity();
        // Dialogs are built only while the activity is alive and not finishing. Otherwise the base
        // class handles the request.
        if (currentActivity != null && !currentActivity.isFinishing())
        {
            if (id == DialogID.RENDERER_NOT_AVAILABLE)
            {

                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                builder.setTitle(R.string.renderer_not_available);
                builder.setMessage(R.string.renderer_not_available_message);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismisses through the field, which holds whichever renderer dialog was
                        // created last.
                        rendererDisabledDialog.dismiss();
                    }
            });
                rendererDisabledDialog = builder.create();
                return rendererDisabledDialog;

            } 
            else if (id == DialogID.SERVER_NOT_AVAILABLE)
            {

                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                builder.setTitle(R.string.server_not_available);
                builder.setMessage(R.string.server_not_available_message);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        serverDisabledDialog.dismiss();
                    }
			});
                serverDisabledDialog = builder.create();
                return serverDisabledDialog;
            }
            else if(id == DialogID.CONTENT_NOT_SUPPORTED){
                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                builder.setMessage(R.string.ITEM_NOT_SUPPORTED);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                return builder.create();
            }
            else if (id == DialogID.RENDERER_NOT_SELECTED)
            { // when we click a media to play and no renderer is selected
                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                builder.setTitle(R.string.renderer_not_selected_title);
                builder.setMessage(R.string.renderer_not_selected_body);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rendererDisabledDialog.dismiss();
                    }
                });
                rendererDisabledDialog = builder.create();
                return rendererDisabledDialog;    
            }
            else if (id == DialogID.PLEASE_WAIT_DIALOG)
            {

                // Back cancels it, but a touch outside does not.
                pleaseWaitDialog = new ProgressDialog(currentActivity);
                pleaseWaitDialog.setCancelable(true);
                pleaseWaitDialog.setCanceledOnTouchOutside(false);
                pleaseWaitDialog.setMessage(getApp().getResources().getString(R.string.please_wait));
                return pleaseWaitDialog;
            }else if(id == DialogID.HOTELTV_FILTER){
                // Removing the cached dialog first makes sure this build uses current data.
                this.getActivity().removeDialog(DialogID.HOTELTV_FILTER);
                LayoutInflater inflater=currentActivity.getLayoutInflater();
                View dialoglayout=inflater.inflate(R.layout.hoteltv_filter, null);

                ListView list = (ListView) dialoglayout.findViewById(R.id.tvlist);
                // The list starts with accessible playback devices, and taps on it go to
                // onItemClick's last branch.
                list.setAdapter(m_renderersFilterAdapter);
                List<MRADevice> devList = MRApplication.getEngine().getAccessibleDevices(ServiceCapability.PLAYBACK_CONTROLLER);                
                m_renderersFilterAdapter.setDevicesList(devList);
                m_renderersFilterAdapter.notifyDataSetChanged();
                list.setOnItemClickListener(ContentViewController.this);
                final EditText   searchField = (EditText) dialoglayout.findViewById(R.id.searchfield);
                Button  searchButton  = (Button) dialoglayout.findViewById(R.id.searchbutton);
                
                searchButton.setOnClickListener(new OnClickListener()
               {
                    
                    @Override
                    public void onClick(View v)
                    {
                        String searchText  = searchField.getText().toString();
                        List<MRADevice> listItems=  MRApplication.getEngine().getDevices(ServiceCapability.PLAYBACK_CONTROLLER);
                        ArrayList<MRADevice> filteredList = new ArrayList<MRADevice>();                            
                        
                        // Filters all playback devices, accessible or not, by case-insensitive
                        // friendly name. For example, "room 1" matches "Room 12". Blank text shows
                        // every playback device.
                        if(searchText.trim().length() != 0 &&  listItems!= null)
                        {
                            for (int i = 0; i < listItems.size(); i++)
                            {
                                MRADevice dev = (MRADevice) listItems.get(i);
                                if(dev.getFriendlyName().toLowerCase().contains(searchText.toLowerCase()))
                                {
                                    filteredList.add(dev);
                                }
                            }
                        }
                        
                        
                            if (searchText.trim().length() != 0)
                            {
                                m_renderersFilterAdapter.setDevicesList(filteredList);
                            } 
                            else
                            {
                                m_renderersFilterAdapter.setDevicesList(MRApplication.getEngine().getDevices(ServiceCapability.PLAYBACK_CONTROLLER));

                            }
                            m_renderersFilterAdapter.notifyDataSetChanged();
                    }
                });
                
                Button  allButton  = (Button) dialoglayout.findViewById(R.id.all);
                allButton.setOnClickListener(new OnClickListener()
               {
                    
                    @Override
                    public void onClick(View v)
                    {
                        m_renderersFilterAdapter.setDevicesList(MRApplication.getEngine().getDevices(ServiceCapability.PLAYBACK_CONTROLLER));
                        m_renderersFilterAdapter.notifyDataSetChanged();
                        searchField.setText("");
                    }
                });
                
                searchField.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                        // Typing only restores the full list when the field becomes blank.
                        // Filtering needs the search button.
                        if(s.toString().trim().length() == 0){
                            m_renderersFilterAdapter.setDevicesList(MRApplication.getEngine().getDevices(ServiceCapability.PLAYBACK_CONTROLLER));
                            m_renderersFilterAdapter.notifyDataSetChanged();
                       }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                    }

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                    } 
                });
                
                
                AlertDialog.Builder builder=new AlertDialog.Builder(currentActivity);
                builder.setView(dialoglayout);
                AlertDialog  alertDialog = builder.create();
                alertDialog.setOnDismissListener(new OnDismissListener()
                {

                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                    }
                });
                
                return alertDialog;
            }else if(id == DialogID.HOTELTV_PIN){
                
               
                LayoutInflater inflater=currentActivity.getLayoutInflater();
                View dialoglayout=inflater.inflate(R.layout.hotel_pin, null);
                
                TextView tvname = (TextView) dialoglayout.findViewById(R.id.tvname);
                // The current renderer id must resolve, because its name is shown and its IP
                // address receives the PIN.
                MRADevice currentRenderer = MRApplication.getEngine().getDevice(null, null, currentDMRId, null, null);
                tvname.setText("ROOM ID : "+currentRenderer.getFriendlyName());
                final EditText pinEntry = (EditText) dialoglayout.findViewById(R.id.pintext);
                final Button sendButton = (Button) dialoglayout.findViewById(R.id.sendpin);
                
                sendButton.setOnClickListener(new OnClickListener()
                {
                    
                    @Override
                    public void onClick(View v)
                    {
                        String   pinEntered = pinEntry.getText().toString();
                        HotelTVService service            = new HotelTVService(new HotelTVService.OnNetworkResult()
                        {
                            
                            @Override
                            public void onNetWorkUpdate(String result)
                            {
                               // On any network reply the dialog is removed and the reply shown.
                               // Protocol info is fetched again and both adapters redraw so
                               // canPlay reflects the unlocked renderer.
                               currentActivity.removeDialog(DialogID.HOTELTV_PIN);
                               Toast.makeText( currentActivity, result, Toast.LENGTH_LONG).show();
                               
                               MRADevice currentRenderer = MRApplication.getEngine().getDevice(null, null, currentDMRId, null, null);
                                currentRenderer.fetchProtoColoInfo();
                                onDMRListColapse(null);
                                
                                if (mUPnPAVObject_Adapter != null)
                                    mUPnPAVObject_Adapter.notifyDataSetChanged();


                                if (mUPnPAVObject_ImageAdapter != null)
                                    mUPnPAVObject_ImageAdapter.notifyDataSetChanged();
                            }
                        });
                        service.sendSecret(currentRenderer.getIpAddress(), pinEntered);
                        // Disabled after sending so the PIN is not sent twice while the reply is
                        // pending.
                        sendButton.setEnabled(false);
                    }
                });
                
                Button cancel = (Button) dialoglayout.findViewById(R.id.cancel);
                cancel.setOnClickListener(new OnClickListener()
                {
                    
                    @Override
                    public void onClick(View v)
                    {
                        // Removed, not dismissed, so the PIN field is empty next time.
                        currentActivity.removeDialog(DialogID.HOTELTV_PIN);
                    }
                });
                
                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                builder.setView(dialoglayout);
               return builder.create();
               
            }

        }
        return super.onCreateDialog(id);
    }

    public void goToPreviousFolder(View view)
    {
        // Ignored while a device list is open. contentProvider must be set, which
        // onBackButtonPressed checks.
        if (expandedDMRList == false && expandedDMSList == false)
        {
            // A negative result asks for the server to be checked and removed. Otherwise the
            // layout is restored, the cache loaded and the matching adapter refreshed.
            int res = contentProvider.browseUp();
            if (res >= 0)
            {
                refreshContent();
                
                contentProvider.loadDataToCache(2,null);
                
                if (contentProvider.getObjectType() == ObjectType.IMAGEITEM.ordinal())
                {
                    mUPnPAVObject_ImageAdapter.notifyDataSetChanged();
                }
                else
                {
                    mUPnPAVObject_Adapter.notifyDataSetChanged();
                }
                TLog.d(LOG, "DLNA: goToPreviousFolder");
                setupNames();
            } else
            {
                MessagePumpEngine.sendAppMessage(MessageID.CHECK_AND_REMOVE_DEVICE, currentDMSId);
            }
        }
    }

    public void onNowPlayingClick(View view)
    {
        if (expandedDMRList == false && expandedDMSList == false)
        {
            MRADevice renderer = MRApplication.getEngine().getDevice(null, null, currentDMRId, null, null);
            // The current renderer must resolve here. The track metadata chooses the playback
            // screen, and without metadata the button is hidden.
            PlaybackControllerService pcs = (PlaybackControllerService) renderer
                            .getService(ServiceCapability.PLAYBACK_CONTROLLER);
            if (pcs != null && pcs.isRunning())
            {
                String upnpClass = pcs.getTrackMetadata();
                if (upnpClass != null)
                {
                    launchPlaybackScreen(upnpClass, false);
                }
                else
                {
                    disableNowPlayingButton();
                    resetTypeOfDirectory();
                }
            }
        }
    }
    
    public void setBrowsable() throws Exception
    {
        // Browsing is allowed only while both device lists are collapsed. onItemClick reads this
        // through isBrowsable.
        if(contentProvider != null) {
            if(!expandedDMSList && !expandedDMRList){
                contentProvider.setBrowsable(true);
              
            } else {
                contentProvider.setBrowsable(false);
            }
        }
    }
    @Override
    public void onResume()
    {
        super.onResume();
        MRApplication.trackScreenView(MRApplication.ScreenView.SIMPLYSHARE);
        // Subscribing and refreshing happen under the handler's lock.
        synchronized (m_messageHandler)
        {
            MessagePumpEngine.addAppMessageHandler(m_messageHandler, m_myMessages);
            TLog.d(LOG, "DLNA: onResume");

            setupNowPlayingButton();
            setupNames();
            updateDMSAdapter();
            updateDMRAdapter();
            setupSlideshowInterval();
            if (ixdarioListView != null)
            {
                ixdarioListView.invalidateViews();
                ixdarioListView.postInvalidateDelayed(500);
            }
            setCurrentDMRListener();
            setCurrentDMSListener();

            m_discoveryPopup = new Runnable()
            {
                @Override
                public void run()
                {
                    checkPlaybackTvIsFound();
                }
            };

            // After 10 s checkPlaybackTvIsFound may warn that no playback TV was found.
            m_messageHandler.postDelayed(m_discoveryPopup, TV_RENDERER_DETECTION_DELAY_TIME);
            
            MRADevice selectedDevice = MRApplication.getEngine().getDevice(null, null, currentDMRId, null, null);
            // Returning to the screen with a locked hotel TV selected asks for its PIN again.
            if(selectedDevice != null){
                if(selectedDevice.isPhilipsHotelTV()){
                    if(!selectedDevice.isMediaRenderingSupported()){
                        showDialog(DialogID.HOTELTV_PIN);
                    }
                }
            }
            setHotelTVButtonState();
            
            if (contentProvider != null && currentDMRId != null)
            {
                MRADevice currentDMR = MRApplication.getEngine().getAccessibleDevice(currentDMRId,
                                ServiceCapability.PLAYBACK_CONTROLLER);
                if (currentDMR != null)
                {
                    PlaybackControllerService currentPlaybackService = (PlaybackControllerService) currentDMR
                                    .getService(ServiceCapability.PLAYBACK_CONTROLLER);
                    if (currentPlaybackService != null)
                    {
                        currentPlaybackService.isRunning();
                    }
                }
            }
        }
        
        // A system update missed while paused is applied now for the local server.
        if(m_systemUpdateId != ControlPointManager.getInstance().getSystemUpdateId()){
            TLog.i(LOG, "DLNA:m_systemUpdateId changed refresh");
            onInternalSystemUpdate(ControlPointManager.getInstance().getLocalServerUDN());
        }
    }

    private void restoreStoredValues()
    {
        // Priority: first the ControlPointManager renderer, but only if it is mid-slideshow or its
        // media state is not END_OF_LIST. Next the saved CURRENT_RENDERER_ID, if it resolves with
        // playback capability. Last, only when nothing is saved, the engine's selected device.
        String rendererID = ControlPointManager.getInstance().getCurrentRenderer();
        MRADevice device = MRApplication.getEngine().getSelectedDevice();
        // The saved server id is restored even if the device is absent. automaticallySelectDevices
        // replaces it later when it does not resolve.
        setCurrentDMSId(m_sharedSettings.getString("CURRENT_SERVER_ID", null));
        setCurrentFolderType(m_sharedSettings.getInt("UPNP_CLASS", ObjectType.CONTAINER.ordinal()));
        
        MRADevice renderer = MRApplication.getEngine().getDevice(null, null, rendererID, null, null);
        if(renderer != null && renderer.hasCapability(ServiceCapability.PLAYBACK_CONTROLLER)){
            PlaybackControllerService currentPlaybackService = (PlaybackControllerService) renderer.getService(ServiceCapability.PLAYBACK_CONTROLLER);
            if (currentPlaybackService != null && currentPlaybackService.isRunning())
            {
                UPnPAVObject avObj = currentPlaybackService.getNowPlayingObject();
                if (avObj != null)
                {
                    if (avObj.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_CLASS).contains("image"))
                    {
                        if (currentPlaybackService.getisInSlideshow())
                        {
                            TLog.i(LOG, "DLNA: slide show going on");
                            setCurrentDMRId(rendererID);
                            return;
                        }
                    } 
                    else
                    {
                        mediaPushState mediaSate = currentPlaybackService.getMediaPlaybackState();
                        if (mediaSate != mediaPushState.END_OF_LIST)
                        {
                            TLog.i(LOG, "DLNA: play on going..: " + mediaSate);
                            setCurrentDMRId(rendererID); 
                            return;
                        }
                    }
                }
            }
        }
        
        // A saved id whose device is gone leaves no renderer selected, and the selection task
        // picks one later.
        rendererID = m_sharedSettings.getString("CURRENT_RENDERER_ID", null);
        if (rendererID != null)
            {
            renderer  = MRApplication.getEngine().getDevice(null, null, rendererID, null, null);
            if(renderer != null && renderer.hasCapability(ServiceCapability.PLAYBACK_CONTROLLER)){
                TLog.i(LOG, "DLNA: can sync is false");
                setCurrentDMRId(rendererID);
            }
        } 
        else
        {
            TLog.i(LOG, "DLNA: select the device selection device.. ");
            if(device != null && device.hasCapability(ServiceCapability.PLAYBACK_CONTROLLER)){
               setCurrentDMRId(device.getDMRId());
            }
        }
    }

    private void setupContentProvider()
    {
        MRADevice device = MRApplication.getEngine().getDevice(null, null, null, currentDMSId, null);
        // The saved server's level is restored only if its content service is accessible.
        // Otherwise the list is hidden.
        if (device != null && device.hasAccessibleCapability(ServiceCapability.CONTENT_PROVIDER))
        {
            setContentProvider((ContentProviderService) device.getService(ServiceCapability.CONTENT_PROVIDER));
            setContentLayout(contentProvider.getCurrentLevel());
        } else
        {
            if (ixdarioListView != null)
                ixdarioListView.setVisibility(View.GONE);
        }
    }

    private void setupNames()
    {
        // Without a provider a fixed back text is passed and the title is left unchanged.
        if (contentProvider != null)
        {
            setFolderTitleAndBackButtonSpecialCase((TextView) findViewById(R.id.back_text),
                            (ImageView) findViewById(R.id.back_image), contentProvider.getParentTitle(),
                            contentProvider.getCurrentTitle());
        } else
        {
            setFolderTitleAndBackButtonSpecialCase((TextView) findViewById(R.id.back_text),
                            (ImageView) findViewById(R.id.back_image), "0", null);
        }
    }
    
    @Override 
    public void onBackButtonPressed(View v)
    {
        // Order: the home button goes to the base class. An open list is closed first. A browse
        // with the wait dialog up is cancelled. Inside a folder the view goes up one level.
        // Otherwise the base class handles back.
        if (v != null && v.getId() == R.id.home_button)
        {
            super.onBackButtonPressed(v);
        } else if (expandedDMRList == true)
        {
            onDMRListColapse(null);
        } else if (expandedDMSList == true)
        {
            onDMSListColapse(null);
        } else if (contentProvider != null && pleaseWaitDialog != null && pleaseWaitDialog.isShowing())
        {
            if(mrootAsyncTask != null)
            mrootAsyncTask.cancel(true);

            if(mbrowseAsyncTask != null)
            mbrowseAsyncTask.cancel(true);

            if(mAsyncTask != null)
            mAsyncTask.cancel(true);
        } 
        else if (contentProvider != null && contentProvider.getCurrentLevel() > 0)
        {
            goToPreviousFolder(null);
        } else
        {
            super.onBackButtonPressed(v);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        // Starts an endlessly repeating flash on the touched view. Returning false lets click
        // handling continue.
        AnimationSet animation = (AnimationSet) AnimationUtils.loadAnimation(getActivity(), R.anim.flash);
        animation.setRepeatMode(Animation.RESTART);
        animation.setRepeatCount(Animation.INFINITE);
        view.clearAnimation();
        view.startAnimation(animation);
        return false;
    }

    @Override
    public void onDestroyView()
    {
        TLog.i(LOG, "DLNA: onDestroyView of contentView");

        if (contentProvider != null)
        {
            // Tasks are cancelled only if the wait dialog is up.
            if(pleaseWaitDialog != null && pleaseWaitDialog.isShowing()){
                TLog.d(LOG, "DLNA: cancle all tasks on onDestroyView");
                dismissDialog(DialogID.PLEASE_WAIT_DIALOG);
                if(mrootAsyncTask != null)
                mrootAsyncTask.cancel(true);

                if(mbrowseAsyncTask != null)
                mbrowseAsyncTask.cancel(true);

                if(mAsyncTask != null)
                mAsyncTask.cancel(true);
            }
        }
        // Removes pending runnables so none runs after the views are gone.
        m_messageHandler.removeCallbacks(m_refreshlist);
        setLastClickedDevice.removeCallbacks(setLastClickedDeviceTask);
        
        if (contentProvider != null)
        {
            // Releases the row views of each layout, first for the current provider and then for
            // every accessible server.
            contentProvider.setViewManager(R.id.folder_row);
            contentProvider.setViewManager(R.id.video_row);
            contentProvider.setViewManager(R.id.audio_row);
            contentProvider.setViewManager(R.id.picture);
            contentProvider.freeViews();
        }

        
        for (MRADevice d : MRApplication.getEngine().getAccessibleDevices(ServiceCapability.CONTENT_PROVIDER))
        {
            ContentProviderService s = (ContentProviderService) d.getService(ServiceCapability.CONTENT_PROVIDER);
            s.setViewManager(R.id.folder_row);
            s.setViewManager(R.id.video_row);
            s.setViewManager(R.id.audio_row);
            s.setViewManager(R.id.picture);
            s.freeViews();
            
        }
        if (currentDMRId != null)
        {
            MRADevice currentDMR = MRApplication.getEngine().getDevice(null, null, currentDMRId, null, null);
            if (currentDMR != null)
            {
                PlaybackControllerService currentPlaybackService = (PlaybackControllerService) currentDMR
                                .getService(ServiceCapability.PLAYBACK_CONTROLLER);
                // A running slideshow on the current renderer is ended when the view is destroyed.
                if(currentPlaybackService != null && currentPlaybackService.isRunning()){
                    if (currentPlaybackService.getisInSlideshow())
                    {
                        currentPlaybackService.endSlideshow();
                    }
                }
            }
        }

        super.onDestroyView();
    }

    private class RefreshList implements Runnable
    {

        @Override
        public void run()
        {
            // Only redraws when the provider is at root level.
            if (contentProvider != null)
            {
                int currentLevel = contentProvider.getCurrentLevel();
                if (currentLevel == ROOT_LEVEL)
                {
                    setContentLayout(ROOT_LEVEL);
                }
            }
        }
    }

     private class EndlessScrollListener implements OnScrollListener
     {
        public EndlessScrollListener()
        {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            // Keeps the first visible position and visible count for scrollComplete and the
            // thumbnail threads.
            mVisibleItemCount = visibleItemCount;
            mCurrentVisibleItemCount = firstVisibleItem;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            // A page is checked only when scrolling stops and no load is running.
            if (!isLoading && scrollState == SCROLL_STATE_IDLE)
            {
                TLog.d(LOG, "DLNA: onScrollStateChanged isLoading = " + isLoading + " - scrollState " + scrollState);
                scrollComplete();
            }
        }
     }

    private boolean isLoading = false;

    private void scrollComplete()
    {
        // Nothing happens at the top of the list. For example, first visible 20 and 8 rows means
        // items 20 and 27 are checked. If both are loaded, only a refresh message is posted.
        // Otherwise the page is fetched with {0, 20, 8}.
        if (mCurrentVisibleItemCount > 0)
        {
            if (contentProvider.getPageItem(mCurrentVisibleItemCount) != null
                            && (contentProvider
                                            .getPageItem(mCurrentVisibleItemCount + mVisibleItemCount - 1) != null))
            {
                TLog.d(LOG, "DLNA: content not null");
                MessagePumpEngine.sendAppMessage(MessageID.CPS_BROWSE_MORE_COMPLETED);
            } else
            {
                if (mAsyncTask != null)
                {
                    // Cancels any earlier page load so only the latest range is fetched.
                    mAsyncTask.cancel(true);
                }
                mAsyncTask = new FillGalleryASyncTask(true);
                mAsyncTask.execute(new Integer[] { 0, mCurrentVisibleItemCount, mVisibleItemCount });
            }
        }
    }

    EndlessScrollListener scroll = new EndlessScrollListener();
    /**
     * The last non-null item drawn by either adapter. Page loads use its parent ID, and
     * CPS_BROWSE_MORE_COMPLETED uses its type.
     */
    public UPnPAVObject contentItem1;

    @Override
    public void cdsSystemUpdate(UPnPEventInfo eventInfo)
    {

    }

    @Override
    public void cdsContainerUpdate(UPnPEventInfo eventInfo)
    {

        String[] objectId;
        String udn;
        boolean isIvanlidate = false;
        // The UDN is trimmed so it matches provider UDNs.
        udn = eventInfo.getStringValue(UPnPEventInfo.UPnP_EVENT_INFO_UDN).trim();
       
        if (contentProvider != null)
        {
            if (contentProvider.getUdn().equals(udn))
            {
                TLog.d(LOG, "DLNA: test 1");
                // Under the UPnP ContentDirectory event format, ContainerUpdateIDs alternates
                // container ID and update value. Only even indexes are container IDs, so
                // "12,5,30,7" gives 12 and 30.
                objectId = eventInfo.getStringValue(UPnPEventInfo.UPnP_EVENT_INFO_CONTAINER_UPDATE_IDS).split(",");

                for (int i = 0; i < objectId.length; i += 2)
                {

                    // For the current server the navigation cache entry is dropped as well. A
                    // refresh follows only if at least one container was invalidated.
                    NavigationCache.getInstance().remove(udn + objectId[i]);
                    boolean res = contentProvider.invalidateContainer(udn + objectId[i]);
                    if (res)
                        isIvanlidate = res;
                }
                if (isIvanlidate)
                {
                    refreshCurrentView();
                }

            }
            else
            {
                for (MRADevice d : MRApplication.getEngine().getAccessibleDevices(
                        ServiceCapability.CONTENT_PROVIDER))
                {
                    ContentProviderService s = (ContentProviderService) d
                            .getService(ServiceCapability.CONTENT_PROVIDER);
                    // Other servers only get their containers invalidated and no view is
                    // refreshed.
                    if (s.getUdn().equals(udn))
                    {

                        objectId = eventInfo.getStringValue(UPnPEventInfo.UPnP_EVENT_INFO_CONTAINER_UPDATE_IDS).split(",");
                        for (int i = 0; i < objectId.length; i += 2)
                        {
                            String str = objectId[i];
                            s.invalidateContainer(udn + str);
                        }
                    }
                }
            }
        }
    }

    private void refreshCurrentView()
    {
        TLog.d(LOG, "DLNA: refreshCurrentView");
        String id = contentProvider.getCurrentID();
        String title = contentProvider.getCurrentTitle();
        int currentLevel = contentProvider.getCurrentLevel();
        TLog.d(LOG, "DLNA: test 2 leve = " + currentLevel);
        // Skipped while a browse runs. Below root the current folder is browsed again with isCDS
        // true, and at root, or with a missing ID or title, the view goes to root.
        if (!isBrowsing){
            if (id != null && title != null && currentLevel > ROOT_LEVEL)
            {
                String serverudn = contentProvider.getUdn();
                int index = id.indexOf(serverudn);
                // The current ID starts with the server UDN, so the text after it is the object
                // ID. For example, UDN "uuid:1" and ID "uuid:164" give "64".
                String temp = id.substring(index + serverudn.length(), id.length());

                if (mbrowseAsyncTask != null)
                    mbrowseAsyncTask.cancel(true);

                // cdsBrowseCallBack sends the view to root if the folder no longer browses.
                mbrowseAsyncTask = new browseDownASyncTask(temp, title, true, true, new cdsBrowseCallBack());
                mbrowseAsyncTask.execute();
            } else {
                goToRoot();
            }
        } else {
            TLog.d(LOG, "DLNA: previous browse going on.. dont do anything now");
        }
    }
    
    public class ContentAdapter extends BaseAdapter
    {
        private final BitmapFunctionality mBitmapFunc;

        public ContentAdapter(Context context)
        {
            mBitmapFunc = new BitmapFunctionality(context);
        }

        @Override
        public int getCount()
        {
            // The count is the provider's list size, including slots not loaded yet, which getView
            // shows as empty cells.
            int numberOfItemInList = 0;
            if (contentProvider != null)
            {
                numberOfItemInList = contentProvider.getNumberOfItemInList();
            } else
            {
                TLog.d(LOG, "DLNA: getItem is null");
            }
            return numberOfItemInList;
        }
               
        @Override
        public UPnPAVObject getItem(int position)
        {
            UPnPAVObject pageItem = null;
            if (contentProvider != null)
            {
                pageItem = contentProvider.getPageItem(position);
            }
            else
            {
                TLog.d(LOG, "DLNA: getItem is null");
            }
            return pageItem;
        }
        
        @Override
        public long getItemId(int position)
        {
            return 0;
        }
       
        @Override
        public int getViewTypeCount()
        {
            // One view type per ObjectType, so recycled rows come from the same kind of item.
            return ObjectType.values().length;
        }

        @Override
        public int getItemViewType(int position)
        {
            int i = 0;
            if (contentProvider != null)
            {
                UPnPAVObject content = contentProvider.getPageItem(position);
                // A slot not loaded yet reports CONTAINER as its view type.
                if (content == null)
                    return ObjectType.CONTAINER.ordinal();

                i = content.getIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_TYPE);
            } 
            else
            {
                i = ObjectType.CONTAINER.ordinal();
            }
            return i;

        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent)
        {   
            View row = convertView;
            // contentProvider must be set before the list draws rows.
            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            UPnPAVObject content = contentProvider.getPageItem(position);
          
            if (content != null)
                contentItem1 = content;
            

            // Each empty slot drawn cancels the running page load and starts a new one from that
            // position.
            if (content == null)
            {
                if (mAsyncTask != null)
                {
                    mAsyncTask.cancel(true);
                }
                mAsyncTask = new FillGalleryASyncTask(true);
                mAsyncTask.execute(new Integer[] { 0, position, mVisibleItemCount });
                if (row == null)
                {
                    row = vi.inflate(R.layout.listcell_empty_picture, null);
                }

            } else
            {
                int objectType = content.getIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_TYPE);
                if (objectType == ObjectType.CONTAINER.ordinal())
                {
                    if (row == null)
                    {
                        row = vi.inflate(R.layout.folder_row, null);
                    }
                    TextView text = (TextView) row.findViewById(R.id.folder_text);
                    ImageView image = (ImageView) row.findViewById(R.id.folder_icon);
                    // A recycled row that lacks the expected child views is inflated again. The
                    // same check is repeated for each type below.
                    if ((text == null) || (image == null))
                    {
                        row = vi.inflate(R.layout.folder_row, null);
                        text = (TextView) row.findViewById(R.id.folder_text);
                        image = (ImageView) row.findViewById(R.id.folder_icon);
                    } 
                    
                    int childcount = content.getIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_CHILD_COUNT);
                    // Shows the title with its child count, for example "Music (12)".
                    text.setText(content.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_TITLE) + " ("+childcount+")" );
                    image.setImageResource(R.drawable.default_source_icon);   
                } 

                else if (objectType == ObjectType.AUDIOITEM.ordinal())
                {
                    try {
                        try {
                        if (row == null)
                        {
                            row = vi.inflate(R.layout.audio_row, null);
                        }
                        ImageView audioIcon = (ImageView) row.findViewById(R.id.audio_icon);
                        TextView audioText = (TextView) row.findViewById(R.id.audio_text);
                        if ((audioText == null) || (audioIcon == null))
                        {
                            row = vi.inflate(R.layout.audio_row, null);
                            audioIcon = (ImageView) row.findViewById(R.id.audio_icon);
                            audioText = (TextView) row.findViewById(R.id.audio_text);
                        }                        
                        audioText.setTextColor(Color.BLACK);
                        audioText.setText(content.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_TITLE));
                        // Rows the current renderer cannot play are greyed.
                        if(!ControlPointManager.getInstance().canPlay(content)){
                            row.setBackgroundColor(mContext.getResources().getColor(R.color.btn_text_with_image_disabled));
                            audioText.setTextColor(Color.GRAY);
                        } else {
                            row.setBackgroundColor(mContext.getResources().getColor(R.color.tabTransparent));
                        }
                        audioIcon.setImageResource(R.drawable.icon_list_music);
                        // Only a cached bitmap is used here. Loading is left to the thumbnail
                        // threads.
                        Bitmap bitmap = mBitmapFunc.loadBitmapFromCache(content.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_ALBUM_ART_URI), position);
                        if (bitmap != null)
                            audioIcon.setImageBitmap(bitmap);
                        } catch (RejectedExecutionException e) {
                            TLog.e(LOG, "DLNA: error  "+e.getMessage());
                            
                        }
                    }
                    catch (Throwable e)
                    {
                        throw e;
                    }

                }

                else if (objectType == ObjectType.VIDEOITEM.ordinal())
                {
                    if (row == null)
                    {
                        row = vi.inflate(R.layout.video_row, null);
                    }
                    ImageView videoIcon = (ImageView) row.findViewById(R.id.video_icon);
                    TextView videoText = (TextView) row.findViewById(R.id.video_title);
                    TextView videoTime = (TextView) row.findViewById(R.id.video_time);
                    if ((videoIcon == null) || (videoText == null) || (videoTime == null))
                    {
                        row = vi.inflate(R.layout.video_row, null);
                        videoIcon = (ImageView) row.findViewById(R.id.video_icon);
                        videoText = (TextView) row.findViewById(R.id.video_title);
                        videoTime = (TextView) row.findViewById(R.id.video_time);
                    }
                    videoText.setTextColor(Color.BLACK);
                    // A value above 0 is multiplied by 1000 before milisecToString formats it.
                    // Otherwise the MIME type is shown in its place.
                    int duration = content.getResourceValueInt(45, 0);
                    videoText.setText(content.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_TITLE));
                    if (duration > 0){
                        videoTime.setText( ControlPointManager.getInstance().milisecToString(duration*1000));
                    } else {
                        videoTime.setText(content.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_MIME_TYPE));
                    }
                    if(!ControlPointManager.getInstance().canPlay(content)){
                        row.setBackgroundColor(mContext.getResources().getColor(R.color.btn_text_with_image_disabled));
                        videoText.setTextColor(Color.GRAY);
                    } else {
                        row.setBackgroundColor(mContext.getResources().getColor(R.color.tabTransparent));
                    }
                    
                    videoIcon.setImageResource(R.drawable.icon_list_video);

                    try {
                        try {
                            Bitmap bitmap = mBitmapFunc.loadBitmapFromCache(content.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_ALBUM_ART_URI), position);
                            if (bitmap != null)
                                videoIcon.setImageBitmap(bitmap);
                        } catch (RejectedExecutionException e) {
                            TLog.e(LOG, "DLNA: RejectedExecutionException = " + e.getMessage());
                        }
                    }
                    catch (Throwable e)
                    {
                        throw e;
                    }
                }

                else if (objectType == ObjectType.IMAGEITEM.ordinal())
                {
                    if (row == null)
                    {
                        // Images in the list reuse the video row layout, with the time text
                        // cleared.
                        row = vi.inflate(R.layout.video_row, null);
                    }
                    ImageView pictureImage = (ImageView) row.findViewById(R.id.video_icon);
                    TextView pictureText = (TextView) row.findViewById(R.id.video_title);
                    TextView videoTime = (TextView) row.findViewById(R.id.video_time);
                    if ((pictureImage == null) || (pictureText == null) || (videoTime == null))
                    {
                        row = vi.inflate(R.layout.video_row, null);
                        pictureImage = (ImageView) row.findViewById(R.id.video_icon);
                        pictureText = (TextView) row.findViewById(R.id.video_title);
                        videoTime = (TextView) row.findViewById(R.id.video_time);  
                    }
                    videoTime.setText("");
                    pictureText.setTextColor(Color.BLACK);
                    // Uses the item's toString as its caption.
                    pictureText.setText(content.toString());
                    if(!ControlPointManager.getInstance().canPlay(content)){
                        row.setBackgroundColor(mContext.getResources().getColor(R.color.btn_text_with_image_disabled));
                        pictureText.setTextColor(Color.GRAY);
                    } else {
                        row.setBackgroundColor(mContext.getResources().getColor(R.color.tabTransparent));
                    }      
                    pictureImage.setImageResource(R.drawable.default_photo_background);

                    try {
                        try {
                            String url = content.getThumbnailURL();
                            Bitmap bitmap = mBitmapFunc.loadBitmapFromCache(url, position);
                            if (bitmap != null)
                                pictureImage.setImageBitmap(bitmap);
                        } catch (RejectedExecutionException e) {
                        }
                    }
                    catch (Throwable e)
                    {
                        throw e;
                    }
                }

                else
                {
                    if (row == null)
                    {
                        row = vi.inflate(R.layout.listcell_empty_picture, null);
                    }
                    TextView text = (TextView) row.findViewById(R.id.message);
                    if (text == null)
                    {
                        row = vi.inflate(R.layout.listcell_empty_picture, null);
                        text = (TextView) row.findViewById(R.id.message);
                    }
                    text.setText(content.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_TITLE));
                }

                if (row != null)
                {
                    // This background replaces the one set above: the highlighted row gets light
                    // grey and all others transparent.
                    if (m_index != null)
                    {
                        if (m_index.equals(contentProvider.getUdn() + content.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_ID)))
                        {
                            row.setBackgroundColor(Color.LTGRAY);
                        }
                        else
                        {
                            row.setBackgroundColor(Color.TRANSPARENT);
                        }
                    } 
                    else
                    {
                        row.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
            return row;
        }
    }

    public class ImageContentAdapter extends BaseAdapter
    {
        private Context mContext = null;
        private final BitmapFunctionality mBitmapFunc;
        private final LayoutInflater mInflater;

        public ImageContentAdapter(Context context)
        {
            mContext = context;
            mBitmapFunc = new BitmapFunctionality(mContext);
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            // Unlike ContentAdapter these methods do not check contentProvider, so it must be set
            // while the grid is used.
            return contentProvider.getNumberOfItemInList();
        }

        @Override
        public UPnPAVObject getItem(int position)
        {
            return contentProvider.getPageItem(position);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public int getViewTypeCount()
        {
            // Two kinds of cell: empty placeholders (type 0) and picture cells (type 1).
            return 2;
        }

        @Override
        public int getItemViewType(int position)
        {
            UPnPAVObject currentItem = contentProvider.getPageItem(position);
            return currentItem == null ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            UPnPAVObject currentItem = contentProvider.getPageItem(position);
            View cell = convertView;

            if (currentItem != null)
                contentItem1 = currentItem;

            // An empty slot starts a page load from that position and shows a placeholder cell.
            if (currentItem == null)
            {
                if (mAsyncTask != null)
                {
                    mAsyncTask.cancel(true);
                }
                mAsyncTask = new FillGalleryASyncTask(true);
                mAsyncTask.execute(new Integer[] { 0, position, mVisibleItemCount });
                if (cell == null)
                {
                    cell = mInflater.inflate(R.layout.listcell_empty_picture, null);
                }
            } else
            {
                if (cell == null)
                {
                    cell = mInflater.inflate(R.layout.picture_row, null);
                }
                TextView pictureText = (TextView) cell.findViewById(R.id.picture_text);
                ImageView pictureImage = (ImageView) cell.findViewById(R.id.picture_image);
                // A recycled cell without picture_text is inflated again.
                if (pictureText != null)
                {
                    pictureText.setTextColor(Color.BLACK);
                    pictureText.setText(currentItem.toString());
                } else
                {
                    cell = mInflater.inflate(R.layout.picture_row, null);
                    pictureText = (TextView) cell.findViewById(R.id.picture_text);
                    pictureImage = (ImageView) cell.findViewById(R.id.picture_image);
                }

                int objectType = currentItem.getIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_TYPE);
                // Folders inside an image folder show the source icon and are never greyed.
                if (objectType == ObjectType.CONTAINER.ordinal())
                {
                    if (pictureImage != null)
                    {
                        pictureImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        pictureImage.setImageResource(R.drawable.default_source_icon);
                    }
                    cell.setBackgroundColor(mContext.getResources().getColor(R.color.tabTransparent));
                } else
                {
                    if(!ControlPointManager.getInstance().canPlay(currentItem)){
                        cell.setBackgroundColor(mContext.getResources().getColor(R.color.btn_text_with_image_disabled));
                        pictureText.setTextColor(Color.GRAY);
                    } else {
                        cell.setBackgroundColor(mContext.getResources().getColor(R.color.tabTransparent));
                    }
                    if (pictureImage != null)
                    {
                        pictureImage.setImageResource(R.drawable.default_photo_background);
                    }

                    try {
                        try {
                            String url = currentItem.getThumbnailURL();
                            Bitmap bitmap = mBitmapFunc.loadBitmapFromCache(url, position);
                            if (bitmap != null)
                                pictureImage.setImageBitmap(bitmap);
                        } catch (RejectedExecutionException e) {
                        }
                    }
                    catch (Throwable e)
                    {
                        throw e;
                    }
                }

                // As in ContentAdapter, the highlight replaces the background chosen above.
                if (m_index != null)
                {
                    if (m_index.equals(contentProvider.getUdn() + currentItem.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_ID)))
                    {
                        cell.setBackgroundColor(Color.LTGRAY);
                    }
                    else
                    {
                        cell.setBackgroundColor(Color.TRANSPARENT);
                    }
                } 
                else
                {
                    cell.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            return cell;
        }
    }

    /**
     * The host activity must implement this. showPlaybackScreen and onItemClick cast getActivity()
     * to it.
     */
    public interface ContentViewControllerListener
    {
        public enum ContentType
        {
            AUDIO, VIDEO, IMAGE
        }

        public void showPlayback(ContentType contentType, String rendererId, String serverId,
                        boolean individualFileSelection, String title);

        public void hidePlayback();

    }
    
    /**
     * Adapter for the renderer, server and filtered renderer lists.
     */
    private class DevicesAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater = null;
        /**
         * setDevicesList replaces this list, and sort edits it in place.
         */
        private List<MRADevice> m_list = new ArrayList<MRADevice>();
        private int type = -1;

        DevicesAdapter(int type)
        {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.type = type;
        }

        public void sort()
        {
            // Servers and renderers use their own expanded flag and current id. Any other type
            // uses false and null, so sort keeps only the first device.
            boolean expanded = false;
            String id = null;

            if (type == DEVICE_ADAPTER_SERVER)
            {
                expanded = expandedDMSList;
                id = currentDMSId;
            } 
            else if (type == DEVICE_ADAPTER_RENDERER)
            {
                expanded = expandedDMRList;
                id = getCurrentRendererId();
            }

            // An open list shows every device with the current one first. A collapsed list shows a
            // single device.
            if (expanded)
            {
                currentOnTop(id);
            } 
            else
            {
                showOnlyCurrent(id);
            }
        }

        @Override
        public int getCount()
        {
            return m_list.size();
        }

        @Override
        public MRADevice getItem(int position)
        {
            return m_list.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;

            if (row == null)
            {
                // Each adapter has one type, so a recycled row always has the right layout.
                switch (type)
                {
                case DEVICE_ADAPTER_RENDERER:
                    row = mInflater.inflate(R.layout.renderer_row, null);
                    break;
                case DEVICE_ADAPTER_SERVER:
                    row = mInflater.inflate(R.layout.server_row, null);
                    break;
                case DEVICE_ADAPTER_FILTER_RENDERER:
                    row = mInflater.inflate(R.layout.hotel_renderer_row, null);
                    break;
                }
            }

            if (type == DEVICE_ADAPTER_SERVER)
            {
                setViewForServer(row, position);
            } 
            else if (type == DEVICE_ADAPTER_RENDERER)
            {
                setViewForRenderer(row, position);
            }
            else if(type == DEVICE_ADAPTER_FILTER_RENDERER){
                setViewForfilterRenderer( row,  position);
            }

            return row;
        }

        private void setViewForRenderer(View row, int position)
        {

            TextView indicator = (TextView) row.findViewById(R.id.renderer_played_on_the_text);
            TextView name = (TextView) row.findViewById(R.id.title);
            TextView description = (TextView) row.findViewById(R.id.description);
            ImageView icon = (ImageView) row.findViewById(R.id.renderer_icon);

            MRADevice device = getItem(position);
            // The display name is used when set, otherwise the friendly name.
            if (device.getDisplayName() != null)
            {
                name.setText(device.getDisplayName());
            } else
            {
                name.setText(device.getFriendlyName());
            }

            description.setText(device.getDlnaDmrModelDescription());
            row.setTag(device);
            Bitmap rendererIcon = device.getIcon(device.getDMRId());

            if (rendererIcon != null)
                icon.setImageDrawable(new BitmapDrawable(rendererIcon));
            else
            {
                icon.setImageResource(R.drawable.tv_icon);
            }

            name.setTextColor(Color.DKGRAY);

            // The played-on indicator marks the current renderer.
            if (getCurrentRendererId() != null && getCurrentRendererId().equals(getItem(position).getDMRId()))
            {
                indicator.setVisibility(View.VISIBLE);
            } 
            else
            {
                indicator.setVisibility(View.GONE);
            }
        }
        
        private void setViewForfilterRenderer(View row, int position)
        {

            TextView indicator = (TextView) row.findViewById(R.id.renderer_played_on_the_text);
            TextView name = (TextView) row.findViewById(R.id.title);
            TextView description = (TextView) row.findViewById(R.id.description);
            ImageView icon = (ImageView) row.findViewById(R.id.renderer_icon);

            MRADevice rendererDevice = getItem(position);
            name.setText(rendererDevice.getFriendlyName());

            description.setText(rendererDevice.getDlnaDmrModelDescription());
            row.setTag(rendererDevice);
            Bitmap rendererIcon = rendererDevice.getIcon(rendererDevice.getDMRId());

            if (rendererIcon != null)
                icon.setImageDrawable(new BitmapDrawable(rendererIcon));
            else
            {
                icon.setImageResource(R.drawable.tv_icon);
            }

            name.setTextColor(Color.DKGRAY);
            // Filter rows show only the name and icon.
            indicator.setVisibility(View.GONE);
            description.setVisibility(View.GONE);

            
        }

        private void setViewForServer(View row, int position)
        {
            MRADevice device = getItem(position);
            TextView indicator = (TextView) row.findViewById(R.id.server_content_from_text);
            TextView name = (TextView) row.findViewById(R.id.server_text);
            ImageView icon = (ImageView) row.findViewById(R.id.server_icon);

            if (device.getDisplayName() != null)
            {
                name.setText(device.getDisplayName());
            } else
            {
                name.setText(device.getFriendlyName());
            }

            row.setTag(device);

            // A local server gets the phone icon, and other servers their own icon or a default.
            if (device.isLocal())
            {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.list_icon_phone));
            } else
            {
                Bitmap deviceIcon = device.getIcon(device.getDMSId());
                if (deviceIcon != null)
                    icon.setImageDrawable(new BitmapDrawable(deviceIcon));
                else
                {
                    icon.setImageResource(R.drawable.default_source_icon);
                }
            }

            name.setTextColor(Color.DKGRAY);

            if (currentDMSId != null && currentDMSId.equals(getItem(position).getDMSId()))
            {
                indicator.setVisibility(View.VISIBLE);
            } 
            else
            {
                indicator.setVisibility(View.GONE);
            }
        }

        public void setDevicesList(List<MRADevice> devices)
        {
            // Keeps the given list object itself, so sort later removes entries from that same
            // list.
            m_list = devices;
        }

        private void currentOnTop(String id)
        {
            MRADevice addDevice = null;

            // Removes entries without an id of this kind and moves the current device to index 0.
            // The scan stops at the match, so later entries are not checked. For example, [A, B,
            // C] with B current gives [B, A, C].
            if (type == DEVICE_ADAPTER_RENDERER)
            {
                Iterator<MRADevice> i = m_list.iterator();
                MRADevice dev;
                while (i.hasNext())
                {
                    dev = (MRADevice) i.next();
                    if (dev.getDMRId() == null)
                    {
                        i.remove();
                    } else if (dev.getDMRId().equals(id))
                    {
                        i.remove();
                        addDevice = dev;
                        break;
                    }
                }
                if (addDevice != null)
                {
                    m_list.add(0, addDevice);
                }

            } 
            else if (type == DEVICE_ADAPTER_SERVER)
            {
                Iterator<MRADevice> i = m_list.iterator();
                MRADevice dev;
                while (i.hasNext())
                {
                    dev = (MRADevice) i.next();
                    if (dev.getDMSId() == null)
                    {
                        i.remove();
                    } else if (dev.getDMSId().equals(id))
                    {
                        i.remove();
                        addDevice = dev;
                        break;
                    }
                }
                if (addDevice != null)
                {
                    m_list.add(0, addDevice);
                }

            }
        }

        private void showOnlyCurrent(String id)
        {
            MRADevice currentDevice = null;
            boolean currentRendererFound = false;
            // Keeps only the current device. If id is null or not found, it keeps the first entry
            // instead. For example, [A, B, C] with C current gives [C], and with a missing id
            // gives [A]. An empty list stays empty.
            if (id != null)
            {

                for (MRADevice d : m_list)
                {
                    if (type == DEVICE_ADAPTER_SERVER)
                    {
                        if (d.getDMSId().equals(id))
                        {
                            currentDevice = d;
                            currentRendererFound = true;
                            break;
                        }

                    } else if (type == DEVICE_ADAPTER_RENDERER)
                    {
                        if (d.getDMRId().equals(id))
                        {
                            currentDevice = d;
                            currentRendererFound = true;
                            break;
                        }
                    }
                }
                
                if(currentDevice != null){
                    m_list.clear();
                    m_list.add(currentDevice);
                }
            }

            if (m_list.size() > 0 && (currentRendererFound == false || id == null))
            {
                currentDevice = m_list.get(0);
                m_list.clear();
                m_list.add(currentDevice);
            }
        }

        void setLastClickedDevice(MRADevice dev)
        {
            // Goes through the id setters, so subscriptions move with the selection. The list is
            // redrawn even when dev is null.
            if (dev != null)
            {
                if (type == DEVICE_ADAPTER_SERVER)
                {
                    setCurrentDMSId(dev.getDMSId());
                } 
                else if (type == DEVICE_ADAPTER_RENDERER)
                {
                    setCurrentDMRId(dev.getDMRId());
                }
            }
            notifyDataSetChanged();
        }
    }
}
