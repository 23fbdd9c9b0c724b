/*
 * Runs a landscape screen with two panels: an app-home list on the left inside a horizontal scroll
 * view, and a right panel whose fragment is swapped as the user navigates, plus a separate
 * playback container. Most navigation goes through showRightFragment. It replaces the right-panel
 * fragment, updates a small history stack of fragment classes, sets full-screen mode, removes any
 * active player, and scrolls the app home out of view only when the caller has set flagScrollLeft.
 * The app-wide home-screen mode (normal, information or setup) decides whether scrolling happens
 * and what back does. Many layout click handlers find a fragment by its class-name tag and forward
 * the click to it. Reminder extras from a notification open TV guide details, or wait in m_extra
 * until an EPG device is available.
 */
package philips.myremote.apphome;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.Stack;

import philips.myremote.MRAPreferences;
import philips.myremote.MRApplication;
import philips.myremote.base.BaseFragment;
import philips.myremote.base.BasePlayerViewController;
import philips.myremote.base.BaseViewController;
import philips.myremote.base.ViewController;
import philips.myremote.base.VisibilityState;
import philips.myremote.devicelist.DeviceList;
import philips.myremote.epg.EPGUtils;
import philips.myremote.epg.EPGViewController;
import philips.myremote.services.EPGServerDeviceDiscoveryService;
import philips.myremote.services.MRADevice;
import philips.myremote.services.MRAEngine;
import philips.myremote.settings.ControlSettings;
import philips.myremote.settings.SimplyShareSettings;
import philips.myremote.settings.TADSettings;
import philips.myremote.settings.TVGuideSettings;
import philips.myremote.simplyshare.AudioPlayerViewController;
import philips.myremote.simplyshare.ContentViewController;
import philips.myremote.simplyshare.SlideshowViewController;
import philips.myremote.simplyshare.VideoPlayerViewController;
import philips.myremote.tad.TADLockScreenActivity;
import philips.myremote.tad.TADViewController;
import philips.myremote.utils.CustomLinearLayout;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.TLog;
import philips.myremote.utils.Tooltip;
import philips.myremote.virtualremote.VirtualRemoteActivity;
import philips.oneremote.R;

public class LandscapeSplitViewController extends BaseViewController implements ViewController,
        AppHomeViewController.AppHomeViewControllerListener, philips.myremote.simplyshare.ContentViewController.ContentViewControllerListener {

    /**
     * Tag passed to every TLog call in this class.
     */
    private static final String LOG = LandscapeSplitViewController.class.getSimpleName();
    /**
     * Equals the tag showRightFragment gives an InformationViewController, because that method
     * tags each fragment with its simple class name.
     */
    private static final String INFORMATION_FRAGMENT_TAG = InformationViewController.class.getSimpleName();
    /**
     * Same scheme as above: lookups with this tag find the ContentViewController placed by
     * showRightFragment.
     */
    private static final String CONTENT_BROWSING_FRAGMENT_TAG = ContentViewController.class.getSimpleName();

    /*
     * request codes for activities
     */
    public static final int TOOLTIP_REQUEST_CODE = 0;

    /**
     * Result of the virtual remote; onActivityResult deselects the controls exit button.
     */
    public static final int CONTROL_REQUEST_CODE = 1;

    /**
     * PIN-screen result that onActivityResult forwards to the TAD settings fragment.
     */
    public static final int TAD_LOCK_REQUEST = 2;

    /**
     * PIN-screen result that opens the TAD view only when the result is PASSWORD_ENTRY_SUCCESS.
     */
    public static final int TAD_LOCK_REQUEST_NORMAL = 3;

    /**
     * Tag of the EPG fragment, used by performSearch to reach it.
     */
    private static final String EPG_FRAGMENT_TAG = EPGViewController.class.getSimpleName();

    /**
     * Enumeration to manage the fragment stack as it represents current view
     */
    private enum KeepStackState {
        /**
         * Add the current fragment in stack before hiding
         */
        AddToStack,
        /**
         * Remove the fragment
         */
        ClearStack,
        /**
         * Don't do anything
         */
        DoNothing,
    }

    /**
     * fragment stack to manage view history
     */
    private final Stack<Class<?>> fragments = new Stack<Class<?>>();

    /**
     * indicates visibility of the App Home
     */
    private VisibilityState appHomeVisiblity;

    /**
     * Holds one reminder bundle that arrived while no EPG device was available;
     * showReminderDetails(null) shows it later and then clears it.
     */
    private Bundle m_extra = null;

    /**
     * Engine reference taken when this object is constructed; the methods below fetch the engine
     * through MRApplication.getEngine() instead.
     */
    MRAEngine eng = MRApplication.getEngine();

    /*
     * Condition used to check from which fragment call for scrolling left is made. If the scrolling is done for
     * ContentViewController or EPGViewCOntroller the flag is set to true. THis condition is used to scroll left in some
     * cases like device change so that does not occur when the user is in other screens in setting mode.
     */
    private boolean flagScrollLeft = false;

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        TLog.i(LOG, "onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        TLog.i(LOG, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Pops the class last pushed by showInformationWithHistory. Only ContentViewController is
     * rebuilt as itself; any other class falls back to a welcome screen. DoNothing leaves the rest
     * of the stack in place for further back steps. Example: stack [ContentViewController] gives a
     * new content browser and an empty stack, and the next call shows the app home instead.
     */
    @Override
    public void goToPreviousView() {
        BaseFragment fragment = null;

        TLog.i(LOG, "goToPreviousView");

        if (fragments.size() > 0)
        {
            Class<?> previous = fragments.pop();
            if (previous.equals(ContentViewController.class))
            {
                fragment = ContentViewController.newInstance();
            }
            else
            {
                fragment = WelcomeViewController.newInstance();
            }

            if (fragment != null)
            {
                showRightFragment(fragment, KeepStackState.DoNothing, false);
            }
        }
        else
        {
            showLeftFragment();
        }
    }

    /**
     * The right-panel fragment gets the first chance to build the dialog. The base class is asked
     * only when there is no fragment or it returns null.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {

        Dialog dialog = null;

        BaseFragment fragment = findFragmentById(R.id.right_panel);

        if (fragment != null)
        {
            dialog = fragment.onCreateDialog(id);

            if (dialog != null) {
                return dialog;
            }
        }

        dialog = super.onCreateDialog(id);

        return dialog;
    }

    /**
     * setContentView must come before showWelcomeScreen, because showRightFragment looks up views
     * of this layout. appHomeVisiblity is still null at that point, which passes the
     * Showing/Hiding guard, and it is set to Shown right after.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        TLog.i(LOG, "onCreate");
        setContentView(R.layout.landscape_split_view);
        showWelcomeScreen();

        appHomeVisiblity = VisibilityState.Shown;
        TLog.i(LOG, "onCreate");

        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            // Bundle.getBoolean returns false when the key is missing, so only intents carrying
            // the flag set to true open reminder details.
            Boolean fromNotification = extra.getBoolean("STARTED_FROM_NOTIFICATION");
            if (fromNotification) {
                TLog.d(LOG, "Launch TV Guide from Reminder Notification");
                showReminderDetails(extra);
            }
        }
    }

    /**
     * Handles the same notification flag as onCreate, for an intent delivered to an instance that
     * already exists.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        TLog.d(LOG, "On New Intent Called");

        Bundle extra = intent.getExtras();
        if (extra != null) {
            Boolean fromNotification = extra.getBoolean("STARTED_FROM_NOTIFICATION");
            if (fromNotification) {
                TLog.d(LOG, "On New Intent :Launch TV Guide from Reminder Notification");
                showReminderDetails(extra);
            }
        }
    }

    public void onSetupClick(final View view) {
        TLog.i(LOG, "onSetupClick");

        // Cleared so the settings fragment replaces the right panel without scrolling the app home
        // aside.
        flagScrollLeft = false;

        // The settings screen depends on the item last tapped in settings mode; an unknown item
        // shows nothing new but still switches to setup mode below.
        switch (AppHomeViewController.m_lastClickedItemInSettingsMode) {
        case SETTING_SIMPLY_SHARE: {

            showSettingsForSimplyShare();
        }
            break;
        case SETTING_TV_GUIDE: {

            showSettingsForTVGuide();
        }
            break;
        case SETTING_TAD: {

            showSettingsForTAD();
        }
            break;
        case SETTING_CONTROL: {

            showSettingsForControl();
        }
            break;
        default:
            TLog.i(LOG, "Unhandled case in onSetupClick");
            break;
        }
        // Mode is set after the fragment call, so showRightFragment still sees the previous mode;
        // with the flag cleared this makes no difference to scrolling.
        getApp().setModeForHomeScreen(MRApplication.modeOfApplication.HOME_SCREEN_SET_UP_MODE);
        findViewById(R.id.right_panel_overlay).setVisibility(View.GONE);
    }

    @Override
    public void onInformationClick(final View view) {
        TLog.i(LOG, "onInformationClick");

        flagScrollLeft = false;

        // Unlike onSetupClick, the mode changes before the fragment is shown.
        getApp().setModeForHomeScreen(MRApplication.modeOfApplication.HOME_SCREEN_INFORMATION_MODE);

        switch (AppHomeViewController.m_lastClickedItemInInfoMode) {
        case INFORMATION_GETTING_STARTED: {
            showInformationForGettingStarted();
        }
            break;
        case INFORMATION_SIMPLY_SHARE: {
            showInformationForSimplyShare();
        }
            break;
        case INFORMATION_TV_GUIDE: {
            showInformationForTVGuide();
        }
            break;
        case INFORMATION_CONTROL: {
            showInformationForControl();
        }
            break;

        case INFORMATION_TAD: {
            showInformationForTAD();
        }
            break;

        default:
            TLog.i(LOG, "Unhandled case in onInformationClick");
            break;
        }

        findViewById(R.id.right_panel_overlay).setVisibility(View.GONE);
    }

    /**
     * Rebuilds the right panel for the item last chosen in normal mode. The content, TV guide and
     * TAD screens open full screen with the overlay visible, so tapping the overlay scrolls the
     * app home away. The mode is reset to normal even when no case matches.
     */
    public void showPreviousNormalView() {
        TLog.i(LOG, "showPreviousNormalView");
        flagScrollLeft = false;
        switch (AppHomeViewController.m_lastClickedItemInNormalMode) {
        case NORMAL_WELCOME_SCREEN: {
            // The welcome screen leaves the overlay state unchanged.
            showRightFragment(WelcomeViewController.newInstance(), false);
            break;
        }
        case NORMAL_SIMPLY_SHARE: {
            showRightFragment(ContentViewController.newInstance(), true);
            findViewById(R.id.right_panel_overlay).setVisibility(View.VISIBLE);
            break;
        }
        case NORMAL_TV_GUIDE: {
            // Keeps showEpgView from scrolling the app home when this view is restored.
            flagScrollLeft = false;
            showEpgView();
            findViewById(R.id.right_panel_overlay).setVisibility(View.VISIBLE);
            break;
        }
        case NORMAL_TAD: {
            showRightFragment(TADViewController.newInstance(), true);
            findViewById(R.id.right_panel_overlay).setVisibility(View.VISIBLE);
            break;
        }
        default:

            break;
        }
        getApp().setModeForHomeScreen(MRApplication.modeOfApplication.HOME_SCREEN_NORMAL_MODE);
    }

    /**
     * Opens the device list in the normal-width right panel and clears the history stack through
     * the two-argument overload.
     */
    public void onDeviceSelectionClicked(final View view) {
        flagScrollLeft = false;
        TLog.i(LOG, "onDeviceSelectionClicked");
        DeviceList devList = new DeviceList();
        showRightFragment(devList, false);

        findViewById(R.id.right_panel_overlay).setVisibility(View.GONE);
    }

    public void onBackButtonClicked(final View view) {
        TLog.i(LOG, "onBackButtonClicked");
        // Only non-phone builds react to this button.
        if (!MRApplication.IS_PHONE) {
            showPreviousNormalView();
        }
    }

    /**
     * Send message to service to clear device list
     *
     * @param v
     */
    public void onClearButtonClicked(final View v) {
        // clear device list
        TLog.i(LOG, "Send message to wake up service to delete all the device in db");
        // The deletion happens in the service that receives this message; nothing is removed here.
        MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.CAN_CLEAR_DEVICE_LIST);
    }

    public void onBackClicked(final View view) {
        // Calls the base class's back handling directly, skipping this class's onBackButtonPressed
        // override.
        super.onBackButtonPressed(null);
        TLog.i(LOG, "onBackClicked");
    }

    /**
     * Shortcut that always clears the history stack.
     */
    private void showRightFragment(final BaseFragment fragment, final boolean isfullScreen) {
        showRightFragment(fragment, KeepStackState.ClearStack, isfullScreen);
    }

    /**
     * Replaces the fragment shown in the right panel
     *
     * @param fragment
     *            BaseFragment that we need to replace the current fragment with
     * @param keepStackState
     *            Indicates whether the fragment should be pushed to stack.
     * @param isFullScreen
     *            Indicates whether the right panel is shown in full screen mode
     */
    private void showRightFragment(final BaseFragment fragment, final KeepStackState keepStackState,
            final boolean isFullScreen) {
        final FragmentManager fm;
        final FragmentTransaction ft;

        // While the app home is mid-animation the whole call is dropped: nothing is replaced, and
        // flagScrollLeft keeps its value.
        if ((appHomeVisiblity == VisibilityState.Showing) || (appHomeVisiblity == VisibilityState.Hiding)) {
            return;
        }

        fm = getSupportFragmentManager();
        ft = fm.beginTransaction();

        if (keepStackState == KeepStackState.AddToStack) {
            // AddToStack requires a fragment already in the right panel; its class is what
            // goToPreviousView later pops.
            final BaseFragment old = (BaseFragment) fm.findFragmentById(R.id.right_panel);
            fragments.push(old.getClass());
        } else if (keepStackState == KeepStackState.ClearStack) {
            fragments.clear();
        }

        CustomLinearLayout container = ((CustomLinearLayout) findViewById(R.id.landscape_split_controller));
        /**
         * check for FullScreen mode
         */
        container.setFullScreenMode(isFullScreen);

        // The tag is the simple class name, which is what the findFragmentByTag lookups in this
        // class rely on.
        ft.replace(R.id.right_panel, fragment, fragment.getClass().getSimpleName());

        // Hide the active player if it is in full screen mode and display a new right fragment
        hidePlayback();

        TLog.d(LOG, "FRAGMENT VECTOR SIZE = " + fragments.size());

        // FragmentTransaction.commit schedules the change, so the new fragment may not yet be
        // found by tag right after this line.
        ft.commit();

        // Scrolls only in normal mode and only when the caller set the flag. The flag is then
        // reset, so it affects just this one transition. Example: showContentBrowsing sets it and
        // the app home slides away; onDeviceSelectionClicked clears it and the app home stays.
        if (getApp().getCurrentModeForHomeScreen() == MRApplication.modeOfApplication.HOME_SCREEN_NORMAL_MODE && flagScrollLeft) {
            hideLeftFragment();
        }
        flagScrollLeft = false;
    }

    /*
     * Show Welcome screen
     */
    private void showWelcomeScreen() {
        TLog.i(LOG, "showWelcomeScreen");

        // Non-full-screen, clears the history stack, and hides the overlay.
        WelcomeViewController fragment = WelcomeViewController.newInstance();
        showRightFragment(fragment, false);
        findViewById(R.id.right_panel_overlay).setVisibility(View.GONE);
    }

    // ----------------------------------------------------------------------
    // App home management and private methods
    // ----------------------------------------------------------------------
    /**
     * Hides the app home fragment at with a smooth horizontal scroll
     */
    private void hideLeftFragment() {
        // Works only in normal mode. Scrolling by the app home width moves the left panel out of
        // view so the right panel fills the screen.
        if (getApp().getCurrentModeForHomeScreen() == MRApplication.modeOfApplication.HOME_SCREEN_NORMAL_MODE) {
            final int offset = getResources().getDimensionPixelSize(R.dimen.app_home_width);
            final HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.landscape_split_scrollview);

            scrollView.smoothScrollTo(offset, 0);
            // The state becomes Hidden as soon as the scroll starts, not when it ends.
            appHomeVisiblity = VisibilityState.Hidden;
            findViewById(R.id.right_panel_overlay).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the app home fragment at with a smooth horizontal scroll
     */
    @Override
    public void showLeftFragment() {
        // Works only in normal mode. Scroll offset 0 brings the app home back into view.
        if (getApp().getCurrentModeForHomeScreen() == MRApplication.modeOfApplication.HOME_SCREEN_NORMAL_MODE) {
            final HorizontalScrollView view = (HorizontalScrollView) findViewById(R.id.landscape_split_scrollview);

            view.smoothScrollTo(0, 0);
            appHomeVisiblity = VisibilityState.Shown;
            // Refreshing the list
            refreshAppHomeViewList();

            // The visible overlay catches taps on the right panel and routes them to
            // onRightPanelOverlayClick.
            findViewById(R.id.right_panel_overlay).setVisibility(View.VISIBLE);
        }
    }

    /**
     * refresh the app home fragment
     */
    public void refreshAppHomeViewList()
    {
        // Nothing is refreshed when the app home fragment is not found.
        final AppHomeViewController apphome = (AppHomeViewController) findFragmentById(R.id.app_home_fragment);
        if (apphome != null)
        {
            apphome.setDefaultRenderer();
        }
    }

    /**
     * Shows the ContentViewController
     */
    @Override
    public void showContentBrowsing() {
        // Set first so the showRightFragment call below scrolls the app home aside.
        flagScrollLeft = true;
        TLog.i(LOG, "showContentBrowsing");

        // An existing content browser is reused, and the app home is just scrolled away.
        if (findFragmentByTag(ContentViewController.class.getSimpleName()) != null) {
            hideLeftFragment();
            return;
        }

        showRightFragment(new ContentViewController(), true);
    }

    private void showEpgView()
    {
        boolean isLinked;
        // Without a selected device only a warning is logged. A linked device goes straight to
        // showEPG; an unlinked one goes through onLinkTV, which also ends in showEPG.
        MRADevice selectedDevice = MRApplication.getEngine().getSelectedDevice();

        if (null != selectedDevice)
        {
            isLinked = EPGUtils.isLinkedDevice(selectedDevice);
            if (isLinked)
            {
                showEPG();
            }
            else
            {
                onLinkTV();
            }
        }
        else
        {
            TLog.w(LOG, "device is null");
        }

    }

    @Override
    public void onEpgClicked(MRADevice device) {
        TLog.i(LOG, "onEpgClicked");
        // Makes the following EPG transition scroll the app home aside; the EPG view is chosen
        // from the engine's selected device.
        flagScrollLeft = true;
        showEpgView();
    }

    private void showEPG()
    {
        TLog.i(LOG, "showEPG");

        // Reuses an existing EPG fragment, like showContentBrowsing does, instead of replacing it.
        if (findFragmentByTag(EPGViewController.class.getSimpleName()) != null) {
            hideLeftFragment();
            return;
        }

        showRightFragment(EPGViewController.newInstance(), true);
    }

    public void onLinkTV()
    {
        showEPG();
    }

    public void onRightPanelOverlayClick(final View view) {
        // Overlay taps in information or setup mode are ignored.
        if (getApp().getCurrentModeForHomeScreen() == MRApplication.modeOfApplication.HOME_SCREEN_NORMAL_MODE) {
            hideLeftFragment();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        TLog.i(LOG, "onActivityResult");
        // Reset the button status when virtual remote screen is exited
        if (requestCode == TOOLTIP_REQUEST_CODE)
        {
            final ImageView button = (ImageView) findViewById(R.id.controls_information_button);
            if (button != null)
            {
                button.setSelected(false);
            }
        }
        else if (requestCode == CONTROL_REQUEST_CODE)
        {
            final ImageView button = (ImageView) findViewById(R.id.controls_exit_button);
            if (button != null)
            {
                button.setSelected(false);
            }
        }
        else if (requestCode == TAD_LOCK_REQUEST)
        {
            // Handled only when a TAD settings fragment is present.
            final TADSettings tadSettings = (TADSettings) findFragmentByTag(TADSettings.class.getSimpleName());
            if (tadSettings != null)
            {
                tadSettings.onActivityResult(requestCode, resultCode, data);
            }
        }
        else if (requestCode == TAD_LOCK_REQUEST_NORMAL && resultCode == TADLockScreenActivity.PASSWORD_ENTRY_SUCCESS) {
            showTad();
        }
    }

    @Override
    protected void showInformation(final String info) {
        TLog.i(LOG, "showInformation");
        // do not re-load the InformationViewController fragment
        if (findFragmentByTag(InformationViewController.class.getSimpleName()) == null) {
            showRightFragment(InformationViewController.newInstance(info), KeepStackState.ClearStack, false);
        }
    }

    @Override
    protected void showInformationWithHistory(final String info) {
        TLog.i(LOG, "showInformationWithHistory");
        // Pushes the current right fragment's class so goToPreviousView can return to it. Example:
        // from the content browser the stack becomes [ContentViewController].
        showRightFragment(InformationViewController.newInstance(info), KeepStackState.AddToStack, false);
    }

    @Override
    protected void returnToAppHome() {
        TLog.i(LOG, "returnToAppHome");
        // showLeftFragment runs first so the visibility state is Shown before the welcome screen
        // replaces the right panel.
        showLeftFragment();
        showWelcomeScreen();
    }

    /**
     * No action is taken for this dialog's OK button here.
     */
    @Override
    protected void onNoWifiDialogOkClick() {
    }

    /*
     * Information screen for landscape
     */
    public void onInformationButtonClick(final View v) {
        TLog.i(LOG, "onInformationButtonClick");
        // Toggles between information and normal mode, swapping the button drawable, then forwards
        // the click to the information fragment.
        if (getApp().getCurrentModeForHomeScreen() == MRApplication.modeOfApplication.HOME_SCREEN_INFORMATION_MODE) {
            v.setBackgroundDrawable(getResources().getDrawable(R.drawable.ah_information_button));
            getApp().setModeForHomeScreen(MRApplication.modeOfApplication.HOME_SCREEN_NORMAL_MODE);

        }
        else {
            v.setBackgroundDrawable(getResources().getDrawable(R.drawable.ah_info_button_s));
            getApp().setModeForHomeScreen(MRApplication.modeOfApplication.HOME_SCREEN_INFORMATION_MODE);
        }

        final InformationViewController fragment = (InformationViewController) findFragmentByTag(INFORMATION_FRAGMENT_TAG);
        fragment.onInformationButtonClick(v);

    }

    @Override
    public void onBackButtonPressed(final View v) {

        TLog.i(LOG, "onBackButtonPressed");

        // If In Information Screen then vertical panel closed and return to
        // old screen
        if ((getApp().getCurrentModeForHomeScreen() != MRApplication.modeOfApplication.HOME_SCREEN_INFORMATION_MODE)
                && (getApp().getCurrentModeForHomeScreen() != MRApplication.modeOfApplication.HOME_SCREEN_SET_UP_MODE)) {
            if(appHomeVisiblity == VisibilityState.Shown){
                // Back button pressed from app home screen, close the activity.
                finish();
            }
            else if(appHomeVisiblity == VisibilityState.Hidden){
                // There is a case when back button is pressed without changing anything on the screen. In such case, allow the fragments on top of stack to handle the back stack.
                findFragmentById(R.id.right_panel).onBackButtonPressed(v);
            }
        }
        else {
            showPreviousNormalView();
        }

    }

    // ----------------------------------------------------------------------
    // Content Browsing- SimplyShare management overrides and private methods
    // ----------------------------------------------------------------------
    /**
     * Goes up one folder in the content browsing fragment
     *
     * @param v
     *            view which was clicked
     */
    public void goToPreviousFolder(final View v) {
        ((ContentViewController) findFragmentByTag(CONTENT_BROWSING_FRAGMENT_TAG)).goToPreviousFolder(v);
    }

    /*
     * Call the BrowsingView Activity Now Playing Click
     */
    public void onNowPlayingClick(final View view)
    {
        TLog.i(LOG, "onNowPlayingClick");
        ((ContentViewController) findFragmentByTag(CONTENT_BROWSING_FRAGMENT_TAG)).onNowPlayingClick(view);
    }

    /*
     * Call the BrowsingView Activity DMR List Expand
     */
    public void onDMRListExpand(final View view)
    {
        TLog.i(LOG, "onDMRListExpand");
        // Each DMR/DMS handler here finds the content browser by the tag showRightFragment gave it
        // and forwards the view.
        final ContentViewController contentFragment = (ContentViewController) findFragmentByTag(CONTENT_BROWSING_FRAGMENT_TAG);
        contentFragment.onDMRListExpand(view);
    }

    /*
     * Call the BrowsingView Activity DMS List Expand
     */
    public void onDMSListExpand(final View view)
    {
        TLog.i(LOG, "onDMSListExpand");
        final ContentViewController contentFragment = (ContentViewController) findFragmentByTag(CONTENT_BROWSING_FRAGMENT_TAG);
        contentFragment.onDMSListExpand(view);
    }

    /*
     * Call the BrowsingView Activity DMR List Collapse
     */
    public void onDMRListColapse(final View view)
    {
        TLog.i(LOG, "onDMRListColapse");
        final ContentViewController contentFragment = (ContentViewController) findFragmentByTag(CONTENT_BROWSING_FRAGMENT_TAG);
        contentFragment.onDMRListColapse(view);
    }

    /*
     * Call the BrowsingView Activity DMS List Collapse
     */
    public void onDMSListColapse(final View view)
    {
        TLog.i(LOG, "onDMSListColapse");
        final ContentViewController contentFragment = (ContentViewController) findFragmentByTag(CONTENT_BROWSING_FRAGMENT_TAG);
        contentFragment.onDMSListColapse(view);
    }

    // ----------------------------------------------------------------------
    // Content Playback management overrides and private methods
    // ----------------------------------------------------------------------
    /**
     * Called by the content browsing fragment to initiate the appropriate playback screen when a piece of content is
     * selected.
     *
     * @param contentType
     * @param currentRendererId
     * @param currentSourceId
     * @param listItemPressed
     * @param currentfolderName
     */
    @Override
    public void showPlayback(final ContentType contentType,
                             final String currentRendererId, final String currentSourceId,
                             final boolean listItemPressed, final String currentfolderName) {
        TLog.i(LOG, "showPlayback");

        // Only the source id is given to the lookup. When no device matches, no player is created
        // and the app home stays where it is.
        MRADevice source = MRApplication.getEngine().getDevice(null, null, null, currentSourceId, null);

        if(source == null){
            TLog.i(LOG, "current device is null");
        }
        else{

            /**
             * Adding all the info which are used in PlayerViewController
             */
            final Bundle playbackArgs = new Bundle();
            // These keys carry the renderer, source, pressed flag and folder name to the player
            // fragment as its arguments.
            playbackArgs.putString("philips.myremote.renderer.id", currentRendererId);
            playbackArgs.putString("philips.myremote.source.id", currentSourceId);
            playbackArgs.putBoolean("philips.myremote.renderer.item.pressed", listItemPressed);
            playbackArgs.putString("philips.myremote.directory.name", currentfolderName);

            switch (contentType)
            {
                case AUDIO:
                {
                    final String tag = AudioPlayerViewController.class.getSimpleName();

                    // A player is created only when none of this type is present. An existing one
                    // keeps its earlier arguments.
                    if (findFragmentByTag(tag) == null) {
                        final Fragment fragment = new AudioPlayerViewController();
                        fragment.setArguments(playbackArgs);
                        createPlaybackFragment(fragment, tag);
                    }
                    break;
                }

                case VIDEO:
                {
                    final String tag = VideoPlayerViewController.class.getSimpleName();

                    if (findFragmentByTag(tag) == null) {
                        final Fragment fragment = new VideoPlayerViewController();
                        fragment.setArguments(playbackArgs);
                        createPlaybackFragment(fragment, tag);
                    }
                    break;
                }

                case IMAGE:
                {
                    final String tag = SlideshowViewController.class.getSimpleName();

                    if (findFragmentByTag(tag) == null) {
                        final Fragment fragment = new SlideshowViewController();
                        fragment.setArguments(playbackArgs);
                        createPlaybackFragment(fragment, tag);
                    }
                    break;
                }

                // Other content types create no player but still fall through to hide the app
                // home.
                default:
                {
                    break;
                }
            }
            // Runs for every content type once a source device was found.
            hideLeftFragment();
        }
    }


    private void createPlaybackFragment(final Fragment fragment, final String tag)
    {
        // The playback container holds one player. hidePlayback removes the current player found
        // by tag in its own transaction, and this transaction also removes whatever sits in the
        // container before adding the new one under its tag.
        final BaseFragment activeObject = (BaseFragment) findFragmentById(R.id.playback_controller_view);
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        hidePlayback();
        if (activeObject != null)
            ft.remove(activeObject);
        ft.add(R.id.playback_controller_view, fragment, tag);
        ft.commit();
    }

    /**
     * Alternate repeat strategies
     *
     * @param view
     */
    public void onRepeatClick(final View view) {
        // Repeat and shuffle are forwarded only to the audio player.
        TLog.i(LOG, "onRepeatClick");
        ((AudioPlayerViewController) findFragmentByTag(AudioPlayerViewController.class.getSimpleName())).onRepeatClick(view);

    }

    /**
     * Randomize control
     *
     * @param view

     */
    public void onShuffleClick(final View view) {
        TLog.i(LOG, "onShuffleClick");
        ((AudioPlayerViewController) findFragmentByTag(AudioPlayerViewController.class.getSimpleName())).onShuffleClick(view);


    }

    /**
     * Play/pause control
     *
     * @param view
     */
    public void onPlayPausePanelClick(final View view)
    {
    }

    public void onPlayPauseClick(final View view)
    {
        TLog.i(LOG, "onPlayPauseClick");
        // Sent to whichever player getCurrentPlaybackClass finds first.
        getCurrentPlaybackClass().onPlayPauseClick(view);


    }

    /**
     * Backward control
     *
     * @param view
     */
    public void onPrevClick(final View view)
    {
        TLog.i(LOG, "onPrevClick");
        getCurrentPlaybackClass().onPrevClick(view);
    }

    /**
     * Forward control
     *
     * @param view
     */
    public void onNextClick(final View view)
    {
        TLog.i(LOG, "onNextClick");
        getCurrentPlaybackClass().onNextClick(view);

    }

    /*
     * This method retrieves current player
     */
    private BasePlayerViewController getCurrentPlaybackClass()
    {
        // Checks audio, then video, then slideshow by tag and returns the first one found, or null
        // when no player is present.
        BasePlayerViewController activeObject = null;
        // fetch the fragment by tag
        activeObject = (BasePlayerViewController) findFragmentByTag(AudioPlayerViewController.class.getSimpleName());

        if (activeObject == null)
        {
            activeObject = (BasePlayerViewController) findFragmentByTag(VideoPlayerViewController.class.getSimpleName());
        }

        if (activeObject == null)
        {
            activeObject = (BasePlayerViewController) findFragmentByTag(SlideshowViewController.class.getSimpleName());
        }

        return activeObject;
    }

    @Override
    public void hidePlayback()
    {
        // Does nothing when no player is present. Otherwise the player is removed in a separate
        // committed transaction.
        final BasePlayerViewController currentPlayer = getCurrentPlaybackClass();

        if (currentPlayer != null)
        {

            final FragmentManager fm = getSupportFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            ft.remove(currentPlayer);

            ft.commit();
        }
    }

    @Override
    public void onNetTVInformationClick(final View imageView)
    {
        TLog.i(LOG, "onNetTVInformationClick");
        // Stays selected until the tooltip returns with TOOLTIP_REQUEST_CODE and onActivityResult
        // clears it.
        imageView.setSelected(true);
        // The tooltip layout depends on whether the selected device is linked for the TV guide.
        boolean isLinked = EPGUtils.isLinkedDevice(MRApplication.getEngine().getSelectedDevice());

        if (!isLinked)
        {
            Tooltip.startTooltipForResult(this, R.layout.epg_tooltip_not_linked, false, TOOLTIP_REQUEST_CODE);
        }
        else
        {
            Tooltip.startTooltipForResult(this, R.layout.epg_tooltip, false, TOOLTIP_REQUEST_CODE);
        }
    }

    public void onTADInformationClick(View imageView) {
        TLog.i(LOG, "onTADInformationClick");
        // This tooltip is launched without selecting the tapped view.
        Tooltip.startTooltipForResult(this, R.layout.tad_tooltip, false, TOOLTIP_REQUEST_CODE);
    }

    @Override
    public void onSimplyShareInformationClick(final View imageView)
    {
        TLog.i(LOG, "onSimplyShareInformationClick");
        imageView.setSelected(true);
        // Passes IS_PHONE where the other tooltip calls pass false, then collapses both device
        // lists through the content browser.
        Tooltip.startTooltipForResult(this, R.layout.ss_tooltip, MRApplication.IS_PHONE, TOOLTIP_REQUEST_CODE);
        onDMRListColapse(imageView);
        onDMSListColapse(imageView);

    }

    /**
     * start virtualRemoteActivity
     * @param view
     */
    @Override
    public void OnControlPressed(final View view)
    {
        TLog.i(LOG, "OnControlPressed");
        // Set button state as selected when it is clicked
        view.setSelected(true);
        // The remote returns with CONTROL_REQUEST_CODE, which deselects the exit button.
        VirtualRemoteActivity.startVirtualRemote(this, CONTROL_REQUEST_CODE);
    }

    /**
     * Information button click listener
     *
     * @param view
     */
    public void onWelcomeInformationClick(final View view)
    {
        TLog.i(LOG, "onWelcomeInformationClick");
        // Each tap flips the view's selected state.
        boolean selected = view.isSelected();
        view.setSelected(!selected);
    }

    @Override
    public void showInformationForGettingStarted() {

        // The information and settings screens below all open in the normal-width panel and clear
        // the history stack through the two-argument overload.
        final BaseFragment fragment = new GettingStartedInformation();
        showRightFragment(fragment, false);

    }

    @Override
    public void showInformationForSimplyShare()
    {
        final BaseFragment fragment = new SimplyShareInformation();
        showRightFragment(fragment, false);

    }

    @Override
    public void showInformationForControl()
    {
        final BaseFragment fragment = new ControlInformation();
        showRightFragment(fragment, false);
    }

    @Override
    public void showInformationForTVGuide()
    {
        final BaseFragment fragment = new TVGuideInformation();
        showRightFragment(fragment, false);

    }

    @Override
    public void showSettingsForSimplyShare()
    {
        final BaseFragment fragment = new SimplyShareSettings();
        showRightFragment(fragment, false);

    }

    @Override
    public void showSettingsForTVGuide()
    {
        final BaseFragment fragment = new TVGuideSettings();
        showRightFragment(fragment, false);
    }

    private void showTad()
    {
        // Posted to m_messageHandler, so the fragment change runs later from the handler's queue
        // rather than inside the caller. This includes the call from onActivityResult.
        m_messageHandler.post(new Runnable() {

            @Override
            public void run()
            {
                flagScrollLeft = true;
                TLog.i(LOG, "showTAD");

                // An existing TAD fragment is reused and the app home is scrolled away; otherwise
                // a new full-screen one is shown.
                if (findFragmentByTag(TADViewController.class.getSimpleName()) != null)
                {
                    hideLeftFragment();
                    return;
                }

                showRightFragment(TADViewController.newInstance(), true);
            }
        });
    }

    @Override
    public void wifiLock() {
        // The stored lock flag decides between the PIN screen and opening the TAD view directly.
        boolean isLocked = MRAPreferences.getTadLockStatus();

        if (isLocked) {
            // Both request codes are handed to the PIN screen. onActivityResult opens TAD only for
            // TAD_LOCK_REQUEST_NORMAL with PASSWORD_ENTRY_SUCCESS, and forwards TAD_LOCK_REQUEST to the TAD
            // settings fragment.
            TADLockScreenActivity.showPinEntry(this, TAD_LOCK_REQUEST_NORMAL, TAD_LOCK_REQUEST);
        } else {
            showTad();
        }
    }

    @Override
    public void showInformationForTAD() {
        final BaseFragment fragment = new TADInformation();
        showRightFragment(fragment, false);
    }

    @Override
    public void showSettingsForTAD() {
        final BaseFragment fragment = new TADSettings();
        showRightFragment(fragment, false);
    }

    @Override
    public void showTADView() {
        // Goes through wifiLock so the PIN check applies to every request for the TAD view.
        wifiLock();
    }

    @Override
    public void showSettingsForControl()
    {
        final BaseFragment fragment = new ControlSettings();
        showRightFragment(fragment, false);
    }

    /**
     * Performs search for the selected category
     *
     * @param v
     */
    public void performSearch(final View v)
    {
        ((EPGViewController) findFragmentByTag(EPG_FRAGMENT_TAG)).performSearch(v);
    }

    @Override
    public void showReminderDetails(Bundle extra)
    {
        // With a device available, a new bundle is shown at once; a null bundle shows the stored
        // m_extra once and clears it. Without a device, a new bundle replaces any stored one.
        // Example: a notification arrives before discovery, is stored, and is shown by a later
        // call with null.
        if (EPGServerDeviceDiscoveryService.FLAG_EPG_DEVICE_AVAILABLE)
        {
            if (extra != null)
            {
                showDetails(extra);
            }
            else if (m_extra != null)
            {
                showDetails(m_extra);
                m_extra = null;
            }
            else
            {
                TLog.w(LOG, "Error:Bundle Extra is null");
            }
        }
        else
        {
            if (extra != null)
            {
                m_extra = extra;
            }
            else
            {
                TLog.w(LOG, "Error:EPG Device Not Available and Bundle Extra is null");
            }
        }

    }

    public void showDetails(Bundle extra)
    {
        // A missing epgId or an unknown device shows the not-found toast, and the screen is left
        // unchanged.
        String epgId = extra.getString("epgId");
        if (epgId != null)
        {
            MRADevice dev = MRApplication.getEngine().getEPGDevice(epgId);
            MRADevice prevDev = MRApplication.getEngine().getSelectedDevice();
            if (dev != null)
            {
                // The device is selected before the EPG fragment is built, so the guide opens for
                // this device. The toast appears only when a different device had been selected.
                MRApplication.getEngine().setSelectedDevice(dev);
                if (prevDev != null && !prevDev.equals(dev))
                {
                    Toast.makeText(this, R.string.device_selection_change, Toast.LENGTH_LONG).show();
                    TLog.w(LOG, "Device Selection is Changed");
                }
                flagScrollLeft = true;
                EPGViewController epgCon = EPGViewController.newInstance();
                // The full notification bundle becomes the EPG fragment's arguments, and the flag
                // above makes the transition scroll the app home aside.
                epgCon.setArguments(extra);
                showRightFragment(epgCon, true);
            }
            else
            {
                Toast.makeText(this, R.string.epg_device_not_found, Toast.LENGTH_LONG).show();
                TLog.w(LOG, "No Device found with provided epgId");
            }
        }
        else
        {
            Toast.makeText(this, R.string.epg_device_not_found, Toast.LENGTH_LONG).show();
            TLog.w(LOG, "epg Id provided is null");
        }
    }
}
