/*
 * Mirrors what the user types in an on-screen text box to the selected TV, and closes itself when
 * that device is missing or loses its virtual-remote capability. If the device supports the JSON
 * text-entry API, the whole text is sent once on Done through TVTextEntry. Otherwise each edit is
 * streamed key by key through a TextEntry sender: multitap for model names starting "2k9" or
 * "2k10", HID for the rest. That sender is built in onStart and stopped in onStop. onTextChanged
 * turns edits into back codes and characters, and onSelectionChanged turns cursor moves into
 * cursor codes; both share m_startindex as the cursor position the TV is assumed to hold.
 */
package philips.myremote.keyboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import philips.myremote.MRApplication;
import philips.myremote.base.BaseActivity;
import philips.myremote.json.TVTextEntry;
import philips.myremote.services.MRADevice;
import philips.myremote.services.ServiceCapability;
import philips.myremote.services.VirtualRemoteService;
import philips.myremote.textentry.SenderHID;
import philips.myremote.textentry.SenderMultitap;
import philips.myremote.textentry.TextEntry;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.TLog;
import philips.myremote.virtualremote.MultitapEditText;
import philips.oneremote.R;

public class TextEntryViewController extends BaseActivity implements
		View.OnTouchListener, View.OnKeyListener, TextWatcher,
		TextView.OnEditorActionListener, MultitapEditText.onSelectionChangeListener,
		Handler.Callback, TVTextEntry.TVTextEntryCallback {

	private static final String LOG = TextEntryViewController.class
			.getSimpleName();

	/**
	 * Registered with the message pump only between onResume and onPause; handleMessage reacts
	 * only to the capability-lost ID.
	 */
	private static final MessagePumpEngine.MessageID m_myMessages[] = {
		MessagePumpEngine.MessageID.DM_CAPABILITY_LOST_JS };
	
	private VirtualRemoteService m_service;
	private MultitapEditText m_textWidget = null;
	private TextEntry m_textEntryHandler;
	/**
	 * Text after the last edit, used to spot Delete on an empty box and saved for recreation; in
	 * JSON mode the watcher is not registered, so only processIntent changes it.
	 */
	private String m_prevText;
	/**
	 * True while the intent's initial text is being set, so onTextChanged does not stream that
	 * text to the TV.
	 */
	private boolean m_inital = false;
	/**
	 * Cursor position the TV side is assumed to be at, compared with the widget's selection end to
	 * work out how many cursor keys to send.
	 */
	private int m_startindex;
	private MRADevice m_selectedDevice;
	private Handler m_messageHandler;
	private boolean m_usejsonapi = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_messageHandler = new Handler(this);
		m_selectedDevice = MRApplication.getEngine().getSelectedDevice();
		// With no device nothing else is set up and m_textWidget stays null; onStart guards on
		// m_selectedDevice for this case.
		if(m_selectedDevice == null) {
			finish();
		} else {
			m_usejsonapi = m_selectedDevice.getJsonTextEntrySupport();
			setContentView(R.layout.textentry);
			m_prevText = new String();

			m_textWidget = (MultitapEditText) findViewById(R.id.text_entry);
			m_textWidget.setOnSelectionChangeListener(this);
			m_textWidget.setOnBackKeyListener(new MultitapEditText.BackKeyListener() {

				@Override
				public void onBackKey(int keycode, KeyEvent keyevent) {
					finish();
				}
			});
			// Edits are watched only in streaming mode.
			if (!m_usejsonapi)
				m_textWidget.addTextChangedListener(this);
			
			m_textWidget.setOnKeyListener(this);
			m_textWidget.setOnEditorActionListener(this);
			// Restoring text here happens before onStart creates the sender, so onTextChanged
			// streams nothing for it.
			if (savedInstanceState != null) {
				String storedText = savedInstanceState.getString("EditText");
				if (storedText != null) {
					m_textWidget.setText(storedText);
				}
			}
			TextView tv_friendlyName = (TextView) findViewById(R.id.device_name);
			if (tv_friendlyName != null)
				tv_friendlyName.setText(m_selectedDevice.getFriendlyName());

			processIntent(getIntent());
			TLog.i(LOG, "TextEntryViewController onCreate");
		}
	}

	private void processIntent(Intent intent) {
		// An intent without extras is ignored; a missing or false "philips.keyboard.state" closes
		// the screen, and true loads the initial string.
		if (intent.getExtras() != null) {
			boolean state = intent.getExtras().getBoolean(
					"philips.keyboard.state", false);
			if (!state) {
				finish();
			} else {
				if (isFinishing()) {
					TLog.i(LOG, "process intent recieved while finishing");
					Intent i = new Intent(this, TextEntryViewController.class);
					startActivity(i);
				}
				String initstring = intent.getExtras().getString(
						"philips.keyboard.initstring");
				// Set before setText so the resulting onTextChanged skips sending and moves
				// m_startindex to the text length, matching the cursor placed at the end.
				m_inital = true;
				m_textWidget.setText(initstring);
				m_textWidget.setSelection(initstring.length());
				m_prevText = initstring;
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		processIntent(intent);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A view tagged "back" drops the last character ("abc" becomes "ab"), "done" closes the
		// screen, any other tag is reported unhandled, and an untagged view counts as handled.
		boolean handled = true;
		if (v.getTag() != null) {
			if (v.getTag().equals("back")) {
				String str = m_textWidget.getText().toString();
				if (str.length() > 0) {
					str = str.substring(0, str.length() - 1);
					m_textWidget.setText(str);
				}
			} else if (v.getTag().equals("done")) {
				if (!isFinishing())
					finish();
			} else
				handled = false;
		}
		return handled;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean processed = true;

		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			// Enter sends the text as Done does, once per press.
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				onEditorAction((TextView) v, EditorInfo.IME_ACTION_DONE, event);
			hideSoftInput((TextView)v);
			if (!isFinishing())
				finish();
		} else {
			// Only the streaming sender needs a separate Delete.
			if (m_usejsonapi == false) {
				if (m_textEntryHandler != null
						&& keyCode == KeyEvent.KEYCODE_DEL
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					// Delete on an empty box produces no text change, so send it directly
					if (m_prevText != null && m_prevText.length()==0) {
							m_textEntryHandler.sendBackCode();
					}
				}
			}
			// Only the first Back press closes the screen; repeats and other keys go to the
			// activity's own key handling.
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {
				finish();
			} else {
				processed = super.onKeyUp(keyCode, event);
			}
		}

		return processed;
	}

	@Override
	public void afterTextChanged(Editable s) {
		m_prevText = s.toString();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Example: replacing "b" in "abc" with "xy" gives start=1, before=1, count=2, so one back
		// code is sent, then 'x' and 'y'. m_startindex is taken from the selection end first, so
		// the selection change that typing causes sends no extra cursor keys.
		if (m_textEntryHandler != null && !m_inital) {
			m_startindex = m_textWidget.getSelectionEnd();
			for (int i = 0; i < before; i++)
				m_textEntryHandler.sendBackCode();
			for (int i = start; i < start + count; i++)
				m_textEntryHandler.sendChar(s.toString().charAt(i));
		}
		if (m_inital) {
			m_inital = false;
			m_startindex = m_textWidget.length();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if(m_selectedDevice!=null) {
            String modelname = m_selectedDevice.getJSModelName();
            if (m_usejsonapi == false) {
                m_service = (VirtualRemoteService) m_selectedDevice.getService(ServiceCapability.VIRTUAL_REMOTE);
                // A multitap model gets a sender even when m_service is null; any other model
                // needs the service or the screen closes.
                if (modelname != null && (modelname.startsWith("2k9") || modelname.startsWith("2k10"))) {
                    m_textEntryHandler = new SenderMultitap(modelname, m_service, getApplicationContext());
                } else if (m_service != null) {
                    m_textEntryHandler = new SenderHID(m_service);
                } else {
                    TLog.w(LOG, "Virtual Remote Service is NULL");
                    finish();
                }
            }
        }
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The sender is stopped and dropped here and rebuilt on the next onStart, so no keys are
		// sent while stopped.
		if (m_textEntryHandler != null) {
			m_textEntryHandler.stopSender();
			m_textEntryHandler = null;
		}
		hideSoftInput(m_textWidget);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the last text seen by the watcher, not read from the widget.
		if (m_prevText != null)
			outState.putString("EditText", m_prevText);
	}
	
	@Override
	protected void onResume() {
		MessagePumpEngine.addAppMessageHandler(m_messageHandler, m_myMessages);
		
		MRADevice selectedDevice = MRApplication.getEngine().getSelectedDevice();
		// Closes only when a device is selected and lacks the virtual-remote capability; a null
		// device here does not close the screen.
		if(selectedDevice != null && selectedDevice.hasCapability(ServiceCapability.VIRTUAL_REMOTE)== false){
			TLog.i(LOG, "Removing ASK, since device went to offline when app was in background");
			finish();
		}
		
		super.onResume();
	}

	private void hideSoftInput(TextView editText) {
		if (editText != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (null != imm) {
				imm.hideSoftInputFromWindow(
						editText.getApplicationWindowToken(),
						0);
			}
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			// finish only schedules the close, so the text is still sent below.
			if (!isFinishing()) {
			    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(m_textWidget.getWindowToken(), 0);
				finish();
			}
			if(!m_usejsonapi){
				if (m_textEntryHandler != null) {
					// carriage return
					m_textEntryHandler.sendChar(13);
				}
			}else{
				// The whole current text goes in one asynchronous call, and its outcome reaches
				// onSuccess or onError, which only log.
				TVTextEntry textEntry = new TVTextEntry(m_selectedDevice, this);
				textEntry.setAsync(m_textWidget.getText().toString());		
			}
		} else if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			hideSoftInput(v);
		}
		
		// Returning false lets the default editor-action handling run as well.
		return false;
	}

	@Override
	public void onSelectionChanged(int start, int end) {
		// Example: m_startindex 5 and selection end 3 give diff 2, so two 61440 codes are sent; a
		// selection end of 7 gives diff -2, so two 61441 codes are sent.
		int diff = m_startindex - m_textWidget.getSelectionEnd();
		if (m_textEntryHandler != null) {
			// Send one cursor key per position the selection moved
			if (diff < 0) {
				diff *= (-1);
				for (int i = 0; i < diff; i++) {
					m_textEntryHandler
							.sendChar(61441);
				}
			} else if (diff > 0) {
				for (int i = 0; i < diff; i++) {
					m_textEntryHandler
							.sendChar(61440);
				}
			}
		}
		// Updated even with no sender, so the tracked position stays current in JSON mode.
		m_startindex = m_textWidget.getSelectionEnd();
	}

	@Override
	protected void onPause() {
		MessagePumpEngine
		.removeAppMessageHandler(m_messageHandler, m_myMessages);
		super.onPause();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Any other message is ignored; returning false reports the message as not consumed.
		MessagePumpEngine.MessageID msgID = MessagePumpEngine.MessageID.getID(msg.what);
		switch (msgID) {
		case DM_CAPABILITY_LOST_JS:
			TLog.i(LOG, "ASK : " + msgID);
			finish();
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public void onSuccess() {
		TLog.i(LOG, "Text entry successful");
	}

	@Override
	public void onError(int errorCode) {
		TLog.w(LOG, "Text entry failed "+errorCode);
	}

}
