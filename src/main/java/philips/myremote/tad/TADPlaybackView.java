/*
 * Plays a channel's stream in a surface view by routing it through a local TADStreamProxy. play()
 * points the proxy at the channel URL and starts streaming. Once a surface exists, a player is
 * created on the proxy's local source and prepared asynchronously. Deferred work (surface setup
 * retries, starts, resets, full restarts, socket-close recovery) runs as messages on one Handler
 * whose callback is this view, and stale messages are dropped or cancelled. Player errors,
 * completion and proxy callbacks lead to kill-then-reset cycles that keep m_playRequested set. The
 * view must be attached before play(), since attaching creates the proxy and detaching tears down
 * both proxy and player.
 */
package philips.myremote.tad;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

import philips.myremote.MRAPreferences;
import philips.myremote.utils.TLog;

/**
 * Surface view that plays media streamed through its own TADStreamProxy.
 */
public class TADPlaybackView extends SurfaceView implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, TADStreamProxy.TadStreamCallback, Handler.Callback {

    private static final String LOG = TADPlaybackView.class.getSimpleName();
    private static final boolean USE_SYSTEM_SCALE_IF_AVAILABLE = false;

    /**
     * Message codes for m_handler. RESET and socket-close messages carry the player they were
     * posted for as obj.
     */
    private static final int RESET_MEDIA_PLAYER_EVENT = 1000;
    private static final int SETUP_MEDIA_PLAYER_EVENT = 1001;
    private static final int MEDIA_PLAYER_SOCKET_CLOSE_EVENT = 1003;
    private static final int START_PLAYER_EVENT = 1004;
    private static final int FULL_RESTART_PLAYER_EVENT = 1005;
    /**
     * Delays in milliseconds: 1000 before a surface setup retry, 500 between surfaceCreated and
     * building the player, and 250 before a reset after the player is killed.
     */
    private static final int SETUP_MEDIA_PLAYER_TIMEOUT = 1000;
    private static final int START_PLAYER_TIMEOUT = 500;
    private static final int RESET_MEDIA_PLAYER_DELAY = 250;
    /**
     * 10 * 60 * 1000 = 600000 ms, ten minutes. A completion sooner than this after start, while
     * the proxy is still sending data, switches the content length mode and persists it.
     */
    private static final long MIN_PLAY_TIME = 10 * 60 * 1000;

    /**
     * Queried in onMeasure and onPrepared for the current scaling mode.
     */
    public interface InformationProvider {
        public TADConstants.TADVideoScaleModes getVideoScalingMode();
    }

    /**
     * Receives player lifecycle and error events. getBitRate is polled on every play() to set the
     * proxy's video bit rate.
     */
    public interface OnMediaPlayerStateChanged {
        public void onPlayerAttached();

        public void onPlayerDetached();

        public int getBitRate();

        public void onMediaPlayCompleted();

        public void onMediaPlayStarted();

        public void onMediaPlayStopped();

        public void onMediaError(TADConstants.TadError err);

        public void onBufferingStart();

        public void onBufferingEnd();
    }

    /**
     * Non-null from startPlayer until killMediaPlayer. Callbacks compare their MediaPlayer
     * argument against it to ignore a released player.
     */
    private TADStreamingPlayer m_mediaPlayer = null;
    private TADStreamProxy m_tadStreamProxy = null;
    /**
     * Set only in surfaceCreated and cleared on surfaceDestroyed or detach. startPlayer refuses to
     * run while it is null.
     */
    private SurfaceHolder m_surfaceHolder = null;
    /**
     * True while playback is wanted but no player has been built yet. It is set by play and the
     * reset methods, and cleared by startPlayer, stop and detach.
     */
    private boolean m_playRequested = false;
    private int m_videoWidth;
    private int m_videoHeight;

    private InformationProvider m_informationProvider;
    private OnMediaPlayerStateChanged m_playbackListener;
    /**
     * True between channelUpdateStarted and channelUpdateCompleted. tvStreamingStopped returns its
     * negation, so the proxy is told not to retry while channel data is refreshed.
     */
    private boolean m_isUpdateStarted = false;
    private ChannelItem m_chitem = null;
    private String m_playableURLPrefix = null;

    public void setPlaybackListener(OnMediaPlayerStateChanged listener) {
        m_playbackListener = listener;
    }

    public void setInformationProvider(InformationProvider informationProvider) {
        m_informationProvider = informationProvider;
    }

    public TADPlaybackView(Context context) {
        super(context);
    }

    public TADPlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TADPlaybackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected synchronized void onAttachedToWindow() {
        TLog.d(LOG, "onAttachedToWindow");
        super.onAttachedToWindow();
        if (m_tadStreamProxy == null) {
            setupSurfaceHolder();
            m_tadStreamProxy = new TADStreamProxy();
            m_tadStreamProxy.setTadStreamCallback(this);
            m_tadStreamProxy.setContentLengthMode(MRAPreferences.getContentLengthMode());
            m_tadStreamProxy.start();
            if (m_playbackListener != null) {
                m_playbackListener.onPlayerAttached();
            }
        }
    }

    @Override
    protected synchronized void onDetachedFromWindow() {
        TLog.d(LOG, "onDetachedFromWindow");
        m_playRequested = false;
        clearAllMessages();
        if (m_surfaceHolder != null) {
            m_surfaceHolder.removeCallback(this);
            m_surfaceHolder = null;
        }
        if (m_playbackListener != null) {
            m_playbackListener.onPlayerDetached();
        }

        if (m_tadStreamProxy != null) {
            m_tadStreamProxy.stopStreaming();
            m_tadStreamProxy.setTadStreamCallback(null);
            m_tadStreamProxy.stop();
            m_tadStreamProxy = null;
        }
        killMediaPlayer(true);
        m_chitem = null;
        super.onDetachedFromWindow();
    }

    /**
     * Only stores the channel and prefix; play() later concatenates prefix and item.m_playableURL.
     * item must be non-null, because the log line dereferences it.
     */
    public synchronized void setChItem(ChannelItem item, String playableURLPrefix) {
        TLog.d(LOG, "setChItem:" + item.m_channelName + " URL:" + playableURLPrefix + item.m_playableURL);
        m_chitem = item;
        m_playableURLPrefix = playableURLPrefix;
    }


    public synchronized void pause() {
        if (m_mediaPlayer != null && m_mediaPlayer.isPlaying()) {
            m_mediaPlayer.pause();
        }
    }

    /**
     * Has no effect; a paused player is started again by restart().
     */
    public synchronized void resume() {

    }

    /**
     * Rebuilds playback from scratch: it stops the proxy stream, releases any player, and restarts
     * streaming with the current channel URL and bit rate. setChItem must have been called first,
     * because m_chitem is dereferenced here.
     */
    public synchronized void play() {
        TLog.i(LOG, "play()");
        if (m_tadStreamProxy != null) {
            clearAllMessages();
            m_playRequested = true;
            setVisibility(SurfaceView.INVISIBLE);
            setVisibility(SurfaceView.VISIBLE);
            m_tadStreamProxy.stopStreaming();
            // The player is released without a stop callback, since playback continues with a new
            // stream.
            killMediaPlayer(false);

            m_tadStreamProxy.setDataSource(m_playableURLPrefix + m_chitem.m_playableURL);

            if (m_playbackListener != null) {
                // A listener's bit rate replaces the stored one. Without a listener, the last
                // value is reused (512 initially).
                m_vBitRate = m_playbackListener.getBitRate();
            }
            m_tadStreamProxy.setVideoBitRate(m_vBitRate);
            m_tadStreamProxy.startStreaming();
            setupSurfaceHolder();
            // setupSurfaceHolder only registers the callback, so a null holder means
            // surfaceCreated has not arrived yet. A SETUP message then retries through
            // resetMediaPlayer after 1000 ms.
            if (m_surfaceHolder == null) {
                m_handler.sendEmptyMessageDelayed(SETUP_MEDIA_PLAYER_EVENT, SETUP_MEDIA_PLAYER_TIMEOUT);
            }
        } else {
            TLog.w(LOG, "m_tadStreamProxy == null");
        }

    }

    /**
     * Unlike detach, the proxy stays alive and the listener is not told of the stop. The view is
     * hidden afterwards.
     */
    public synchronized void stop() {
        m_playRequested = false;
        clearAllMessages();
        TLog.i(LOG, "stop()");
        if (m_tadStreamProxy != null) {
            m_tadStreamProxy.stopStreaming();
        }
        killMediaPlayer(false);
        setVisibility(SurfaceView.INVISIBLE);
    }

    /**
     * Last bit rate passed to the proxy; 512 until a listener supplies one.
     */
    private int m_vBitRate = 512;

    /**
     * Resumes a paused player in place, unlike play(), which rebuilds the stream and player.
     */
    public synchronized void restart() {
        TLog.i(LOG, "restart()");
        if (m_mediaPlayer != null && !m_mediaPlayer.isPlaying()) {
            m_mediaPlayer.start();
        }
    }

    /**
     * True while a player exists or one is pending through m_playRequested.
     */
    public boolean isPlayingRequested() {
        return m_mediaPlayer != null || m_playRequested;
    }

    public boolean isPlayingOngoing() {
        return m_mediaPlayer != null && m_mediaPlayer.isPlaying();
    }

    /**
     * Tells the proxy the player's request is complete, then detaches every listener before
     * releasing, so the released player cannot call back into this view. m_playStartTime returns
     * to 0. The listener is notified whenever the flag is set, even if no player existed.
     */
    private synchronized void killMediaPlayer(boolean bIsCallbackRequired) {
        if (m_mediaPlayer != null) {
            TLog.d(LOG, "killMediaPlayer");
            if (m_tadStreamProxy != null) {
                m_tadStreamProxy.onPlayrequestCompleted();
            }
            m_mediaPlayer.setDisplay(null);
            m_mediaPlayer.setOnCompletionListener(null);
            m_mediaPlayer.setOnPreparedListener(null);
            m_mediaPlayer.setOnBufferingUpdateListener(null);
            m_mediaPlayer.setOnInfoListener(null);
            m_mediaPlayer.setOnVideoSizeChangedListener(null);
            m_mediaPlayer.setOnErrorListener(null);
            m_mediaPlayer.release();
            m_mediaPlayer = null;
            m_playStartTime = 0;
        }

        if (bIsCallbackRequired && m_playbackListener != null) {
            m_playbackListener.onMediaPlayStopped();
        }

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // FIT_SCREEN passes the video size to getDefaultSize as the preferred size and then keeps
        // the video aspect ratio inside the result.
        if (m_informationProvider != null && m_informationProvider.getVideoScalingMode() == TADConstants.TADVideoScaleModes.FIT_SCREEN) {
            int width = getDefaultSize(m_videoWidth, widthMeasureSpec);
            int height = getDefaultSize(m_videoHeight, heightMeasureSpec);
            TLog.d(LOG, "onMeasure m_videoWidth:" + m_videoWidth + " m_videoHeight:" + m_videoHeight);
            TLog.d(LOG, "onMeasure width:" + width + " height:" + height);

            if (m_videoWidth > 0 && m_videoHeight > 0) {
                // Shrink one dimension to keep the video aspect ratio
                if (width * m_videoHeight > height * m_videoWidth) {
                    // The space is too wide. For example, 1920x1080 space with 640x480 video gives
                    // 1920*480 = 921600 > 1080*640 = 691200, so width = 1080*640/480 = 1440.
                    width = height * m_videoWidth / m_videoHeight;
                } else if (width * m_videoHeight < height * m_videoWidth) {

                    // The space is too tall. For example, 1920x1200 space with 1280x720 video
                    // gives 1920*720 = 1382400 < 1200*1280 = 1536000, so height = 1920*720/1280 =
                    // 1080.
                    height = width * m_videoHeight / m_videoWidth;
                }
            }
            setMeasuredDimension(width, height);
        } else {
            // Other modes fill the parent's measured size, one pixel narrower in width. Before the
            // parent has been measured, the default measurement is used.
            int width = ((View) getParent()).getMeasuredWidth();
            int height = ((View) getParent()).getMeasuredHeight();

            if (width > 0 && height > 0) {
                TLog.d(LOG, "onMeasure width:" + (width - 1) + " height:" + height);
                setMeasuredDimension(width - 1, height);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (mp == m_mediaPlayer) {
            TLog.d(LOG, "onVideoSizeChanged w:" + width + " h:" + height);
            m_videoHeight = height;
            m_videoWidth = width;
        } else {
            TLog.w(LOG, "onVideoSizeChanged: Media player not matched");
        }

        if (m_videoWidth == 0 || m_videoHeight == 0) {
            return;
        }

        if (m_surfaceHolder != null) {
            m_surfaceHolder.setFixedSize(m_videoWidth, m_videoHeight);
            requestLayout();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (m_surfaceHolder != null) {
            m_surfaceHolder.setFixedSize(m_videoWidth, m_videoHeight);
        }
        m_mediaPlayer.setScreenOnWhilePlaying(true);
        if(m_informationProvider != null ) {
            setVideoScalingMode(m_informationProvider.getVideoScalingMode());
        }
        m_mediaPlayer.start();
        m_playStartTime = SystemClock.uptimeMillis();
        if (m_playbackListener != null) {
            m_playbackListener.onMediaPlayStarted();
        }
    }

    /**
     * Uptime in ms when the current player started; 0 means not started or already killed.
     */
    private long m_playStartTime = 0;

    @Override
    public void onCompletion(MediaPlayer mp) {
        TLog.i(LOG, "onCompletion");
        if (m_playStartTime > 0 && (SystemClock.uptimeMillis() - m_playStartTime) < MIN_PLAY_TIME) {
            if (m_tadStreamProxy.isSendingDataToClient()) {
                TLog.i(LOG, "setting CLIENT_CONTENT_LENGTH_MODE_ALWAYS_SEND");
                m_tadStreamProxy.setContentLengthMode(TADStreamProxy.CLIENT_CONTENT_LENGTH_MODE_ALWAYS_SEND);
                MRAPreferences.setContentLengthMode(TADStreamProxy.CLIENT_CONTENT_LENGTH_MODE_ALWAYS_SEND);
            }
        }
        m_playStartTime = 0;
        if (m_tadStreamProxy != null) {
            m_tadStreamProxy.restartStreaming();
        }

        killMediaPlayer(true);
        resetMediaPlayerDelayed();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        TLog.d(LOG, "onBufferingUpdate:" + percent);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        TLog.d(LOG, "surfaceChanged");

    }

    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        TLog.d(LOG, "surfaceDestroyed");
        if (m_surfaceHolder != null && (holder == m_surfaceHolder)) {
            m_surfaceHolder.removeCallback(this);
            m_surfaceHolder = null;
        } else {
            TLog.e(LOG, "Surface Destroyed is not same as m_surfaceHolder");
        }
    }

    @Override
    public synchronized void surfaceCreated(SurfaceHolder holder) {
        m_handler.removeMessages(SETUP_MEDIA_PLAYER_EVENT);
        m_surfaceHolder = getHolder();
        if (holder != m_surfaceHolder) {
            TLog.e(LOG, "Surface created is not same as getHolder");
        }
        TLog.d(LOG, "surfaceCreated");
        if (m_playRequested) {
            startPlayerDelayed();
        }
    }


    /**
     * Marks playback as requested so the reset can lead to a start. Pending start, reset, socket
     * and setup messages are replaced, while a queued full restart is kept. obj is the current
     * player, usually null right after a kill, and handleMessage accepts a null obj.
     */
    private synchronized void resetMediaPlayerDelayed() {
        TLog.i(LOG, "Resetting mediaplayer after " + RESET_MEDIA_PLAYER_DELAY);
        m_playRequested = true;
        clearResetMessages();
        Message msg = Message.obtain(m_handler, RESET_MEDIA_PLAYER_EVENT, m_mediaPlayer);
        m_handler.sendMessageDelayed(msg, RESET_MEDIA_PLAYER_DELAY);
    }

    /**
     * Toggles visibility and re-registers the surface callback. While no surface is held and
     * nothing plays, it reschedules a SETUP message that calls back here every 1000 ms. That loop
     * ends when surfaceCreated removes the pending message, or when stop or detach clears the
     * state.
     */
    private synchronized void resetMediaPlayer() {
        m_playRequested = true;
        TLog.i(LOG, "Resetting mediaplayer");
        setVisibility(SurfaceView.INVISIBLE);
        setVisibility(SurfaceView.VISIBLE);
        setupSurfaceHolder();

        if (m_surfaceHolder == null) {
            if (m_mediaPlayer != null && m_mediaPlayer.isPlaying()) {
                TLog.d(LOG, "Media is playing no need to reset.");
            } else {
                m_handler.removeMessages(SETUP_MEDIA_PLAYER_EVENT);
                m_handler.sendEmptyMessageDelayed(SETUP_MEDIA_PLAYER_EVENT, SETUP_MEDIA_PLAYER_TIMEOUT);
            }
        }
    }


    /**
     * Unlike a plain reset, this also restarts the proxy's stream. The order is: release the
     * player, restart the proxy, then schedule the reset.
     */
    private synchronized void fullRestartStreaming() {
        m_playStartTime = 0;
        killMediaPlayer(true);
        if (m_tadStreamProxy != null) {
            m_tadStreamProxy.restartStreaming();
        }
        resetMediaPlayerDelayed();
    }

    private void onTADError(TADConstants.TadError err) {
        if (m_playbackListener != null) {
            m_playbackListener.onMediaError(err);
        }
    }


    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        boolean bRet = true;
        if (mp != m_mediaPlayer) {
            bRet = false;
        } else {
            TLog.e(LOG, "onError: What=" + what + " Extra=" + extra);
            killMediaPlayer(true);
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_UNKNOWN: {
                    fullRestartStreaming();
                    break;
                }
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK: {
                    resetMediaPlayerDelayed();
                    break;
                }
                default: {
                    // Extra codes not listed here leave the player killed with nothing
                    // rescheduled.
                    switch (extra) {
                        case Integer.MIN_VALUE:
                            fullRestartStreaming();
                            break;
                        case 100:
                        case -101:
                        case -113:
                            resetMediaPlayerDelayed();
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }
        return bRet;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        boolean bRet = true;
        if (mp != m_mediaPlayer) {
            bRet = false;
        } else {
            switch (what) {
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: {
                    TLog.i(LOG, "onInfo: Video rendering started:" + extra);
                    break;
                }
                case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING: {
                    TLog.i(LOG, "onInfo: Video is too complex for the decoder: it can't decode frames fast enough. Possibly only audio plays fine:" + extra);
                    break;
                }
                case MediaPlayer.MEDIA_INFO_BUFFERING_START: {
                    TLog.i(LOG, "onInfo: Buffering start");
                    if (m_playbackListener != null) {
                        m_playbackListener.onBufferingStart();
                    }
                    break;
                }
                case MediaPlayer.MEDIA_INFO_BUFFERING_END: {
                    TLog.i(LOG, "onInfo: Buffering end");
                    if (m_playbackListener != null) {
                        m_playbackListener.onBufferingEnd();
                    }
                    break;
                }
                case 703: {
                    TLog.i(LOG, "onInfo: Network bandwidth=" + extra);
                    break;
                }
                case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING: {
                    TLog.w(LOG, "onInfo: media has been improperly interleaved or not interleaved at all");
                    onTADError(TADConstants.TadError.INVALID_INPUT_STREAM);
                    break;
                }
                case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE: {
                    TLog.i(LOG, "onInfo: The media is not seekable");
                    break;
                }
                case MediaPlayer.MEDIA_INFO_METADATA_UPDATE: {
                    TLog.w(LOG, "onInfo: New media metadata is available");
                    break;
                }
                default: {
                    TLog.i(LOG, "onInfo: What=" + what + " Extra=" + extra);
                    break;
                }
            }
        }
        return bRet;
    }

    /**
     * Replaces any pending start, so several surfaceCreated calls within 500 ms create only one
     * player.
     */
    private void startPlayerDelayed() {
        m_handler.removeMessages(START_PLAYER_EVENT);
        m_handler.sendEmptyMessageDelayed(START_PLAYER_EVENT, START_PLAYER_TIMEOUT);
    }

    /**
     * Needs a channel with a URL and a held surface; otherwise it only warns. Clearing
     * m_playRequested is safe for isPlayingRequested because m_mediaPlayer is now set. Any failure
     * while building the player kills it with a callback and schedules a reset 250 ms later.
     */
    private synchronized void startPlayer() {

        if (m_chitem != null && m_surfaceHolder != null && m_chitem.m_playableURL != null) {
            try {
                // A leftover player is released without a listener callback before being replaced.
                if (m_mediaPlayer != null) {
                    TLog.e(LOG, "FIXME:Media player already created!!");
                    killMediaPlayer(false);
                }
                TLog.i(LOG, "Starting media player");
                m_playRequested = false;
                m_playStartTime = 0;
                m_mediaPlayer = new TADStreamingPlayer();
                m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                m_mediaPlayer.setDisplay(m_surfaceHolder);
                m_mediaPlayer.setOnCompletionListener(this);
                m_mediaPlayer.setOnPreparedListener(this);
                m_mediaPlayer.setOnBufferingUpdateListener(this);
                m_mediaPlayer.setOnInfoListener(this);
                m_mediaPlayer.setOnVideoSizeChangedListener(this);
                m_mediaPlayer.setDataSource(m_tadStreamProxy.getLocalSource());
                m_mediaPlayer.setOnErrorListener(this);
                m_mediaPlayer.prepareAsync();

            } catch (IllegalArgumentException e) {
                TLog.d(LOG, "startPlayer IllegalArgumentException:" + e.getMessage());
                killMediaPlayer(true);
                resetMediaPlayerDelayed();
            } catch (IllegalStateException e) {
                TLog.d(LOG, "startPlayer IllegalStateException:" + e.getMessage());
                killMediaPlayer(true);
                resetMediaPlayerDelayed();
            } catch (IOException e) {
                TLog.d(LOG, "startPlayer IOException:" + e.getMessage());
                killMediaPlayer(true);
                resetMediaPlayerDelayed();
            }
        } else {
            TLog.w(LOG, "startPlayer with null URL");
        }
    }

    /**
     * Cancels every event type. clearResetMessages below differs only in leaving
     * FULL_RESTART_PLAYER_EVENT pending.
     */
    private void clearAllMessages() {
        m_handler.removeMessages(START_PLAYER_EVENT);
        m_handler.removeMessages(FULL_RESTART_PLAYER_EVENT);
        m_handler.removeMessages(RESET_MEDIA_PLAYER_EVENT);
        m_handler.removeMessages(MEDIA_PLAYER_SOCKET_CLOSE_EVENT);
        m_handler.removeMessages(SETUP_MEDIA_PLAYER_EVENT);
    }

    private void clearResetMessages() {
        m_handler.removeMessages(START_PLAYER_EVENT);
        m_handler.removeMessages(RESET_MEDIA_PLAYER_EVENT);
        m_handler.removeMessages(MEDIA_PLAYER_SOCKET_CLOSE_EVENT);
        m_handler.removeMessages(SETUP_MEDIA_PLAYER_EVENT);
    }

    private void setVideoScalingMode(TADConstants.TADVideoScaleModes mode) {
    }

    /**
     * requestLayout makes onMeasure re-read the mode, even when no player exists.
     */
    public void onVideoScalingModeChanged(TADConstants.TADVideoScaleModes mode) {
        if (m_mediaPlayer != null) {
            setVideoScalingMode(mode);
        }
        requestLayout();
    }

    /**
     * Registers this view for surface events but does not set m_surfaceHolder; that happens only
     * in surfaceCreated.
     */
    private void setupSurfaceHolder() {
        TLog.d(LOG, "setupSurfaceHolder");
        SurfaceHolder surfaceHolder = getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(this);
        surfaceHolder.setKeepScreenOn(true);
    }

    @Override
    public boolean tvStreamingStopped() {
        TLog.i(LOG, "Player failed should it retry :" + !m_isUpdateStarted);
        return !m_isUpdateStarted;
    }

    @Override
    public void onMediaPlayerSocketClosed() {
        TLog.d(LOG, "onMediaPlayerSocketClosed");
        if (m_mediaPlayer != null) {
            clearResetMessages();
            Message msg = Message.obtain(m_handler, MEDIA_PLAYER_SOCKET_CLOSE_EVENT, m_mediaPlayer);
            m_handler.sendMessage(msg);
        }
    }

    @Override
    public void onStreamingError() {
        TLog.d(LOG, "onStreamingError");
        if (m_mediaPlayer != null) {
            clearAllMessages();
            Message msg = Message.obtain(m_handler, FULL_RESTART_PLAYER_EVENT, m_mediaPlayer);
            m_handler.sendMessage(msg);
        }
    }

    @Override
    public void onTvError(int errorno) {
        switch (errorno) {
            case TADStreamProxy.TV_CONNECTION_ERROR: {
                onTADError(TADConstants.TadError.CONNECTION_TIME_OUT);
                break;
            }
            default: {
                break;
            }
        }
    }

    public void channelUpdateStarted() {
        TLog.i(LOG, "GotAnEvent - Saying Current Channel has been updated, so we are now fetching");
        m_isUpdateStarted = true;
    }

    /**
     * When the updated item equals the current channel, the proxy receives the refreshed URL and
     * retries streaming. A different or null item is only logged. The update flag is cleared in
     * every case, so proxy retries are allowed again.
     */
    public void channelUpdateCompleted(ChannelItem item, String playableURLPrefix) {
        if (item != null) {
            TLog.i(LOG, "GotAnEvent - fetching complete so if any retry this has to happen on current channel.");
            if (item.equals(m_chitem)) {
                m_chitem = item;
                m_playableURLPrefix = playableURLPrefix;
                m_tadStreamProxy.setDataSource(m_playableURLPrefix + item.m_playableURL);
                m_tadStreamProxy.retryTVStreaming();
            } else {
                TLog.i(LOG, "We should soon expect a channel change.");
            }
        } else {
            TLog.i(LOG, "channelUpdateCompleted for earlier zapped channel");
        }
        m_isUpdateStarted = false;
    }

    /**
     * Built with this view as its Callback, so it runs messages on the looper of the thread that
     * constructs the view and dispatches them to handleMessage.
     */
    private final Handler m_handler = new Handler(this);

    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {
            case RESET_MEDIA_PLAYER_EVENT: {
                TLog.d(LOG, "RESET_MEDIA_PLAYER_EVENT");
                if (msg.obj == null || (m_mediaPlayer != null && m_mediaPlayer == msg.obj)) {
                    resetMediaPlayer();
                } else {
                    TLog.d(LOG, "media player is already changed");
                }

                break;
            }
            case START_PLAYER_EVENT: {
                startPlayer();
                break;
            }
            case FULL_RESTART_PLAYER_EVENT: {
                clearAllMessages();
                fullRestartStreaming();
                break;
            }
            case SETUP_MEDIA_PLAYER_EVENT: {
                if (m_playRequested && (m_tadStreamProxy != null)) {
                    resetMediaPlayer();
                }
                break;
            }
            case MEDIA_PLAYER_SOCKET_CLOSE_EVENT: {
                TLog.d(LOG, "MEDIA_PLAYER_SOCKET_CLOSE_EVENT");
                if (isPlayingRequested()) {
                    killMediaPlayer(true);
                    resetMediaPlayerDelayed();
                } else {
                    TLog.d(LOG, "play requested is " + m_playRequested);
                }
                break;
            }
            default: {
                break;
            }
        }
        return true;
    }
}
