/*
 * Bridges the app to a native JNI library that discovers TVs on the network and sends them keys,
 * text, commands and mouse events. One static native handle, listener, HandlerThread and Handler
 * are shared by every instance. InitPlayer(PlayerListener) must run first, and DestroyPlayer()
 * tears all of it down. Pairing and unpairing are posted to the background thread. Each instance
 * keeps its own pair ID and the TV byte that every input call passes to native code.
 */
package philips.myremote;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import philips.myremote.services.VirtualRemoteService;
import philips.myremote.utils.TLog;

public class DirectFBInterface {

	private static final String LOG = DirectFBInterface.class.getSimpleName();

	/**
	 * Background thread and its Handler run pair and unpair requests one at a time; both are null
	 * before InitPlayer and after DestroyPlayer.
	 */
	private static HandlerThread m_dfThread = null;
	private static Handler m_handler = null;
	private static final int MESSAGE_PAIR_TV_DEVICE = 1000;
	private static final int MESSAGE_UNPAIR_TV_DEVICE = 1001;

	private static PlayerListener m_listener = null;
	/**
	 * Native player handle from InitPlayer(); zero means not initialised, and broadcast() and
	 * enumarate() then do nothing.
	 */
	private static long m_nativeHandle = 0;

	private boolean showCursor = false;
	/**
	 * ID returned by this instance's last native pairing; zero means not paired.
	 */
	private long m_pairID = 0;
	/**
	 * TV selector byte passed first to every native input call; each PairTVDevice call sets it,
	 * and it is 1 until then.
	 */
	private byte m_newTV = 1;
	private VirtualRemoteService m_service = null;
	public  interface PlayerListener {
		boolean deviceFound(String model, String swversion, String modeldesc, String friendlyname, String cppid, String ipaddress);

		void deviceDied(String ipaddress);
	}

	static {                
		try {
			System.loadLibrary("JNIinterface");
		} catch (UnsatisfiedLinkError e) {           
			TLog.e(LOG, "failed to load JNI Interface library", e);
		}
	}
	private native void SwitchToTV(byte tv);
	private native void SwitchToSAT(byte tv);
	private native void SendZoomIn(byte tv);
	private native void SendZoomOut(byte tv);
	private native void HIDKeyDown(byte tv, int ch);
	private native void HIDKeyUp(byte tv, int ch);
	private native long PairTVDevice(String ip, boolean isMouseEnabled);
	private native void UnPairTVDevice(long pairID);
	private native void PushText(byte tv, int rc6, int sys0, int command, int repeat, int endChar);
	private native void PushCommand(byte tv, int cmd, int rc6, int sys0);
	private native void HidMouseMoveRel(byte tv, int dx, int dy, int buttons);
	private native void HidMouseMoveAbs(byte tv, int x, int y, int ax, int ay, int buttons, int zMasksRotation); 
	private native void HidMouseWheel(byte tv, int dz);
	private native void HidMouseButtonDown(byte tv, int buttons);
	private native void HidMouseButtonUp(byte tv, int buttons);
	private native static void DiscoveryTask(long nativeHandle);
	private native static void Broadcast(long nativeHandle);

	private native static boolean InitResources();
	private native static long InitPlayer();
	private native static void DestroyPlayer(long nativeHandle);

	/**
	 * Hands a discovered device to the listener and returns its answer; InitPlayer sets
	 * m_listener.
	 */
	private static boolean addPlayer(String model, String swversion, String modeldesc, String friendlyname, String cppid, String ipaddress) {
		return m_listener.deviceFound(model,swversion,modeldesc,friendlyname,cppid,ipaddress);
	}	

	private static void removePlayer(String ip) {
		m_listener.deviceDied(ip);
	}	

	private class DirectFBPairMessage {
		DirectFBInterface dfb;
		String ip;
		boolean isMouseEnabled;

		DirectFBPairMessage(DirectFBInterface dfi, String iIp, boolean isMouseEnabled) {
			dfb = dfi;
			ip = iIp;
			this.isMouseEnabled = isMouseEnabled;
		}
	};

	/**
	 * Forwards the cursor state to the service from the last PairTVDevice call, if any, and keeps
	 * it for getCursorState().
	 */
	public void onCurSorVisibilityUpdate(boolean visible) {
		if (m_service != null)
		{
			m_service.onWindowCursorUpdate(visible);
		}
		showCursor = visible;
	}

	public  boolean  getCursorState() {
		return showCursor ;
	}


	/**
	 * Returns false and changes nothing when the listener is null or native resources fail to
	 * initialise. A leftover thread or handler from an earlier run is torn down first, so only one
	 * background thread exists.
	 */
	public static boolean InitPlayer(PlayerListener iListener) {
		if (iListener == null)
			return false;
		if (!InitResources())
			return false;

		if (m_dfThread != null || m_handler != null) {
			TLog.e(LOG, "Not uninitialized properly:" + m_dfThread + m_handler);	
			DestroyPlayer();
		}
		m_listener = iListener;
		m_nativeHandle = InitPlayer();

		m_dfThread = new HandlerThread(LOG);
		m_dfThread.start();
		m_handler = new Handler(m_dfThread.getLooper()) {

			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case MESSAGE_PAIR_TV_DEVICE:
				{
					// When more pair requests are queued, only the last is acted on: requests for
					// A, B and C in a row skip A and B and pair only C.
					if (m_handler != null) {
						if (m_handler.hasMessages(MESSAGE_PAIR_TV_DEVICE)) {
							TLog.d(LOG,"There is one more Pair event. Skipping this event");
							break;
						}
					}
					DirectFBPairMessage pcm = (DirectFBPairMessage) msg.obj;
					DirectFBInterface dfb = pcm.dfb;
					// Unpairs any existing pairing before pairing again, so this instance holds a
					// single pair ID.
					if (dfb.m_pairID != 0) {
						dfb.UnPairTVDevice(dfb.m_pairID);
						dfb.m_pairID = 0;
					} 
					dfb.m_pairID = dfb.PairTVDevice(pcm.ip,pcm.isMouseEnabled);	
					break;                                   
				}
				case MESSAGE_UNPAIR_TV_DEVICE:
				{
					DirectFBInterface dfb = (DirectFBInterface) msg.obj;

					if (dfb.m_pairID != 0) {
						dfb.UnPairTVDevice(dfb.m_pairID);
						dfb.m_pairID = 0;
					} 
					break;
				}
				default:
					TLog.e(LOG,"Unknown message:" + msg.what);
					break;
				}
			}
		};
		return true;
	}


	public static void DestroyPlayer() {
		if (m_handler != null) {
			// Pending pair requests are dropped. quitSafely still runs messages already due, and
			// join waits for the thread to end before the native handle is freed.
			m_handler.removeMessages(MESSAGE_PAIR_TV_DEVICE);
			m_handler.hasMessages(MESSAGE_UNPAIR_TV_DEVICE);
		}
		//TODO: do we need to free the dependant resouce m_listener and m_handler for GC to release memory?
		if (m_dfThread != null) {
			m_dfThread.quitSafely();
			try {
				m_dfThread.join();
			} catch (InterruptedException e) {
				// Restores the interrupt flag so callers can still see it.
				Thread.currentThread().interrupt();
			}
		}
		DestroyPlayer(m_nativeHandle);
		// Zeroing the handle makes broadcast() and enumarate() no-ops until the next InitPlayer.
		m_nativeHandle = 0;
		m_handler = null;
		m_dfThread = null;
	}
	public static void broadcast(){
		if (m_nativeHandle != 0) {
			Broadcast(m_nativeHandle);
		}
	}

	public static void enumarate(){
		if (m_nativeHandle != 0) {
			DiscoveryTask( m_nativeHandle);
		}
	}


	/**
	 * Stores the TV byte and the service first, so later input calls use them even when no handler
	 * exists and the pair request is not sent.
	 */
	public void  PairTVDevice(String ip, byte newTV, VirtualRemoteService service, boolean isMouseEnabled)	{
		m_newTV = newTV;
		m_service = service;

		// Read once: DestroyPlayer may clear m_handler on the JointSpace thread meanwhile.
		Handler handler = m_handler;
		if (handler != null) {
			DirectFBPairMessage pcm = new DirectFBPairMessage(this,ip,isMouseEnabled);
			Message msg = Message.obtain(handler, MESSAGE_PAIR_TV_DEVICE, pcm);
			handler.sendMessage(msg);
		}       
	}

	public void  UnPairTVDevice()	{
		Handler handler = m_handler;
		// While the thread runs, the unpair is queued behind any pending pair request; otherwise
		// it unpairs at once on the caller's thread.
		if (handler != null) {
			Message msg = Message.obtain(handler, MESSAGE_UNPAIR_TV_DEVICE, this);
			handler.sendMessage(msg);
		} else if (m_pairID != 0) {
			UnPairTVDevice(m_pairID);
			m_pairID=0;
		}
	}

	/**
	 * This and the following wrappers pass m_newTV from the latest PairTVDevice call.
	 */
	public void  HIDKeyDown(int ch)	
	{
		HIDKeyDown(m_newTV, ch);
	}

	public void  HIDKeyUp(int ch)	
	{
		HIDKeyUp(m_newTV, ch);
	}   

	public void PushText(int rc6, int sys0, int command, int repeat, int endChar)
	{
		PushText(m_newTV,rc6,sys0,command,repeat,endChar);
	}

	public void   PushCommand(int cmd, int rc6, int sys0)
	{
		PushCommand(m_newTV,cmd,rc6,sys0);
	}


	public void  HidMouseMoveRel(int dx, int dy, int buttons){
		HidMouseMoveRel(m_newTV, dx, dy, buttons);   
	}

	public void HidMouseMoveAbs(int x, int y, int ax, int ay, int buttons, int zMasksRotation)	{
		HidMouseMoveAbs(m_newTV, x, y, ax, ay, buttons, zMasksRotation); 
	}

	public void HidMouseWheel(int dz){
		HidMouseWheel(m_newTV, dz);
	}

	public void  HidMouseButtonDown(int buttons){
		HidMouseButtonDown(m_newTV, buttons);
	}

	public void  HidMouseButtonUp(int buttons) {
		HidMouseButtonUp(m_newTV, buttons);
	}

}
