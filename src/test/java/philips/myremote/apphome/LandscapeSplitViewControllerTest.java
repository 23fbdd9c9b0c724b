/*
 * Drives the split screen under an extra-large landscape configuration, where the fragment in
 * R.id.right_panel shows what the left side selects. right() reads that fragment and homeShown()
 * reads the overlay's visibility. open() clicks a row by its text and checks which fragment class
 * replaced the panel. One test walks the device list, information and setup modes and expects a
 * single Back to return the welcome screen from each; the other opens shared media and then help,
 * and checks how Back moves through the panel's history and then back to the app home overlay.
 */
package philips.myremote.apphome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import philips.myremote.AppRun;
import philips.myremote.StandIns;
import philips.myremote.base.BaseViewController;
import philips.myremote.devicelist.DeviceList;
import philips.myremote.settings.SimplyShareSettings;
import philips.myremote.settings.TADSettings;
import philips.myremote.settings.TVGuideSettings;
import philips.myremote.simplyshare.ContentViewController;
import philips.myremote.simplyshare.Share;
import philips.oneremote.R;

/**
 * Every test runs with the xlarge-land resource qualifiers, so the activity inflates the resources
 * for large landscape screens, which must contain R.id.right_panel and its overlay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class LandscapeSplitViewControllerTest {

    @Rule
    public final StandIns standIns = new StandIns();

    /**
     * The cast is needed because the panel is held by the support fragment manager; an activity
     * that is not a FragmentActivity would throw ClassCastException here.
     */
    private static Fragment right(Activity split) {
        return ((FragmentActivity) split).getSupportFragmentManager().findFragmentById(R.id.right_panel);
    }

    /** Whether the app home is in view: the overlay over the right panel shows while it is. */
    private static boolean homeShown(Activity split) {
        return split.findViewById(R.id.right_panel_overlay).getVisibility() == View.VISIBLE;
    }

    /**
     * The row text doubles as the assertion message, so a failure names the row that opened the
     * wrong fragment.
     */
    private static void open(Activity split, String row, Class<?> shown) {
        AppRun.clickRow(split, row);
        AppRun.settle(300);
        assertEquals(row, shown, right(split).getClass());
    }

    @Test
    public void theDeviceListInformationAndSetupOpenInTheRightPanelAndBackLeavesTheirMode() throws Exception {
        AppRun.phone();
        Activity split = AppRun.launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(WelcomeViewController.class, right(split).getClass());
        split.findViewById(R.id.selected_device_name).performClick();
        AppRun.settle(300);
        assertEquals(DeviceList.class, right(split).getClass());
        split.findViewById(R.id.information).performClick();
        AppRun.settle(100);
        // Each row replaces the panel's fragment in turn, yet one Back afterwards is expected to
        // leave information mode completely and show WelcomeViewController, not the previous
        // information page.
        open(split, "Getting started", GettingStartedInformation.class);
        open(split, "Share media", SimplyShareInformation.class);
        open(split, "TV guide", TVGuideInformation.class);
        open(split, "Watch TV", TADInformation.class);
        open(split, "Control", ControlInformation.class);
        split.onBackPressed();
        AppRun.settle(300);
        assertEquals(WelcomeViewController.class, right(split).getClass());

        split.findViewById(R.id.setup).performClick();
        AppRun.settle(100);
        open(split, "Share media", SimplyShareSettings.class);
        open(split, "TV guide", TVGuideSettings.class);
        open(split, "Watch TV", TADSettings.class);
        split.onBackPressed();
        AppRun.settle(300);
        assertEquals(WelcomeViewController.class, right(split).getClass());
        // Leaving setup mode must make the setup button visible again.
        assertEquals(View.VISIBLE, split.findViewById(R.id.setup).getVisibility());
    }

    @Test
    public void theHomeSlidesAwayAndBackAndBackWalksTheRightPanelsHistory() throws Exception {
        standIns.dlna(standIns.tv());
        standIns.mediaServer(standIns.sampleMedia());
        AppRun.phone();
        // The returned controller's activity is the split screen with the media browser already in
        // the right panel, and the home overlay must be hidden while it shows.
        Activity split = Share.open(Share.launch(), 1, 1).get();
        assertEquals(ContentViewController.class, right(split).getClass());
        assertFalse(homeShown(split));

        // Help opened from the browser comes back to it.
        ((BaseViewController) split).onRemoteControlInformationClick(null);
        AppRun.settle(300);
        assertEquals(InformationViewController.class, right(split).getClass());
        // The panel's own back button, not the activity's Back, pops help and restores the
        // browser.
        split.findViewById(R.id.back_button).performClick();
        AppRun.settle(300);
        assertEquals(ContentViewController.class, right(split).getClass());

        // With no history left, Back brings the app home back; a tap on the panel slides it away.
        split.onBackPressed();
        AppRun.settle(300);
        assertTrue(homeShown(split));
        // Tapping the overlay only hides the home; the right panel keeps the fragment it had.
        split.findViewById(R.id.right_panel_overlay).performClick();
        AppRun.settle(300);
        assertFalse(homeShown(split));
        assertEquals(ContentViewController.class, right(split).getClass());
    }
}
