/*
 * Drives the now-playing screen shared by the phone and tablet players, for a playback service on
 * a chosen renderer fed from a chosen source. Lifecycle callbacks read the renderer and source
 * ids, find the renderer's PlaybackControllerService and subscribe to a fixed set of pump
 * messages. handleMessage sends those messages to handlers that update the time labels, progress
 * slider, volume bar, play/pause image and prev/next buttons. Seeks, volume reads and
 * renderer-state queries run as AsyncTasks whose callbacks feed back into
 * synchronizePlaybackState. When the renderer or source disappears, a dialog is shown and the
 * screen closes with a result code that names which one was lost.
 */
package philips.myremote.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.philips.upnp.UPnPAVObject;
import com.philips.upnp.UPnPEventInfo;

import philips.myremote.MRApplication;
import philips.myremote.callbacks.AsyncTaskCallback;
import philips.myremote.services.MRADevice;
import philips.myremote.services.PlaybackControllerService;
import philips.myremote.services.PlaybackControllerService.PlaybackServiceCommand;
import philips.myremote.services.PlaybackControllerService.RendererRepeate;
import philips.myremote.services.PlaybackControllerService.RendererState;
import philips.myremote.services.PlaybackControllerService.rendererStateCallback;
import philips.myremote.services.ServiceCapability;
import philips.myremote.simplyshare.BitmapFunctionality;
import philips.myremote.simplyshare.ControlPointManager;
import philips.myremote.utils.DialogID;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.MessagePumpEngine.MessageID;
import philips.myremote.utils.TLog;
import philips.myremote.utils.UITools;
import philips.oneremote.R;

public abstract class BasePlayerViewController extends BaseFragment {

    private static final String LOG = BasePlayerViewController.class.getSimpleName();

    protected final static int FASTFORWARD_BACKWARD_TIME = 500; // in ms

    public final static int START_FROM_BEGINNING_TIME = 5000; // in ms

    private static final String NO_TIME_AVAILABLE = "--:--";

    public final static String EXTRA_CURRENT_SOURCE_ID = "philips.myremote.source.id";

    public final static String EXTRA_CURRENT_RENDERER_ID = "philips.myremote.renderer.id";

    public final static String EXTRA_CURRENT_DIRECTORY_NAME = "philips.myremote.directory.name";

    public final static String EXTRA_CURRENT_ITEM_PRESSED = "philips.myremote.renderer.item.pressed";

    /**
     * Message IDs registered with MessagePumpEngine in onResume and removed in onPause. Some of
     * them, such as PCS_TRACK_CHANGED and PCS_QUEUING_STATE_CHANGED, have no case in handleMessage
     * and only reach the base class handler.
     */
    private static final MessageID m_myMessages[] = {MessageID.DM_CAPABILITY_ADDED_DMR, MessageID.DM_CAPABILITY_ADDED_DMS,
            MessageID.DM_CAPABILITY_LOST_DMR, MessageID.DM_CAPABILITY_LOST_DMS, MessageID.PCS_RENDERER_ERROR,
            MessageID.PCS_VOLUME_CHANGED, MessageID.PCS_PLAY_POSITION_CHANGED, MessageID.PCS_TRACK_CHANGED,
            MessageID.PCS_QUEUING_STATE_CHANGED, MessageID.PCS_QUEUING_STATRED, MessageID.PCS_ITEM_PUSH_STARTED,
            MessageID.PCS_ITEM_PUSH_COMPLETED, MessageID.PCS_QUEUING_FINISHED, MessageID.PCS_COMMAND_ISSUED,
            MessageID.PCS_ON_PLAY_STATE_CHANGED, MessageID.PCS_DEVICE_UPDATE, MessageID.PCS_TRACK_CHANAGED,
            MessageID.PCS_TRANSPORT_LOCKED};

    private String parentDirectory;

    /**
     * Null when the renderer was not found or was reported lost; almost every call below checks
     * for null and isRunning() before using it.
     */
    protected PlaybackControllerService playbackService;

    private GestureDetector gestureDetector;

    protected View.OnTouchListener gestureListener;

    /**
     * Holds at most one error or info dialog; each new one dismisses the previous one before
     * replacing it.
     */
    private AlertDialog alertDialog;

    /**
     * The non-cancelable renderer-lost or source-lost dialog built in onCreateDialog, kept so it
     * can be dismissed when the device comes back.
     */
    private AlertDialog currentRendererOrSourceLostDialog;

    private String currentDMSId;

    private final boolean restoreDMRSupported = false;

    private String currentDMRId;

    protected ImageView backgroundImage;

    /**
     * Last reported play position in milliseconds; onPrevClick reads it to choose between
     * restarting the track and going to the previous one.
     */
    private long currentTrackTimeMs;

    protected int currentFilePath;

    protected boolean listItemSelected;

    protected View bottomLayout;

    protected RelativeLayout timeTrackPanel;

    protected boolean playing = true;

    protected SeekBar volumeSeekBar;

    protected SeekBar trackTime;

    protected TextView trackNumber;

    protected TextView trackTimePassed;

    protected TextView trackTimeDuration;

    protected int currentTrack;

    protected int listSize;

    protected ImageButton prevButton;

    protected ImageButton playButton;

    protected ImageButton nextButton;

    /**
     * Drives the fade in/out toggle in onTouchEvent; the Showing and Hiding values cover the time
     * an animation is running.
     */
    private VisibilityState timeTrackPanelState = VisibilityState.Shown;

    private String currentFile;

    /**
     * Latest renderer-state query; it is cancelled before each replacement so that only one result
     * callback stays pending.
     */
    protected PlaybackControllerService.getRendererStateAsync rendererStateAsync = null;

    protected getVolumeASyncTask volumeAsync = null;

    /**
     * Pauses position polling while the user drags the volume bar and resumes it on release, so
     * polled updates don't compete with the drag.
     */
    protected SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            startPositionPolling(false);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            stopPositionPolling();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            // The progress value is passed to the renderer unchanged as the volume level.
            if (playbackService != null && playbackService.isRunning()) {
                playbackService.setVolumeLevel(progress);
            }

        }
    };

    protected View.OnTouchListener prevButtonTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            event.getAction();
            return false;
        }

    };

    protected View.OnTouchListener nextButtonTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            event.getAction();
            return false;
        }

    };

    /**
     * setupBundledValues must run first, because setupRenderer looks up the device by the renderer
     * id it reads.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupBundledValues();
        prepareGestureDetection();
        setupRenderer();
    }

    /**
     * Phones host the player in its own activity and read the extras from the intent; other
     * layouts read the fragment arguments. A missing item-pressed flag is read as false.
     */
    private void setupBundledValues() {
        if (MRApplication.IS_PHONE) {
            currentDMRId = getIntent().getStringExtra(EXTRA_CURRENT_RENDERER_ID);
            currentDMSId = getIntent().getStringExtra(EXTRA_CURRENT_SOURCE_ID);
            parentDirectory = getIntent().getStringExtra(EXTRA_CURRENT_DIRECTORY_NAME);
            listItemSelected = getIntent().getBooleanExtra(EXTRA_CURRENT_ITEM_PRESSED, false);

        } else {
            currentDMRId = getArguments().getString(EXTRA_CURRENT_RENDERER_ID);
            currentDMSId = getArguments().getString(EXTRA_CURRENT_SOURCE_ID);
            parentDirectory = getArguments().getString(EXTRA_CURRENT_DIRECTORY_NAME);
            listItemSelected = getArguments().getBoolean(EXTRA_CURRENT_ITEM_PRESSED, false);
        }
    }

    /**
     * Looks up the renderer by id and takes its playback controller. A service that is not running
     * is started; a running one only gets a new state task object, which is not executed here.
     */
    private void setupRenderer() {
        final MRADevice currentRenderer = MRApplication.getEngine().getDevice(null, null, currentDMRId, null, null);

        if (currentRenderer != null) {
            playbackService = (PlaybackControllerService) currentRenderer
                    .getService(ServiceCapability.PLAYBACK_CONTROLLER);
            if (playbackService != null) {
                if (!playbackService.isRunning()) {
                    playbackService.startService();
                } else {
                    rendererStateAsync = playbackService.new getRendererStateAsync(null, null);
                }
            }
        } else {
            TLog.w(LOG, "setupRenderer: currentRenderer is null");
            playbackService = null;
        }
    }

    /**
     * Registers for messages, then checks the renderer and the source again, since either may have
     * vanished while the screen was paused.
     */
    @Override
    public void onResume() {
        TLog.d(LOG, "DLNA-set: baseplay resumes");
        super.onResume();

        MessagePumpEngine.addAppMessageHandler(m_messageHandler, m_myMessages);

        setupRenderer();
        // With no playback service, the renderer-lost dialog is shown and nothing else is
        // refreshed.
        if (playbackService == null) {
            onCurrentRendererLost();
        } else {
            final MRADevice source = MRApplication.getEngine().getAccessibleDevice(currentDMSId,
                    ServiceCapability.CONTENT_PROVIDER);
            if (source == null) {
                onCurrentSourceLost();
            } else {
                resetTracksTime();

                // When the screen was opened by pressing a list item, the track number and play
                // state are not synced here; handleMessage updates them as messages arrive.
                if (!listItemSelected) {
                    updateTrackNumber();
                    displayTrackNumber();
                    synchronizePlaybackState();
                }

                // With no parent directory name, the back arrow image is shown; otherwise the
                // directory name is shown as the back label.
                if (parentDirectory == null) {
                    ((ImageView) findViewById(R.id.back_image)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.back_text)).setVisibility(View.GONE);
                } else {
                    ((TextView) findViewById(R.id.back_text)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.back_text)).setText(parentDirectory);
                    ((ImageView) findViewById(R.id.back_image)).setVisibility(View.GONE);
                }

                // Volume level
                if (volumeAsync != null) {
                    // A still-running volume read is cancelled so that an older result cannot
                    // overwrite a newer one.
                    volumeAsync.cancel(true);
                }
                volumeAsync = new getVolumeASyncTask();
                volumeAsync.execute();

                if ((playbackService != null) && (playbackService.isRunning())) {

                    if (rendererStateAsync != null) {
                        rendererStateAsync.cancel(true);
                    }
                       
                    // seekCallBack writes the renderer's actual state into the service and
                    // refreshes the play/pause button.
                    rendererStateAsync = playbackService.new getRendererStateAsync(new seekCallBack(), null);
                    rendererStateAsync.execute();
                }
            }
        }
    }

    /**
     * Polling runs only when a volume bar exists and the service is running. The service's
     * mPositionPollingStarted flag keeps repeated calls from starting it again.
     */
    private void startPositionPolling(boolean immediatePolling) {
        if ((volumeSeekBar != null) && (playbackService != null) && (playbackService.isRunning())) {
            if (!playbackService.mPositionPollingStarted) {
                playbackService.mPositionPollingStarted = true;
                playbackService.startPositionPolling(immediatePolling);
            }
        }
    }

    /**
     * Clears the service's polling flag so the next startPositionPolling call can start polling
     * again.
     */
    private void stopPositionPolling() {
        if ((volumeSeekBar != null) && (playbackService != null) && (playbackService.isRunning())) {
            playbackService.mPositionPollingStarted = false;
            playbackService.stopPositionPolling();
        }
    }

    /**
     * Polling is stopped before unsubscribing, and listItemSelected is cleared so that the next
     * onResume syncs the track number and play state.
     */
    @Override
    public void onPause() {
        TLog.d(LOG, "DLNA-set: baseplay went to paused state");
        stopPositionPolling();

        MessagePumpEngine.removeAppMessageHandler(m_messageHandler, m_myMessages);
        listItemSelected = false;
        super.onPause();
    }

    public void onPrevClick(View view) {
        onPrevClick();
    }
    
    /**
     * Past 5000 ms the track is restarted: at 7000 ms the seek goes to 0, while at 3000 ms the
     * service moves to the previous item.
     */
    public void onPrevClick() {
        TLog.d(LOG, "DLNA: prev click: current time = " + getCurrentTrackTimeMs());
        if (START_FROM_BEGINNING_TIME < getCurrentTrackTimeMs()){
            // Restart the current track. Position 0 is passed instead of a value derived from the
            // track duration, because the cached duration may not have been refreshed yet.
            setposition.cancel(true);
            // setposition starts out as an unexecuted task, so cancelling it here never meets a
            // null field.
            setposition = new setPositionInfoAsync(0, setPositionCallBack);
            setposition.execute();
        } else {
            if ((playbackService != null) && (playbackService.isRunning())) {
                playbackService.prev();
            }
        }
    }

    public void onNextClick(View view) {
        onNextClick();
    }
    
    /**
     * Moves to the next item only while the service is running; otherwise the click does nothing.
     */
    public void onNextClick() {
        if ((playbackService != null) && (playbackService.isRunning())) {
            playbackService.next();
        }
    }

    public void setCurrentTrackTimeMs(final long currentTrackTimeMs) {
        this.currentTrackTimeMs = currentTrackTimeMs;
    }

    protected long getCurrentTrackTimeMs() {
        return currentTrackTimeMs;
    }

    /**
     * Makes gestureListener, which subclasses attach to views so that horizontal flings go to
     * BasePlayerGestureDetector.
     */
    private void prepareGestureDetection() {
        gestureDetector = new GestureDetector(new BasePlayerGestureDetector());
        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return gestureDetector.onTouchEvent(motionEvent);
            }
        };
    }

    /**
     * Returns time2 minus time1 as a time string, clamped at zero: "00:05:00" minus "00:01:30"
     * gives 210000 ms, but if time1 is later than time2 the result is 0.
     */
    protected String subtractDurations(String time1, String time2) {
        long time2Ms = UITools.convertTimeStringToMs(time2);
        long time1Ms = UITools.convertTimeStringToMs(time1);
        long difference = 0;

        if (time2Ms >= time1Ms) {
            difference = time2Ms - time1Ms;
        }
        return UITools.converTimeMsToString(difference);
    }

    /**
     * Returns time_1 as a whole percentage of time_2: "00:01:30" of "00:06:00" gives
     * 90000*100/360000 = 25. A zero or unparsable duration gives -1.
     */
    protected int divideDurations(String time_1_str, String time_2_str) {
        int result = -1;
        long time_1 = UITools.convertTimeStringToMs(time_1_str);
        long time_2 = UITools.convertTimeStringToMs(time_2_str);

        if (time_2 > 0) {
            result = (int) ((time_1 * 100) / time_2);
        }
        return result;
    }

    /**
     * Same percentage with the position already in milliseconds. The division is done on longs, so
     * the fraction is dropped before rounding: 59999 ms of "00:01:40" gives 59.
     */
    protected int divideDurations(long time_1_ms, String time_2_str) {
        int result = -1;
        long time_2_ms = UITools.convertTimeStringToMs(time_2_str);

        if (time_2_ms > 0) {
            result = Math.round((100 * time_1_ms) / time_2_ms);
        }
        return result;
    }

    /**
     * Returns a percentage of the track duration in milliseconds, e.g. 50 of "00:02:00" gives
     * 60000. Any exception while parsing the duration is logged and gives 0.
     */
    protected long percentToTime(int percent, String trackDuration) {
        long result=0;
        try {
            long trackDurationMs = UITools.convertTimeStringToMs(trackDuration);
            result = (trackDurationMs * percent) / 100;
        } catch (Exception e) {
            TLog.w(LOG, "Exception:" + e.getMessage());
        }
        return result;
    }

    public String getCurrentRendererId() {
        return currentDMRId;
    }

    public String getParentDirectory() {
        return parentDirectory;
    }

    public CharSequence getCurrentFile() {
        return currentFile;
    }

    /**
     * Sends each subscribed message to its handler, then always passes it on to the base class as
     * well.
     */
    @Override
    public boolean handleMessage(Message msg) {
        MessageID id = MessageID.getID(msg.what);
        switch (id) {
            case DM_CAPABILITY_ADDED_DMR:
            case DM_CAPABILITY_ADDED_DMS:
                onDeviceAdded((MRADevice) msg.obj);
                break;
            case DM_CAPABILITY_LOST_DMR:
            case DM_CAPABILITY_LOST_DMS:
                onDeviceLost((MRADevice) msg.obj);
                break;
            case PCS_RENDERER_ERROR:
                onRendererError((PlaybackControllerService.PlaybackMessage) msg.obj);
                break;
            case PCS_PLAY_POSITION_CHANGED:
                playPositionChanged((PlaybackControllerService.PlaybackMessage) msg.obj);
                break;
            case PCS_ON_PLAY_STATE_CHANGED:
                synchronizePlaybackState();
                break;
            case PCS_ITEM_PUSH_STARTED:
                disableNextButton();
                disablePrevButton();
                break;
            case PCS_ITEM_PUSH_COMPLETED:
                updatePrevAndNextButtons();
                break;
            case PCS_VOLUME_CHANGED:
                volumeChanged();
                break;
            case PCS_QUEUING_STATRED:
                TLog.w(LOG, "DLNA: in PCS_QUEUING_STATRED = ");
                disableNextButton();
                disablePrevButton();
                break;
            case PCS_QUEUING_FINISHED:
                updatePrevAndNextButtons();
                break;
            case PCS_COMMAND_ISSUED:
                // On stop, a made-up position of zero over zero duration resets the time labels;
                // divideDurations returns -1 for the zero duration, and that value goes to the
                // slider.
                if ((PlaybackControllerService.PlaybackServiceCommand) msg.obj == PlaybackControllerService.PlaybackServiceCommand.PS_STOP) {
                    PlaybackControllerService.PlaybackMessage playerMsg = new PlaybackControllerService.PlaybackMessage();
                    playerMsg.currentPosition = "00:00:00";
                    playerMsg.duration = "00:00:00";
                    playPositionChanged(playerMsg);
                }
                commandIssued((PlaybackControllerService.PlaybackServiceCommand) msg.obj);
                break;
            case PCS_DEVICE_UPDATE:
                // Every device update resyncs the play state; the volume is fetched again only
                // when the event's sub code is 1.
                UPnPEventInfo event = (UPnPEventInfo) msg.obj;
                synchronizePlaybackState();
                if (event.deviceSubCode == 1) {
                    volumeChanged();
                }
                break;
            case PCS_TRANSPORT_LOCKED:
                onTransportLock((PlaybackControllerService.PlaybackMessage) msg.obj);
                break;
            default:
                break;
        }
        return super.handleMessage(msg);
    }

    /**
     * Shows a dialog telling that the renderer's transport is locked.
     */
    private void onTransportLock(PlaybackControllerService.PlaybackMessage msg) {
        // Dismisses any open dialog first so that only one dialog is shown, and skips the new
        // dialog if the activity is gone or finishing.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        final Activity currentActivity = getActivity();
        if (currentActivity != null && !currentActivity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
            builder.setTitle(R.string.renderer_transport_locked);

            builder.setCancelable(true);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();
                    alertDialog = null;
                }
            });

            alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * This function handles RendererError.
     */
    private void onRendererError(PlaybackControllerService.PlaybackMessage msg) {
        // Same single-dialog handling as onTransportLock. The OK handler checks for null before
        // dismissing.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        final Activity currentActivity = getActivity();
        if (currentActivity != null && !currentActivity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
            builder.setTitle(R.string.renderer_error);

            builder.setCancelable(true);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                }
            });

            alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Shown when a seek through setPositionInfoAsync fails, whatever the cause of the failure.
     */
    private void onSeekUnsupported() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        final Activity currentActivity = getActivity();
        if (currentActivity != null && !currentActivity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
            if (builder != null) {
                builder.setTitle(R.string.K_SEEKFAIL_SEEKUNSUPPORTED);
                builder.setMessage(R.string.CP_ERR_SEEK_MODE_NOT_SUPPORTED);
                builder.setCancelable(true);

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                });

                alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }

    /**
     * A device counts as restored only if its id matches and it reports the matching capability
     * again. Both outcomes still close the screen: the renderer path through
     * onCurrentRendererRestored, the source path with the lost-source result.
     */
    private void onDeviceAdded(MRADevice device) {
        if (currentDMRId.equals(device.getDMRId()) && (device.hasAccessibleCapability(ServiceCapability.PLAYBACK_CONTROLLER))) {
            dismissRendererOrSourceLostDialog();
            onCurrentRendererRestored();
        }

        if (currentDMSId.equals(device.getDMSId())
                && (device.hasAccessibleCapability(ServiceCapability.CONTENT_PROVIDER))) {
            dismissRendererOrSourceLostDialog();
            onCurrentServerLostDialogOkClick();
        }
    }

    /**
     * The renderer is looked up again and stopped, and the screen exits with the lost-renderer
     * result code.
     */
    private void onCurrentRendererRestored() {
        setupRenderer();
        if ((playbackService != null) && (playbackService.isRunning())) {
            playbackService.stopRenderer(null);
        }
        onCurrentRendererLostDialogOkClick();
    }

    /**
     * Runs a state query whose callback checks the media type of what is playing.
     */
    protected void synchronizeRendererState() {
        if ((playbackService != null) && (playbackService.isRunning())) {
            if (rendererStateAsync != null) {
                rendererStateAsync.cancel(true);
            }
            rendererStateAsync = playbackService.new getRendererStateAsync(
                    new synchronizeRendererCallBack(), null);
            rendererStateAsync.execute();
        }
    }

    // Volume level
    protected void volumeChanged() {
        // Refreshing the volume is turned off entirely unless the volume bar release flag is set
        // in resources.
        if (getResources().getBoolean(
                R.bool.release_conf_volume_bar_simplyshare)) {
            if (volumeAsync != null) {
                volumeAsync.cancel(true);
            }
            volumeAsync = new getVolumeASyncTask();
            volumeAsync.execute();
        }
    }

    /**
     * Stores the position for onPrevClick, updates both time labels, and moves the slider to the
     * percentage from divideDurations.
     */
    protected void playPositionChanged(PlaybackControllerService.PlaybackMessage msg) {
        final String currentPosition = msg.currentPosition;

        setCurrentTrackTimeMs(UITools.convertTimeStringToMs(currentPosition));
        setTrackTimePassed(currentPosition);
        setTrackDuration(msg.duration);
        int trackProgress = divideDurations(currentPosition, msg.duration);

        if (trackTime != null) {
            trackTime.setProgress(trackProgress);
        }
    }

    protected void trackChanged(PlaybackControllerService.PlaybackMessage msg) {
        updatePrevAndNextButtons();
    }
    
    /**
     * Changes nothing unless the service is running. Both buttons are disabled while browsing or
     * until the push state is COMPLETED.
     */
    private void updatePrevAndNextButtons() {
        
        if ((playbackService != null) && (playbackService.isRunning())) {
        	boolean isbrowsing = playbackService.inBrowse;
			if (!isbrowsing
					&& playbackService.state == PlaybackControllerService.mediaPushState.COMPLETED) {
			    int nowPlayingTrack = playbackService.getNowPlayingTrackIndex();
			    // In a slideshow or in shuffle mode, both directions always have a target, so both
			    // buttons are enabled.
			    if (playbackService.getisInSlideshow() || playbackService.RENDERER_PLAYMODE_SHUFFLED) {
			        enablePrevAndNextButtons();
			    } else {
			        // Index is zero-based: with 5 items, index 0 disables prev and index 4
			        // disables next; any index in between enables both.
			        if (nowPlayingTrack == 0) {
			            disablePrevButton();
			        } else {
			            enablePrevButton();
			        }
			        if (nowPlayingTrack == (playbackService.getNumberOfItemsInPlaylist() - 1)) {
			            disableNextButton();
			        } else {
			            enableNextButton();
			        }
			    }
			} else {
			    disableNextButton();
			    disablePrevButton();
			}
        }
    }

    /**
     * Dismisses only a dialog that is currently showing.
     */
    private void dismissRendererOrSourceLostDialog() {
        if ((currentRendererOrSourceLostDialog != null) && (currentRendererOrSourceLostDialog.isShowing())) {
            currentRendererOrSourceLostDialog.dismiss();
        }
    }

    /**
     * Nulling the service turns every guarded playback call into a no-op until setupRenderer finds
     * the renderer again.
     */
    protected void onCurrentRendererLost() {
        showDialog(DialogID.CURRENT_RENDERER_LOST);
        playbackService = null;
    }

    private void onCurrentSourceLost() {
        showDialog(DialogID.CURRENT_SOURCE_LOST);
    }

    /**
     * Builds the renderer-lost and source-lost dialogs. Both are non-cancelable, so the user has
     * to press OK, which closes the screen. Any open alert is dismissed first.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        if (id == DialogID.CURRENT_RENDERER_LOST) {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }

            final Activity currentActivity = getActivity();
            if (currentActivity != null && !currentActivity.isFinishing()) {

                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);

                builder.setTitle(R.string.renderer_not_available);

                String optionalErrorMessage = String.format("%s", getString(R.string.renderer_not_available_message));

                builder.setMessage(optionalErrorMessage);

                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCurrentRendererLostDialogOkClick();
                    }
                });

                // Kept in a field so that onDeviceAdded can dismiss the dialog if the device comes
                // back.
                currentRendererOrSourceLostDialog = builder.create();

                return currentRendererOrSourceLostDialog;
            }
        } else if (id == DialogID.CURRENT_SOURCE_LOST) {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }

            final Activity currentActivity = getActivity();
            if (currentActivity != null && !currentActivity.isFinishing()) {

                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);

                builder.setTitle(R.string.server_not_available);

                String optionalErrorMessage = String.format("%s", getString(R.string.server_not_available_message));

                builder.setMessage(optionalErrorMessage);

                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCurrentServerLostDialogOkClick();
                    }
                });

                currentRendererOrSourceLostDialog = builder.create();

                return currentRendererOrSourceLostDialog;
            }
        }
        // Other ids, and the lost cases when the activity is finishing, fall back to the base
        // class.
        return super.onCreateDialog(id);
    }

    /**
     * Sets the lost-renderer result for the caller, then leaves the screen through the back
     * handling.
     */
    protected void onCurrentRendererLostDialogOkClick() {
        setResult(BaseViewController.RESULT_LOST_RENDERER);
        onBackButtonPressed(null);
    }

    /**
     * Stops the renderer before leaving, because the content it was playing came from the source
     * that was lost.
     */
    protected void onCurrentServerLostDialogOkClick() {
        setResult(BaseViewController.RESULT_LOST_SOURCE);
        if ((playbackService != null) && (playbackService.isRunning())) {
            playbackService.stopRenderer(null);
        }

        onBackButtonPressed(null);
    }

    /**
     * Called by the background and art loading paths when there is no image to show.
     */
    protected abstract void setDefaultBackground();

    /**
     * backgroundImage must already be set by the subclass; the bitmap is shown fitted inside a
     * black backdrop.
     */
    protected void setOnSuccessBackground(Bitmap result) {
        backgroundImage.setBackgroundColor(Color.BLACK);
        backgroundImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        backgroundImage.setImageBitmap(result);
        backgroundImage.setVisibility(View.VISIBLE);
    }

    /**
     * playButton must be set before this runs, since its drawable is read before any null check.
     * Level 0 is the image used while playing and level 1 the image used when paused or stopped.
     */
    protected void synchronizePlaybackState() {
        final Drawable playPauseBtnImage = playButton.getDrawable();

        if ((playbackService != null) && playbackService.isRunning() && (playPauseBtnImage != null)) {
            final RendererState state = playbackService.getRendererState();
            final String mime = playbackService.getTrackMetadata();

            // The MIME check ignores case. For an image, the play state reflects whether a
            // slideshow is running rather than the renderer state.
            if ((mime != null) && mime.toLowerCase().contains("image")) {
                // While a slideshow is playing, each state sync also moves to the next image.
                if (playbackService.getisInSlideshow()) {
                    if (state == RendererState.PLAYING) {
                        playbackService.slideShow_next_image(true);
                    }
                    playPauseBtnImage.setLevel(0);
                } else {
                    playPauseBtnImage.setLevel(1);
                }
            } else {
                // States other than PLAYING, PAUSED and STOPPED leave both the polling and the
                // button image unchanged.
                if (state == RendererState.PLAYING) {
                    startPositionPolling(false);

                    playPauseBtnImage.setLevel(0);
                } else if ((state == RendererState.PAUSED) || (state == RendererState.STOPPED)) {
                    stopPositionPolling();

                    playPauseBtnImage.setLevel(1);
                }
            }

        }
    }

    /**
     * Compares the lost device with both the current renderer id and the current source id, so a
     * device that is both raises both dialogs.
     */
    private void onDeviceLost(MRADevice device) {
        if (currentDMRId.equals(device.getDMRId())) {
            onCurrentRendererLost();
        }

        if (currentDMSId.equals(device.getDMSId())) {
            onCurrentSourceLost();
        }
    }

    protected void setSliderProgress(int seekBarProgress) {
        if (trackTime != null) {
            trackTime.setProgress(seekBarProgress);
        }
    }

    /**
     * Null views are skipped, because not every subclass layout includes the time views.
     */
    protected void setTrackDuration(String durationTrack) {
        if (trackTimeDuration != null) {
            // fill duration
            this.trackTimeDuration.setText(formatTime(durationTrack));
        }
    }

    protected void setTrackTimePassed(String timePassedInTrack) {
        if (trackTimePassed != null) {
            // fill time passed
            this.trackTimePassed.setText(formatTime(timePassedInTrack));
        }
    }

    /**
     * Shows "--:--" in both time labels until a position message arrives.
     */
    protected void resetTracksTime() {
        if (trackTimeDuration != null) {
            trackTimeDuration.setText(NO_TIME_AVAILABLE);
        }

        if (trackTimePassed != null) {
            trackTimePassed.setText(NO_TIME_AVAILABLE);
        }
    }

    /**
     * Formats the track number as current, the localized separator, then the list size, e.g. 3 and
     * 10 when the now-playing index is 2.
     */
    protected void displayTrackNumber() {
        if (trackNumber != null) {
            this.trackNumber.setText(String.format("%d %s %d", currentTrack, getString(R.string.queuing_of), listSize));
        }
    }

    protected void displayQueuing() {
        String queuing = getString(R.string.queuing);

        if (trackNumber != null) {
            this.trackNumber.setText(new StringBuilder(String.valueOf(queuing)).append("...").toString());
        }
    }

    /**
     * Null and "NOT_IMPLEMENTED" give "--:--". Otherwise the fraction after a dot is dropped, and
     * leading zeros are trimmed to a single hour digit.
     */
    private String formatTime(String time) {
        String formatedTime = "";
        if ((time == null) || time.equals("NOT_IMPLEMENTED")) {
            formatedTime = NO_TIME_AVAILABLE;
        } else {
            formatedTime = time;

            if (formatedTime != null) {
                // "00:03:25.000" becomes "00:03:25", then the two-zero rule below turns it into
                // "0:03:25".
                final String[] splitedString = time.split("\\.");
                if (splitedString.length > 0) {
                    formatedTime = splitedString[0];
                }
                formatedTime = formatedTime.replaceAll("^0{2,}+", "0");
                // For "01:02:03" no two-zero run is found, so this rule drops the leading 0 and
                // gives "1:02:03".
                if (formatedTime.matches("^0\\d:.*")) {
                    formatedTime = formatedTime.substring(1);
                }
            }
        }

        return formatedTime;
    }

    /**
     * Leaves both values unchanged when the service is not running, so displayTrackNumber shows
     * the old numbers.
     */
    protected void updateTrackNumber() {
        if ((playbackService != null) && (playbackService.isRunning())) {
            // +1 shift to display the actual track number
            currentTrack = playbackService.getNowPlayingTrackIndex() + 1;
            listSize = playbackService.getNumberOfItemsInPlaylist();
        }
    }

    /**
     * Sets repeat to none and shuffle to off directly on the running service.
     */
    protected void resetRepeatShuffleState() {
        if ((playbackService != null) && (playbackService.isRunning())) {
            playbackService.repeat_mode = RendererRepeate.NONE;
            playbackService.setShuffle(false);
        }
    }

    /**
     * Shows the panel and then fades it out; the listener hides it and marks it Hidden when the
     * animation ends.
     */
    private void startFadeOutTimeTrackPanel() {
        final View view = this.timeTrackPanel;

        if (this.timeTrackPanel != null) {
            timeTrackPanelState = VisibilityState.Hiding;
            final Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);

            anim.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                    timeTrackPanelState = VisibilityState.Hidden;
                }
            });

            // Clears any running fade so that the new animation starts from a known state.
            view.clearAnimation();
            view.setVisibility(View.VISIBLE);
            view.startAnimation(anim);
        }
    }

    /**
     * Fades the panel in, moving the state from Showing to Shown when the animation ends.
     */
    private void startFadeInTimeTrackPanel() {
        final View view = this.timeTrackPanel;

        if (this.timeTrackPanel != null) {
            timeTrackPanelState = VisibilityState.Showing;
            final Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);

            anim.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.VISIBLE);
                    timeTrackPanelState = VisibilityState.Shown;
                }
            });

            view.clearAnimation();
            view.setVisibility(View.VISIBLE);
            view.startAnimation(anim);
        }
    }

    /**
     * Each finger lift toggles the time panel. Shown falls through to Showing and Hiding falls
     * through to Hidden, so an animation can be reversed while it runs.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            switch (timeTrackPanelState) {
                case Shown: {
                }
                case Showing: {
                    if ((timeTrackPanel != null)) {
                        // A lift inside the panel bounds leaves it shown, so touching the panel's
                        // controls doesn't hide it.
                        if (!((event.getX() <= timeTrackPanel.getRight()) && (event.getX() >= timeTrackPanel.getLeft()) && (event.getY() >= timeTrackPanel.getTop()) && (event.getY() <= timeTrackPanel.getBottom()))) {
                            startFadeOutTimeTrackPanel();
                        }
                    } else {
                        startFadeOutTimeTrackPanel();
                    }
                }
                break;
                case Hiding: {
                }
                case Hidden: {
                    startFadeInTimeTrackPanel();
                }
                break;
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Graying a button also blocks swipes, because the gesture detector checks isClickable.
     */
    private void disablePrevButton() {
        prevButton.setClickable(false);
        prevButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
    }

    private void disableNextButton() {
        nextButton.setClickable(false);
        nextButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Removes the gray filter that disablePrevButton applied.
     */
    private void enablePrevButton() {
        prevButton.setClickable(true);
        prevButton.clearColorFilter();
    }
    
    private void enableNextButton() {
        nextButton.setClickable(true);
        nextButton.clearColorFilter();
    }
    
    private void enablePrevAndNextButtons() {
        enableNextButton();
        enablePrevButton();
    }

    /**
     * Turns horizontal flings into next or previous commands. The system touch slop is the minimum
     * distance and the system minimum fling speed is the speed threshold.
     */
    class BasePlayerGestureDetector extends GestureDetector.SimpleOnGestureListener {

        final ViewConfiguration viewConfiguration = ViewConfiguration.get(getActivity());

        final int swipeMinDistance = viewConfiguration.getScaledTouchSlop();

        final int swipeThresholdVelocity = viewConfiguration.getScaledMinimumFlingVelocity();

        /**
         * Without true here the detector gets no later events, so onFling would not fire.
         */
        @Override
        public boolean onDown(MotionEvent ev) {
            // Returning true to be sure to receive next event like onFling
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            try {

                // A right-to-left fling means next and the opposite direction means previous, each
                // only while the matching button is enabled. Any exception, such as one from a
                // null service, is logged and not passed on.
                if (e1.getX() - e2.getX() > swipeMinDistance && Math.abs(velocityX) > swipeThresholdVelocity
                        && nextButton.isClickable()) {
                    TLog.v(LOG, " right to left swipe");
                    playbackService.next();
                } else if (e2.getX() - e1.getX() > swipeMinDistance && Math.abs(velocityX) > swipeThresholdVelocity
                        && prevButton.isClickable()) {
                    TLog.v(LOG, " left to right swipe");
                    playbackService.prev();
                }
            } catch (Exception e) {
                TLog.w(LOG, "Exception:" + e.getMessage());
            }

            return false;
        }
    }

    /**
     * Called for every PCS_COMMAND_ISSUED message, after the position reset that a stop command
     * triggers.
     */
    protected abstract void commandIssued(PlaybackServiceCommand psc);

    public abstract void onPlayPauseClick(View view);

    /**
     * Reads the renderer volume off the UI thread and returns 0 when there is no volume bar or no
     * running service.
     */
    public class getVolumeASyncTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            int value = 0;

            if ((volumeSeekBar != null) && (playbackService != null) && (playbackService.isRunning())) {
                value = ControlPointManager.getInstance().getVolume(playbackService.getRendererUDN());
                TLog.d(LOG, "DLNA: volume of renderer = " + value);
            }

            return value;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Checks the service and the bar again, since either may have changed while the read
            // ran; negative results are not applied.
            if (result >= 0 && volumeSeekBar != null && playbackService != null && playbackService.isRunning()) {
                volumeSeekBar.setProgress(result.intValue());
            }
        }
    }

    /**
     * Accepts only results from 0 to 3, read as renderer state ordinals, and applies one only when
     * it differs from the cached state: a result of 2 with cached ordinal 1 updates the state and
     * resyncs the button.
     */
    class seekCallBack implements rendererStateCallback {

        @Override
        public void call(int opeartionResult, UPnPAVObject uavo) {
            if ((playbackService != null) && (playbackService.isRunning()) && (opeartionResult > -1)
                    && (opeartionResult <= 3)
                    && (opeartionResult != playbackService.getRendererState().ordinal())) {
                playbackService.setRendererState(opeartionResult);
                synchronizePlaybackState();
            }
        }
    }

    /**
     * Seeks the renderer on a background thread and reports success or failure to the callback on
     * the UI thread.
     */
    class setPositionInfoAsync extends AsyncTask<Void, Void, Boolean> {

        private final int time;

        private final AsyncTaskCallback<Boolean, String> callback;

        public setPositionInfoAsync(int time, AsyncTaskCallback<Boolean, String> callback) {
            this.time = time;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result = false;
            if ((playbackService != null) && (playbackService.isRunning())) {
                TLog.w(LOG, "DLNA: Seek position = " + time);
                // Negative times are not sent; they produce false, which calls the callback's
                // onError.
                if (time >= 0) {
                    result = ControlPointManager.getInstance().setCurrentPosition(playbackService.getRendererUDN(),
                            time);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            TLog.d(LOG, "DLNA: setPositionInfoAsync post = " + result);
            // A null callback means the outcome is not reported, as with the initial task held in
            // setposition.
            if (callback != null) {
                if (result) {
                    callback.onSuccess(result, null);
                } else {
                    callback.onError(new Exception(""));
                }
            }
        }
    }

    /**
     * Holds the latest seek task so that a new seek can cancel the one still pending.
     */
    private setPositionInfoAsync setposition = new setPositionInfoAsync(-1, null);

    /**
     * After a successful seek, queries the renderer state again so the play/pause image matches; a
     * failed seek shows the seek-unsupported dialog.
     */
    protected final AsyncTaskCallback<Boolean, String> setPositionCallBack = new AsyncTaskCallback<Boolean, String>() {

        @Override
        public void onSuccess(Boolean response, String udn) {
            if ((playbackService != null) && (playbackService.isRunning())) {

                if (rendererStateAsync != null) {
                    rendererStateAsync.cancel(true);
                }                    
                    
                rendererStateAsync = playbackService.new getRendererStateAsync(
                        new seekCallBack(), null);
                rendererStateAsync.execute();
            }
        }

        @Override
        public boolean onError(Exception e) {
            onSeekUnsupported();
            return false;
        }
    };

    /**
     * Acts only when the renderer reports PLAYING and a MIME type is present. The checks are
     * case-sensitive and look for upper-case words.
     */
    class synchronizeRendererCallBack implements rendererStateCallback {

    	 @Override
         public void call(int opeartionResult, UPnPAVObject uavo) {
             if (opeartionResult == RendererState.PLAYING.ordinal()) {
                 // 11: MIME type of the object
                 String mime = playbackService.getNowPlayingObject().getStringValue(UPnPAVObject.UPnP_AV_OBJECT_MIME_TYPE);
                 if (mime != null) {
                     // Images enable the slideshow, and audio or video refresh the track number.
                     // Any other type stops the renderer and closes the screen with the
                     // lost-renderer result.
                     if (mime.contains("IMAGE")) {
                         playbackService.setSlideshowAvailable(true);
                     } else if (mime.contains("VIDEO") || mime.contains("AUDIO")) {
                         updateTrackNumber();
                     } else {

                         if ((playbackService != null) && (playbackService.isRunning())) {
                             playbackService.stopRenderer(null);
                         }
                         onCurrentRendererLostDialogOkClick();
                     }
                 }
             }
         }
    }
 
    /**
     * Collects the percentage during the drag and sends one seek when the finger lifts.
     */
    protected SeekBar.OnSeekBarChangeListener trackTimeChangeListener = new SeekBar.OnSeekBarChangeListener() {

        // -1 means the user has not moved the thumb since touching it, so a tap without a drag
        // sends no seek.
        private int seekPercent;

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seeks only while playing or paused, and only when the service knows the track
            // duration.
            if ((seekPercent != -1) && (playbackService != null) && (playbackService.isRunning())
                    && playbackService.getTrackDuration().length() > 0) {
                if ((playbackService.getRendererState() == PlaybackControllerService.RendererState.PLAYING)
                        || (playbackService.getRendererState() == PlaybackControllerService.RendererState.PAUSED)) {
                    TLog.w(LOG, "DLNA: Seek tracktime = " + seekPercent);
                    int seekPos = 0;
                    // The cast is applied before dividing by 1000, so the position is in whole
                    // seconds: 25 percent of "00:04:00" is 240000 ms, which is 240 s, and the seek
                    // goes to 60.
                    int trackDuration = (int) UITools.convertTimeStringToMs(playbackService.getTrackDuration()) / 1000;
                    seekPos = (seekPercent * trackDuration) / 100;
                    setposition.cancel(true);
                    setposition = new setPositionInfoAsync(seekPos, setPositionCallBack);
                    setposition.execute();
                }

            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seekPercent = -1;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                seekPercent = progress;
            }
        }
    };
    
    /**
     * Shows a loaded image on success; on failure the subclass's default background is shown.
     */
    protected final AsyncTaskCallback<Bitmap, String> bitmapCallBack = new AsyncTaskCallback<Bitmap, String>() {

        @Override
        public void onSuccess(Bitmap response, String uniqueId) {
            backgroundImage.setImageBitmap(response);
        }

        @Override
        public boolean onError(Exception exception) {
            setDefaultBackground();
            return false;
        }
    };
    
    /**
     * A null object changes nothing. Images use their preview URL and audio or video use the album
     * art URI, each matched without regard to case.
     */
    protected void getBitmap(UPnPAVObject mediaObject) {
    	
    	if (null != mediaObject) {
	        String bitmapURL = null;
	        // 11: MIME type, 22: album art URI
			String mime = mediaObject.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_MIME_TYPE);
	        if(null != mime){
	
				if (mime.toLowerCase().contains("image")) {
	                bitmapURL = mediaObject.getPreviewURL();
				} else if (mime.toLowerCase().contains("audio")
						|| mime.toLowerCase().contains("video")) {
					bitmapURL = mediaObject
							.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_ALBUM_ART_URI);
				}
			
	            // A null or empty URL, or a type that is not image, audio or video, shows the
	            // default background.
	            if ((null != bitmapURL) && !bitmapURL.isEmpty()) {
	                final Context mContext = getApplicationContext();
	                final BitmapFunctionality mBitmapFunc = new BitmapFunctionality(mContext);
	                backgroundImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
	                backgroundImage.setBackgroundColor(Color.BLACK);
	                // The preview is asked for at the current size of the view; the result arrives
	                // through bitmapCallBack.
	                mBitmapFunc.loadImagePreview(bitmapURL, bitmapCallBack, backgroundImage.getWidth(),
	                        backgroundImage.getHeight());
	            } else {
	                setDefaultBackground();
	            }
	        } else {
	            setDefaultBackground();
	        }
    	}
    }
}
