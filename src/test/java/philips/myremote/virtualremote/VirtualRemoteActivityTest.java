/*
 * These Robolectric tests start the whole app, wait until it has paired with the TV that the
 * StandIns rule supplies, then open the remote from the home screen and check the effects on that
 * TV object. Helpers find widgets by walking the visible view tree, tap them, page the remote with
 * its dot indicator and replay touch gestures on the swipe pad. The effects are read back as the
 * TV's received key names, preset, mute, volume, pointer and click count. Most tests need launch
 * first, because it sets home and waits for pairing before any row can be tapped.
 */
package philips.myremote.virtualremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.awt.Point;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import philips.myremote.AppRun;
import philips.myremote.MRAPreferences;
import philips.myremote.MRApplication;
import philips.myremote.StandIns;
import philips.myremote.services.JsonNotificationService;
import philips.myremote.services.JsonService;
import philips.myremote.services.MRADevice;
import philips.myremote.services.ServiceCapability;
import philips.myremote.utils.Utils;
import philips.oneremote.R;
import standin.tv.StandInTv;

/**
 * The remote control's jobs, from the program's start: the home screen's Control row opens the
 * remote of the TV that the app found, and its keys, pages, swipe pad and volume bar act on the
 * stand-in TV over the network.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtualRemoteActivityTest {

    /**
     * Each test takes its TV from this rule, either standIns.tv() or standIns.webRemoteTv().
     */
    @Rule
    public final StandIns standIns = new StandIns();

    /**
     * Set by launch, or by the web remote test's own start; tapRow and the setup test look up
     * their views in it.
     */
    private Activity home;

    /** Starts the app, waits until it has paired with the TV and knows its context. */
    private void launch(final StandInTv tv) throws Exception {
        AppRun.phone();
        home = AppRun.launch(new Intent(Intent.ACTION_MAIN));
        AppRun.controllableTv();
        // Both halves must hold: context() reports NO_CONTEXT while the JSON notification service
        // is still absent, so pairing alone does not end the wait.
        AppRun.waitFor(() -> tv.isPaired() && context() != JsonService.TVContext.NO_CONTEXT, 20000);
    }

    private static JsonService.TVContext context() {
        JsonNotificationService service = (JsonNotificationService) MRApplication.getEngine().getSelectedDevice()
                .getService(ServiceCapability.JSON_NOTIFICATION_SERVICE);
        // A missing service and a service without a known context look the same to callers.
        return service == null ? JsonService.TVContext.NO_CONTEXT : service.getCurrentTVContext();
    }

    /** Taps the home screen's row with the given title. */
    private void tapRow(String title) {
        // The same content_list id serves both the home list and the setup list shown after the
        // setup button, so tapRow works on whichever is showing.
        ListView list = (ListView) home.findViewById(R.id.content_list);
        ListAdapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is inflated afresh with no recycled view and is never attached to the list;
            // performItemClick still gets its position and id.
            View row = adapter.getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
            // Titles must match exactly; the collected titles only feed the failure message below.
            if (titles.get(i).equals(title)) {
                list.performItemClick(row, i, adapter.getItemId(i));
                AppRun.settle(100);
                return;
            }
        }
        throw new AssertionError("no row " + title + " in " + titles);
    }

    /** Taps the home screen's Control row, which starts the remote. */
    private void tapControl() {
        tapRow("Control");
    }

    private VirtualRemoteActivity openRemote() {
        tapControl();
        return (VirtualRemoteActivity) AppRun.follow();
    }

    /** The shown view with the given text (a button of the page on screen, or of the bars). */
    private static View shown(View root, String text) {
        // INVISIBLE and GONE both stop the search, so a view on a hidden page is never found even
        // if its text matches.
        if (root.getVisibility() != View.VISIBLE)
            return null;
        // Buttons extend TextView, so their labels match here; the search is depth first and
        // returns the first match in child order.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
            return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static void tap(Activity activity, String... texts) {
        for (String text : texts) {
            // The whole decor view is searched, so the volume and other bars count as well as the
            // current page.
            View view = shown(activity.getWindow().getDecorView(), text);
            if (view == null)
                throw new AssertionError("not on screen: " + text + "\n" + AppRun.screen(activity));
            // Each tap settles 50 ms before the next text is looked up, so a page change caused by
            // one tap affects the search for the next.
            view.performClick();
            AppRun.settle(50);
        }
    }

    /** Index of the selected page dot. */
    private static int page(VirtualRemoteActivity remote) {
        ViewGroup dots = (ViewGroup) remote.findViewById(R.id.controls_page_indicator_layout);
        for (int i = 0; i < dots.getChildCount(); i++)
            if (dots.getChildAt(i).isSelected())
                return i;
        // -1 means no dot is selected, which toPage's assertion would report as a failure.
        return -1;
    }

    /** Taps the dot of a page, which pages the remote there. */
    private static void toPage(VirtualRemoteActivity remote, int page) {
        // The page number is autoboxed to an Integer and matched by equals against each dot's tag.
        remote.findViewById(R.id.controls_page_indicator_layout).findViewWithTag(page).performClick();
        AppRun.settle(100);
        assertEquals(page, page(remote));
    }

    @Test
    public void remoteKeysReachTheTvAsTheirRcCodes() throws Exception {
        final StandInTv tv = standIns.tv();
        launch(tv);
        VirtualRemoteActivity remote = openRemote();
        // The TV shows a channel (context WatchTv/Playstate): the remote opens on its digits page.
        assertEquals(2, page(remote));
        // Digits and Mute are on page 2; the cursor keys, Home and Standby are on page 1.
        tap(remote, "7", "Mute");
        toPage(remote, 1);
        tap(remote, "OK", "▲", "▼", "◀", "▶", "Home", "Standby");
        // 2 taps plus 7 taps give the 9 keys; Standby is expected to turn the TV off and Digit7 to
        // set preset 7.
        AppRun.waitFor(() -> tv.getReceivedKeys().size() == 9 && !tv.isOn() && tv.getCurrentPreset() == 7 && tv.isMuted(), 5000);

        assertEquals("[Digit7, Mute, Confirm, CursorUp, CursorDown, CursorLeft, CursorRight, Home, Standby]",
                tv.getReceivedKeys().toString());
        assertEquals(7, tv.getCurrentPreset());
        assertTrue(tv.isMuted());
        assertFalse(tv.isOn());
    }

    /** The swipe pad on screen. */
    private static VirtualRemoteSwipeView pad(View root) {
        // Same visible-only depth-first walk as shown, but it matches by type rather than by text.
        if (root.getVisibility() != View.VISIBLE)
            return null;
        if (root instanceof VirtualRemoteSwipeView)
            return (VirtualRemoteSwipeView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            VirtualRemoteSwipeView found = pad(((ViewGroup) root).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** A finger down at the first point, moved through the others and lifted at the last, 10 ms apart. */
    private static void gesture(View view, float... xy) {
        long start = SystemClock.uptimeMillis();
        // An odd count of values leaves the last one unused; a single pair sends only ACTION_DOWN
        // and never lifts the finger.
        int points = xy.length / 2;
        for (int i = 0; i < points; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // For four points the events are DOWN at (200,400), MOVE at (200,350) and (200,250),
            // UP at (200,150), timed start, +10, +20 and +30 ms, all sharing the same down time.
            MotionEvent event = MotionEvent.obtain(start, start + 10 * i, action, xy[2 * i], xy[2 * i + 1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        AppRun.settle(100);
    }

    @Test
    public void theSwipePadSendsFlingsAndTapsAsKeysOrMovesAndClicksTheTvsCursor() throws Exception {
        final StandInTv tv = standIns.tv();
        launch(tv);
        VirtualRemoteActivity remote = openRemote();
        toPage(remote, 0);
        final VirtualRemoteSwipeView swipe = pad(remote.getWindow().getDecorView());
        // An upward drag of 250 px over 30 ms, expected to arrive as CursorUp.
        gesture(swipe, 200, 400, 200, 350, 200, 250, 200, 150);
        // Down and up at the same spot 10 ms apart, expected to arrive as Confirm.
        gesture(swipe, 200, 200, 200, 200);
        AppRun.waitFor(() -> tv.getReceivedKeys().size() == 2, 5000);
        assertEquals("[CursorUp, Confirm]", tv.getReceivedKeys().toString());

        // The TV shows its mouse cursor: the pad drops its OK and moves and clicks the cursor.
        tv.setCursorVisible(true);
        assertTrue(AppRun.waitFor(() -> swipe.getText().length() == 0, 5000));
        Point start = tv.getPointer();
        // A drag 60 px right and 80 px down; the last point repeats the third, so the finger stops
        // before it lifts.
        gesture(swipe, 200, 200, 230, 240, 260, 280, 260, 280);
        gesture(swipe, 200, 200, 200, 200);
        AppRun.waitFor(() -> tv.getClicks() == 1, 5000);
        assertEquals(1, tv.getClicks());
        assertFalse(start.equals(tv.getPointer()));
        // Still 2: neither the drag nor the tap in cursor mode sent a key.
        assertEquals(2, tv.getReceivedKeys().size());
    }

    @Test
    public void theVolumeBarKeysStepAndMuteThenItsSeekBarShowsAndSetsTheVolume() throws Exception {
        final StandInTv tv = standIns.tv();
        launch(tv);
        tapControl();
        // The remote as it first shows, before the TV's answer to its volume request is handled.
        ActivityController<VirtualRemoteActivity> opening = Robolectric.buildActivity(VirtualRemoteActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).create().start().resume();
        VirtualRemoteActivity remote = opening.get();
        // Without visible() the button row of the volume bar is on screen and takes the clicks.
        View keys = remote.findViewById(R.id.controls_volume_bar_buttons);
        assertEquals(View.VISIBLE, keys.getVisibility());
        remote.findViewById(R.id.control_volume_up).performClick();
        remote.findViewById(R.id.control_volume_up).performClick();
        remote.findViewById(R.id.control_volume_mute).performClick();
        // Two up steps and a mute are expected to leave the TV at volume 22 and muted.
        AppRun.waitFor(() -> tv.getVolume() == 22 && tv.isMuted(), 5000);
        assertEquals(22, tv.getVolume());
        assertTrue(tv.isMuted());

        // Once the activity is visible, the seek bar replaces the button row.
        opening.visible();
        final SeekBar seekBar = (SeekBar) remote.findViewById(R.id.controls_volume_bar_seekbar);
        AppRun.waitFor(() -> seekBar.getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.GONE, keys.getVisibility());
        // The bar's range is asserted at 0 to 60, so progress 35 must reach the TV as volume 35.
        assertEquals(60, seekBar.getMax());
        seekBar.setProgress(35);
        AppRun.waitFor(() -> tv.getVolume() == 35, 5000);
        assertEquals(35, tv.getVolume());

        remote.finish();
        // A new remote, opened after the old one is finished, is expected to show the volume the
        // TV now holds.
        final SeekBar reopened = (SeekBar) openRemote().findViewById(R.id.controls_volume_bar_seekbar);
        assertTrue(AppRun.waitFor(() -> reopened.getProgress() == 35, 5000));
    }

    @Test
    public void losingTheTvShowsConnectionLostAndItsOkClosesTheRemote() throws Exception {
        final StandInTv tv = standIns.tv();
        launch(tv);
        final VirtualRemoteActivity remote = openRemote();
        tv.stop();
        // The dialog is fetched by its id; the wait stays open up to 20000 ms, since the remote
        // only learns of the loss after tv.stop().
        assertTrue(AppRun.waitFor(() -> shadowOf(remote).getDialogById(2) != null, 20000));
        AlertDialog dialog = (AlertDialog) shadowOf(remote).getDialogById(2);
        assertTrue(dialog.isShowing());
        assertEquals(remote.getString(R.string.connection_lost_dialog_title), shadowOf(dialog).getTitle().toString());
        assertFalse(remote.isFinishing());
        // The remote stays open until this OK; pressing it finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(100);
        assertTrue(remote.isFinishing());
    }

    private static String fetch(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            // setDoOutput(true) turns the default GET into a POST; the form body goes out as UTF-8
            // with no content type set.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            // readAllBytes reads the whole response before the stream closes.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void aTvWithOnlyAWebRemoteGetsItsPageWhoseButtonsPostKeys() throws Exception {
        StandInTv tv = standIns.webRemoteTv();
        AppRun.phone();
        home = AppRun.launch(new Intent(Intent.ACTION_MAIN));
        AppRun.waitFor(() -> {
            MRADevice selected = MRApplication.getEngine().getSelectedDevice();
            return selected != null && selected.hasCapability(ServiceCapability.WEB_REMOTE);
        }, 20000);
        VirtualRemoteActivity remote = openRemote();
        WebView view = (WebView) remote.findViewById(R.id.web_remote_controls_webview);
        String url = shadowOf(view).getLastLoadedUrl();
        // The remote loads the web page of the TV at that address instead of its native pages.
        assertEquals("http://127.0.0.2:49153/webremote/index.html", url);

        // Robolectric's WebView loads nothing: the page is fetched and its Mute button pressed as
        // a browser does.
        String page = fetch(url, null);
        Matcher form = Pattern.compile("<form method=\"post\" action=\"([^\"]*)\">").matcher(page);
        Matcher mute = Pattern.compile("<button name=\"([^\"]*)\" value=\"([^\"]*)\">Mute</button>").matcher(page);
        assertTrue(form.find() && mute.find());
        fetch(new URL(new URL(url), form.group(1)).toString(), mute.group(1) + "=" + mute.group(2));
        assertTrue(AppRun.waitFor(() -> tv.isMuted(), 5000));
        assertEquals("[Mute]", tv.getReceivedKeys().toString());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void theControlSettingIsStoredAndPutsTheTabletRemotesControlsTopLeft() throws Exception {
        StandInTv tv = standIns.tv();
        launch(tv);
        home.findViewById(R.id.setup).performClick();
        AppRun.settle(100);
        tapRow("Control");
        Spinner where = (Spinner) home.findViewById(R.id.accessibility_spinner);
        // The spinner starts at position 1 and choosing 0 is stored at once, before the setup
        // screen is left.
        assertEquals(1, where.getSelectedItemPosition());
        where.setSelection(0);
        AppRun.settle(100);
        assertEquals(0, MRAPreferences.getControlAccessibility());

        home.onBackPressed();
        AppRun.settle(100);
        VirtualRemoteActivity remote = openRemote();
        // getRules is indexed by the RelativeLayout verb constants; TRUE marks a set rule and 0
        // marks an unset one.
        int[] rules = ((RelativeLayout.LayoutParams) remote.findViewById(R.id.controls_scroll_view_layout)
                .getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_LEFT]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_TOP]);
        // With no right alignment left, the scroll view sits top left.
        assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);
    }

    /** Layout names of the pages that the remote gives a model. */
    private static String pages(String model) {
        // The activity is built but never created, so no layout is inflated; only its resources
        // and inner adapter are used.
        VirtualRemoteActivity remote = Robolectric.buildActivity(VirtualRemoteActivity.class).get();
        // Setting the context flag by hand stands in for what onCreate would do, and it decides
        // which cluster layouts the adapter offers.
        remote.m_isContextSupported = Utils.isContextSupportingModel(model);
        VirtualRemoteActivity.ClusterAdapter adapter = remote.new ClusterAdapter(JsonService.TVContext.NO_CONTEXT, model);
        List<String> names = new ArrayList<String>();
        // Each item is a layout resource id; stripping the prefix and suffix turns a name such as
        // virtual_remote_digits_cluster into digits.
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(remote.getResources().getResourceEntryName((Integer) adapter.getItem(i))
                    .replace("virtual_remote_", "").replace("_cluster", ""));
        return names.toString();
    }

    @Test
    public void eachModelGetsThePagesOfItsRemote() {
        // The model name is passed as given, so upper case names like 2K14O5 and 2K13O1 are
        // checked as they are written.
        assertEquals("[swipe, cursor, digits, playback, menu_buttons_2k14o5_07, experience_2k14_o0_o5, source]",
                pages("2K14O5"));
        assertEquals("[swipe, cursor, digits, playback, menu, experience, source]", pages("2k13h2"));
        assertEquals("[swipe, cursor_nocontext, digits, playback, menu_buttons_2k10_new]", pages("2k10"));
        assertEquals("[swipe, cursor_nocontext, digits, player_2k9, menu_buttons_2k9_new]", pages("2k9"));
        assertEquals("[swipe, cursor_nocontext, digits, player_2k9, menu_buttons_2k13o1]", pages("2K13O1"));
        assertEquals("[swipe, cursor_nocontext, digits, playback, menu_buttons_2k12_new]", pages("2k12"));
    }
}
