package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import philips.myremote.MRApplication;
import philips.myremote.services.JointSpaceService;
import philips.myremote.services.MRADevice;
import philips.myremote.services.SSDPService;
import philips.myremote.services.ServiceCapability;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.MessagePumpEngine.MessageID;
import philips.myremote.utils.Utils;
import standin.tv.StandInTv;

/**
 * Draft: the JointSpace and SSDP replacements find the stand-in TV, lose it in standby and find it
 * again after a Wake-on-LAN packet.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DiscoveryDraftTest {

    private StandInTv tv;
    private JointSpaceService jointSpace;
    private SSDPService ssdp;

    @Before
    public void setUp() throws Exception {
        System.setProperty("standin.tv.addresses", "127.0.0.1");
        tv = new StandInTv("127.0.0.1", "Living room", "2K14O1", "QF2EU-0.173.45", "js-0001", "aa:bb:cc:dd:ee:01");
        tv.start();
        Context context = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;  // 127.0.0.1, first octet in the low byte
        dhcp.netmask = 0x000000ff;    // 255.0.0.0
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    @After
    public void tearDown() {
        if (jointSpace != null) jointSpace.stop();
        if (ssdp != null) ssdp.stop();
        tv.stop();
        System.clearProperty("standin.tv.addresses");
    }

    @Test
    public void findsLosesAndWakesTheTv() throws Exception {
        assertNotNull("MRApplication.onCreate did not run", MRApplication.getEngine());
        final List<String> seen = new CopyOnWriteArrayList<String>();
        MessagePumpEngine.MessageID[] ids = {
                MessageID.DISCOVERED_JS_DEVICE, MessageID.DEVICE_LOST_JS_DEVICE,
                MessageID.DISCOVERED_SSDP_DEVICE, MessageID.DEVICE_LOST_SSDP_DEVICE,
                MessageID.TV_POWER_STATE, MessageID.DISCOVERED_WOWLAN, MessageID.CURSOR_UPDATE };
        MessagePumpEngine.addAppMessageHandler(new Handler(Looper.getMainLooper(), msg -> {
            seen.add(MessageID.getID(msg.what) + (msg.what == MessageID.TV_POWER_STATE.ordinal() ? "=" + msg.arg1 : ""));
            return false;
        }), ids);
        jointSpace = new JointSpaceService();
        ssdp = new SSDPService(RuntimeEnvironment.getApplication());
        jointSpace.start();
        ssdp.start();

        MRADevice device = await(() -> {
            MRADevice d = MRApplication.getEngine().getDevice("127.0.0.1", null, null, null, null);
            return d != null && d.hasCapability(ServiceCapability.VIRTUAL_REMOTE)
                    && d.hasCapability(ServiceCapability.WEB_REMOTE) ? d : null;
        });
        assertEquals("Living room", device.getFriendlyName());
        assertEquals("js-0001", device.getJSId());
        assertEquals(tv.getUdn(), device.getSSDPId());
        assertEquals(1, MRApplication.getEngine().getDevicesList().size());
        // The engine selects it, pairs (PairTVDevice) and starts the notify poll.
        await(() -> tv.isPaired() ? "paired" : null);
        await(() -> seen.contains("TV_POWER_STATE=1") && seen.contains("DISCOVERED_WOWLAN") ? "polled" : null);

        tv.standby();
        await(() -> MRApplication.getEngine().getDevice("127.0.0.1", null, null, null, null) == null ? "gone" : null);
        assertTrue(seen.contains("DEVICE_LOST_SSDP_DEVICE"));
        assertTrue(seen.contains("DEVICE_LOST_JS_DEVICE"));
        assertTrue(seen.contains("TV_POWER_STATE=0"));

        Utils.wakeUp(tv.getMac(), RuntimeEnvironment.getApplication());
        await(() -> tv.isOn() ? "on" : null);
        MRADevice back = await(() -> {
            MRADevice d = MRApplication.getEngine().getDevice("127.0.0.1", null, null, null, null);
            return d != null && d.hasCapability(ServiceCapability.VIRTUAL_REMOTE)
                    && d.hasCapability(ServiceCapability.WEB_REMOTE) ? d : null;
        });
        assertEquals("Living room", back.getFriendlyName());
    }

    @Test
    public void secondTvIsSecondRowAndSilenceLosesIt() throws Exception {
        System.setProperty("standin.tv.addresses", "127.0.0.1,127.0.0.2");
        StandInTv old = new StandInTv("127.0.0.2", "Bedroom", "2k11", "QF1EU-0.150.12", "js-0002", "aa:bb:cc:dd:ee:02");
        old.start();
        try {
            jointSpace = new JointSpaceService();
            ssdp = new SSDPService(RuntimeEnvironment.getApplication());
            jointSpace.start();
            ssdp.start();
            await(() -> full(byJsId("js-0001")) && full(byJsId("js-0002")) ? "both" : null);
            assertEquals(2, MRApplication.getEngine().getDevicesList().size());
            assertEquals("127.0.0.2", byJsId("js-0002").getIpAddress());
            assertEquals("Bedroom", byJsId("js-0002").getFriendlyName());

            old.stop();  // unplugged: no byebye
            await(() -> !byJsId("js-0002").hasCapability(ServiceCapability.VIRTUAL_REMOTE) ? "js lost" : null);
            assertTrue(byJsId("js-0002").hasCapability(ServiceCapability.WEB_REMOTE));
            int minutes = 0;
            for (; minutes < 12 && byJsId("js-0002") != null; minutes++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
                Thread.sleep(1000);
            }
            // SSDP's own check: a device unseen over two 4-minute checks is lost.
            assertTrue(minutes >= 4);
            assertNull(byJsId("js-0002"));
            assertTrue(full(byJsId("js-0001")));
        } finally {
            old.stop();
        }
    }

    private static MRADevice byJsId(String jsId) {
        return MRApplication.getEngine().getDevice(null, jsId, null, null, null);
    }

    /** Found by both JointSpace and SSDP. */
    private static boolean full(MRADevice d) {
        return d != null && d.hasCapability(ServiceCapability.VIRTUAL_REMOTE) && d.hasCapability(ServiceCapability.WEB_REMOTE);
    }

    /** Runs the main looper (advancing the clock) until the supplier gives non-null; 30 s real time at most. */
    private static <T> T await(Supplier<T> condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            T value = condition.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }
}
