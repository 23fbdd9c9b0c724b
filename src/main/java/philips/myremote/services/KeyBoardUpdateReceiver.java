/*
 * Turns a received broadcast into a launch of TextEntryViewController, copying the broadcast
 * intent and adding the selected device's id, or null when no device is selected.
 */
package philips.myremote.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import philips.myremote.MRApplication;
import philips.myremote.keyboard.TextEntryViewController;

public class KeyBoardUpdateReceiver extends BroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {
		Intent launch = new Intent(intent);
		launch.setClass(context, TextEntryViewController.class);
		// NEW_TASK lets a receiver's non-activity context start the activity; SINGLE_TOP reuses an
		// instance already on top.
		launch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		MRADevice dev = MRApplication.getEngine().getSelectedDevice();
		String currentDeviceId = null;
		if(dev != null) {
			currentDeviceId = dev.getJSId();
		}
		launch.putExtra("philips.myremote.device.id", currentDeviceId);
		context.startActivity(launch);
	}


}
