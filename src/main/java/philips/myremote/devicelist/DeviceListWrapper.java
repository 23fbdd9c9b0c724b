/*
 * Hosts the device list screen and, when the user goes back, returns the selected device's IP
 * address to the calling activity as its result. A clear button sends an app message through
 * MessagePumpEngine instead of acting on the list itself.
 */
package philips.myremote.devicelist;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import philips.myremote.MRApplication;
import philips.myremote.base.BaseViewController;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.TLog;
import philips.oneremote.R;

public class DeviceListWrapper extends BaseViewController {
	private static final String LOG = DeviceListWrapper.class.getSimpleName();

	public DeviceListWrapper() {
		defaultFragmentId = R.id.device_list_fragment;
	}

	public void onBackButtonClicked(View view) {
		onBackClicked(view);
	}

	public void onBackClicked(View view) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();

		// Starts as cancelled, so if no device is selected the caller gets RESULT_CANCELED with an
		// empty bundle.
		int result = RESULT_CANCELED;
		try {
			// A null selected device throws here before the result is set to OK, so the catch
			// below leaves the result cancelled.
			bundle.putString("IP_ADDRESS", MRApplication.getEngine().getSelectedDevice().getIpAddress());
			result = RESULT_OK;
		} catch (NullPointerException e) {
			// if selected device is NULL
			TLog.w(LOG, "NullPointerException:" + e.getMessage());
		}
		intent.putExtras(bundle);

		setResult(result, intent);
		finish();
	}

	public void onClearButtonClicked(View view) {
		TLog.i(LOG, "Send message to wake up service to delete all the device in db");
		MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.CAN_CLEAR_DEVICE_LIST);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_view_wrapper);
	}

}
