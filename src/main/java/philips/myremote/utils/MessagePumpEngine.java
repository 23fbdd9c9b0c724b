/*
 * Routes app-wide notifications, each named by a MessageID, to every Android Handler that
 * registered for that ID. Registration stores handlers in one set per ID, and that set is found by
 * the ID's ordinal in a list built in the constructor. A send walks the set and queues a separate
 * Message on each handler, so receivers run on their own Looper threads. Timed and delayed sends
 * first go through a private Handler whose callback is this engine; the fan-out happens only when
 * the message comes due. The static "App" methods forward to the application-wide engine from
 * MRApplication.
 */
package philips.myremote.utils;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import philips.myremote.MRApplication;

public class MessagePumpEngine implements Handler.Callback {

    private static final String LOG = MessagePumpEngine.class.getSimpleName();

    /**
     * Each ordinal becomes the Message.what value that handlers receive and is also the index into
     * MessageHandlerArray, so inserting or reordering constants shifts the what values of every
     * constant after it.
     */
    public enum MessageID {
    	
    	VC_RECONNECT_FAILED,

    	DLNA_SERVICE_STARTED,
    	DLNA_SERVICE_STOPPED,    	
    	DLNA_SERVICE_STOP_FAILED,
    	DLNA_SERVICE_START_FAILED,
    	
		TS_CHANGE_LOCAL_SERVER_NAME,
    	TS_START_LOCAL_SERVER,
    	TS_STOP_LOCAL_SERVER,
    	TS_RESTART_LOCAL_SERVER,
    	TS_IS_LOCAL_SERVER_RUNNING,
    	TS_LOCAL_SERVER_ERROR,
    	
    	LOCAL_SERVER_STARTED,
    	LOCAL_SERVER_STOPPED,

    	TS_LOCAL_SERVER_SCANNING_STARTED,
    	TS_LOCAL_SERVER_SCANNING_COMPLETED,
    	
    	LOCAL_SERVER_ERR_START_FAILED,
    	LOCAL_SERVER_ERR_SD_CARD_ERROR,
    	LOCAL_SERVER_ERR_UNKNOWN,
    	LOCAL_SERVER_ERR_WIFI_ERROR,
    	LOCAL_SERVER_ERR_START_CANCELED,
    	
    	DISCOVERED_EPG_DEVICE,
    	UPDATE_EPG_DEVICE,
    	DISCOVERED_SSDP_DEVICE,
    	DISCOVERED_JS_DEVICE,
    	DISCOVERED_WOWLAN,
    	DEVICE_LOST_EPG_DEVICE,
    	DEVICE_LOST_SSDP_DEVICE,
    	DEVICE_LOST_JS_DEVICE,
    	DEVICE_LOST_WOWLAN,
    	
    	DM_CAPABILITY_ADDED_DMR,
    	DM_CAPABILITY_ADDED_EPG,
    	DM_CAPABILITY_ADDED_DMS,
    	DM_CAPABILITY_ADDED_JS,
    	DM_CAPABILITY_ADDED_WOWLAN,
    	DM_CAPABILITY_ADDED_SSDP,
    	DM_CAPABILITY_ADDED_LOCAL_DMS,
    	DM_CAPABILITY_ADDED_TAD,
    	
    	DM_CAPABILITY_LOST_DMR,
    	DM_CAPABILITY_LOST_EPG,
    	DM_CAPABILITY_LOST_DMS,
    	DM_CAPABILITY_LOST_JS,
    	DM_CAPABILITY_LOST_WOWLAN,
    	DM_CAPABILITY_LOST_SSDP,
    	DM_CAPABILITY_LOST_LOCAL_DMS,
    	DM_CAPABILITY_LOST_TAD,
    	
    	ERROR,
    	JSS_SERVICE_STOPPED,
    	JSS_SERVICE_STARTED,
    	JSS_SERVICE_START_FAILED,
    	DM_DEVICE_ADDED,

    	DM_DEVICE_LOST,
    	DM_DEVICE_REMOVED,
    	DEVICE_SELECTION_CHANGED,
    	
    	PM_SCREEN_OFF,
    	PM_SCREEN_ON,
    	PM_UNLOCK_KEYGUARD,
    	
      BM_FOREGROUND,
      BM_BACKGROUND,
      BM_STARTING,
      BM_STOPPING,
    	
    	NM_WIFI_ENABLED,
    	NM_NETWORK_CHANGED,
    	NM_WIFI_DISABLED,
    	NM_MOBILE_DISABLED,
    	NM_MOBILE_ENABLED,
    	
    	HM_SMS,
    	HM_CALL,
    	
    	CPS_MULTIMEDIA_ITEM_CLICKED,
    	CPS_UNSUPPORTED_ITEM_CLICKED,
    	CPS_BROWSE_ROOT_COMPLETED,
    	CPS_BROWSE_DOWN_COMPLETED,
    	CPS_DIRECTORY_CLICKED,
    	CPS_SYSTEM_UPDATE,
    	CPS_CONTAINER_UPDATE,
    	CPS_ITEM_CLICKED,
    	CPS_LIST_CREATED,
    	CPS_ERROR,
    	CPS_EMPTY_LIST,
    	
    	SM_SERVICES_STARTED,
    	SM_SERVICES_STOPPED,
    	
    	NID_COMMAND_FOR_LONG_TASK_DONE,
    	NID_COMMAND_FOR_LONG_TASK_SENT,
    	
    	PCS_RENDERER_ERROR,
    	PCS_META_DATA_CHANGED,
    	PCS_PLAY_POSITION_CHANGED,
    	PCS_ON_PLAY_STATE_CHANGED,
    	PCS_TRACK_CHANGED,
    	PCS_ITEM_PUSH_STARTED,
    	PCS_ITEM_PUSH_COMPLETED,
    	PCS_VOLUME_CHANGED,
    	PCS_QUEUING_STATRED,
    	PCS_QUEUING_STATE_CHANGED,
    	PCS_QUEUING_FINISHED,
    	PCS_COMMAND_ISSUED,
    	PCS_DEVICE_UPDATE,
    	PCS_TRANSPORT_LOCKED,    	
    	
    	AT_PAUSED,
    	AT_PAUSE_ERROR,  
    	AT_NEXT_PLAYED,
    	AT_NEXT_PLAY_ERROR,  
    	AT_PREVIOUS_PLAYED,
    	AT_PREVIOUS_PLAY_ERROR,  
    	AT_PLAYED,
    	AT_PLAY_ERROR,  
    	AT_RESUMED,
    	AT_RESUME_ERROR,
    	AT_BITMAP_AVAILABLE,
        AT_NO_BITMAP,
    	
    	LCM_CONTENT_UPDATED,
    	LCM_THUMBNAIL_FETCHED,
    	
    	CURSOR_UPDATE,
    	APP_HOME_PILLER_UPDATE,
    	CHECK_AND_REMOVE_DEVICE,
    	
    	PCS_TRACK_CHANAGED,
    	PB_PLAY_ITEM,
    	PB_SET_URL,
    	KBW_UPDATE,
    	WAKE_UP_SERVICE_START_FAILED,
    	CAN_CLEAR_DEVICE_LIST,
    	CLEAR_DEVICE_LIST,
    	DM_DEVICE_LIST_CLEARED,
    	
    	RECORDING_PROGRESS_CHANGED,
    	DISCOVERED_DLNA_SERVER,
    	DISCOVERED_DLNA_RENDERER,
    	DEVICE_LOST_DLNA_RENDERER,
    	DEVICE_LOST_DLNA_SERVER,
    	
    	TAD_STATE_CHANGED,
    	
    	TAD_NO_CURRENT_CHANNEL,
    	TAD_CURRENT_CHANNEL_ANALOG,
		    	
    	TAD_TV_NOCHANNELS,
    	TAD_CURRENT_CHANNEL_CHANGED,

    	TAD_CURRENT_CHANNEL_UPDATED,
    	TAD_WATCHTV_UPDATED,
    	TAD_WATCHSAT_UPDATED,
    	TAD_GENERIC_ERROR,
    	TAD_NOTIFICATION_RETRY_CLICKED,
    	TAD_DMS_ERROR,
    	
    	CPS_BROWSE_MORE_COMPLETED, 
    	CP_INTERNAL_SYSTEM_UPDATE,
    	
        LOADBITMAP_CALLBACK,
    	TAD_NOW_NEXT_UPDATED,
    	TAD_NOW_NEXT_PROCESS,
    	
    	TV_POWER_STATE,
    	TAD_NOTIFICATION_CLOSE,
    	
    	TAD_STREAM_NO_ROUTE_ERROR,
    	
    	NO_EPG_DEVICE,
    	GET_EPG_DEVICE,
    	
    	CURRENT_ITEM_INDEX_CHANGED,
    	
    	SHOW_REMINDER_MESSAGE,
    	
    	EPG_DEVICE_AVAILABLE,

        /**
         * Kept last, so its ordinal equals the number of constants declared before it.
         */
        TOTAL_APP_MESSAGE_COUNT;    	
                
        
        /**
         * Inverse of ordinal(): turns a Message.what back into its constant, e.g. getID(0) is
         * VC_RECONNECT_FAILED; an index outside 0..values().length-1 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static MessageID getID(int index)
        {
        	MessageID[] ids = MessageID.values();
        	return ids[index];	
        }	
    }
    
    
    /**
     * One handler set per MessageID, indexed by ordinal; this list is also the lock that guards
     * every registration change and every fan-out.
     */
    private final List< Set < Handler > > MessageHandlerArray = new ArrayList< Set< Handler > >( MessageID.values().length );
                
    
    public MessagePumpEngine()
    {
    	// values() yields constants in ordinal order, so each add(ordinal, set) appends at the
    	// current end and list index always equals ordinal.
    	for ( MessageID id  : MessageID.values() )
    	{
    		MessageHandlerArray.add( id.ordinal(), new HashSet< Handler >() );
    	}
    }
    
    
    // Caller tracing is disabled; the caller prefix in log lines stays empty.
    private static String getCallerString( int level )
    {
    	return "";
    }
    
    /**
     * Every static wrapper below resolves the engine through this call each time, rather than
     * caching it.
     */
    private static MessagePumpEngine getAppPen()
    {
    	return MRApplication.getPumpEngine();
    }
    
    
    public static void addAppMessageHandler( Handler handler, final MessageID [] ids )
    {    	
    	// Only this overload tests for a missing application engine; when it is null the
    	// registration is skipped silently.
    	if( getAppPen() != null )
    	{
    		getAppPen().addMessageHandler(handler, ids);
    	}    	
    }
    
    public static void addAppMessageHandler( Handler handler, MessageID id )
    {   
    	getAppPen().addMessageHandler(handler, id);
    }
    
    public static void removeAppMessageHandler( Handler handler, final MessageID [] ids )
    {
    	getAppPen().removeMessageHandler(handler, ids);
    }
    
    public static void removeAppMessageHandler( Handler handler, MessageID id )
    {
    	getAppPen().removeMessageHandler( handler, id );
    }

    public static boolean sendAppMessage( MessageID id )
    {
    	// Queues the message on every handler registered for id, with obj null and both int
    	// arguments 0.
    	return getAppPen().sendMessage( id.ordinal(), null, 0, 0 );    
    }
    
    public static boolean sendAppMessage( MessageID id, Object obj )
    {
    	return getAppPen().sendMessage( id.ordinal(), obj, 0, 0 );  
    }
    
    public static boolean sendAppMessage( MessageID id, int intArg1, int intArg2 )
    {
    	return getAppPen().sendMessage( id.ordinal(), null, intArg1, intArg2 ); 
    }
    
    public static boolean sendAppMessage( MessageID id, Object obj, int intArg1, int intArg2 )
    {
    	return getAppPen().sendMessage( id.ordinal(), obj, intArg1, intArg2 ); 
    }
    
    /**
     * Same fan-out as sendAppMessage, but each handler's message goes ahead of anything already in
     * that handler's queue.
     */
    public static boolean sendAppMessageAtFrontOfQueue( MessageID id )
    {
    	return getAppPen().sendMessageAtFrontOfQueue( id.ordinal(), null, 0, 0 ); 
    }
    
    public static boolean sendAppMessageAtFrontOfQueue( MessageID id, Object obj )
    {
    	return getAppPen().sendMessageAtFrontOfQueue( id.ordinal(), obj, 0, 0 );
    }
    
    public static boolean sendAppMessageAtFrontOfQueue( MessageID id, int intArg1, int intArg2 )
    {
    	return getAppPen().sendMessageAtFrontOfQueue( id.ordinal(), null, intArg1, intArg2 );
    }
    
    public static boolean sendAppMessageAtFrontOfQueue( MessageID id, Object obj, int intArg1, int intArg2 )
    {
    	return getAppPen().sendMessageAtFrontOfQueue( id.ordinal(), obj, intArg1, intArg2 );
    }
    
    /**
     * uptimeMillis is on the SystemClock.uptimeMillis() clock; which handlers receive the message
     * is decided when it comes due, not now.
     */
    public static boolean sendAppMessageAtTime( long uptimeMillis, MessageID id )
    {
    	return getAppPen().sendMessageAtTime( uptimeMillis, id, null, 0, 0 );
    }
         
    public static boolean sendAppMessageAtTime( long uptimeMillis, MessageID id, Object obj, int intArg1, int intArg2 )
    {
    	return getAppPen().sendMessageAtTime( uptimeMillis, id, obj, intArg1, intArg2 );
    }
    
    /**
     * The handler set is read after delayMillis has passed, so a handler registered during the
     * delay still receives the message.
     */
    public static boolean sendAppMessageDelayed( long delayMillis, MessageID id )
    {
    	return getAppPen().sendMessageDelayed( delayMillis, id, null, 0, 0 );
    }
    
    public static boolean sendAppMessageDelayed( long delayMillis, MessageID id, Object obj, int intArg1, int intArg2 )
    {
    	return getAppPen().sendMessageDelayed( delayMillis, id, obj, intArg1, intArg2 );
    }
    
    /**
     * Registers one handler for several IDs by repeating the single-ID add; an empty array
     * registers nothing.
     */
    public void addMessageHandler( Handler handler, final MessageID [] ids )
    {    
    	for( MessageID id : ids )
    	{
    		addMessageHandler( handler, id );
    	}
    }
    
    public void addMessageHandler( Handler handler, MessageID id )
    {
     	String callerClassName = getCallerString( 5 );
    	
    	// A null handler is logged and ignored, so no set ever holds null and the fan-out can call
    	// methods on each entry.
    	if( handler == null )
    	{
    		TLog.e( LOG, "Handler is " + handler + " pen is " + this );
    		return;
    	}
    	
    	synchronized ( MessageHandlerArray )
    	{
	    	Set< Handler > s = MessageHandlerArray.get( id.ordinal() );
	    	
	    	if( s != null )
	    	{
	    		// HashSet.add returns false for a handler already in the set, so registering twice
	    		// still delivers each message only once to that handler.
	    		if( s.add( handler ) )
	        	{
	         		TLog.v( LOG, callerClassName + " addMessageHandler[" + id + "] " + handler.toString() );
	        	}
	        	else
	        	{
	        		TLog.e( LOG, callerClassName + " addMessageHandler - handle already present for id " + id );
	        	}
	    	}
	    	else
	    	{
	    		 TLog.e( LOG, callerClassName + " addMessageHandler FAILED for id " + id );
	    	}
	    	
    	}    	
    }
    
    /**
     * Mirrors the array add; IDs for which the handler was never registered are skipped without
     * error.
     */
    public void removeMessageHandler( Handler handler, final MessageID [] ids )
    {   	  	
    	for( MessageID id : ids )
    	{
    		removeMessageHandler(handler, id);
    	}
    }
    
    public void removeMessageHandler( Handler handler, MessageID id )
    {
    	
    	if( handler == null )
    	{
    		TLog.e( LOG, "Handler is " + handler + " pen is " + this );
    		return;
    	}
    	
    	String callerClassName = getCallerString( 5 );
    	
    	synchronized ( MessageHandlerArray )
    	{    	
	    	Set< Handler > s = MessageHandlerArray.get( id.ordinal() );
	    	
	       	if( s != null )
        	{	    		
        		// Removing a handler that is not in the set is a silent no-op; only a successful
        		// removal is logged.
        		if( s.remove( handler ) )
        		{
        			TLog.v( LOG, callerClassName + " removeMessageHandler[" + id + "] " + handler.toString() );
        		}        	
	    	}
	    	else
	    	{
	    		 TLog.e( LOG, callerClassName + " removeMessageHandler FAILED for id " + id );
	    	}
    	}   	
    }
    
    
    /**
     * The public send overloads all reduce to the private int-keyed version, passing null and 0
     * for arguments left out.
     */
    public boolean sendMessage( MessageID id )
    {
    	return sendMessage( id.ordinal(), null, 0, 0 );      
    }
    
    public boolean sendMessage( MessageID id, Object obj )
    {
    	return sendMessage( id.ordinal(), obj, 0, 0 );
    }
    
    public boolean sendMessage( MessageID id, int intArg1, int intArg2 )
    {
    	return sendMessage( id.ordinal(), null, intArg1, intArg2 );  
    }
    
    public boolean sendMessage( MessageID id, Object obj, int intArg1, int intArg2 )
    {
    	return sendMessage( id.ordinal(), obj, intArg1, intArg2 );
    }
    
    /**
     * Returns the result of the last handler's sendMessage only. With two handlers where the first
     * enqueue returns true and the second false, the result is false; with no registered handlers
     * it stays false.
     */
    private boolean sendMessage( int what, Object obj, int intArg1, int intArg2 )
    {
    	boolean ret = false;  	

    	// The lock is held for the whole walk, so adds and removes on other threads wait and the
    	// iterator cannot see the set change mid-loop. Handlers only enqueue here and run later on
    	// their own threads.
    	synchronized ( MessageHandlerArray )
    	{   	
    	
	    	Set< Handler > s = MessageHandlerArray.get( what );
	    	
	        if( s != null )
	        {                
	            Iterator< Handler > i = s.iterator();
	
	            // Iteration order of a HashSet is unspecified, so no receiver may rely on being
	            // notified before another.
	            while( i.hasNext() )
	            {                    
	                Handler handler = i.next();
	                
	                // A fresh Message is obtained for each handler because a Message can sit in
	                // only one queue at a time; obj itself is shared, so every receiver gets the
	                // same object reference.
	                Message message = Message.obtain( handler, what, intArg1, intArg2, obj );
	
	                ret = handler.sendMessage( message );
	            }
	        }
	        else
	        {
	            TLog.e( LOG, "Could not notify " + MessageID.getID( what ) );
	        }
    	}
        
        return ret;
    }
    
    
    public boolean sendMessageAtFrontOfQueue( MessageID id )
    {
    	return sendMessageAtFrontOfQueue( id.ordinal(), null, 0, 0 );
    }
    
    public boolean sendMessageAtFrontOfQueue( MessageID id, Object obj )
    {
    	return sendMessageAtFrontOfQueue( id.ordinal(), obj, 0, 0 );
    }
    
    public boolean sendMessageAtFrontOfQueue( MessageID id, int intArg1, int intArg2 )
    {
    	return sendMessageAtFrontOfQueue( id.ordinal(), null, intArg1, intArg2 );
    }
    
    public boolean sendMessageAtFrontOfQueue( MessageID id, Object obj, int intArg1, int intArg2 )
    {
    	return sendMessageAtFrontOfQueue( id.ordinal(), obj, intArg1, intArg2 );
    }
    
    
    /**
     * Same fan-out and return rule as sendMessage, but each message is queued ahead of the
     * handler's pending messages instead of at the end.
     */
    private boolean sendMessageAtFrontOfQueue( int what, Object obj, int intArg1, int intArg2 )
    {
    	boolean ret = false;
    	
    	synchronized ( MessageHandlerArray )
    	{       	
	    	Set<Handler> s = MessageHandlerArray.get( what );
	    	
	        if( s != null )
	        {                
	            Iterator< Handler > i = s.iterator();                
	            	
	            while( i.hasNext() )
	            {      
	                Handler handler = i.next();
	                
	                Message message = Message.obtain( handler, what, intArg1, intArg2, obj );
	
	                ret = handler.sendMessageAtFrontOfQueue( message );	                
	            }
	        }
	        else
	        {
	            TLog.e( LOG, "Could not notify " + MessageID.getID( what ) );
	        }
    	}
        
        return ret;
    }
    
    
    public boolean sendMessageAtTime( long uptimeMillis,  MessageID id )
    {
    	return sendMessageAtTime( uptimeMillis, id, null, 0, 0 );
    }
    
    public boolean sendMessageAtTime( long uptimeMillis,  MessageID id, Object obj, int intArg1, int intArg2 )
    {
    	// new Handler(this) binds to the calling thread's Looper, so this must be called on a
    	// thread that has one, or the constructor throws. When the message comes due,
    	// handleMessage below runs on that thread.
    	Handler h = new Handler( this );  	
    	Message message = Message.obtain( h, id.ordinal(), intArg1, intArg2, obj );                
                
       	// The result only says whether the message was queued on this private Handler; it says
       	// nothing about the registered handlers, which are looked up later.
       	return h.sendMessageAtTime( message, uptimeMillis );
    }
    
    public boolean sendMessageDelayed( long delayMillis,  MessageID id )
    {
    	return sendMessageDelayed( delayMillis, id, null, 0, 0 );
    }
    
    public boolean sendMessageDelayed( long delayMillis,  MessageID id, Object obj, int intArg1, int intArg2 )
    {
    	// Same as sendMessageAtTime with a relative delay; e.g. delayMillis 500 queues the message
    	// for handleMessage half a second from now.
    	Handler h = new Handler( this );
    	    	
       	Message message = Message.obtain( h, id.ordinal(), intArg1, intArg2, obj );                
                
       	return h.sendMessageDelayed( message, delayMillis );
    }


	// A timed or delayed message has come due: pass it on to all registered handlers.
	@Override
	public boolean handleMessage(Message msg)
	{
		// Fans the due message out with front-of-queue sends, so it reaches registered handlers
		// ahead of their already-queued work. Returning true marks the message as handled, which
		// is the case only when the last registered handler's enqueue succeeds.
		return sendMessageAtFrontOfQueue( msg.what, msg.obj, msg.arg1, msg.arg2 );		
	}
    
}
