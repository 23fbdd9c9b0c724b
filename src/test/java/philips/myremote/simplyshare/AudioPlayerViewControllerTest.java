package philips.myremote.simplyshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import philips.myremote.AppRun;
import philips.myremote.StandIns;
import philips.oneremote.R;
import standin.dlna.DlnaRenderer;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerViewControllerTest {

    @Rule
    public final StandIns standIns = new StandIns();

    private DlnaRenderer renderer;
    /** The TV's volume, which its renderer keeps. */
    private final AtomicInteger tvVolume = new AtomicInteger(40);
    private ActivityController<? extends Activity> browser;

    /** The app, from its start, browsing the Music folder of "My PC", with the TV as renderer. */
    private ListView music() throws Exception {
        renderer = standIns.dlna(standIns.tv()).renderer;
        // Routes the renderer's volume into tvVolume; AtomicInteger makes a write from any thread
        // visible to the test's wait.
        renderer.setVolume(new DlnaRenderer.Volume() {
            public int get() {
                return tvVolume.get();
            }

            public void set(int volume) {
                tvVolume.set(volume);
            }
        });
        standIns.mediaServer(standIns.sampleMedia());
        AppRun.phone();
        browser = Share.open(Share.launch(), 1, 2);
        Share.chooseServer(browser.get(), "My PC");
        Share.root(browser.get(), 4);
        // The four songs are ordered so that One is second, Three is third and Two follows Three.
        return Share.folder(browser.get(), "Music (4)", 4);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Callable<Boolean> shows(final Activity screen, final int id, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(text(screen, id));
            }
        };
    }

    @Test
    public void playingAnItemOpensThePlayerWhoseControlsWorkTheTv() throws Exception {
        Share.click(music(), "One");
        final Activity player = Share.next(browser).get();
        assertEquals(AudioPlayerViewControllerWrapper.class, player.getClass());
        Share.await("the song on the TV", Share.playing(renderer, "One.wav"), 8000);
        Share.await("its title", shows(player, R.id.track_title, "One"), 3000);
        assertEquals("2 of 4", text(player, R.id.track_number));
        // 2 seconds passed with 10 left means a 12-second song.
        Share.await("the time moving", shows(player, R.id.track_time_passed, "0:00:02"), 4000);
        assertEquals("0:00:10", text(player, R.id.track_time_left));
        final SeekBar volume = (SeekBar) player.findViewById(R.id.volume);
        assertEquals(40, volume.getProgress());

        Share.tap(player.findViewById(R.id.button_play_pause));
        Share.await("the pause", Share.state(renderer, "PAUSED_PLAYBACK"), 3000);
        Share.tap(player.findViewById(R.id.button_play_pause));
        Share.await("the play", Share.state(renderer, "PLAYING"), 3000);

        // The wait asks only for a position of at least 8 seconds, then for the shown time to
        // reach 0:00:09.
        Share.drag((SeekBar) player.findViewById(R.id.track_time), 80);
        Share.await("the seek", new Callable<Boolean>() {
            public Boolean call() {
                return renderer.position() >= 8;
            }
        }, 3000);
        Share.await("the time after the seek", shows(player, R.id.track_time_passed, "0:00:09"), 3000);
        // Previous, pressed in the middle of One, restarts One (position under 2 seconds) instead
        // of going back a song.
        Share.tap(player.findViewById(R.id.button_prev));
        assertTrue(renderer.currentUri().endsWith("/One.wav"));
        assertTrue(renderer.position() < 2);

        Share.tap(player.findViewById(R.id.button_next));
        Share.await("the next song", Share.playing(renderer, "Three.wav"), 5000);
        Share.await("its title", shows(player, R.id.track_title, "Three"), 3000);
        assertEquals("3 of 4", text(player, R.id.track_number));
        // Previous, pressed just after Three starts, goes back to One.
        Share.tap(player.findViewById(R.id.button_prev));
        Share.await("the song before", Share.playing(renderer, "One.wav"), 5000);

        Share.drag(volume, 33);
        Share.await("the volume on the TV", () -> tvVolume.get() == 33, 3000);
    }

    @Test
    public void theNextSongFollowsAtTheEndAndNowPlayingReopensThePlayer() throws Exception {
        Share.click(music(), "Three");
        ActivityController<? extends Activity> playerScreen = Share.next(browser);
        Activity player = playerScreen.get();
        Share.await("the song on the TV", Share.playing(renderer, "Three.wav"), 8000);
        // When Three ends, Two plays without any tap.
        Share.await("the next song at the end", Share.playing(renderer, "Two.wav"), 10000);
        Share.await("its title", shows(player, R.id.track_title, "Two"), 3000);

        ImageButton repeat = (ImageButton) player.findViewById(R.id.repeat);
        // Repeat cycles its drawable level 1, 2, 0; at level 1 Two is played again.
        Share.tap(repeat);
        assertEquals(1, repeat.getDrawable().getLevel());
        Share.await("the song again", Share.playedAgain(renderer, "Two.wav", 3), 10000);
        Share.tap(repeat);
        assertEquals(2, repeat.getDrawable().getLevel());
        Share.tap(repeat);
        assertEquals(0, repeat.getDrawable().getLevel());
        ImageButton shuffle = (ImageButton) player.findViewById(R.id.shuffle);
        Share.tap(shuffle);
        assertEquals(1, shuffle.getDrawable().getLevel());

        player.onBackPressed();
        assertTrue(player.isFinishing());
        Share.back(playerScreen, browser);
        // Now playing must start the player again; the new screen shows the same song and keeps
        // shuffle at level 1.
        Share.tap(browser.get().findViewById(R.id.folder_now_playing_button));
        assertEquals(AudioPlayerViewControllerWrapper.class.getName(), Share.started().getComponent().getClassName());
        player = Share.next(browser).get();
        assertEquals("Two", text(player, R.id.track_title));
        assertEquals(1, ((ImageButton) player.findViewById(R.id.shuffle)).getDrawable().getLevel());
    }
}
