/*
 * Drives the whole app under Robolectric to check the keyboard screen for three kinds of TV. The
 * helpers run in a fixed order. launch starts the app and waits for pairing. A text request from
 * the TV, or a tap on the remote's Keyboard key, then starts the keyboard screen, and next builds
 * it. type and done feed that screen keystrokes and the done action. Text reaches the TV
 * asynchronously, so each test polls the TV's own state before it asserts.
 */
package philips.myremote.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import philips.myremote.AppRun;
import philips.myremote.StandIns;
import philips.myremote.services.MRADevice;
import philips.oneremote.R;
import standin.tv.StandInTv;

/**
 * Text entry, from the program's start: the TV asks for text (or the remote's Keyboard key is
 * tapped), the keyboard screen opens, and what is typed reaches the stand-in TV the way its model
 * takes text: JSON, keyboard (HID) keys or multitap key presses.
 */
@RunWith(RobolectricTestRunner.class)
public class TextEntryViewControllerTest {

    /**
     * The rule supplies the TVs and services that each test creates through standIns.
     */
    @Rule
    public final StandIns standIns = new StandIns();

    /**
     * Set by launch; the multitap test reads the home screen's content list from it.
     */
    private Activity home;

    /** Starts the app and waits until it has paired with the TV. */
    private MRADevice launch(final StandInTv tv) throws Exception {
        AppRun.phone();
        home = AppRun.launch(new Intent(Intent.ACTION_MAIN));
        MRADevice device = AppRun.controllableTv();
        // The result of this wait is not asserted, so a TV that never pairs shows up as a failed
        // assertion later in the test.
        AppRun.waitFor(tv::isPaired, 20000);
        return device;
    }

    /** Waits for the screen that the app starts next and builds it. */
    private static Activity next() throws Exception {
        // Waits up to ten seconds for an activity start to be queued before follow builds it, so
        // calling next with nothing started fails here.
        assertTrue(AppRun.waitFor(
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000));
        return AppRun.follow();
    }

    private static EditText field(Activity keyboard) {
        return (EditText) keyboard.findViewById(R.id.text_entry);
    }

    /** Types the text one key at a time, as the soft keyboard does. */
    private static void type(Activity keyboard, String text) {
        // Appending one character at a time, with a 20 ms settle after each, gives the app one
        // text change per character. The HID and multitap tests rely on this, since their TV holds
        // the text before done.
        for (char c : text.toCharArray()) {
            field(keyboard).append(String.valueOf(c));
            AppRun.settle(20);
        }
    }

    private static void done(Activity keyboard) {
        // Calls the editor action directly, as the soft keyboard's done key does; the 100 ms
        // settle lets the send and the finish run.
        field(keyboard).onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppRun.settle(100);
    }

    /** Starts the app with a TV that takes text as JSON, which then asks for text, "Star" given. */
    private Activity jsonKeyboard(StandInTv tv) throws Exception {
        final MRADevice device = launch(tv);
        // Waits up to five seconds for JSON text entry support to be reported, so it is known when
        // the request arrives.
        AppRun.waitFor(device::getJsonTextEntrySupport, 5000);
        // The request carries the initial text "Star", which the field must show once the screen
        // opens.
        tv.setTextEntryRequested(true, "Star");
        return next();
    }

    @Test
    public void onANewTvTheTextGoesAsJsonOnDone() throws Exception {
        final StandInTv tv = standIns.tv();
        Activity keyboard = jsonKeyboard(tv);
        assertEquals(TextEntryViewController.class, keyboard.getClass());
        assertEquals("Star", field(keyboard).getText().toString());
        assertEquals("Living room TV", ((TextView) keyboard.findViewById(R.id.device_name)).getText().toString());

        type(keyboard, " Wars");
        // In the JSON path, typing alone sends nothing: the TV still holds "Star" until done.
        assertEquals("Star", tv.getText());
        done(keyboard);
        // Done both sends the text and ends the TV's request, so the text is checked only after
        // the request has cleared.
        AppRun.waitFor(() -> !tv.isTextEntryRequested(), 5000);
        assertEquals("Star Wars", tv.getText());
        assertTrue(keyboard.isFinishing());
    }

    @Test
    public void aKeyboardsEnterKeySendsTheTextAsDoneDoes() throws Exception {
        final StandInTv tv = standIns.tv();
        Activity keyboard = jsonKeyboard(tv);
        type(keyboard, " Wars");
        // Enter is dispatched as a down event and then an up event, as a hardware keyboard sends
        // them; the outcome must match done.
        field(keyboard).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field(keyboard).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        AppRun.waitFor(() -> !tv.isTextEntryRequested(), 5000);
        assertEquals("Star Wars", tv.getText());
        assertTrue(keyboard.isFinishing());
    }

    @Test
    public void onATvWithoutJsonTextEntryEachKeyGoesAsAKeyboardKey() throws Exception {
        // With this model and software version, each typed key goes to the TV as it is typed
        // instead of waiting for done.
        final StandInTv tv = standIns.tv("127.0.0.1", "Living room TV", "2K14O1", "QF2EU-0.172.10", "js-0001",
                "aa:bb:cc:dd:ee:01");
        final MRADevice device = launch(tv);
        // Waits until the software version is known before the TV asks for text.
        AppRun.waitFor(() -> device.getSoftwareVersionNumber() != null, 5000);
        tv.setTextEntryRequested(true, "Star");
        Activity keyboard = next();
        assertEquals("Star", field(keyboard).getText().toString());

        type(keyboard, " Wars");
        AppRun.waitFor(() -> tv.getText().equals("Star Wars"), 5000);
        assertEquals("Star Wars", tv.getText());
        // Typing does not end the request on this path; only done does.
        assertTrue(tv.isTextEntryRequested());
        done(keyboard);
        AppRun.waitFor(() -> !tv.isTextEntryRequested(), 5000);
        assertFalse(tv.isTextEntryRequested());
        assertTrue(keyboard.isFinishing());
    }

    /** The shown view with the given text. */
    private static View shown(View root, String text) {
        // Hidden views and everything under them are skipped, so a matching label on a hidden page
        // is never returned; the search is depth-first and the first match wins.
        if (root.getVisibility() != View.VISIBLE)
            return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
            return root;
        // The ViewGroup check sits in the loop condition, so a plain view ends the loop at once.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = shown(((ViewGroup) root).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void onA2k10TvTheKeyboardKeyOfTheRemoteOpensItAndKeysGoAsMultitapPresses() throws Exception {
        // On a 2k10 model the keyboard is opened from the remote's Keyboard key, and typed keys go
        // to the TV as multitap presses.
        final StandInTv tv = standIns.tv("127.0.0.1", "Study TV", "2k10", "QF1EU-0.140.10", "js-0010",
                "aa:bb:cc:dd:ee:10");
        launch(tv);
        ListView rows = (ListView) home.findViewById(R.id.content_list);
        ListAdapter adapter = rows.getAdapter();
        // Clicks every home row titled "Control", not just the first, which opens the remote
        // screen.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, rows);
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals("Control"))
                rows.performItemClick(row, i, adapter.getItemId(i));
        }
        Activity remote = next();
        // Looks up the Keyboard key by its shown label in the remote's view tree; a null here
        // means no visible Keyboard key.
        shown(remote.getWindow().getDecorView(), "Keyboard").performClick();
        Activity keyboard = next();
        // Opened from the remote rather than by a request from the TV, the field starts empty.
        assertEquals("", field(keyboard).getText().toString());

        // "Hi 2" mixes letters, a space and a digit, and each must arrive at the TV as the right
        // presses.
        type(keyboard, "Hi 2");
        AppRun.waitFor(() -> tv.getText().equals("Hi 2"), 5000);
        assertEquals("Hi 2", tv.getText());
        done(keyboard);
        assertTrue(keyboard.isFinishing());
    }
}
