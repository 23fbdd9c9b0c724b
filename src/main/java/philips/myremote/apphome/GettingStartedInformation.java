/*
 * Shows the getting-started information page and opens the legal notice when its button is tapped.
 * It does this by launching a new InformationActivity with FRAGMENT_NAME set to LegalNotice.
 */
package philips.myremote.apphome;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import philips.myremote.base.BaseFragment;
import philips.myremote.utils.TLog;
import philips.oneremote.R;

public class GettingStartedInformation extends BaseFragment implements
		View.OnClickListener {

	private static final String LOG = GettingStartedInformation.class
			.getSimpleName();
	Button m_legalNotice;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		TLog.i(LOG, "onCreateView");
		return inflater.inflate(R.layout.getting_started_info, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		TLog.i(LOG, "onActivityCreated");
		// The lookup happens here rather than in onCreateView because getView() returns the
		// inflated view only after onCreateView has returned.
		m_legalNotice = (Button) getView().findViewById(R.id.legalNoticesButton);
		m_legalNotice.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Compared by identity with the one registered button, since this fragment is the click
		// listener for that button only.
		if (v == m_legalNotice) {
			TLog.i(LOG, "legal Notice:Launching Class InformationActivity");
			Intent intent = new Intent(getActivity(), InformationActivity.class);
			intent.putExtra("FRAGMENT_NAME", "LegalNotice");
			startActivity(intent);
		}
	}
}
