/*
 * Forwards every click on the attached view to PushURLToTV on the settings screen given at
 * construction.
 */
package philips.myremote.devp;

import android.view.View;

class DevelopmentSettingsClickListener implements View.OnClickListener {
    final DevelopmentSettings settings;
	DevelopmentSettingsClickListener(DevelopmentSettings development) {
		settings = development;
	}

	@Override
	public void onClick(View arg0) {
		settings.PushURLToTV();
	}
}
