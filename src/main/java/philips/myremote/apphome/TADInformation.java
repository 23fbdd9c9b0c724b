/*
 * Fragment that inflates the tad_info layout and logs its creation callbacks, with no state or
 * behavior of its own beyond BaseFragment.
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

public class TADInformation extends BaseFragment {

	private static final String LOG = TADInformation.class.getSimpleName();
	Button m_rupeeButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		TLog.i(LOG, "onCreateView");
		
		return inflater.inflate(R.layout.tad_info, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		// The log comes before the superclass call here; that order affects only the log output.
		TLog.i(LOG, "onActivityCreated");
		
		super.onActivityCreated(savedInstanceState);
	}	
}
