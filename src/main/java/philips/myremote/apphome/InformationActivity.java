/*
 * Hosts one information or settings page chosen by the FRAGMENT_NAME string extra. onCreate
 * compares that name against a fixed set of names and adds the matching fragment to the
 * parent_fragment container. The fragment is added only on a first creation, and a null or
 * unmatched name leaves the container empty. PIN entry results with the settings request code are
 * passed by hand to the TADSettings fragment, which is found by its tag, and all other results go
 * to the base class.
 */
package philips.myremote.apphome;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import philips.myremote.MRApplication;
import philips.myremote.base.BaseViewController;
import philips.myremote.epg.EPGViewController;
import philips.myremote.services.MRADevice;
import philips.myremote.settings.ControlSettings;
import philips.myremote.settings.SimplyShareSettings;
import philips.myremote.settings.TADSettings;
import philips.myremote.settings.TVGuideSettings;
import philips.myremote.utils.TLog;
import philips.oneremote.R;

public class InformationActivity extends BaseViewController {

	private static final String LOG = InformationActivity.class.getSimpleName();

	private String m_fragmentName;
	private FragmentManager m_fragmentManager;

	/**
	 * Request code for the TAD PIN entry. Results with this code go to the TADSettings fragment.
	 */
	public static final int TAD_LOCK_REQUEST_FROM_SETTINGS = 2;

	public InformationActivity() {
		// Set in the constructor so the base class has the value before onCreate runs.
		this.defaultFragmentId = R.id.parent_fragment;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TLog.i(LOG, "onCreate");
		setContentView(R.layout.info_fragment);
		// Each launch shown in AppHomeViewControllerWrapper and GettingStartedInformation supplies
		// this extra.
		m_fragmentName = getIntent().getExtras().getString("FRAGMENT_NAME");

		m_fragmentManager = getSupportFragmentManager();

		// The transaction is begun unconditionally, but it is committed only inside a matching
		// branch, so an unknown name commits nothing.
		FragmentTransaction fragTransaction = m_fragmentManager
				.beginTransaction();
		// When savedInstanceState is not null, the fragment manager restores the earlier fragment
		// itself, so adding another here would stack a duplicate.
		if (m_fragmentName != null && savedInstanceState == null) {
			if (m_fragmentName.equals("GettingStartedInformation")) {
				// Fragments are tagged with their class's simple name so they can be found later
				// with findFragmentByTag.
				fragTransaction.add(R.id.parent_fragment,
						new GettingStartedInformation(),
						GettingStartedInformation.class.getSimpleName());
				fragTransaction.commit();
			} else if (m_fragmentName.equals("SimplyShareInformation")) {
				fragTransaction.add(R.id.parent_fragment,
						new SimplyShareInformation(),
						SimplyShareInformation.class.getSimpleName());
				fragTransaction.commit();
			} else if (m_fragmentName.equals("TVGuideInformation")) {
				fragTransaction.add(R.id.parent_fragment,
						new TVGuideInformation(),
						TVGuideInformation.class.getSimpleName());
				fragTransaction.commit();
			} else if (m_fragmentName.equals("ControlInformation")) {
				fragTransaction.add(R.id.parent_fragment,
						new ControlInformation(),
						ControlInformation.class.getSimpleName());
				fragTransaction.commit();
			} else if (m_fragmentName.equals("TADInformation")) {
				fragTransaction.add(R.id.parent_fragment, new TADInformation(),
						TADInformation.class.getSimpleName());
				fragTransaction.commit();
			} else if (m_fragmentName.equals("SimplyShareSettings")) {
				fragTransaction
				.add(R.id.parent_fragment, new SimplyShareSettings(),
						SimplyShareSettings.class.getSimpleName());
				fragTransaction.commit();
			} else if (m_fragmentName.equals("TVGuideSettings")) {
				fragTransaction.add(R.id.parent_fragment,
						new TVGuideSettings(),
						TVGuideSettings.class.getSimpleName());
				fragTransaction.commit();
			} else if (m_fragmentName.equals("TADSettings")) {
				// This tag must match the one onActivityResult looks up, or the PIN result could
				// not reach the fragment.
				fragTransaction
				.add(R.id.parent_fragment, new TADSettings(),
						TADSettings.class.getSimpleName());
				fragTransaction.commit();
			}  else if (m_fragmentName.equals("LegalNotice")) {
				fragTransaction.add(R.id.parent_fragment, new LegalNotice(),
						TVGuideSettings.class.getSimpleName());
				fragTransaction.commit();
			}else if (m_fragmentName.equals("JointSpaceNotice")) {
				fragTransaction.add(R.id.parent_fragment, new JointSpaceNotice(),
						TVGuideSettings.class.getSimpleName());
				fragTransaction.commit();
			} else if(m_fragmentName.equals("EPGViewController")) {
				// The EPG fragment is added only when a device is selected; the commit still runs,
				// so with no device the page stays empty.
				MRADevice device = MRApplication.getEngine().getSelectedDevice();
				if(device != null) {
					fragTransaction.add(R.id.parent_fragment, EPGViewController.newInstance(), EPGViewController.class.getSimpleName());
				}
				fragTransaction.commit();
			} else if (m_fragmentName.equals("ControlSettings")) {
				fragTransaction
				.add(R.id.parent_fragment, new ControlSettings(),
						ControlSettings.class.getSimpleName());
				fragTransaction.commit();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The PIN screen answers 1 for success, which is not the app-home result here.
		if(requestCode != TAD_LOCK_REQUEST_FROM_SETTINGS)
			super.onActivityResult(requestCode, resultCode, data);
		// Forwards the PIN result to the TADSettings fragment, found by the tag it was given when
		// added, so the settings page handles its own lock outcome.
		if(requestCode == TAD_LOCK_REQUEST_FROM_SETTINGS){
			TADSettings settingsFragment = (TADSettings) findFragmentByTag(TADSettings.class.getSimpleName());
			settingsFragment.onActivityResult(requestCode, resultCode, data);
		}

	}

}
