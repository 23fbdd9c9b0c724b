/*
 * Drives TADLockScreenActivity, built by Robolectric with a pin_entry_type extra. Digits are typed
 * through PinScreen, and each test checks the result code the screen finishes with. SET screens
 * take a new PIN twice; once a PIN exists, they ask for the old one first. CONFIRM screens check
 * what is typed against the stored PIN. The stored PIN carries over from one screen to the next
 * within a test, so the steps inside each test rely on their order.
 */
package philips.myremote.tad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import philips.myremote.AppRun;
import philips.oneremote.R;

/** The PIN screen's answers: 1 for a good PIN, -1 for Cancel or a wrong request, 0 when no PIN is set. */
@RunWith(RobolectricTestRunner.class)
public class TADLockScreenActivityTest {

    @Before
    public void phone() throws Exception {
        AppRun.phone();
    }

    private static Activity pin(int type) {
        // setup() takes the activity through creation to resumed and visible, so the keypad and
        // text views exist before digits are typed.
        return Robolectric.buildActivity(TADLockScreenActivity.class, PinScreen.intent(type)).setup().get();
    }

    /** A PIN set on the screen, entered twice. */
    private static void set(String digits) {
        // Asserting success here makes a test fail at once if its PIN could not be set.
        Activity set = pin(TADLockScreenActivity.PIN_ENTRY_TYPE_SET);
        PinScreen.enter(set, digits);
        PinScreen.enter(set, digits);
        assertEquals(TADLockScreenActivity.PASSWORD_ENTRY_SUCCESS, shadowOf(set).getResultCode());
    }

    @Test
    public void aNewPinIsTakenTwiceThenConfirmingAnswersOneOrMinusOne() {
        // No PIN is stored yet, so a CONFIRM screen finishes straight away with PASSWORD_NOT_SET.
        Activity noPin = pin(TADLockScreenActivity.PIN_ENTRY_TYPE_CONFIRM);
        assertTrue(noPin.isFinishing());
        assertEquals(TADLockScreenActivity.PASSWORD_NOT_SET, shadowOf(noPin).getResultCode());

        Activity first = pin(TADLockScreenActivity.PIN_ENTRY_TYPE_SET);
        PinScreen.enter(first, "1234");
        // After the first four digits, the prompt switches to asking for the PIN again.
        assertEquals(first.getString(R.string.iPadMRA_reenter_pincode),
                ((TextView) first.findViewById(R.id.requestPin)).getText().toString());
        // The second entry, 1243, differs from the first, 1234. The wrong-password dialog shows,
        // and closing it empties the entry boxes.
        PinScreen.enter(first, "1243");
        assertEquals(first.getString(R.string.wrong_password), PinScreen.wrongPassword());
        PinScreen.closeWrongPassword();
        assertEquals("", ((TextView) first.findViewById(R.id.pin_entry_box1)).getText().toString());
        // Typing the first entry again, 1234, now matches, and the screen finishes with success.
        PinScreen.enter(first, "1234");
        assertTrue(first.isFinishing());
        assertEquals(TADLockScreenActivity.PASSWORD_ENTRY_SUCCESS, shadowOf(first).getResultCode());

        Activity wrong = pin(TADLockScreenActivity.PIN_ENTRY_TYPE_CONFIRM);
        PinScreen.enter(wrong, "1243");
        assertEquals(wrong.getString(R.string.wrong_password), PinScreen.wrongPassword());
        // A wrong PIN keeps the CONFIRM screen open. Only Cancel finishes it, with
        // PASSWORD_ENTRY_FAILURE.
        assertFalse(wrong.isFinishing());
        PinScreen.closeWrongPassword();
        PinScreen.cancel(wrong);
        assertTrue(wrong.isFinishing());
        assertEquals(TADLockScreenActivity.PASSWORD_ENTRY_FAILURE, shadowOf(wrong).getResultCode());

        Activity right = pin(TADLockScreenActivity.PIN_ENTRY_TYPE_CONFIRM);
        PinScreen.enter(right, "1234");
        assertTrue(right.isFinishing());
        assertEquals(TADLockScreenActivity.PASSWORD_ENTRY_SUCCESS, shadowOf(right).getResultCode());

        // A type that asks for neither setting nor confirming finishes at once with failure.
        Activity unknown = pin(0);
        assertTrue(unknown.isFinishing());
        assertEquals(TADLockScreenActivity.PASSWORD_ENTRY_FAILURE, shadowOf(unknown).getResultCode());
    }

    @Test
    public void changingThePinAsksForTheOldOneFirst() {
        set("1234");
        Activity change = pin(TADLockScreenActivity.PIN_ENTRY_TYPE_SET);
        // With 1234 already stored, the SET screen first asks for the current PIN, so 5678 is
        // refused.
        PinScreen.enter(change, "5678");
        assertEquals(change.getString(R.string.wrong_password), PinScreen.wrongPassword());
        PinScreen.closeWrongPassword();
        PinScreen.enter(change, "1234");
        assertEquals(change.getString(R.string.please_enter_new_pin),
                ((TextView) change.findViewById(R.id.requestPin)).getText().toString());
        // The new PIN is taken twice, as when first setting one.
        PinScreen.enter(change, "5678");
        PinScreen.enter(change, "5678");
        assertEquals(TADLockScreenActivity.PASSWORD_ENTRY_SUCCESS, shadowOf(change).getResultCode());

        Activity old = pin(TADLockScreenActivity.PIN_ENTRY_TYPE_CONFIRM);
        PinScreen.enter(old, "1234");
        // After the change, the old PIN 1234 is refused, so this screen stays open.
        assertFalse(old.isFinishing());
        Activity now = pin(TADLockScreenActivity.PIN_ENTRY_TYPE_CONFIRM);
        PinScreen.enter(now, "5678");
        assertEquals(TADLockScreenActivity.PASSWORD_ENTRY_SUCCESS, shadowOf(now).getResultCode());
    }
}
