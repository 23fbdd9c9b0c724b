/*
 * Sets up process-wide state when the process starts and exposes it through static accessors: the
 * message pump, the MRAEngine, the phone-or-tablet flag, the analytics tracker and feature flags
 * read from resources. In a process that is not hosting a running service, it also clears old data
 * after a version change, builds the engine, forces the Wi-Fi sleep policy to never and holds
 * Wi-Fi and multicast locks; onTerminate releases the locks and restores the policy. Activity
 * callbacks keep two counters, started and created, which drive foreground, background, starting
 * and stopping messages on the pump and the cancelling or renewing of GCM registration. Keyboard
 * notifications arriving on the pump become an activity launch while the app is in the foreground.
 */
package philips.myremote;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.DisplayMetrics;

import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;

import philips.myremote.apphome.AppHomeViewControllerWrapper;
import philips.myremote.apphome.LandscapeSplitViewController;
import philips.myremote.base.BaseActivity.MRActivityLifecycleCallbacks;
import philips.myremote.epg.EPGUtils;
import philips.myremote.keyboard.TextEntryViewController;
import philips.myremote.services.JsonNotificationService;
import philips.myremote.services.MRADevice;
import philips.myremote.services.MRAEngine;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.MessagePumpEngine.MessageID;
import philips.myremote.utils.TLog;
import philips.oneremote.GCMIntentService;
import philips.oneremote.R;

/**
 * This class is used to initialize and terminate the MRA engine (global).
 */
public class MRApplication extends Application implements MRActivityLifecycleCallbacks, Handler.Callback {
	
	/**
	 * Home screen state held in current_mode; changing it through setModeForHomeScreen also
	 * broadcasts APP_HOME_PILLER_UPDATE.
	 */
	public enum modeOfApplication{
		HOME_SCREEN_NORMAL_MODE,
		HOME_SCREEN_INFORMATION_MODE,
		HOME_SCREEN_SET_UP_MODE
	}

	private static final String LOG = MRApplication.class.getSimpleName();
	/**
	 * Stays true in processes hosting a service, because setValueForIsPhone only runs in the
	 * non-service branch of onCreate.
	 */
	public static boolean IS_PHONE = true;
	private static int m_deviceMinDP = 0;
	private static int m_deviceMaxDP = 0;

	/**
	 * Threshold in dp for the shorter screen side, compared with minSizeDp in setValueForIsPhone.
	 */
	private static final int MIN_SIZE_FOR_TABLETS_WITH_ANDROID_32_AND_UP = 552;				

	/**
	 * Set in onCreate only for non-service processes, so getEngine returns null in a service
	 * process.
	 */
	private static MRAEngine engine;
	private static MessagePumpEngine m_pen = null;
	private static MRApplication m_app = null;
	private static MRActivityLifecycleCallbacks m_activityLifecycleCB = null;
	/**
	 * Counts activities started and not yet stopped; m_activityCreatedCount counts activities
	 * created and not yet destroyed.
	 */
	private static int m_activityCount = 0;
	private static int m_activityCreatedCount = 0;
	/**
	 * Set when a home activity finishes or gets a back press, and cleared on any resume; while
	 * set, the last stop does not send BM_BACKGROUND.
	 */
	private static boolean m_bIsStopping = false;
	private static boolean m_bIsInForeground = false;
	private static boolean m_bIsTadSupport = true;
	private static boolean m_bIsPushUrlSupport = true;
	private static String m_appVersion = "";
	private static int m_appVersionNumber = 0;
	private static boolean m_isShowingNotificationMessage = false;
	private static boolean m_bIsGcmCancelled = false;

	/**
	 * The same array is passed to addAppMessageHandler and removeAppMessageHandler, so subscribe
	 * and unsubscribe stay matched.
	 */
	private static final MessageID[] m_myMessages =
		{
		MessagePumpEngine.MessageID.KBW_UPDATE
		};



	private WifiManager.WifiLock mWifiLock;

	/**
	 * Keeps the system policy found at start so onTerminate can write it back; if the setting is
	 * missing, this default is what gets restored.
	 */
	private int mWifiPolicy = android.provider.Settings.System.WIFI_SLEEP_POLICY_DEFAULT;
	private WifiManager.MulticastLock mWifiLockMulticast = null;

	public final static String KEYBOARD_STATE = "philips.keyboard.state";
	public final static String KEYBOARD_INITSTRING = "philips.keyboard.initstring";
	public final static String KEYBOARD_CURSOR_POS = "philips.keyboard.cursorpos";

	private GoogleAnalytics m_GaInstance;
	private static Tracker m_GaTracker;
	private modeOfApplication current_mode = modeOfApplication.HOME_SCREEN_INFORMATION_MODE;


	/**
	 * Stores the Activity LifeCycle Callback object.
	 */
	private void registerActivityLifecycleCallbacks(MRActivityLifecycleCallbacks callback) {
		// Overloads the platform method by parameter type and only stores the callback for
		// getActivityLifecycleCB; nothing is registered with the framework here.
		m_activityLifecycleCB = callback;
	}

	/**
	 * Returns the Application Wide MessagePumpEngine Singleton.
	 */
	public static MessagePumpEngine getPumpEngine() {
		return m_pen;
	}

	/**
	 * Returns the Application instance.
	 */
	public static MRActivityLifecycleCallbacks getInstance() {
		// Null until onCreate has run in a non-service process.
		return m_app;
	}

	/**
	 * Returns the Activity LifeCycle Callback object.
	 */
	public static MRActivityLifecycleCallbacks getActivityLifecycleCB()
	{
		return m_activityLifecycleCB;
	}

	/**
	 * Indicates whether the app support TAD mode
	 */
	public static boolean isTadSupport()
	{
		return m_bIsTadSupport;
	}

	/**
	 * Indicates whether the app support Push URL mode
	 */
	public static boolean isPushUrlSupport()
	{
		return m_bIsPushUrlSupport;
	}
	
	public void setModeForHomeScreen(modeOfApplication mode){
		TLog.i(LOG, "Home screen mode set to "+mode);
		current_mode = mode;
		// The mode is stored before the broadcast, so handlers that call
		// getCurrentModeForHomeScreen see the new value.
		MessagePumpEngine.sendAppMessage(MessageID.APP_HOME_PILLER_UPDATE);
	}
	
	public modeOfApplication getCurrentModeForHomeScreen(){
		return current_mode;
	}

	@Override
	public void onLowMemory() {
		TLog.e(LOG, "onLowMemory:" + "Device is running out of memory");
		super.onLowMemory();
	}

	@Override
	public void onCreate() 
	{
		Resources res = this.getResources();
		// Read first and in every process, so isTadSupport and isPushUrlSupport are valid even
		// where the engine is never built.
		m_bIsTadSupport = res.getBoolean(R.bool.release_conf_tad_support);
		m_bIsPushUrlSupport = res.getBoolean(R.bool.release_conf_pushurl_support);
		try {
			PackageInfo pi=getPackageManager().getPackageInfo(getPackageName(), 0);
			m_appVersion = pi.versionName;
			m_appVersionNumber = pi.versionCode;
		} catch (NameNotFoundException e) {
			// On failure the version stays "" and the number stays 0, and
			// checkForVersionUpgradeInfo then compares against 0.
			TLog.i(LOG, "MRApplication onCreate PackageInfo"+" Error:" +e.getMessage() );
		}
		TLog.i(LOG, "MRApplication onCreate");

		// Creates the pump and subscribes m_messageHandler at most once while the static field is
		// held; a second call only logs.
		if(m_pen == null)
		{
			TLog.i(LOG, "Creating MessagePumpEngine");
			m_pen = new MessagePumpEngine();
			MessagePumpEngine.addAppMessageHandler(m_messageHandler, m_myMessages);
		}
		else
		{
			TLog.w(LOG, "MessagePumpEngine already present!!");
		}

		MRAPreferences.setContext(this);
		// For one device model only, the preferences are switched to content-length mode 1.
		if(android.os.Build.MODEL.equals("PadFone Infinity"))
			MRAPreferences.setContentLengthMode(1);
		EPGUtils.initialize(this);

		// The engine, Wi-Fi locks and system setting changes are skipped when this process hosts a
		// running service.
		if(!isCurrentProcessService()) {

			// check for any version upgrade
			checkForVersionUpgradeInfo();

			super.onCreate();
			m_app = this;

			registerActivityLifecycleCallbacks(this);

			// sets the value for IS_PHONE
			setValueForIsPhone();

			TLog.i(LOG, "Creating Engine");

			engine = new MRAEngine(this);

			TLog.d(LOG, "getting WIFI_SLEEP_POLICY");

			try {
				// The old value is saved before it is overwritten, so that onTerminate can put it
				// back.
				mWifiPolicy = Settings.System.getInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY);
			} catch (SettingNotFoundException e) {
				TLog.w(LOG, "SettingNotFoundException:" + e.getMessage());
			}
			TLog.i(LOG, "setting WIFI_SLEEP_POLICY to never from " + mWifiPolicy);
			Settings.System.putInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY,
					Settings.System.WIFI_SLEEP_POLICY_NEVER);

			TLog.d(LOG, "getting WIFI_SERVICE");
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			// The full Wi-Fi lock and the multicast lock are kept for the process lifetime; the
			// multicast lock lets the Wi-Fi stack deliver multicast packets to the app.
			mWifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "WIFI LOCK");

			TLog.i(LOG, "getting WIFI_SERVICE mWifiLock acquire");
			mWifiLock.acquire();
			mWifiLockMulticast = wifi.createMulticastLock("WIFI MULTICAST LOCK");
			TLog.i(LOG, "getting WIFI_MULTICAST_SERVICE mWifiLock acquire");
			mWifiLockMulticast.acquire();
		}
		else
		{
			TLog.w(LOG, "MRApplication already running");
		}

		// Analytics setup runs in every process, so the static tracker used by trackScreenView is
		// set even in service processes.
		m_GaInstance = GoogleAnalytics.getInstance(this);
		m_GaTracker = m_GaInstance.getTracker("UA-XXXXXXXX-X");
		m_GaInstance.setDebug(false);
		m_GaInstance.setDefaultTracker(m_GaTracker);
		m_GaTracker.setAnonymizeIp(true);
		m_GaTracker.setAppName("MyRemote");
		m_GaTracker.setAppVersion(m_appVersion);
		// The reporter wraps the previous default handler, so an uncaught exception is reported
		// and then handed on to that handler.
		Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(
				m_GaTracker,
				GAServiceManager.getInstance(),
				Thread.getDefaultUncaughtExceptionHandler(),
				this);
		Thread.setDefaultUncaughtExceptionHandler(myHandler);
		// GCM registration. This happens asynchronously.
		 GCMIntentService.registerwithGCMAsync(this);
	}

	/**
	 * Cleaning up the application cache including file cache and external cache
	 */
	private void clearCache()
	{
		// Asking for file cache and external cache path 
		Context cxt = getApplicationContext();
		// deleteFolder accepts null, which covers an external cache dir that is unavailable.
		deleteFolder(cxt.getExternalCacheDir());
		deleteFolder(cxt.getCacheDir());
	}

	/** 
	 * Cleaning up all the data wrote into the application package including databases and xml files
	 */
	private boolean clearAppData()
	{
		// Delete the old server data in the background
		new RemoveOldServerData().execute();

		// Removes each child of the data dir except the native library dir and serverdata;
		// serverdata is removed by RemoveOldServerData in the background.
		String folderPath = getApplicationContext().getApplicationInfo().dataDir;
		File dir = new File(folderPath);
		if (dir.isDirectory()) 
		{
			for(File child : dir.listFiles())
			{
				String path = child.toString();
				String libPath = getApplicationContext().getApplicationInfo().nativeLibraryDir;
				String serverDataPath = getApplicationContext().getApplicationInfo().dataDir + "/serverdata";
				if(!path.equals(libPath) && !path.equals(serverDataPath)) {
					boolean res = deleteFolder(child);
					TLog.i(LOG, "deleting "+ path +"  " + res);
				} else {
					TLog.i(LOG, "Skipped deleting in UI thread for " + path);
				}
			}
		}
		// Returns false whenever a skipped child such as the library dir remains, because
		// File.delete only removes empty directories.
		return dir.delete();
	}

	/**
	 * Deletes depth-first, so children go before their parent, since File.delete fails on a
	 * non-empty directory; returns false for null.
	 */
	private boolean deleteFolder(File dir) 
	{
		if (dir!=null&&dir.isDirectory() ) 
		{
			for(File i: dir.listFiles())
			{
				String path = i.toString();
				boolean deleted = deleteFolder(i);
				TLog.i(LOG, path+" "+deleted);
			}
		}
		return dir != null && dir.delete();
	}

	/**
	 * @return true if the current process hosts a running service
	 */
	private boolean isCurrentProcessService() {
		// Finds whether any running service has this process's pid, checking every running service
		// because of the Integer.MAX_VALUE limit.
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (android.os.Process.myPid() == service.pid)
				return true;
		}
		return false;
	}

	/** 
	 * Clears the app data or the cache when the app version changed since the last run
	 */
	private void checkForVersionUpgradeInfo() {
		int lastVersion = MRAPreferences.getLastVersionInfo();
		if(m_appVersionNumber!=lastVersion){
			// Example: a stored version of 25 wipes the app data, while 35 only clears the caches;
			// an unchanged version does neither.
			if(lastVersion<30)
				clearAppData();
			else
				clearCache();
			// Stored so that the next start with the same version skips the cleanup.
			MRAPreferences.setLastVersionInfo(m_appVersionNumber);
		}
	}

	/**
	 * Uses the outer instance's context and deleteFolder; started by clearAppData.
	 */
	class RemoveOldServerData extends AsyncTask<Void , Void , Void>{

		@Override
		protected Void doInBackground(Void... params) {
			TLog.i(LOG, "Deleting old server data");
			File serverDataDir = new File(getApplicationContext().getApplicationInfo().dataDir + 
					"/serverdata");
			deleteFolder(serverDataDir);
			return null;
		}
	}

	private void setValueForIsPhone() {

		boolean isXlarge = false;
		boolean hasVersion32Android = false;
		boolean isAndroidTabletSizeReached = false;

		DisplayMetrics dm = getResources().getDisplayMetrics();

		// Example: 1200x1920 px at density 2.0 gives min 600 dp and max 960 dp.
		int minSizePx = dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;
		int maxSizePx = dm.widthPixels > dm.heightPixels ? dm.widthPixels : dm.heightPixels;
		int minSizeDp = (int)(minSizePx / dm.density);
		int maxSizeDp = (int)(maxSizePx / dm.density);
		TLog.i(LOG, "min size for this device: " + minSizeDp + " " + minSizePx);
		TLog.i(LOG, "max size for this device: " + maxSizeDp + " " + maxSizePx + " density: " + dm.density + 
				" exactDpi x,y: " + dm.xdpi + "," + dm.ydpi);

		// The mask keeps only the screen-size bits of screenLayout.
		int screenSize = getResources().getConfiguration().screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK;

		isXlarge = (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		// API level 13 is Android 3.2.
		hasVersion32Android = Build.VERSION.SDK_INT >= 13;		
		isAndroidTabletSizeReached = (minSizeDp >= MIN_SIZE_FOR_TABLETS_WITH_ANDROID_32_AND_UP);

		// A device counts as a tablet if it is xlarge, or if it runs API 13 or later with a short
		// side of at least 552 dp; the 600 dp example is a tablet, while 360 dp is a phone unless
		// xlarge.
		IS_PHONE = !(hasVersion32Android && isAndroidTabletSizeReached) && !isXlarge;
		m_deviceMinDP = minSizeDp;
		m_deviceMaxDP = maxSizeDp;
	}

	public static int getDeviceMinDP() {
		return m_deviceMinDP;
	}
	public static int getDeviceMaxDP() {
		return m_deviceMaxDP;
	}

	public static MRAEngine getEngine() {
		return engine;
	}

	@Override
	public void onTerminate() {
		TLog.i(LOG, "onTerminate");
		// Each lock is released only if it was created, which happens only in the non-service
		// branch of onCreate.
		super.onTerminate();

		TLog.i(LOG, "getting mWifiLock release");
		if (mWifiLockMulticast != null)
			mWifiLockMulticast.release();

		if (mWifiLock != null)
			mWifiLock.release();

		MessagePumpEngine.removeAppMessageHandler(m_messageHandler, m_myMessages);
		if (getEngine() != null)
			getEngine().getDataManagerService().close();
		
		// mWifiLock being non-null means this process changed the sleep policy, so only that
		// process restores it.
		if (mWifiLock != null) {
			TLog.i(LOG, "setting WIFI_SLEEP_POLICY to old value " + mWifiPolicy);
			Settings.System.putInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY,
					mWifiPolicy);
		}
	}

	@Override
	public void onMRActivityCreated(Activity activity, Bundle savedInstanceState) {
		// The first created activity sends BM_STARTING and renews GCM registration if the last
		// destroy cancelled it.
		if(m_activityCreatedCount == 0)
		{
			MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.BM_STARTING);
			if (m_bIsGcmCancelled) {
				m_bIsGcmCancelled = false;
				GCMIntentService.registerwithGCMAsync(this);
			}
		}
		m_activityCreatedCount ++;
	}
	@Override
	public void onMRActivityDestroyed(Activity activity) {
		// Decrements before comparing, so the transition from one to zero marks the last activity
		// destroyed.
		m_activityCreatedCount--;
		if(m_activityCreatedCount == 0)
		{
			MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.BM_STOPPING);
			 // This runs only when the last activity is destroyed.
			 GCMIntentService.cancelGCMRegistration(this);
			 m_bIsGcmCancelled = true;
		}
	}
	@Override
	public void onMRActivityPaused(Activity activity) {
		// Only the two home screen controllers count; finishing one of them is treated as the app
		// stopping.
		if(activity instanceof LandscapeSplitViewController || activity instanceof AppHomeViewControllerWrapper)
		{
			if(activity.isFinishing())
			{
				m_bIsStopping = true;
				MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.BM_STOPPING);
			}
		}
	}
	@Override
	public void onMRActivityResumed(Activity activity) {
		m_bIsStopping = false;
	}
	@Override
	public void onMRActivitySaveInstanceState(Activity activity, Bundle outState) {
		
	}

	@Override
	public void onMRActivityStarted(Activity activity) {
		// The transition from zero to one started activity sends BM_FOREGROUND once.
		if(m_activityCount == 0)
		{
			m_bIsInForeground = true;
			MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.BM_FOREGROUND);
		}
		m_activityCount ++;
	}

	@Override
	public void onMRActivityStopped(Activity activity) {
		m_activityCount --;
		// After a stop through the home screen, BM_BACKGROUND is not sent and m_bIsInForeground
		// stays true, while isInForeground, which reads the counter, returns false.
		if(m_activityCount == 0 && !m_bIsStopping)
		{
			m_bIsInForeground = false;
			MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.BM_BACKGROUND);
		}
	}
    @Override
    public void onMRActivityBackPressed(Activity activity) {
    	// A back press on a home controller marks the app as stopping before the stop callbacks
    	// arrive.
    	if(activity instanceof LandscapeSplitViewController || activity instanceof AppHomeViewControllerWrapper)
		{
    		m_bIsStopping = true;
    		MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.BM_STOPPING);
		}
    }
    @Override
    public void onMRActivityUserLeaveHint(Activity activity) {
    }

    /**
     * @return true if the application is in the foreground
     */
	public static boolean isInForeground()
	{
		TLog.d(LOG, "isInForeground:"+m_activityCount);
		// Based on the count of started activities, not on m_bIsInForeground.
		return m_activityCount > 0;
	}
	
	/**
	 * Give the number of activities created
	 * @return integer 
	 */
	public static int getActivityCount() {
		// Returns the created-not-destroyed count, not the started count.
		return m_activityCreatedCount;
	}
	public static String getMACAddress() {
		// Null when the application is not yet set or no Wi-Fi service is available.
		String MAC_ADDR = null;
		if(m_app != null){
			WifiManager wm = (WifiManager) m_app.getSystemService(Context.WIFI_SERVICE);
			if(wm != null){
				WifiInfo wifiInf = wm.getConnectionInfo();
				MAC_ADDR = wifiInf.getMacAddress();
			}
		}
		return MAC_ADDR;
	}

	/**
	 * @return True if application is running in Foreground
	 */
	public static boolean isApplicationInForeground() {
		return m_bIsInForeground;
	}

	public static void sendKeyboardNotification(Context context,
            boolean isShow,
            String initString,
            int cursorPos) {

		// When m_bIsInForeground is false, the notification is dropped.
		if(isApplicationInForeground()) {
			Intent bIntent = new Intent();
			bIntent.putExtra(KEYBOARD_STATE, isShow);
			bIntent.putExtra(KEYBOARD_INITSTRING, initString);
			bIntent.putExtra(KEYBOARD_CURSOR_POS, cursorPos);

			bIntent.setClass(context, TextEntryViewController.class);
			// NEW_TASK is needed because the context may be the application context, as it is from
			// handleMessage; SINGLE_TOP reuses the screen if it is already on top.
			bIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			String currentDeviceId = null;
			// The device id extra is null when no device is selected.
			MRADevice dev = getEngine().getSelectedDevice();
			if (dev != null) {
				currentDeviceId = dev.getJSId();
			}
			bIntent.putExtra("philips.myremote.device.id", currentDeviceId);
			context.startActivity(bIntent);
		}
	}

	/**
	 * Built during construction, so it runs on the thread that creates the application, which is
	 * the main thread.
	 */
	private final Handler m_messageHandler = new Handler(this);
	@Override
	public boolean handleMessage(Message msg) {
		boolean ret = true;
		// Maps the numeric what back to a MessageID; any ID other than KBW_UPDATE returns false.
		MessageID messageType = MessageID.getID(msg.what);
		switch(messageType)
		{
		case KBW_UPDATE:
			// KBW_UPDATE messages must carry a KeyboardNotification in obj.
			JsonNotificationService.KeyboardNotification info = (JsonNotificationService.KeyboardNotification) msg.obj;
			sendKeyboardNotification(getApplicationContext(), info.m_isActive, info.m_initialString, info.m_cursorPosition);
			break;
		default:
			TLog.i(LOG, "Unhandled case in handleMessage");
			ret = false;
			break;
		}
		return ret;
	}

	public static String getAppVersion() {
		return m_appVersion;
	}

	/**
	 * VOICE_FREE and VOICE_PAID are only handled by trackScreenEvent; VOICE_FREE and VOICE_PAID
	 * passed to trackScreenView do nothing.
	 */
	public enum ScreenView { TV_GUIDE, VIRTUAL_REMOTE, TAD, SIMPLYSHARE, TV_MODEL, VOICE_FREE, VOICE_PAID, TAD_STREAMING };

	/**
	 * Depends on m_GaTracker having been set in onCreate.
	 */
	public static void trackScreenView(ScreenView sv) {
		switch(sv)
		{
		case TV_GUIDE:
			m_GaTracker.sendView("TV Guide");
			break;
		case VIRTUAL_REMOTE:
			m_GaTracker.sendView("Remote Control");
			break;
		case TAD:
			m_GaTracker.sendView("WiFi Smart Screen");
			break;
		case SIMPLYSHARE:
			m_GaTracker.sendView("Simply Share");
			break;
		case TV_MODEL:
			// Sends the model name if present, otherwise the model description; sends nothing when
			// no device is selected.
			MRADevice device = getEngine().getSelectedDevice();
			if (device!=null){
			    if (device.getJSModelName()!= null) {
			            m_GaTracker.sendEvent("Device Selection", "Philips TV", device.getJSModelName(), 1l);
			    } else {
			            m_GaTracker.sendEvent("Device Selection", "Philips TV", device.getModelDescription(), 1l);
			    }
			}
			break;
		case TAD_STREAMING:
			// The event value is the bit rate from the preferences.
			m_GaTracker.sendEvent("TAD Streaming", Build.MODEL, Build.VERSION.RELEASE, Long.valueOf(MRAPreferences.getBitRate()));
			break;
		default:
			break;
		}
	}

	/**
	 * dev is dereferenced in both voice cases, so it must be non-null; the event value is 0 for
	 * free searches and 1 for paid ones.
	 */
	public static void trackScreenEvent(ScreenView sv, MRADevice dev) {
		switch(sv)
		{
		case VOICE_FREE:
			TLog.d(LOG, "Voice Search Free::UUID:"+EPGUtils.getEpgUuid()+" JSID:"+dev.getJSId());
			m_GaTracker.sendEvent("Voice Search Free", EPGUtils.getEpgUuid(), dev.getJSId(), 0l);
			break;
		case VOICE_PAID:
			TLog.d(LOG, "Voice Search Paid::UUID:"+EPGUtils.getEpgUuid()+" JSID:"+dev.getJSId());
			m_GaTracker.sendEvent("Voice Search Paid", EPGUtils.getEpgUuid(), dev.getJSId(), 1l);
			break;
		default:
			break;
		}
	}

	public static boolean isShowingNotificationMessage() {
		return m_isShowingNotificationMessage;
	}

	/**
	 * Only stores the flag; callers set and read it.
	 */
	public static void setShowingNotificationMessage(
			boolean isShowingNotificationMessage) {
		MRApplication.m_isShowingNotificationMessage = isShowingNotificationMessage;
	}
}
