package philips.myremote.tad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import philips.myremote.AppRun;
import philips.myremote.MRAPreferences;
import philips.myremote.MRApplication;
import philips.myremote.StandIns;
import philips.myremote.epg.EPGUtils;
import philips.myremote.services.MRADevice;
import philips.myremote.services.ServiceCapability;
import philips.myremote.tad.ChannelItem.ItemType;
import philips.oneremote.R;
import standin.dlna.ChannelServer;
import standin.epg.StandInEpgServer;
import standin.tv.TvChannels;

@RunWith(RobolectricTestRunner.class)
public class TADViewControllerTest {

    @Rule
    public final StandIns standIns = new StandIns();

    private TvChannels channels;
    /**
     * Set by launch to the first activity started from the ACTION_MAIN intent.
     */
    private Activity home;
    /**
     * Set once a Watch TV screen is opened. The tablet test sets it to home, because there the
     * playback view lives in the home screen.
     */
    private Activity tad;

    /**
     * Robolectric never takes the screens down, so a TAD screen's stream proxy would go on asking
     * the next test's TV for its channel: it stops, as when the screen goes.
     */
    @After
    public void stopStreaming() {
        // When no Watch TV screen was opened, the home screen's playback view, if any, is the one
        // stopped.
        stopStreaming(tad != null ? tad : home);
    }

    /**
     * Reads the playback view's private m_tadStreamProxy by reflection and stops it. A missing
     * screen, view or proxy means nothing is stopped.
     */
    public static void stopStreaming(Activity screen) {
        View view = screen == null ? null : screen.findViewById(R.id.playback_view);
        if (view != null) {
            TADStreamProxy proxy = ReflectionHelpers.getField(view, "m_tadStreamProxy");
            if (proxy != null)
                proxy.stop();
        }
    }

    /** The app started with the TAD TV on, until the TV offers its channels. */
    private void start() throws Exception {
        channels = standIns.tadTv();
        launch();
    }

    private void launch() throws Exception {
        AppRun.phone();
        home = AppRun.launch(new Intent(Intent.ACTION_MAIN));
        final MRADevice tv = AppRun.controllableTv();
        // The TAKE_AWAY_DISPLAY capability appears only once the app has found the TV's services.
        // Up to 20 s is allowed.
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tv.hasCapability(ServiceCapability.TAKE_AWAY_DISPLAY);
            }
        }, 20000));
    }

    /** Home's Watch TV row, on a phone, until the TV's lists are loaded. */
    private Activity openWatchTv() throws Exception {
        AppRun.clickRow(home, "Watch TV");
        // follow returns the activity that the row click started.
        tad = AppRun.follow();
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count(ItemType.WATCH_TV) == 3 && count(ItemType.WATCH_SATELLITE) == 2;
            }
        }, 10000));
        return tad;
    }

    static TADDataManager manager() {
        MRADevice tv = MRApplication.getEngine().getSelectedDevice();
        // With no selected device there is no manager. Otherwise the TAKE_AWAY_DISPLAY service is
        // the TADDataManager.
        return tv == null ? null : (TADDataManager) tv.getService(ServiceCapability.TAKE_AWAY_DISPLAY);
    }

    static int count(ItemType type) {
        // Gives -1 while there is no manager, so waits comparing against a count keep waiting
        // rather than throw.
        return manager() == null ? -1 : manager().getChannelItemCount(type);
    }

    /**
     * What the player gets: the proxy's local URL read as the player reads it, until its TS
     * packets name a channel; that channel's name (null if none came).
     */
    public static String playing(Activity tad) throws Exception {
        // Up to 20 attempts, each after settling for 200 ms. A read that times out adds up to 12 s
        // to its attempt.
        for (int attempt = 0; attempt < 20; attempt++) {
            AppRun.settle(200);
            TADPlaybackView view = (TADPlaybackView) tad.findViewById(R.id.playback_view);
            TADStreamProxy proxy = view == null ? null : (TADStreamProxy) ReflectionHelpers.getField(view, "m_tadStreamProxy");
            String local = proxy == null ? null : proxy.getLocalSource();
            // The view, its proxy or the proxy's local URL is not there yet: try again after the
            // next settle.
            if (local == null)
                continue;
            try {
                URLConnection c = new URL(local).openConnection();
                c.setReadTimeout(12000);
                try (InputStream in = c.getInputStream()) {
                    byte[] b = in.readNBytes(2 * 188);
                    // Two packets must both begin with the sync byte 0x47 before the first
                    // packet's payload is trusted.
                    if (b.length == 2 * 188 && b[0] == 0x47 && b[188] == 0x47) {
                        String text = new String(b, 4, 184, StandardCharsets.ISO_8859_1);
                        // The payload from byte 4 up to the first 0xFF filler byte, minus its
                        // prefix. For example, "StandInTv channel 1002 Two" gives "Two".
                        return text.substring(0, text.indexOf('\u00ff')).replaceFirst("^StandInTv channel \\d+ ", "");
                    }
                }
            } catch (IOException e) {
                // the proxy has no stream for the player yet
            }
        }
        // No attempt received a named channel.
        return null;
    }

    /** The channel of the app's last stream request to the TV. */
    private String requested() {
        List<TvChannels.StreamRequest> requests = channels.getStreamRequests();
        // The newest request is last in the list; with no requests yet the result is null.
        return requests.isEmpty() ? null : requests.get(requests.size() - 1).channel.name;
    }

    /** A finger put down at x1, moved to x2 and lifted. */
    static void touch(View view, float x1, float x2, float y) {
        // Every event shares the down time t, and each later event is 10 ms after the one before.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
        for (int i = 1; i <= 5; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x2, y, 0));
    }

    /** The channel bar's view of this channel. */
    static View barItem(ChannelBar bar, String name) {
        // Throws, so a test stops with a clear message when the bar doesn't show the channel.
        View shown = shown(bar, name);
        if (shown == null)
            throw new AssertionError("no " + name + " on the channel bar");
        return shown;
    }

    /** The channel bar's view of this channel, or null while the bar doesn't show it. */
    private static View shown(ChannelBar bar, String name) {
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Child i of the bar shows adapter position getPositionOnLayout() + i, the first
            // laid-out position plus the child's offset.
            ChannelItem item = (ChannelItem) bar.getAdapter().getItem(bar.getPositionOnLayout() + i);
            if (item != null && name.equals(item.m_channelName))
                return bar.getChildAt(i);
        }
        return null;
    }

    /** A tap on the channel bar's view of this channel. */
    static void tapBar(ChannelBar bar, String name) {
        View item = barItem(bar, name);
        // A touch 5 px inside the item's left edge at the bar's mid-height, with no movement, so
        // the bar takes it as a tap.
        touch(bar, item.getLeft() + 5, item.getLeft() + 5, bar.getHeight() / 2f);
    }

    private static int bars(Activity tad) {
        // ORs the two visibilities. VISIBLE is 0 and GONE is 8, so the result is VISIBLE only when
        // both bars show. It is GONE when at least one is gone and neither is INVISIBLE.
        return tad.findViewById(R.id.tad_topbar_container).getVisibility()
                | tad.findViewById(R.id.channelbar_container).getVisibility();
    }

    @Test
    public void watchTvLoadsTheTvsListsPlaysItsChannelAndHidesTheBars() throws Exception {
        start();
        Activity tad = openWatchTv();
        // Index 1 is each list's second channel.
        assertEquals("Two", manager().getChannelItem(ItemType.WATCH_TV, 1).m_channelName);
        assertEquals("Sat Two", manager().getChannelItem(ItemType.WATCH_SATELLITE, 1).m_channelName);
        // The player receives One, the channel the TV shows when the test starts.
        assertEquals("One", playing(tad));
        assertEquals("One", ((TextView) tad.findViewById(R.id.tad_channelname)).getText().toString());

        assertEquals(View.VISIBLE, bars(tad));
        // Runs 21 s of simulated main-looper time so that any delayed hiding of the bars within
        // that time takes place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        AppRun.settle(500);
        assertEquals(View.GONE, bars(tad));
        View video = tad.findViewById(R.id.videoController);
        // A touch on the video with no movement brings both bars back.
        touch(video, 100, 100, 100);
        AppRun.settle(500);
        assertEquals(View.VISIBLE, bars(tad));
    }

    @Test
    public void whenTheTvShowsNoChannelYetWatchTvPlaysTheChannelItTurnsTo() throws Exception {
        channels = standIns.tadTv();
        // The TV shows an external source: no channel.
        channels.setCurrent(null);
        // launch, not start: channels is already set up with no current channel.
        launch();
        AppRun.clickRow(home, "Watch TV");
        tad = AppRun.follow();
        // Lets the screen open and ask for a stream while the TV still shows no channel.
        AppRun.settle(2000);
        // The TV turns to Two. The app must notice this and request Two's stream.
        channels.setCurrent(channels.list(ChannelServer.WATCH_TV).get(1));
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Two".equals(requested());
            }
        }, 20000));
        assertEquals("Two", playing(tad));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void onATabletWatchTvPlaysInTheRightPanel() throws Exception {
        start();
        AppRun.clickRow(home, "Watch TV");
        // On an xlarge landscape screen, the Watch TV row plays inside the home screen rather than
        // starting a new screen.
        AppRun.settle(500);
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return count(ItemType.WATCH_TV) == 3;
            }
        }, 10000));
        assertNotNull(home.findViewById(R.id.videoController));
        // So @After stops this home screen's proxy.
        tad = home;
        assertEquals("One", playing(home));
    }

    @Test
    public void onTheNextStartTheListsComeFromTheDatabase() throws Exception {
        start();
        openWatchTv();
        // The app's process ends when the first logo of the TV's list is in: what it leaves is
        // that logo and the index of the next one.
        assertTrue(AppRun.waitFor(() -> stored(ItemType.WATCH_TV) && stored(ItemType.WATCH_SATELLITE), 10000));
        // Logos are kept per TV and per list, under the app data path in channellogo/<JS id>/<list
        // type>.
        File logos = new File(MRAPreferences.getAppDataPath() + "/channellogo/"
                + MRApplication.getEngine().getSelectedDevice().getJSId() + "/" + ItemType.WATCH_TV);
        // Removes the logos of channels 1 and 2, keeping only channel 0's, as if only the first
        // logo had been fetched.
        for (int i = 1; i < 3; i++)
            assertTrue(new File(logos, manager().getChannelItem(ItemType.WATCH_TV, i).m_channelNumber + ".png").delete());
        // Writes the next logo's index, 1, as 4 bytes. ByteBuffer's default order is big-endian.
        Files.write(new File(logos, "index.txt").toPath(), ByteBuffer.allocate(4).putInt(1).array());
        // Cleared so the database messages checked below can only come from the new process.
        ShadowLog.clear();
        // The app's process ends and starts again.
        stopStreaming(tad);
        // The old screen's proxy is stopped first, then a new process is simulated and the
        // application's onCreate runs again.
        AppRun.newProcess();
        RuntimeEnvironment.getApplication().onCreate();
        AppRun.phone();
        home = AppRun.launch(new Intent(Intent.ACTION_MAIN));
        AppRun.controllableTv();
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The lists count as restored only when both counts match and TADDataManager has
                // logged reading each list from the database.
                String log = ShadowLog.getLogsForTag("TADDataManager").toString();
                return count(ItemType.WATCH_TV) == 3 && count(ItemType.WATCH_SATELLITE) == 2
                        && log.contains("Fetched Watch TV List from DB Added to Watch TV Vector")
                        && log.contains("Fetched Watch SAT List from DB Added to Watch SAT Vector");
            }
        }, 20000));
        String log = ShadowLog.getLogsForTag("TADDataManager").toString();
        assertTrue(log, log.contains("Fetched Watch TV List from DB Added to Watch TV Vector"));
        assertTrue(log, log.contains("Fetched Watch SAT List from DB Added to Watch SAT Vector"));
        // The satellite list's second entry survives the restart with its name.
        assertEquals("Sat Two", manager().getChannelItem(ItemType.WATCH_SATELLITE, 1).m_channelName);
        // The logo download goes on from the next logo.
        assertTrue(AppRun.waitFor(() -> stored(ItemType.WATCH_TV), 10000));
    }

    @Test
    public void aSwipeOrATapOnTheChannelBarZaps() throws Exception {
        start();
        Activity tad = openWatchTv();
        assertEquals("One", playing(tad));
        View video = tad.findViewById(R.id.videoController);
        // A swipe from 90% to 10% of the video's width at mid-height, right to left, moves from
        // One to Two.
        touch(video, video.getWidth() * 0.9f, video.getWidth() * 0.1f, video.getHeight() / 2f);
        // The zap is done only when the app has requested Two's stream and the TV itself shows
        // Two.
        assertTrue(AppRun.waitFor(() -> "Two".equals(requested()) && "Two".equals(channels.current().name), 5000));
        assertEquals("Two", requested());
        assertEquals("Two", playing(tad));
        assertEquals("Two", channels.current().name);

        // A tap on Three in the bar zaps straight to it.
        tapBar((ChannelBar) tad.findViewById(R.id.channelbar), "Three");
        assertTrue(AppRun.waitFor(() -> "Three".equals(requested()) && "Three".equals(channels.current().name), 5000));
        assertEquals("Three", requested());
        assertEquals("Three", playing(tad));
        assertEquals("Three", channels.current().name);
    }

    @Test
    public void aChannelChangeOnTheTvIsFollowed() throws Exception {
        start();
        Activity tad = openWatchTv();
        assertEquals("One", playing(tad));
        // The channel changes on the TV side, to index 2, Three. The app must follow by requesting
        // Three's stream.
        channels.setCurrent(channels.list(ChannelServer.WATCH_TV).get(2));
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Three".equals(requested());
            }
        }, 5000));
        assertEquals("Three", ((TextView) tad.findViewById(R.id.tad_channelname)).getText().toString());
        assertEquals("Three", playing(tad));
    }

    @Test
    public void theTunerSwitchesBetweenTheTvAndSatelliteLists() throws Exception {
        start();
        Activity tad = openWatchTv();
        ChannelBar bar = (ChannelBar) tad.findViewById(R.id.channelbar);
        // The tuner button opens the tuner layout, and the satellite button puts the two satellite
        // channels on the bar.
        tad.findViewById(R.id.tv_tuner).performClick();
        assertEquals(View.VISIBLE, tad.findViewById(R.id.tuner_layout).getVisibility());
        tad.findViewById(R.id.tv_satellite_button).performClick();
        AppRun.settle(300);
        assertEquals(2, bar.getAdapter().getCount());
        tapBar(bar, "Sat Two");
        assertTrue(AppRun.waitFor(() -> "Sat Two".equals(requested()), 5000));
        assertEquals("Sat Two", requested());
        assertEquals("Sat Two", playing(tad));

        // The tap hid the bars: a tap on the video shows them again.
        View video = tad.findViewById(R.id.videoController);
        // The bars are shown again so the tuner button can be used once more.
        touch(video, 100, 100, 100);
        tad.findViewById(R.id.tv_tuner).performClick();
        tad.findViewById(R.id.tv_tuner_button).performClick();
        AppRun.settle(300);
        // Back on the TV list, the bar holds the three TV channels again. barItem throws if One is
        // not shown.
        assertEquals(3, bar.getAdapter().getCount());
        barItem(bar, "One");
    }

    @Test
    public void theScaleButtonSwitchesFitAndFullAndIsStored() throws Exception {
        start();
        Activity tad = openWatchTv();
        View scale = tad.findViewById(R.id.scale_button);
        // Unselected is the starting state. The first click selects it and sets FIT_SCREEN.
        assertFalse(scale.isSelected());
        scale.performClick();
        assertTrue(scale.isSelected());
        TADPlaybackController controller = (TADPlaybackController) tad.findViewById(R.id.playback_view).getParent();
        assertEquals(TADConstants.TADVideoScaleModes.FIT_SCREEN, controller.getVideoScalingMode());
        // The home button finishes the screen. Its proxy is stopped here because Robolectric would
        // keep it running.
        tad.findViewById(R.id.home_button).performClick();
        assertTrue(tad.isFinishing());
        stopStreaming(tad);

        Activity again = openWatchTv();
        // The reopened screen shows the stored choice, and a second click switches back to
        // FULL_SCREEN.
        assertTrue(again.findViewById(R.id.scale_button).isSelected());
        again.findViewById(R.id.scale_button).performClick();
        assertEquals(TADConstants.TADVideoScaleModes.FULL_SCREEN,
                ((TADPlaybackController) again.findViewById(R.id.playback_view).getParent()).getVideoScalingMode());
    }

    @Test
    public void theStandbyButtonPutsTheTvInStandby() throws Exception {
        start();
        Activity tad = openWatchTv();
        View standby = tad.findViewById(R.id.tv_status_button);
        assertTrue(standby.isSelected());
        standby.performClick();
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Standby".equals(channels.getTv().getPowerState());
            }
        }, 5000));
        // The TV closes its servers within a second of going to standby.
        AppRun.settle(1500);
    }

    @Test
    public void aRefusedStreamShowsItsNotificationAndRetryPlaysAgain() throws Exception {
        start();
        channels.refuseStreams("503.2");
        Activity tad = openWatchTv();
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The notification view exists only while a notification shows, so the lookup is
                // null until then.
                return tad.findViewById(R.id.tad_notification_title) != null;
            }
        }, 5000));
        assertEquals(tad.getString(R.string.di_title_error_max_tad),
                ((TextView) tad.findViewById(R.id.tad_notification_title)).getText().toString());
        // null lifts the refusal. Retry removes the notification and One plays.
        channels.refuseStreams(null);
        tad.findViewById(R.id.tad_notification_retry_button).performClick();
        AppRun.settle(500);
        assertEquals(null, tad.findViewById(R.id.tad_notification_title));
        assertEquals("One", playing(tad));
    }

    @Test
    public void aLostTvShowsTheDeviceLostViewAndCloseReturnsHome() throws Exception {
        start();
        final Activity tad = openWatchTv();
        // The TV goes away entirely. Up to 45 s is allowed for the device-lost view, recognised by
        // its button reading Close.
        channels.getTv().stop();
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View close = tad.findViewById(R.id.tad_notification_retry_button);
                return close != null && tad.getString(R.string.close).equals(((TextView) close).getText().toString());
            }
        }, 45000));
        tad.findViewById(R.id.tad_notification_retry_button).performClick();
        AppRun.settle(200);
        // Close on the device-lost view finishes the Watch TV screen.
        assertTrue(tad.isFinishing());
    }

    @Test
    public void theChannelBarShowsTheTvsLogosAndTheGuidesNowAndNext() throws Exception {
        start();
        StandInEpgServer epg = standIns.epg();
        Instant now = Instant.now();
        StandInEpgServer.Tv guide = epg.addTv("js-0001", "EPG-1");
        // The guide lists One with News on now and Two with no programmes. Three is missing from
        // it.
        guide.addChannel("1001", "C1", "One").addProgramme("News", now.minusSeconds(600), now.plusSeconds(1200), false);
        guide.addChannel("1002", "C2", "Two");
        // Linking the app's EPG uuid to the TV's JS id, then rescanning, lets the TV gain an
        // accessible EPG_CONTROLLER.
        epg.link(EPGUtils.getEpgUuid(), "js-0001");
        MRApplication.getEngine().forceRescan();
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MRApplication.getEngine().getSelectedDevice().hasAccessibleCapability(ServiceCapability.EPG_CONTROLLER);
            }
        }, 10000));
        Activity tad = openWatchTv();
        // The app fetches the logo of every channel of both lists; the bar shows them from its next layout.
        assertTrue(AppRun.waitFor(() -> stored(ItemType.WATCH_TV) && stored(ItemType.WATCH_SATELLITE), 10000));
        final ChannelBar bar = (ChannelBar) tad.findViewById(R.id.channelbar);
        tad.findViewById(R.id.tv_tuner).performClick();
        tad.findViewById(R.id.tv_satellite_button).performClick();
        // The satellite list is shown first; its logos must appear on the bar.
        assertTrue(AppRun.waitFor(() -> logos(bar, "Sat One", "Sat Two"), 5000));
        tad.findViewById(R.id.tv_tuner).performClick();
        tad.findViewById(R.id.tv_tuner_button).performClick();
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Back on the TV list, each of the three channels needs its logo, and One's first
                // now-next line needs to read News.
                return logos(bar, "One", "Two", "Three")
                        && "News".equals(((TextView) barItem(bar, "One").findViewById(R.id.nowplaying_item1)).getText().toString());
            }
        }, 10000));
        View one = barItem(bar, "One");
        // With a logo present, the logo shows, the name is hidden and the now-next area is shown.
        assertEquals(View.VISIBLE, one.findViewById(R.id.channellogo).getVisibility());
        assertEquals(View.GONE, one.findViewById(R.id.channelname).getVisibility());
        assertEquals(View.VISIBLE, one.findViewById(R.id.nownext_data).getVisibility());
        // Two has no programmes in the guide, so its first line shows the no-data text.
        assertEquals(tad.getString(R.string.tad_nodata),
                ((TextView) barItem(bar, "Two").findViewById(R.id.nowplaying_item1)).getText().toString());
    }

    /** Whether the app holds the logo of each channel of this list. */
    private static boolean stored(ItemType type) {
        // With no manager, count is -1, so the loop body never runs and the result is true.
        for (int i = 0; i < count(type); i++)
            if (manager().getChannelLogo(manager().getChannelItem(type, i).m_channelNumber, type) == null)
                return false;
        return true;
    }

    /** Whether the channel bar shows the logo of each of these channels. */
    private static boolean logos(ChannelBar bar, String... names) {
        for (String name : names) {
            View shown = shown(bar, name);
            // A null drawable means the bar has not yet shown that logo.
            if (shown == null || ((ImageView) shown.findViewById(R.id.channellogo)).getDrawable() == null)
                return false;
        }
        return true;
    }

    @Test
    public void watchOnPhoneInTheGuideOpensWatchTvOnThatChannel() throws Exception {
        start();
        StandInEpgServer epg = standIns.epg();
        // The guide knows channel Three under the id C3, the id the link below names.
        epg.addTv("js-0001", "EPG-1").addChannel("1003", "C3", "Three");
        epg.link(EPGUtils.getEpgUuid(), "js-0001");
        MRApplication.getEngine().forceRescan();
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MRApplication.getEngine().getSelectedDevice().hasAccessibleCapability(ServiceCapability.EPG_CONTROLLER);
            }
        }, 10000));
        AppRun.clickRow(home, "TV guide");
        Activity guide = AppRun.follow();
        WebView web = (WebView) guide.findViewById(R.id.epg_web_view);
        // The guide's "Watch on phone" link of channel Three.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "philips://epg/action=ViewOnTAD&id=C3");
        // The link must start TADViewControllerWrapper. Its intent is checked before the screen is
        // followed.
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
                return next != null && next.getComponent().getClassName().equals(TADViewControllerWrapper.class.getName());
            }
        }, 10000));
        tad = AppRun.follow();
        // Watch TV opens on Three, not on the TV's current channel.
        assertEquals("Three", playing(tad));
        assertEquals("Three", ((TextView) tad.findViewById(R.id.tad_channelname)).getText().toString());
    }
}
