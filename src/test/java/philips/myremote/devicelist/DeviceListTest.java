/*
 * Runs the app's launcher under Robolectric, follows its intents into the home screen and device
 * list activities, and checks the list against TVs, an EPG server and network changes set up
 * through the StandIns rule. launch(), openList(), back() and quit() move the two
 * ActivityControllers through their lifecycles in the order Android would, so home and list always
 * hold the live screens. openList() needs launch() first, and back() needs openList(). The row
 * helpers read the list view's child rows. await() and assertShown() poll, because discovery and
 * screen updates arrive asynchronously.
 */
package philips.myremote.devicelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import philips.myremote.AppRun;
import philips.myremote.MRApplication;
import philips.myremote.MyRemoteApp;
import philips.myremote.StandIns;
import philips.myremote.apphome.AppHomeViewControllerWrapper;
import philips.myremote.base.BaseViewController;
import philips.myremote.epg.EPGUtils;
import philips.myremote.services.MRADevice;
import philips.myremote.services.ServiceCapability;
import philips.oneremote.R;
import standin.epg.StandInEpgServer;
import standin.tv.StandInTv;

/**
 * The device list's jobs, from the program's start: the phone's home screen opens the list of the
 * TVs that discovery found, and the user picks, renames, clears and wakes TVs there.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    /**
     * Tests create their TVs and EPG server through this rule; tv() with no arguments gives the TV
     * the assertions know as Living room TV with id js-0001.
     */
    @Rule
    public final StandIns standIns = new StandIns();

    /**
     * Set by each launch(); quit() destroys the activity it holds, and the next launch() replaces
     * it.
     */
    private ActivityController<AppHomeViewControllerWrapper> home;
    /**
     * Set by openList() and null until a test opens the list.
     */
    private ActivityController<DeviceListWrapper> list;

    /** The old bedroom TV at 127.0.0.2: a 2011 model, without JSON notifications. */
    private StandInTv bedroomTv() throws Exception {
        return standIns.tv("127.0.0.2", "Bedroom TV", "2k11", "QF1EU-0.150.12", "js-0002", "aa:bb:cc:dd:ee:02");
    }

    /** Launches the app as Android does and follows it to the phone's home screen. */
    private void launch() throws Exception {
        // setup() takes the launcher through create, start and resume, during which it starts the
        // next activity; that recorded intent is then used to build the home screen.
        ActivityController<MyRemoteApp> launcher = Robolectric.buildActivity(MyRemoteApp.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        home = Robolectric.buildActivity(AppHomeViewControllerWrapper.class, next).setup();
        // The launcher finished itself: Android destroys it.
        launcher.pause().stop().destroy();
        AppRun.settle(200);
    }

    /** Leaves the app: the home screen finishes, as Back on it does. */
    private void quit() {
        home.get().finish();
        home.pause().stop().destroy();
        AppRun.settle(200);
    }

    /** Taps the home screen's TV button, which opens the device list. */
    private void openList() {
        home.get().findViewById(R.id.selected_device_name).performClick();
        Intent next = shadowOf(home.get()).getNextStartedActivityForResult().intent;
        // The home pauses before the list is created and stops only after the list has resumed,
        // the order Android uses when one activity opens another.
        home.pause();
        list = Robolectric.buildActivity(DeviceListWrapper.class, next).setup();
        home.stop();
        AppRun.settle(100);
    }

    /** Goes back from the device list to the home screen (its Back button, android:onClick). */
    private void back() {
        // Calls the button's onClick handler directly with a null view; the steps below then
        // replay Android's order when the list closes: list pauses, home restarts and resumes,
        // then the list stops and is destroyed.
        list.get().onBackClicked(null);
        list.pause();
        home.restart().start().resume();
        list.stop().destroy();
        AppRun.settle(100);
    }

    private ListView listView() {
        ListView view = (ListView) list.get().findViewById(R.id.devices_list);
        // populateItems makes the ListView build its child rows from the adapter, so
        // getChildCount() and getChildAt() have rows to read without a real screen.
        shadowOf(view).populateItems();
        return view;
    }

    /** The rows of the device list: a check mark (*) when selected, the name and the address. */
    private List<String> rows() {
        ListView view = listView();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < view.getChildCount(); i++) {
            View row = view.getChildAt(i);
            // A selected row reads "* " followed by name, a space and address; an offline TV has
            // an empty address, so its row ends in a space, as in "Bedroom TV ".
            rows.add((row.findViewById(R.id.checkMark).getVisibility() == View.VISIBLE ? "* " : "")
                    + ((TextView) row.findViewById(R.id.title)).getText() + " "
                    + ((TextView) row.findViewById(R.id.ip_address)).getText());
        }
        return rows;
    }

    /** Waits until the screen shows what is expected, as it updates on the app's messages. */
    private static void assertShown(final String expected, final Callable<String> shown) throws Exception {
        // Polls with a limit of 2000 and then asserts anyway, so a timeout fails with the expected
        // and shown text side by side instead of a bare false.
        AppRun.waitFor(() -> expected.equals(shown.call()), 2000);
        assertEquals(expected, shown.call());
    }

    /** The rows as rows() writes them, with or without the check marks. */
    private void assertRows(String expected, final boolean marks) throws Exception {
        // Removing "* " lets tests that do not care which TV is selected compare names and
        // addresses alone.
        assertShown(expected, () -> marks ? rows().toString() : rows().toString().replace("* ", ""));
    }

    /** The row showing the given name. */
    private View row(String name) {
        ListView view = listView();
        for (int i = 0; i < view.getChildCount(); i++) {
            View row = view.getChildAt(i);
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(name))
                return row;
        }
        // The message lists every row, so a failed lookup shows what the list held.
        throw new AssertionError("no row " + name + " in " + rows());
    }

    /** Long press on a row, as the list view reports it. */
    private void longPress(String name) {
        ListView view = listView();
        View row = row(name);
        // The child index is passed as both position and id; it matches the adapter position only
        // while the list starts at its first row.
        int position = view.indexOfChild(row);
        // Calls the list's long-click listener directly, as a long press would, which opens the
        // menu dialog that the tests then read through ShadowDialog.
        view.getOnItemLongClickListener().onItemLongClick(view, row, position, position);
        AppRun.settle(50);
    }

    /** The home screen's TV button and the titles of its rows. */
    private String homeScreen() {
        // Titles come from the adapter rather than child views, so every row counts even if none
        // was laid out; getView with a null convertView builds a fresh row each time.
        ListView rows = (ListView) home.get().findViewById(R.id.content_list);
        ListAdapter adapter = rows.getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++)
            titles.add(((TextView) adapter.getView(i, null, rows).findViewById(R.id.title)).getText().toString());
        // Gives for example "Kitchen [Share media, TV guide, Control]": the TV button's text, a
        // space, then the titles list's toString.
        return ((TextView) home.get().findViewById(R.id.selected_device_name)).getText() + " " + titles;
    }

    private static MRADevice device(String jsId) {
        // Looks the device up by its id alone, with null for every other key.
        return MRApplication.getEngine().getDevice(null, jsId, null, null, null);
    }

    /** Found by JointSpace (remote) and by SSDP (web remote). */
    private static boolean online(String jsId) {
        MRADevice device = device(jsId);
        // Online needs both capabilities, so a TV seen through only one discovery path counts as
        // neither online() nor offline().
        return device != null && device.hasCapability(ServiceCapability.VIRTUAL_REMOTE)
                && device.hasCapability(ServiceCapability.WEB_REMOTE);
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // Waits with a limit of 20000 and on timeout puts the engine's whole device list in the
        // message, the main clue when discovery does not settle.
        if (!AppRun.waitFor(condition, 20000))
            throw new AssertionError(what + ", devices: " + MRApplication.getEngine().getDevicesList());
    }

    /** A TV found earlier that answers neither JointSpace nor SSDP now. */
    private static boolean offline(String jsId) {
        // Unlike a removed TV, an offline one must still be known to the engine; a null device
        // gives false here.
        MRADevice device = device(jsId);
        return device != null && !device.hasCapability(ServiceCapability.VIRTUAL_REMOTE)
                && !device.hasCapability(ServiceCapability.WEB_REMOTE);
    }

    /** Wi-Fi connects or disconnects, as Android reports it. */
    private static void wifi(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
        NetworkInfo info = ShadowNetworkInfo.newInstance(on ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info).putExtra(WifiManager.EXTRA_BSSID, "02:00:00:00:00:01"));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        AppRun.settle(100);
    }

    /** The phone's mobile network connects or disconnects. */
    private static void mobile(boolean on) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the stored mobile NetworkInfo changes and no broadcast is sent; the effect shows at
        // the next wifi() call, when the app looks at which other network remains.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                on ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, on,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void eachTvIsOneRowWithItsNameAndAddressSortedByName() throws Exception {
        standIns.tv();
        bedroomTv();
        AppRun.phone();
        launch();
        openList();
        await("both TVs found by JointSpace and SSDP", () -> online("js-0001") && online("js-0002"));
        // Bedroom TV comes before Living room TV by name; marks are ignored because which TV gets
        // selected first depends on discovery order.
        assertRows("[Bedroom TV 127.0.0.2, Living room TV 127.0.0.1]", false);
        // The two capability flags are combined into one mask, and both TVs must match it.
        assertEquals(2, MRApplication.getEngine().getDevices(ServiceCapability.VIRTUAL_REMOTE | ServiceCapability.WEB_REMOTE).size());
    }

    @Test
    public void theTappedAndRenamedTvIsSelectedAgainOnTheNextStart() throws Exception {
        final Map<String, StandInTv> tvs = new HashMap<String, StandInTv>();
        tvs.put("js-0001", standIns.tv());
        tvs.put("js-0002", bedroomTv());
        AppRun.phone();
        launch();
        openList();
        await("both TVs found", () -> online("js-0001") && online("js-0002"));
        // The first TV found was selected; the user picks the other one.
        final String picked = device("js-0001").isSelectedDevice() ? "js-0002" : "js-0001";
        final String other = picked.equals("js-0001") ? "js-0002" : "js-0001";
        String name = device(picked).getFriendlyName();
        String address = device(picked).getIpAddress();
        row(name).performClick();
        AppRun.settle(200);
        assertTrue(rows().toString(), rows().contains("* " + name + " " + address));
        // Splitting on the mark gives one more piece than there are marks, so a difference of 1
        // proves exactly one row is marked.
        assertEquals(1, rows().toString().split("\\*").length - 1);

        // The long press opens a menu dialog; its rename entry opens a second dialog, which
        // becomes the latest one.
        longPress(name);
        ShadowDialog.getLatestDialog().findViewById(R.id.rename_device).performClick();
        AppRun.settle(50);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(rename).getView()).setText("Kitchen");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(100);
        assertTrue(rows().toString(), rows().contains("* Kitchen " + address));

        back();
        // The home rows depend on the selected TV: js-0001 gets a Watch TV row that js-0002 lacks.
        String rowsForTheTv = picked.equals("js-0001") ? "[Share media, TV guide, Watch TV, Control]"
                : "[Share media, TV guide, Control]";
        assertShown("Kitchen " + rowsForTheTv, this::homeScreen);

        quit();
        // Quitting the app clears the engine's selection.
        assertNull(MRApplication.getEngine().getSelectedDevice());
        // Next start: the other TV answers first; only the TV used last is selected.
        tvs.get(picked).stop();
        launch();
        // The picked TV is stopped, so the other one is found first; the extra settle then shows
        // that finding it does not select it.
        await("the other TV found", () -> online(other));
        AppRun.settle(500);
        assertNull(MRApplication.getEngine().getSelectedDevice());
        tvs.get(picked).start();
        // As soon as the picked TV answers, it is selected again and still shows under its new
        // name.
        await("the last TV selected again", () -> device(picked) != null && device(picked).isSelectedDevice());
        assertShown("Kitchen " + rowsForTheTv, this::homeScreen);
    }

    @Test
    public void clearEmptiesTheListAndDiscoveryFillsItAgain() throws Exception {
        StandInTv tv = standIns.tv();
        AppRun.phone();
        launch();
        openList();
        await("the TV found", () -> online("js-0001"));
        MRADevice before = device("js-0001");

        // Unplugged just before: the list stays empty until the TV answers again.
        tv.stop();
        // The TV is already stopped, so rediscovery cannot refill the list before the empty list
        // is checked.
        list.get().findViewById(R.id.clear_list_button).performClick();
        await("the list emptied", () -> rows().isEmpty());
        assertNull(MRApplication.getEngine().getSelectedDevice());
        // The clear button stays disabled while the list is empty.
        assertFalse(list.get().findViewById(R.id.clear_list_button).isEnabled());

        tv.start();
        await("the TV found again", () -> online("js-0001"));
        assertRows("[* Living room TV 127.0.0.1]", true);
        // assertNotSame shows that clearing dropped the old MRADevice object and discovery built a
        // new one.
        assertNotSame(before, device("js-0001"));
        assertTrue(list.get().findViewById(R.id.clear_list_button).isEnabled());
    }

    @Test
    public void aTvThatStopsAnsweringIsRemovedAndDeselectedAndOneThatComesBackReturns() throws Exception {
        StandInTv tv = standIns.tv();
        // With wake-on-LAN off, standby makes the TV vanish from the engine and the list instead
        // of staying as a wakeable entry.
        tv.setWakeOnLan(false, "Wifi");
        AppRun.phone();
        launch();
        openList();
        await("the TV found and selected", () -> online("js-0001") && device("js-0001").isSelectedDevice());
        assertRows("[* Living room TV 127.0.0.1]", true);

        tv.standby();
        // All three conditions are awaited together because the row, the engine entry and the
        // selection can update at different moments.
        await("the TV removed", () -> rows().isEmpty() && device("js-0001") == null
                && MRApplication.getEngine().getSelectedDevice() == null);
        assertNull(device("js-0001"));
        assertNull(MRApplication.getEngine().getSelectedDevice());

        tv.powerOn();
        await("the TV back and selected", () -> online("js-0001") && device("js-0001").isSelectedDevice());
        assertRows("[* Living room TV 127.0.0.1]", true);
    }

    @Test
    public void anOfflineWakeableTvIsListedAfterTheOnlineOnesAndChoosingItWakesIt() throws Exception {
        standIns.tv();
        final StandInTv bedroom = bedroomTv();
        AppRun.phone();
        launch();
        await("both TVs found, the bedroom TV wakeable", () -> online("js-0001") && online("js-0002")
                && device("js-0002").hasCapability(ServiceCapability.WAKEUP_ON_WIRELESS_LAN));
        // The phone (no mobile network) leaves the Wi-Fi and forgets the TVs; back on it, the
        // bedroom TV is off and known only from the stored MAC and SSID.
        mobile(false);
        wifi(false);
        bedroom.standby();
        wifi(true);
        // The living room TV must be back online, while the bedroom TV stays known but offline,
        // keeping only its wake capability.
        await("the bedroom TV listed as wakeable", () -> online("js-0001") && offline("js-0002")
                && device("js-0002").hasCapability(ServiceCapability.WAKEUP_ON_WIRELESS_LAN));
        openList();
        // Online TVs first, then the wakeable ones, each group by name.
        assertRows("[Living room TV 127.0.0.1, Bedroom TV ]", false);
        // The wakeup icon marks the offline row.
        assertEquals(View.VISIBLE, row("Bedroom TV").findViewById(R.id.wakeup).getVisibility());

        // Tapping an offline row asks first; the positive button starts the wake attempt, and
        // success is reported with a toast.
        row("Bedroom TV").performClick();
        AppRun.settle(50);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(list.get().getString(R.string.WAKE_UP_TV), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final String awake = list.get().getString(R.string.WAKE_UP_SUCCESS);
        await("the bedroom TV woken and found", () -> awake.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(bedroom.isOn());
        assertTrue(device("js-0002").hasCapability(ServiceCapability.VIRTUAL_REMOTE));
        // After waking, the TV is found again with an address, and the tapped TV becomes the
        // selected row.
        assertTrue(rows().toString(), rows().contains("* Bedroom TV 127.0.0.2"));

        // Unplugged in standby: the magic packet gets no answer.
        bedroom.standby();
        await("the bedroom TV offline", () -> offline("js-0002"));
        // Stopping the TV after standby means the wake request gets no reply.
        bedroom.stop();
        row("Bedroom TV").performClick();
        AppRun.settle(50);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(1000);
        // Advances the main looper's clock by 60 seconds so the delayed work of the wake attempt
        // runs; the failure dialog appears only after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        AlertDialog failure = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(failure.isShowing());
        assertEquals(list.get().getString(R.string.WAKE_UP_FAILURE),
                ((TextView) shadowOf(failure).getView()).getText().toString());
    }

    @Test
    public void unpairingAnEpgLinkedTvUnlinksItFromTheGuide() throws Exception {
        standIns.tv();
        StandInEpgServer epg = standIns.epg();
        // The TV is added and linked to this phone's EPG id before launch, so discovery gives it
        // EPG_CONTROLLER.
        epg.addTv("js-0001", "EPG-1");
        epg.link(EPGUtils.getEpgUuid(), "js-0001");
        AppRun.phone();
        launch();
        openList();
        await("the TV found and linked", () -> online("js-0001")
                && device("js-0001").hasCapability(ServiceCapability.EPG_CONTROLLER));
        // Visibility ints are compared as strings because assertShown polls strings.
        assertShown("" + View.VISIBLE, () -> "" + row("Living room TV").findViewById(R.id.epg_pair).getVisibility());

        longPress("Living room TV");
        // Unpairing reaches the server too: after the device loses the capability, the server's
        // link must be gone as well.
        ShadowDialog.getLatestDialog().findViewById(R.id.unpair_device).performClick();
        await("the TV unlinked", () -> !device("js-0001").hasCapability(ServiceCapability.EPG_CONTROLLER));
        assertFalse(epg.isLinked(EPGUtils.getEpgUuid(), "js-0001"));
        assertShown("" + View.GONE, () -> "" + row("Living room TV").findViewById(R.id.epg_pair).getVisibility());
        // A TV without the guide can't be unpaired.
        longPress("Living room TV");
        // With EPG_CONTROLLER gone, the unpair entry in the menu is disabled.
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.unpair_device).isEnabled());
    }

    @Test
    public void wifiOffLeavesTheListOrWarnsOfTheMobileNetworkAndWifiOnFindsTheTvAgain() throws Exception {
        standIns.tv();
        AppRun.phone();
        launch();
        openList();
        await("the TV found and selected", () -> online("js-0001") && device("js-0001").isSelectedDevice());

        // Off while the phone has a mobile network: the screen stays and says so.
        mobile(true);
        wifi(false);
        // Losing Wi-Fi stops remote discovery, so the TV loses VIRTUAL_REMOTE but stays known; the
        // lambda relies on device() not being null here.
        await("JointSpace discovery stopped", () -> !device("js-0001").hasCapability(ServiceCapability.VIRTUAL_REMOTE));
        assertTrue(ShadowToast.showedToast(list.get().getString(R.string.mobile_network_message)));
        assertFalse(list.get().isFinishing());
        wifi(true);
        await("the TV found again", () -> online("js-0001"));

        // Off without another network: back to the home screen, the TVs gone until Wi-Fi returns.
        mobile(false);
        wifi(false);
        // With no mobile network, the list finishes at once and returns RESULT_APP_HOME to the
        // home screen.
        assertTrue(list.get().isFinishing());
        assertEquals(BaseViewController.RESULT_APP_HOME, shadowOf(list.get()).getResultCode());
        // The settle before the checks gives time for the TVs to be removed from the engine.
        AppRun.settle(4000);
        assertNull(device("js-0001"));
        assertNull(MRApplication.getEngine().getSelectedDevice());
        wifi(true);
        await("the TV found and selected again", () -> online("js-0001") && device("js-0001").isSelectedDevice());
    }

    @Test
    public void screenOffPausesDiscoveryAndScreenOnResumesIt() throws Exception {
        standIns.tv();
        AppRun.phone();
        launch();
        openList();
        await("the TV found", () -> online("js-0001"));

        // Screen off is a plain system broadcast, and the app's receiver pauses discovery.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppRun.settle(100);
        // A TV switched on meanwhile is not found by SSDP's search, due every 2 minutes.
        bedroomTv();
        // Three minutes of main looper time covers more than one search interval, so a TV found
        // here would mean the pause did not hold.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        AppRun.settle(3000);
        // The bedroom TV may be known from other discovery, so only WEB_REMOTE, which comes from
        // SSDP, is checked.
        assertFalse(device("js-0002") != null && device("js-0002").hasCapability(ServiceCapability.WEB_REMOTE));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        await("the new TV found", () -> online("js-0002"));
    }
}
