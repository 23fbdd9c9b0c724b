package philips.myremote.tad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import philips.myremote.AppRun;
import philips.oneremote.R;

/** The user on the PIN screen (TADLockScreenActivity), and its result going back as Android hands it. */
public final class PinScreen {

    private PinScreen() {
    }

    /** Taps the keypad's digits. */
    public static void enter(Activity pin, String digits) {
        for (char digit : digits.toCharArray())
            pin.getWindow().getDecorView().findViewWithTag(String.valueOf(digit)).performClick();
        AppRun.settle(50);
    }

    /** Taps the screen's Cancel button. */
    public static void cancel(Activity pin) {
        button(pin.getWindow().getDecorView(), pin.getString(android.R.string.cancel)).performClick();
    }

    /** The text of the wrong-password dialog when it shows, else null. */
    public static String wrongPassword() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.cancel) == null)
            return null;
        return ((TextView) dialog.findViewById(R.id.text)).getText().toString();
    }

    /** Taps the wrong-password dialog's button. */
    public static void closeWrongPassword() {
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
    }

    /** The finished PIN screen's result goes to the screen that asked for it; its code is returned. */
    public static int returnTo(Activity pin, Activity caller) {
        ShadowActivity shadow = shadowOf(pin);
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(caller).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
        AppRun.settle(100);
        return shadow.getResultCode();
    }

    private static Button button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString()))
            return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The PIN screen that the caller just opened. */
    public static Activity opened() {
        Activity pin = AppRun.follow();
        if (!(pin instanceof TADLockScreenActivity))
            throw new AssertionError("not the PIN screen: " + pin);
        return pin;
    }

    static Intent intent(int type) {
        return new Intent().putExtra("pin_entry_type", type);
    }
}
