/*
 * Shows a fixed guide-information screen: its only work is inflating tv_guide_info into a view
 * when the fragment asks for one.
 */
package philips.myremote.apphome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import philips.myremote.base.BaseFragment;
import philips.myremote.utils.TLog;
import philips.oneremote.R;

/**
 * Static screen inflated from tv_guide_info.
 */
public class TVGuideInformation extends BaseFragment {

	private static final String LOG = TVGuideInformation.class.getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TLog.i(LOG, "onCreateView");
		// Passing false leaves adding the view to the container to the fragment manager.
		return inflater.inflate(R.layout.tv_guide_info, container, false);
	}
}
