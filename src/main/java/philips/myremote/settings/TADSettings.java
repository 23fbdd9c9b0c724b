/*
 * Settings screen fragment for the TAD lock and the video quality choice. The lock is a selectable
 * button, and its selected state stands for locked. Toggling it, or tapping the PIN text, launches
 * TADLockScreenActivity to set or confirm a PIN and records the pending request in m_requestType.
 * onActivityResult uses that request type and the result code to either undo the early toggle flip
 * or save the new lock status, and it always reloads the stored PIN afterwards. The quality
 * spinner saves the chosen label text and restores the selection by finding that text in the
 * resource array.
 */
package philips.myremote.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import philips.myremote.MRAPreferences;
import philips.myremote.base.BaseFragment;
import philips.myremote.tad.TADLockScreenActivity;
import philips.myremote.utils.TLog;
import philips.oneremote.R;

public class TADSettings extends BaseFragment implements View.OnClickListener {

	private static final String LOG = TADSettings.class.getSimpleName();
	/**
	 * A null value means no PIN is set. The empty initial value is replaced from preferences in
	 * onActivityCreated.
	 */
	private String m_oldPassword = "";
	/**
	 * This is passed as the request code, but onActivityResult ignores requestCode and branches on
	 * m_requestType instead.
	 */
	public static final int TAD_LOCK_REQUEST_FROM_SETTINGS = 2;
	// 1 = set/change pin request, 2 = toggle lock request
	private int m_requestType;
	private TextView m_enterPinText;
	private Button m_toggleTadLockButton;

	Spinner m_qualitySpinner;
	private List<String> m_videoQualityType = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		TLog.i(LOG, "TAD settings started");
		return inflater.inflate(R.layout.settings_tad, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		m_toggleTadLockButton = (Button) getView().findViewById(
				R.id.toggleButton);
		m_enterPinText = (TextView) findViewById(R.id.enter_pin);
		m_qualitySpinner = (Spinner) findViewById(R.id.videoquality_spinner);

		String[] m_qualityType = getResources().getStringArray(
				R.array.quality_array);
		m_videoQualityType = Arrays.asList(m_qualityType);

		m_qualitySpinner.setOnItemSelectedListener(qualityChanged);
		CustomSpinnerAdapter spinnerAdapter = new CustomSpinnerAdapter(
				getActivity(), m_videoQualityType);
		m_qualitySpinner.setAdapter(spinnerAdapter);

		m_toggleTadLockButton.setOnClickListener(this);
		m_enterPinText.setOnClickListener(this);

		m_oldPassword = MRAPreferences.getTadLockPassword();
		boolean isLocked = MRAPreferences.getTadLockStatus();
		// The button's selected state drives the lock display, so setToggleButtonState must follow
		// every change to it.
		m_toggleTadLockButton.setSelected(isLocked);
		setToggleButtonState();
		if (m_oldPassword == null) {
			m_enterPinText.setText(getString(R.string.enter_pin));
		} else {
			m_enterPinText.setText(getString(R.string.iPadMRA_change_pincode));
		}

		String videoQuality = MRAPreferences.getvideoRateMode();
		// The stored mode is a label string, so its position is found by matching; text that
		// matches no label gives index -1.
		int quality_index = m_videoQualityType.indexOf(videoQuality);
		m_qualitySpinner.setSelection(quality_index);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.toggleButton:
			handelToggleButtonClick();
			break;
		// The PIN text works only while the lock is on; when the lock is off, setToggleButtonState
		// greys the text and taps are ignored.
		case R.id.enter_pin:
			if (m_toggleTadLockButton.isSelected()) {
				handleChangePin();
			}
			break;
		default:
			break;
		}

	}

	private void handleChangePin() {
		m_requestType = TADLockScreenActivity.PIN_ENTRY_TYPE_SET;
		TADLockScreenActivity.showPinEntry(getActivity(),
				TAD_LOCK_REQUEST_FROM_SETTINGS,
				TADLockScreenActivity.PIN_ENTRY_TYPE_SET);
	}

	/**
	 * When on, the button shows its label on the left with left padding and the PIN text turns
	 * black; when off, the label sits on the right and the PIN text turns grey.
	 */
	private void setToggleButtonState() {
		if (m_toggleTadLockButton.isSelected()) {
			m_toggleTadLockButton.setText(getString(R.string.iPadMRA_on));
			m_toggleTadLockButton.setGravity(Gravity.LEFT
					| Gravity.CENTER_VERTICAL);
			m_toggleTadLockButton.setPadding(10, 0, 0, 0);
			m_enterPinText.setTextColor(Color.BLACK);
		} else {
			m_toggleTadLockButton.setText(getString(R.string.off));
			m_toggleTadLockButton.setGravity(Gravity.RIGHT
					| Gravity.CENTER_VERTICAL);
			m_toggleTadLockButton.setPadding(0, 0, 10, 0);
			m_enterPinText.setTextColor(Color.GRAY);
		}
	}

	private void handelToggleButtonClick() {
		// The toggle flips before the PIN screen opens. On RESULT_OK the result handler flips it
		// back. PASSWORD_ENTRY_SUCCESS keeps it and saves the status.
		m_toggleTadLockButton.setSelected(!m_toggleTadLockButton.isSelected());
		setToggleButtonState();
		// With no PIN stored, either toggle direction leads to setting a new PIN.
		if (m_oldPassword == null) {

			m_requestType = TADLockScreenActivity.PIN_ENTRY_TYPE_SET;
			TADLockScreenActivity.showPinEntry(getActivity(),
					TAD_LOCK_REQUEST_FROM_SETTINGS,
					TADLockScreenActivity.PIN_ENTRY_TYPE_SET);
		} else if (m_toggleTadLockButton.isSelected()) {
			// Turning the lock on while a PIN exists discards that PIN first, so the result
			// handler treats this as a first-time set because m_oldPassword is null.
			MRAPreferences.saveTadLockPassword(null);
			m_oldPassword = null;
			m_requestType = TADLockScreenActivity.PIN_ENTRY_TYPE_SET;
			TADLockScreenActivity.showPinEntry(getActivity(),
					TAD_LOCK_REQUEST_FROM_SETTINGS,
					TADLockScreenActivity.PIN_ENTRY_TYPE_SET);
		} else {
			// Turning the lock off requires the existing PIN to be confirmed.
			m_requestType = TADLockScreenActivity.PIN_ENTRY_TYPE_CONFIRM;
			TADLockScreenActivity.showPinEntry(getActivity(),
					TAD_LOCK_REQUEST_FROM_SETTINGS,
					TADLockScreenActivity.PIN_ENTRY_TYPE_CONFIRM);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case Activity.RESULT_OK:
			// A SET request with a stored PIN can come only from handleChangePin, which never
			// flipped the toggle, so that case is left unchanged.
			if ((m_requestType == TADLockScreenActivity.PIN_ENTRY_TYPE_CONFIRM)
					|| (m_requestType == TADLockScreenActivity.PIN_ENTRY_TYPE_SET && m_oldPassword == null)) {
				m_toggleTadLockButton.setSelected(!m_toggleTadLockButton
						.isSelected());
				setToggleButtonState();
			}
			break;
		// password changed
		case TADLockScreenActivity.PASSWORD_ENTRY_SUCCESS:
			// The lock status is persisted only here, after the PIN screen reports success.
			if (m_requestType == TADLockScreenActivity.PIN_ENTRY_TYPE_CONFIRM) {
				MRAPreferences
						.saveTadLockStatus(m_toggleTadLockButton.isSelected());
			}
			// For example, lock off with a PIN stored: a tap selects the button, clears the PIN
			// and requests SET, and on success this branch shows the change-PIN text and saves
			// true.
			if (m_requestType == TADLockScreenActivity.PIN_ENTRY_TYPE_SET
					&& m_oldPassword == null) {
				m_enterPinText
						.setText(getString(R.string.iPadMRA_change_pincode));
				MRAPreferences
						.saveTadLockStatus(m_toggleTadLockButton.isSelected());
			}
			break;
		}
		// This runs for every result code, so m_oldPassword matches whatever the PIN screen left
		// in preferences.
		m_oldPassword = MRAPreferences.getTadLockPassword();
	}

	/**
	 * Detaches listeners and drops view references before the base teardown. qualityChanged is not
	 * final so that it can be cleared here.
	 */
	@Override
	public void onDestroy() {
		m_toggleTadLockButton.setOnClickListener(null);
		m_toggleTadLockButton = null;

		m_enterPinText.setOnClickListener(null);
		m_enterPinText = null;

		m_qualitySpinner.setOnItemSelectedListener(null);
		qualityChanged = null;
		m_qualitySpinner.setAdapter(null);

		super.onDestroy();
	}

	/**
	 * Saves the selected label text, not its position, as the video rate mode.
	 */
	private AdapterView.OnItemSelectedListener qualityChanged = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int Pos,
				long id) {

			String text = (String) m_qualitySpinner.getSelectedItem();
			TLog.i(LOG, "Selected quality is:" + text);
			MRAPreferences.setvideoRateMode(text);

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	public class CustomSpinnerAdapter extends ArrayAdapter<String> {

		public CustomSpinnerAdapter(Context context,
				List<String> qualitytypemode) {
			super(context, android.R.layout.simple_spinner_item,
					qualitytypemode);
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {

			// Each row is inflated fresh and takes its label from the quality array by position,
			// so that array must match the list given to the constructor.
			View view = View.inflate(getContext(),
					android.R.layout.simple_list_item_checked, null);
			TextView text = (TextView) view.findViewById(android.R.id.text1);
			String[] m_qualityType = getResources().getStringArray(
					R.array.quality_array);
			text.setText(m_qualityType[position]);
			text.setTextColor(Color.BLACK);
			return view;
		}
	}

}
