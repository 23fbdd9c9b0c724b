package philips.myremote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import com.ixdario.upnp.controlpoint.UPnPControlPointService;
import com.ixdario.upnp.controlpoint.UPnPWrapper;
import com.ixdario.upnp.mediaserver.UPnPMediaServerLocalService;
import com.ixdario.upnp.mediaserver.UPnPMediaServerWrapper;

import philips.myremote.apphome.AppHomeViewController;
import philips.myremote.epg.EPGUtils;
import philips.myremote.services.DeviceManager;
import philips.myremote.services.EPGServerDeviceDiscoveryService;
import philips.myremote.services.MRADevice;
import philips.myremote.services.ServiceCapability;
import philips.myremote.simplyshare.ContentViewController;
import philips.myremote.simplyshare.ControlPointManager;
import philips.myremote.simplyshare.NavigationCache;
import philips.myremote.tad.TADDataManager;
import philips.oneremote.R;
import standin.shadows.JniUpnp;
import standin.shadows.ShadowDirectFBInterface;
import standin.shadows.ShadowSSDP;

/**
 * Runs the app under Robolectric as Android would: this machine's network as the phone's Wi-Fi,
 * the launcher started from its intent, and the main looper run while background threads work.
 */
public final class AppRun {

    /** The phone's own address on this machine; TVs and servers take others. */
    public static final String PHONE_ADDRESS = "127.0.0.100";

    private AppRun() {
    }

    /**
     * Stops what the previous test's app left running and puts the app's statics back to the
     * values of a new process (called by AppStateReset before each test's application starts).
     */
    public static void newProcess() throws InterruptedException {
        if (MRApplication.getEngine() != null) {
            MRApplication.getEngine().getServiceManager().stopServices();
            DeviceManager devices = ReflectionHelpers.getField(MRApplication.getEngine(), "m_deviceManager");
            if (ReflectionHelpers.getField(devices, "m_messageHandler") != null)
                devices.stop();
            // The stopping threads' last messages go out while the old app's statics are there.
            Thread.sleep(100);
        }
        ShadowDirectFBInterface.reset();
        ShadowSSDP.reset();
        JniUpnp.reset();
        // The ended app's late binds create no services; the next phone() makes them bindable.
        s_services.clear();
        ControlPointManager points = ReflectionHelpers.getStaticField(ControlPointManager.class, "m_instance");
        Handler pointsHandler = points == null ? null : (Handler) ReflectionHelpers.getField(points, "m_messageHandler");
        if (pointsHandler != null)
            pointsHandler.getLooper().quit();
        ReflectionHelpers.setStaticField(ControlPointManager.class, "m_instance", null);
        ReflectionHelpers.setStaticField(ControlPointManager.class, "m_internalSystemId", 0L);
        NavigationCache.clearCache();
        ReflectionHelpers.setStaticField(ContentViewController.class, "m_systemUpdateId", 0L);
        ReflectionHelpers.setStaticField(ContentViewController.class, "mUPnPAVObject_ImageAdapter", null);
        ReflectionHelpers.setStaticField(ContentViewController.class, "mCurrentVisibleItemCount", 0);
        ReflectionHelpers.setStaticField(ContentViewController.class, "mVisibleItemCount", 0);
        for (String name : new String[] { "engine", "m_pen", "m_app", "m_activityLifecycleCB" })
            ReflectionHelpers.setStaticField(MRApplication.class, name, null);
        ReflectionHelpers.setStaticField(MRApplication.class, "m_activityCount", 0);
        ReflectionHelpers.setStaticField(MRApplication.class, "m_activityCreatedCount", 0);
        ReflectionHelpers.setStaticField(MRApplication.class, "m_bIsStopping", false);
        ReflectionHelpers.setStaticField(MRApplication.class, "m_bIsInForeground", false);
        ReflectionHelpers.setStaticField(MRApplication.class, "m_bIsGcmCancelled", false);
        MRApplication.IS_PHONE = true;
        AppHomeViewController.m_lastClickedItemInInfoMode = AppHomeViewController.listItems.INFORMATION_GETTING_STARTED;
        AppHomeViewController.m_lastClickedItemInSettingsMode = AppHomeViewController.listItems.SETTING_SIMPLY_SHARE;
        AppHomeViewController.m_lastClickedItemInNormalMode = AppHomeViewController.listItems.NORMAL_WELCOME_SCREEN;
        ReflectionHelpers.setStaticField(EPGUtils.class, "epgServer", EPGUtils.EPG_SERVER_URL);
        EPGServerDeviceDiscoveryService.FLAG_EPG_DEVICE_AVAILABLE = false;
        ReflectionHelpers.setStaticField(TADDataManager.class, "TAD_ThreadCount", 0);
        ReflectionHelpers.setStaticField(TADDataManager.class, "finalState", null);
        ReflectionHelpers.setStaticField(TADDataManager.class, "m_tadObservable", null);
        // A phone has been up a while before the app starts (Robolectric's clock starts near 0):
        // EPG discovery scans only once 30 s of uptime lie between two scans, counting from 0.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
    }

    /**
     * The phone: Wi-Fi on, with this machine's loopback network as its DHCP settings, and the
     * app's services ready to be bound.
     */
    public static void phone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo keeps the first octet in the low byte.
        dhcp.ipAddress = 0x6400007f;
        dhcp.netmask = 0x000000ff;
        shadowOf(wifi).setDhcpInfo(dhcp);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(PHONE_ADDRESS));
        shadowOf(info).setSSID("standin");
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(wifi).setConnectionInfo(info);
        // Free space for the phone's own media server.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        services();
    }

    /**
     * Makes the services that the app binds answer bindService with their binder, as Android
     * would once it has created them at the bind (see ShadowBindingInstrumentation).
     */
    private static void services() {
        Application app = RuntimeEnvironment.getApplication();
        // Android tells a client that its service went away only when the service's process
        // dies, never when the client unbinds.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        s_unbound = 0;
        s_services.put(UPnPControlPointService.class, null);
        s_services.put(UPnPMediaServerLocalService.class, null);
    }

    /** The app's services by type: null until the app binds it, then the one Android has created. */
    private static final Map<Class<? extends Service>, Service> s_services = new HashMap<Class<? extends Service>, Service>();

    /** How many unbindings of the app endUnboundServices has handled. */
    private static int s_unbound;

    /** Creates the service that the app binds with this intent, unless it runs already. */
    static void create(Intent intent) {
        for (Map.Entry<Class<? extends Service>, Service> entry : s_services.entrySet()) {
            if (entry.getValue() == null && intent.getComponent() != null
                    && entry.getKey().getName().equals(intent.getComponent().getClassName()))
                entry.setValue(bindable(RuntimeEnvironment.getApplication(), entry.getKey()));
        }
    }

    private static Service bindable(Application app, Class<? extends Service> type) {
        Service service = Robolectric.buildService(type).create().get();
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return service;
    }

    /**
     * Does what Android does once the app has unbound one of its services, which Robolectric only
     * notes: the service is unbound and destroyed, and the app's next bind creates a new one.
     */
    public static void endUnboundServices() {
        Application app = RuntimeEnvironment.getApplication();
        List<ServiceConnection> unbound = shadowOf(app).getUnboundServiceConnections();
        for (ServiceConnection connection : new ArrayList<ServiceConnection>(unbound.subList(s_unbound, unbound.size()))) {
            Class<? extends Service> type = connection instanceof UPnPMediaServerWrapper ? UPnPMediaServerLocalService.class
                    : connection instanceof UPnPWrapper ? UPnPControlPointService.class : null;
            if (type != null) {
                Service service = s_services.get(type);
                service.onUnbind(new Intent(app, type));
                service.onDestroy();
                s_services.put(type, null);
            }
        }
        s_unbound = unbound.size();
    }

    /** Starts the launcher and follows it to the activity it opens, which is returned. */
    public static Activity launch(Intent intent) {
        ActivityController<MyRemoteApp> launcher = Robolectric.buildActivity(MyRemoteApp.class, intent).setup();
        Activity home = follow();
        // Android destroys the launcher once it has finished.
        launcher.pause().stop().destroy();
        return home;
    }

    /** Builds the activity that was started last, as Android would, and returns it. */
    public static Activity follow() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            settle(200);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the given time pass: the app's clock moves on with this machine's, the main looper
     * runs what falls due, and background threads get the time to work.
     */
    public static void settle(long millis) {
        for (long passed = 0; passed < millis; passed += STEP) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
            try {
                Thread.sleep(STEP);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final long STEP = 20;

    /** Runs the main looper until the condition holds, for at most the given time. */
    public static boolean waitFor(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
        for (long passed = 0; !condition.call(); passed += 50) {
            if (passed > millis)
                return false;
            settle(50);
        }
        return true;
    }

    /** Waits until the app has selected a TV that it can control, and returns it (or null). */
    public static MRADevice controllableTv() throws Exception {
        waitFor(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                MRADevice selected = MRApplication.getEngine().getSelectedDevice();
                return selected != null && selected.hasCapability(ServiceCapability.VIRTUAL_REMOTE);
            }
        }, 20000);
        return MRApplication.getEngine().getSelectedDevice();
    }

    /** Taps the home screen's row with this title, as a tap does. */
    public static void clickRow(Activity home, String title) {
        ListView list = (ListView) home.findViewById(R.id.content_list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                list.performItemClick(row, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The texts that the screen shows, one visible text view or button per line. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        describe(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            out.append(view.getClass().getSimpleName()).append(' ').append(id).append(": ")
                    .append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
