/*
 * Drives a UPnP media renderer for playback. Public calls post commands to one low-priority
 * handler thread, whose handler calls ControlPointManager and reports results as MessagePumpEngine
 * app messages. Pushing an item runs as: stop the renderer if needed, poll until it reports
 * stopped, set the URL in an AsyncTask, then play. The mediaPushState field refuses a second push
 * while one is in SENDING_SETURL or SENDING_PLAY. A queue browsed from the media server, a
 * position index, an optional shuffle order, and slideshow and repeat modes decide which item
 * comes next. Renderer state comes from deviceUpdate events and from getRendererStateAsync
 * queries, whose callbacks re-post delayed polls; startService must run before any command takes
 * effect.
 */
package philips.myremote.services;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.philips.upnp.UPnPAVObject;
import com.philips.upnp.UPnPEventInfo;

import java.util.ArrayList;
import java.util.Random;

import philips.myremote.simplyshare.ControlPointManager;
import philips.myremote.simplyshare.NotificationID;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.MessagePumpEngine.MessageID;
import philips.myremote.utils.TLog;
import philips.myremote.utils.UITools;

/**
 * Each instance owns at most one command thread. Every sendCommandToRenderer overload first checks
 * m_messageHandler, so a command sent before startService or after stopService is dropped without
 * notice.
 */
public class PlaybackControllerService extends DeviceService {
	
	// Data Section
	private static final String LOG = PlaybackControllerService.class.getSimpleName();


   //UPNP ERROR CODES //--------------------------------------------------------
	private static final int CPMR_CONNECTION_FAILED = -204;
	/**
	 * Together with CPMR_CONNECTION_FAILED, these are result codes compared against
	 * ControlPointManager returns. The negative ones are connection-level failures: the handlers
	 * end the current push and send CHECK_AND_REMOVE_DEVICE for this renderer.
	 */
	private static final int CPMR_TIME_OUT = -207;
	private static final int CPMR_RESOURCENOTFOUND = 716;
	private static final int CPMR_RETURNTRANSPORTLOCKED = 705;
	private static final int DMR_INTERNALERROR = 501;
	private static final int CPMR_NORESPONSE = -205;
	private static final int CPMR_RETURNTRANSITIONNOTAVAILABLE = 701;

	public static final int START_FROM_BEGINNING_TIME = 5;
	/**
	 * Set together with m_commandThread by startService and cleared together by stopService; a
	 * null handler is how every send path knows the service is not running.
	 */
	private InternalMessageHandler m_messageHandler = null;
	private HandlerThread m_commandThread = null;
	/**
	 * Delay between position queries; positionPollingASyncTask re-posts itself with it while the
	 * renderer is playing.
	 */
	private static final int RENDERER_STATE_POLLING_TIME = 1000; // 1000 ms = 1sec
	/**
	 * Held in milliseconds. PS_SLIDESHOW_INTERVAL multiplies the seconds it receives by 1000, so 5
	 * becomes 5000, and this value is the delay before PS_SLIDESHOW_NEXT_ITEM.
	 */
	private int m_slideshowInterval = 0;
	/**
	 * Queue index one past the item shown when the slideshow began; reaching it again ends the
	 * slideshow. -1 means no slideshow is running.
	 */
	private int m_slideShowStartPosition = -1; 
	private boolean m_slideshowAvailable = false;
	private boolean m_isInSlideshow = false;
	/**
	 * Passed to every ControlPointManager call so each command reaches this one renderer.
	 */
	private String m_RendererUDN = null;
	/**
	 * Total item count, set by setTrackIndex; it sizes the shuffle order and marks the last index
	 * for repeatQueue.
	 */
	private int m_trackNumberList = 0;
	/**
	 * Index of the current item in m_queueList; -1 before any item is chosen.
	 */
	private int m_positionInList = -1;
	
	/**
	 * A random order of queue indices with the current track first. It stays null until a shuffled
	 * move needs it, and is reset to null when the queue is rebuilt or shuffle is turned off.
	 */
	public  ArrayList<Integer> m_shuffleList = null;//Create a shuffle list
	public boolean inBrowse = false;
	/**
	 * Set when a stop succeeds and an item waits to be pushed; cleared when the stop poll pushes
	 * it.
	 */
	private boolean m_waitingForStop = false;
	/**
	 * Set by onpositionChanged near the end of a track to start end-of-media polling; cleared when
	 * a new URL is set, on stop, and in playNext.
	 */
	public boolean m_endOfTrack = false;

	/**
	 * The item last handed to setURLForRenderer, set before the renderer confirms it; its parent
	 * ID and class drive browsing and the image checks.
	 */
	private UPnPAVObject m_nowPlaying = null;
	/**
	 * Media server UDN used for every browse; stored when PS_PLAY_ITEM is posted.
	 */
	private String m_serverUdn = null;
	/**
	 * Cached sibling items of the playing object, filled page by page from the server;
	 * m_positionInList indexes into it.
	 */
	private  ArrayList<UPnPAVObject> m_queueList = null;
	
	/**
	 * ERROR stands for an unknown state, so PS_PLAY_ITEM queries the renderer before choosing
	 * between setting the URL and stopping first.
	 */
	private RendererState m_rendererState = RendererState.ERROR; 
	/**
	 * Changed on the command thread by PS_SHUFFLE and PS_UNSHUFFLE, so a setShuffle call shows
	 * here only after its message is handled. PLAY_PREVIOUS is set by prev_track and used up by
	 * startShuffle or the slideshow check in next_track.
	 */
	public Boolean RENDERER_PLAYMODE_SHUFFLED = false;
	public Boolean PLAY_PREVIOUS=false; 
	/**
	 * Placeholder instances built with null arguments, so cancel(true) can be called before any
	 * real task exists. A getRendererStateAsync without a callback queries nothing, and a
	 * setURLAsync without an item returns -1.
	 */
	private getRendererStateAsync rendererStateAsync = new getRendererStateAsync(null,null); 
	private setURLAsync seturl = new setURLAsync(null);
	
	public boolean mPositionPollingStarted = false;
	/**
	 * Counts stop polls that did not see a stopped renderer; after STOP_NOTIFICATION_TIMEOUT of
	 * them the item is pushed anyway.
	 */
	private int m_stopTimer = 0;
	private static final int STOP_NOTIFICATION_TIMEOUT = 5;
	
	/**
	 * Push progress guard read by setURLForRenderer, startSlideshow and slideShow_next_image;
	 * COMPLETED and END_OF_LIST both allow a new push.
	 */
	public mediaPushState state = mediaPushState.END_OF_LIST;
    /**
     * Last duration string from a position poll. updateTrackDetails checks it for emptiness, and
     * it is cleared there when it moves on to the next track.
     */
    protected String trackDuration="";
	public RendererRepeate repeat_mode = RendererRepeate.NONE;
	/**
	 * An AsyncTask can execute only once, so each is replaced by a fresh instance after the old
	 * one is cancelled.
	 */
	positionPollingASyncTask task = new positionPollingASyncTask();
	public browsePlayQueueSyncTask mbrowseQueueAsyncTask = new browsePlayQueueSyncTask(null);
	
	/**
	 * Message.what carries the ordinal of these constants, and getId maps it back, so every posted
	 * message uses this enum's order.
	 */
	public enum PlaybackServiceCommand {
		PS_PLAY, 
		PS_PLAY_POSITION,
		PS_PLAY_ITEM,
		PS_PAUSE,
		PS_RESUME,
		PS_NEXT,
		PS_PREV,
		PS_STOP,
		PS_ADD_TO_QUEUE,
		PS_QUEUE_DIRECTORY,
		PS_CLEAR_QUEUE,
		PS_QUEUE_ALL,
		PS_SET_VOLUME_LEVEL,
		PS_SHUFFLE,
		PS_UNSHUFFLE,
		PS_IS_RENDERER_STOPED,
		PS_IS_END_OF_MEDIA,
		PS_IS_PLAYING,
		PS_SLIDESHOW_NEXT_ITEM,
		PS_GO_TO_INDEX,
		PS_SLIDESHOW_INTERVAL,
		POSITION_POLLING_MESSAGE_ID;
		
		/**
		 * Indexes values() directly, so a what value outside the enum throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static PlaybackServiceCommand getId(int ordinal) {
			return PlaybackServiceCommand.values()[ordinal];
		}		
	}
	
	/**
	 * ControlPointManager returns renderer states as integers that are used as indices into
	 * values() and compared with ordinals, so this order must match that numbering.
	 */
	public enum RendererState {
		ERROR,
		PLAYING,
		PAUSED,
		STOPPED,
		TRANSITIONING,
		RECORDING,
		NO_MEDIA_PRESENT;
	}
	
	/**
	 * Read by playNext, and only for audio items: TRACK replays m_nowPlaying and QUEUE wraps from
	 * the last index to the first.
	 */
	public enum RendererRepeate {
		NONE,
		TRACK,
		QUEUE;
	}
	
	/**
	 * SENDING_SETURL and SENDING_PLAY mark a push in progress and make setURLForRenderer refuse
	 * another; COMPLETED and END_OF_LIST leave it free.
	 */
	public enum mediaPushState{
		SENDING_SETURL,
		SENDING_PLAY,
		COMPLETED,
		END_OF_LIST
	} 
	
	/**
	 * Payload of PCS_PLAY_POSITION_CHANGED; times are kept as the renderer's strings, such as
	 * "00:00:00".
	 */
	public static class PlaybackMessage {
		public String currentPosition = null;
		public String duration = null;
		public float percentComplete = 0 ; 
		public int playIndex = -1;
		public int track = -1;
		public int volume =0 ;
	}
	
	/**
	 * Only records the renderer; no thread exists until startService.
	 */
	public PlaybackControllerService ( String rendererUdn ) {
		super();
		this.setCapability(ServiceCapability.PLAYBACK_CONTROLLER);
		m_slideshowInterval = 0;
		m_RendererUDN = rendererUdn;
	}
	
	/**
	 * Repeat calls are harmless while a thread exists. The handler is bound to the new thread's
	 * looper, so handleMessage runs there and commands execute one at a time in posting order.
	 */
	public synchronized void startService() {
		if (m_commandThread == null) {
			m_commandThread = new HandlerThread("Renderer Command Thread");
			m_commandThread.setPriority(Thread.MIN_PRIORITY);
			m_commandThread.start();
			m_messageHandler = new InternalMessageHandler(m_commandThread.getLooper());
		}
	}

	/**
	 * Pending messages of every command are removed before the looper quits. Nulling both fields
	 * lets a later startService build a new thread.
	 */
	public synchronized void stopService() {

		TLog.i(LOG, "DLNA: stopService");
		if (m_commandThread != null && m_messageHandler !=null) {
			
			for (PlaybackServiceCommand cmd : PlaybackServiceCommand.values()) {
				m_messageHandler.removeMessages(cmd.ordinal());
			}
			m_messageHandler.getLooper().quit();
			m_messageHandler = null;
			m_commandThread = null;
		}
	}
	
	public boolean isRunning(){		
		return m_commandThread != null;
	}
	
	@Override
	public void free() {
		TLog.i(LOG, "- unregistering " + this);
		pauseSlideshow();
		onCommandForLongTaskDone(NotificationID.CONNECTING);
		onCommandForLongTaskDone(NotificationID.QUEUEING);
	}
	
	@Override
	public void finalize() throws Throwable {
		TLog.w(LOG, "PlaybackControllerService was finalized without being freed");
		super.finalize();
	}

	public boolean canUseSeek() {
		return false;
	}
	
	/*
	 * PUBLIC API
	 */
	
	
	public void addDirectoryToQueueAndStartPlaybackAtItem(UPnPAVObject itemToPlay, int positionInList, String server) {
		
		// The server UDN is stored at once when the handler exists, so later browses use this
		// server; positionInList travels in arg1 and becomes m_positionInList when PS_PLAY_ITEM
		// runs.
		sendCommandToRenderer(PlaybackServiceCommand.PS_PLAY_ITEM, itemToPlay, positionInList, server);
	}
	
	public boolean clearNowPlayingQueue() {
		
		// The list is emptied but kept, so a later playItem finds the requested object missing and
		// browses the queue again. Cancelling the state query stops a pending callback from
		// pushing an item.
		if (m_queueList != null) {
			m_queueList.clear();
		}
		m_waitingForStop = false;
		m_shuffleList = null;
		m_endOfTrack = false;
		m_nowPlaying = null;
		rendererStateAsync.cancel(true);
		return true;
	}
	
	/**
	 * Sets Slide show interval.
	 * @param slideShowTimeInterval interval in seconds
	 */
	public void setSlideshowInterval(int slideShowTimeInterval) {
		// Seconds go in arg1 and are turned into milliseconds on the command thread.
		sendCommandToRenderer(PlaybackServiceCommand.PS_SLIDESHOW_INTERVAL, slideShowTimeInterval);
	}
	
	/**
	 * Gets Slide show interval.
	 * @return int
	 */
	public int getSlideshowInterval(){
		return m_slideshowInterval;
	} 
	
	/**
	 * Gets current position of the media.
	 * @return long
	 */
	public long getCurrentPositionLong() {
		long position = 0;
		// Without a renderer UDN the position stays 0.
		if(m_RendererUDN != null)
			position = ControlPointManager.getInstance().getCurrentPosition(m_RendererUDN);
		return position;
	} 
	
	/**
	 * @return whether shuffle play mode is on
	 */
	public boolean isShuffled() {	
		return RENDERER_PLAYMODE_SHUFFLED;
	} 

	/**
	 * Shuffles the queued music.
	 * @param shuffleState
	 */
	public void setShuffle(boolean shuffleState) {
		// Only posts the change; the shuffle flag flips when the message is handled.
		if (shuffleState) {
			sendCommandToRenderer(PlaybackServiceCommand.PS_SHUFFLE);
		} else {
			sendCommandToRenderer(PlaybackServiceCommand.PS_UNSHUFFLE);
		}
	} 

	/**
	 * Gets the volume level.
	 * @return int
	 */
	public int getVolumeLevel() {
		int volumeLevel = 0 ; 
		// Returns 0 when no renderer UDN is set.
		if(m_RendererUDN != null)
			volumeLevel = ControlPointManager.getInstance().getVolume(m_RendererUDN);
		return volumeLevel ; 
	} 
	
	/**
	 * Sets the volume level.
	 * @param currentVolume
	 */
	public void setVolumeLevel(int currentVolume) {
		
		// Only the newest volume level is applied; older pending requests are dropped. Before
		// startService or after stopService it is ignored, as other commands are.
		if (m_messageHandler != null)
			m_messageHandler.removeMessages(PlaybackServiceCommand.PS_SET_VOLUME_LEVEL.ordinal());
		sendCommandToRenderer(PlaybackServiceCommand.PS_SET_VOLUME_LEVEL, currentVolume);
		return ;
	} 

	/**
	 * Start resume playing  a file.
	 */
	public void play() {
		sendCommandToRenderer(PlaybackServiceCommand.PS_PLAY);
	} 

	/**
	 * Pauses the playing media.
	 */
	public void pause() {
		sendCommandToRenderer(PlaybackServiceCommand.PS_PAUSE);
	} 

	/**
	 * Stops playing the media.
	 * @param avObj item to push once the renderer has stopped, may be null
	 */
	
	public void stopRenderer(UPnPAVObject avObj) {
		// A non-null item is pushed after the renderer reports stopped; null only stops.
		sendCommandToRenderer(PlaybackServiceCommand.PS_STOP, avObj);
	} 
	
	/**
	 * plays the media based on the seek position.
	 * @param millisecnds
	 */
	public void goToPosition(int millisecnds) {
		sendCommandToRenderer(PlaybackServiceCommand.PS_PLAY_POSITION, millisecnds);
	} 

	public void next() {
		sendCommandToRenderer(PlaybackServiceCommand.PS_NEXT);
	} 

	public void prev() {
		sendCommandToRenderer(PlaybackServiceCommand.PS_PREV);
	}
	
//	methods unique for users of this service
	
	/**
	 * Handler for clear queue
	 */
	public void onCleanPressed() {
		clearNowPlayingQueue();
	} 
	
	public void resume() {
		sendCommandToRenderer(PlaybackServiceCommand.PS_RESUME);
	}
	
	private void onCommandIssued(PlaybackServiceCommand issuedCommand) {
		MessagePumpEngine.sendAppMessage(MessageID.PCS_COMMAND_ISSUED, issuedCommand);
	}
	private void onCommandForLongTaskDone(Object issuedCommand) {
		MessagePumpEngine.sendAppMessage(MessageID.NID_COMMAND_FOR_LONG_TASK_DONE, issuedCommand);
	}
	private void onCommandForLongTaskSent(Object commandSent) {

		MessagePumpEngine.sendAppMessage(MessageID.NID_COMMAND_FOR_LONG_TASK_SENT, commandSent);
	}
	
	/**
	 * Start a slideshow - This initiates a slideshow for the images rather than a real slideshow functionality.
	 */
	public void startSlideshow() {
		if ( m_slideshowAvailable && !m_isInSlideshow )  {
			if (rendererStateAsync != null ){
			  rendererStateAsync.cancel(true);
			}
			m_isInSlideshow = true;
			// For example, starting while index 3 is shown sets the start position to 4, and the
			// first playable item at or after 4 is pushed.
			m_slideShowStartPosition = this.m_positionInList+1;
			// Don't push an item while another push is still in progress
			if(m_queueList != null && state != mediaPushState.SENDING_SETURL && state != mediaPushState.SENDING_PLAY){
				UPnPAVObject obj = get_next_media(m_queueList,this.m_positionInList+1,true);
				TLog.d(LOG, "DLNA-set: start slide show");
				// indexOf gives -1 when get_next_media found nothing playable; pushMediaToRenderer
				// ignores the null item.
				m_positionInList = m_queueList.indexOf(obj); 
				pushMediaToRenderer(obj);
			}else{
				TLog.d(LOG, "DLNA-set: slide show: state: "+state);
			}
		}
	}
	
	/**
	 *  @return Index of currently playing item in the queue list.
	 */
	public int getCurrentItemIndex(){
		return m_positionInList;
	}
	
	/**
	 * Called with true to arm the timer, so PS_SLIDESHOW_NEXT_ITEM runs m_slideshowInterval ms
	 * later and calls back with false. That advances to the next image, or wraps to index 0 after
	 * the last.
	 */
	public void slideShow_next_image(boolean isRendererPlaying) {
		
		// Ensure this logic is called only when playing image
		if ( getTrackMetadata() != null && getTrackMetadata().contains("image") && m_isInSlideshow ) {
			if(rendererStateAsync != null)
				rendererStateAsync.cancel(true);
			if(isRendererPlaying){
				
				// Ensure to remove any pending next on slideshow otherwise below will not occur
				m_messageHandler.removeMessages(PlaybackServiceCommand.PS_SLIDESHOW_NEXT_ITEM.ordinal());
				
				// The int overload treats PS_SLIDESHOW_NEXT_ITEM as a delayed poll, so the
				// interval here is the delay in milliseconds.
				sendCommandToRenderer(PlaybackServiceCommand.PS_SLIDESHOW_NEXT_ITEM,this.m_slideshowInterval);
			}else{
				// Don't push an item while another push is still in progress
				if(state == mediaPushState.SENDING_SETURL || state == mediaPushState.SENDING_PLAY){
					return;
				}
				int totalImages = getNumberOfItemsInPlaylist();
				int nowPlayingIndex = getNowPlayingTrackIndex();
				// With 10 images and index 4 showing, next_track advances. If it returns -1
				// because nothing after the current index is playable, the slideshow restarts from
				// the first playable item at index 0.
				if(nowPlayingIndex < (totalImages-1)){
					TLog.w(LOG, "DLNA: next image for slideshow " + nowPlayingIndex);
							if(next_track() == -1){
								this.m_positionInList = 0;
								UPnPAVObject obj = get_next_media(m_queueList,this.m_positionInList,true);
								m_positionInList = m_queueList.indexOf(obj); 
								pushMediaToRenderer(obj);
							}
				}
				
				else{
					// Reached last image so now start from first
					this.m_positionInList = 0;
					// The position was just set to 0, so this ends the slideshow when it began at
					// index 0, meaning it was started while m_positionInList was -1.
					if(this.m_positionInList == this.m_slideShowStartPosition){
						endSlideshow();			
					}else{
						if(m_queueList != null) {
							UPnPAVObject obj = get_next_media(m_queueList,this.m_positionInList,true);
							m_positionInList = m_queueList.indexOf(obj); 
							pushMediaToRenderer(obj);
						}else{
							TLog.d(LOG, "DLNA: slideshow queueList is null");
						}
					}
				}
			}	
			
		}
			else {
				TLog.d(LOG, "DLNA: slideshow m_isInSlideshow is false");
		}

	}
	
	private void  pauseSlideshow() {
		// Clears the slideshow flag without resetting m_slideShowStartPosition or posting a state
		// change, unlike endSlideshow.
		if ( m_slideshowAvailable && m_isInSlideshow ) {
			m_isInSlideshow     = false;
		}
		
		if(m_messageHandler != null){
			m_messageHandler.removeMessages(PlaybackServiceCommand.PS_NEXT.ordinal());
		}
	}

	/**
	 * Ends the slide show (gets out of the current slide show mode)
	 */
	public void endSlideshow( ) {
		// Does nothing outside a slideshow; otherwise it clears the start position, drops pending
		// PS_NEXT messages and posts PCS_ON_PLAY_STATE_CHANGED.
		TLog.w(LOG, "DLNA: endslideshow slideshowAvailable = " + m_slideshowAvailable + "isInSlideshow = " + m_isInSlideshow);
		if(m_isInSlideshow){
			this.m_slideShowStartPosition = -1;
			m_isInSlideshow = false;
			
			if(m_messageHandler!= null){
				m_messageHandler.removeMessages(PlaybackServiceCommand.PS_NEXT.ordinal());
			}
			MessagePumpEngine.sendAppMessage(MessageID.PCS_ON_PLAY_STATE_CHANGED);
		}
	}
		
	/**
	 * Gives the status of the slide show (whether in slide show mode or not)
	 * @return Boolean
	 */
	public Boolean getisInSlideshow( ){
		return m_isInSlideshow;
	} 

	/**
	 * Starts playing the selected item from the queue.
	 * primarily used from now playing queue of user in update user interface 
	 * @param avObj description of the item that needs to be played now.
	 */
	private void  playItem(RendererState currentRendererState , UPnPAVObject avObj ) {	
		// Reads the m_rendererState field; both callers pass that same value. From STOPPED or
		// NO_MEDIA_PRESENT the URL is set at once; otherwise a stop is posted with the item, which
		// is pushed once the renderer has stopped.
		if(m_rendererState == RendererState.STOPPED || m_rendererState == RendererState.NO_MEDIA_PRESENT ){
			setURLForRenderer(avObj);
		}else{
			stopRenderer(avObj);
		}
		if(m_queueList == null){
			TLog.w(LOG, "DLNA: QueuList is NULL so browse items");
	 		startQueuing(avObj);
		}else{
			// m_positionInList already holds the requested index here. The queue is rebuilt when
			// that index is past the list's end or its entry has a different object ID, compared
			// ignoring case.
			if(m_queueList.size() <= m_positionInList 
					|| !m_queueList.get(m_positionInList).getStringValue(UPnPAVObject.UPnP_AV_OBJECT_ID).equalsIgnoreCase(avObj.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_ID))){
				TLog.w(LOG, "DLNA: QueuList exisist but object not found");
				m_queueList.clear();
				if(m_shuffleList != null){
					m_shuffleList = null;
				}
				startQueuing(avObj);
			}
		}
	}
	
	
	// internal methods and variables   //--------------------------------------------------------

	/**
	 * Posts messages to playback service message queue; polling commands are posted delayed.
	 * @param command - Message, param1 - delay for polling commands, otherwise parameter 1 of message
	 */
	private void sendCommandToRenderer(PlaybackServiceCommand command, int param1)
	{
		// These are polling commands: an older pending copy is removed first, so at most one of
		// each waits, and param1 is a delay in ms. PS_PLAY uses 0 to query PS_IS_PLAYING as soon
		// as the thread is free.
		if(command == PlaybackServiceCommand.PS_SLIDESHOW_NEXT_ITEM || command == PlaybackServiceCommand.POSITION_POLLING_MESSAGE_ID ||
				command == PlaybackServiceCommand.PS_IS_RENDERER_STOPED || command == PlaybackServiceCommand.PS_IS_END_OF_MEDIA ||
				command == PlaybackServiceCommand.PS_IS_PLAYING)
		{
			if (m_messageHandler != null)
			{
				m_messageHandler.removeMessages(command.ordinal());
				m_messageHandler.sendEmptyMessageDelayed(command.ordinal(), param1);
			}
		}
		else
			sendCommandToRenderer(command, param1, 0);
	}

	/**
	 * Posts messages to playback service message queue.
	 * @param command - Message, param1 - parameter 1 of message, param2 - parameter 2 of message.
	 */
	private void sendCommandToRenderer(PlaybackServiceCommand command, int param1, int param2)
	{
		if (m_messageHandler != null)
		{
			// Other commands carry param1 and param2 as arg1 and arg2 with no delay.
			Message msg = Message.obtain(m_messageHandler, command.ordinal(), param1, param2);
            m_messageHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Posts messages to playback service message queue.
	 * @param UPnPAVObject
	 */
	private void sendCommandToRenderer(PlaybackServiceCommand command, Object UPnPAVObject)
	{
		if (m_messageHandler != null)
		{
			Message msg = Message.obtain(m_messageHandler, command.ordinal(), UPnPAVObject);
            m_messageHandler.sendMessage(msg);
		}				
	}
	
	/**
	 * 
	 * @param command
	 */
	private void sendCommandToRenderer(PlaybackServiceCommand command)
	{
		if (m_messageHandler != null)
		{
			m_messageHandler.sendEmptyMessage(command.ordinal());
		}				
	}
		 
	/**
	 * Posts messages to playback service message queue.
	 * @param UPnPAVObject - Playable object to play
	 * @param indexOfSelectedInList - int value of index of object in the list
	 * @param serverUDN - Media server UDN
	 */
	private void sendCommandToRenderer(PlaybackServiceCommand command, Object UPnPAVObject, int indexOfSelectedInList, String serverUDN)
	{
		if (m_messageHandler != null)
		{
			// m_serverUdn changes only when the message can actually be posted.
			Message msg = Message.obtain(m_messageHandler, command.ordinal(), indexOfSelectedInList,0, UPnPAVObject);
			m_serverUdn = serverUDN;
            m_messageHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Used by stopCallBack for the one-second re-check; unlike the polling path, it does not
	 * remove an earlier pending copy.
	 */
	private void sendCommandToRenderer(PlaybackServiceCommand command, Object UPnPAVObject, int delayedTimeMillis)
	{
		if (m_messageHandler != null)
		{
			Message message = Message.obtain(m_messageHandler, command.ordinal(), UPnPAVObject);
            m_messageHandler.sendMessageDelayed(message, delayedTimeMillis);
		}				
	}
	
	
	public void startPositionPolling( boolean screenOrientationChanged ) {
		// Do nothing if in image
	    String mime = getTrackMetadata();
		if(mime == null || mime.toLowerCase().contains("image")){
			return;
		}
		task.cancel(true);
		if(getRendererState() == RendererState.PLAYING || screenOrientationChanged){
			task = new positionPollingASyncTask();
			task.execute();
		}
		return;
	}

	public void onpositionChanged(String[] progressObj) {
		
		// The array comes from getCurrentPositionInfo: index 1 holds the duration and index 2 the
		// position, so a shorter array is ignored.
		if (progressObj.length<3){
			return;
		}
		String posi = progressObj[2];
		String duration = progressObj[1];

		PlaybackMessage sdMessage = new PlaybackMessage(); 
	    sdMessage.currentPosition = posi;
		sdMessage.duration = duration;
		this.trackDuration=duration;
		long currentPosition = UITools.convertTimeStringToMs(posi);
		long totoalDuaration = UITools.convertTimeStringToMs(duration);
		// The end is detected once per track. With a duration of 00:03:00 (180000 ms) and a
		// position of 00:02:58 (178000 ms), the gap of 2000 is at most 3000, so PS_IS_END_OF_MEDIA
		// is queued 1000 ms later.
		if(totoalDuaration>0 && (totoalDuaration-currentPosition)<= 3000 && !m_endOfTrack) {
			m_endOfTrack = true;
			TLog.d(LOG, "DLNA: totoalDuaration = "+totoalDuaration +" - currentPosition"+currentPosition+" - m_endOfTrack"+m_endOfTrack );
			sendCommandToRenderer(PlaybackServiceCommand.PS_IS_END_OF_MEDIA, 1000);
		}
		MessagePumpEngine.sendAppMessage(MessageID.PCS_PLAY_POSITION_CHANGED, sdMessage);
    }
	
	/**
	 * Empty until the first poll, set to "00:00:00" by playCallBack, and cleared by
	 * updateTrackDetails when it moves on.
	 */
	public String getTrackDuration(){
		return this.trackDuration;
	}

	public void stopPositionPolling(){ 
		// Only pending poll messages are removed; a task already running still finishes and
		// re-posts a poll if the state is still PLAYING.
		TLog.d(LOG, "DLNA: stopPositionPolling");
		mPositionPollingStarted = false;
		if(m_messageHandler != null){
			m_messageHandler.removeMessages(PlaybackServiceCommand.POSITION_POLLING_MESSAGE_ID.ordinal());
		}
	}

	public void setSlideshowAvailable(boolean t){
		// Changing availability always ends slideshow mode without sending a notice.
		m_slideshowAvailable = t;
		m_isInSlideshow = false;
	}
	
	public boolean isSlideshowAvailable(){
		return m_slideshowAvailable;
	}
	
	/**
	 * Returns -1 only in ordered mode when nothing playable follows the current index; it returns
	 * 0 after a push, with no current item, after a finished slideshow, and in shuffle mode.
	 */
	private int next_track() {

		TLog.d(LOG, "DLNA: in next_track");
		
		if(m_nowPlaying == null)
		{
			return 0;
		}
		if( !RENDERER_PLAYMODE_SHUFFLED )
		{
			// At the last index, END_OF_LIST is recorded, which also leaves setURLForRenderer free
			// to accept the next push.
			if(m_queueList != null && m_queueList.size() <= m_positionInList+1)
			{
				TLog.i(LOG, "DLNA-me: end of list");
				state = mediaPushState.END_OF_LIST;
			}	
			// Fetches up to 5 more siblings starting after the current index, so index 9 asks for
			// indices 10 to 14. They are appended only while the list is shorter than the playing
			// item's total match count.
			if(m_queueList == null || m_queueList.size() <= m_positionInList+1
					 || !m_queueList.get(m_positionInList).getStringValue(UPnPAVObject.UPnP_AV_OBJECT_ID).equals( m_nowPlaying.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_ID)))
			{
				UPnPAVObject[] cached = ControlPointManager.getInstance().browse(getCurrentServer(), 
						  m_nowPlaying.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_PARENT_ID), 
						  1, 
						  "@id,@parentID,dc:title,res,res@protocolInfo,container@childCount,res@resolution,res@duration,upnp:albumArtURI,upnp:artist,upnp:album,upnp:originalTrackNumber", 
						  m_positionInList+1,
						  5, 
						  "");
				if(cached != null)
				{
					TLog.w(LOG, "DLNA: next track after cache = " + cached[0].getStringValue(UPnPAVObject.UPnP_AV_OBJECT_TITLE) + "count = " + cached.length);
					if(m_queueList == null)
						m_queueList =  new ArrayList<UPnPAVObject>();
					if(m_queueList.size() < m_nowPlaying.getIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_TOTAL_MATCHES))
					{
						for(UPnPAVObject obj : cached)
						{
							m_queueList.add(obj);
						}
					}
					UPnPAVObject nextItem = cached[0];
				}
			}
			// Find next available media object in the list which this controller can play
			UPnPAVObject avobj = get_next_media(m_queueList,m_positionInList+1,true);
			if(avobj == null){
				TLog.w(LOG, "DLNA: next item returned NULL..");
				return -1;
			}
			m_positionInList = m_queueList.indexOf(avobj);
			
			// Reaching the start index ends the slideshow and steps the index back to the last
			// shown image. A move from prev_track sets PLAY_PREVIOUS, which skips this check once
			// and is cleared here.
			if(getisInSlideshow()){
				if( !PLAY_PREVIOUS ) {
					if( m_slideShowStartPosition > -1){
						if( m_positionInList == m_slideShowStartPosition ){
							TLog.d(LOG, "DLNA: completed slideshow , so stop");
							m_positionInList--;
							endSlideshow();
							return 0;
						}
					}
				}
				else{
					PLAY_PREVIOUS = false;
				}
			}
			TLog.w(LOG, "DLNA: next track = " + avobj.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_TITLE) + " -m_positionInList " + m_positionInList);
			TLog.w(LOG, "DLNA: MIMETYPE = " + avobj.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_MIME_TYPE));
			pushMediaToRenderer(avobj);
			
		} else {
			// When startShuffle pushed nothing, playback falls back to the first playable queue
			// index at or after the shuffle list's first entry, the track that was current when
			// the order was built.
			boolean res = startShuffle();
			if(!res){ // If start shuffle is not working, just pick next in the list
				if(m_shuffleList != null && m_queueList != null){
					m_positionInList = getNextShuffledTrack(m_shuffleList.get(0), m_shuffleList, true);
					if(m_positionInList >= 0){
						pushMediaToRenderer(m_queueList.get(m_positionInList));
					}
				}
			}
		}
		return 0;
	}
	
	/**
	 * Scans from position toward the end when isNext, otherwise toward index 0, and returns the
	 * first item canPlay accepts. For example, with size 5, position 2, and items 2 and 3
	 * unplayable but 4 playable, it returns item 4. A null list, a position at or past the size,
	 * or nothing playable gives null.
	 */
	private UPnPAVObject get_next_media(ArrayList<UPnPAVObject> queueList,int position, boolean isNext )
	{
		// Find next available media object in the list which this controller can play

		if( queueList != null )
		{
			if(isNext)
			{
				if(queueList.size() > position )
				{
					for(int z = position ; z < queueList.size() ; z++)
					{
						
						if(ControlPointManager.getInstance().canPlay(queueList.get(z)))
						{
							return queueList.get(z);
						}
					}
				} 
			}else
			{
				
				if(queueList.size() > position )
				{
					for(int z = position ; z >=0 ; z--)
					{
						if(ControlPointManager.getInstance().canPlay(queueList.get(z)))
						{
							return queueList.get(z);
						}
						
					}
				}
			}
		}
		return null;
	}
	
	private void  prev_track() {
		// Set before either branch so startShuffle or next_track's slideshow check treat the move
		// as backwards.
		PLAY_PREVIOUS=true; 
		if(!RENDERER_PLAYMODE_SHUFFLED){
			TLog.w(LOG, "DLNA: in prev pos = " + m_positionInList);
			if(m_positionInList-1 >= 0){
				// When the cache is missing or out of sync, siblings 0 through the current index
				// are browsed and replace the list; index 4 asks for 5 items from 0.
				if(m_queueList == null || m_queueList.size()<= m_positionInList 
						|| !m_queueList.get(m_positionInList).getStringValue(UPnPAVObject.UPnP_AV_OBJECT_ID).equals( m_nowPlaying.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_ID)) )
				{
					TLog.w(LOG, "DLNA: no cache so, browse from 0 to " + m_positionInList);
					if(m_nowPlaying != null){
						UPnPAVObject[] cached = ControlPointManager.getInstance().browse(getCurrentServer(), m_nowPlaying.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_PARENT_ID), 1, "@id,@parentID,dc:title,res,res@protocolInfo,container@childCount,res@resolution,res@duration,upnp:albumArtURI,upnp:artist,upnp:album,upnp:originalTrackNumber", 0, m_positionInList+1, "");
						if(cached != null){
							TLog.w(LOG, "DLNA: prev track after cache = " + cached[0].getStringValue(UPnPAVObject.UPnP_AV_OBJECT_TITLE) + "count = " + cached.length);
							if(m_queueList == null)
								m_queueList =  new ArrayList<UPnPAVObject>();
							else
								m_queueList.clear();
							for(UPnPAVObject obj : cached) m_queueList.add(obj);
							UPnPAVObject nextItem = cached[0];
						}
					}
				}
				// Scans backwards from the previous index, skipping unplayable items.
				UPnPAVObject avobj = get_next_media(m_queueList, m_positionInList-1, false);
				if(avobj!= null){
					TLog.w(LOG, "DLNA: prev track = " + avobj.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_TITLE) + " - m_positionInList: "+ m_positionInList);
					
					m_positionInList = m_queueList.indexOf(avobj);
					pushMediaToRenderer(avobj);
				} 
			}else{
				// At index 0, only a slideshow wraps round to the last playable item; otherwise
				// nothing happens.
				if(getisInSlideshow()){
					UPnPAVObject avobj = get_next_media(m_queueList, (m_queueList.size()-1), false);
					if(avobj!= null){
						TLog.w(LOG, "DLNA: prev track = " + avobj.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_TITLE) + " - m_positionInList: "+ m_positionInList);
						m_positionInList = m_queueList.indexOf(avobj);
						pushMediaToRenderer(avobj);
					} 
				}
			}
		} else {
			// When startShuffle pushed nothing, playback falls back by scanning downwards from the
			// last shuffle entry's queue index.
			boolean res = startShuffle();
			if(!res){
				if(m_shuffleList != null && m_queueList != null){
					m_positionInList = getNextShuffledTrack(m_shuffleList.get(m_shuffleList.size()-1), m_shuffleList, false);
					if(m_positionInList >= 0){
						pushMediaToRenderer(m_queueList.get(m_positionInList));
					}
				}
			}
		}
	} 

	// callback methods    //--------------------------------------------------------	
	/**
	 * Handles event updates sent by the renderer.
	 */
	public void deviceUpdate(UPnPEventInfo updateData){
		// Transport strings are matched ignoring case. A value outside the four handled forms,
		// such as a transitioning state, leaves m_rendererState unchanged.
		String transportState = updateData.transportState;
		TLog.d(LOG, "DLNA-set: deviceUpdate state = "+transportState );
		if(transportState.equalsIgnoreCase("playing")){
			m_rendererState = RendererState.PLAYING;
			// Confirms a push still waiting for play, or one that the pushed item's own STOPPED
			// event, come late, made look out of sync (END_OF_LIST); an earlier COMPLETED just
			// re-sends the notice.
			if(state == mediaPushState.COMPLETED ||  state == mediaPushState.SENDING_PLAY || state == mediaPushState.END_OF_LIST){
				state = mediaPushState.COMPLETED;
				MessagePumpEngine.sendAppMessage(MessageID.PCS_ITEM_PUSH_COMPLETED);
			}
		}else if(transportState.equalsIgnoreCase("paused_playback")){
			m_rendererState = RendererState.PAUSED;
		}else if(transportState.equalsIgnoreCase("stopped")){
			m_rendererState = RendererState.STOPPED;
		}
		else if(transportState.toLowerCase().contains("no_media"))
		{
			m_rendererState = RendererState.NO_MEDIA_PRESENT;
		}
		
		// Track details are checked only for subcode 0; with STOPPED just recorded, this is where
		// a finished track moves playback on.
		if(updateData.deviceSubCode == 0 ){
			 
			updateTrackDetails(updateData.avObject, updateData.TrackDuration);
		}
		
		// Every event is forwarded, whatever its state.
		MessagePumpEngine.sendAppMessage(MessageID.PCS_DEVICE_UPDATE, updateData);
	}

	public RendererState getRendererState(){
		return m_rendererState;
	}
	
	public void setRendererState(int state)
	{
		// The integer indexes values(), so one outside the enum's range throws.
		m_rendererState = RendererState.values()[state];
	}
	
	public String getTrackMetadata()
	{
		// Returns the playing item's UPnP class string, which callers search for "image", "audio"
		// or "video".
		return m_nowPlaying == null? null : m_nowPlaying.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_CLASS   );
	}

	public UPnPAVObject getNowPlayingObject(){
		return m_nowPlaying;
	}
	
	public void setNowPlayingObject(UPnPAVObject avObj){
		m_nowPlaying = avObj;
	} 
	
	public String getRendererUDN()
	{
		return m_RendererUDN;
	}
	
	
	public String getCurrentServer()
	{
		return m_serverUdn;
	}
	
	//methods of shuffling //------------------------------------------------
	private Boolean createShuffleList(){
		
		TLog.d(LOG, "DLNA: in createShuffleList");
		// Builds a random order of the indices 0 to m_trackNumberList-1 by drawing and discarding
		// repeats. With 4 tracks and index 2 current, the order starts with 2 and then holds 0, 1
		// and 3 in random order, such as [2, 0, 3, 1].
		if(m_shuffleList == null){
			m_shuffleList = new ArrayList<Integer>();
		}
		synchronized(m_shuffleList){
			Random randomGenerator = new Random();
			m_shuffleList.clear();
			
			// The current track stays first in the shuffled order
			if(m_positionInList > -1){
				m_shuffleList.add(m_positionInList);
			}
			while(m_shuffleList.size() != m_trackNumberList)
			{
				int randomInt = randomGenerator.nextInt(m_trackNumberList);
				if (m_shuffleList.indexOf(randomInt) == -1)
				{
					m_shuffleList.add(randomInt);
				}
			}  		
			TLog.d(LOG, "DLNA: shuffle list size = " + m_shuffleList.size());
		}
		return true;

	}
	/**
	 * Needs more than one track. The first call builds the order and moves to its second entry, or
	 * to its last when going back; later calls find the current index in the order and take its
	 * neighbour. With the order [2, 0, 3, 1] and index 0 current, the next entry is 3.
	 */
	public boolean startShuffle(){

		boolean ret = false;
		int randomInt=-1, temp;
		if(this.m_trackNumberList >1){
			if(m_shuffleList == null){

				if(createShuffleList()){
					// ret becomes true when the order is first built or a previous entry exists,
					// even if no playable track was found; otherwise only a pushed track sets it.
					ret = true;
					if(PLAY_PREVIOUS)
					{
						PLAY_PREVIOUS = false;
						randomInt = getNextShuffledTrack(m_shuffleList.get(m_shuffleList.size()-1), m_shuffleList, false);
					}else{
						randomInt = getNextShuffledTrack(m_shuffleList.get(1), m_shuffleList, true);
					}
				}
			}
			else{

				if(PLAY_PREVIOUS)
				{
					PLAY_PREVIOUS = false;
					if(m_shuffleList != null && !m_shuffleList.isEmpty()) {
					TLog.d(LOG, "DLNA: m_positionInList = "+ m_positionInList);
					temp = m_shuffleList.indexOf(m_positionInList)-1;
					if(temp >= 0){
						ret = true;
						randomInt = getNextShuffledTrack(m_shuffleList.get(temp), m_shuffleList, false);
					}
				}
				}else{
					temp = m_shuffleList.indexOf(m_positionInList)+1;
					if(m_shuffleList.size() > temp 
							&& m_shuffleList.indexOf(temp) != m_shuffleList.size())
					{
						// If iteration has not completed all the tracks
						randomInt = getNextShuffledTrack(m_shuffleList.get(temp), m_shuffleList, true);
					}
				}
			}
			if(randomInt >= 0){
				ret = true;
				m_positionInList = randomInt;
				TLog.d(LOG, "DLNA: ramdom number = " + randomInt);
				pushMediaToRenderer(m_queueList.get(m_positionInList));
			}
		}
		return ret;
	}

	/**
	 * Turns a queue index taken from the shuffle order into the first playable queue index at or
	 * after it, or at or below it when going back; -1 when none is found.
	 */
	private int getNextShuffledTrack(int randomInt , ArrayList<Integer> m_shuffleList, boolean isNext )
	{
		if(isNext)
		{
			if(randomInt >= 0 && m_queueList!=null && m_queueList.size() > randomInt)
			{
				for(int z = randomInt ; z < m_shuffleList.size() ; z++)
				{
					
					// The first playable queue entry from randomInt on; for example, entry 4 not
					// playable and entry 5 playable gives 5.
					if(ControlPointManager.getInstance().canPlay(m_queueList.get(z))){
						return z;
					}
				}
			} 
		}else
		{
			
			if(m_queueList!=null && m_queueList.size() > randomInt)
			{
				for(int z = randomInt ; z >= 0 ; z--)
				{
					if(ControlPointManager.getInstance().canPlay(m_queueList.get(z))){
						return z;
					}
					
				}
			}
		}
		return -1;
	}
	
	public void repeatTrack() {
		// pushMediaToRenderer does nothing when m_nowPlaying is null, so this needs a current
		// item.
		pushMediaToRenderer(m_nowPlaying);
	}
	
	public void repeatQueue() {
		TLog.w(LOG, "DLNA: NowPlayingTrackIndex = " + m_positionInList + "mTrackNumberList = " + m_trackNumberList);
		// With 10 tracks at index 9, playback restarts from the first playable item at index 0.
		// Elsewhere next_track advances, and -1 from it wraps in the same way.
		if(m_positionInList == m_trackNumberList-1){
			// Reached the last track so start again from the first
			if(m_queueList != null){
				m_positionInList = 0;
				UPnPAVObject obj = get_next_media(m_queueList, m_positionInList, true);
				m_positionInList = m_queueList.indexOf(obj);
				pushMediaToRenderer(obj);
			}
		}else if(next_track() == -1){
			m_positionInList = 0;
			UPnPAVObject obj = get_next_media(m_queueList, m_positionInList, true);
			m_positionInList = m_queueList.indexOf(obj);
			pushMediaToRenderer(obj);
		}
	}
	
	public int getNumberOfItemsInPlaylist(){
		return m_trackNumberList;
	}
	
	public void setTrackIndex(int totalTrackNumber, int nowPlayingTrack){
		// Both values drive the shuffle order size, repeatQueue's last index and the slideshow
		// bounds.
		m_trackNumberList = totalTrackNumber;
		m_positionInList = nowPlayingTrack;
	}
	
	public int getNowPlayingTrackIndex(){
		return m_positionInList;
	}
	
	private void pushMediaToRenderer(UPnPAVObject avObj) {
		// Requires both a new item and a current one. PCS_TRACK_CHANGED is sent when the object
		// type differs from the current item's. A renderer that is not stopped gets a stop first,
		// except for images, which are set directly.
		if(avObj != null && m_nowPlaying != null){
			if(avObj.getIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_TYPE) != m_nowPlaying.getIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_TYPE)){
				MessagePumpEngine.sendAppMessage(MessageID.PCS_TRACK_CHANGED, avObj, m_positionInList, 0);
			}
			TLog.d(LOG, "DLNA: renderer state in pushMediaToRenderer: " + m_rendererState);
			if(m_rendererState != RendererState.STOPPED && m_rendererState != RendererState.NO_MEDIA_PRESENT){
				String upnpClass = avObj.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_CLASS);
				// Images are pushed without stopping the renderer first
				if(upnpClass != null && upnpClass.contains("image")){
					setURLForRenderer(avObj);
				}else{
					stopRenderer(avObj);
				}
			}else{
				setURLForRenderer(avObj);
			}
		}
	}
	
	public synchronized void setURLForRenderer(UPnPAVObject avObj) {
		// Synchronized, so two callers cannot both pass the push guard. A refused item is only
		// logged and not kept for later, and m_nowPlaying is replaced before the renderer accepts
		// the URL.
		if(avObj != null){
			m_stopTimer = 0;
			TLog.d(LOG, "DLNA-set: test 1 = " + state + " - position:" + m_positionInList);
			if(state != mediaPushState.SENDING_SETURL && state != mediaPushState.SENDING_PLAY){
				state = mediaPushState.SENDING_SETURL;
				MessagePumpEngine.sendAppMessage(MessageID.PCS_ITEM_PUSH_STARTED);
				m_nowPlaying = avObj;
				m_endOfTrack = false;
				if(seturl != null)
					seturl.cancel(true);
				// The task calls setURL in the background and posts PS_PLAY on success, which
				// moves the state to SENDING_PLAY.
				seturl = new setURLAsync(avObj);
				seturl.execute();
				MessagePumpEngine.sendAppMessage(MessageID.CURRENT_ITEM_INDEX_CHANGED, avObj);
			}else{
				TLog.e(LOG, "DLNA-set: can't push item now state: " + state);
			}
		}
	}
	
	public boolean inSlideshow(){
		return m_isInSlideshow;
	}
	
	private void startQueuing(UPnPAVObject mNowPlaying) {
		TLog.w(LOG, "DLNA: QUEUING started");
		// Cancels any earlier browse so only one task adds pages to m_queueList, then browses the
		// new item's parent container.
		mbrowseQueueAsyncTask.cancel(true);
		mbrowseQueueAsyncTask = new browsePlayQueueSyncTask(mNowPlaying);
		mbrowseQueueAsyncTask.execute();
	}
	
	public mediaPushState getMediaPlaybackState(){
		return state;
	}
	
	/*********************************************************************************
	 ****************************** PLAYBACK SECTION *********************************
	 ********************************************************************************
	 */
	
	private class InternalMessageHandler extends Handler {	

		public InternalMessageHandler(Looper myLooper) {
			super(myLooper);			
		}

		@Override
		public void handleMessage(Message msg) {
			// Runs on the command thread, so commands are handled one after another in posting
			// order.
			PlaybackServiceCommand message = PlaybackServiceCommand.getId(msg.what);
			boolean longTask = false;
			switch (message) 
			{
				case PS_PLAY:
				{
					state = mediaPushState.SENDING_PLAY;
					onCommandForLongTaskSent(NotificationID.CONNECTING);
					TLog.d(LOG, "DLNA: before play");
					// A DMR_INTERNALERROR ends the push and posts a stop with no item, so nothing
					// is re-pushed. On success, outside slideshow mode the renderer is polled for
					// PLAYING; inside a running slideshow the next image is scheduled.
					int res = ControlPointManager.getInstance().play(m_RendererUDN);
					TLog.w(LOG, "DLNA-set: ps_PLAY = " + res);
					if(res == DMR_INTERNALERROR)
					{
						if(getisInSlideshow())
							endSlideshow();
						state = mediaPushState.END_OF_LIST;
						MessagePumpEngine.sendAppMessage(MessageID.PCS_ITEM_PUSH_COMPLETED);
						longTask = true;
						stopRenderer(null);
						MessagePumpEngine.sendAppMessage(MessageID.PCS_RENDERER_ERROR);
					}
					else if(res == 0 )
					{	
						state = mediaPushState.COMPLETED;
						MessagePumpEngine.sendAppMessage(MessageID.PCS_ITEM_PUSH_COMPLETED);
						if(!m_slideshowAvailable){
							sendCommandToRenderer(PlaybackServiceCommand.PS_IS_PLAYING, 0);
							TLog.e(LOG, "DLNA: sending call to volume ");
							MessagePumpEngine.sendAppMessage(MessageID.PCS_VOLUME_CHANGED,null);
						} else if(m_isInSlideshow)
							sendCommandToRenderer(PlaybackServiceCommand.PS_SLIDESHOW_NEXT_ITEM, m_slideshowInterval);
						// A result not handled here leaves the state at SENDING_PLAY until
						// deviceUpdate reports playing.
						longTask = true;
					}
					else if(res == CPMR_NORESPONSE || res == CPMR_CONNECTION_FAILED || res == CPMR_TIME_OUT){
						// As after a failed setURL, the push ends so a later one is not refused.
						state = mediaPushState.END_OF_LIST;
						MessagePumpEngine.sendAppMessage(MessageID.PCS_ITEM_PUSH_COMPLETED);
						longTask = true;
						MessagePumpEngine.sendAppMessage(MessageID.CHECK_AND_REMOVE_DEVICE,m_RendererUDN);
					}
					
					break;
				}
				case PS_PLAY_POSITION:
					onCommandForLongTaskSent(NotificationID.CONNECTING);
					longTask = true;
					break;
				case PS_PLAY_ITEM:
					onCommandForLongTaskSent(NotificationID.CONNECTING);
					// Ends any slideshow, takes the index from arg1 and cancels an in-flight
					// setURL task. When the renderer state is still unknown (ERROR), it is queried
					// first, and playItemCallBack continues with playItem.
					UPnPAVObject avObj = (UPnPAVObject) msg.obj;
					
					TLog.w(LOG, "DLNA: Playing = " + avObj.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_TITLE));
					TLog.w(LOG, "DLNA: MIMETYPE = " + avObj.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_MIME_TYPE));
					if(getisInSlideshow())
						endSlideshow();
					m_positionInList = msg.arg1;
					if(seturl != null)
						seturl.cancel(true);
					TLog.w(LOG, "DLNA: renderer state: "+ String.valueOf(m_rendererState));
					if(m_rendererState != RendererState.ERROR ) {
						playItem(m_rendererState, avObj);
					}else{
						if(rendererStateAsync != null)
							rendererStateAsync.cancel(true);
						rendererStateAsync = new getRendererStateAsync(new playItemCallBack(),(UPnPAVObject) msg.obj);
						rendererStateAsync.execute();
					}
					longTask = true;
					break;
				case PS_PAUSE
				:{
					onCommandForLongTaskSent(NotificationID.CONNECTING);
					// Position polling stops only when the pause succeeds.
					int res = ControlPointManager.getInstance().pause(m_RendererUDN);
					TLog.w(LOG, "DLNA: ps_PAUSE = " + res);
			    	if(res == 0){
			    		stopPositionPolling();
			    	}
			    	longTask = true;
					break;
				}
				case PS_RESUME
				:{
					onCommandForLongTaskSent(NotificationID.CONNECTING);
					longTask = true;
					break;
				}
				case PS_NEXT
				:{
					onCommandForLongTaskSent(NotificationID.CONNECTING);
					next_track();
					longTask = true;
					break;
				}
				case PS_PREV
				:onCommandForLongTaskSent(NotificationID.CONNECTING);
					prev_track();
					longTask = true;
					break;
				case PS_STOP:
				{
					// Resets the stop counter and the end-of-track flag and stops position polling
					// before asking the renderer to stop.
					m_stopTimer = 0;
					MessagePumpEngine.sendAppMessage(MessageID.PCS_ITEM_PUSH_STARTED);
					UPnPAVObject avobj = (UPnPAVObject) msg.obj;
					m_endOfTrack = false;
					stopPositionPolling();
					int res = ControlPointManager.getInstance().stop(m_RendererUDN);
					TLog.w(LOG, "DLNA: stop = " + res);
					if(res == 0 )
					{
						m_waitingForStop = true;
						// Poll the renderer state until it reports stopped, then push the item
						if(avobj != null)
							sendCommandToRenderer(PlaybackServiceCommand.PS_IS_RENDERER_STOPED,avobj);
					}
					else if(res == CPMR_RETURNTRANSITIONNOTAVAILABLE){
						TLog.w(LOG, "DLNA: stop CPMR_RETURNTRANSITIONNOTAVAILABLE= " + res);
						// Code 701 pushes the item straight away unless an earlier stop is still
						// being polled, since that poll will push its own item.
						if(avobj != null && !m_waitingForStop){
							TLog.d(LOG, "DLNA: befoer PS_STOP");
							setURLForRenderer(avobj);
						}
					}
					else if(res == CPMR_CONNECTION_FAILED || 
							res == CPMR_TIME_OUT){
						TLog.w(LOG, "DLNA: media lost from STOP");
						// The push ends so a later one is not refused.
						state = mediaPushState.END_OF_LIST;
						MessagePumpEngine.sendAppMessage(MessageID.CHECK_AND_REMOVE_DEVICE,m_RendererUDN);
					}
					break;
				}
				case PS_ADD_TO_QUEUE:
					break;
				case PS_QUEUE_DIRECTORY:
					break;
				case PS_CLEAR_QUEUE:
					break;
				case PS_QUEUE_ALL:
					break;
				case PS_GO_TO_INDEX:
					break;
				case PS_SET_VOLUME_LEVEL:{
					// The level travels in arg1; setVolumeLevel drops older pending requests
					// before posting.
					ControlPointManager.getInstance().setVolume(m_RendererUDN,msg.arg1);
					break;
				}
				case PS_SHUFFLE:
				{
					TLog.i(LOG, "DLNA: PS_SHUFFLE");
					// The shuffle order itself is built later by startShuffle, from the position
					// current at that time.
					RENDERER_PLAYMODE_SHUFFLED = true; 
					break;
				}
				case PS_UNSHUFFLE:
					// Dropping the order means a later shuffle starts a new one from the current
					// track.
					RENDERER_PLAYMODE_SHUFFLED = false; 
					if(m_shuffleList != null){
						m_shuffleList = null;
					}
					break;
				case PS_IS_RENDERER_STOPED:
					// Ignored once the stop has been handled, so a stale re-check cannot push the
					// item twice.
					if(m_waitingForStop){
						if(rendererStateAsync != null)
							rendererStateAsync.cancel(true);
						rendererStateAsync = new getRendererStateAsync(new stopCallBack(),(UPnPAVObject) msg.obj);
						rendererStateAsync.execute();
					}
					break;
				case PS_IS_END_OF_MEDIA:
					// setURLForRenderer and PS_STOP clear the flag, so polls left from an earlier
					// track do nothing.
					if(m_endOfTrack){
						if(rendererStateAsync != null)
							rendererStateAsync.cancel(true);
						rendererStateAsync = new getRendererStateAsync(new endOfFileCallBack(),null);
						rendererStateAsync.execute();
					}
					break;
				case PS_IS_PLAYING:
					TLog.d(LOG, "DLNA: in PS_IS_PLAYING = " + getRendererState());
					// No query is needed when deviceUpdate has already reported PLAYING.
					if(getRendererState() != RendererState.PLAYING){
						
						if(rendererStateAsync != null)
							rendererStateAsync.cancel(true);
						rendererStateAsync = new getRendererStateAsync(new playCallBack(),null);
						rendererStateAsync.execute();
					}
					break;
				case PS_SLIDESHOW_NEXT_ITEM:
					slideShow_next_image(false);
					break;
				case PS_SLIDESHOW_INTERVAL :
				{
					// Converts seconds to the milliseconds used as the slideshow delay.
					m_slideshowInterval =  ((msg.arg1))*1000; 

					TLog.d(LOG,"DLNA: slide show interval = "+ m_slideshowInterval );
					break;
				}
				case POSITION_POLLING_MESSAGE_ID:
				{
					startPositionPolling(false);
					break;
				}
				default:
					
					TLog.i(LOG, "Unhandled case in handleMessage" );
					break;
			}
			// Long tasks report CONNECTING as done, and every command, including those that do
			// nothing, is announced with PCS_COMMAND_ISSUED.
			if(longTask)
				onCommandForLongTaskDone(NotificationID.CONNECTING);
			onCommandIssued(message);
		}			
	}
					
	/**
	 * Queries the renderer state off the command thread and hands the result to the callback in
	 * onPostExecute, which AsyncTask runs on the main thread.
	 */
	public class getRendererStateAsync extends AsyncTask<Void, Void, Integer>{

		rendererStateCallback callback = null;
		UPnPAVObject avObj = null;
		public getRendererStateAsync(rendererStateCallback callback, UPnPAVObject obj){
			
			this.callback = callback;
			this.avObj = obj;
		}
		
		@Override
		protected Integer doInBackground(Void... arg0) {
			int renderstate = 0;
			// Without a callback nothing is queried and 0 is returned.
			if(callback != null)
			{
				renderstate = ControlPointManager.getInstance().getRendererState(m_RendererUDN);
			}	
			return renderstate;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			if(callback != null){
				callback.call(result,avObj);
				// Clearing the callback makes sure it runs at most once for this task.
				callback = null;
			}
		}	
	};
	
	/**
	 * Reads the position off the main thread; onPostExecute reports it and schedules the next
	 * poll.
	 */
	public class positionPollingASyncTask extends AsyncTask<Void, Boolean, String[]> {

		@Override
		protected String[] doInBackground(Void... arg0) {
			return ControlPointManager.getInstance().getCurrentPositionInfo(m_RendererUDN);
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			if(result != null){
				onpositionChanged(result);
			}
			// Keep polling while the renderer is playing
			if(getRendererState() == RendererState.PLAYING) {
				// Goes through the polling path, which removes any pending poll first, so one poll
				// at most waits.
				sendCommandToRenderer(PlaybackServiceCommand.POSITION_POLLING_MESSAGE_ID, (RENDERER_STATE_POLLING_TIME));
			}else{
				mPositionPollingStarted = false;
			}
		}	
	}
	
	/**
	 * Sets the URL in the background and reacts to the result there; play() only posts PS_PLAY to
	 * the command thread.
	 */
	public class setURLAsync extends AsyncTask<Void, Void, Integer> { 
		private UPnPAVObject avObj = null; 
		public setURLAsync(UPnPAVObject obj){
			this.avObj = obj;
		}
		
		@Override
		protected Integer doInBackground(Void... arg0) { 
			int res = -1;
			if(avObj != null){
				// The same item lock is taken by updateTrackDetails.
				synchronized (avObj) {
					res = ControlPointManager.getInstance().setURL(m_RendererUDN, avObj) ; 
					TLog.d(LOG, "DLNA-set: setURL = " + res + " - for"+avObj.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_TITLE));
					String mime = avObj.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_CLASS);
					if(res == 0){
						play();
					}else if(res == CPMR_RETURNTRANSPORTLOCKED){
						// With the transport locked, the state is set to COMPLETED so the
						// setURLForRenderer call that follows the stop is not refused.
						state = mediaPushState.COMPLETED;
						stopRenderer(avObj);
					}
					else if(res == CPMR_RESOURCENOTFOUND){
						TLog.d(LOG, "DLNA: resource not found");
						state = mediaPushState.END_OF_LIST;
						MessagePumpEngine.sendAppMessage(MessageID.PCS_ITEM_PUSH_COMPLETED);
						MessagePumpEngine.sendAppMessage(MessageID.PCS_RENDERER_ERROR);
					} else if(res == CPMR_NORESPONSE || res == CPMR_CONNECTION_FAILED || res == CPMR_TIME_OUT ){
						if(mime != null && mime.toLowerCase().contains("image"))
							endSlideshow();
						state = mediaPushState.END_OF_LIST;
						MessagePumpEngine.sendAppMessage(MessageID.PCS_ITEM_PUSH_COMPLETED);
						MessagePumpEngine.sendAppMessage(MessageID.CHECK_AND_REMOVE_DEVICE,m_RendererUDN);
					}
				}
			}
			return res ;
		}
		@Override
		protected void onPostExecute(Integer result) {
		}	
	};
	
	public void updateTrackDetails(UPnPAVObject item, long trackDuration) {

		// IF state is STOPPED check current position
		RendererState rendererstate = getRendererState();
		// Only non-image items with a resource count of at least 0 are checked, and only while the
		// renderer is STOPPED.
		if( item != null &&  item.getIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_RESOURCE_COUNT) >= 0 &&  rendererstate == RendererState.STOPPED ){
			String metadata = item.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_CLASS);
			if(metadata == null || metadata.toLowerCase().contains("image"))
				return;
			synchronized (item) {
				//Check the diff between track duration and total duration
				if(!m_endOfTrack && !this.trackDuration.isEmpty() && trackDuration > 0)
				{
					long currentDuration = ControlPointManager.getInstance().getCurrentPosition(m_RendererUDN);
					// If the event's duration is 240 and the renderer reports 239, the gap of 1 is
					// under 3, so the track counts as finished. Clearing trackDuration keeps a
					// repeated stop event from taking this path again before the next poll.
					if( (trackDuration-currentDuration) < 3 ) {
						TLog.w(LOG, "DLNA: diff: " + (trackDuration - currentDuration));
						
						// Play Next track now- if any
						this.trackDuration="";
						playNext(metadata,trackDuration);					
					}
					else { // Our states are out of sync. 
						// A stop far from the end means the push state no longer matches the
						// renderer, so the guard is released.
						this.state = mediaPushState.END_OF_LIST;
					}
				}else if(m_endOfTrack){
					
					// The end was already detected by polling; endOfFileCallBack reaches this
					// branch with a duration of 0.
					playNext(metadata,trackDuration);
				}
			}
		}
			
	}

	/**
	 * Resets the position display and moves on to the next item.
	 * @param metadata
	 * @param trackDuration
	 */
	private void playNext(String metadata, long trackDuration) {
		// Clearing the flag first stops further end-of-media polls. The displayed position is
		// reset to zero before the next item is chosen.
		m_endOfTrack = false;
		PlaybackMessage sdMessage = new PlaybackMessage(); 
	    sdMessage.currentPosition = "00:00:00";
		sdMessage.duration = ControlPointManager.getInstance().milisecToString(trackDuration);
		MessagePumpEngine.sendAppMessage(MessageID.PCS_PLAY_POSITION_CHANGED, sdMessage);
		TLog.w(LOG, "DLNA: end of media file, play next, m_endOfTrack = "+m_endOfTrack);
		// Video always moves to the next item. Audio follows repeat track, then repeat queue, then
		// shuffle, then next, in that order; any other class stops here.
		if(metadata.toLowerCase().contains("video")){
			next();
		}else if(metadata.toLowerCase().contains("audio")){
			if(repeat_mode == RendererRepeate.TRACK)
			{
				repeatTrack();
			}
			else if(repeat_mode == RendererRepeate.QUEUE){
				repeatQueue();
			}
			else if(RENDERER_PLAYMODE_SHUFFLED) {
				startShuffle();
			}
			else {
				next();
			}
		}
	}
	/**
	 * result is a renderer state integer, compared with RendererState ordinals.
	 */
	public interface rendererStateCallback {
		public void call(int result, UPnPAVObject avObj);		
	}
	
	class stopCallBack implements rendererStateCallback {
		/**
		 * The first check runs as soon as the stop succeeds, then once a second. After 6 results
		 * that are not stopped, which is about 5 seconds, the item is pushed anyway.
		 */
		public void call(int rendererstate, UPnPAVObject avObj){
			// NO_MEDIA_PRESENT is accepted as stopped as well. The
			// STOPPED value held in m_rendererState, for example set by deviceUpdate, also counts
			// even if this query said otherwise.
			if(rendererstate == RendererState.STOPPED.ordinal() || rendererstate == RendererState.NO_MEDIA_PRESENT.ordinal() || m_rendererState == RendererState.STOPPED){
				m_rendererState = RendererState.STOPPED;
				TLog.d(LOG, "DLNA: Tv went to stopped state..");
				if(m_waitingForStop){
					m_waitingForStop = false;
					TLog.d(LOG, "DLNA: Inside stopcallback, tv stopped");
					setURLForRenderer(avObj);
				}
			}else{
				//just call the method for 5 sec,
				m_stopTimer++;
				if(m_stopTimer<=STOP_NOTIFICATION_TIMEOUT)
					sendCommandToRenderer(PlaybackServiceCommand.PS_IS_RENDERER_STOPED,avObj,1000);
				else{
					TLog.d(LOG, "DLNA: "+STOP_NOTIFICATION_TIMEOUT+" sec timeout for stopcallback, set url.. ");
					m_waitingForStop = false;
					setURLForRenderer(avObj);
				}
			}
		}
	}
	
	class playItemCallBack implements rendererStateCallback {
		/**
		 * The queried integer replaces m_rendererState before playItem reads it.
		 */
		public void call(int rendererstate,UPnPAVObject avObj ){
			TLog.d(LOG, "DLNA: rendererstate: "+rendererstate);
			m_rendererState = RendererState.values()[rendererstate];
			playItem(m_rendererState, avObj);
		}
	}
	
	class playCallBack implements rendererStateCallback {
		public void call(int rendererstate,UPnPAVObject avObj ){
			// On PLAYING, the duration display is reset and the push completes. Otherwise
			// PS_IS_PLAYING is re-posted 1000 ms later, and this repeats until PLAYING is seen.
			if(rendererstate == RendererState.PLAYING.ordinal()){
				trackDuration="00:00:00";
				m_rendererState = RendererState.PLAYING;
														    	
				state = mediaPushState.COMPLETED;
				MessagePumpEngine.sendAppMessage(MessageID.PCS_ITEM_PUSH_COMPLETED);
				MessagePumpEngine.sendAppMessage(MessageID.PCS_ON_PLAY_STATE_CHANGED);
			}else{
				TLog.d(LOG, "DLNA: Still waiting for TV's playing state -playCallBack..");
				sendCommandToRenderer(PlaybackServiceCommand.PS_IS_PLAYING, 1000);
			}
		}
	}
	
	class endOfFileCallBack implements rendererStateCallback {
		public void call(int rendererstate,UPnPAVObject avObj ){
			// On STOPPED, updateTrackDetails runs with a duration of 0; with m_endOfTrack still
			// set, that goes to playNext. Otherwise the check repeats every second.
			if(rendererstate == RendererState.STOPPED.ordinal()){
				TLog.d(LOG, "DLNA: Tv went to stopped state - PS_IS_END_OF_MEDIA..");
				m_rendererState = RendererState.STOPPED;
				updateTrackDetails(getNowPlayingObject(),0);
				MessagePumpEngine.sendAppMessage(MessageID.PCS_ON_PLAY_STATE_CHANGED);
			}else{
				TLog.d(LOG, "DLNA: Still waiting for TV's stopped state -PS_IS_END_OF_MEDIA..");
				sendCommandToRenderer(PlaybackServiceCommand.PS_IS_END_OF_MEDIA, 1000);
			}
		}
	}
		
	/**
	 * Browses the parent container of avObj in pages of 50 and appends each page to m_queueList.
	 * For 120 children, pages of 50 and 50 are followed by a last request shrunk to 120 % 50 = 20.
	 */
	public class browsePlayQueueSyncTask extends AsyncTask<Integer, Integer, Boolean> { 
			UPnPAVObject avObj = null;
			int startIndex = 0;
			int count = 50;
			
			public browsePlayQueueSyncTask(UPnPAVObject obj){
				this.avObj = obj;
			}
				
			@Override
			protected void onPreExecute() {
				TLog.w(LOG, "DLNA-set: sending disable command");
				// inBrowse and PCS_QUEUING_STATRED are set on the main thread before browsing
				// starts; onPostExecute clears them and sends PCS_QUEUING_FINISHED.
				inBrowse = true;
				MessagePumpEngine.sendAppMessage(MessageID.PCS_QUEUING_STATRED);
			}

			@Override
			protected Boolean doInBackground(Integer... arg0) { 
				boolean success = false;
				if(avObj != null)
				{
					success = true;
					int childcount = avObj.getIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_TOTAL_MATCHES);
					while(startIndex <= avObj.getIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_TOTAL_MATCHES))
					{
						UPnPAVObject[] cached = ControlPointManager.getInstance().browse(getCurrentServer(), 
								  	avObj.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_PARENT_ID), 
								  	1, 
								  	"@id,@parentID,dc:title,res,res@protocolInfo,container@childCount,res@resolution,res@duration,upnp:albumArtURI,upnp:artist,upnp:album,upnp:originalTrackNumber", 
								  	startIndex,
								  	count, 
								  	"");
						// A cancelled task stops here: the queue belongs to the task that replaced it.
						if(cached != null && !isCancelled())
						{
							if(m_queueList == null)
								m_queueList =  new ArrayList<UPnPAVObject>();
							for(UPnPAVObject obj : cached)
							{
								m_queueList.add(obj);
							}
							publishProgress(startIndex);
							if(childcount%count!=0){ // Check for last loop
								// After a page of 50 at start 50 with 120 children, (120 - 100) /
								// 50 is 0 pages left, so the count becomes 20.
								int remainingPages = (childcount - (cached.length + startIndex))/count;
								if(remainingPages==0)
									count = childcount%count;
							}
						}else{
							success=false;
							break;
						}
						// Advances by the number of items actually returned, not by the requested
						// count.
						startIndex = startIndex+ cached.length;
					}
				}
				
				return success ;
			}
			@Override
			protected void onPostExecute(Boolean result) {
				TLog.w(LOG, "DLNA-set: sending enable command = " + result);
				inBrowse = false;
				MessagePumpEngine.sendAppMessage(MessageID.PCS_QUEUING_FINISHED);
			}
		}
}
