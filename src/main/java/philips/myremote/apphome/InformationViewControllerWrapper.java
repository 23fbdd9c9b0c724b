/*
 * Activity that hosts the information fragment, with R.id.information_fragment as its default
 * fragment id, and hands button clicks on to it.
 */
package philips.myremote.apphome;

import android.os.Bundle;
import android.view.View;

import philips.myremote.base.BaseViewController;
import philips.myremote.utils.TLog;
import philips.oneremote.R;

public class InformationViewControllerWrapper extends BaseViewController {

	private static final String LOG = InformationViewControllerWrapper.class.getSimpleName();

	public InformationViewControllerWrapper(){
		defaultFragmentId = R.id.information_fragment;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		TLog.i(LOG, "onCreate");

		setContentView(R.layout.information_view_wrapper);


	}

	/**
	 * The cast assumes the default fragment is an InformationViewController, and the view is
	 * passed on unchanged so its tag can be read there.
	 */
	public void onInformationButtonClick(View v) {
		InformationViewController f;
		f = (InformationViewController) findDefaultFragment();
		f.onInformationButtonClick(v);
	}

}
