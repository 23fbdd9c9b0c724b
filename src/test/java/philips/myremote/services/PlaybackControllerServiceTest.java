/*
 * Checks PlaybackControllerService on its own for how renderer events set its state. It then
 * checks queueing, shuffle, repeat and push state with the app started against the TV's DLNA
 * renderer and a media server. start wires up the service as SimplyShare does and adds the
 * player's position polling, then fills the fields the helpers share. pick queues a folder and
 * starts one of its items, and play also waits until that item plays. Each test then waits on what
 * the renderer actually plays.
 */
package philips.myremote.services;

import static org.junit.Assert.assertEquals;

import com.philips.upnp.UPnPAVObject;
import com.philips.upnp.UPnPEventInfo;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import philips.myremote.AppRun;
import philips.myremote.StandIns;
import philips.myremote.services.PlaybackControllerService.RendererRepeate;
import philips.myremote.services.PlaybackControllerService.RendererState;
import philips.myremote.services.PlaybackControllerService.mediaPushState;
import philips.myremote.simplyshare.ControlPointManager;
import philips.myremote.simplyshare.Share;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.MessagePumpEngine.MessageID;
import standin.dlna.DlnaRenderer;
import standin.tv.StandInTv;

@RunWith(RobolectricTestRunner.class)
public class PlaybackControllerServiceTest {

    @Rule
    public final StandIns standIns = new StandIns();

    private StandInTv tv;
    private DlnaRenderer renderer;
    private PlaybackControllerService playback;
    private String server;

    /**
     * Sends an event for the renderer's UDN that carries only a transport state, and returns the
     * state the service then reports.
     */
    private static RendererState after(PlaybackControllerService playback, String transportState) {
        UPnPEventInfo event = new UPnPEventInfo();
        event.UDN = "uuid:tv";
        event.transportState = transportState;
        playback.deviceUpdate(event);
        return playback.getRendererState();
    }

    @Test
    public void eventsSetTheRendererStateFromTheirTransportState() {
        PlaybackControllerService playback = new PlaybackControllerService("uuid:tv");
        // Before any event arrives, the state reads ERROR.
        assertEquals(RendererState.ERROR, playback.getRendererState());
        assertEquals(RendererState.PLAYING, after(playback, "PLAYING"));
        assertEquals(RendererState.PAUSED, after(playback, "PAUSED_PLAYBACK"));
        assertEquals(RendererState.STOPPED, after(playback, "STOPPED"));
        assertEquals(RendererState.NO_MEDIA_PRESENT, after(playback, "NO_MEDIA_PRESENT"));
        // A passing state leaves the last one.
        assertEquals(RendererState.NO_MEDIA_PRESENT, after(playback, "TRANSITIONING"));
    }

    @Test
    public void aVolumeChangeBeforeTheServiceStartsIsIgnored() {
        // The test passes if this call returns without throwing on a service that was never
        // started.
        new PlaybackControllerService("uuid:tv").setVolumeLevel(30);
    }

    /** The app, started, with the TV's playback controller running as SimplyShare runs it. */
    private void start() throws Exception {
        tv = standIns.tv();
        // The waits read transport state and current URI from the TV's DLNA renderer.
        renderer = standIns.dlna(tv).renderer;
        standIns.mediaServer(standIns.sampleMedia());
        AppRun.phone();
        Share.launch();
        MRADevice device = Share.tvAnd("My PC");
        // The renderer is made current before the service is fetched and started.
        ControlPointManager.getInstance().setCurrentRenderer(device.getDMRId());
        playback = (PlaybackControllerService) device.getService(ServiceCapability.PLAYBACK_CONTROLLER);
        playback.startService();
        // As the open player does: the position is polled while the renderer plays.
        MessagePumpEngine.addAppMessageHandler(new Handler(Looper.getMainLooper(), msg -> {
            RendererState state = playback.getRendererState();
            // The flag is set before polling starts, so later PLAYING messages do not start it
            // again.
            if (state == RendererState.PLAYING && !playback.mPositionPollingStarted) {
                playback.mPositionPollingStarted = true;
                playback.startPositionPolling(false);
            } else if (state == RendererState.PAUSED || state == RendererState.STOPPED) {
                playback.stopPositionPolling();
            }
            // Returning true consumes the message.
            return true;
        }), MessageID.PCS_ON_PLAY_STATE_CHANGED);
        server = Share.server("My PC").getDMSId();
    }

    /** Picks the folder's item at the position to play on the TV, the folder queued, as a tap in the list does. */
    private void pick(String folder, int position) {
        // Browses up to 50 children from offset 0; the first item's total-matches value gives the
        // folder size for the track index, so the position must be below 50.
        UPnPAVObject[] items = ControlPointManager.getInstance().browse(server, folder, 1, "*", 0, 50, "");
        playback.setTrackIndex(items[0].getIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_TOTAL_MATCHES), position);
        playback.addDirectoryToQueueAndStartPlaybackAtItem(items[position], position, server);
    }

    /** Picks the item and waits until it plays and its folder is queued. */
    private void play(String folder, int position) throws Exception {
        pick(folder, position);
        Share.await("the queue", new Callable<Boolean>() {
            public Boolean call() {
                // inBrowse turns false once the folder has been queued.
                return !playback.inBrowse && renderer.transportState().equals("PLAYING");
            }
        }, 8000);
    }

    @Test
    public void shuffleGoesOnceThroughEveryTrackStartingWithTheCurrentOne() throws Exception {
        start();
        play("0/Many", 0);
        // The renderer's URI has its spaces percent-encoded, so "Track 01" appears as
        // "Track%2001.wav".
        Share.await("the first track", Share.playing(renderer, "Track%2001.wav"), 3000);
        playback.setShuffle(true);
        playback.next();
        Share.await("another track", new Callable<Boolean>() {
            public Boolean call() {
                return renderer.transportState().equals("PLAYING") && !renderer.currentUri().endsWith("/Track%2001.wav");
            }
        }, 5000);
        // The order holds track indexes and must start at 0, the track that is playing; 55
        // distinct values among 55 entries means each track appears exactly once.
        List<Integer> order = new ArrayList<Integer>(playback.m_shuffleList);
        assertEquals(0, (int) order.get(0));
        assertEquals(55, new TreeSet<Integer>(order).size());
        assertEquals(55, order.size());
        // Index i plays track i+1 with two digits; for example, an order value of 6 waits for
        // "Track%2007.wav". The doubled percent keeps a literal % through String.format.
        Share.await("the second in the order", Share.playing(renderer, String.format("Track%%20%02d.wav", order.get(1) + 1)), 5000);

        playback.next();
        Share.await("the third", Share.playing(renderer, String.format("Track%%20%02d.wav", order.get(2) + 1)), 5000);
        // prev steps back through the same order, so the second track plays again.
        playback.prev();
        Share.await("the second again", Share.playing(renderer, String.format("Track%%20%02d.wav", order.get(1) + 1)), 5000);
    }

    @Test
    public void repeatStartsTheQueueAgainOrReplaysTheSongAtItsEnd() throws Exception {
        start();
        // Music: Noise (not played by the TV), One, Three, Two.
        play("0/Music", 3);
        // Position 3 of Music is Two, the last song.
        Share.await("the last song", Share.playing(renderer, "Two.wav"), 3000);
        // With QUEUE set, the end of Two starts the queue over, and Noise is passed by, so One
        // plays first.
        playback.repeat_mode = RendererRepeate.QUEUE;
        Share.await("the first playable song", Share.playing(renderer, "One.wav"), 10000);

        playback.repeat_mode = RendererRepeate.TRACK;
        // With TRACK set, seeking to 8 seconds must lead to the same song playing again.
        ControlPointManager.getInstance().setCurrentPosition(playback.getRendererUDN(), 8);
        Share.await("the same song again", Share.playedAgain(renderer, "One.wav", 9), 8000);
    }

    @Test
    public void shuffleGoesOnPastATrackTheTvCannotPlay() throws Exception {
        start();
        play("0/Music", 3);
        Share.await("the last song", Share.playing(renderer, "Two.wav"), 3000);
        playback.setShuffle(true);
        // The order after Two comes to Noise first.
        playback.m_shuffleList = new ArrayList<Integer>(Arrays.asList(3, 0, 2, 1));
        playback.next();
        Share.await("the next playable song", Share.playing(renderer, "One.wav"), 5000);
    }

    @Test
    public void anItemPickedWhileAnotherFolderIsStillQueuedGetsItsOwnFolderAsQueue() throws Exception {
        start();
        // Position 1 of Music is One.
        play("0/Music", 1);
        // Many is picked without waiting, so its folder is still being queued when the next pick
        // comes.
        pick("0/Many", 0);
        // Position 2 is Three; next must then give Two from Music, not a track from Many.
        play("0/Music", 2);
        Share.await("the picked song", Share.playing(renderer, "Three.wav"), 5000);
        playback.next();
        Share.await("the next song of its folder", Share.playing(renderer, "Two.wav"), 5000);
    }

    @Test
    public void theNewSongsStoppedEventComingAfterItsPlayLeavesThePushConfirmed() throws Exception {
        start();
        play("0/Music", 1);
        // The duration becomes known only after the song has been pushed.
        Share.await("the song's duration", () -> !playback.getTrackDuration().isEmpty(), 3000);
        // The TV's events for the song come late: the stop from setting it, then its play.
        UPnPEventInfo event = new UPnPEventInfo();
        event.UDN = playback.getRendererUDN();
        event.avObject = playback.getNowPlayingObject();
        event.TrackDuration = 10;
        event.transportState = "STOPPED";
        // The events go through the control point manager, as the TV's events do; a STOPPED
        // followed by a PLAYING for the same object must leave the push COMPLETED.
        ControlPointManager.getInstance().avtDeviceUpdate(event);
        event.transportState = "PLAYING";
        ControlPointManager.getInstance().avtDeviceUpdate(event);
        assertEquals(mediaPushState.COMPLETED, playback.getMediaPlaybackState());
    }

    @Test
    public void aPlayTheTvDoesNotTakeEndsThePush() throws Exception {
        start();
        play("0/Music", 1);
        // The TV is unplugged, and then the user presses play.
        tv.stop();
        playback.play();
        // First waits for the state to leave COMPLETED, then settles 300 ms so that any passing
        // state is over before END_OF_LIST is required.
        Share.await("the failed play", () -> playback.getMediaPlaybackState() != mediaPushState.COMPLETED, 5000);
        AppRun.settle(300);
        assertEquals(mediaPushState.END_OF_LIST, playback.getMediaPlaybackState());
    }
}
