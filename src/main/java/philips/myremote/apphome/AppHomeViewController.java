/*
 * Drives the app's home screen: a list of feature rows whose contents depend on the current
 * home-screen mode (normal, information or set-up) and on the capabilities of the selected device.
 * onActivityCreated fills the fixed information and set-up lists. onDeviceSelectionUpdate rebuilds
 * the normal-mode list whenever device messages from MessagePumpEngine arrive. PillerListAdapter
 * reads whichever list matches the mode held by the application object, and tags each row with its
 * listItems value. onItemClick reads that tag back, optionally runs a wake-up dialog for the
 * device, and then forwards the action to the hosting activity through
 * AppHomeViewControllerListener.
 */
package philips.myremote.apphome;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import philips.myremote.MRApplication;
import philips.myremote.base.BaseFragment;
import philips.myremote.base.WakeUpDialogs;
import philips.myremote.base.WakeUpDialogs.WakeUpListener;
import philips.myremote.base.WakeUpDialogs.WakeUpResult;
import philips.myremote.epg.EPGUtils;
import philips.myremote.epg.ReminderDialog;
import philips.myremote.services.MRADevice;
import philips.myremote.services.PlaybackControllerService;
import philips.myremote.services.ServiceCapability;
import philips.myremote.utils.DialogID;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.MessagePumpEngine.MessageID;
import philips.myremote.utils.TLog;
import philips.myremote.utils.Utils;
import philips.myremote.virtualremote.VirtualRemoteActivity;
import philips.oneremote.R;

/**
 * This class shows the main application screen.This class is derived from BaseFragment class
 */
public class AppHomeViewController extends BaseFragment implements
AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String LOG = AppHomeViewController.class.getSimpleName();

    /**
     * Registered in onCreateView and removed in onDestroyView, so reminder and EPG-availability
     * messages reach this fragment for as long as its view exists, even while it is paused.
     */
    private static final MessagePumpEngine.MessageID[] m_alwaysMessages = {
        MessagePumpEngine.MessageID.SHOW_REMINDER_MESSAGE,
        MessagePumpEngine.MessageID.EPG_DEVICE_AVAILABLE
            };
    /**
     * Registered in onResume and removed in onPause, so device and list-update messages are
     * handled only while the fragment is in the foreground.
     */
    private static final MessagePumpEngine.MessageID[] m_myMessages = {
        MessagePumpEngine.MessageID.APP_HOME_PILLER_UPDATE,
        MessagePumpEngine.MessageID.DM_DEVICE_ADDED,
        MessagePumpEngine.MessageID.DM_CAPABILITY_LOST_JS,
        MessagePumpEngine.MessageID.DM_CAPABILITY_ADDED_JS,
        MessagePumpEngine.MessageID.DM_CAPABILITY_ADDED_DMR,
        MessagePumpEngine.MessageID.DEVICE_SELECTION_CHANGED
            };

    /**
     * Used as the Message.what code of the delayed "hide searching dialog" message, not as a time;
     * the delay itself comes from the release_conf_load_delaytime resource, and handleMessage
     * checks for this code before trying MessageID.getID.
     */
    private static final int APPHOME_STARTUP_DELAY = 1000;

    /* Last clicked list item in each home screen mode */
    public static AppHomeViewController.listItems m_lastClickedItemInInfoMode = AppHomeViewController.listItems.INFORMATION_GETTING_STARTED;
    public static AppHomeViewController.listItems m_lastClickedItemInSettingsMode = AppHomeViewController.listItems.SETTING_SIMPLY_SHARE;
    /**
     * These three values are static, so they outlive any single fragment instance; each is updated
     * only when its row's action actually proceeds, and NORMAL_CONTROL never updates the
     * normal-mode value.
     */
    public static AppHomeViewController.listItems m_lastClickedItemInNormalMode = AppHomeViewController.listItems.NORMAL_WELCOME_SCREEN;

    private PillerListAdapter m_pillerListAdapter;
    private Button m_deviceName, m_information, m_setUp;
    private ListView m_list;
    /**
     * Filled from the "lastUsed" shared preferences by setDefaultRenderer; the id is matched
     * against device DMR ids in onDestroyView to stop that renderer.
     */
    private String m_lastClickedRenderer = null;
    private String m_lastClickedRendererId = null;
    /**
     * Obtained in onActivityCreated; onDeviceSelectionUpdate relies on it, so that method must not
     * run before onActivityCreated has completed.
     */
    private WifiManager wifiManager;
    /**
     * Row order for normal mode, cleared and rebuilt in onDeviceSelectionUpdate; the adapter uses
     * an index into this list as the row position.
     */
    final private ArrayList<listItems> m_deviceSupportedFetures = new ArrayList<listItems>();
    /**
     * Row order for information and set-up modes, filled once per onActivityCreated; clear() runs
     * first so that recreating the view does not add duplicate rows.
     */
    final private ArrayList<listItems> m_infoSupportedFetures = new ArrayList<listItems>();
    final private ArrayList<listItems> m_setupSupportedFetures = new ArrayList<listItems>();
    /**
     * Set in onAttach and never reset in this class; onClick casts it to the concrete host type.
     */
    private Activity m_activity;
    /**
     * Row identifiers for all three modes; the adapter stores one as each row view's tag, and
     * onItemClick switches on it.
     */
    public enum listItems{
        INFORMATION_GETTING_STARTED,
        INFORMATION_SIMPLY_SHARE,
        INFORMATION_TV_GUIDE,
        INFORMATION_CONTROL,
        INFORMATION_TAD,
        NORMAL_WELCOME_SCREEN,
        NORMAL_SIMPLY_SHARE,
        NORMAL_TV_GUIDE,
        NORMAL_CONTROL,
        NORMAL_TAD,

        SETTING_SIMPLY_SHARE,
        SETTING_TV_GUIDE,
        SETTING_TAD,
        SETTING_CONTROL
    }
    private TextView m_appmodeText;
    private TextView m_versionNametext;
    /**
     * Set in onCreateView and cleared in onDestroyView; dialogs, wake-up prompts and header
     * updates check it for null so they do nothing once the view is gone.
     */
    private Activity m_currentActivity = null;
    final private Bundle m_bundle = null;

    /**
     * The hosting activity must implement this interface, because onItemClick,
     * showContentBrowsing, showTad and onEpgClicked cast the activity to it without checking its
     * type.
     */
    public interface AppHomeViewControllerListener {
        public void showInformationForGettingStarted();
        public void showInformationForSimplyShare();
        public void showInformationForTVGuide();
        public void showInformationForControl();
        public void showInformationForTAD();
        public void showSettingsForSimplyShare();
        public void showSettingsForTVGuide();
        public void showSettingsForTAD();
        public void showSettingsForControl();
        public void showTADView();
        public void showContentBrowsing();
        public void onEpgClicked(MRADevice deviceToUse);
        public void showReminderDetails(Bundle bundle);
        public void wifiLock();
    }


    /**
     * Handles the click of list item
     *
     * @param parent The AdapterView where the click has happened.
     * @param view The view within the AdapterView that was clicked
     * @param position The position of the view in the adapter.
     * @param id The row id of the item that was clicked (given by id of the list item that was passed on to the adapter for creating the view)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        TLog.d(LOG, "onItemClick");
        // The cast throws ClassCastException if the host does not implement the listener; the null
        // check below covers only a detached fragment.
        AppHomeViewControllerListener AppHome = (AppHomeViewControllerListener)getActivity();
        MRADevice selectedDevice = MRApplication.getEngine().getSelectedDevice();
        if (view != null && AppHome != null) {
        // The tag is set in PillerListAdapter.getView, so the row's meaning follows the list for
        // the current mode and not the click position.
        listItems selected_item = (listItems)(view.getTag());
            switch (selected_item){
            case INFORMATION_GETTING_STARTED:
                m_lastClickedItemInInfoMode = listItems.INFORMATION_GETTING_STARTED;
                AppHome.showInformationForGettingStarted();
                break;
            case INFORMATION_SIMPLY_SHARE:
                m_lastClickedItemInInfoMode = listItems.INFORMATION_SIMPLY_SHARE;
                AppHome.showInformationForSimplyShare();
                break;
            case INFORMATION_TV_GUIDE:
                m_lastClickedItemInInfoMode = listItems.INFORMATION_TV_GUIDE;
                AppHome.showInformationForTVGuide();
                break;
            case INFORMATION_CONTROL:
                m_lastClickedItemInInfoMode = listItems.INFORMATION_CONTROL;
                AppHome.showInformationForControl();
                break;
            case INFORMATION_TAD:
                m_lastClickedItemInInfoMode = listItems.INFORMATION_TAD;
                AppHome.showInformationForTAD();
                break;
            case NORMAL_SIMPLY_SHARE:
                // With no selected device, content browsing still opens directly and the click is
                // logged; the TV guide and TAD branches below do nothing in that case.
                if(selectedDevice != null) {
                // A device lacking VIRTUAL_REMOTE but offering WAKEUP_ON_WIRELESS_LAN is taken to
                // be asleep, so the user is first offered a wake-up prompt; other devices go
                // straight to the action.
                if(!selectedDevice.hasCapability(ServiceCapability.VIRTUAL_REMOTE) &&
                        selectedDevice.hasCapability(ServiceCapability.WAKEUP_ON_WIRELESS_LAN)){
                TLog.d(LOG, "wakeing up offline device");
                // If the activity is gone or finishing, no prompt is shown and the click has no
                // effect.
                if(m_currentActivity != null && m_currentActivity.isFinishing() == false) {
                WakeUpDialogs ob=new WakeUpDialogs(m_currentActivity);
                ob.setListener(new WakeUpListener(){
                @Override
                public void onWakeUpResult(WakeUpResult result) {
                TLog.i(LOG, "Wake up result:"+result);
                m_lastClickedItemInNormalMode = listItems.NORMAL_SIMPLY_SHARE;
                    // Content browsing opens for every wake-up result, including a declined or
                    // failed one.
                    showContentBrowsing();
                }
                });
                ob.confirmWakeUpPopUp(MRApplication.getEngine().getSelectedDevice());
                    }
                }else{
                    m_lastClickedItemInNormalMode = listItems.NORMAL_SIMPLY_SHARE;
                    showContentBrowsing();
                }
                }else{
                m_lastClickedItemInNormalMode = listItems.NORMAL_SIMPLY_SHARE;
                showContentBrowsing();
                TLog.w(LOG, "Selected device is null, simply share selected");
                }
                break;
            case NORMAL_TV_GUIDE:
                if(selectedDevice != null) {
                if(!selectedDevice.hasCapability(ServiceCapability.VIRTUAL_REMOTE) &&
                        selectedDevice.hasCapability(ServiceCapability.WAKEUP_ON_WIRELESS_LAN)){
                TLog.d(LOG, "wakeing up offline device");
                if(m_currentActivity != null && m_currentActivity.isFinishing() == false){
                WakeUpDialogs ob=new WakeUpDialogs(m_currentActivity);
                ob.setListener(new WakeUpListener(){
                @Override
                public void onWakeUpResult(WakeUpResult result) {
                TLog.i(LOG, "Wake up result:"+result);
                m_lastClickedItemInNormalMode = listItems.NORMAL_TV_GUIDE;
                // Example: if the user declines and EPGUtils.isLinkedDevice is false, nothing
                // opens; if the device is linked, the guide opens even after a failed wake-up, and
                // SUCCESS always opens it.
                if((result == WakeUpResult.USER_DECLINED || result == WakeUpResult.USER_CANCELLED || result == WakeUpResult.FAILURE) &&
                EPGUtils.isLinkedDevice(selectedDevice) == false){
                // Do Nothing
                }else{
                onEpgClicked(selectedDevice);
                }
                }
                });
                ob.confirmWakeUpPopUp(MRApplication.getEngine().getSelectedDevice());
                }
                }else{
                m_lastClickedItemInNormalMode = listItems.NORMAL_TV_GUIDE;
                onEpgClicked(selectedDevice);
                }
                }else{
                TLog.w(LOG, "Selected device is null");
                }
                break;
            // Opens the virtual remote with no device check and no wake-up prompt, and leaves
            // m_lastClickedItemInNormalMode unchanged.
            case NORMAL_CONTROL:
                VirtualRemoteActivity.startVirtualRemote(getActivity());
                break;
            case NORMAL_TAD:
                if(selectedDevice != null) {
                if(!selectedDevice.hasCapability(ServiceCapability.VIRTUAL_REMOTE) &&
                        selectedDevice.hasCapability(ServiceCapability.WAKEUP_ON_WIRELESS_LAN)){
                TLog.d(LOG, "wakeing up offline device");
                if(m_currentActivity != null && m_currentActivity.isFinishing() == false){
                WakeUpDialogs ob=new WakeUpDialogs(m_currentActivity);
                ob.setListener(new WakeUpListener(){
                @Override
                public void onWakeUpResult(WakeUpResult result) {
                TLog.i(LOG, "Wake up result:"+result);
                // Unlike the other two normal-mode wake-up flows, TAD proceeds only on a
                // successful wake-up; any other result leaves the screen as it is.
                if(result == WakeUpResult.SUCCESS){
                m_lastClickedItemInNormalMode = listItems.NORMAL_TAD;
                showTad(selectedDevice);
                }
                }
                });
                ob.confirmWakeUpPopUp(MRApplication.getEngine().getSelectedDevice());
                }
                }else{
                m_lastClickedItemInNormalMode = listItems.NORMAL_TAD;
                showTad(selectedDevice);
                }
                }else{
                TLog.w(LOG, "Selected device is null");
                }
                break;
            // In set-up and information modes the click only records the row and hands off to the
            // host; it involves no device.
            case SETTING_SIMPLY_SHARE:
                m_lastClickedItemInSettingsMode = listItems.SETTING_SIMPLY_SHARE;
                AppHome.showSettingsForSimplyShare();
                break;
            case SETTING_TV_GUIDE:
                m_lastClickedItemInSettingsMode = listItems.SETTING_TV_GUIDE;
                AppHome.showSettingsForTVGuide();
                break;
            case SETTING_TAD:
                m_lastClickedItemInSettingsMode = listItems.SETTING_TAD;
                AppHome.showSettingsForTAD();
                break;
            case SETTING_CONTROL:
                m_lastClickedItemInSettingsMode = listItems.SETTING_CONTROL;
                AppHome.showSettingsForControl();
                break;
            default:
                TLog.w(LOG, "Unhandled event"+selected_item);
            }
        }
    }

    /**
     * Captures the activity before anything else, because the dialog and message code elsewhere
     * checks m_currentActivity rather than calling getActivity().
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TLog.i(LOG, "onCreateView");
        m_currentActivity = getActivity();

        // Registered here instead of in onResume, so the reminder message types stay active while
        // paused; the matching removal is in onDestroyView.
        MessagePumpEngine.addAppMessageHandler(m_messageHandler, m_alwaysMessages);
        return inflater.inflate(R.layout.app_home_view, container, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        TLog.i(LOG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // The searching dialog is shown only for a positive delay, and handleMessage hides it when
        // APPHOME_STARTUP_DELAY comes due; removeSearching cancels it early.
        int delay = getResources().getInteger(R.integer.release_conf_load_delaytime);
        if (delay > 0) {
            // Shows the searching dialog and queues the message that removes it after the
            // configured delay; a delay of zero or less shows no dialog at all.
            m_messageHandler.sendEmptyMessageDelayed(APPHOME_STARTUP_DELAY, delay);
            showDialog(DialogID.SEARCHING);
        }

        /**
         * INFORMATION MODE : Adding Supported features for Information mode
         */
        m_infoSupportedFetures.clear();
        // Information-mode order is getting started, share, TV guide, TAD (only when
        // MRApplication.isTadSupport()) and then control; the adapter shows rows in this order.
        m_infoSupportedFetures.add(listItems.INFORMATION_GETTING_STARTED);
        m_infoSupportedFetures.add(listItems.INFORMATION_SIMPLY_SHARE);
        m_infoSupportedFetures.add(listItems.INFORMATION_TV_GUIDE);
        if(MRApplication.isTadSupport()) {
            m_infoSupportedFetures.add(listItems.INFORMATION_TAD);
        }
        m_infoSupportedFetures.add(listItems.INFORMATION_CONTROL);
        // END OF INFORMATION MODE SUPPORTED FEATURES

        /**
         * SETUP MODE : Adding Supported features for Setup mode
         */
        m_setupSupportedFetures.clear();
        // Set-up mode always has the share row; the TV guide row depends on a boolean resource,
        // TAD on application support, and the control row appears only when IS_PHONE is false.
        m_setupSupportedFetures.add(listItems.SETTING_SIMPLY_SHARE);
        if(getResources().getBoolean(R.bool.release_conf_enable_tvguide_setup)) {
            m_setupSupportedFetures.add(listItems.SETTING_TV_GUIDE);
        }
        if(MRApplication.isTadSupport()) {
            m_setupSupportedFetures.add(listItems.SETTING_TAD);
        }
        if(MRApplication.IS_PHONE == false) {
            m_setupSupportedFetures.add(listItems.SETTING_CONTROL);
        }
        // The adapter is created and attached before the list can be clicked; the item-click
        // listener itself is installed only in onResume.
        this.m_list = (ListView)findViewById(R.id.content_list);
        /* creating the custom list adapter for displaying piller list dynamically */
        m_pillerListAdapter = new PillerListAdapter(m_currentActivity);
        m_deviceName = (Button)findViewById(R.id.selected_device_name);
        m_list.setAdapter(m_pillerListAdapter);
        m_information = (Button)findViewById(R.id.information);
        m_setUp = (Button)findViewById(R.id.setup);
        m_information.setOnClickListener(this);
        m_setUp.setOnClickListener(this);
        String app_ver=MRApplication.getAppVersion();
        m_versionNametext=(TextView)findViewById(R.id.vesionname);
        m_versionNametext.setText(app_ver);

        // When Wi-Fi is off, the app is told through NM_WIFI_DISABLED, and onDeviceSelectionUpdate
        // leaves out the share row.
        wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        if(wifiManager.isWifiEnabled() == false)
        {
            TLog.i(LOG, "WiFi Not Enabled");
            MessagePumpEngine.sendAppMessage(MessageID.NM_WIFI_DISABLED);
        }
        // Every newly created view starts in normal mode; the adapter's getCount and getView read
        // this mode on each refresh.
        getApp().setModeForHomeScreen(MRApplication.modeOfApplication.HOME_SCREEN_NORMAL_MODE);
        m_appmodeText= (TextView)findViewById(R.id.app_mode);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept separately from m_currentActivity because onClick needs it and it is not reset on
        // view destruction.
        m_activity = activity;
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // The id must match the showDialog and removeDialog calls; no dialog is built once
        // the activity is gone or finishing.
        if (id == DialogID.SEARCHING && m_currentActivity != null && m_currentActivity.isFinishing() == false){
            AlertDialog.Builder builder = new AlertDialog.Builder(m_currentActivity);
            View v = m_currentActivity.getLayoutInflater().inflate(R.layout.searching, null);
            builder.setView(v);

            dialog = builder.create();

            // Returning false leaves each key to the dialog's default handling, so the back key
            // can still cancel the searching dialog.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return false;
                }
            });

        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Clears the searching dialog and its pending dismiss message before state is saved, so
        // neither carries over into the saved instance.
        removeSearching();
        super.onSaveInstanceState(outState);
    }
    /**
     * Delegates to the host activity; it is called from onItemClick both directly and from inside
     * the wake-up callback.
     */
    private void showContentBrowsing() {
        ((AppHomeViewControllerListener)getActivity()).showContentBrowsing();
    }
    /**
     * Does nothing when the view has been destroyed; otherwise it asks the host to take its Wi-Fi
     * lock.
     */
    private void showTad(MRADevice selectedDevice) {
        if(m_currentActivity != null){
            ((AppHomeViewControllerListener)m_currentActivity).wifiLock();
        }
    }
    @Override
    public void onStart() {
        TLog.i(LOG, "onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        TLog.i(LOG, "onStop");
        super.onStop();
    }

    /**
     * Returns true only when the list shows a single hotel TV as the share target, and the share
     * rows then use the direct_share label. It is called for each share row on each bind, so the
     * label follows the current device list.
     */
    public  boolean isDirectShare(){
        List<MRADevice> deviceList = MRApplication.getEngine().getDevicesList();
        boolean ret = false;

        int hotelTvCount = 0;
        MRADevice selDev = MRApplication.getEngine().getSelectedDevice();
        // A selected device with EPG_CONTROLLER rules out direct share at once, whatever other
        // devices are present.
        if(selDev != null && selDev.hasCapability(ServiceCapability.EPG_CONTROLLER)) {
            return ret;
        }
        // Any non-hotel device that passes the combined capability check, or a second hotel TV,
        // ends the scan early with false.
        for(MRADevice device : deviceList) {
            // This phone's own Wi-Fi address is computed again for each device; an entry at that
            // address is skipped, so the phone's own service never counts.
            String check = getNetworkIpAddr();
            String ip = device.getIpAddress();
            if(ip != null && ip.equals(check)) {
                continue;
            }
            int cap = ServiceCapability.PLAYBACK_CONTROLLER |
                                        ServiceCapability.CONTENT_PROVIDER |
                                        ServiceCapability.JSON_NOTIFICATION_SERVICE |
                                        ServiceCapability.LOCAL_CONTENT_PROVIDER |
                                        ServiceCapability.TAKE_AWAY_DISPLAY |
                                        ServiceCapability.VIRTUAL_REMOTE |
                                        ServiceCapability.WEB_REMOTE;
            // Example: devices [this phone, hotel TV A] give a count of 1 and true; [hotel TV A,
            // hotel TV B] return false as soon as B is counted; an empty list leaves the count at
            // 0 and gives false.
            if(device.hasCapability(ServiceCapability.PLAYBACK_CONTROLLER) && device.isPhilipsHotelTV()) {
                hotelTvCount++;
                if(hotelTvCount > 1) {
                    return ret;
                }
            } else if(device.hasCapability(cap)) {
                return ret;
            }
        }
        if(hotelTvCount == 1)
            ret = true;
        return ret;
    }
    /**
     * Formats the current Wi-Fi IPv4 address as a dotted string for comparison with device
     * addresses in isDirectShare.
     */
    private String getNetworkIpAddr()
    {
        Context context = getApplicationContext();
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifi.getConnectionInfo();
        // WifiInfo packs the address with its first octet in the lowest byte, which is why the
        // shifts below run from the low byte to the high byte.
        int ip = wifiInfo.getIpAddress();
        String ipString = String.format("%d.%d.%d.%d",
           (ip & 0xff),
           (ip >> 8 & 0xff),
           (ip >> 16 & 0xff),
           (ip >> 24 & 0xff));
        return ipString;
    }
    /**
     * Forwards to the host; the device can be the one captured when the row was clicked, not the
     * one selected when the wake-up dialog finishes.
     */
    private void onEpgClicked(MRADevice device) {
        TLog.i(LOG, "onEpgClicked");
        ((AppHomeViewControllerListener)getActivity()).onEpgClicked(device);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The startup timer's code is checked first, because it is a plain integer and not a
        // MessageID value.
        if (msg.what == APPHOME_STARTUP_DELAY) {
            removeSearching();

        } else {
            // Every path in this branch refreshes the list adapter at the end, so any registered
            // message also redraws the rows.
            MessageID id = MessageID.getID(msg.what);
            switch (id) {
            case DM_CAPABILITY_LOST_JS:
            case DM_CAPABILITY_ADDED_DMR:
                // Capability changes matter only for the selected device; for any other device
                // only the list is refreshed.
                MRADevice dev = (MRADevice)msg.obj;

                if (dev.isSelectedDevice()) {
                    onDeviceSelectionUpdate(dev);
                }

                break;
            case DM_CAPABILITY_ADDED_JS:
                dev = (MRADevice)msg.obj;
                if (dev.isSelectedDevice()) {
                    onDeviceSelectionUpdate(dev);
                }
                break;

            // A newly found device only reloads the saved renderer from preferences; it does not
            // rebuild the normal-mode row list.
            case DM_DEVICE_ADDED:
                setDefaultRenderer();
                break;
            case DEVICE_SELECTION_CHANGED:
                onDeviceSelectionUpdate(MRApplication.getEngine().getSelectedDevice());
                break;
            // Toggles the header widgets for the current mode. Normal mode hides the mode label
            // and version and enables the device button; the other two modes show the label, hide
            // the information and set-up buttons, and disable device selection.
            case APP_HOME_PILLER_UPDATE:
                switch(getApp().getCurrentModeForHomeScreen()){
                      case HOME_SCREEN_NORMAL_MODE:
                          m_versionNametext.setVisibility(View.GONE);
                          m_appmodeText.setVisibility(View.GONE);
                          m_setUp.setVisibility(View.VISIBLE);
                          m_information.setVisibility(View.VISIBLE);
                          m_deviceName.setEnabled(true);
                          break;
                      case HOME_SCREEN_INFORMATION_MODE:
                          m_versionNametext.setVisibility(View.VISIBLE);
                          m_appmodeText.setText(R.string.information);
                          m_appmodeText.setVisibility(View.VISIBLE);
                          m_setUp.setVisibility(View.GONE);
                          m_information.setVisibility(View.GONE);
                          m_deviceName.setEnabled(false);
                          break;
                      case HOME_SCREEN_SET_UP_MODE:
                          m_versionNametext.setVisibility(View.GONE);
                          m_appmodeText.setText(R.string.setup);
                          m_appmodeText.setVisibility(View.VISIBLE);
                          m_setUp.setVisibility(View.GONE);
                          m_information.setVisibility(View.GONE);
                          m_deviceName.setEnabled(false);
                          break;
                      default :
                          break;
                    }
                break;

            // The message object must be a Bundle; its extras are copied into the intent, and
            // SINGLE_TOP reuses a ReminderDialog already on top instead of stacking a second one.
            case SHOW_REMINDER_MESSAGE:
                    Intent intent = new Intent(getActivity(), ReminderDialog.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtras((Bundle)msg.obj);
                    startActivity(intent);
                    break;

              // There is no break here, so after showing the reminder details this case also falls
              // into default and passes the message to super.handleMessage.
              case EPG_DEVICE_AVAILABLE:
                  if(m_currentActivity != null) {
                      ((AppHomeViewControllerListener)m_currentActivity).showReminderDetails(null);
                  }
              default:
                    super.handleMessage(msg);
                    break;
            }
            m_pillerListAdapter.notifyDataSetChanged();
        }

        // Returns true for every message, including those passed to the superclass.
        return true;
    }

    /**
     * Cancels the pending timer first, so a later timer cannot act on a dialog that has already
     * been removed; it is called from the timer itself, from onSaveInstanceState and from
     * elsewhere through this public method.
     */
    public void removeSearching() {
        m_messageHandler.removeMessages(APPHOME_STARTUP_DELAY);
        if (m_currentActivity != null) {
            m_currentActivity.removeDialog(DialogID.SEARCHING);
        }
    }
    public void setDefaultRenderer(){
        m_pillerListAdapter.notifyDataSetChanged();
        // Reads the renderer name and id saved under "lastUsed"; if they are missing, both fields
        // become null and onDestroyView finds no renderer to stop.
        SharedPreferences settings = getSharedPreferences("lastUsed", Context.MODE_PRIVATE);
        m_lastClickedRenderer = settings.getString("CURRENT_RENDERER_NAME", null);
        m_lastClickedRendererId = settings.getString("CURRENT_RENDERER_ID", null);

    }


    /**
     * List adapter building the rows of the home screen.
     *
     * There will be totally three modes which will create an exclusive list for each category
     * Each lists (categories) are backed up by a arraylist of type listItems
     * The "info" and "setup" list is static and it will be populated in onActivityCreated method
     * The "normal" list is dynamic and it will be populated when a device is selected / removed
     *
     */
    private class PillerListAdapter extends BaseAdapter{
        private LayoutInflater mInflater = null;

        /**
         * Accepts application context and stores it to "mInflater"
         */
        PillerListAdapter(Context context) {
            // Only the inflater is kept; the row data lives in the outer fragment's three lists.
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The adapter is not attached to a list yet when this runs, so this call has no
            // visible effect; the attachment in onActivityCreated triggers the first layout.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // The count comes from the list for the current mode, and an unknown mode yields 0
            // rows; getCount and getView must agree on the mode, or getView indexes the wrong
            // list.
            int size = 0;
            switch(getApp().getCurrentModeForHomeScreen()){
            case HOME_SCREEN_INFORMATION_MODE:
                size = m_infoSupportedFetures.size();
                break;
            case HOME_SCREEN_SET_UP_MODE:
                size = m_setupSupportedFetures.size();
                break;
            case HOME_SCREEN_NORMAL_MODE:
                size = m_deviceSupportedFetures.size();
                break;
            default :
                TLog.w(LOG,"Unsupported App home mode");
                break;
            }
            return size;
        }

        @Override
        public Object getItem(int position) {
            // Rows are identified by the listItems tag on their view, which onItemClick reads, so
            // no data object is returned here.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The id is only the position, so it does not follow a row when the list is rebuilt in
            // a different order.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row view is reused; every branch below resets the tag, icon, title and
            // description, so nothing from its previous row remains visible.
            View item = convertView;

            if(item == null){
                    item = mInflater.inflate(R.layout.row, null);
              }
            if(item == null) {
                return item;
            }

                TextView name = (TextView)item.findViewById(R.id.title);
                TextView disp = (TextView)item.findViewById(R.id.description);
                ImageView icon = (ImageView)item.findViewById(R.id.icon);
                // The category is taken from the same mode-specific list that getCount measured,
                // so position is always within that list's range while the mode is unchanged.
                listItems category = null;
                switch(getApp().getCurrentModeForHomeScreen()){
                case HOME_SCREEN_NORMAL_MODE:
                    category = m_deviceSupportedFetures.get(position);
                    break;
                case HOME_SCREEN_INFORMATION_MODE:
                    category = m_infoSupportedFetures.get(position);
                    break;
                case HOME_SCREEN_SET_UP_MODE:
                    category = m_setupSupportedFetures.get(position);
                    break;
                default :
                    break;
                }
                switch(getApp().getCurrentModeForHomeScreen()){
                case HOME_SCREEN_NORMAL_MODE:
                    switch(category){
                        case NORMAL_SIMPLY_SHARE:
                            item.setTag(listItems.NORMAL_SIMPLY_SHARE);
                            icon.setImageResource(R.drawable.logo_simplyshare);
                            // The share row's title switches between the direct-share and
                            // simply-share labels on each bind, depending on isDirectShare().
                            if (isDirectShare())
                                name.setText(R.string.direct_share);
                            else
                                name.setText(R.string.simply_share);
                            disp.setText(R.string.tt_home_simplyshare);
                            break;

                        case NORMAL_TV_GUIDE:
                          item.setTag(listItems.NORMAL_TV_GUIDE);
                          icon.setImageResource(R.drawable.logo_epg);
                          name.setText(R.string.tv_guide);
                          disp.setText(R.string.tt_home_tvguide);
                          break;

                        case NORMAL_CONTROL:
                          item.setTag(listItems.NORMAL_CONTROL);
                          icon.setImageResource(R.drawable.logo_control);
                          name.setText(R.string.control);
                          disp.setText(R.string.tt_home_control);
                          break;

                        case NORMAL_TAD:
                            icon.setImageResource(R.drawable.logo_wifi_smartscreen);
                            name.setText(R.string.wifi_smart_screen);
                            disp.setText(R.string.tt_home_tad);
                            item.setTag(listItems.NORMAL_TAD);
                            break;
                        default:
                            break;
                    }
                    break;
                case HOME_SCREEN_INFORMATION_MODE:
                    switch(category){
                        case INFORMATION_GETTING_STARTED:
                            item.setTag(listItems.INFORMATION_GETTING_STARTED);
                            icon.setImageResource(R.drawable.ah_gs_button_n);
                            name.setText(R.string.iPadMRA_getting_started);
                            disp.setText(R.string.tt_home_getting_started);
                            break;

                        case INFORMATION_SIMPLY_SHARE:
                            item.setTag(listItems.INFORMATION_SIMPLY_SHARE);
                            icon.setImageResource(R.drawable.logo_simplyshare);
                            if (isDirectShare())
                                name.setText(R.string.direct_share);
                            else
                                name.setText(R.string.simply_share);
                            disp.setText(R.string.tt_home_simplyshare);
                            break;

                        case INFORMATION_TV_GUIDE:
                          item.setTag(listItems.INFORMATION_TV_GUIDE);
                          icon.setImageResource(R.drawable.logo_epg);
                          name.setText(R.string.tv_guide);
                          disp.setText(R.string.tt_home_tvguide);
                          break;

                        case INFORMATION_CONTROL:
                          item.setTag(listItems.INFORMATION_CONTROL);
                          icon.setImageResource(R.drawable.logo_control);
                          name.setText(R.string.control);
                          disp = (TextView)item.findViewById(R.id.description);
                          disp.setText(R.string.tt_home_control);
                          break;

                        case INFORMATION_TAD:
                          item.setTag(listItems.INFORMATION_TAD);
                          icon.setImageResource(R.drawable.logo_wifi_smartscreen);
                          name.setText(R.string.wifi_smart_screen);
                          disp.setText(R.string.tt_home_tad);
                          break;
                        default:
                            break;
                    }
                    break;
                case HOME_SCREEN_SET_UP_MODE:
                    switch(category){
                        case SETTING_SIMPLY_SHARE:
                            item.setTag(listItems.SETTING_SIMPLY_SHARE);
                            icon.setImageResource(R.drawable.logo_simplyshare);
                            if (isDirectShare())
                                name.setText(R.string.direct_share);
                            else
                                name.setText(R.string.simply_share);
                            disp.setText(R.string.tt_home_simplyshare);
                            break;

                        case SETTING_TV_GUIDE:
                          item.setTag(listItems.SETTING_TV_GUIDE);
                          icon.setImageResource(R.drawable.logo_epg);
                          name.setText(R.string.tv_guide);
                          disp.setText(R.string.tt_home_tvguide);
                          break;

                        case SETTING_TAD:
                          item.setTag(listItems.SETTING_TAD);
                          icon.setImageResource(R.drawable.logo_wifi_smartscreen);
                          name.setText(R.string.wifi_smart_screen);
                          disp.setText(R.string.tt_home_tad);
                          break;
                        case SETTING_CONTROL:
                          item.setTag(listItems.SETTING_CONTROL);
                          icon.setImageResource(R.drawable.logo_control);
                          name.setText(R.string.control);
                          disp.setText(R.string.control_info);
                          break;
                        default:
                            break;
                    }
                    break;
                default :
                    break;
                }
            return item;
        }
    }
    /**
     * onResume registers message handlers and the click listener, and onPause removes them, so
     * clicks and device messages are handled only while the fragment is visible.
     */
    @Override
    public void onResume(){
        TLog.i(LOG, "onResume");
        super.onResume();

        // The click listener is installed here and removed in onPause, so list taps are ignored
        // while the screen is paused.
        m_list.setOnItemClickListener(this);
        MessagePumpEngine.addAppMessageHandler(m_messageHandler,m_myMessages);
        // The saved renderer is reloaded and the normal-mode list rebuilt on every resume, to
        // catch device changes that happened while the handlers were removed.
        setDefaultRenderer();

        onDeviceSelectionUpdate(MRApplication.getEngine().getSelectedDevice());
        m_pillerListAdapter.notifyDataSetChanged();

    }

    @Override
    public void onPause(){
        TLog.i(LOG, "onPause");
        // The click listener is removed before super.onPause and the handlers are unregistered,
        // mirroring onResume.
        m_list.setOnItemClickListener(null);
        MessagePumpEngine.removeAppMessageHandler(m_messageHandler, m_myMessages);
        super.onPause();
    }

    /**
     * On view destruction, the fragment stops the message flow and, if the renderer saved in
     * preferences is still present and running, stops that renderer and its playback service.
     */
    @Override
    public void onDestroyView() {
        TLog.i(LOG, "onDestroyView");
        super.onDestroyView();
        m_currentActivity = null;
        MessagePumpEngine.removeAppMessageHandler(m_messageHandler, m_alwaysMessages);

        MRADevice renderDev =  null;
        PlaybackControllerService service = null;
        List<MRADevice> list = MRApplication.getEngine().getDevices(ServiceCapability.PLAYBACK_CONTROLLER);
        for(MRADevice dev : list) {
            // The stored id is compared from the device side, so a null stored id matches no
            // device and the error branch below is logged.
            if((dev.getDMRId() != null) && (dev.getDMRId().equals(m_lastClickedRendererId))) {
                renderDev = dev;
                break;
            }
        }
        // The assignment inside the condition runs only when a renderer was found, and
        // stopRenderer is called before stopService.
        if(renderDev != null && (service = (PlaybackControllerService)renderDev.getService(ServiceCapability.PLAYBACK_CONTROLLER))!=null
                && service.isRunning()) {
            service.stopRenderer(null);
            service.stopService();
        } else {
            TLog.e(LOG, "onDestroy current renderer service is null");
        }

    }


    /**
     * Routes the information and set-up button clicks to the host; phones expect an
     * AppHomeViewControllerWrapper host and other devices a LandscapeSplitViewController, and any
     * other host type throws ClassCastException.
     */
    @Override
        public void onClick(View v) {
            if (v == m_information) {
                if (MRApplication.IS_PHONE)
                ((AppHomeViewControllerWrapper)m_activity).onInformationClick(v);
                else
                ((LandscapeSplitViewController)m_activity).onInformationClick(v);

                } else if (v == m_setUp) {
                    if (MRApplication.IS_PHONE)
                    ((AppHomeViewControllerWrapper)m_activity).onSetupClick(v);
                    else
                    ((LandscapeSplitViewController)m_activity).onSetupClick(v);

                }
        }
        /**
         * Rebuilds the normal-mode row list from the selected device's capabilities and updates
         * the device button's label and icon; a null device resets the button to the "select
         * device" prompt.
         */
        private void onDeviceSelectionUpdate(MRADevice dev) {


            // The list is cleared first, so if the activity is gone this leaves at most the share
            // row and does not touch the device button.
            m_deviceSupportedFetures.clear();
            boolean isMTKModel2k14 = false;
            boolean isTadSupport = false;

            // The share row is listed first, and only while Wi-Fi is enabled.
            if (wifiManager.isWifiEnabled()) {
                m_deviceSupportedFetures.add(listItems.NORMAL_SIMPLY_SHARE);
            }
            // A device with VIRTUAL_REMOTE gets TV guide, an optional TAD row and control; one
            // with only WEB_REMOTE gets control; otherwise the rows depend on the EPG and
            // wake-on-LAN capabilities.
            if(m_currentActivity != null) {

                if (dev != null) {
                    if (dev.hasCapability(ServiceCapability.VIRTUAL_REMOTE)) {
                        m_deviceSupportedFetures.add(listItems.NORMAL_TV_GUIDE);
                        if(MRApplication.isTadSupport()) {
                            isMTKModel2k14 = Utils.isMTK2K14OrAbove(dev.getJSModelName());
                            // Because && binds tighter than ||, this has three alternatives; for
                            // example, a model that is not 2K14 and fails isTadSupportingModel
                            // still gets the TAD row if it has TAKE_AWAY_DISPLAY, while a 2K14
                            // model is judged only by its software version.
                            if((isMTKModel2k14 == false) && (Utils.isTadSupportingModel(dev.getJSModelName()))
                                    || (isMTKModel2k14 == true) && (Utils.isMTK2K14TadSupportedModel(dev.getSoftwareVersionNumber()))
                                    || (isMTKModel2k14 == false) && 
                                    dev.hasCapability(ServiceCapability.TAKE_AWAY_DISPLAY)) {
                                isTadSupport = true;
                            }
                            if(isTadSupport) {
                                m_deviceSupportedFetures.add(listItems.NORMAL_TAD);
                            }
                        }
                        m_deviceSupportedFetures.add(listItems.NORMAL_CONTROL);
                    } else if (dev.hasCapability(ServiceCapability.WEB_REMOTE)) {
                        m_deviceSupportedFetures.add(listItems.NORMAL_CONTROL);
                    }else {
                        // The two capabilities are combined into one mask for a single
                        // hasCapability call; the TAD and control rows below depend only on
                        // wake-on-LAN.
                        int cap = ServiceCapability.EPG_CONTROLLER | ServiceCapability.WAKEUP_ON_WIRELESS_LAN;
                        if (dev.hasCapability(cap)) {
                            m_deviceSupportedFetures.add(listItems.NORMAL_TV_GUIDE);
                        }
                        if (dev.hasCapability(ServiceCapability.WAKEUP_ON_WIRELESS_LAN)) {
                            if(MRApplication.isTadSupport()) {
                                isMTKModel2k14 = Utils.isMTK2K14OrAbove(dev.getJSModelName());
                                if((isMTKModel2k14 == false) && (Utils.isTadSupportingModel(dev.getJSModelName()))
                                        || (isMTKModel2k14 == true) && (Utils.isMTK2K14TadSupportedModel(dev.getSoftwareVersionNumber()))
                                        || (isMTKModel2k14 == false) && 
                                        dev.hasCapability(ServiceCapability.TAKE_AWAY_DISPLAY)) {
                                    isTadSupport = true;
                                }
                                if(isTadSupport) {
                                    m_deviceSupportedFetures.add(listItems.NORMAL_TAD);
                                }
                            }
                            m_deviceSupportedFetures.add(listItems.NORMAL_CONTROL);
                        }
                    
                    }

                    // Prefers the display name and falls back to the friendly name when the
                    // display name is null.
                    if(dev.getDisplayName() == null){
                        m_deviceName.setText(dev.getFriendlyName());
                    }else{
                        m_deviceName.setText(dev.getDisplayName());
                    }

                    Bitmap bm = dev.getIcon(dev.getDMRId());
                    Drawable d_left = null;

                    if (bm != null) {
						// Scales the device icon to a square whose side is
						// app_home_device_icon_size pixels, with filtering, before placing it to
						// the left of the button text.
						Bitmap bitmap = Bitmap.createScaledBitmap(bm, getResources().getDimensionPixelSize(R.dimen.app_home_device_icon_size), getResources().getDimensionPixelSize(R.dimen.app_home_device_icon_size), true);
                        d_left = new BitmapDrawable(getResources(), bitmap);


                    }

                    // Without a device icon, the button uses the generic tv_icon drawable, so it
                    // always shows an icon while a device is selected.
                    if (d_left == null) {
                        d_left = m_currentActivity.getResources().getDrawable(R.drawable.tv_icon);
                    }
                    
                    m_deviceName.setCompoundDrawablesWithIntrinsicBounds(d_left, null, null, null);
                    
                } else {
                    // Without a selected device, the button shows the prompt text and keeps
                    // whatever icon it already had.
                    m_deviceName.setText(getResources().getString(R.string.select_device_control));
                }

            }
        }
}
