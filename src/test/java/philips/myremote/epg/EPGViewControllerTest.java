/*
 * Tests the tablet's split view: setup builds the TV's guide on the EPG server, links it to the
 * phone, launches the app and waits for the selected TV to gain EPG_CONTROLLER. It then clicks the
 * "TV guide" row and takes the fragment in the right panel and its WebView. Each test uses the tv,
 * guide and page fields that setup leaves behind. One test checks that volume buttons reach the TV
 * and the other that a page link sets the tab title.
 */
package philips.myremote.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import philips.myremote.AppRun;
import philips.myremote.StandIns;
import philips.myremote.services.MRADevice;
import philips.myremote.services.ServiceCapability;
import philips.oneremote.R;
import standin.epg.StandInEpgServer;
import standin.tv.StandInTv;

/**
 * The tablet's TV guide (the split view's right panel) from the app's start, on the living-room
 * TV, whose guide the phone has linked on the stand-in EPG server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land", shadows = GuidePages.class)
public class EPGViewControllerTest {

    /**
     * The rule hands out the TV, the EPG server and the TV's channel lists used in setup.
     */
    @Rule
    public final StandIns standIns = new StandIns();

    private StandInTv tv;
    private EPGViewController guide;
    private WebView page;

    @Before
    public void openTheGuide() throws Exception {
        tv = standIns.tv();
        StandInEpgServer epg = standIns.epg();
        // The server must know the TV and its channels under EPG-1 before the link below refers to
        // the TV's jointspace id.
        Guide.of(epg, tv, standIns.tadTv(tv));
        // Without this link, the wait below for EPG_CONTROLLER would fail.
        epg.link(EPGUtils.getEpgUuid(), tv.getJointSpaceId());
        AppRun.phone();
        // The cast is needed because the fragment lookup below uses the support fragment manager.
        FragmentActivity split = (FragmentActivity) AppRun.launch(new Intent(Intent.ACTION_MAIN));
        final MRADevice selected = AppRun.controllableTv();
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return selected.hasCapability(ServiceCapability.EPG_CONTROLLER);
            }
        }, 5000));
        AppRun.clickRow(split, "TV guide");
        // Lets the fragment transaction run before the right panel is searched for the guide.
        AppRun.settle(100);
        guide = (EPGViewController) split.getSupportFragmentManager().findFragmentById(R.id.right_panel);
        page = (WebView) guide.getView().findViewById(R.id.epg_web_view);
    }

    @Test
    public void theVolumeButtonsReachTheTv() throws Exception {
        // The starting volume is read rather than assumed, since the TV's initial level is not
        // fixed here.
        int volume = tv.getVolume();
        guide.getView().findViewById(R.id.control_volume_up).performClick();
        guide.getView().findViewById(R.id.control_volume_up).performClick();
        guide.getView().findViewById(R.id.control_volume_down).performClick();
        // Keys reach the TV asynchronously, so the test polls for up to 5000 ms. Two ups and one
        // down should leave the volume one above the start.
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tv.getReceivedKeys().size() == 3 && tv.getVolume() == volume + 1;
            }
        }, 5000));
        assertEquals("[VolumeUp, VolumeUp, VolumeDown]", tv.getReceivedKeys().toString());
        assertEquals(volume + 1, tv.getVolume());
    }

    @Test
    public void thePageSetsTheTitle() throws Exception {
        // The link's Title parameter is empty, yet the tab is expected to read "TV guide: "
        // followed by the source name.
        GuidePages.tap(page, "philips://epg/action=SetContext&Context=Guide&Title=");
        assertEquals("TV guide: TV tuner", ((TextView) guide.getView().findViewById(R.id.tab_title)).getText().toString());
    }
}
