/*
 * Runs JsonNotificationService against a TV to check how its notifychange replies become app
 * messages. It also checks, with no TV, how activity and menu names map to TVContext values. The
 * service comes from an MRADevice that wraps a JointSpaceTV at the TV's address. It is started,
 * and then stopped in a finally block so it does not keep running past the test.
 */
package philips.myremote.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import philips.myremote.AppRun;
import philips.myremote.StandIns;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.MessagePumpEngine.MessageID;
import standin.tv.StandInTv;

/**
 * How the notifychange replies are read: the TV's text request becomes KBW_UPDATE with its initial
 * text, its context the TV context that picks the remote's first page, its power state
 * TV_POWER_STATE (1 only for "On").
 */
@RunWith(RobolectricTestRunner.class)
public class JsonNotificationServiceTest {

    @Rule
    public final StandIns standIns = new StandIns();

    /**
     * Feeds an activity and menu pair into a new context object and returns the TVContext it
     * chose.
     */
    private static JsonService.TVContext context(String activity, String menu) {
        JsonNotificationService.TVContextObject context = new JsonNotificationService.TVContextObject();
        context.setContext(activity, menu);
        return context.m_contextID;
    }

    @Test
    public void theTvsRepliesBecomeKeyboardRequestContextAndPowerState() throws Exception {
        StandInTv tv = standIns.tv();
        // The activity "NA" with the menu "Setup_Menu" must come out as NA_SETUP once the service
        // has read it.
        tv.setContext("NA", "Setup_Menu");
        // The handler appends to this list while the waits below read it.
        final List<String> seen = new CopyOnWriteArrayList<String>();
        MessagePumpEngine.addAppMessageHandler(new Handler(Looper.getMainLooper(), msg -> {
            // Any other message must be TV_POWER_STATE, the only other id registered, whose arg1
            // carries the power state.
            if (msg.what == MessageID.KBW_UPDATE.ordinal()) {
                JsonNotificationService.KeyboardNotification keyboard = (JsonNotificationService.KeyboardNotification) msg.obj;
                seen.add("keyboard " + keyboard.m_isActive + " " + keyboard.m_initialString);
            } else {
                seen.add("power " + msg.arg1);
            }
            // Returning false lets the Handler's own handling run as well.
            return false;
        }), new MessageID[] { MessageID.KBW_UPDATE, MessageID.TV_POWER_STATE });
        MRADevice device = new MRADevice(new JointSpaceTV("Living room TV", "127.0.0.1", "2K14O1", "Philips TV",
                "js-0001", "QF2EU-0.173.45"));
        final JsonNotificationService service = (JsonNotificationService) device
                .getService(ServiceCapability.JSON_NOTIFICATION_SERVICE);
        service.start();
        try {
            // The first replies must yield both the context and exactly one power message, "power
            // 1", because the TV starts switched on.
            AppRun.waitFor(() -> service.getCurrentTVContext() == JsonService.TVContext.NA_SETUP && !seen.isEmpty(), 5000);
            assertEquals(JsonService.TVContext.NA_SETUP, service.getCurrentTVContext());
            assertEquals("[power 1]", seen.toString());

            tv.setTextEntryRequested(true, "Star");
            // Each step adds exactly one message: the text request, and then standby's "power 0".
            AppRun.waitFor(() -> seen.size() == 2, 5000);
            tv.standby();
            AppRun.waitFor(() -> seen.size() == 3, 5000);
            assertEquals("[power 1, keyboard true Star, power 0]", seen.toString());
        } finally {
            service.stop();
        }
    }

    @Test
    public void activityAndMenuNamesMapToTvContexts() {
        // The menu matters within an activity: WatchTv gives PLAY for "Playstate" and AUTOSHARE
        // for "Autostore channels".
        assertEquals(JsonService.TVContext.WATCH_TV_PLAY, context("WatchTv", "Playstate"));
        assertEquals(JsonService.TVContext.APP_HOME, context("NetTv", "Home"));
        assertEquals(JsonService.TVContext.WATCH_TV_AUTOSHARE, context("WatchTv", "Autostore channels"));
        // MultiView with no menu also counts as watching TV, while BrowseUsb gets its own NA
        // context.
        assertEquals(JsonService.TVContext.WATCH_TV_PLAY, context("MultiView", "NA"));
        assertEquals(JsonService.TVContext.BROWSE_USB_NA, context("BrowseUsb", "NA"));
        // Unmapped pairs give UNKNOWN_CONTEXT, even a known menu such as "Playstate" under an
        // unmapped activity.
        assertEquals(JsonService.TVContext.UNKNOWN_CONTEXT, context("Epg", "Playstate"));
        assertEquals(JsonService.TVContext.UNKNOWN_CONTEXT, context("Radio", "NA"));
    }
}
