package philips.myremote.tad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import philips.myremote.MRAPreferences;
import philips.myremote.MRApplication;
import philips.myremote.base.BaseFragment;
import philips.myremote.json.TVPowerState;
import philips.myremote.services.JsonNotificationService;
import philips.myremote.services.MRADevice;
import philips.myremote.services.ServiceCapability;
import philips.myremote.tad.ChannelItem.ItemType;
import philips.myremote.tad.PlaybackScrollView.onChannelZapListener;
import philips.myremote.utils.AbsSnappingHorizontalListView;
import philips.myremote.utils.AbsSnappingHorizontalListView.OnSelectionListener;
import philips.myremote.utils.AbsSnappingHorizontalListView.OnUserEventListener;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.MessagePumpEngine.MessageID;
import philips.myremote.utils.TLog;
import philips.oneremote.R;

/**
 * The {@code TADViewController} class is a fragment that shows the TV playback.
 * It acts as controller between the UI controlling elements and the
 * {@code PlaybackScrollView}, which does the video scrolling, and the channel
 * bar, which lists the channels available for playing. It also shows and
 * hides the top bar and the channel bar.
 */
public class TADViewController extends BaseFragment implements
		OnClickListener, OnSelectionListener, onChannelZapListener {

	/** The Constant LOG. */
	private static final String LOG = TADViewController.class.getSimpleName();
	
	/** The Constant m_myMessages. */
	private static final MessagePumpEngine.MessageID m_myMessages[] = {
			MessageID.TAD_WATCHTV_UPDATED, MessageID.TAD_WATCHSAT_UPDATED,
			MessageID.TAD_NOW_NEXT_UPDATED, MessageID.TV_POWER_STATE,
			MessageID.TAD_NOTIFICATION_CLOSE };

	/** The Constant HIDE_ANIMATION. */
	private static final int HIDE_ANIMATION = 5000;

	/** The Constant INFORMATION_BAR_TIME_OUT. */
	private static final int INFORMATION_BAR_TIME_OUT = 20000;
	
	/** Time to wait for a tv power state notification; if none arrives before
	 * the timeout the stand by button is enabled again.
	 */
	private static final int TV_POWER_STATE_MESSAGE_DELAY_TIME_OUT = 5000;
	
	/** The Constant TV_POWER_STATE_MESSAGE_DELAY. */
	private static final int TV_POWER_STATE_MESSAGE_DELAY = 1000;
	
	/** The m view. */
	private View m_View;

	/** The m playback scroll view. */
	private PlaybackScrollView m_playbackScrollView;

	/** Whether the top bar and the channel bar are hidden. */
	private boolean m_isPlaybackFullScreen = false;

	/** The m stand by button. */
	private ImageView m_standByButton;
	
	/** The m app home button. */
	private ImageView m_appHomeButton;

	/** The m scale button. */
	private ImageView m_scaleButton;

	/** The m top bar. */
	private RelativeLayout m_topBar;
	
	/** The m top bar_container. */
	private RelativeLayout m_topBar_container;

	/** The m tv tuner button. */
	private ImageView m_tvTunerButton;

	/** The m tuner channel list. */
	private TextView m_tunerChannelList;

	/** The m sattelite channel list. */
	private TextView m_satteliteChannelList;

	/** The m channel bar_ container. */
	private RelativeLayout m_channelBar_Container;

	/** The m current dev. */
	private MRADevice m_currentDevice;

	/** The m channel bar. */
	private ChannelBar m_channelBar;

	/** The m tuner layout. */
	private RelativeLayout m_tunerLayout;

	/** The m scale type selected. */
	SharedPreferences m_scaleTypeSelected;

	@Override
	public View onCreateView(LayoutInflater li, ViewGroup p_container,
			Bundle savedInstanceState) {
		// The view is inflated without attaching it; the fragment manager adds it to p_container.
		return li.inflate(R.layout.tad_view, p_container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		m_View = getView();
		m_appHomeButton = (ImageView) findViewById(R.id.home_button);
		m_appHomeButton.setOnClickListener(this);

		m_scaleButton = (ImageView) findViewById(R.id.scale_button);
		m_scaleButton.setOnClickListener(this);

		m_standByButton = (ImageView) findViewById(R.id.tv_status_button);
		m_standByButton.setOnClickListener(this);

		m_tvTunerButton = (ImageView) findViewById(R.id.tv_tuner);
		m_tvTunerButton.setOnClickListener(this);

		m_tunerChannelList = (TextView) findViewById(R.id.tv_tuner_button);
		m_tunerChannelList.setOnClickListener(this);

		m_satteliteChannelList = (TextView) findViewById(R.id.tv_satellite_button);
		m_satteliteChannelList.setOnClickListener(this);

		m_topBar_container = (RelativeLayout) findViewById(R.id.tad_topbar_container);
		m_channelBar_Container = (RelativeLayout) findViewById(R.id.channelbar_container);

		m_topBar = (RelativeLayout) findViewById(R.id.tad_topbar);
		m_channelBar = (ChannelBar) findViewById(R.id.channelbar);
		m_channelBar.setOnSelectionListener(this);
		m_channelBar.setOnUserEventListener(new OnUserEventListener() {

			@Override
			public void onTouchActionDown() {
				// Touching the bar keeps it shown: the pending hide is cancelled on touch down and
				// restarted for 20000 ms on touch up.
				m_messageHandler.removeMessages(HIDE_ANIMATION);
			}

			@Override
			public void onTouchActionUp() {
				resetHideTimeout();
			}

			@Override
			public void onSingleTapped() {
				// A single tap on the channel bar hides the bars at once rather than toggling
				// them.
				m_messageHandler.removeMessages(HIDE_ANIMATION);
				hideAnimation();
			}
		});

		m_tunerLayout = (RelativeLayout) findViewById(R.id.tuner_layout);

		// The bars start visible and hide after 20000 ms without interaction.
		resetHideTimeout();

		m_currentDevice = MRApplication.getEngine().getSelectedDevice();

		// This must run before the getBoolean below, which reads m_scaleTypeSelected.
		loadPreferences();

		m_playbackScrollView = (PlaybackScrollView) findViewById(R.id.videoController);
		m_playbackScrollView.registerForChannelZapListener(this);
		// This needs m_channelBar, looked up above, to match the list buttons to the type being
		// played.
		onChannelListTypeChanged(m_playbackScrollView.getChannelItemType());

		boolean isVideoScaled = m_scaleTypeSelected.getBoolean(
				"scale_tye_selected", false);
		m_scaleButton.setSelected(isVideoScaled);
		// This needs m_playbackScrollView, so it follows that lookup.
		setVideoScalingMode(isVideoScaled);

		m_playbackScrollView
				.setOnUserEventListener(new AbsSnappingHorizontalListView.OnUserEventListener() {

					@Override
					public void onTouchActionDown() {
						m_messageHandler.removeMessages(HIDE_ANIMATION);
					}

					@Override
					public void onTouchActionUp() {
						resetHideTimeout();
					}

					@Override
					public void onSingleTapped() {
						// A single tap on the video toggles the bars.
						toggleAnimation();
					}
				});
	}

	/**
	 * Clears the callback of every background drawable in the tree, depth first, so the drawables
	 * no longer refer back to their views. A null view is ignored.
	 */
	private void unbindDrawables(View view) {

		if (view == null) {
			return;
		}
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
			TLog.i(LOG, "unbindDrawables:" + view.toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	@Override
	public void onDestroy() {

		// This runs first, while m_View still refers to the inflated tree.
		unbindDrawables(m_View);

		m_channelBar.setOnUserEventListener(null);
		m_channelBar.setOnSelectionListener(null);
		m_channelBar.setOnUserEventListener(null);
		m_channelBar = null;

		m_playbackScrollView.registerForChannelZapListener(null);
		m_playbackScrollView.setOnUserEventListener(null);
		m_playbackScrollView = null;
		m_messageHandler = null;

		m_appHomeButton.setOnClickListener(null);
		m_appHomeButton = null;

		m_scaleButton.setOnClickListener(null);
		m_scaleButton = null;

		m_standByButton.setOnClickListener(null);
		m_standByButton = null;

		m_tvTunerButton.setOnClickListener(null);
		m_tvTunerButton = null;

		m_tunerChannelList.setOnClickListener(null);
		m_tunerChannelList = null;

		m_satteliteChannelList.setOnClickListener(null);
		m_satteliteChannelList = null;

		m_View = null;

		super.onDestroy();
	}

	/**
	 * Load preferences.
	 */
	private void loadPreferences() {
		// The file name is the same string as the key read in onActivityCreated.
		m_scaleTypeSelected = getSharedPreferences("scale_tye_selected", Context.MODE_PRIVATE);

	}

	/**
	 * This method will reset the hide delays and allows the bars to be visible
	 * for certain interval of time, even if no user interaction takes place.
	 */
	private void resetHideTimeout() {
		m_messageHandler.removeMessages(HIDE_ANIMATION);
		m_messageHandler.sendEmptyMessageDelayed(HIDE_ANIMATION,
				INFORMATION_BAR_TIME_OUT);
	}

	public static TADViewController newInstance() {
		TLog.i(LOG, "TADViewController newInstance");
		return new TADViewController();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		case R.id.home_button:
			TLog.i(LOG, "Home button click");
			if (MRApplication.IS_PHONE) {
				// Phones return to the app home; other devices go back as if the back button were
				// pressed.
				super.returnToAppHome();
			} else {
				super.onBackButtonPressed(v);
			}
			break;
		case R.id.scale_button:
			TLog.i(LOG, "Subtitle button click");
			onScaleButtonClick(v);
			resetHideTimeout();
			break;
		case R.id.tv_status_button:
			TLog.i(LOG, "Stand by button click");
			onStandByButtonClick(v);
			resetHideTimeout();
			break;
		case R.id.tv_tuner:
			TLog.i(LOG, "Tuner button click");
			onTunerButtonClick(v);
			resetHideTimeout();
			break;
		case R.id.tv_tuner_button:
			TLog.i(LOG, "Tuner button click");
			// The list type must change first so the bar shows the chosen list before the
			// selection is set.
			onChannelListTypeChanged(ItemType.WATCH_TV);
			// The playing channel is marked only when the shown list is the one being played.
			// Otherwise -1 clears the selection and the bar starts at item 0.
			if (m_playbackScrollView.getChannelItemType() == ItemType.WATCH_TV) {
				m_channelBar.setSelection(m_playbackScrollView
						.getChannelIndex());
				m_channelBar.setPositionOnLayout(m_playbackScrollView
						.getChannelIndex());
			} else {
				m_channelBar.setSelection(-1);
				m_channelBar.setPositionOnLayout(0);
			}
			resetHideTimeout();
			break;
		case R.id.tv_satellite_button:
			TLog.i(LOG, "satellite button click");
			onChannelListTypeChanged(ItemType.WATCH_SATELLITE);
			if (m_playbackScrollView.getChannelItemType() == ItemType.WATCH_SATELLITE) {
				m_channelBar.setSelection(m_playbackScrollView
						.getChannelIndex());
				m_channelBar.setPositionOnLayout(m_playbackScrollView
						.getChannelIndex());
			} else {
				m_channelBar.setSelection(-1);
				m_channelBar.setPositionOnLayout(0);
			}
			resetHideTimeout();
			break;
		default:
			break;
		}
	}

	/**
	 * On tuner button click.
	 *
	 * @param v the tuner button; toggles {@link TADViewController#m_tunerLayout}
	 * containing the buttons to switch between the tuner channel list and the
	 * satellite channel list.
	 */
	private void onTunerButtonClick(View v) {
		// The button's selected state mirrors the visibility of the tuner layout; INVISIBLE keeps
		// its space in the layout.
		v.setSelected(!v.isSelected());
		if (v.isSelected()) {
			m_tunerLayout.setVisibility(View.VISIBLE);
			m_tunerLayout.requestLayout();
			m_messageHandler.removeMessages(HIDE_ANIMATION);
		} else {
			m_tunerLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * On stand by button click.
	 *
	 * @param v the view of the stand by button; when pressed the TV power state
	 * is toggled. The button stays disabled while the response from the TV is
	 * awaited.
	 */
	private void onStandByButtonClick(View v) {
		// The request asks for the opposite of the shown state, so a selected button (TV on) sends
		// false. The button stays disabled until a TV_POWER_STATE message or the 5000 ms fallback
		// arrives. Without a selected device the click does nothing.
		if (m_currentDevice != null) {
			TVPowerState tvPowerState = new TVPowerState(m_currentDevice, null);
			tvPowerState
					.setAsync(!m_standByButton.isSelected());
			m_standByButton.setEnabled(false);
			m_messageHandler.sendEmptyMessageDelayed(TV_POWER_STATE_MESSAGE_DELAY,
					TV_POWER_STATE_MESSAGE_DELAY_TIME_OUT);
		}
	}

	/**
	 * On scale button click.
	 *
	 * @param v the scale button {@link TADViewController#m_scaleButton}; on click
	 * the video scaling mode is toggled and stored.
	 */
	private void onScaleButtonClick(View v) {
		// The new state is both stored through MRAPreferences and applied to the playback view.
		v.setSelected(!v.isSelected());
		MRAPreferences.setVideoScalingMode(v.isSelected());
		setVideoScalingMode(v.isSelected());
	}

	/**
	 * Any change in the channel bar selection will call this method.
	 *
	 * @param index position of selected channel will be a changed
	 */
	@Override
	public void OnSelectionChanged(int index) {
		// The list type follows whichever list button is selected; if neither is, UNKNOWN is
		// passed on.
		ItemType type = ItemType.UNKNOWN;
		if (m_tunerChannelList.isSelected()) {
			type = ItemType.WATCH_TV;
		} else if (m_satteliteChannelList.isSelected()) {
			type = ItemType.WATCH_SATELLITE;
		}
		m_playbackScrollView.setSelectedChannel(type, index, true);
	}

	/**
	 * HIDE_ANIMATION and TV_POWER_STATE_MESSAGE_DELAY are handler codes local to this fragment.
	 * They are tested before MessageID.getID, so only other values reach the switch. This method
	 * always returns true, marking every message as handled.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// Here HIDE_ANIMATION is a message code, not a duration; the delay it is posted with is
		// INFORMATION_BAR_TIME_OUT, 20000 ms.
		if (msg.what == HIDE_ANIMATION) {
			hideAnimation();
		} else if (msg.what == TV_POWER_STATE_MESSAGE_DELAY) {
			if (m_standByButton != null) {
				m_standByButton.setEnabled(true);
			}
		} else {
			MessageID id = MessageID.getID(msg.what);

			switch (id) {
			case TAD_WATCHTV_UPDATED:
			case TAD_WATCHSAT_UPDATED:
				m_channelBar.invalidate();
				break;
			case TAD_NOW_NEXT_UPDATED:
				// update now next information in channel bar
				m_channelBar.UpdateNowNextInfo(
						(ChannelItem.ItemType) msg.obj, msg.arg1, msg.arg2);
				break;

			case TV_POWER_STATE:
				// The TV answered, so the 5000 ms fallback is cancelled. The button is re-enabled
				// whichever device sent the message, but its selected state only follows the
				// current device.
				m_messageHandler.removeMessages(TV_POWER_STATE_MESSAGE_DELAY);				
				m_standByButton.setEnabled(true);
				
				TLog.i(LOG, "TV POWER STATE message recieved: " + msg.arg1);
				MRADevice dev = (MRADevice) msg.obj;
				if (dev.equals(m_currentDevice)) {
					// An arg1 of 1 means the TV is on, which is shown as a selected button.
					boolean isTvOn = msg.arg1 == 1;
					m_standByButton.setSelected(isTvOn);
				}
				break;
			case TAD_NOTIFICATION_CLOSE:
				returnToAppHome();
				break;
			default:
				break;
			}
		}
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		TLog.i(LOG, "on start");
		m_playbackScrollView.start();
	}

	@Override
	public void onStop() {
		TLog.i(LOG, "on stop");
		// Playback stops before super.onStop, mirroring onStart, which starts it after
		// super.onStart.
		m_playbackScrollView.stop();
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		TLog.i(LOG, "on resume");
		MRApplication.trackScreenView(MRApplication.ScreenView.TAD);
		// Only the IDs in m_myMessages are received, and only between onResume and onPause.
		MessagePumpEngine.addAppMessageHandler(m_messageHandler, m_myMessages);
		// A power request still awaiting an answer gets its fallback timeout again.
		if (!m_standByButton.isEnabled()) {
			m_messageHandler.sendEmptyMessageDelayed(TV_POWER_STATE_MESSAGE_DELAY,
					TV_POWER_STATE_MESSAGE_DELAY_TIME_OUT);
		}
		// The stand by state is read only for devices with the VIRTUAL_REMOTE capability.
		if (m_currentDevice != null
				&& m_currentDevice.hasCapability(ServiceCapability.VIRTUAL_REMOTE)) {

			TLog.i(LOG, "set stand by button state");
			final JsonNotificationService jService = (JsonNotificationService) m_currentDevice
					.getService(ServiceCapability.JSON_NOTIFICATION_SERVICE);

			if (jService != null) {
				// Only the exact string "On" counts as on; null or any other value shows the
				// button as off. Without the service, the button keeps its previous state.
				if (jService.getPowerState() != null
						&& jService.getPowerState().equals("On")) {
					TLog.i(LOG, "TV is on");
					m_standByButton.setSelected(true);
				} else {
					TLog.i(LOG, "TV is off");
					m_standByButton.setSelected(false);
				}
			}
		}
		// The scaling state from MRAPreferences replaces the value read in onActivityCreated on
		// every resume.
		if (m_scaleButton != null) {
			boolean videoScaleMode = MRAPreferences.getVideoScalingMode();
			m_scaleButton.setSelected(videoScaleMode);
			setVideoScalingMode(m_scaleButton.isSelected());
		}
	}

	@Override
	public void onPause() {
		TLog.i(LOG, "on pause");
		// Pending hide and power timeout messages are dropped and the handler is unregistered, so
		// a paused fragment gets no messages. onResume does not restart the hide timer; the next
		// touch or click does.
		m_messageHandler.removeMessages(HIDE_ANIMATION);
		m_messageHandler.removeMessages(TV_POWER_STATE_MESSAGE_DELAY);
		MessagePumpEngine.removeAppMessageHandler(m_messageHandler,
				m_myMessages);
		super.onPause();
	}

	/**
	 * Sets the video scaling mode to Fit Screen if {@code boolean isVideoScaled}= {@code true}
	 * else sets to Fullscreen if {@code boolean isVideoScaled}= {@code false}.
	 *
	 * @param isVideoScaled the boolean flag to hold the state of video scale setting
	 */
	private void setVideoScalingMode(boolean isVideoScaled) {
		// true selects FIT_SCREEN and false selects FULL_SCREEN.
		if (isVideoScaled) {
			m_playbackScrollView
					.changeVideoScalingMode(TADConstants.TADVideoScaleModes.FIT_SCREEN);
		} else {
			m_playbackScrollView
					.changeVideoScalingMode(TADConstants.TADVideoScaleModes.FULL_SCREEN);
		}

	}

	/**
	 * Toggle animation.
	 * is dependent on visibility of view
	 */
	private void toggleAnimation() {
		// Any pending hide is cancelled first. After the bars are shown, they hide again after
		// 20000 ms unless touched.
		m_messageHandler.removeMessages(HIDE_ANIMATION);
		if (!m_isPlaybackFullScreen) {
			hideAnimation();
		} else {
			unHideAnimation();
			m_messageHandler.sendEmptyMessageDelayed(HIDE_ANIMATION,
					INFORMATION_BAR_TIME_OUT);
		}
	}

	/**
	 * Hide animation.
	 */
	private void hideAnimation() {
		// A delayed hide message can arrive after the fragment is detached. Without an activity
		// the animations cannot be loaded, so nothing changes.
		if (getActivity() != null) {
			// The flag flips when the hide starts, not when it ends, so toggleAnimation treats
			// bars that are still animating as already hidden.
			m_isPlaybackFullScreen = true;
			m_tunerLayout.setVisibility(View.INVISIBLE);
			m_tvTunerButton.setSelected(false);

			Animation hideUpAnim = AnimationUtils.loadAnimation(getActivity(),
					R.anim.transition_up_leave);
			Animation hideDownAnim = AnimationUtils.loadAnimation(
					getActivity(), R.anim.transition_down_leave);
			hideDownAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					m_channelBar_Container.setVisibility(View.GONE);
				}
			});
			hideUpAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					m_topBar_container.setVisibility(View.GONE);
				}
			});

			hideUpAnim.setDuration(250);
			// Fill-after holds the bars at the end of the 250 ms animation; the containers only
			// become GONE in onAnimationEnd.
			hideUpAnim.setFillAfter(true);
			hideDownAnim.setDuration(250);
			hideDownAnim.setFillAfter(true);

			m_topBar.startAnimation(hideUpAnim);
			m_channelBar.startAnimation(hideDownAnim);
		}
	}

	/**
	 * Un hide animation.
	 */
	private void unHideAnimation() {
		if (getActivity() != null) {
			m_isPlaybackFullScreen = false;
			// hideAnimation left the containers GONE, so they must be visible before the enter
			// animations start.
			m_topBar_container.setVisibility(View.VISIBLE);
			m_channelBar_Container.setVisibility(View.VISIBLE);
			Animation UnHideDownAnim = AnimationUtils.loadAnimation(
					getActivity(), R.anim.transition_up_enter);
			Animation UnHideUpAnim = AnimationUtils.loadAnimation(
					getActivity(), R.anim.transition_down_enter);

			UnHideUpAnim.setDuration(250);
			UnHideUpAnim.setFillAfter(true);
			UnHideDownAnim.setDuration(250);
			UnHideDownAnim.setFillAfter(true);

			m_topBar.startAnimation(UnHideDownAnim);
			m_channelBar.startAnimation(UnHideUpAnim);

		}
	}

	/**
	 * On channel list type changed.
	 *
	 * @param channelType On channel list type changed the selected channel type
	 * should be made selected in tunerLayout
	 */
	private void onChannelListTypeChanged(ChannelItem.ItemType channelType) {
		if (channelType == ItemType.WATCH_SATELLITE) {
			m_channelBar.showSateliteChannels();
			m_satteliteChannelList.setSelected(true);
			m_tunerChannelList.setSelected(false);
		} else {
			m_channelBar.showWatchTV();
			m_tunerChannelList.setSelected(true);
			m_satteliteChannelList.setSelected(false);
		}
	}

	@Override
	public void onChannelZapped(int index, ItemType channelType,boolean isEnteringTAD) {
		onChannelListTypeChanged(channelType);
		// The selection uses the real index; only the layout position below is shifted. For
		// example, index 3 lays out from item 2, while index 0 stays 0, so the position never goes
		// negative.
		m_channelBar.setSelection(index);

		// Lay out the bar starting one item before the selected channel
		if (index != 0)
			index--;

		if(isEnteringTAD)
			m_channelBar.measureLayoutOnEnteringTAD();
		m_channelBar.setPositionOnLayout(index);

	}
}
