/*
 * Shows a layout resource chosen by the caller as a full activity, locked to portrait or landscape
 * by sensor. Both static starters put the "layoutID" and "isPotrait" extras that onCreate reads
 * back, so the keys must stay the same in both places.
 */
package philips.myremote.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import philips.myremote.base.BaseActivity;

public class Tooltip extends BaseActivity {
	
	public static void startTooltip(Activity strActivity, int layoutID, boolean isPotrait) {
		Intent i = new Intent(strActivity, Tooltip.class);
		i.putExtra("layoutID", layoutID);
		i.putExtra("isPotrait", isPotrait);
		strActivity.startActivity(i);
		
	}

	public static void startTooltipForResult(Activity strActivity,
			int layoutID, boolean isPotrait, int requestCode) {

		Intent i = new Intent(strActivity, Tooltip.class);
		i.putExtra("layoutID", layoutID);
		i.putExtra("isPotrait", isPotrait);
		strActivity.startActivityForResult(i, requestCode);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent mIntent = getIntent();
		// A missing extra defaults to false, which selects landscape.
		boolean isPotrait = mIntent.getBooleanExtra("isPotrait", false);
		if (isPotrait)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		// A layout id of 0 means no extra was given, so no content view is set.
		int id = mIntent.getIntExtra("layoutID", 0);
		if (id != 0)
			setContentView(id);

	}

	/**
	 * Takes a View so that a layout can name it as a click handler.
	 */
	public void finishMe(View v) {
		finish();
	}
	@Override
	public void onBackPressed() {
		finish();
	}

}
