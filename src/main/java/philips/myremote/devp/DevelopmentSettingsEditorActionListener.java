/*
 * Calls PushURLToTV on the given settings screen when the attached text field reports the
 * keyboard's Go action.
 */
package philips.myremote.devp;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class DevelopmentSettingsEditorActionListener implements TextView.OnEditorActionListener {
	final DevelopmentSettings settings;

	DevelopmentSettingsEditorActionListener(DevelopmentSettings development) {
		settings = development;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		if (actionId == EditorInfo.IME_ACTION_GO) {
            settings.PushURLToTV();
            handled = true;
        }
        // Returning false for any other action lets the TextView run its default handling for that
        // action.
        return handled;
	}
}
