/*
 * Tests SSDP against a local HttpServer that serves UPnP device descriptions. Announcements are
 * fed in through the private ssdpCallback by reflection. The DISCOVERED and DEVICE_LOST messages
 * posted through MessagePumpEngine are collected into found and lost on the main looper. Each test
 * starts the server on a free port, registers that handler, then starts SSDP and enables
 * discovery. Teardown releases any held description, disables discovery, quits SSDP and stops the
 * server. Loss by silence is driven by advancing the main looper's clock.
 */
package philips.myremote.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.sun.net.httpserver.HttpServer;

import philips.myremote.AppRun;
import philips.myremote.services.BaseUrlParser.SSDPdevice;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.MessagePumpEngine.MessageID;

/**
 * SSDP's rules: which announced devices it reports as TVs (from the description that BaseUrlParser
 * reads), and when it reports one lost. Devices are announced through ssdpCallback, as the native
 * library does; their descriptions are served here.
 */
@RunWith(RobolectricTestRunner.class)
public class SSDPTest {

    private HttpServer server;
    private SSDP ssdp;
    /**
     * Holds msg.obj of each discovery message; lost holds msg.obj of each lost message, which
     * prints as the USN's uuid part (see the second test).
     */
    private final List<Object> found = new ArrayList<Object>();
    private final List<Object> lost = new ArrayList<Object>();
    /** Lets a description that is held back go. */
    private final CountDownLatch answer = new CountDownLatch(1);

    /**
     * Builds a minimal root device description; every variant carries the same UDN, uuid:tv. The
     * presentationURL element is left out when presentation is null, and pns:XScreen is added only
     * when screen is true.
     */
    private static String description(String manufacturer, String modelName, String presentation, boolean screen) {
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\" xmlns:pns=\"urn:philips-com:pns\">"
                + "<device><friendlyName>TV</friendlyName><manufacturer>" + manufacturer + "</manufacturer>"
                + "<modelName>" + modelName + "</modelName><UDN>uuid:tv</UDN>"
                + (presentation == null ? "" : "<presentationURL>" + presentation + "</presentationURL>")
                + (screen ? "<pns:XScreen/>" : "") + "</device></root>";
    }

    /**
     * Each request under path gets status 200 with body. The length is taken from the UTF-8 bytes,
     * not from the string's char count, so the header matches what is written.
     */
    private void serve(String path, final String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        // Anything that is not a discovery message goes to lost, which holds only because just
        // these two IDs are registered below; returning false leaves the message unmarked as
        // handled.
        MessagePumpEngine.addAppMessageHandler(new Handler(Looper.getMainLooper(), msg -> {
            (msg.what == MessageID.DISCOVERED_SSDP_DEVICE.ordinal() ? found : lost).add(msg.obj);
            return false;
        }), new MessageID[] { MessageID.DISCOVERED_SSDP_DEVICE, MessageID.DEVICE_LOST_SSDP_DEVICE });
        ssdp = new SSDP("SSDP test");
        ssdp.start();
        assertTrue(ssdp.enableDiscovery());
    }

    @After
    public void stop() {
        // Counted down first so a handler still blocked in the third test returns and closes its
        // exchange before discovery is disabled and the server stops. In the other tests this is a
        // no-op.
        answer.countDown();
        ssdp.disableDiscovery();
        ssdp.quit();
        server.stop(0);
    }

    /** A search answer (NTS null) or a NOTIFY, as the native library hands it over. */
    private void announce(String nts, String usn, String location) {
        // The parameter types are passed explicitly because a null nts carries no class from which
        // the String overload could be found.
        ReflectionHelpers.callInstanceMethod(ssdp, "ssdpCallback", ClassParameter.from(String.class, nts),
                ClassParameter.from(String.class, usn), ClassParameter.from(String.class, location));
    }

    /** Lets the given minutes pass on the app's clock, in SSDP's 2-minute loop steps. */
    private static void minutes(int minutes) {
        // Rounds up to whole 2-minute steps: minutes(4) idles twice, and minutes(3) would also
        // idle twice, that is 4 minutes. The settle after each step lets the work the loop
        // triggers finish before the next step.
        for (int i = 0; i < minutes; i += 2) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
            AppRun.settle(300);
        }
    }

    @Test
    public void onlyTheRootDeviceOfAPhilipsTvWithAScreenAndARemotePageIsReported() throws Exception {
        serve("/tv/description.xml", description("Philips", "55PUS7809", "webremote/index.html", true));
        serve("/sony.xml", description("Sony", "KD-55", "index.html", true));
        serve("/nmr.xml", description("Philips", "NMR-1", "index.html", true));
        serve("/nopage.xml", description("Philips", "55PUS7809", null, true));
        serve("/noscreen.xml", description("Philips", "55PUS7809", "index.html", false));
        // A Philips TV embedded in another maker's device.
        serve("/embedded.xml", description("Sony", "KD-55", "index.html", true).replace("</device>",
                "<deviceList><device><manufacturer>Philips</manufacturer><modelName>55PUS7809</modelName>"
                        + "<presentationURL>index.html</presentationURL><pns:XScreen/></device></deviceList></device>"));
        // The path is placed into the USN (e.g. "uuid:/sony.xml::upnp:rootdevice"), so each device
        // is distinct. "/missing.xml" has no context, so the server answers it with an error
        // status.
        for (String path : new String[] { "/sony.xml", "/nmr.xml", "/nopage.xml", "/noscreen.xml", "/embedded.xml",
                "/missing.xml" })
            announce(null, "uuid:" + path + "::upnp:rootdevice", url(path));
        // A location that is not a URL must not stop the reports for the others.
        announce(null, "uuid:bad::upnp:rootdevice", "not a location");
        announce("ssdp:alive", "uuid:tv::upnp:rootdevice", url("/tv/description.xml"));

        assertTrue(AppRun.waitFor(() -> !found.isEmpty(), 5000));
        // The extra settle gives any wrongly accepted device time to arrive, so the size check
        // below would see it.
        AppRun.settle(200);
        assertEquals(1, found.size());
        SSDPdevice tv = (SSDPdevice) found.get(0);
        assertEquals("55PUS7809", tv.modelName);
        // The address it came from, without the file name.
        assertEquals(url("/tv/"), tv.baseURL);
    }

    @Test
    public void aSilentTvIsLostAtTheCheckAfterAWholePeriodUnseenAndAByebyeAtOnce() throws Exception {
        // Both devices share one description, and so one UDN, yet both are found and lost
        // separately, so identity comes from the USN.
        serve("/description.xml", description("Philips", "55PUS7809", "webremote/index.html", true));
        announce(null, "uuid:quiet::upnp:rootdevice", url("/description.xml"));
        announce(null, "uuid:talking::upnp:rootdevice", url("/description.xml"));
        assertTrue(AppRun.waitFor(() -> found.size() == 2, 5000));

        // The check runs every 4 minutes; both were seen since the last one.
        minutes(4);
        assertEquals(0, lost.size());
        announce(null, "uuid:talking::upnp:rootdevice", url("/description.xml"));
        // Second check: talking was re-announced after the first check and quiet was not, so only
        // quiet is lost.
        minutes(4);
        assertEquals("[uuid:quiet]", lost.toString());

        // A byebye reports the loss at once, without waiting for the next 4-minute check.
        announce("ssdp:byebye", "uuid:talking::upnp:rootdevice", url("/description.xml"));
        assertTrue(AppRun.waitFor(() -> lost.size() == 2, 5000));
        assertEquals("[uuid:quiet, uuid:talking]", lost.toString());
    }

    @Test
    public void discoveryTurnsOffWhileATvIsSlowToSendItsDescription() throws Exception {
        // The handler holds the request open until answer is counted down in stop(), so the
        // description fetch stays pending.
        server.createContext("/slow.xml", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        announce(null, "uuid:slow::upnp:rootdevice", url("/slow.xml"));
        // Gives SSDP time to start fetching the held description before discovery is turned off.
        AppRun.settle(300);
        // Run on its own thread so a disableDiscovery that waits on the pending fetch fails by the
        // 2-second timeout instead of hanging the test.
        FutureTask<Boolean> off = new FutureTask<Boolean>(ssdp::disableDiscovery);
        new Thread(off).start();
        assertTrue(off.get(2, TimeUnit.SECONDS));
    }
}
