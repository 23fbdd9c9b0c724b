/*
 * Shows TV channels as horizontally snapping pages, one channel per page, and moves a single
 * inflated playback controller into the container of the selected page. Page changes from swipes,
 * setSelectedChannel or the TV's current channel pass through onPageChange and the internal
 * handler into handlePageChange, which queues each locally requested channel in m_requestQueue.
 * Current-channel updates from the TV are matched against that queue in
 * onCurrentChannelUpdatedInTV, which tells local zaps apart from changes made on the TV. A
 * 30-second timeout clears requests that never match. App messages for device, capability, screen
 * and foreground events drive resetTadInfo, createAdapter and releaseAdapter, all sharing
 * m_TADDataManager, which stays null until resetTadInfo fetches it from the selected device and is
 * cleared again on device or DMS loss.
 */
package philips.myremote.tad;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;

import java.security.InvalidParameterException;
import java.util.LinkedList;
import java.util.Queue;

import philips.myremote.MRApplication;
import philips.myremote.services.MRADevice;
import philips.myremote.services.ServiceCapability;
import philips.myremote.tad.ChannelItem.ItemType;
import philips.myremote.tad.TADConstants.TADVideoScaleModes;
import philips.myremote.tad.TADDataManager.ChannelData;
import philips.myremote.tad.TADDataManager.TAD_STATE;
import philips.myremote.utils.AbsSnappingHorizontalListView.HorizontalListAdapter;
import philips.myremote.utils.AbsSnappingHorizontalListView.HorizontalListAdapter.SCROLL_TYPE;
import philips.myremote.utils.AbsSnappingHorizontalListView.onPageChangeListener;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.MessagePumpEngine.MessageID;
import philips.myremote.utils.SnappingHorizontalListView;
import philips.myremote.utils.TLog;
import philips.oneremote.R;

/**
 * Paging list with one page per channel; the single playback controller is attached to the selected page.
 */
public class PlaybackScrollView extends SnappingHorizontalListView implements onPageChangeListener, Handler.Callback {

	private static final String LOG = PlaybackScrollView.class.getSimpleName();
	/**
	 * Built with this view as its callback, so internal delayed events and the app messages
	 * registered through MessagePumpEngine both end in handleMessage, on the looper of the thread
	 * that constructs the view.
	 */
	private final Handler m_messageHandler = new Handler(this);
	/**
	 * handleMessage tests these internal ids before it maps msg.what to a MessageID, so an app
	 * message with the same value would be handled as an internal event.
	 */
	private static final int PAGE_CHANGE_COMPLETE_EVENT = 1000;
	private static final int CONTAINER_UPDATE_TIMEOUT_EVENT = 1001;
	private static final int DMS_DETECT_ERROR_EVENT = 1002;
	/**
	 * Delays in milliseconds: 30000 ms is how long queued zap requests wait for a matching TV
	 * update, and 5000 ms is how long startup waits for the TAD service before NO_DMS is shown.
	 */
	private static final int CONTAINER_UPDATE_WAIT_TIME = 30000;
	private static final int DMS_DETECT_WAIT_TIME = 5000;
	/**
	 * App messages subscribed on attach and unsubscribed on detach; the switch in handleMessage
	 * has a case for each of the 19 entries.
	 */
	private static final MessageID[] m_myMessages = { MessageID.TAD_CURRENT_CHANNEL_CHANGED,
		MessageID.TAD_CURRENT_CHANNEL_ANALOG,
		MessageID.TAD_TV_NOCHANNELS,
		MessageID.TAD_GENERIC_ERROR,
		MessageID.DM_DEVICE_LOST,
		MessageID.TAD_CURRENT_CHANNEL_UPDATED,
		MessageID.TAD_DMS_ERROR,
		MessageID.TAD_NOTIFICATION_RETRY_CLICKED,
		MessageID.DM_CAPABILITY_ADDED_TAD,
		MessageID.DM_CAPABILITY_LOST_TAD,
		MessageID.DM_CAPABILITY_LOST_JS,
		MessageID.TAD_WATCHTV_UPDATED,
		MessageID.TAD_WATCHSAT_UPDATED,
		MessageID.TAD_STREAM_NO_ROUTE_ERROR,
		MessageID.BM_FOREGROUND,
		MessageID.BM_BACKGROUND,
		MessageID.PM_SCREEN_OFF,
		MessageID.PM_SCREEN_ON,
		MessageID.PM_UNLOCK_KEYGUARD};

	/**
	 * Page that should hold the player; resetTadInfo resets it to 0, and so does getCount whenever
	 * it falls back to a single page.
	 */
	private int m_selectedIndex = 0;
	private VideoViewAdapter m_videoViewAdapter;
	private TADDataManager m_TADDataManager;
	/**
	 * The one controller moved between page containers; its getParent() is the TADViewContainer
	 * holding it, or null while it is detached.
	 */
	private final TADPlaybackController m_TADPlaybackController;
	/**
	 * Selects the channel list the adapter reads counts and items from, so changing it changes
	 * which list the pages show.
	 */
	private ChannelItem.ItemType m_currentChannelItemType = ChannelItem.ItemType.UNKNOWN;
	/**
	 * Channels requested locally, oldest first, each waiting for the TV to report it as the
	 * current channel.
	 */
	private final Queue<ChannelItem> m_requestQueue = new LinkedList<>();
	private onChannelZapListener m_channelZapcb;
	/**
	 * Device captured on attach; device and capability messages are acted on only when msg.obj
	 * equals it.
	 */
	private MRADevice m_currentDevice;

	/**
	 * The controller is inflated with no root, so it has no parent until VideoViewAdapter.getView
	 * attaches it to the selected page's container.
	 */
	public PlaybackScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final LayoutInflater  inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_TADPlaybackController = (TADPlaybackController) inflater.inflate(R.layout.tad_playback_controller, null);
		localConstruct();
	}

	/**
	 * Same setup as the three-argument constructor.
	 */
	public PlaybackScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		final LayoutInflater  inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_TADPlaybackController = (TADPlaybackController) inflater.inflate(R.layout.tad_playback_controller, null);
		localConstruct();
	}

	/**
	 * Same setup as the three-argument constructor.
	 */
	public PlaybackScrollView(Context context) {
		super(context);
		final LayoutInflater  inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_TADPlaybackController = (TADPlaybackController) inflater.inflate(R.layout.tad_playback_controller, null);
		localConstruct();
	}

	/**
	 * Registering this view as its own page listener is what routes swipes into onPageChange.
	 */
	private void localConstruct() {
		disableFling(true);
		setOnPageChangeListener(this);
	}

	@Override
	protected void onAttachedToWindow()
	{
		// Playback setup runs only while the screen is on; the message handler is registered
		// either way, so a later screen-on or foreground message can still resume playback.
		super.onAttachedToWindow();
		m_currentDevice = MRApplication.getEngine().getSelectedDevice();
		if (MRApplication.getEngine().isScreenOn()) {
			resetTadInfo();
			createAdapter();
			final ViewTreeObserver treeObserver =  getViewTreeObserver();
			treeObserver.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// Removing the listener first makes this a one-shot run after the
							// first layout, when the adapter has built the containers and the
							// controller can have a parent.
							treeObserver.removeGlobalOnLayoutListener(this);
							//after the layout is finished play.
							TLog.d(LOG, "onGlobalLayout:selected=" + m_selectedIndex);
							// If the first resetTadInfo already obtained the manager this returns
							// true at once; otherwise the lookup is retried now that layout is
							// done.
							if (resetTadInfo()) {
								playCurrentChannel(true);
							}
						}
					});
		}
		MessagePumpEngine.addAppMessageHandler(m_messageHandler, m_myMessages);
	}

	/**
	 * Phone builds start and stop playback through these calls, while the other builds use the
	 * screen and foreground messages handled below.
	 */
	protected void start() {
		if (MRApplication.IS_PHONE) {
			createAdapter();
			if (resetTadInfo()) {
				playCurrentChannel(true);
			}
			TLog.i(LOG, "  start method");
		}
	}

	protected void stop() {
		if (MRApplication.IS_PHONE) {
			releaseAdapter();
			TLog.i(LOG, "  on stop method");
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Pending internal events are dropped so none fire after detach against the cleared
		// manager and adapter.
		m_messageHandler.removeMessages(PAGE_CHANGE_COMPLETE_EVENT);
		m_messageHandler.removeMessages(CONTAINER_UPDATE_TIMEOUT_EVENT);
		m_messageHandler.removeMessages(DMS_DETECT_ERROR_EVENT);
		MessagePumpEngine.removeAppMessageHandler(m_messageHandler, m_myMessages);
		releaseAdapter();
		setAdapter(null);
		m_currentDevice = null;
		m_TADDataManager = null;
		super.onDetachedFromWindow();
	}

	/**
	 * Does nothing when an adapter already exists, so the repeated calls from start, screen-on and
	 * foreground never replace a live adapter.
	 */
	private void createAdapter() {
		if (m_videoViewAdapter == null) {
			m_videoViewAdapter = new VideoViewAdapter();
			setAdapter(m_videoViewAdapter);
			setChildDisplayCount(1);
			TLog.i(LOG, "Video adapter set");
		}
	}

	private void releaseAdapter() {
		// The player is detached first so a later adapter's getView can attach it again; getView
		// refuses while the controller still has a parent.
		final TADViewContainer container = (TADViewContainer)m_TADPlaybackController.getParent();
		if (container != null)
		{
			container.detachPlayer();
		}
		if (m_videoViewAdapter != null) {
			m_videoViewAdapter.notifyDataSetInvalidated();
			m_videoViewAdapter = null;
		}
		if (m_TADPlaybackController != null) {
			m_TADPlaybackController.setChannelItem(null);
		}

	}

	/**
	 * Returns true when a manager is already held, or when one is newly obtained whose current
	 * channel has an item; a fresh lookup also resets the selected page to 0 and the list type to
	 * UNKNOWN. Example: the first call finds the service but no current channel item, so it stores
	 * the manager, calls playCurrentChannel(false) and returns false; the next call finds the
	 * manager set and returns true. With no device nothing changes and false is returned.
	 */
	private boolean resetTadInfo() {
		boolean ret = false;
		if (m_TADDataManager == null) {
			if (m_currentDevice != null) {
				m_selectedIndex = 0;
				m_currentChannelItemType = ChannelItem.ItemType.UNKNOWN;
				final TADDataManager tadDataManager = (TADDataManager) m_currentDevice.getService(ServiceCapability.TAKE_AWAY_DISPLAY);
				m_TADDataManager = tadDataManager;
				if ((tadDataManager != null) && (tadDataManager.getCurrentChannel().m_item != null)) {
					ret = true;
					m_TADPlaybackController.setPlayableURLPrefix(m_TADDataManager.getPlayableURLPrefix());
					if (m_videoViewAdapter != null) {
						m_videoViewAdapter.notifyDataSetChanged();
					}
				} else {
					// With a null manager this shows NO_DMS; with a manager lacking a current
					// channel it shows the state-based notification or the please-wait view.
					playCurrentChannel(false);
				}
			}
		} else {
			ret = true;
		}
		return ret;
	}

	
	/**
	 * Each change of the selected page is reported to the zap listener with firstTime false.
	 */
	private void setSelectedIndex(int index) {
		m_selectedIndex = index;
		if (m_channelZapcb != null) {
			m_channelZapcb.onChannelZapped(m_selectedIndex, m_currentChannelItemType, false);
		}
	}
	
	@Override
	public void setPositionOnLayout(int index) {
		super.setPositionOnLayout(index);
		// m_firstVisiblePosition is read after the base call, so the selected index follows
		// wherever the base list placed the first visible page and the zap listener is told about
		// it.
		setSelectedIndex(m_firstVisiblePosition);
	}

	public void setSelectedChannel(ChannelItem.ItemType type, int channelIndex, boolean isByUserAction) {
		// Negative indexes throw; a valid index is silently ignored until both the manager and the
		// adapter exist.
		if (channelIndex < 0) {
			throw new InvalidParameterException("channelIndex < 0");
		}
		if ((m_TADDataManager == null) || (m_videoViewAdapter == null)) {
			//Nothing to select without tad info and adapter.
		} else {
			// The type is set before positioning so the adapter's count and items come from the
			// newly chosen list.
			m_currentChannelItemType = type;
			setPositionOnLayout(channelIndex);//set the index to be selected.
			handlePageChange(channelIndex);//force page change.
		}
	}

	@Override
	public void onPageChange(int selectedIndex, boolean isByUserAction) {
		if (selectedIndex >= 0) {
			TLog.d(LOG, "Player detached and the new page is " + selectedIndex);
			//Move the page in handler. The user sees page without waiting...
			m_messageHandler.removeMessages(PAGE_CHANGE_COMPLETE_EVENT);
			final Message message = m_messageHandler.obtainMessage(PAGE_CHANGE_COMPLETE_EVENT, selectedIndex, (isByUserAction?1:0));
			m_messageHandler.sendMessage(message);
		}
	}
	
	/**
	 * Queues the target channel only when it differs from the channel playing in the playback
	 * view, or when nothing is playing there; nothing happens until the controller has a
	 * container. It always returns true. Example: playing channel A, swipe to page 3 holding B, so
	 * B is queued, the timeout restarts, the controller gets B, page 3 becomes selected and the
	 * pages redraw.
	 */
	private boolean handlePageChange(int index) {
		final TADViewContainer container = (TADViewContainer) m_TADPlaybackController.getParent();
		if (container == null) {
			TLog.w(LOG, "TADViewContainer is still not attached");
		} else {
			// The adapter is read here without a null check; callers reach this only with an
			// adapter set, either through setSelectedChannel's guard or through page changes of
			// the list that owns the adapter.
			final ChannelItem toChannel = (ChannelItem)m_videoViewAdapter.getItem(index);
			final ChannelItem prevChannel = m_TADPlaybackController.getChannelItem();
			boolean bIsAddToRequestQueue = false;
			if (toChannel == null) {
				TLog.i(LOG, "FAILED playback: no item at channel index " + index);							
			} else if (m_TADPlaybackController.isInPlaybackView() && (prevChannel != null)) {
				//Since still playing and zap
				if (prevChannel.equals(toChannel)) {
					TLog.i(LOG, "Same channel is playing - " + prevChannel.m_channelName + "->" + toChannel.m_channelName);
				} else {
					//Channel has changed...
					TLog.i(LOG, "Zap channel:" + prevChannel.m_channelName + "->" + toChannel.m_channelName);
					bIsAddToRequestQueue = true;
				}
			} else {
				TLog.i(LOG, "Starting playback of channel " + toChannel.m_channelName);
				bIsAddToRequestQueue = true;
			}
			if (bIsAddToRequestQueue) {
				m_requestQueue.offer(toChannel);
				// Each queued request restarts the 30-second timeout, so it counts from the latest
				// request rather than the oldest.
				m_messageHandler.removeMessages(CONTAINER_UPDATE_TIMEOUT_EVENT);
				m_messageHandler.sendEmptyMessageDelayed(CONTAINER_UPDATE_TIMEOUT_EVENT, CONTAINER_UPDATE_WAIT_TIME);//30secs
				m_TADPlaybackController.setChannelItem(toChannel);
				setSelectedIndex(index);
				m_TADPlaybackController.showPlayerView();
				// Redrawing lets getItemViewType mark the new selected page as the player page.
				m_videoViewAdapter.notifyDataSetChanged();
			}
		}
		return true;
	}


	/**
	 * bIsStartup decides what a missing manager means: at startup the please-wait view shows and
	 * NO_DMS follows after 5 seconds unless the manager appears first; otherwise NO_DMS shows at
	 * once.
	 */
	private void playCurrentChannel(boolean bIsStartup) {
		if (m_TADDataManager == null) {
			if (bIsStartup) {
				m_messageHandler.removeMessages(DMS_DETECT_ERROR_EVENT);
				m_TADPlaybackController.showPleaseWait();
				m_messageHandler.sendEmptyMessageDelayed(DMS_DETECT_ERROR_EVENT, DMS_DETECT_WAIT_TIME);//5secs
			} else {
				m_TADPlaybackController.showNotificationView(TADConstants.TadError.NO_DMS);
			}
		} else {
			final ChannelData ch = m_TADDataManager.getCurrentChannel();
			if (ch.m_item != null) {
				//Make sure we do not start a playback for a RECORDING on WATCHTV page...
				if (ch.m_item.m_channelListType == ItemType.UNKNOWN) {
					m_TADPlaybackController.showNotificationView(TADConstants.TadError.CURRENT_CHANNEL_DATA);
				} else if (ch.m_item.m_channelListType == ItemType.PVR_RECORDING) {
					m_TADPlaybackController.showNotificationView(TADConstants.TadError.GENERIC);
				} else {
					final ChannelItem prevChannel = m_TADPlaybackController.getChannelItem();
					// Playback restarts only when the controller has no channel, is not in the
					// playback view, or holds a different channel.
					if ((prevChannel == null) || !m_TADPlaybackController.isInPlaybackView() || !prevChannel.equals(ch.m_item)) {
						m_currentChannelItemType = ch.m_item.m_channelListType;
						m_TADPlaybackController.setPlayableURLPrefix(m_TADDataManager.getPlayableURLPrefix());
						m_TADPlaybackController.setChannelItem(ch.m_item);
						// ch.m_index is turned into a zero-based page with minus one, so a current
						// channel with m_index 5 selects page 4. This also fires the zap listener
						// with firstTime false before the firstTime true call below.
						setPositionOnLayout(ch.m_index - 1);
						m_TADPlaybackController.showPlayerView();
						if (m_videoViewAdapter != null) {
							m_videoViewAdapter.notifyDataSetChanged();
						}
						// firstTime true is sent only when the controller had no channel before
						// this call.
						if ((m_channelZapcb != null) && (prevChannel == null)) {
							//First channel shown: notify listener as initial zap
							m_channelZapcb.onChannelZapped(m_selectedIndex, m_currentChannelItemType, true);
						}
					} else {
						//Same channel already playing
						m_TADPlaybackController.setChannelItem(ch.m_item);
					}
				}
			} else if (m_TADDataManager.getCurrentTADState() == TAD_STATE.TAD_ERROR) {
				// With no current channel item: an error state shows GENERIC, a ready state with
				// zero WATCH_TV and zero WATCH_SATELLITE channels shows NO_CHANNEL, and anything
				// else waits.
				m_TADPlaybackController.showNotificationView(TADConstants.TadError.GENERIC);
			} else if (m_TADDataManager.getCurrentTADState() == TAD_STATE.TAD_READY 
					&& m_TADDataManager.getChannelItemCount(ChannelItem.ItemType.WATCH_TV) == 0 
					&& m_TADDataManager.getChannelItemCount(ChannelItem.ItemType.WATCH_SATELLITE) == 0) {
				m_TADPlaybackController.showNotificationView(TADConstants.TadError.NO_CHANNEL);
			} else {
				m_TADPlaybackController.showPleaseWait();
			}
		}
	}

	/**
	 * Polls the queue from the oldest entry until one equals the TV's current channel; entries
	 * before the match are discarded. Example: queue 101, 102, 103 and the TV reports 102, so 101
	 * is dropped, 102 matches, 103 is still pending and the controller is told the update finished
	 * with null, leaving the timeout running. With no match the queue ends up empty and the change
	 * is treated as made on the TV.
	 */
	private void onCurrentChannelUpdatedInTV() {
		/* if playback is triggered from local UI:
		 * queue contents:
		 *     channels to be zapped on +1
		 *     5     4     3     2     1
		 * -->[505] [503] [567] [599] [322]-->ZAPPING!!
		 * after container update was received we can see
		 *     2     1
		 * -->[567] [322]-->[322] received from TV changing before CU_UPDATED
		 * -->so force zap according to OTA...
		 * if playback is triggered from OTA:
		 * assuming no UI controlled playback is pending...
		 */
		if (m_TADDataManager == null) {
			TLog.w(LOG, "onCurrentChannelUpdatedInTV with m_TADDataManager == null!!");
			// Each path still calls channelUpdateCompleted, passing null when there is no channel
			// to confirm, so the controller always gets an end for the update started by
			// channelUpdateStarted.
			m_TADPlaybackController.channelUpdateCompleted(null);
		} else if (m_videoViewAdapter != null) {
			final ChannelData ch = m_TADDataManager.getCurrentChannel();
			TLog.d(LOG, "current channel update received for " + ch.m_item.m_channelName);
			while (m_requestQueue.size() > 0) {
				final ChannelItem queueChannel = m_requestQueue.poll();
				if (queueChannel == null) {
					TLog.w(LOG, "Could not get queueChannel even if size() > 0");
					m_requestQueue.clear();
					break;
				} else {
					TLog.d(LOG, "Removed channel from queue:" + queueChannel.m_channelName);
					if (queueChannel.equals(ch.m_item)) {
						TLog.d(LOG, "channel match found");
						if (m_requestQueue.size() == 0) {
							TLog.d(LOG, "no UI Request queue pending");
							m_messageHandler.removeMessages(CONTAINER_UPDATE_TIMEOUT_EVENT);
							m_TADPlaybackController.setChannelItem(ch.m_item);
							m_TADPlaybackController.channelUpdateCompleted(ch.m_item);
						} else {
							TLog.d(LOG, "Request queue not empty, Size:" + m_requestQueue.size());
							//Notify UI that update is completed
							m_TADPlaybackController.channelUpdateCompleted(null);
						}
						return;
					}
				}
			}
			//No queued request matched: the channel was changed on the TV, follow it
			TLog.i(LOG, "Channel change happened from TV, following TV:" + ch.m_item.m_channelName);
			// Following the TV cancels the timeout, since the queue is now empty.
			m_messageHandler.removeMessages(CONTAINER_UPDATE_TIMEOUT_EVENT);
			playCurrentChannel(false);
			m_TADPlaybackController.channelUpdateCompleted(ch.m_item);
		} else {
			TLog.w(LOG, "onCurrentChannelUpdatedInTV with m_videoViewAdapter == null!!");
			m_TADPlaybackController.channelUpdateCompleted(null);
		}
	}

	/**
	 * With the manager cleared, getCount reports one page and getItem returns null, so the pages
	 * collapse to the notification page; the next resetTadInfo fetches the manager from
	 * m_currentDevice again.
	 */
	private void onDeviceLost() {
		m_TADPlaybackController.showNotificationView(TADConstants.TadError.DEVICE_LOST);  
		m_TADDataManager = null;
		setPositionOnLayout(0); // Move to first item as list data maybe invaild. 
		if (m_videoViewAdapter != null) {
			m_videoViewAdapter.notifyDataSetChanged();// -get count is 1; -get view will return notification..
		}
	}

	/**
	 * Same reset as onDeviceLost, but the notification shown is NO_DMS.
	 */
	private void onDMSLost() {
		m_TADPlaybackController.showNotificationView(TADConstants.TadError.NO_DMS);  
		m_TADDataManager = null;
		setPositionOnLayout(0); // Move to first item as list data maybe invaild. 
		if (m_videoViewAdapter != null) {
			m_videoViewAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returning false for app messages lets the Handler also run its own handleMessage, as
		// Handler.Callback defines.
		boolean result = true;//Internal events are reported as handled, app messages are not
		if (msg.what == PAGE_CHANGE_COMPLETE_EVENT) {
			// A posted page move equal to the current selection is skipped, so a page that is
			// already selected is not queued again.
			if (msg.arg1 != m_selectedIndex) {
				TLog.d(LOG, "Moving page index to " + msg.arg1);
				result = handlePageChange(msg.arg1);
			} else {
				TLog.d(LOG, "page already in index " + msg.arg1);
			}
		} else if (msg.what == CONTAINER_UPDATE_TIMEOUT_EVENT) {
			//No matching channel update arrived in time: drop pending requests
			TLog.d(LOG, "Container update timeout, item count=" + m_requestQueue.size());
			// Unmatched requests are dropped so a later TV update cannot match a stale one and is
			// followed as a change from the TV.
			m_requestQueue.clear();
		} else if (msg.what == DMS_DETECT_ERROR_EVENT) {
			// The notification appears only if the 5-second wait ended without a manager.
			if (m_TADDataManager == null) {
				m_TADPlaybackController.showNotificationView(TADConstants.TadError.NO_DMS);
			}
		} else {
			final MessageID id = MessageID.getID(msg.what);
			switch(id) {
			case DM_CAPABILITY_ADDED_TAD:
				// Devices are compared with equals against msg.obj, so messages about other
				// devices are ignored.
				if ((m_currentDevice != null) && m_currentDevice.equals(msg.obj)) {
					TLog.i(LOG, "TAD Capability added for current device");
					if (resetTadInfo()) {
						playCurrentChannel(false);
					}
				}
				break;
			case DM_CAPABILITY_LOST_JS:
				if ((m_currentDevice != null) && m_currentDevice.equals(msg.obj)) {
					TLog.i(LOG, "DM_CAPABILITY_LOST_JS");
					// Losing this capability counts as device loss only when TAKE_AWAY_DISPLAY is
					// also gone.
					if (!m_currentDevice.hasCapability(ServiceCapability.TAKE_AWAY_DISPLAY)) {
						TLog.i(LOG, "device not online");
						onDeviceLost();
					}
				}
				break;
			case DM_CAPABILITY_LOST_TAD:
				if ((m_currentDevice != null) && m_currentDevice.equals(msg.obj)) {
					TLog.i(LOG, "DM_CAPABILITY_LOST_TAD");
					// If the device still has VIRTUAL_REMOTE only the DMS side is treated as lost;
					// otherwise the whole device is.
					if (!m_currentDevice.hasCapability(ServiceCapability.VIRTUAL_REMOTE)) {
						TLog.i(LOG, "device not online");
						onDeviceLost();
					} else {
						onDMSLost();
					}
				}
				break;
			case DM_DEVICE_LOST:
				if ((m_currentDevice != null) && m_currentDevice.equals(msg.obj)) {
					TLog.i(LOG, "DM_DEVICE_LOST");
					onDeviceLost();
				}
				break;
			case PM_SCREEN_OFF:
			case BM_BACKGROUND:
				// Non-phone builds release the player on screen-off or background; phone builds
				// use stop instead.
				if (!MRApplication.IS_PHONE) {
					TLog.i(LOG, "Action :" +id);
					releaseAdapter();
				}
				break;
			case PM_SCREEN_ON:
			case PM_UNLOCK_KEYGUARD:
				if (!MRApplication.IS_PHONE) {
					TLog.i(LOG, "Action :" +id);
					final KeyguardManager km =
							(KeyguardManager)  getContext().getSystemService(Context.KEYGUARD_SERVICE);
					// Playback resumes only when input is not restricted by the keyguard and the
					// app is in the foreground, so a screen turned on behind the lock screen does
					// not restart it.
					final boolean locked = km.inKeyguardRestrictedInputMode();
					if (!locked) {
						if (MRApplication.isApplicationInForeground()) {
							TLog.i(LOG, " Application came Foreground Resuming playback");
							createAdapter();
							if (resetTadInfo()) {
								playCurrentChannel(true);
							}
						}
					}
				}
				break;
			case BM_FOREGROUND:
				if (!MRApplication.IS_PHONE) {
					createAdapter();
					if (resetTadInfo()) {
						playCurrentChannel(true);
					}
					TLog.i(LOG, " Application came foreground: resuming playback");
				}
				break;
			case TAD_CURRENT_CHANNEL_ANALOG:
				m_TADPlaybackController.showNotificationView(TADConstants.TadError.CURRENT_CHANNEL_DATA);
				break;
			case TAD_TV_NOCHANNELS:
				m_TADPlaybackController.showNotificationView(TADConstants.TadError.NO_CHANNEL);  
				break;
			case TAD_CURRENT_CHANNEL_CHANGED:
				TLog.d(LOG, "current channel update received(before fetch)");
				//Notify UI that update has started
				m_TADPlaybackController.channelUpdateStarted();
				break;
			case TAD_CURRENT_CHANNEL_UPDATED:
				// A channel update arriving without a manager is used as the moment to fetch TAD
				// info and start playback.
				if (m_TADDataManager == null) {
					//TAD information not available
					TLog.d(LOG, "current channel update received(after fetch)->starting tad");
					if (resetTadInfo()) {
						playCurrentChannel(false);
					}
				} else {
					TLog.d(LOG, "current channel update received(after fetch)");
					onCurrentChannelUpdatedInTV();
				}
				break;
			case TAD_WATCHTV_UPDATED:
			case TAD_WATCHSAT_UPDATED:
				TLog.d(LOG, "Channel list fetch completed");
				if (m_TADDataManager != null) {
					final ChannelData ch = m_TADDataManager.getCurrentChannel();
					// After a list fetch the pages are moved to the current channel, again
					// converting m_index with minus one.
					setPositionOnLayout(ch.m_index - 1);
					if (m_videoViewAdapter != null) {
						m_videoViewAdapter.notifyDataSetChanged();
					}
				}
				break;
			case TAD_GENERIC_ERROR:
				m_TADPlaybackController.showNotificationView(TADConstants.TadError.GENERIC);  
				break;
			case TAD_NOTIFICATION_RETRY_CLICKED:
				playCurrentChannel(false);
				break;
			case TAD_DMS_ERROR:
				handlePlayBackError(msg);
				break;
			case TAD_STREAM_NO_ROUTE_ERROR:
				TLog.d(LOG, "DLNA: in TAD_STREAM_NO_ROUTE_ERROR");
				if (m_currentDevice != null) {
					// CHECK_AND_REMOVE_DEVICE is sent with the DMS id when the capability check on
					// the combined CONTENT_PROVIDER and TAKE_AWAY_DISPLAY flags passes, and with
					// the DMR id when PLAYBACK_CONTROLLER is present; both may be sent.
					if (m_currentDevice.hasCapability(ServiceCapability.CONTENT_PROVIDER | ServiceCapability.TAKE_AWAY_DISPLAY)) {
						MessagePumpEngine.sendAppMessage(MessageID.CHECK_AND_REMOVE_DEVICE, m_currentDevice.getDMSId());
					}
					if(m_currentDevice.hasCapability(ServiceCapability.PLAYBACK_CONTROLLER)) {
						MessagePumpEngine.sendAppMessage(MessageID.CHECK_AND_REMOVE_DEVICE, m_currentDevice.getDMRId());
					}
				}
				break;
			default:
				break;
			}
			result = false;
		}
		return result;
	}

	/**
	 * msg.obj is turned into a string and compared exactly: "503.0" retries playback, "503.6" is
	 * only logged, "503.4" and "503.9" both show PVR_RECORDING, and each other listed code shows
	 * its own notification. A null obj or an unlisted code changes nothing.
	 */
	private void handlePlayBackError(Message msg) {
		String errorCode = null;
		if (msg.obj != null){
			errorCode = msg.obj.toString();
		}
		TLog.w(LOG, "Error:" + errorCode);
		if (errorCode != null) {
			if (errorCode.equals("503.0")) {
				playCurrentChannel(false);
			} else if (errorCode.equals("503.1")) {
				m_TADPlaybackController.showNotificationView(TADConstants.TadError.GENERIC);
			} else if (errorCode.equals("503.2")) {
				m_TADPlaybackController.showNotificationView(TADConstants.TadError.MAX_CLIENT); 
			} else if (errorCode.equals("503.3")) {
				m_TADPlaybackController.showNotificationView(TADConstants.TadError.CAM); 
			} else if (errorCode.equals("503.4")) {
				m_TADPlaybackController.showNotificationView(TADConstants.TadError.PVR_RECORDING); 
			} else if (errorCode.equals("503.5")) {
				m_TADPlaybackController.showNotificationView(TADConstants.TadError.MULTIVIEW); 
			} else if (errorCode.equals("503.6")) {
				// TWO_CONNECTION_ERROR is only logged here.
				TLog.w(LOG, "TWO_CONNECTION_ERROR");
			} else if (errorCode.equals("503.7")) {
				m_TADPlaybackController.showNotificationView(TADConstants.TadError.NO_SIGNAL); 
			} else if (errorCode.equals("503.8")) {
				m_TADPlaybackController.showNotificationView(TADConstants.TadError.URI_RESTRICTED); 
			} else if (errorCode.equals("503.9")) {
				m_TADPlaybackController.showNotificationView(TADConstants.TadError.PVR_RECORDING); 
			} else if (errorCode.equals("503.10")) {
				m_TADPlaybackController.showNotificationView(TADConstants.TadError.HD_NOT_CONNECTED); 
			}
		}
	}

	public ChannelItem.ItemType getChannelItemType() {
		return m_currentChannelItemType;
	}

	public int getChannelIndex() {
		return m_selectedIndex;
	}

	public void changeVideoScalingMode(TADVideoScaleModes mode) {
		m_TADPlaybackController.changeVideoScalingMode(mode);
	}
	
	/**
	 * Only one listener is held; a new registration replaces the last, and null stops the
	 * callbacks.
	 */
	public void registerForChannelZapListener(onChannelZapListener callback) {
		m_channelZapcb = callback;
	}
	
	/**
	 * Adapter to create required type of view for the particular item index. TADViewContainer is used as
	 * container for all dynamic tad views. The container of the selected index gets the playback
	 * controller attached.
	 */
	class VideoViewAdapter extends  HorizontalListAdapter {
		/**
		 * The type depends only on whether a position is the selected page, so exactly one
		 * position at a time is offered the player.
		 */
		private static final int VIEW_TYPE_PLAYER = 0;
		private static final int VIEW_TYPE_CONTAINER = 1;


		@Override
		public int getCount() {
			// When there is no manager or the list is empty, one page is reported and the selected
			// index is forced to 0 as a side effect.
			final int channelCount;
			if (m_TADDataManager != null) {
				channelCount = m_TADDataManager.getChannelItemCount(m_currentChannelItemType);
				if (channelCount <= 0) {
					//No channels: show a single page instead
					TLog.w(LOG, "VideoViewAdapter:getCount channelList is null or empty");
				} else {
					return channelCount;
				}
			} else {
				TLog.w(LOG, "VideoViewAdapter:getCount Tad manager null");
			}
			//return 1 always, with index = 0
			m_selectedIndex = 0;
			return 1;
		}

		@Override
		public Object getItem(int position) {
			// Null when there is no manager or when the manager has no item at this position in
			// the current list.
			ChannelItem item = null;
			if (m_TADDataManager != null) {
				item =  m_TADDataManager.getChannelItem(m_currentChannelItemType, position);
				if (item == null) {
					TLog.w(LOG, "Getting channel error for " + position + " " + m_currentChannelItemType);
				}
			} else {
				TLog.w(LOG, "Getting channel  Tad manager null " + position + " " + m_currentChannelItemType);
			}			
			return item;
		}

		@Override
		public long getItemId(int position) {
			// The channel number is the id, and 0 when there is no item.
			ChannelItem ch = (ChannelItem)getItem(position);
			return ((ch != null) ? ch.m_channelNumber : 0);
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TLog.i(LOG, "getView:" + position +",Selected=" + m_selectedIndex);
			// The player is attached only while creating a new container for the selected position
			// whose controller has no parent; a reused convertView keeps whatever it already
			// holds.
			TADViewContainer container = (TADViewContainer)convertView;
			if (container == null) {
				final LayoutInflater  inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				container = (TADViewContainer) inflater.inflate(R.layout.tad_view_container, null);
				if (getItemViewType(position) == VIEW_TYPE_PLAYER) {
					//Attach playerview only to one container
					if (m_TADPlaybackController.getParent() == null) {
						TLog.i(LOG, "m_TADPlaybackController attached to index=" + position  +",Selected=" + m_selectedIndex);
						container.attachPlayer(m_TADPlaybackController);
					} else {
						TLog.e(LOG, "m_TADPlaybackController already has a parent !!");
					}
				}
			}
			final ChannelItem currentItem = (ChannelItem) getItem(position);
			// When the item is null the container keeps the channel it showed before.
			if (currentItem != null) {
				// As it might be reused...
				container.setChannelItem((ChannelItem) getItem(position));
			}

			return container;
		}

		@Override
		public int getItemViewType(int position) {
			// Because this reads m_selectedIndex, changing the selection and notifying the adapter
			// moves which position gets the player container.
			return (m_selectedIndex == position) ? VIEW_TYPE_PLAYER : VIEW_TYPE_CONTAINER ;
		}

		@Override
		public int getViewTypeCount() {
			return 2;//Tricking layout to think that there are many view type...
		}

		@Override
		public SCROLL_TYPE getScreenType() {
			return SCROLL_TYPE.PAGE;
		}

	    @Override
	    public void notifyDataSetChanged () {
	    	super.notifyDataSetChanged();
	    }
	    
	    @Override
		public boolean isRelayoutOnDataSetChanged() {
			return false;
		}

	}

	/**
	 * firstTime is true only for the first channel shown by playCurrentChannel; changes of
	 * selected page send false.
	 */
	public interface onChannelZapListener  {
		public void onChannelZapped(int selectedIndex, ChannelItem.ItemType channelListType, boolean firstTime); 
	}

}
