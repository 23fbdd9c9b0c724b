/*
 * Base activity for the app's screens. While resumed, it listens on the app message pump for
 * network and local-server messages and turns them into dialogs, toasts, follow-up messages or a
 * return to the app home. Back presses, touch events and dialog creation go first to the fragment
 * whose id is defaultFragmentId; the activity handles them itself when no such fragment is found.
 * Finishing with RESULT_APP_HOME unwinds the stack, because each parent sees that result in
 * onActivityResult and finishes too. Helpers set transition animations, open the information
 * screen and start the virtual remote for the selected device.
 */
package philips.myremote.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import philips.myremote.MRApplication;
import philips.myremote.apphome.InformationViewControllerWrapper;
import philips.myremote.services.MRADevice;
import philips.myremote.services.MRAEngine;
import philips.myremote.services.ServiceCapability;
import philips.myremote.utils.DialogID;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.TLog;
import philips.myremote.virtualremote.VirtualRemoteActivity;
import philips.oneremote.R;

public class BaseViewController extends BaseFragmentActivity implements
		Handler.Callback, TextView.OnEditorActionListener {
	private static final String LOG = BaseViewController.class.getSimpleName();
	/**
	 * Created in onCreate with this activity as its callback, so pump messages arrive in
	 * handleMessage. The same instance is passed to both add and remove, so unregistering matches
	 * the registration.
	 */
	protected Handler m_messageHandler;
	protected SharedPreferences m_sharedSettings = null;
	/**
	 * Set in onStop when the whole app has left the foreground, and read in onResume to recheck
	 * WiFi after the app returns.
	 */
	private boolean wasInBackground = false;
	// Return result codes used by sub activities (activities called via
	// startActivityForResult)
		public static final int RESULT_APP_HOME = 1;
		public static final int RESULT_LOST_RENDERER = 2;
		public static final int RESULT_LOST_SOURCE = 3;
		
		/**
		 * Request code used by OnControlPressed when starting the virtual remote.
		 */
		public static final int CONTROL_REQUEST_CODE = 4;
		public static final int TOOLTIP_REQUEST_CODE = 5;
		
		/**
		 * Message ids this activity subscribes to while resumed. NM_WIFI_ENABLED has no case in
		 * handleMessage and falls to the default branch, which returns false.
		 */
		private static final MessagePumpEngine.MessageID[] m_myMessages = {
		MessagePumpEngine.MessageID.NM_NETWORK_CHANGED,
		MessagePumpEngine.MessageID.NM_WIFI_DISABLED,
		MessagePumpEngine.MessageID.NO_EPG_DEVICE,
		MessagePumpEngine.MessageID.NM_WIFI_ENABLED,
		MessagePumpEngine.MessageID.NM_MOBILE_ENABLED,
		MessagePumpEngine.MessageID.LOCAL_SERVER_ERR_START_FAILED,
		MessagePumpEngine.MessageID.LOCAL_SERVER_ERR_SD_CARD_ERROR,
		MessagePumpEngine.MessageID.LOCAL_SERVER_ERR_WIFI_ERROR,
		MessagePumpEngine.MessageID.LOCAL_SERVER_ERR_START_CANCELED,
		MessagePumpEngine.MessageID.LOCAL_SERVER_ERR_UNKNOWN,
		};

		/**
		 * Static switch for the constructor and finalize bookkeeping. When false, neither touches
		 * activeViewControllers.
		 */
		private static boolean LOG_LIFECYCLE = false;
		private static List<String> activeViewControllers = new ArrayList<String>();
		public static final String EXTRA_CURRENT_DEVICE_ID = "philips.myremote.device.id";
		
		/**
		 * With LOG_LIFECYCLE on, each instance adds a key made of its simple class name plus
		 * hashCode to a list shared by all instances, then logs the list. finalize removes the
		 * same key, so the list holds instances not yet finalized.
		 */
		public BaseViewController() {
			if(LOG_LIFECYCLE) {
				activeViewControllers.add(getClass().getSimpleName() + hashCode());
				
	 			TLog.e(LOG, "activeViewControllersCount++ = " + activeViewControllers.size());

				for (String key : activeViewControllers) {
	 				TLog.e(LOG, "activeViewControllersCount++ = " + key );
				}
			}
		}
		
		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			
			if(LOG_LIFECYCLE) {
				activeViewControllers.remove(getClass().getSimpleName() + hashCode());	
				TLog.e(LOG, "activeViewControllersCount-- = " + activeViewControllers.size());
				
				for (String key : activeViewControllers) {
					TLog.e(LOG, "activeViewControllersCount-- = " + key );
					}
			}
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// Create our message pump handler to listen for app messages
			m_messageHandler = new Handler(this);
			// Private preferences file "lastUsed", opened here for subclasses. This class never
			// reads it.
			m_sharedSettings = getSharedPreferences("lastUsed",
					MODE_PRIVATE);
		}

		@Override
		protected void onResume() {
			super.onResume();
			
			// Register with the message pump for system and app messages
			MessagePumpEngine.addAppMessageHandler(m_messageHandler,
					m_myMessages);

			// The pump handler is unregistered in onPause, so a WiFi loss while in the background
			// goes unseen. The handler is registered just above, so this replayed NM_WIFI_DISABLED
			// reaches this activity's own handleMessage. The flag is cleared only on this branch;
			// onStop recomputes it on every stop.
			if (wasInBackground && !MRApplication.getEngine().isWifiEnabled()) {
				wasInBackground = false;
				MessagePumpEngine
						.sendAppMessage(MessagePumpEngine.MessageID.NM_WIFI_DISABLED);
			}
		}

		@Override
		protected void onPause() {
			// Pairs with the registration in onResume, so a paused activity receives no pump
			// messages.
			super.onPause();
			// Unregister our handlers when we are not "active"
			MessagePumpEngine.removeAppMessageHandler(m_messageHandler,
					m_myMessages);
		}

		public MRApplication getApp() {
			return (MRApplication) getApplication();
		}

		@Override
		protected void onStop() {
			// The flag becomes true only when the whole app has left the foreground, not when
			// another activity covers this one.
			super.onStop();
			// TODO Should we capture global network messages here to get things
			// shut down??
			wasInBackground = !MRApplication.isInForeground();
		}

		@Override
		protected void onStart() {
			super.onStart();
		}

		@Override
		public void onBackPressed() {
			// Passes a null view, so any fragment's onBackButtonPressed must accept null.
			onBackButtonPressed(null);
		}

		// Lets the default fragment handle back first
		public void onBackButtonPressed(View view) {
			// When a default fragment exists, it gets the back press and super.onBackPressed is
			// not called here. Whether the activity finishes is then up to the fragment.
			if (findDefaultFragment() != null) {
				findDefaultFragment().onBackButtonPressed(view);
			}
			else {
				super.onBackPressed();
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			
			// The fragment's return value becomes the activity's return value, so the activity's
			// own touch handling is skipped whenever the fragment exists.
			if (findDefaultFragment() != null) {
				return findDefaultFragment().onTouchEvent(event);
			}
			else {
				return super.onTouchEvent(event);
			}
		}

		/**
		 * Takes a View so it can serve as a click handler; the view is ignored.
		 */
		final public void onAppHomePressed(View view) {
			returnToAppHome();
		}

		protected void returnToAppHome() {
			// Sets the result before finishing, so the activity that started this one sees
			// RESULT_APP_HOME in its onActivityResult and finishes in turn. The chain continues up
			// the stack.
			setResult(RESULT_APP_HOME);
			finish();
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Checks only resultCode, so any sub-activity, whatever its request code, can trigger
			// the unwind. super still runs after finish is requested.
			if (resultCode == RESULT_APP_HOME) {
				// If subactivity says return to root, then we should also do that
				returnToAppHome();
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
		
		@Override
		public boolean handleMessage(Message msg) {
			// True means the message was handled; only the default branch sets it to false.
			boolean bReturn = true;

			MessagePumpEngine.MessageID mId = MessagePumpEngine.MessageID.getID(msg.what);
						
			switch (mId) {

				case LOCAL_SERVER_ERR_START_FAILED:
					showLocalServerErrorDialog(DialogID.LOCAL_SERVER_START_FAILED);
				break;

				case LOCAL_SERVER_ERR_SD_CARD_ERROR:
					showLocalServerErrorDialog(DialogID.LOCAL_SERVER_SD_CARD_ERROR);
				break;
				
				case LOCAL_SERVER_ERR_UNKNOWN:
					showLocalServerErrorDialog(DialogID.LOCAL_SERVER_UNKNOWN);
				break;
				
				case LOCAL_SERVER_ERR_WIFI_ERROR:
					showLocalServerErrorDialog(DialogID.LOCAL_SERVER_WIFI_ERROR);
				break;
				
				case LOCAL_SERVER_ERR_START_CANCELED:
					showLocalServerErrorDialog(DialogID.LOCAL_SERVER_START_CANCELED);
				break;
				
				case NM_NETWORK_CHANGED:
				// Ignore, do not show toasts
				break;

				case NM_WIFI_DISABLED:
				// WiFi is gone: stay if another network is still available,
				// otherwise go back to the app home
				if (MRApplication.getEngine().isNetworkAvailable()) {
					// Goes back through the pump. Since this activity subscribes to
					// NM_MOBILE_ENABLED, its own handler then shows the mobile-network toast and
					// sends GET_EPG_DEVICE.
					MessagePumpEngine
							.sendAppMessage(MessagePumpEngine.MessageID.NM_MOBILE_ENABLED);
				} 
				else {
					// NM_MOBILE_DISABLED is not in m_myMessages, so only other listeners react to
					// it. This activity then finishes with RESULT_APP_HOME.
					MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.NM_MOBILE_DISABLED);
					returnToAppHome();
				}
				break;

				case NM_MOBILE_ENABLED:
				// Warn if we are still on the mobile network
				Toast.makeText(this, R.string.mobile_network_message, Toast.LENGTH_LONG)
					.show();
		
				// GET_EPG_DEVICE is not a subscribed id, so it is meant for other handlers. A
				// NO_EPG_DEVICE message arriving here shows the no-TV-info toast below.
				MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.GET_EPG_DEVICE);
				break;
				
				case NO_EPG_DEVICE:
				Toast.makeText(this, R.string.no_tv_info_message, Toast.LENGTH_LONG).show();
				break;
				
				default:
				// Reached by NM_WIFI_ENABLED and by any id without a case.
				bReturn = false;
				TLog.i(LOG, "Unhandled case in handleMessage");
				break;
			}
			
			return bReturn;
			
		}

		private void showLocalServerErrorDialog(int dialogID) {
			// Activity.showDialog calls onCreateDialog the first time an id is shown and reuses
			// the stored dialog for later calls with that id.
			this.showDialog(dialogID);
		}
		
		/***************************************************************************
		 * Dialog support.
		 **************************************************************************/
		private AlertDialog localServerErrorDialog = null;

		@Override
		protected Dialog onCreateDialog(int id) {

			Dialog dialogToShow;
			// Allow fragments to display dialog first
			BaseFragment defaultfrag = findDefaultFragment();
			
			if (defaultfrag != null) {
				
				// The fragment gets the first chance at every id, including the ones handled
				// below; a non-null dialog from it wins.
				dialogToShow = defaultfrag.onCreateDialog(id);
				if (dialogToShow != null) {
					return dialogToShow;
				}
			}
			
			// Create our dialog to the user, so they know.
			
			if (id == DialogID.RENDERER_NOT_AVAILABLE) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.renderer_not_available).setMessage(
					R.string.renderer_not_available_message).setCancelable(true)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog, int id) {
							
							// OK on the renderer dialog behaves like a back press: the default
							// fragment handles it if present, otherwise the activity finishes.
							onBackButtonPressed(null);
							}
					});
			
				AlertDialog rendererDisabledDialog;
				rendererDisabledDialog = builder.create();
				dialogToShow = rendererDisabledDialog;
			
			}	else if (id == DialogID.LOCAL_SERVER_START_FAILED) {
			
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.local_server_error_title).setMessage(
					R.string.local_server_error_start_failed)
					.setCancelable(true)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										@SuppressWarnings("unused") DialogInterface dialog,
										@SuppressWarnings("unused") int id) {
									localServerErrorDialog.dismiss();
								}
							});
			
				// Kept in the field so the OK listener, created before the dialog exists, can
				// reach it when clicked.
				localServerErrorDialog = builder.create();
				dialogToShow = localServerErrorDialog;
				
			}	else if (id == DialogID.LOCAL_SERVER_SD_CARD_ERROR) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.local_server_error_title)
						.setMessage(R.string.local_server_sd_card_error)
						.setCancelable(true)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											@SuppressWarnings("unused") DialogInterface dialog,
											@SuppressWarnings("unused") int id) {
										localServerErrorDialog.dismiss();
									}
								});

				// Same pattern as the start-failed dialog: only the message text differs, and the
				// OK listener dismisses the dialog through the field.
				localServerErrorDialog = builder.create();
				dialogToShow = localServerErrorDialog;

			} else if (id == DialogID.LOCAL_SERVER_WIFI_ERROR) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.local_server_error_title).setMessage(
						R.string.local_server_wifi_error).setCancelable(true)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											@SuppressWarnings("unused") DialogInterface dialog,
											@SuppressWarnings("unused") int id) {
										localServerErrorDialog
												.dismiss();
									}
								});

				localServerErrorDialog = builder.create();
				dialogToShow = localServerErrorDialog;

			} else if (id == DialogID.LOCAL_SERVER_START_CANCELED) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.local_server_error_title).setMessage(
						R.string.local_server_start_canceled).setCancelable(true)
						.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													@SuppressWarnings("unused") DialogInterface dialog,
													@SuppressWarnings("unused") int id) {
												localServerErrorDialog
														.dismiss();
											}
										});

				localServerErrorDialog = builder.create();
				dialogToShow = localServerErrorDialog;
				
			} else if (id == DialogID.LOCAL_SERVER_UNKNOWN) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.local_server_error_title).setMessage(
						R.string.local_server_unknown_error).setCancelable(true)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											@SuppressWarnings("unused") DialogInterface dialog,
											@SuppressWarnings("unused") int id) {
										localServerErrorDialog
												.dismiss();
									}
								});

				localServerErrorDialog = builder.create();
				dialogToShow = localServerErrorDialog;
			} else if(id == DialogID.NO_PLAYBACK_TV_FOUND) {
				
				// The no-playback dialog uses the same field and OK behaviour as the local-server
				// dialogs.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.no_playback_tv_found).setMessage(
						R.string.no_playback_tv_found_mess).setCancelable(true)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											@SuppressWarnings("unused") DialogInterface dialog,
											@SuppressWarnings("unused") int id) {
										localServerErrorDialog
												.dismiss();
									}
								});

				localServerErrorDialog = builder.create();
				dialogToShow = localServerErrorDialog;
				
				
			} else {
				// Ids not handled above go to the superclass.
				dialogToShow = super.onCreateDialog(id);
			}
			return dialogToShow;
		}

		// -----------------------------------------------------
		// Handles OK on the alert telling the user there is no WiFi
		// -----------------------------------------------------
			protected void onNoWifiDialogOkClick() {
			// A protected hook that subclasses can use for the no-WiFi alert; it unwinds to the
			// app home like the app home button.
			returnToAppHome();
		}

		protected void transitionNoAnimation() {
			// Zero for both resources turns off the enter and exit animations.
			overridePendingTransition(0, 0);
		}

		protected void transitionNextActivity() {
			// Call right after startActivity or finish, since overridePendingTransition applies to
			// the transition that is pending. Previous, down and up use the mirrored pairs.
			overridePendingTransition(R.anim.transition_left_enter,
					R.anim.transition_right_leave);
		}

		protected void transitionPreviousActivity() {
			overridePendingTransition(R.anim.transition_right_enter,
					R.anim.transition_left_leave);
		}

		protected void transitionDownActivity() {
			overridePendingTransition(R.anim.transition_down_enter,
					R.anim.transition_up_leave);
		}

		protected void transitionUpActivity() {
			overridePendingTransition(R.anim.transition_up_enter,
					R.anim.transition_down_leave);
		}

		
		/**
		 * Request code for the information screen. onActivityResult does not check it and reacts
		 * only to RESULT_APP_HOME.
		 */
		private static final int REQUEST_INFROMATION = 1000;
		
		/** Id of the fragment that gets back, touch and dialog calls first. */
		protected int defaultFragmentId = R.id.app_home_fragment;
			
		public void onInformationClick(View view) {
			showInformation("main");
		}
		
		public void onSimplyShareInformationClick(View view) {
			showInformationWithHistory("simplyshare");
		}

		public void onNetTVInformationClick(View view) {
			showInformationWithHistory("simplyshare");
		}
		
		public void onRemoteControlInformationClick(View view) {
			showInformationWithHistory("control");
		}
		
		public void onAppHomeInformationClick(View view) {
		}
		
		/**
		 * Shows information page for the given view id.
		 * 
		 * @param subviewId the information subview id
		 */
		protected void showInformation(String subviewId) {
			Intent intent = new Intent(this, InformationViewControllerWrapper.class);
			// The subview id is passed under the "informationViewToShow" key, e.g. "main" or
			// "control".
			intent.putExtra("informationViewToShow", subviewId);
			startActivityForResult(intent, REQUEST_INFROMATION);
		}
		
		/**
		 * Read once, when the instance is constructed, not on each press.
		 */
		MRAEngine eng = MRApplication.getEngine() ;
		
		public void OnControlPressed(View view) {
			// The view is marked selected before the checks below, so it stays selected even when
			// the method returns early.
			view.setSelected(true);
			MRADevice device = eng.getSelectedDevice();
			
			if (device == null) {
				TLog.i(LOG, "showRemoteControlForDevice:device == null");
				Toast.makeText(this, "Device is Not Available", Toast.LENGTH_SHORT).show();
				return;
			}

			int deviceCapabilities = device.getCapabilities();
			// The device needs at least one of the two bits. For example, capabilities with only
			// WEB_REMOTE give a non-zero mask and continue, while capabilities with neither bit
			// give 0 and return with no toast.
			if ((deviceCapabilities & (ServiceCapability.VIRTUAL_REMOTE | ServiceCapability.WEB_REMOTE)) == 0) {
				return;
			}
			// Started with request code 4. Its RESULT_APP_HOME, if returned, unwinds this activity
			// in onActivityResult.
			VirtualRemoteActivity.startVirtualRemote(this,CONTROL_REQUEST_CODE);
		}
		
		protected void showInformationWithHistory(String subviewId) {
			// Delegates to showInformation, so subclasses that override it change how all three
			// history-aware information buttons open.
			showInformation(subviewId);
		}
		
		// Hides the soft keyboard when enter is pressed
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only an Enter key event hides the keyboard; event is null when an action comes from
			// the IME action button. Returning false leaves the event to the default handling.
			if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
			}
			return false;
		}
		
		/**
		 * Returns fragment with the given id.
		 * 
		 * @param id the resource id
		 * @return the fragment with a matching id
		 */
		protected BaseFragment findFragmentById(int id) {
			FragmentManager manager = getSupportFragmentManager();
			// Returns null when no fragment has that id. A fragment that is not a BaseFragment
			// makes the cast throw.
			return (BaseFragment) manager.findFragmentById(id);
		}
		
		protected BaseFragment findFragmentByTag(String tag) {
			FragmentManager manager = getSupportFragmentManager();
			return (BaseFragment) manager.findFragmentByTag(tag);
		}

		/**
		 * Returns default fragment.
		 * 
		 * @return the default fragment
		 */
		protected BaseFragment findDefaultFragment() {
			// Uses defaultFragmentId, which subclasses may set to a fragment other than
			// app_home_fragment before back, touch or dialog calls arrive.
			return findFragmentById(defaultFragmentId);
		}

}
