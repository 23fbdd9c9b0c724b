/*
 * Shows the on-screen remote for the engine's selected TV device and sends its key presses to that
 * device. Static launchers first wake a device that lacks the virtual-remote capability but can
 * wake on LAN, and open the screen only if that wake-up succeeds. onCreate picks one of three
 * layouts from the device's accessible capabilities: a swipeable list of control clusters built by
 * the inner ClusterAdapter, a fixed tablet layout with a model-specific menu, or a web view driven
 * by WebRemoteViewController. While resumed, the activity listens for lost-capability messages and
 * closes through a non-cancelable dialog when the selected device drops. Button handlers named in
 * the layouts decode view tags into system and key codes and pass them to the device's
 * VirtualRemoteService.
 */
package philips.myremote.virtualremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import philips.myremote.MRAPreferences;
import philips.myremote.MRApplication;
import philips.myremote.base.BaseActivity;
import philips.myremote.base.WakeUpDialogs;
import philips.myremote.services.JsonNotificationService;
import philips.myremote.services.JsonService;
import philips.myremote.services.MRADevice;
import philips.myremote.services.ServiceCapability;
import philips.myremote.services.VirtualRemoteService;
import philips.myremote.utils.AbsSnappingHorizontalListView;
import philips.myremote.utils.DialogID;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.SnappingHorizontalListView;
import philips.myremote.utils.TLog;
import philips.myremote.utils.Utils;
import philips.oneremote.R;

/**
 * Acts as its own message-pump callback, page-dot click listener, web-remote callback and
 * page-change listener, so one instance wires all four channels.
 */
public class VirtualRemoteActivity extends BaseActivity implements View.OnClickListener, Handler.Callback,
                                WebRemoteViewController.IWebRemoteCallback, AbsSnappingHorizontalListView.onPageChangeListener
{
    private final static String LOG = VirtualRemoteActivity.class.getSimpleName();
    /**
     * Only this message ID is registered with the pump in onResume and removed in onPause, so
     * handleMessage sees only device-lost notices while the screen is in the foreground.
     */
    private static final MessagePumpEngine.MessageID[] m_myMessages =
    { MessagePumpEngine.MessageID.DM_CAPABILITY_LOST_JS };
    /**
     * Read once from the engine in onCreate and used by every command sender; when it is null,
     * sendRemoteCommand does nothing.
     */
    private MRADevice m_selectedDevice;
    /**
     * Created only when a device is selected; onResume and onPause register and remove this same
     * instance with the message pump.
     */
    private Handler m_messageHandler;
    /**
     * Passed as the first argument of VirtualRemoteService.sendCommand to select how a key is
     * sent; the values 2 and 3 are only forwarded here.
     */
    private static final int RC5 = 2;
    private static final int RC6 = 3;
    /**
     * The Constant RESULT_APP_HOME.
     */
    public static final int RESULT_APP_HOME = 1;
    /**
     * Cluster index scrolled to after sending a command with scrolling.
     */
    private static final int m_experience_index = 1;
    /**
     * All fields which can be adjusted according to the view type.
     */
    private LinearLayout m_pageIndicator = null;
    /**
     * Set only on tablets, where onCreate may move it to the left edge.
     */
    private LinearLayout m_controls = null;
    /**
     * Non-null only in the cluster layout (context-supporting model, or any phone);
     * switchToViewID, sendRC6CommandAndScroll and onClick depend on it being there.
     */
    private SnappingHorizontalListView m_scrollParent = null;
    /**
     * Built in onCreate after m_isContextSupported is set, because its constructor reads that flag
     * to choose the cluster list.
     */
    private ClusterAdapter m_clusterAdapter;
    /**
     * Index of the page-indicator dot that is currently selected; -1 means none yet, so
     * setPageIndicator has nothing to clear on its first call.
     */
    private int m_selectedIndex = -1;
    /**
     * is context supported boolean.
     */
    boolean m_isContextSupported = false;
    /**
     * the TV Context for the virtual remote.
     */
    private JsonService.TVContext m_tvContext = JsonService.TVContext.NO_CONTEXT;

    /**
     * Starts the activity with no capability check; callers must already have decided the device
     * is ready.
     */
    private static void startVirtualRemoteNoCheck(Activity src)
    {
        TLog.i(LOG, "Launching VirtualRemoteActivity");
        // With FLAG_ACTIVITY_SINGLE_TOP, a launch while this activity is already on top goes to
        // onNewIntent instead of creating a second instance.
        Intent intent = new Intent(src, VirtualRemoteActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        src.startActivity(intent);
    }

    /**
     * Same as the one-argument form, but the result is delivered to src.onActivityResult under
     * requestCode.
     */
    private static void startVirtualRemoteNoCheck(Activity src, int requestCode)
    {
        TLog.i(LOG, "Launching VirtualRemoteActivity for result");
        Intent intent = new Intent(src, VirtualRemoteActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        src.startActivityForResult(intent, requestCode);
    }

    /**
     * With no selected device, it only logs and does nothing. A device that lacks VIRTUAL_REMOTE
     * but has WAKEUP_ON_WIRELESS_LAN goes through the wake-up dialogs first. Any other device,
     * including one with neither capability, opens at once, and onCreate then decides whether it
     * can show controls.
     */
    public static void startVirtualRemote(final Activity src) {
        MRADevice selectedDevice = MRApplication.getEngine().getSelectedDevice();
        if(selectedDevice != null) {
            // hasCapability is used here, while onCreate uses hasAccessibleCapability, so a device
            // that passes this check may still be turned away by onCreate.
            if (!selectedDevice.hasCapability(ServiceCapability.VIRTUAL_REMOTE) &&
                    selectedDevice.hasCapability(ServiceCapability.WAKEUP_ON_WIRELESS_LAN))
            {
                //device does not vr but is able to wake up: start wake up
                TLog.d(LOG, "wakeing up offline device");
                WakeUpDialogs wakeUpDialogs = new WakeUpDialogs(src);

                wakeUpDialogs.setListener(new WakeUpDialogs.WakeUpListener() {

                    @Override
                    public void onWakeUpResult(WakeUpDialogs.WakeUpResult result) {
                        TLog.i(LOG, "Wake up result:" + result);

                        // Any result other than SUCCESS, such as a refusal or a failed wake-up,
                        // leaves the user on the source activity with nothing started.
                        if(result  == WakeUpDialogs.WakeUpResult.SUCCESS)
                        {
                            startVirtualRemoteNoCheck(src);
                        }
                    }
                });

                // The device is read from the engine again rather than taken from selectedDevice,
                // so the dialog uses whatever is selected at the moment it is shown.
                wakeUpDialogs.confirmWakeUpPopUp(MRApplication.getEngine().getSelectedDevice());

            }
            else            {
                startVirtualRemoteNoCheck(src);
            }
        }
        else        {
            TLog.w(LOG, "No Selected Device");
        }
    }


    /**
     * Mirrors the one-argument overload step by step, except that each launch path goes through
     * startActivityForResult with requestCode, including the launch after a successful wake-up.
     */
    public static void startVirtualRemote(final Activity src, final int requestCode) {
        MRADevice selectedDevice = MRApplication.getEngine().getSelectedDevice();
        if(selectedDevice != null) {
            if (!selectedDevice.hasCapability(ServiceCapability.VIRTUAL_REMOTE) &&
                    selectedDevice.hasCapability(ServiceCapability.WAKEUP_ON_WIRELESS_LAN))
            {
                //device does not vr but is able to wake up: start wake up
                TLog.d(LOG, "wakeing up offline device");
                WakeUpDialogs wakeUpDialogs = new WakeUpDialogs(src);

                wakeUpDialogs.setListener(new WakeUpDialogs.WakeUpListener() {

                    @Override
                    public void onWakeUpResult(WakeUpDialogs.WakeUpResult result) {
                        TLog.i(LOG, "Wake up result:" + result);

                        if(result  == WakeUpDialogs.WakeUpResult.SUCCESS)
                        {
                            startVirtualRemoteNoCheck(src, requestCode);
                        }
                    }
                });

                wakeUpDialogs.confirmWakeUpPopUp(MRApplication.getEngine().getSelectedDevice());

            }
            else            {
                startVirtualRemoteNoCheck(src, requestCode);
            }
        }
        else        {
            TLog.w(LOG, "No Selected Device");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The orientation is locked by form factor: sensor portrait on phones, sensor landscape on
        // tablets.
        if (MRApplication.IS_PHONE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        //get back the selected device
        m_selectedDevice = MRApplication.getEngine().getSelectedDevice();
        // The selection can be gone by the time the activity is created, for example after it is
        // recreated, so the activity tells the user and closes without building a layout or
        // handler.
        if (m_selectedDevice == null)
        {
            TLog.w(LOG, "Selected device is null");
            Toast.makeText(this, "Device is Not Available", Toast.LENGTH_SHORT).show();
            finish();
        }
        else
        {
            m_messageHandler = new Handler(this);
            //choose layout by device dependent services
            if (m_selectedDevice.hasAccessibleCapability(ServiceCapability.VIRTUAL_REMOTE))
            {
                String _modelName = m_selectedDevice.getJSModelName();
                // Get context only for supported models
                m_isContextSupported = Utils.isContextSupportingModel(_modelName);
                // Phones always get the cluster layout even without context support; only tablets
                // without it fall through to the fixed tablet layout.
                if (m_isContextSupported || MRApplication.IS_PHONE)
                {

                    JsonNotificationService service = (JsonNotificationService) m_selectedDevice.
                                    getService(ServiceCapability.JSON_NOTIFICATION_SERVICE);

                    // Without a notification service, m_tvContext stays NO_CONTEXT, and the layout
                    // listener then opens on the cursor cluster.
                    if (service != null)
                    {
                        m_tvContext    = service.getCurrentTVContext();
                    }

                    setContentView(R.layout.controls_view);

                    // adjust view if we have left handed option
                    if (!MRApplication.IS_PHONE)
                    {
                        m_controls = (LinearLayout) findViewById(R.id.controls_scroll_view_layout);
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) m_controls.getLayoutParams();

                        // A preference value of 0 moves the controls column to the top-left.
                        // Passing 0 as the second argument of addRule clears the opposing bottom
                        // and right rules, so they cannot pull the view back.
                        if (MRAPreferences.getControlAccessibility() == 0 &&
                                        lp != null)
                        {
                            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

                            m_controls.setLayoutParams(lp);
                        }
                    }

                    // Shown as selected, presumably to match the highlighted state in the layout;
                    // a missing button in a layout variant is tolerated.
                    ImageView m_exitButton = (ImageView) findViewById(R.id.controls_exit_button);
                    if(m_exitButton != null)
                        m_exitButton.setSelected(true);

                    m_scrollParent = (SnappingHorizontalListView) findViewById(R.id.controls_horizontal_scroll_view);
                    // Cyclic motion lets scrolling wrap from the last cluster to the first; page
                    // changes are reported to onPageChange, which keeps the dots in sync.
                    m_scrollParent.setCyclicMotionMode(true);
                    m_scrollParent.setOnPageChangeListener(this);

                    m_clusterAdapter = new ClusterAdapter(m_tvContext, _modelName);

                    m_scrollParent.setAdapter(m_clusterAdapter);
                    // The observer is captured now, but the initial cluster is chosen only after
                    // the first layout pass, once the list has been measured.
                    ViewTreeObserver treeObserver = m_scrollParent.getViewTreeObserver();

                    m_pageIndicator = (LinearLayout) findViewById(R.id.controls_page_indicator_layout);
                    // Adds one dot per cluster, in adapter order. Each dot's tag is its index, so
                    // onClick can scroll straight to that page; for a 7-cluster context list the
                    // tags run 0 to 6.
                    for (int i = 0; i < m_clusterAdapter.getCount(); i++)
                    {
                        ImageView dot = new ImageView(getApplicationContext());
                        dot.setImageResource(R.drawable.page_indicator_dot);
                        dot.setTag(i);
                        int left = getResources().getDimensionPixelSize( R.dimen.page_indicator_padding_left);
                        int top = getResources().getDimensionPixelSize( R.dimen.page_indicator_padding_top);
                        int right = getResources().getDimensionPixelSize( R.dimen.page_indicator_padding_right);
                        int bottom = getResources().getDimensionPixelSize( R.dimen.page_indicator_padding_bottom);
                        dot.setPadding(left, top, right, bottom);
                        dot.setOnClickListener(this);

                        m_pageIndicator.addView(dot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }

                    // Runs once: the listener removes itself on the first global layout, so later
                    // layout passes do not snap back to the initial cluster.
                    treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                    {
                        @Override
                        public void onGlobalLayout()
                        {
                            // tricky, but reliable way to get a value on a layout change
                            m_scrollParent.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                            // when we have no context => default view is the cursor view
                            if (!m_isContextSupported)
                            {
                                // Leads to index 1 in every no-context list; if a layout is
                                // missing from the adapter, getIndex falls back to index 0.
                                switchToViewID(R.layout.virtual_remote_cursor_cluster_nocontext);
                            }
                            else
                            {
                                // Maps the current TV context to its starting cluster. Browsing
                                // and menu-like contexts open on swipe, navigation and unknown
                                // contexts on cursor, media playback on playback, and live TV or
                                // teletext on digits.
                                switch (m_tvContext)
                                {
                                    case ZAPPER:
                                    case EPG:
                                    case SKYPE:
                                    case NET_TV_BROWSE:
                                    case NET_TV_NA:
                                    case BROWSE_USB_BROWSE:
                                    case BROWSE_USB_NA:
                                    case BROWSE_DLNA_BROWSE:
                                    case BROWSE_DLNA_NA:
                                    case WATCH_EXT_OPTIONS:
                                    case WATCH_SATELLITE_OPTIONS:
                                    case WATCH_SATELLITE_SETTINGS:
                                    case WATCH_TV_OPTIONS:
                                    case WATCH_TV_SETTINGS:
                                    case WATCH_TV_AUTOSHARE:
                                    case APP_HOME:
                                        // swipe view
                                        switchToViewID(R.layout.virtual_remote_swipe_cluster);
                                        break;

                                    case NA_NETWORK_INSTALLATION:
                                    case WATCH_TV_NA:
                                    case WATCH_SATELLITE_NA:
                                    case WATCH_EXT_NA:
                                    case NA_NA:
                                    case NA_EXPERIENCE_SETTINGS:
                                    case NA_GREEN_ECO:
                                    case NA_SETUP:
                                    case NA_AV_SETTINGS:
                                    case NA_SOURCE:
                                    case UNKNOWN_CONTEXT:
                                    case NO_CONTEXT:
                                        // cursor view
                                        switchToViewID(R.layout.virtual_remote_cursor_cluster);
                                        break;

                                    case BROWSE_USB_PLAY:
                                    case BROWSE_DLNA_PLAY:
                                    case NET_TV_PLAY:
                                    case WATCH_EXT_PLAY:
                                        switchToViewID(R.layout.virtual_remote_playback_cluster);
                                        break;

                                    case WATCH_SATELLITE_PLAY:
                                    case WATCH_TV_PLAY:
                                    case TELETEXT:
                                        // digits view
                                        switchToViewID(R.layout.virtual_remote_digits_cluster);
                                        break;


                                    // Any context not listed leaves the list at whatever position
                                    // it already had, and the page indicator is not updated.
                                    default:
                                        break;
                                }
                            }
                        }
                    });
                }
                else
                {
                    // no context support on a tablet
                    setContentView(R.layout.controls_view_tablet_nocontext);

                    ImageView m_exitButton = (ImageView) findViewById(R.id.controls_exit_button);
                    if(m_exitButton != null)
                        m_exitButton.setSelected(true);

                    // handle different menu buttons
                    RelativeLayout controlsPageMenu = (RelativeLayout) findViewById(
                                    R.id.controls_page_menu_options_space);
                    if (controlsPageMenu != null)
                    {
                        // Fallback menu for any model name not matched below. The names are
                        // compared literally, ignoring case, so "2k11*" matches only that exact
                        // text including the asterisk, not a pattern.
                        int layout = R.layout.menu_buttons_2k12_new;

                        if ("2k11*".equalsIgnoreCase(_modelName) || "2k11h2".equalsIgnoreCase(_modelName))
                        {
                            layout = R.layout.menu_buttons_2k111_new;
                        }
                        // 2k11
                        else if ("2k11".equalsIgnoreCase(_modelName))
                        {
                            layout = R.layout.menu_buttons_2k11_new;
                        }
                        // 2k10
                        else if ("2k10".equalsIgnoreCase(_modelName))
                        {
                            layout = R.layout.menu_buttons_2k10_new;
                        }
                        else if ("2k12*".equalsIgnoreCase(_modelName) || _modelName.equalsIgnoreCase("2k12O0"))
                        {
                            layout = R.layout.menu_buttons_2k12o0_new;
                        }
                        // 2k09
                        else if ("2k9".equalsIgnoreCase(_modelName))
                        {
                            layout = R.layout.menu_buttons_2k9_new;
                        }
                        else if ("2K13O0".equalsIgnoreCase(_modelName))
                        {
                            layout = R.layout.menu_buttons_2k13o0;
                        }
                        else if ("2K13O1".equalsIgnoreCase(_modelName))
                        {
                            layout = R.layout.menu_buttons_2k13o1;
                        }
                        else if ("2K13O2".equalsIgnoreCase(_modelName))
                        {
                            layout = R.layout.menu_buttons_2k13o2;
                        }

                        // Inflated without a parent and then added to fill the menu container, so
                        // the root layout params of the menu layout are replaced by MATCH_PARENT
                        // in both directions.
                        View v = View.inflate(this, layout, null);
                        controlsPageMenu.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                }
            }
            else if (m_selectedDevice.hasAccessibleCapability(ServiceCapability.WEB_REMOTE))
            {
                setContentView(R.layout.web_remote_controls_view);
                if (!MRApplication.IS_PHONE)
                {
                    m_controls = (LinearLayout) findViewById(R.id.controls_scroll_view_layout);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) m_controls.getLayoutParams();

                    if (MRAPreferences.getControlAccessibility() == 0 &&
                                    lp != null)
                    {
                        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

                        m_controls.setLayoutParams(lp);
                    }
                }
                // The web remote needs this view; if a layout variant lacks it, the activity
                // closes instead of showing empty controls.
                WebRemoteViewController webView =
                                (WebRemoteViewController) findViewById(R.id.web_remote_controls_webview);
                // Passing this activity as the callback routes load errors to
                // OnWebRemoteReceivedError and completion to OnWebRemoteFinished.
                if (webView != null)
                    webView.setSelectedDevice(m_selectedDevice, this);
                else
                {
                    TLog.w(LOG, "webView is null in the layout");
                    finish();
                }
            }
            else
            {
                TLog.w(LOG, "Selected device does not support controls");
                // A device with neither accessible capability gets no layout and the activity
                // closes right away; the handler created above is still used in onResume and
                // onPause.
                finish();
            }

            TLog.i(LOG, "VirtualRemoteActivity onCreate");
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Unregistering here pairs with the registration in onResume, so a device-lost notice arriving
     * in the background does not open a dialog on a hidden activity.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        //stop listening to device failed messages
        MessagePumpEngine.removeAppMessageHandler(m_messageHandler, m_myMessages);
    }

    /**
     * Each return to the foreground records a screen view and re-subscribes to device-lost
     * notices.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        MRApplication.trackScreenView(MRApplication.ScreenView.VIRTUAL_REMOTE);
        //start listening to device failed messages
        MessagePumpEngine.addAppMessageHandler(m_messageHandler, m_myMessages);
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        boolean handled;
        // Converts the raw what code back to the pump's enum so the switch below can match on
        // message IDs.
        MessagePumpEngine.MessageID id = MessagePumpEngine.MessageID.getID(msg.what);

        switch (id)
        {
            case DM_CAPABILITY_LOST_JS:
                MRADevice device = (MRADevice) msg.obj;
                if (device != null)
                {
                    // A lost capability on some other device is ignored; only the currently
                    // selected device triggers the connection-lost dialog.
                    if (device.isSelectedDevice())
                    {
                        TLog.i(LOG, "current device lost");
                        showDialog(DialogID.CURRENT_DEVICE_LOST);
                    }
                }
                // Reported as handled even when the device is null or not selected, because the
                // message type belongs to this activity.
                handled = true;
                break;

            default:
                TLog.i(LOG, "Unhandled case in handleMessage");
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Builds the connection-lost dialog for showDialog; any other ID is passed on to BaseActivity.
     */
    @Override
    public Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        if (id == DialogID.CURRENT_DEVICE_LOST)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.connection_lost_dialog_title);
            String message = String.format("%s", getString(R.string.connection_lost_dialog_message));
            builder.setMessage(message);
            // Not cancelable, so the OK button, which closes the activity, is the only way out;
            // the user cannot go back to controls for a lost device.
            builder.setCancelable(false);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    VirtualRemoteActivity.this.finish();
                }
            });

            dialog = builder.create();
        }
        else
        {
            dialog = super.onCreateDialog(id);
        }
        return (dialog);
    }

    /**
     * Switch smart remote's cluster to the desired one
     *
     * @param viewResID
     */

    private void switchToViewID(int viewResID)
    {
        // Does nothing in the tablet no-context and web-remote layouts, where the list and adapter
        // were never created.
        if (m_scrollParent != null && m_clusterAdapter != null)
        {
            // An ID that is not in the current cluster list resolves to 0, so the request silently
            // lands on the first cluster.
            int idx = m_clusterAdapter.getIndex(viewResID);
            // The position is applied during the next layout pass, which requestLayout forces; the
            // dot is updated at once, before the list has moved.
            m_scrollParent.setPositionOnLayout(idx);
            m_scrollParent.requestLayout();
            setPageIndicator(idx);
        }
    }
     /**
      * The command is dropped without notice when no device is selected or the device exposes no
      * VIRTUAL_REMOTE service.
      */
     private void sendRemoteCommand(int rc6, int SYS, int remoteCommand)
    {
        if(m_selectedDevice != null)
        {
            VirtualRemoteService service = (VirtualRemoteService)m_selectedDevice.getService(ServiceCapability.VIRTUAL_REMOTE);
            if(service != null)
            {
                service.sendCommand(rc6, SYS, remoteCommand);
            }
        }
    }

    /**
     * Called by buttons whose tag is a decimal key code. Bits 16–27 hold an optional system number
     * and the low 16 bits the key. For tag "65548" (0x1000C), sys is 1 and the key is 12; for tag
     * "12", sys is 0 and the key passes through unchanged.
     */
    public void sendRC6RemoteCommand(View view)
    {
        try
        {
            int keyCode = Integer.parseInt(view.getTag().toString());
            int sys = (keyCode & 0x0FFF0000)>>16;
            // The key is masked only when a system number is present; with sys 0 the full parsed
            // value is sent as the key code.
            if(sys != 0)
                keyCode &= 0x0000FFFF;

            sendRemoteCommand(RC6, sys, keyCode);
        }
        catch (Exception e)
        {
            // A missing tag or a non-numeric tag ends up here as an exception that is only logged,
            // so the button press has no effect.
            TLog.w(LOG, "Error:" + e.getMessage());
        }
    }
    /**
     * Decodes and sends the tag in the same way as sendRC6RemoteCommand, then returns the list to
     * a fixed cluster.
     */
    public void sendRC6CommandAndScroll(View view)
    {
        try
        {
            int keyCode = Integer.parseInt(view.getTag().toString());
            int sys = (keyCode & 0x0FFF0000)>>16;
            if(sys != 0)
                keyCode &= 0x0000FFFF;

            sendRemoteCommand(RC6, sys, keyCode);
        }
        catch (Exception e)
        {
            TLog.w(LOG, "Error:" + e.getMessage());
        }
        // the cluster list only exists in the context/phone layout
        if (m_isContextSupported || MRApplication.IS_PHONE)
        {
            // Index 1 holds a cursor cluster in every list ClusterAdapter builds. The scroll runs
            // even when the tag failed to parse, because it comes after the try block.
            m_scrollParent.smoothScrollTo(m_experience_index, true);
        }

    }

    /**
     * Same tag decoding as the RC6 handler; only the protocol selector passed to sendRemoteCommand
     * differs.
     */
    public void sendRC5RemoteCommand(View view)
    {
        try
        {
            int keyCode = Integer.parseInt(view.getTag().toString());
            int sys = (keyCode & 0x0FFF0000)>>16;
            if(sys != 0)
                keyCode &= 0x0000FFFF;

            sendRemoteCommand(RC5, sys, keyCode);
        }
        catch (Exception e)
        {
            TLog.w(LOG, "Error:" + e.getMessage());
        }
    }


    /**
     * Receives the launch intent when the activity is already on top because of
     * FLAG_ACTIVITY_SINGLE_TOP; the existing state is kept as it is.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }


    // Back Pressed
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();


    }


    // Exit From Activity Request
    public void onExitFromActivityRequested(View v)
    {
        // Closes the activity without setting a result, so a caller using startActivityForResult
        // gets the default canceled result.
        finish();
    }

    /**
     * Clears the old dot's selected state and sets the new one's. The index is stored even when
     * there is no indicator layout or no dot at that index, so the next call clears whatever dot
     * was recorded.
     */
    private void setPageIndicator(int index)
    {
       if (null!=m_pageIndicator)
       {
                if (m_selectedIndex >= 0)
                {
                    m_pageIndicator.getChildAt(m_selectedIndex).setSelected(false);
                }
                // A negative index, or one past the last dot, just clears the selection without
                // selecting anything.
                if (index >= 0 && null!= m_pageIndicator.getChildAt(index))
                {
                    m_pageIndicator.getChildAt(index).setSelected(true);
                }
        }
        m_selectedIndex = index;
    }

    /*
     * Listener of the Smart Remote's current cluster viewers
     */

    @Override
    public void onPageChange(int pageNumber, boolean isByUserAction)
    {
        // The dots follow every page change, whether it came from a swipe, a dot tap or
        // switchToViewID.
        setPageIndicator(pageNumber);

    }

    /*
     * Page indicator dot clicked: scroll to its page
     */
    @Override
    public void onClick(View v)
    {
        // Each page-indicator dot carries its index as an Integer tag, which this unboxing cast
        // relies on; a view registered here with another kind of tag would throw.
        int pageNumber = (Integer) v.getTag();
        m_scrollParent.scrollTo(pageNumber, true);
    }

    /**
     * Supplies the cluster layouts for the snapping list. Each entry is a layout resource ID that
     * serves as the item, the item ID and the inflation source, and each position is its own view
     * type.
     */
    class ClusterAdapter extends AbsSnappingHorizontalListView.HorizontalListAdapter
    {
        /**
         * Ordered list of layout IDs, one per page. The context lists have 7 entries, the
         * no-context lists 5, and index 1 is always a cursor cluster.
         */
        private int _views[] = null;

        /**
         * Picks the list by model name and by the outer m_isContextSupported flag.
         * Context-supporting models flagged by Utils.isMTK get model-specific menu and experience
         * layouts, other context models get the generic set, and no-context models get a
         * model-specific menu with the no-context cursor.
         */
        ClusterAdapter(JsonService.TVContext context, String _modelName)
        {
            // MTK's 2k14 models use their own menu and experience clusters
            if (m_isContextSupported && Utils.isMTK(_modelName))
            {
                // For these names only the menu (slot 4) and experience (slot 5) layouts change;
                // swipe, cursor, digits, playback and source keep the same positions.
                if ("2K14O0".equalsIgnoreCase(_modelName))
                {
                    _views = new int[] {
                                    R.layout.virtual_remote_swipe_cluster,
                                    R.layout.virtual_remote_cursor_cluster,
                                    R.layout.virtual_remote_digits_cluster,
                                    R.layout.virtual_remote_playback_cluster,
                                    R.layout.menu_buttons_2k14o0_02,
                                    R.layout.virtual_remote_experience_cluster_2k14_o0_o5,
                                    R.layout.virtual_remote_source_cluster
                    };
                }
                else if ("2K14O5".equalsIgnoreCase(_modelName))
                {
                    _views = new int[] {
                                    R.layout.virtual_remote_swipe_cluster,
                                    R.layout.virtual_remote_cursor_cluster,
                                    R.layout.virtual_remote_digits_cluster,
                                    R.layout.virtual_remote_playback_cluster,
                                    R.layout.menu_buttons_2k14o5_07,
                                    R.layout.virtual_remote_experience_cluster_2k14_o0_o5,
                                    R.layout.virtual_remote_source_cluster
                    };
                }
                else if ("2K14O1".equalsIgnoreCase(_modelName))
                {
                    _views = new int[] {
                                    R.layout.virtual_remote_swipe_cluster,
                                    R.layout.virtual_remote_cursor_cluster,
                                    R.layout.virtual_remote_digits_cluster,
                                    R.layout.virtual_remote_playback_cluster,
                                    R.layout.menu_buttons_2k14o0_02,
                                    R.layout.virtual_remote_experience_cluster_2k14_o1_o6,
                                    R.layout.virtual_remote_source_cluster
                    };
                }

                else if ("2K14O6".equalsIgnoreCase(_modelName))
                {
                    _views = new int[] {
                                    R.layout.virtual_remote_swipe_cluster,
                                    R.layout.virtual_remote_cursor_cluster,
                                    R.layout.virtual_remote_digits_cluster,
                                    R.layout.virtual_remote_playback_cluster,
                                    R.layout.menu_buttons_2k14o5_07,
                                    R.layout.virtual_remote_experience_cluster_2k14_o1_o6,
                                    R.layout.virtual_remote_source_cluster
                    };
                }

                else if ("2K14O2".equalsIgnoreCase(_modelName))
                {
                    _views = new int[] {
                                    R.layout.virtual_remote_swipe_cluster,
                                    R.layout.virtual_remote_cursor_cluster,
                                    R.layout.virtual_remote_digits_cluster,
                                    R.layout.virtual_remote_playback_cluster,
                                    R.layout.menu_buttons_2k14o0_02,
                                    R.layout.virtual_remote_experience_cluster_2k14_o2_o7,
                                    R.layout.virtual_remote_source_cluster
                    };
                }

                else if ("2K14O7".equalsIgnoreCase(_modelName))
                {
                    _views = new int[] {
                                    R.layout.virtual_remote_swipe_cluster,
                                    R.layout.virtual_remote_cursor_cluster,
                                    R.layout.virtual_remote_digits_cluster,
                                    R.layout.virtual_remote_playback_cluster,
                                    R.layout.menu_buttons_2k14o5_07,
                                    R.layout.virtual_remote_experience_cluster_2k14_o2_o7,
                                    R.layout.virtual_remote_source_cluster
                    };
                }
                else
                {
                    TLog.w(LOG, "The specified model is not available for MTK 2k14 tvs");
                }
            }
            else if (m_isContextSupported)
            {
                // The generic context set; its order matches the MTK lists so that index-based
                // navigation lands on the same kinds of cluster.
                _views = new int[] {
                                R.layout.virtual_remote_swipe_cluster,
                                R.layout.virtual_remote_cursor_cluster,
                                R.layout.virtual_remote_digits_cluster,
                                R.layout.virtual_remote_playback_cluster,
                                R.layout.virtual_remote_menu_cluster,
                                R.layout.virtual_remote_experience_cluster,
                                R.layout.virtual_remote_source_cluster
                };
            }
            else
            {
                // These no-context branches repeat the tablet menu choice in onCreate; the menu
                // layout goes last, at index 4.
                if ("2k11*".equalsIgnoreCase(_modelName) || "2k11h2".equalsIgnoreCase(_modelName))
                {
                    _views = new int[] {
                                    R.layout.virtual_remote_swipe_cluster,
                                    R.layout.virtual_remote_cursor_cluster_nocontext,
                                    R.layout.virtual_remote_digits_cluster,
                                    R.layout.virtual_remote_playback_cluster,
                                    R.layout.menu_buttons_2k111_new
                    };
                }
                else if ("2k11".equalsIgnoreCase(_modelName))
                // 2k11
                {
                    _views = new int[] {
                                    R.layout.virtual_remote_swipe_cluster,
                                    R.layout.virtual_remote_cursor_cluster_nocontext,
                                    R.layout.virtual_remote_digits_cluster,
                                    R.layout.virtual_remote_playback_cluster,
                                    R.layout.menu_buttons_2k11_new
                    };
                }
                // 2k10
                else if ("2k10".equalsIgnoreCase(_modelName))
                {
                    _views = new int[] {
                                    R.layout.virtual_remote_swipe_cluster,
                                    R.layout.virtual_remote_cursor_cluster_nocontext,
                                    R.layout.virtual_remote_digits_cluster,
                                    R.layout.virtual_remote_playback_cluster,
                                    R.layout.menu_buttons_2k10_new
                    };
                }
                else if ("2k12*".equalsIgnoreCase(_modelName) || _modelName.equalsIgnoreCase("2k12O0"))
                {
                    _views = new int[] {
                                    R.layout.virtual_remote_swipe_cluster,
                                    R.layout.virtual_remote_cursor_cluster_nocontext,
                                    R.layout.virtual_remote_digits_cluster,
                                    R.layout.virtual_remote_playback_cluster,
                                    R.layout.menu_buttons_2k12o0_new
                    };
                }
                // 2k09
                else if ("2k9".equalsIgnoreCase(_modelName))
                {
                    // The 2k9 and 2K13 variants put player_2k9 at index 3 in place of the playback
                    // cluster, so playback contexts resolve to index 0 here through getIndex.
                    _views = new int[] {
                                    R.layout.virtual_remote_swipe_cluster,
                                    R.layout.virtual_remote_cursor_cluster_nocontext,
                                    R.layout.virtual_remote_digits_cluster,
                                    R.layout.player_2k9,
                                    R.layout.menu_buttons_2k9_new
                    };
                }
                else if ("2K13O0".equalsIgnoreCase(_modelName))
                {
                    _views = new int[] {
                                    R.layout.virtual_remote_swipe_cluster,
                                    R.layout.virtual_remote_cursor_cluster_nocontext,
                                    R.layout.virtual_remote_digits_cluster,
                                    R.layout.player_2k9,
                                    R.layout.menu_buttons_2k13o0
                    };
                }
                else if ("2K13O1".equalsIgnoreCase(_modelName))
                {
                    _views = new int[] {
                                    R.layout.virtual_remote_swipe_cluster,
                                    R.layout.virtual_remote_cursor_cluster_nocontext,
                                    R.layout.virtual_remote_digits_cluster,
                                    R.layout.player_2k9,
                                    R.layout.menu_buttons_2k13o1
                    };
                }
                else if ("2K13O2".equalsIgnoreCase(_modelName))
                {
                    _views = new int[] {
                                    R.layout.virtual_remote_swipe_cluster,
                                    R.layout.virtual_remote_cursor_cluster_nocontext,
                                    R.layout.virtual_remote_digits_cluster,
                                    R.layout.player_2k9,
                                    R.layout.menu_buttons_2k13o2
                    };
                }
                else
                {
                    // Any unmatched no-context model name gets the generic playback cluster and
                    // the menu_buttons_2k12_new menu.
                    _views = new int[] {
                                    R.layout.virtual_remote_swipe_cluster,
                                    R.layout.virtual_remote_cursor_cluster_nocontext,
                                    R.layout.virtual_remote_digits_cluster,
                                    R.layout.virtual_remote_playback_cluster,
                                    R.layout.menu_buttons_2k12_new};
                    }
            }
        }

        @Override
        public int getCount()
        {
            // Also drives the number of page dots created in onCreate.
            return _views.length;
        }

        @Override
        public Object getItem(int pos)
        {
            return _views[pos];
        }

        @Override
        public long getItemId(int pos)
        {
            // The layout resource ID doubles as a stable item ID, which works because no layout
            // appears twice in one list.
            return _views[pos];
        }

        @Override
        public View getView(int pos, View oldView, ViewGroup parent)
        {
            // Views are kept and not rebound, because each position has its own view type, so a
            // reused view is one already inflated for that position's layout.
            if (oldView != null)
            {
                return oldView;
            }

            // Inflates the layout for the position with no parent; if the list or adapter field is
            // not set yet, it returns the null oldView instead.
            if (null != m_scrollParent && null != m_clusterAdapter)
            {
                LayoutInflater layoutInflater =
                            (LayoutInflater) VirtualRemoteActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                return layoutInflater.inflate(_views[pos], null);
            }
            return oldView;
        }

        @Override
        public int getItemViewType(int pos)
        {
            // One view type per position makes the list keep every cluster's view separate, so a
            // layout is never reused for a different page.
            return pos;
        }

        @Override
        public int getViewTypeCount()
        {
            return _views.length;
        }

        @Override
        public SCROLL_TYPE getScreenType() {
            return SCROLL_TYPE.PAGE;
        }

        /**
         * Linear search for the position of a layout ID. A miss returns 0 rather than -1, so
         * callers always get a valid page.
         */
        public int getIndex(int viewID)
        {
            for (int t = 0; t < _views.length; t++)
                if (viewID == _views[t])
                    return t;

            return 0;
        }

        @Override
        public boolean isRelayoutOnDataSetChanged()
        {
            // Asks the list to lay itself out again when the adapter reports a data change.
            return true;
        }

    }

    /**
     * Closes the remote, returning to the previous screen.
     */
    public void OnControlPressed(View view)
    {
        TLog.i(LOG, "OnControlPressed");
        finish();
    }

    public void OnMutePressed(View view)
    {
        TLog.i(LOG, "OnMutePressed");
        // Sends fixed key 13 with system 0 over the RC6 selector; like the other fixed keys below,
        // the value is hard-coded and not read from a view tag.
        sendRemoteCommand(RC6, 0, 13);
    }

    public void OnTVHomePressed(View view)
    {
        TLog.i(LOG, "OnTVHomePressed");
        sendRemoteCommand(RC6, 0, 84);
    }

    public void OnStandbyClicked(View view)
    {
        TLog.i(LOG, "OnStandbyClicked");
        sendRemoteCommand(RC6, 0, 12);
    }

    public void OnLaunchKeyboardPressed(View view)
    {
        TLog.i(LOG, "OnLaunchKeyboardPressed");
        // Asks the application to raise the text-input notification, with the boolean set to true.
        MRApplication.sendKeyboardNotification(getApplicationContext(), true, "", 0);
    }

    /**
     * maximized swipe view when more pressed
     */
    public void OnSwipeViewMaximize(View view)
    {
        TLog.i(LOG, "OnSwipeViewMaximize");
        // The controls column becomes INVISIBLE rather than GONE, so it keeps its space and the
        // layout does not shift when it comes back.
        findViewById(R.id.virtual_remote_swipe_view_max).setVisibility(View.VISIBLE);
        findViewById(R.id.controls_scroll_view_layout).setVisibility(View.INVISIBLE);
    }

    /**
     * Minimized the swipe view when exit maximized form is pressed
     */
    public void OnSwipeViewMinimize(View view)
    {
        TLog.i(LOG, "OnSwipeViewMinimize");
        // Undoes the maximize: the full-size swipe view is removed from layout with GONE, and the
        // controls column is shown again.
        findViewById(R.id.virtual_remote_swipe_view_max).setVisibility(View.GONE);
        findViewById(R.id.controls_scroll_view_layout).setVisibility(View.VISIBLE);
    }

    /*
     * Method for taking activity on the swipe view button click
     */
    public void OnSwipeButtonClick(View view)
    {
        TLog.i(LOG, "OnSwipeViewButton");

        // The button's own selected state records which cluster is shown: unselected means cursor
        // is visible, so a press shows swipe and marks the button selected, and the next press
        // reverses it.
        if(!view.isSelected())
        {
            View clusterView = findViewById(R.id.cursor_cluster);
            clusterView.setVisibility(View.GONE);
            clusterView = findViewById(R.id.swipe_cluster);
            clusterView.setVisibility(View.VISIBLE);
            view.setSelected(true);
        }
        else
        {
            View clusterView = findViewById(R.id.swipe_cluster);
            clusterView.setVisibility(View.GONE);
            clusterView = findViewById(R.id.cursor_cluster);
            clusterView.setVisibility(View.VISIBLE);
            view.setSelected(false);
        }
    }

    /**
     * Reuses the connection-lost dialog, so a web-remote error ends the same way as a lost device:
     * the user taps OK and the activity closes.
     */
    @Override
    public void OnWebRemoteReceivedError()
    {
        //show error and exit
        showDialog(DialogID.CURRENT_DEVICE_LOST);
    }

    @Override
    public void OnWebRemoteFinished()
    {
        // The check stops a second finish call if the activity is already closing, for example
        // after the error dialog was confirmed.
        if (!isFinishing())
            finish();
    }
}
