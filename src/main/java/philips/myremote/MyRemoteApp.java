/*
 * Acts as a launch trampoline: each time it starts, it opens the phone home screen or the
 * landscape split screen, chosen by MRApplication.IS_PHONE, and then finishes itself.
 */
package philips.myremote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import philips.myremote.apphome.AppHomeViewControllerWrapper;
import philips.myremote.apphome.LandscapeSplitViewController;
import philips.myremote.base.BaseActivity;
import philips.myremote.utils.TLog;

public class MyRemoteApp extends BaseActivity {

	private static final String LOG = MyRemoteApp.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		Intent receivedIntent = getIntent();
		Bundle extra = null;
		if (receivedIntent != null) {
			extra = receivedIntent.getExtras();
		}
		super.onStart();
		TLog.i(LOG, "MyRemoteApp onStart");
		Class<? extends Activity> topActivity = MRApplication.IS_PHONE ? AppHomeViewControllerWrapper.class
				: LandscapeSplitViewController.class;
		Intent intent = new Intent(this, topActivity);
		// Extras are forwarded only when STARTED_FROM_NOTIFICATION is true, with CLEAR_TOP so
		// activities above an existing copy of the target are closed; other launches get a bare
		// intent.
		if ( extra != null && extra.getBoolean("STARTED_FROM_NOTIFICATION")) {
			intent.putExtras(extra);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			TLog.d(LOG, "Notification message forwared to " + topActivity.getName());
		}
		startActivity(intent);
		finish();
	}

	@Override
	public void onStop() {
		TLog.i(LOG, "MyRemoteApp onStop");
		super.onStop();
	}

}
