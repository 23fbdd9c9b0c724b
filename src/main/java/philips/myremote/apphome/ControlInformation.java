/*
 * Shows the control information page by inflating a fixed layout; it has no click handling or
 * state of its own.
 */
package philips.myremote.apphome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import philips.myremote.base.BaseFragment;
import philips.myremote.utils.TLog;
import philips.oneremote.R;

public class ControlInformation extends BaseFragment {

	private static final String LOG = ControlInformation.class.getSimpleName();
	Button m_rupeeButton;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		TLog.i(LOG, "onCreateView");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.control_info, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		TLog.i(LOG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}
}
