/*
 * Shows the JointSpace notice page, whose URL comes from a string resource, in the layout's
 * WebView with JavaScript enabled. It locks the activity to sensor portrait on phones and sensor
 * landscape otherwise. Back closes the whole hosting activity instead of going to an earlier page.
 */
package philips.myremote.apphome;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import philips.myremote.MRApplication;
import philips.myremote.base.BaseFragment;
import philips.myremote.utils.TLog;
import philips.oneremote.R;

public class JointSpaceNotice extends BaseFragment {

	private static final String LOG = JointSpaceNotice.class.getSimpleName();

	Button m_back;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		TLog.i(LOG, "onCreateView");
		
		return inflater.inflate(R.layout.jointspace_notice, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// getView is only available after onCreateView has returned the inflated layout.
		WebView webview = (WebView) getView().findViewById(R.id.webview);

		TLog.i(LOG, "onActivityCreated");
		
		if (MRApplication.IS_PHONE) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		String url = getString(R.string.JointSpace_notice_url);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.loadUrl(url);
	}

	@Override
	public void onBackButtonPressed(View v) {
		Activity act = getActivity();
		// getActivity is null once the fragment is detached, so finish is called only when an
		// activity is attached.
		if (act != null) {
			act.finish();
		}
	}
}
