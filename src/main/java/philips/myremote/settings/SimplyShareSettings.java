/*
 * Settings screen that lets the user switch a local media server on or off, rename it and pick a
 * slide show interval, keeping all three in the "lastUsed" shared preferences. onActivityCreated
 * binds the views and opens the preferences. onResume registers a handler for the server started
 * and stopped messages and restores the saved toggle and interval; onPause saves them and
 * unregisters the handler. Switching the toggle shows a wait dialog, asks ControlPointManager to
 * start or stop the server and saves at once, and handleMessage closes the dialog when the
 * matching message arrives. The rename dialog's buttons come back through the same onClick, which
 * writes the name to the preferences and passes it to the application engine.
 */
package philips.myremote.settings;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import philips.myremote.MRApplication;
import philips.myremote.base.BaseFragment;
import philips.myremote.simplyshare.ControlPointManager;
import philips.myremote.utils.DialogID;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.TLog;
import philips.oneremote.R;

public class SimplyShareSettings extends BaseFragment implements View.OnClickListener, TextWatcher, Handler.Callback,SeekBar.OnSeekBarChangeListener {
	private static final String LOG = SimplyShareSettings.class.getSimpleName();

	/**
	 * onResume registers and onPause removes the handler with this same array, so both calls
	 * always name the same message IDs.
	 */
	private static final MessagePumpEngine.MessageID[] m_myMessages = { MessagePumpEngine.MessageID.LOCAL_SERVER_STARTED, MessagePumpEngine.MessageID.LOCAL_SERVER_STOPPED };

	Button m_toggleButton;
	RelativeLayout m_changeLayout;
	SeekBar m_seekbar;
	TextView m_seekbarProgress;
	private TextView m_changeNameText;
	/**
	 * Set when a start or stop request opens the wait dialog. Each dismissDialog call checks it
	 * first, so a message that arrives with no dialog showing does not try to dismiss one.
	 */
	private boolean m_pleaseWaitDialogShown = false;
	private ProgressDialog pleaseWaitDialog = null;
	private Dialog m_dialog;
	//SharedPreferences to save the state of simplyShareMediaServer and also the name of the local server
	SharedPreferences simplyShareSettings;

	/**
	 * Created fresh in each onResume and set to null in onPause, so it exists only while the
	 * fragment is resumed.
	 */
	private Handler m_handler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.settings_simply_share, container, false);
	}

	@Override
	public void onPause() {
	        saveSimplyShareSettings();
		// A start or stop message that arrives while paused is not received, so the wait dialog
		// is closed here instead of being left up after resuming.
		if (m_pleaseWaitDialogShown) {
			m_pleaseWaitDialogShown = false;
			dismissDialog(DialogID.PLEASE_WAIT_DIALOG);
		}
		MessagePumpEngine.removeAppMessageHandler(m_handler, m_myMessages);
		m_handler = null;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Move the handler to the current active thread
		m_handler = new Handler(this);
		MessagePumpEngine.addAppMessageHandler(m_handler, m_myMessages);
		//Retrieve the previously saved state of local server from SharedPreferences
		 restoreSimplyShareSettings();
	}

	/**
	 * Runs from onResume, after onActivityCreated has opened the preferences. A missing toggle key
	 * counts as on, and a missing interval counts as 5 seconds, which becomes progress 2 because
	 * the bar starts at 3 seconds.
	 */
	private void restoreSimplyShareSettings() {
	      TLog.d(LOG, "restoring settings");
	      Boolean buttonStatus = simplyShareSettings.getBoolean("localServerState", true); 
	      if (buttonStatus != null){
	          m_toggleButton.setSelected(buttonStatus);
	          settingTextForToggleButton();
	      }
	      int intervalValue = simplyShareSettings.getInt("SLIDE_SHOW_INTERVAL", 5);
	      TLog.d(LOG, "Value Retreived from Shared Preferences :" +intervalValue);
	      // Stored seconds minus 3 gives the bar position; for example, a saved 10 becomes
	      // progress 7.
	      m_seekbar.setProgress(intervalValue - 3);
	}

	/**
	 * Stores the interval in seconds, not the raw bar position. commit blocks until the write has
	 * finished.
	 */
	private void saveSimplyShareSettings() {
		TLog.d(LOG, "saving settings");
	    SharedPreferences.Editor editor = simplyShareSettings.edit();
	    editor.putBoolean("localServerState", m_toggleButton.isSelected());
	    editor.putInt("SLIDE_SHOW_INTERVAL", getCurrentProgressValue());
	    editor.commit();
	}
	
	/**
	 * Converts the bar position to seconds: progress 0 gives 3 and progress 22 gives 25.
	 */
	private int getCurrentProgressValue(){
		// The seek bar maps to slide show intervals from 3 to 25 seconds
		return m_seekbar.getProgress() + 3;  
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);


		m_toggleButton = (Button) getView().findViewById(R.id.toggleButton);
		m_changeLayout = (RelativeLayout) findViewById(R.id.change_name_layout);
		m_changeNameText = (TextView) findViewById(R.id.change_name_text);
		m_toggleButton.setOnClickListener(this);
		m_changeLayout.setOnClickListener(this);

		// Shows the toggle as on until onResume applies the stored state.
		m_toggleButton.setSelected(true);
		// Must be assigned here, before onResume calls restoreSimplyShareSettings, which reads it.
		simplyShareSettings = getSharedPreferences("lastUsed", Context.MODE_PRIVATE);
	      Boolean serverStarted  =  simplyShareSettings.getBoolean("localServerState", true);
	      // The rename row is clickable and black only while the server is stored as on, with a
	      // missing key counting as on. onClick keeps the row in step when the toggle changes.
	      if(serverStarted != null && serverStarted) {
                m_changeLayout.setClickable(true);
                m_changeNameText.setTextColor(Color.BLACK);
	      } else {
	        m_changeLayout.setClickable(false);
                m_changeNameText.setTextColor(Color.GRAY);
	      }

		m_seekbar = (SeekBar)findViewById(R.id.settings_seekbar);
		m_seekbarProgress = (TextView)findViewById(R.id.progress_text);
		m_seekbar.setOnSeekBarChangeListener(this);
		// The seek bar maps to slide show intervals from 3 to 25 seconds
		int sildeInterval = 22; 
		// With a maximum of 22 the bar has 23 positions, one for each whole second from 3 to 25.
		m_seekbar.setMax(sildeInterval);
	}

	/**
	 * Opens the wait dialog before requesting the start, so the LOCAL_SERVER_STARTED message
	 * handled in handleMessage has a dialog to close. The toggle and the stored state change at
	 * once, without waiting for that message.
	 */
	public void startSimplyShareServer() {
		m_pleaseWaitDialogShown = true;
		showDialog(DialogID.PLEASE_WAIT_DIALOG);
		ControlPointManager.getInstance().startMediaServer();
		m_toggleButton.setSelected(true);
		settingTextForToggleButton();
		saveSimplyShareSettings();

	}

	/**
	 * Works like startSimplyShareServer but stops the server. The wait dialog closes on
	 * LOCAL_SERVER_STOPPED in handleMessage or in onPause.
	 */
	public void stopSimplyShareServer() {
		m_pleaseWaitDialogShown = true;
		showDialog(DialogID.PLEASE_WAIT_DIALOG);
		ControlPointManager.getInstance().stopMediaServer();
		m_toggleButton.setSelected(false);
		settingTextForToggleButton();
		saveSimplyShareSettings();

	}

	@Override
	public void onClick(View v) {
		// Once the fragment is detached from its activity the click does nothing, because the
		// dialog calls below need the activity.
		Activity currentActitvity = getActivity();
		if (currentActitvity != null) {
			if (v == m_toggleButton) {
				// The state is read before it changes: a selected toggle means the server is on,
				// so it is stopped and the rename row is disabled.
				if (m_toggleButton.isSelected()) {
				       m_changeLayout.setClickable(false);
	                   m_changeNameText.setTextColor(Color.GRAY);
					stopSimplyShareServer();
				} else {
				        m_changeLayout.setClickable(true);
				        m_changeNameText.setTextColor(Color.BLACK);
					startSimplyShareServer();
				}
			} else if (v == m_changeLayout) {
				showDialog(DialogID.CHANGE_LOCAL_SERVER_NAMES);
			} else if (v.getTag().equals("SET") || v.getTag().equals("DEFAULT")) {
				// The text field is found from the button's grandparent, so the button must sit
				// two levels below the group that holds renametext.
				ViewGroup viewgroup = (ViewGroup) v.getParent().getParent();
				EditText edittext = (EditText) viewgroup.findViewById(R.id.renametext);
				if (v.getTag().equals("DEFAULT")) {
					String devicedefaultmodel = getResources().getString(R.string.local_server_name);
					edittext.setText(devicedefaultmodel);
				}
				String devicename = edittext.getText().toString();
				SharedPreferences.Editor editor = simplyShareSettings.edit();
				// SET stores the typed name. DEFAULT drops the key, so getLocalServerName later
				// falls back to its own default text. In both cases the engine is given the value
				// in the text field.
				if (v.getTag().equals("SET")) {
					editor.putString("localServerName", devicename);
				} else {
					editor.remove("localServerName");
				}
				editor.commit();
				// The dialog is removed, not dismissed, so the next showDialog rebuilds it with
				// the current stored name.
				currentActitvity.removeDialog(DialogID.CHANGE_LOCAL_SERVER_NAMES);
				MRApplication.getEngine().changeLocalServerNames(devicename);
			} else if (v.getTag().equals("CANCEL")) {
				currentActitvity.removeDialog(DialogID.CHANGE_LOCAL_SERVER_NAMES);
			}
		}

	}

	/**
	 * Called after each toggle change so the label and padding follow the selected state: 50
	 * pixels of right padding when on, 50 pixels of left padding when off.
	 */
	public void settingTextForToggleButton() {
		if (m_toggleButton.isSelected()) {
			m_toggleButton.setText(R.string.iPadMRA_on);
			m_toggleButton.setPadding(0, 0, 50, 0);
		} else {
			m_toggleButton.setText(R.string.off);
			m_toggleButton.setPadding(50, 0, 0, 0);
		}
	}
	
	@Override
	public Dialog onCreateDialog(int notificationcode) {
		Activity currentActitvity = getActivity();
		if (currentActitvity != null && !currentActitvity.isFinishing()) {
			if (notificationcode == DialogID.CHANGE_LOCAL_SERVER_NAMES) {
				m_dialog = new Dialog(currentActitvity);
				m_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				m_dialog.setContentView(R.layout.rename);
				TextView renametitle = (TextView) m_dialog.findViewById(R.id.rename_title);
				renametitle.setText(getString(R.string.enter_name_for));
				Button setbutton = (Button) m_dialog.findViewById(R.id.setbutton);
				setbutton.setOnClickListener(this);
				// Stays hidden until afterTextChanged sees non-empty text.
				setbutton.setVisibility(View.GONE);
				Button cancelbutton = (Button) m_dialog.findViewById(R.id.cancelbutton);
				cancelbutton.setOnClickListener(this);
				Button defaultbutton = (Button) m_dialog.findViewById(R.id.defaultbutton);
				defaultbutton.setOnClickListener(this);
				EditText edittext = (EditText) m_dialog.findViewById(R.id.renametext);
				String devciename = getLocalServerName();
				edittext.setText(devciename);
				// The listener is added after setText, so the pre-filled name does not reveal the
				// set button; only an edit by the user does.
				edittext.addTextChangedListener(this);
				return m_dialog;
			} else if ((notificationcode == DialogID.PLEASE_WAIT_DIALOG)) {
				pleaseWaitDialog = new ProgressDialog(currentActitvity);
				// Back can close the wait dialog, but a touch outside it cannot.
				pleaseWaitDialog.setCancelable(true);
				pleaseWaitDialog.setCanceledOnTouchOutside(false);
				pleaseWaitDialog.setMessage(this.getApp().getResources().getString(R.string.please_wait));
				return pleaseWaitDialog;
			}
		}
		return super.onCreateDialog(notificationcode);
	}

	/**
	 * Opens the same preferences as onActivityCreated and falls back to the fixed text when no
	 * name was stored or DEFAULT removed it.
	 */
	private String getLocalServerName() {
		simplyShareSettings = getSharedPreferences("lastUsed", Context.MODE_PRIVATE);
		final String devicemodel = "Android Device";
		return simplyShareSettings.getString("localServerName", devicemodel);
	}
	
	@Override
	public void afterTextChanged(Editable string) {
		// Looks up the button in m_dialog, the rename dialog last built by onCreateDialog. An
		// empty field hides the set button, so an empty name cannot be stored through SET.
		Button setbutton = (Button) m_dialog.findViewById(R.id.setbutton);
		if (string.length() > 0) {
			setbutton.setVisibility(View.VISIBLE);
		} else {
			setbutton.setVisibility(View.GONE);
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public boolean handleMessage(Message msg) {

		// msg.what carries the MessageID code, which is mapped back to the enum here.
		MessagePumpEngine.MessageID id = MessagePumpEngine.MessageID.getID(msg.what);
		switch (id) {
		case LOCAL_SERVER_STARTED:
			if (m_pleaseWaitDialogShown) {
				m_pleaseWaitDialogShown = false;
				dismissDialog(DialogID.PLEASE_WAIT_DIALOG);
			}
			break;
		case LOCAL_SERVER_STOPPED:
			if (m_pleaseWaitDialogShown) {
				m_pleaseWaitDialogShown = false;
				dismissDialog(DialogID.PLEASE_WAIT_DIALOG);
			}
			break;
		default:
			break;
		}

		// Returning false lets the Handler's own handleMessage run afterwards, which does nothing
		// for a plain Handler.
		return false;
	}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// fromUser is not checked, so a progress change made by restoreSimplyShareSettings also
		// refreshes the label.
		setProgressText(progress);
	}

	@Override
	public void onDestroy() {
		// Clears the listeners that point back at this fragment and drops the view fields.
		m_toggleButton.setOnClickListener(null);
		m_changeLayout.setOnClickListener(null);
		m_seekbar.setOnSeekBarChangeListener(null);
		
		m_seekbar = null;
		m_changeLayout = null;
		m_toggleButton = null;
		
		super.onDestroy();
	}

	private void setProgressText(int progress) {
		// Uses the same offset of 3 as getCurrentProgressValue, so progress 2 shows "5 secs".
		String progressText = String.valueOf(progress+3) + " secs";
	    m_seekbarProgress.setText(progressText);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	
}
