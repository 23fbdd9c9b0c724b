/*
 * Fragment that only inflates the simply_share_info layout and logs its lifecycle; it holds no
 * state, so what it shows and how it reacts come from that layout and from BaseFragment.
 */
package philips.myremote.apphome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import philips.myremote.base.BaseFragment;
import philips.myremote.utils.TLog;
import philips.oneremote.R;

public class SimplyShareInformation extends BaseFragment {



	private static final String LOG = SimplyShareInformation.class.getSimpleName();


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		TLog.i(LOG, "onCreateView");
		
		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		return inflater.inflate(R.layout.simply_share_info, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		TLog.i(LOG, "onActivityCreated");
	}

}
