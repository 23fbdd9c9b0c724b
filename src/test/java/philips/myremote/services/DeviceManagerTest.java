package philips.myremote.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import philips.myremote.AppRun;
import philips.myremote.MRApplication;
import philips.myremote.epg.EPGUtils.EpgDevice;
import philips.myremote.services.BaseUrlParser.SSDPdevice;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.MessagePumpEngine.MessageID;

/**
 * DeviceManager's rules: what the discovery services report about one TV becomes one device,
 * matched by address or by any of its ids, and a device goes when its last capability does.
 * The findings are sent as the services send them; nothing answers at these addresses.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    private static JointSpaceTV jointSpace(String address, String id) {
        return new JointSpaceTV("TV " + id, address, "2k11", "Philips", id, "QF1EU-0.150.12");
    }

    private static SSDPdevice ssdp(String address, String udn) {
        SSDPdevice device = new SSDPdevice();
        device.manufacturer = "Philips";
        device.modelName = "32PFL7606H";
        device.friendlyName = "TV " + udn;
        device.presentationURL = "webremote/index.html";
        device.xScreen = "";
        device.UDN = udn;
        device.baseURL = "http://" + address + ":49153/";
        return device;
    }

    private static EpgDevice epg(String jsId) {
        return new EpgDevice(jsId, "EPG-" + jsId, "false", "", new ArrayList<String>());
    }

    private void found(MessageID id, Object what) throws Exception {
        final int before = seen.size();
        MessagePumpEngine.sendAppMessage(id, what);
        // Each finding is answered by at least one DM_ message, in order.
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return seen.size() > before;
            }
        }, 5000));
    }

    private final List<String> seen = new ArrayList<String>();

    private void listen() {
        MessagePumpEngine.addAppMessageHandler(new Handler(Looper.getMainLooper(), msg -> {
            seen.add(MessageID.getID(msg.what).name());
            return false;
        }), new MessageID[] { MessageID.DM_CAPABILITY_ADDED_JS, MessageID.DM_CAPABILITY_ADDED_SSDP,
                MessageID.DM_CAPABILITY_ADDED_EPG, MessageID.DM_CAPABILITY_LOST_JS, MessageID.DM_CAPABILITY_LOST_SSDP,
                MessageID.DM_DEVICE_LOST });
    }

    private static List<MRADevice> devices() {
        return MRApplication.getEngine().getDevices(ServiceCapability.ALL);
    }

    @Test
    public void findingsOfOneTvMergeByAddressOrIdAndOtherTvsStayApart() throws Exception {
        listen();
        found(MessageID.DISCOVERED_SSDP_DEVICE, ssdp("127.0.0.51", "uuid:tv-1"));
        // Same address: JointSpace adds its remote to the SSDP device.
        found(MessageID.DISCOVERED_JS_DEVICE, jointSpace("127.0.0.51", "js-1"));
        MRADevice tv = devices().get(0);
        assertEquals(1, devices().size());
        assertEquals(ServiceCapability.VIRTUAL_REMOTE | ServiceCapability.WEB_REMOTE,
                tv.getCapabilities() & (ServiceCapability.VIRTUAL_REMOTE | ServiceCapability.WEB_REMOTE));
        // The guide knows the TV by its JointSpace id only.
        found(MessageID.DISCOVERED_EPG_DEVICE, epg("js-1"));
        assertEquals(1, devices().size());
        assertTrue(tv.hasCapability(ServiceCapability.EPG_CONTROLLER));
        // Another TV.
        found(MessageID.DISCOVERED_JS_DEVICE, jointSpace("127.0.0.52", "js-2"));
        assertEquals(2, devices().size());
        // The first TV at a new address, as JointSpace reports it: still the same device, now at
        // that address.
        found(MessageID.DEVICE_LOST_JS_DEVICE, jointSpace("127.0.0.51", "js-1"));
        found(MessageID.DISCOVERED_JS_DEVICE, jointSpace("127.0.0.53", "js-1"));
        assertEquals(2, devices().size());
        assertSame(tv, MRApplication.getEngine().getDevice(null, "js-1", null, null, null));
        assertEquals("127.0.0.53", tv.getIpAddress());
        assertEquals("[DM_CAPABILITY_ADDED_SSDP, DM_CAPABILITY_ADDED_JS, DM_CAPABILITY_ADDED_EPG, DM_CAPABILITY_ADDED_JS, "
                + "DM_CAPABILITY_LOST_JS, DM_CAPABILITY_ADDED_JS]", seen.toString());
    }

    @Test
    public void entriesOfOneTvFoundApartBecomeOneWhenJointSpaceLinksThem() throws Exception {
        listen();
        // The guide's TV (by id) and the SSDP device (by address) look like two TVs.
        found(MessageID.DISCOVERED_EPG_DEVICE, epg("js-1"));
        found(MessageID.DISCOVERED_SSDP_DEVICE, ssdp("127.0.0.51", "uuid:tv-1"));
        assertEquals(2, devices().size());

        found(MessageID.DISCOVERED_JS_DEVICE, jointSpace("127.0.0.51", "js-1"));
        assertEquals(1, devices().size());
        MRADevice tv = devices().get(0);
        int all = ServiceCapability.VIRTUAL_REMOTE | ServiceCapability.WEB_REMOTE | ServiceCapability.EPG_CONTROLLER;
        assertEquals(all, tv.getCapabilities() & all);
        assertEquals("127.0.0.51", tv.getIpAddress());
    }

    @Test
    public void aTvGoesWithItsLastCapabilityAndIsDeselected() throws Exception {
        listen();
        found(MessageID.DISCOVERED_SSDP_DEVICE, ssdp("127.0.0.51", "uuid:tv-1"));
        found(MessageID.DISCOVERED_JS_DEVICE, jointSpace("127.0.0.51", "js-1"));
        final MRADevice tv = devices().get(0);
        assertTrue(AppRun.waitFor(() -> MRApplication.getEngine().getSelectedDevice() == tv, 5000));

        found(MessageID.DEVICE_LOST_SSDP_DEVICE, "uuid:tv-1");
        // JointSpace still answers: the TV stays, selected.
        assertEquals(1, devices().size());
        assertSame(tv, MRApplication.getEngine().getSelectedDevice());

        found(MessageID.DEVICE_LOST_JS_DEVICE, jointSpace("127.0.0.51", "js-1"));
        assertTrue(AppRun.waitFor(() -> seen.contains("DM_DEVICE_LOST"), 5000));
        assertTrue(devices().isEmpty());
        AppRun.settle(50);
        assertNull(MRApplication.getEngine().getSelectedDevice());
        assertEquals("[DM_CAPABILITY_ADDED_SSDP, DM_CAPABILITY_ADDED_JS, DM_CAPABILITY_LOST_SSDP, DM_CAPABILITY_LOST_JS, DM_DEVICE_LOST]",
                seen.toString());
    }
}
