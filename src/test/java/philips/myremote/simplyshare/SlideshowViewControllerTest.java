package philips.myremote.simplyshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import philips.myremote.AppRun;
import philips.myremote.StandIns;
import philips.oneremote.R;
import standin.dlna.DlnaRenderer;

@RunWith(RobolectricTestRunner.class)
public class SlideshowViewControllerTest {

    @Rule
    public final StandIns standIns = new StandIns();

    @Test
    public void theSlideshowShowsTheFoldersPicturesOnTheTvAtTheSettingsInterval() throws Exception {
        DlnaRenderer renderer = standIns.dlna(standIns.tv()).renderer;
        standIns.mediaServer(standIns.sampleMedia());
        AppRun.phone();
        // The interval as the SimplyShare settings store it.
        RuntimeEnvironment.getApplication().getSharedPreferences("lastUsed", 0).edit().putInt("SLIDE_SHOW_INTERVAL", 3).commit();
        // The devices exist and the interval is stored before the app is launched and the browser
        // opened.
        ActivityController<? extends Activity> browser = Share.open(Share.launch(), 1, 2);
        Share.chooseServer(browser.get(), "My PC");
        Share.root(browser.get(), 4);
        Share.folder(browser.get(), "Pictures (3)", 3);
        Share.click((GridView) browser.get().findViewById(R.id.folder_grid), "Blue");
        // Tapping a picture starts a new activity; next pauses the browser and builds it, which
        // must be the slideshow wrapper.
        Activity player = Share.next(browser).get();
        assertEquals(SlideshowViewControllerWrapper.class, player.getClass());
        Share.await("the picture on the TV", Share.playing(renderer, "Blue.jpg"), 8000);
        Share.await("its name", () -> "Blue".equals(((TextView) player.findViewById(R.id.picture_name)).getText().toString()), 3000);

        // Play starts the timed run: Green must follow within 3 s, then the time until Red is
        // measured from Green and must fall between 2.5 and 4.5 s around the 3 s stored above.
        Share.tap(player.findViewById(R.id.button_play_pause));
        Share.await("the next picture", Share.playing(renderer, "Green.jpg"), 3000);
        long shown = System.currentTimeMillis();
        Share.await("the picture after it", Share.playing(renderer, "Red.jpg"), 6000);
        long interval = System.currentTimeMillis() - shown;
        assertTrue("interval " + interval, interval > 2500 && interval < 4500);
        Share.await("its name", () -> "Red".equals(((TextView) player.findViewById(R.id.picture_name)).getText().toString()), 3000);
    }
}
