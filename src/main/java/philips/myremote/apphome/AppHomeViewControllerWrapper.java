/*
 * Serves as the home-screen activity. It implements the home view controller's listener callbacks
 * and turns most of them into activity launches, many of them InformationActivity with a
 * FRAGMENT_NAME extra naming the page to show. A home-screen mode is kept in the application
 * object: the setup and information clicks switch it, while a back press in those modes and every
 * activity result return it to normal. Reminder notifications, whether they arrive in onCreate or
 * onNewIntent, pass through showReminderDetails, which parks the extras in m_extra until the EPG
 * device flag is set, then lets showDetails select the device by epgId and open the phone EPG
 * view. The TAD screen opens directly or, when the lock preference is on, only after a PIN entry
 * whose result returns to onActivityResult.
 */
package philips.myremote.apphome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import philips.myremote.MRAPreferences;
import philips.myremote.MRApplication;
import philips.myremote.base.BaseViewController;
import philips.myremote.devicelist.DeviceListWrapper;
import philips.myremote.epg.EPGUtils;
import philips.myremote.epg.EPGViewForPhone;
import philips.myremote.services.EPGServerDeviceDiscoveryService;
import philips.myremote.services.MRADevice;
import philips.myremote.simplyshare.ContentViewControllerWrapper;
import philips.myremote.tad.TADLockScreenActivity;
import philips.myremote.tad.TADViewControllerWrapper;
import philips.myremote.utils.TLog;
import philips.oneremote.R;

public class AppHomeViewControllerWrapper extends BaseViewController implements AppHomeViewController.AppHomeViewControllerListener {

	private static final String LOG = AppHomeViewControllerWrapper.class
			.getSimpleName();

	/**
	 * Request codes tell onActivityResult which launch a result belongs to; only
	 * TAD_LOCK_REQUEST_NORMAL has its own case there, and results for the other codes just reset
	 * the home mode.
	 */
	private static final int REQUEST_CONTENT_BROWSING = 1002;

	/**
	 * Public because it is handed to TADLockScreenActivity.showPinEntry, and the same value must
	 * come back as requestCode for the TAD screen to open.
	 */
	public static final int TAD_LOCK_REQUEST_NORMAL = 3;

	private static final int REQUEST_DEVICE_SELECTION=1006;

	/**
	 * Reminder extras held back while no EPG device is available; only the latest is kept, because
	 * each deferred reminder overwrites it, and it is cleared once shown.
	 */
	private Bundle m_extra = null;

	public AppHomeViewControllerWrapper() {
		// Set in the constructor so the base class has the value before any lifecycle method runs.
		this.defaultFragmentId = R.id.app_home_fragment;
	}

	@Override
	public void showContentBrowsing() {
		TLog.i(LOG, "showContentBrowsing :Launch Class ContentViewControllerWrapper ");
		Intent intent = new Intent(this, ContentViewControllerWrapper.class);
		// Started for a result so that returning from content browsing goes through
		// onActivityResult and puts the home mode back to normal.
		startActivityForResult(intent, REQUEST_CONTENT_BROWSING);
	}

	@Override
	public void onEpgClicked(MRADevice device) {
		TLog.i(LOG, "onEpgClicked");
		// A null device is only logged, and no screen is opened.
		if (null != device) {
			boolean isLinked = EPGUtils.isLinkedDevice(device);
			if (isLinked) {
				showEPG(device);
			} else {
				onLinkTV(device);
			}
		} else {
			TLog.w(LOG, "device is null");
		}
	}

	/**
	 * Used for devices that are not linked; it opens the same EPG screen as the linked path by
	 * delegating to showEPG.
	 */
	public void onLinkTV(MRADevice deviceToLink) {
		showEPG(deviceToLink);
	}

	private void showEPG(MRADevice deviceToLink) {
		TLog.i(LOG, "showEPG:Launching Class EPGViewForPhone ");
		Intent intent = new Intent(this, EPGViewForPhone.class);
		// Started without a result, so coming back from the EPG view does not pass through
		// onActivityResult.
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_home_view_wrapper);
		TLog.i(LOG, "onCreate");
		Bundle extra = getIntent().getExtras();
		// Bundle.getBoolean returns false for a missing key, so only intents that explicitly set
		// STARTED_FROM_NOTIFICATION to true open the reminder.
		if (extra != null
				&& extra.getBoolean("STARTED_FROM_NOTIFICATION")) {
			TLog.d(LOG, "Launch TV Guide from Reminder Notification");
			showReminderDetails(extra);
		}
	}

	/*
	 * Handles reminder notifications delivered to the already running
	 * instance of this activity.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The extras are read from the new intent, because getIntent() still returns the intent
		// that first created the activity.
		Bundle extra = intent.getExtras();
		if (extra != null
				&& extra.getBoolean("STARTED_FROM_NOTIFICATION")) {
			TLog.d(LOG, "On New Intent :Launch TV Guide from Reminder Notification");
			showReminderDetails(extra);
		}
	}

	public void onDeviceSelectionClicked(View view) {
		TLog.i(LOG, "onDeviceSelectionClicked:DeviceListWrapper");
		Intent intent = new Intent(this, DeviceListWrapper.class);
		// The result comes back to onActivityResult, which has no case for
		// REQUEST_DEVICE_SELECTION and only resets the mode.
		startActivityForResult(intent, REQUEST_DEVICE_SELECTION);
	}

	public void onSetupClick(View view) {
		TLog.i(LOG, "onSetupClick");
		// Only the application mode changes here; no activity is launched, and a back press
		// returns to normal mode.
		getApp()
				.setModeForHomeScreen(MRApplication.modeOfApplication.HOME_SCREEN_SET_UP_MODE);
	}

	@Override
	public void onInformationClick(View view) {
		getApp()
				.setModeForHomeScreen(MRApplication.modeOfApplication.HOME_SCREEN_INFORMATION_MODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		TLog.i(LOG, "onActivityResult");
		// The reset runs before the switch for every request and result code, so even a cancelled
		// PIN entry leaves the home screen in normal mode.
		getApp()
				.setModeForHomeScreen(MRApplication.modeOfApplication.HOME_SCREEN_NORMAL_MODE);
		switch (requestCode) {
		case TAD_LOCK_REQUEST_NORMAL:
			// Any other result code, such as a failed or cancelled PIN entry, keeps the user on
			// the home screen.
			if (resultCode == TADLockScreenActivity.PASSWORD_ENTRY_SUCCESS) {
				showTad();
			}
			break;
		}
	}

	@Override
	public void showInformationForGettingStarted() {
		TLog.i(LOG, "showInformationForGettingStarted:Launching Class InformationActivity");
		Intent intent = new Intent(this, InformationActivity.class);
		// The FRAGMENT_NAME value must equal one of the names compared in
		// InformationActivity.onCreate; a name that matches none of them shows an empty page.
		intent.putExtra("FRAGMENT_NAME",
				"GettingStartedInformation");
		startActivity(intent);
	}

	@Override
	public void showInformationForSimplyShare() {
		TLog.i(LOG, "showInformationForSimplyShare:Launching Class InformationActivity");
		Intent intent = new Intent(this, InformationActivity.class);
		intent.putExtra("FRAGMENT_NAME",
				"SimplyShareInformation");
		startActivity(intent);
	}

	@Override
	public void showInformationForTVGuide() {
		TLog.i(LOG, "showInformationForTVGuide:Launching Class InformationActivity");
		Intent intent = new Intent(this, InformationActivity.class);
		intent.putExtra("FRAGMENT_NAME", "TVGuideInformation");
		startActivity(intent);
	}

	@Override
	public void showInformationForControl() {
		TLog.i(LOG, "showInformationForControl:Launching Class InformationActivity");
		Intent intent = new Intent(this, InformationActivity.class);
		intent.putExtra("FRAGMENT_NAME",
				"ControlInformation");
		startActivity(intent);
	}

	@Override
	public void showSettingsForSimplyShare() {
		TLog.i(LOG, "showSettingsForSimplyShare:Launching Class InformationActivity");
		Intent intent = new Intent(this, InformationActivity.class);
		intent.putExtra("FRAGMENT_NAME",
				"SimplyShareSettings");
		startActivity(intent);
	}

	@Override
	public void showSettingsForTVGuide() {
		TLog.i(LOG, "showSettingsForTVGuide:Launching Class InformationActivity");
		Intent intent = new Intent(this, InformationActivity.class);
		intent.putExtra("FRAGMENT_NAME", "TVGuideSettings");
		startActivity(intent);
	}

	private void showTad() {
		TLog.i(LOG, "show Wifi Smart screen:");
		Intent intent = new Intent(this, TADViewControllerWrapper.class);
		startActivity(intent);
	}

	@Override
	public void showInformationForTAD() {
		TLog.i(LOG, "showInformationForTAD:Launching Class InformationActivity");
		Intent intent = new Intent(this, InformationActivity.class);
		intent.putExtra("FRAGMENT_NAME", "TADInformation");
		startActivity(intent);
	}

	@Override
	public void showSettingsForTAD() {
		TLog.i(LOG, "showSettingsForTAD:Launching Class InformationActivity");
		Intent intent = new Intent(this, InformationActivity.class);
		intent.putExtra("FRAGMENT_NAME", "TADSettings");
		startActivity(intent);
	}

	@Override
	public void wifiLock() {
		// With the lock on, the PIN screen is shown in confirm mode with request code 3, and TAD
		// opens from onActivityResult on success; with the lock off, TAD opens at once.
		boolean isLocked = MRAPreferences.getTadLockStatus();
		if (isLocked) {
			TADLockScreenActivity.showPinEntry(this, TAD_LOCK_REQUEST_NORMAL,
					TADLockScreenActivity.PIN_ENTRY_TYPE_CONFIRM);
		} else {
			showTad();
		}

	}

	@Override
	public void showTADView() {
		// Opens TAD directly, without the lock-status check that wifiLock performs.
		showTad();
	}

	@Override
	public void onBackPressed() {
		// In setup or information mode, back only returns to normal mode and keeps the activity
		// open; in any other mode the default back handling runs.
		if (getApp().getCurrentModeForHomeScreen() == MRApplication.modeOfApplication.HOME_SCREEN_SET_UP_MODE
				|| getApp()
						.getCurrentModeForHomeScreen() == MRApplication.modeOfApplication.HOME_SCREEN_INFORMATION_MODE) {
			getApp()
					.setModeForHomeScreen(MRApplication.modeOfApplication.HOME_SCREEN_NORMAL_MODE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void showSettingsForControl() { 
		TLog.i(LOG, "showSettingsForCAC:Launching Class InformationActivity");
		Intent intent = new Intent(this, InformationActivity.class);
		intent.putExtra("FRAGMENT_NAME", "ControlSettings");
		startActivity(intent);

	}

	@Override
	protected void returnToAppHome() {
		TLog.i(LOG, "returnToAppHome");
	}

	@Override
	public void showReminderDetails(Bundle extra) {
		// Example: a reminder arrives while the flag is false, so its extras go into m_extra; a
		// later call with null extras after the flag turns true shows m_extra and then clears it.
		// A non-null extra with the flag set is shown directly and leaves m_extra untouched.
		if (EPGServerDeviceDiscoveryService.FLAG_EPG_DEVICE_AVAILABLE) {
			if (extra != null) {
				showDetails(extra);
			} else if(null != m_extra) {
				showDetails(m_extra);
				m_extra = null;
			} else
				TLog.w(LOG, "Error:Bundle Extra is null");
		} else {
			if (extra != null)
				m_extra = extra;
			else
				TLog.w(LOG, "Error:EPG Device Not Available and Bundle Extra is null");
		}
	}

	public void showDetails(Bundle extra) {
		// A missing epgId reads as null and takes the not-found branch below.
		String epgId = extra.getString("epgId");
		if(null != epgId) {
			// The previous selection is read before switching so that a change of device can be
			// reported.
			MRADevice prevDev = MRApplication.getEngine().getSelectedDevice();
			MRADevice dev = MRApplication.getEngine().getEPGDevice(epgId); 
			if(null != dev) {
				MRApplication.getEngine().setSelectedDevice(dev);
				if(null != prevDev) {
					// The toast appears only when another device was selected before; with no
					// earlier selection the switch is silent.
					if(!prevDev.equals(dev)) {
						Toast.makeText(this,
								R.string.device_selection_change, 
								Toast.LENGTH_LONG).show();
						TLog.w(LOG, "Device Selection is Changed");
					}
				}
				Intent intent = new Intent(getApplicationContext(), EPGViewForPhone.class);
				// All reminder extras, epgId included, are forwarded to the EPG view.
				intent.putExtras(extra);
				startActivity(intent);
			} else {
				Toast.makeText(this, 
						R.string.epg_device_not_found, 
						Toast.LENGTH_LONG).show();
				TLog.w(LOG, "No Device found with provided epgId");
			}
		} else {
			Toast.makeText(this, 
					R.string.epg_device_not_found,
					Toast.LENGTH_LONG).show();
			TLog.w(LOG, "epg Id provided is null");
		}
	}

}
