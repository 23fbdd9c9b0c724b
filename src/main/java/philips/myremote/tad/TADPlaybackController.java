/*
 * A RelativeLayout that coordinates a TADPlaybackView child with a channel-name label, a progress
 * spinner, wait text and an inflated notification view, and switches among three display states.
 * Player callbacks first cancel every pending message and then post one message to m_handler, and
 * handleMessage runs the matching UI routine. showPlayerView, showNotificationView and
 * showPleaseWait record m_showState, which resumeViewState replays each time the player reports it
 * is attached. Child views are looked up in onAttachedToWindow and dropped in
 * onDetachedFromWindow, and most show routines skip their view updates while those references are
 * null.
 */
package philips.myremote.tad;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import philips.myremote.MRAPreferences;
import philips.myremote.MRApplication;
import philips.myremote.utils.TLog;
import philips.oneremote.R;

/**
 * Implements the playback view's state listener and information provider, the handler callback
 * that receives the posted player events, and the listener for the channel-name zoom-out
 * animation.
 */
public class TADPlaybackController  extends RelativeLayout implements
        TADPlaybackView.OnMediaPlayerStateChanged, TADPlaybackView.InformationProvider, Handler.Callback, Animation.AnimationListener {

    /**************************************************************************************************
     Private Variables
     **************************************************************************************************/
    private static final String LOG = TADPlaybackController.class.getSimpleName();
    /** Timeouts and constants */
    private static final int TEXT_ZOOMOUT_ANIMATION_DURATION = 1 * 1000;
    /**
     * Delay in milliseconds between onMediaPlayStarted and the start of the zoom-out, so 2000 ms
     * pass before the label animates.
     */
    private static final int WAIT_FOR_ZOOMOUT_ANIMATION = 2 * 1000;
    /**
     * After 5000 ms with no zoom-out or error to cancel it, the wait text appears. The timer is
     * armed by showPlayerView and by showMediaPlayerNotPlaying.
     */
    private static final int WAIT_FOR_MORE_TIME_TIMEOUT = 5 * 1000;
    /**
     * Message codes for m_handler only need to be distinct. The error message carries the error's
     * ordinal in arg1.
     */
    private static final int MEDIA_PLAYER_ERROR  = 1000;
    private static final int MEDIA_PLAYER_ATTACHED = 1001;
    private static final int MEDIA_PLAYER_STARTED = 1002;
    private static final int MEDIA_PLAYER_STOPPED = 1003;
    private static final int MEDIA_PLAYER_COMPLETED = 1004;
    private static final int MEDIA_PLAYER_WAIT_TIME_EVENT = 1005;
    /**
     * This variable holds current state of the view. There can be three states in which this view
     * can be shown:
     *  1. PLEASE_WAIT   : This is the state when media player has just started and there is no media playing.
     *  2. NOTIFICATION  : This is the state, when error condition happens.
     *  3. PLAYER        : This is the state when the player view is shown.
     */
    private enum ShowState {
        PLEASE_WAIT,
        NOTIFICATION,
        PLAYER
    }
    /**
     * Kept across detach and re-attach, so that resumeViewState can rebuild the same screen.
     */
    private ShowState m_showState = ShowState.PLEASE_WAIT;
    /**
     * True only from zoomOutAnimation until the next state change. onBufferingEnd hides the
     * spinner only while it is true, so buffering before the zoom-out leaves the spinner showing.
     */
    private boolean m_bIsPlayingFullyStarted = false;
    /**
     * The last error shown. It is replayed when the NOTIFICATION state is restored on attach.
     */
    private TADConstants.TadError m_tadErrorType = TADConstants.TadError.GENERIC;
    /** UI Components */
    private TADPlaybackView m_playbackView = null;
    private TextView m_channelName;
    private TextView m_waitText;
    private ProgressBar m_progressBar;
    /** Channel details to playback */
    private ChannelItem m_channelItem = null;
    /**
     * Passed together with the channel to the playback view in showPlayerView and
     * channelUpdateCompleted.
     */
    private String m_playableURLPrefix = null;
    /** Message Handler for media player messages */
    private final Handler m_handler = new Handler(this);
    /** Variable used to create Notification view */
    private TADViewNotifications m_notificationScreen;
    /**
     * Starts as FIT_SCREEN. The playback view reads it back through getVideoScalingMode.
     */
    private TADConstants.TADVideoScaleModes m_videoScaleMode = TADConstants.TADVideoScaleModes.FIT_SCREEN;

    /**************************************************************************************************
     Extended Methods
     **************************************************************************************************/
    public TADPlaybackController(final Context context) {
        super(context);
    }
    public TADPlaybackController(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    public TADPlaybackController(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Child lookups run only while m_playbackView is null, which is true at first and again after
     * onDetachedFromWindow clears it. A re-attach therefore looks the children up again and
     * re-registers the listeners. The layout must contain these ids, or the casts and calls fail.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        /* Look up the view references only once */
        if (null == m_playbackView) {
            /**
             * Initialize media player instance and set this class as callback to get media player events
             */
            m_playbackView = (TADPlaybackView) findViewById(R.id.playback_view);
            m_playbackView.setPlaybackListener(this);
            m_playbackView.setInformationProvider(this);
            m_channelName = (TextView) findViewById(R.id.tad_channelname);
            m_progressBar = (ProgressBar) findViewById(R.id.progress_bar);
            m_waitText    = (TextView) findViewById(R.id.wait_text);
        }
    }

    /**
     * Only the STARTED and COMPLETED messages are removed here. The routines reached by the other
     * codes check m_playbackView or m_waitText before touching views. m_showState is kept so the
     * next attach can restore it.
     */
    @Override
    protected void onDetachedFromWindow() {
        m_channelName.clearAnimation();
        m_handler.removeMessages(MEDIA_PLAYER_STARTED);
        m_handler.removeMessages(MEDIA_PLAYER_COMPLETED);
        m_playbackView.setPlaybackListener(null);
        m_playbackView.setInformationProvider(null);
        removeNotificationView();
        m_playbackView = null;
        m_channelName = null;
        m_progressBar = null;
        m_waitText = null;
        m_bIsPlayingFullyStarted = false;
        super.onDetachedFromWindow();
    }



    /**************************************************************************************************
     Private methods
     **************************************************************************************************/
    /**
     * Helper routine to remove notification view if it is present
     */
    private void removeNotificationView() {
        // Nulling the field makes repeated calls harmless no-ops.
        if (m_notificationScreen != null) {
            removeView(m_notificationScreen);
            m_notificationScreen = null;
        }
    }
    /**
     * Called when the media player is attached. Restores the view to the last shown state.
     */
    private void resumeViewState() {
        // Runs from the ATTACHED message. In the PLAYER state it skips showPlayerView when the
        // playback view already has a play request, so play is not issued twice.
        switch(m_showState) {
            case PLEASE_WAIT:
                showPleaseWait();
                break;
            case NOTIFICATION:
                showNotificationView(m_tadErrorType);
                break;
            case PLAYER:
                if ((m_playbackView != null) && (!m_playbackView.isPlayingRequested())) {
                    showPlayerView();
                }
                break;
        }
    }
    public void setPlayableURLPrefix(String playableURLPrefix) {
        m_playableURLPrefix = playableURLPrefix;
    }
    public void setChannelItem(ChannelItem channelItem) {
        m_channelItem = channelItem;
    }
    public ChannelItem getChannelItem() {
        return m_channelItem;
    }
    /**
     * State becomes PLAYER even when the channel or the views are missing. In that case only a
     * warning is logged, and a later attach replays this routine through resumeViewState.
     * Otherwise it shows the centered channel name and the spinner, starts playback and arms the
     * wait timer.
     */
    public void showPlayerView() {
        TLog.d(LOG, "showPlayerView");
        m_showState = ShowState.PLAYER;
        if ((m_channelItem != null) && (m_playbackView != null)) {
            m_channelName.clearAnimation();
            // The channel name must be non-null. An empty name clears the label.
            if (!m_channelItem.m_channelName.isEmpty()) {
                m_channelName.setText(m_channelItem.m_channelName);
            } else {
                m_channelName.setText("");
            }
            m_bIsPlayingFullyStarted = false;
            m_channelName.setVisibility(VISIBLE);
            removeNotificationView();
            m_waitText.setVisibility(GONE);
            m_playbackView.setVisibility(VISIBLE);
            m_playbackView.setChItem(m_channelItem,m_playableURLPrefix);
            m_playbackView.play();
            m_progressBar.setVisibility(VISIBLE);
            invalidate();
            // Cancelled by zoomOutAnimation, showNotificationView or removeAllMessages. Otherwise
            // the wait text appears after 5 s.
            m_handler.sendEmptyMessageDelayed(MEDIA_PLAYER_WAIT_TIME_EVENT,WAIT_FOR_MORE_TIME_TIMEOUT);
            MRApplication.trackScreenView(MRApplication.ScreenView.TAD_STREAMING);
        } else {
            TLog.w(LOG, "showPlayerView: channelItem is null or view not initialized");
        }
    }
    /**
     * State and error are stored even while detached, so that resumeViewState can redraw them
     * later. With views present, it stops playback, hides every child and inflates the layout
     * chosen for the error.
     */
    public void showNotificationView(TADConstants.TadError tadErrorType) {
        TLog.d(LOG, "showNotificationView");
        m_bIsPlayingFullyStarted = false;
        m_handler.removeMessages(MEDIA_PLAYER_WAIT_TIME_EVENT);
        m_showState = ShowState.NOTIFICATION;
        m_tadErrorType = tadErrorType;
        if (m_playbackView != null) {
            TLog.d(LOG, " Notification View :tadErrorType : "+tadErrorType);
            m_playbackView.stop();
            m_playbackView.setVisibility(GONE);
            m_channelName.clearAnimation();
            m_channelName.setVisibility(GONE);
            m_progressBar.setVisibility(GONE);
            m_waitText.setVisibility(GONE);
            removeNotificationView();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Nine errors share the general layout. HD_NOT_CONNECTED and PVR_RECORDING share the
            // pvr layout, and CAM and URI_RESTRICTED share the cam layout. TWO_CONNECTION_ERROR,
            // and any constant not listed, inflates nothing, so all children stay hidden and no
            // notification is added.
            switch(tadErrorType) {
                case NO_CHANNEL:
                case DTCP_IP:
                case NO_JOINTSPACE:
                case GENERIC:
                case NO_SIGNAL:
                case CONNECTION_TIME_OUT:
                case BUFFER_OVER_FLOW:
                case HANDSHAKE_FAILED:
                case DECRYPTION_FAILED:
                    m_notificationScreen = (TADViewNotifications) inflater.inflate(R.layout.tad_view_notifications, null);
                    break;
                case HD_NOT_CONNECTED:
                    m_notificationScreen = (TADViewNotifications) inflater.inflate(R.layout.tad_view_notifications_pvr, null);
                    break;
                case NO_DMS:
                    m_notificationScreen = (TADViewNotifications) inflater.inflate(R.layout.tad_view_notifications_settings, null);
                    break;
                case MAX_CLIENT:
                    m_notificationScreen = (TADViewNotifications) inflater.inflate(R.layout.tad_view_notifications_maxtad, null);
                    break;
                case PVR_RECORDING:
                    m_notificationScreen = (TADViewNotifications) inflater.inflate(R.layout.tad_view_notifications_pvr, null);
                    break;
                case TWO_CONNECTION_ERROR:
                    TLog.w(LOG, "TWO_CONNECTION_ERROR");
                    break;
                case DEVICE_LOST:
                    m_notificationScreen = (TADViewNotifications) inflater.inflate(R.layout.tad_view_notifications_devicelost, null);
                    break;
                case MULTIVIEW:
                    m_notificationScreen = (TADViewNotifications) inflater.inflate(R.layout.tad_view_notifications_multiview, null);
                    break;
                case CAM:
                    m_notificationScreen = (TADViewNotifications) inflater.inflate(R.layout.tad_view_notifications_cam, null);
                    break;
                case CURRENT_CHANNEL_DATA:
                    m_notificationScreen = (TADViewNotifications) inflater.inflate(R.layout.tad_view_notifications_currentchanneldata, null);
                    break;
                case INVALID_INPUT_STREAM:
                    m_notificationScreen = (TADViewNotifications) inflater.inflate(R.layout.tad_view_notifications_invalidstream, null);
                    break;
                case URI_RESTRICTED:
                    m_notificationScreen = (TADViewNotifications) inflater.inflate(R.layout.tad_view_notifications_cam, null);
                    break;
            }
            if (m_notificationScreen != null) {
                // The notification fills the whole layout. Because it is added as the last child,
                // it draws above the others.
                RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                addView(m_notificationScreen, params);
            }
        }
    }
    /**
     * This method will be called each time we had started media player and it has been stopped.
     */
    private void showMediaPlayerNotPlaying() {
        // In the PLAYER state after a stop, it keeps the name and spinner visible, hides the wait
        // text and restarts the 5 s wait timer. In other states it only clears the flag.
        TLog.d(LOG, "showMediaPlayerNotPlaying");
        m_bIsPlayingFullyStarted = false;
        if ((m_playbackView != null) && (m_showState == ShowState.PLAYER)) {
            m_handler.sendEmptyMessageDelayed(MEDIA_PLAYER_WAIT_TIME_EVENT, WAIT_FOR_MORE_TIME_TIMEOUT);
            m_channelName.clearAnimation();
            m_channelName.setVisibility(VISIBLE);
            m_progressBar.setVisibility(VISIBLE);
            removeNotificationView();
            m_waitText.setVisibility(GONE);
        }
    }
    private void showMediaPlayerPlayingCompleted() {
        // Unlike a stop, completion hides the spinner and arms no wait timer. The channel name
        // stays visible.
        TLog.d(LOG, "showMediaPlayerPlayingCompleted");
        m_bIsPlayingFullyStarted = false;
        if (m_showState == ShowState.PLAYER) {
            m_channelName.clearAnimation();
            m_channelName.setVisibility(VISIBLE);
            m_progressBar.setVisibility(GONE);
            removeNotificationView();
            m_waitText.setVisibility(GONE);
        }
    }
    private void showWaitMoreTime() {
        TLog.d(LOG, "showWaitMoreTime");
        // The null check covers a wait-timer message that is still queued after detach.
        if (m_waitText != null && m_showState == ShowState.PLAYER) {
            m_waitText.setVisibility(VISIBLE);
        }
    }

    /**
     * This routine will be called after media play has started. It removes the channel name
     * from center of the screen with a fading zoom out animation.
     */
    private void zoomOutAnimation() {
        TLog.d(LOG, "zoomOutAnimation");
        // Set before the animation starts, so any later buffering end hides the spinner.
        m_bIsPlayingFullyStarted = true;
        m_handler.removeMessages(MEDIA_PLAYER_WAIT_TIME_EVENT);
        removeNotificationView();
        // The set's 1000 ms duration is applied to both children. The scale grows the label from
        // 1x to 5x around its own center while it fades.
        AnimationSet animationSet = new AnimationSet(false);
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        Animation zoomOut = new ScaleAnimation(1.0F, 5.0F, 1.0F, 5.0F, Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F);
        animationSet.setDuration(TEXT_ZOOMOUT_ANIMATION_DURATION);
        animationSet.setAnimationListener(this);
        animationSet.addAnimation(fadeOut);
        animationSet.addAnimation(zoomOut);
        // Clearing first stops any earlier animation on the label before the new one begins.
        m_channelName.clearAnimation();
        m_channelName.startAnimation(animationSet);
    }
    /**
     * This method will show please wait view with loader spinning.
     */
    public void showPleaseWait() {
        // Shows the spinner and the wait text with the player and the label hidden. Unlike
        // showNotificationView, it does not call stop on the playback view.
        TLog.d(LOG, "showPleaseWait");
        m_bIsPlayingFullyStarted = false;
        m_showState = ShowState.PLEASE_WAIT;
        if (m_playbackView != null) {
            m_waitText.setVisibility(VISIBLE);
            m_progressBar.setVisibility(VISIBLE);
            removeNotificationView();
            m_playbackView.setVisibility(GONE);
            m_channelName.clearAnimation();
            m_channelName.setVisibility(GONE);
        }
    }


    /**************************************************************************************************
     Animation Listener
     **************************************************************************************************/
    @Override
    public void onAnimationEnd(Animation animation) {
        // The label is hidden only if playback is still going when the animation ends. Otherwise
        // it stays visible.
        if (m_playbackView.isPlayingOngoing()){
            m_channelName.setVisibility(GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Hides the loading indicators at the moment the label starts to zoom, which signals that
        // playback has begun.
        m_progressBar.setVisibility(GONE);
        m_waitText.setVisibility(GONE);
    }

    /**************************************************************************************************
     Media Player Listener
     **************************************************************************************************/
    @Override
    public void onPlayerAttached() {
        TLog.d(LOG, "onPlayerAttached");
        // Each player callback cancels all pending messages first, so only the latest event is
        // handled. For example, a stop that arrives within 2 s of a start drops the delayed
        // zoom-out.
        removeAllMessages();
        m_handler.sendEmptyMessage(MEDIA_PLAYER_ATTACHED);
    }

    @Override
    public int getBitRate() {
        // The bit rate comes from preferences and is read each time the playback view asks.
        return MRAPreferences.getBitRate();
    }

    @Override
    public void onPlayerDetached() {

    }

    @Override
    public void onMediaPlayStarted() {
        TLog.d(LOG, "onMediaPlayStarted");
        removeAllMessages();
        // The 2000 ms wait means a stop, completion or error reported sooner cancels the zoom-out
        // entirely.
        m_handler.sendEmptyMessageDelayed(MEDIA_PLAYER_STARTED,WAIT_FOR_ZOOMOUT_ANIMATION);
    }

    @Override
    public void onBufferingStart() {
        // Buffering updates change the spinner directly, without going through the handler queue.
        m_progressBar.setVisibility(VISIBLE);
    }

    @Override
    public void onBufferingEnd() {
        // Buffering that ends before the zoom-out leaves the spinner as it is, because the
        // zoom-out animation start hides it.
        if (m_bIsPlayingFullyStarted) {
            TLog.d(LOG, "Removing buffering notification");
            m_progressBar.setVisibility(GONE);
        } else {
            TLog.d(LOG, "onBufferingEnd");
        }
    }

    @Override
    public void onMediaPlayStopped() {
        TLog.d(LOG, "onMediaPlayStopped");
        removeAllMessages();
        m_handler.sendEmptyMessage(MEDIA_PLAYER_STOPPED);
    }

    @Override
    public void onMediaPlayCompleted() {
        TLog.d(LOG, "onMediaPlayCompleted");
        removeAllMessages();
        m_handler.sendEmptyMessage(MEDIA_PLAYER_COMPLETED);
    }

    @Override
    public void onMediaError(TADConstants.TadError error) {
        TLog.d(LOG, "onMediaError");
        removeAllMessages();
        // The enum crosses the queue as an ordinal in arg1, and handleMessage maps it back with
        // values()[arg1]. For example, ordinal 3 becomes the fourth constant. The error passed in
        // must be non-null.
        Message msg = m_handler.obtainMessage(MEDIA_PLAYER_ERROR, error.ordinal(), 0);
        m_handler.sendMessage(msg);
    }

    public void changeVideoScalingMode(TADConstants.TADVideoScaleModes videoScaleMode) {
        // The mode is stored even while detached, so getVideoScalingMode reports it once a
        // playback view exists.
        this.m_videoScaleMode = videoScaleMode;
        if (null != m_playbackView)
            m_playbackView.onVideoScalingModeChanged(videoScaleMode);
    }

    /**
     * This method will return the selected video scaling mode.
     */
    @Override
    public TADConstants.TADVideoScaleModes getVideoScalingMode() {
        return m_videoScaleMode;
    }
    public void channelUpdateStarted() {
        // Forwards to the playback view and does nothing while detached.
        if (m_playbackView != null) {
            m_playbackView.channelUpdateStarted();
        }
    }
    public void channelUpdateCompleted(ChannelItem channelItem) {
        if (m_playbackView != null) {
            // The stored URL prefix travels with the updated channel, matching the call in
            // showPlayerView.
            m_playbackView.channelUpdateCompleted(channelItem, m_playableURLPrefix);
        }
    }

    /**
     * Tells whether the player view is currently the shown state.
     */
    public boolean isInPlaybackView() {
        // Reflects the requested state, not whether media is actually playing.
        return (m_showState == ShowState.PLAYER);
    }


    /**************************************************************************************************
     Message Handler
     **************************************************************************************************/
    @Override
    public boolean handleMessage(Message msg) {
        // Every message is reported as handled, including codes that match no case.
        switch(msg.what) {
            case MEDIA_PLAYER_ERROR:
                showNotificationView(TADConstants.TadError.values()[msg.arg1]);
                break;
            case MEDIA_PLAYER_ATTACHED:
                resumeViewState();
                break;
            case MEDIA_PLAYER_STARTED:
                zoomOutAnimation();
                break;
            case MEDIA_PLAYER_STOPPED:
                showMediaPlayerNotPlaying();
                break;
            case MEDIA_PLAYER_COMPLETED:
                showMediaPlayerPlayingCompleted();
                break;
            case MEDIA_PLAYER_WAIT_TIME_EVENT:
                showWaitMoreTime();
                break;
        }
        return true;
    }
    private void removeAllMessages() {
        // Covers all six codes, including the pending wait timer and any delayed zoom-out.
        m_handler.removeMessages(MEDIA_PLAYER_ATTACHED);
        m_handler.removeMessages(MEDIA_PLAYER_STARTED);
        m_handler.removeMessages(MEDIA_PLAYER_STOPPED);
        m_handler.removeMessages(MEDIA_PLAYER_COMPLETED);
        m_handler.removeMessages(MEDIA_PLAYER_ERROR);
        m_handler.removeMessages(MEDIA_PLAYER_WAIT_TIME_EVENT);

    }
}
