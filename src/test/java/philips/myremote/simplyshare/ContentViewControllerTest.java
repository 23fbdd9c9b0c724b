package philips.myremote.simplyshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static philips.myremote.simplyshare.Share.rows;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import philips.myremote.AppRun;
import philips.myremote.MRApplication;
import philips.myremote.SampleMedia;
import philips.myremote.StandIns;
import philips.myremote.services.MRADevice;
import philips.myremote.services.ServiceCapability;
import philips.oneremote.R;
import standin.dlna.DlnaRenderer;
import standin.dlna.FolderMediaServer;
import standin.tv.StandInTv;

@RunWith(RobolectricTestRunner.class)
public class ContentViewControllerTest {

    /**
     * Declared as a JUnit rule so it applies around each test; the TV, renderer, media folder and
     * servers below all come from it.
     */
    @Rule
    public final StandIns standIns = new StandIns();

    /**
     * Set by start() and read by the tests after it; the hotel test skips start() and sets
     * renderer and home itself.
     */
    private StandInTv tv;
    private DlnaRenderer renderer;
    private File media;
    private FolderMediaServer myPc;
    private ActivityController<? extends Activity> home;

    /** The living-room TV as renderer, "My PC" with the sample media, and the app on the home screen. */
    private void start() throws Exception {
        // The renderer is taken from the TV it wraps and the server from the media folder, and
        // both exist before the app is launched, so home is the screen Share.launch follows to.
        tv = standIns.tv();
        renderer = standIns.dlna(tv).renderer;
        media = standIns.sampleMedia();
        myPc = standIns.mediaServer(media);
        AppRun.phone();
        home = Share.launch();
    }

    @Test
    public void openingListsRenderersAndServersWithIconsAndRestoresTheLastPair() throws Exception {
        start();
        // One renderer and two servers: "My PC" and the device's own server, which the lists below
        // name "Android Device".
        ActivityController<? extends Activity> screen = Share.open(home, 1, 2);
        Activity browser = screen.get();
        ListView renderers = (ListView) browser.findViewById(R.id.renderers_list);
        ListView servers = (ListView) browser.findViewById(R.id.servers_list);
        // Gives the rows and their icons a second of running time before the icons are checked as
        // downloaded bitmaps rather than the app's own resources.
        AppRun.settle(1000);
        assertEquals("[Living room TV]", rows(renderers).toString());
        assertTrue(Share.downloaded((ImageView) Share.row(renderers, "Living room TV").findViewById(R.id.renderer_icon)));

        // The server list starts collapsed; expand taps its first row so both servers show, and
        // the TreeSet sorts the names so the check does not depend on list order.
        Share.expand(servers);
        assertEquals("[Android Device, My PC]", new TreeSet<String>(rows(servers)).toString());
        for (String server : rows(servers))
            assertTrue(server, Share.downloaded((ImageView) Share.row(servers, server).findViewById(R.id.server_icon)));
        Share.click(servers, "My PC");
        // Choosing the server shows its root; Share.root waits for 4 entries, each named with its
        // child count, e.g. Many holds 55 items.
        assertEquals("[Many (55), Music (4), Pictures (3), Video (3)]", Share.root(browser, 4).toString());

        // Back finishes the browser; Share.back passes its result to home and resumes it, and the
        // reopened browser must already show the last renderer, My PC alone and its root, with no
        // new pick.
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
        Share.back(screen, home);
        browser = Share.open(home, 1, 2).get();
        assertEquals("[Living room TV]", rows((ListView) browser.findViewById(R.id.renderers_list)).toString());
        assertEquals("[My PC]", rows((ListView) browser.findViewById(R.id.servers_list)).toString());
        assertEquals("[Many (55), Music (4), Pictures (3), Video (3)]", Share.root(browser, 4).toString());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void onATabletThePlayerOpensBesideTheBrowserAndFollowsTheKindOfItem() throws Exception {
        start();
        FragmentActivity split = (FragmentActivity) Share.open(home, 1, 2).get();
        // The test expects the browser as a fragment tagged with ContentViewController's simple
        // name, resumed inside the activity that open returned.
        assertTrue(split.getSupportFragmentManager().findFragmentByTag(ContentViewController.class.getSimpleName()).isResumed());
        Share.chooseServer(split, "My PC");
        Share.root(split, 4);
        ListView folder = Share.folder(split, "Video (3)", 3);
        assertEquals("[Clip, Movie, Theme]", rows(folder).toString());

        // Picking a video must start Clip.mp4 on the TV within 8 seconds and put a video player in
        // the side pane.
        Share.click(folder, "Clip");
        Share.await("the clip on the TV", Share.playing(renderer, "Clip.mp4"), 8000);
        assertTrue(split.getSupportFragmentManager().findFragmentById(R.id.playback_controller_view) instanceof VideoPlayerViewController);

        // Next from Clip is expected to reach Theme.wav, an audio file, after which the pane must
        // hold the audio player with the title Theme.
        Share.tap(split.findViewById(R.id.button_next));
        Share.await("the theme on the TV", Share.playing(renderer, "Theme.wav"), 8000);
        AppRun.settle(500);
        assertTrue(split.getSupportFragmentManager().findFragmentById(R.id.playback_controller_view) instanceof AudioPlayerViewController);
        assertEquals("Theme", ((TextView) split.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void browsingGoesDownAndUpPagesPastFiftyAndShowsPicturesInAGrid() throws Exception {
        start();
        Activity browser = Share.open(home, 1, 2).get();
        Share.chooseServer(browser, "My PC");
        Share.root(browser, 4);

        ListView music = Share.folder(browser, "Music (4)", 4);
        // The title bar shows the folder's name without the count that the root row carries.
        assertEquals("Music", ((TextView) browser.findViewById(R.id.title_bar)).getText().toString());
        assertEquals("[Noise, One, Three, Two]", rows(music).toString());
        assertEquals(Color.GRAY, Share.textColor(music, "Noise"));
        assertEquals(Color.BLACK, Share.textColor(music, "One"));
        // Back from a first-level folder returns to the root view: the root list shows again and
        // the regular folder view is gone.
        browser.onBackPressed();
        AppRun.settle(200);
        assertEquals(View.VISIBLE, browser.findViewById(R.id.root_folder_view).getVisibility());
        assertEquals(View.GONE, browser.findViewById(R.id.regular_folder_view).getVisibility());

        // Many holds 55 items but only 50 arrive at first: position 49 is Track 50 and position 54
        // stays null until selecting it brings the next page.
        final ListView many = Share.folder(browser, "Many (55)", 55);
        assertEquals("Track 50", ((TextView) many.getAdapter().getView(49, null, many).findViewById(R.id.audio_text)).getText().toString());
        assertNull(many.getAdapter().getItem(54));
        many.setSelection(54);
        Share.await("the second page", new Callable<Boolean>() {
            public Boolean call() {
                return many.getAdapter().getItem(54) != null;
            }
        }, 5000);
        assertEquals("Track 55", ((TextView) many.getAdapter().getView(54, null, many).findViewById(R.id.audio_text)).getText().toString());
        browser.onBackPressed();
        AppRun.settle(200);

        // Pictures switch the folder to the grid and hide the list; Share.folder returns the list,
        // so the grid is looked up here.
        Share.folder(browser, "Pictures (3)", 3);
        final GridView grid = (GridView) browser.findViewById(R.id.folder_grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, browser.findViewById(R.id.folder_list).getVisibility());
        assertEquals("[Blue, Green, Red]", rows(grid).toString());
        // Passes only once each of the three cells holds a bitmap that was not created from an app
        // resource.
        Share.await("the thumbnails", new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < 3; i++) {
                    if (!Share.downloaded((ImageView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.picture_image)))
                        return false;
                }
                return true;
            }
        }, 5000);
    }

    @Test
    public void aTvOrServerGoingAwayIsToldAndClosesThePlayer() throws Exception {
        start();
        ActivityController<? extends Activity> screen = Share.open(home, 1, 2);
        Activity browser = screen.get();
        Share.chooseServer(browser, "My PC");
        Share.root(browser, 4);
        Share.click(Share.folder(browser, "Music (4)", 4), "One");
        // On a phone the song opens the player as its own activity; next pauses the browser and
        // builds the player.
        ActivityController<? extends Activity> playerScreen = Share.next(screen);
        Share.await("the song on the TV", Share.playing(renderer, "One.wav"), 8000);

        // Standby must raise the renderer-lost dialog; its positive button finishes the player,
        // and back resumes the browser with the result.
        tv.standby();
        Share.await("the TV lost", Share.dialogShowing(browser.getString(R.string.renderer_not_available_message)), 5000);
        Share.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(playerScreen.get().isFinishing());
        Share.back(playerScreen, screen);

        // Stopping the server raises its own dialog and drops My PC from the list, leaving only
        // the Android device.
        myPc.stop();
        Share.await("the server lost", Share.dialogShowing(browser.getString(R.string.server_not_available_message)), 5000);
        assertEquals("[Android Device]", rows((ListView) browser.findViewById(R.id.servers_list)).toString());
    }

    @Test
    public void contentChangingOnTheServerRefreshesTheOpenFolder() throws Exception {
        start();
        Activity browser = Share.open(home, 1, 2).get();
        Share.chooseServer(browser, "My PC");
        Share.root(browser, 4);
        final ListView music = Share.folder(browser, "Music (4)", 4);

        // A new file written into the served Music folder must reach the open folder with no tap,
        // raising its count from 4 to 5.
        SampleMedia.wav(new File(media, "Music/Four.wav"), 1);
        Share.await("the new song", new Callable<Boolean>() {
            public Boolean call() {
                return music.getAdapter().getCount() == 5;
            }
        }, 5000);
        assertEquals("[Four, Noise, One, Three, Two]", rows(music).toString());
    }

    @Test
    public void aHotelTvIsFoundThroughTheFilterAndUnlockedWithItsPin() throws Exception {
        // Two hotel TVs with different PINs; only Room 102's renderer is kept, as the final
        // playback is checked on it.
        standIns.dlna(standIns.tv("127.0.0.1", "Room 101", "PhilipsHotelTV", "QF2EU-0.173.45", "js-0101", "aa:bb:cc:dd:ee:65"))
                .renderer.setHotelSecret("1111");
        renderer = standIns.dlna(standIns.tv("127.0.0.2", "Room 102", "PhilipsHotelTV", "QF2EU-0.173.45", "js-0102",
                "aa:bb:cc:dd:ee:66")).renderer;
        renderer.setHotelSecret("4321");
        standIns.mediaServer(standIns.sampleMedia());
        AppRun.phone();
        home = Share.launch();
        // Here open waits for 2 renderers and 2 servers.
        Activity browser = Share.open(home, 2, 2).get();
        Share.chooseServer(browser, "My PC");
        Share.root(browser, 4);
        ListView music = Share.folder(browser, "Music (4)", 4);
        // The TV picked at first is another room's, maybe: its PIN is not asked for, and it plays nothing.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && shown.findViewById(R.id.pintext) != null)
                Share.tap(shown.findViewById(R.id.cancel));
        }
        // With no PIN sent, tapping a song is refused with the item-not-supported dialog, which is
        // dismissed.
        Share.click(music, "One");
        assertEquals(browser.getString(R.string.ITEM_NOT_SUPPORTED), Share.dialog());
        Share.answer(AlertDialog.BUTTON_POSITIVE);

        // The connect button opens a filter dialog listing both rooms; searching for 102 narrows
        // it to one row.
        Share.tap(browser.findViewById(R.id.connecttotv));
        Dialog filter = ShadowDialog.getLatestDialog();
        ListView tvs = (ListView) filter.findViewById(R.id.tvlist);
        assertEquals("[Room 101, Room 102]", new TreeSet<String>(rows(tvs)).toString());
        ((EditText) filter.findViewById(R.id.searchfield)).setText("102");
        Share.tap(filter.findViewById(R.id.searchbutton));
        assertEquals("[Room 102]", rows(tvs).toString());
        Share.click(tvs, "Room 102");

        // Choosing the room raises the PIN dialog with the room id; the matching PIN 4321 must end
        // in the success toast.
        Dialog pin = ShadowDialog.getLatestDialog();
        assertTrue(pin.isShowing());
        assertEquals("ROOM ID : Room 102", ((TextView) pin.findViewById(R.id.tvname)).getText().toString());
        ((EditText) pin.findViewById(R.id.pintext)).setText("4321");
        Share.tap(pin.findViewById(R.id.sendpin));
        Share.await("the answer", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        }, 5000);
        assertEquals("Successfully sent Hotel TV Pin", ShadowToast.getTextOfLatestToast());
        // The app asks the TV for its formats again.
        Share.await("room 102's formats", () -> {
            // The wait ends at the first playback device named Room 102, true once its protocol
            // info is present and not empty.
            for (MRADevice tv : MRApplication.getEngine().getDevicesList())
                if ("Room 102".equals(tv.getFriendlyName()) && tv.hasCapability(ServiceCapability.PLAYBACK_CONTROLLER))
                    return tv.getProtocolInfo() != null && !tv.getProtocolInfo().isEmpty();
            return false;
        }, 5000);
        // With the formats known, the same song that was refused now plays in Room 102.
        Share.click(music, "One");
        Share.await("the song in room 102", Share.playing(renderer, "One.wav"), 8000);
    }
}
