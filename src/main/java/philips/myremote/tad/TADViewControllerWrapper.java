package philips.myremote.tad;

import android.os.Bundle;

import philips.myremote.base.BaseViewController;
import philips.myremote.utils.TLog;
import philips.oneremote.R;

/**
 * Phone activity hosting the TAD (watch TV) fragment.
 */
public class TADViewControllerWrapper extends BaseViewController {

	private static final String LOG = TADViewControllerWrapper.class.getSimpleName();

	public TADViewControllerWrapper() {
		defaultFragmentId = R.id.parent_fragment;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TLog.i(LOG, "onCreate");
		setContentView(R.layout.tad_view_controller_wrapper);
		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.parent_fragment, TADViewController.newInstance(),
							TADViewController.class.getSimpleName()).commit();
		}
	}
}
