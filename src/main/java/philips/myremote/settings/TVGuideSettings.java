/*
 * Provides the TV guide settings screen: a guide-language spinner, a reminder-time spinner and an
 * on/off toggle that subscribes or unsubscribes the device for reminders on a server. The language
 * is kept as a code in the "lastUsed" preferences; when no code is saved, the language is
 * requested from the selected device and applied in onLanguageReceived. The toggle state is
 * restored on resume, and the toggle state, reminder time and language code are saved on pause.
 * Server calls run in two AsyncTask classes that share the please-wait dialog and show a failure
 * toast; on failure the reminder-time task restores the previous time.
 */
package philips.myremote.settings;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import philips.myremote.MRAPreferences;
import philips.myremote.MRApplication;
import philips.myremote.base.BaseFragment;
import philips.myremote.epg.EPGUtils;
import philips.myremote.json.TVLanguage;
import philips.myremote.utils.DialogID;
import philips.myremote.utils.TLog;
import philips.oneremote.GCMIntentService;
import philips.oneremote.R;

public class TVGuideSettings extends BaseFragment implements View.OnClickListener, TVLanguage.TVLanguageCallback {

	/**
	 * Lookups compare m_name with entries of the languages_array resource, so each name must match
	 * that resource's text exactly; a spinner entry with no matching name yields a null code.
	 */
	private static final LanguageMap[] LANGUAGE_MAPS = new LanguageMap[] {
			new LanguageMap("Dutch", "nld-NLD"),
			new LanguageMap("German", "deu-DEU"),
			new LanguageMap("French", "fra-FRA"),
			new LanguageMap("Italian", "ita-ITA"),
			new LanguageMap("Spanish", "spa-ESP"),
			new LanguageMap("Russian", "rus-RUS"),
			new LanguageMap("English", "eng-GBR"),
	};
	private static final String LOG = TVGuideSettings.class.getSimpleName();
	Button m_toggleButton;
	Spinner m_languageSpinner;
	Spinner m_remindertimeSpinner;
	View progressView;
	private List<String> m_remindertime = null;
	private List<String> m_languagesNuance = null;
	private String m_currentLanguageCode = null;
	private int m_currentReminderTime;
	/**
	 * Holds the time selected before the latest change, so a failed subscribe in
	 * SubscribeReminderTime can roll the spinner back to it.
	 */
	private int m_lastReminderTime;
	SharedPreferences tvGuideSettings;
	private ProgressDialog pleaseWaitDialog = null;
	/**
	 * Spinner position used when a language name is not found in LANGUAGE_MAPS; it indexes the
	 * languages_array list, not LANGUAGE_MAPS.
	 */
	final int DEFAULT_LANGUAGE = 6;


	private AdapterView.OnItemSelectedListener languageChanged = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int Pos,
				long id) {
			// The name is read from the spinner itself rather than from Pos.
			String selectedLanguage = (String) m_languageSpinner.getSelectedItem();
			TLog.i(LOG, "Selected language is:" + selectedLanguage);
			if (selectedLanguage != null) {
				m_currentLanguageCode = getLanguageCode(selectedLanguage);
				TLog.i(LOG, "Selected language code is:" + m_currentLanguageCode);
			}
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};
	private final AdapterView.OnItemSelectedListener timeChanged = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, final View v, final int Pos,
				long id) {
			// The old value is kept before overwriting. The first callback after
			// onActivityCreated's setSelection carries the stored time, which already equals
			// m_currentReminderTime, so no request is sent.
			m_lastReminderTime = m_currentReminderTime;
			final String selected_time = (String) m_remindertimeSpinner.getSelectedItem();
			// Entries of reminder_time_array must be plain integers or parseInt throws.
			m_currentReminderTime = Integer.parseInt(selected_time);
	       	// The server is only updated when reminders are on and the value actually changed;
	       	// e.g. 5 to 10 posts the subscribe URL built with "10".
	       	if(m_toggleButton.isSelected() && m_lastReminderTime != m_currentReminderTime){
				final String url = EPGUtils.getSubscribeURL(selected_time);
		   		new SubscribeReminderTime().execute(url);
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	public TVGuideSettings() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings_tv_guide, container, false);
		m_toggleButton = (Button) view.findViewById(R.id.toggleButton);
		m_languageSpinner = (Spinner) view.findViewById(R.id.language_spinner);
		m_remindertimeSpinner = (Spinner) view.findViewById(R.id.reminder_time_setting);
		return view;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		String[] nuancelang = getResources().getStringArray(
				R.array.languages_array);
		m_languagesNuance = Arrays.asList(nuancelang);

		m_languageSpinner.setOnItemSelectedListener(languageChanged);

		CustomSpinnerAdapter spinnerAdapter = new CustomSpinnerAdapter(
				getActivity(), m_languagesNuance);
		m_languageSpinner.setAdapter(spinnerAdapter);
		m_toggleButton.setOnClickListener(this);

		// Only an initial state: onResume replaces it with the stored notification status.
		m_toggleButton.setSelected(true); // by default its on.

		tvGuideSettings = getSharedPreferences("lastUsed", Context.MODE_PRIVATE);
		String languageStatus = tvGuideSettings.getString("TV_GUIDE_LANGUAGE_CODE", "");
		TLog.d(LOG, "language selected is:" + languageStatus);
		// An empty string means no code was saved, so the device is asked and the spinner is set
		// later in onLanguageReceived.
		if(languageStatus.equals("")){
			TVLanguage tvLang = new TVLanguage(MRApplication.getEngine().getSelectedDevice(), this);
			tvLang.getAsync();
		}else{
			String selectedLanguage = getLanguageName(languageStatus);
			if (selectedLanguage != null) {
				int lang_index = DEFAULT_LANGUAGE;
				int count = LANGUAGE_MAPS.length;
				// The loop only checks that the name is known; the position comes from the spinner
				// list, and if the name is known but absent from languages_array, indexOf gives
				// -1.
				for (int i = 0; i < count; i++) {
					if (LANGUAGE_MAPS[i].m_name.equals(selectedLanguage)) {
						lang_index = m_languagesNuance.indexOf(selectedLanguage);
						break;
					}
				}
				m_languageSpinner.setSelection(lang_index);
			}

		}

		String[] m_time = getResources().getStringArray(R.array.reminder_time_array);
		m_remindertime = Arrays.asList(m_time);

		m_remindertimeSpinner.setOnItemSelectedListener(timeChanged);

		CustomAdapter reminderspinnerAdapter = new CustomAdapter(getActivity(), m_remindertime);
		m_remindertimeSpinner.setAdapter(reminderspinnerAdapter);
		m_currentReminderTime = MRAPreferences.getReminderTime();
		String selected = Integer.toString(m_currentReminderTime);
		// The stored int is turned back into text to find its spinner position; a value missing
		// from reminder_time_array gives -1.
		int time_index = m_remindertime.indexOf(selected);

		m_remindertimeSpinner.setSelection(time_index);

	}

	@Override
		public void onResume() {
		super.onResume();
		restoreTVGuideSettings();
	}

	@Override
		public void onPause() {
		// Settings are written before the superclass pause runs.
		saveTVGuideSettings();
		super.onPause();
	}
	/**
	 * Scans the table from the end and returns null when no name matches exactly.
	 */
	private String getLanguageCode(String lang) {
		String ret = null;
		int count = LANGUAGE_MAPS.length;
		while (count > 0) {
			count--;
			if (LANGUAGE_MAPS[count].m_name.equals(lang)) {
				ret = LANGUAGE_MAPS[count].m_code;
				break;
			}
		}
		return ret;
	}

	private String getLanguageName(String lang) {
		String ret = null;
		int count = LANGUAGE_MAPS.length;
		while (count > 0) {
			count--;
			if (LANGUAGE_MAPS[count].m_code.equals(lang)) {
				ret = LANGUAGE_MAPS[count].m_name;
				break;
			}
		}
		return ret;
	}
	/**
	 * Drop-down rows use the checked list layout with black text and take their label from
	 * languages_array by position, so the adapter's list must be that same array in the same
	 * order.
	 */
	public class CustomSpinnerAdapter extends ArrayAdapter<String> {


		public CustomSpinnerAdapter(Context context, List<String> languagesNuance) {
			super(context, android.R.layout.simple_spinner_item, languagesNuance);
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = View.inflate(getContext(), android.R.layout.simple_list_item_checked, null);
			}
			TextView text = (TextView) view.findViewById(android.R.id.text1);
			String[] nuancelang = getResources().getStringArray(
					R.array.languages_array);
			text.setText(nuancelang[position]);
			text.setTextColor(Color.BLACK);
			return view;
		}
	}
	
	private static class LanguageMap {
		String m_name;
		String m_code;
		LanguageMap(String name, String code) {
			m_name = name;
			m_code = code;
		}
	}

	/**
	 * Unlike CustomSpinnerAdapter, a new row is inflated on every call and convertView is ignored;
	 * labels come from reminder_time_array by position.
	 */
	public class CustomAdapter extends ArrayAdapter<String> {


		public CustomAdapter(Context context, List<String> reminderTime) {
			super(context, android.R.layout.simple_spinner_item, reminderTime);
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			View view = View.inflate(getContext(), android.R.layout.simple_list_item_checked, null);
			TextView text = (TextView) view.findViewById(android.R.id.text1);

			String[] time = getResources().getStringArray(R.array.reminder_time_array);
			text.setText(time[position]);
			text.setTextColor(Color.BLACK);
			return view;
		}
	}


	/**
	 * Only the toggle is restored here; language and reminder time are set up in
	 * onActivityCreated.
	 */
	private void restoreTVGuideSettings(){
		TLog.d(LOG, "restoring settings");
		boolean buttonStatus  = MRAPreferences.getReminderNotificationStatus();
		m_toggleButton.setSelected(buttonStatus);
	settingTextForToggleButton();
	}

	private void saveTVGuideSettings(){
		TLog.d(LOG, "saving settings");
		MRAPreferences.setReminderNotificationStatus(m_toggleButton.isSelected());
		MRAPreferences.setReminderTime(m_currentReminderTime);

		// The language code goes to the separate "lastUsed" file; commit writes synchronously.
		SharedPreferences.Editor editor = tvGuideSettings.edit();
	    editor.putString("TV_GUIDE_LANGUAGE_CODE", m_currentLanguageCode);
	    editor.commit();
	}
	@Override
	public void onClick(View view){
		if (view == m_toggleButton ){
			final String url;
			// A click does not flip the toggle: the request is the opposite of the current state,
			// and the state only changes in SetReminder.onPostExecute after the server reports
			// success.
			if(m_toggleButton.isSelected()){
					url = EPGUtils.getUnsubscribeURL();
			}else{
				String reminderTime = Integer.toString(m_currentReminderTime);
				url = EPGUtils.getSubscribeURL(reminderTime);
			}
		new SetReminder().execute(url);
		}
	}

	public void settingTextForToggleButton(){
		// The padding moves the label to the left when on and to the right when off.
		if(m_toggleButton.isSelected()){
			m_toggleButton.setText(R.string.iPadMRA_on);
			m_toggleButton.setPadding(0, 0, 50, 0);
		}else{
			m_toggleButton.setText(R.string.off);
			m_toggleButton.setPadding(50, 0, 0, 0);
		}
	}
	
	
	private class SetReminder extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			// PLEASE_WAIT_DIALOG is the wait dialog made in onCreateDialog. Both tasks show and dismiss
			// it.
			showDialog(DialogID.PLEASE_WAIT_DIALOG);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean status = false;
			// A device not yet known to the server is first registered with its GCM id. Without
			// an id, or when that fails, status stays false and the failure toast is shown.
			if (!GCMRegistrar.isRegisteredOnServer(getApplicationContext())) {
				String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
				if(!"".equals(regId)){
					GCMIntentService.register(getApplicationContext(),regId);
				}else {
					TLog.i(LOG, "GCM registration is still not complete");
				}
			}
			// Checked again because the registration above may just have succeeded; the request is
			// only posted once the device is known to the server.
			if (GCMRegistrar.isRegisteredOnServer(getApplicationContext())) {
				String url = params[0];
				try {
					// An IOException leaves status false, which leads to the failure toast.
					status=EPGUtils.postToServer(url);
				} catch (IOException e) {
					TLog.d(LOG, "Exception in Async Task"+e.getMessage());
				}
			}
			return status;
		}


		@Override
		protected void onPostExecute(Boolean status) {
			dismissDialog(DialogID.PLEASE_WAIT_DIALOG);
			// onDestroy clears m_toggleButton, so a task that finishes after the fragment is
			// destroyed stops here.
			if (m_toggleButton == null) {
				return;
			}
			if (status) {
				// The toggle still shows the state from before the click, so selected here means
				// the unsubscribe request succeeded.
				if (m_toggleButton.isSelected()) {
					TLog.d("GCM", "From Server:Device Unsubscribed Succesfully");
				} else {
					TLog.d("GCM", "From Server:Device Subscribed Succesfully");
				}
				m_toggleButton.setSelected(!m_toggleButton.isSelected());
				settingTextForToggleButton();
			} else {
				Toast.makeText(getActivity(), R.string.local_server_error_start_failed,
						Toast.LENGTH_LONG).show();
			}
		}
	}


	@Override
	public void onLanguageReceived(String language) {
		TLog.i(LOG, "Language from NetTV server:" + language);
		final String lang = language;
		final int count = LANGUAGE_MAPS.length;
		// The spinner update runs as a Runnable on m_messageHandler instead of inside the
		// callback. The device's language is compared with display names, not codes.
		m_messageHandler.post(new Runnable() {
			public void run() {
				int lang_index = DEFAULT_LANGUAGE;
				for (int i = 0; i < count; i++) {
					if (LANGUAGE_MAPS[i].m_name.equals(lang)) {
						lang_index = m_languagesNuance.indexOf(lang);
						break;
					}
				}
				m_languageSpinner.setSelection(lang_index);
			}
		});
	}



	@Override
	public Dialog onCreateDialog(int id) {
		if (id == DialogID.PLEASE_WAIT_DIALOG) {
			Activity currentActivity = getActivity();
			// The dialog is only built for a live activity; otherwise the superclass decides what
			// is returned.
			if ((currentActivity != null) && !currentActivity.isFinishing()){
				pleaseWaitDialog = new ProgressDialog(currentActivity);
				pleaseWaitDialog.setCancelable(true);
				pleaseWaitDialog.setCanceledOnTouchOutside(false);
				pleaseWaitDialog.setMessage(getApp().getResources().getString(R.string.please_wait));
				return pleaseWaitDialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public void onDestroy() {
		// SetReminder.onPostExecute relies on this null to skip UI work after destruction.
		m_toggleButton.setOnClickListener(null);
		m_toggleButton = null;
		m_languageSpinner.setOnItemSelectedListener(null);
		m_languageSpinner.setAdapter(null);
		languageChanged = null;
		m_remindertimeSpinner.setOnItemSelectedListener(null);
		m_remindertimeSpinner.setAdapter(null);
		super.onDestroy();
	}


	/**
	 * Unlike SetReminder, this task posts directly without checking GCM registration, and it does
	 * not touch the toggle.
	 */
	private class SubscribeReminderTime  extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			showDialog(DialogID.PLEASE_WAIT_DIALOG);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean status = false;
			String url = params[0];
			try {
				status=EPGUtils.postToServer(url);
			} catch (IOException e) {
				TLog.d(LOG, "Exception in Async Task"+e.getMessage());
			}
			return status;
		}



		@Override
		protected void onPostExecute(Boolean status) {
			dismissDialog(DialogID.PLEASE_WAIT_DIALOG);
			if (status) {
				TLog.d("GCM", "From Server: Device Subscribed Succesfully");
			} else {
				Toast.makeText(getActivity(), R.string.local_server_error_start_failed,
						Toast.LENGTH_LONG).show();
			// Rollback example: the time goes from 5 to 10 and the post fails, so
			// m_currentReminderTime is set back to 5 before the spinner is moved. The resulting
			// listener callback then sees 5 equal to 5 and sends no new request, which prevents a
			// repeat loop.
			String selected = Integer.toString(m_lastReminderTime);
			int time_index = m_remindertime.indexOf(selected);
			m_currentReminderTime = m_lastReminderTime;
			m_remindertimeSpinner.setSelection(time_index, true);
			
			}
		}
	}
}
