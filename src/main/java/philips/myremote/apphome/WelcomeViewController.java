/*
 * Shows the welcome screen: newInstance builds the fragment, and onCreateView inflates
 * welcome_view with nothing else to set up.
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
 * Welcome screen of the tablet's right panel, inflated from welcome_view.
 */
public class WelcomeViewController extends BaseFragment {

	private static final String LOG = WelcomeViewController.class.getSimpleName();

	/**
	 * The fragment takes no arguments, so a plain new instance is all it needs.
	 */
	public static WelcomeViewController newInstance() {
		return new WelcomeViewController();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TLog.i(LOG, "onCreateView");
		// Passing false leaves adding the view to the container to the fragment manager.
		return inflater.inflate(R.layout.welcome_view, container, false);
	}
}
