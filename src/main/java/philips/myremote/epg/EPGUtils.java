/*
 * Builds the URLs and JavaScript callback strings that the app's EPG web pages and server
 * endpoints use, and parses the server's XML list of linked TVs. initialize stores the application
 * context and caches the app id, version name, device model and device identifier; most other
 * helpers read that context, so it must run first. URL builders fill fixed format strings with
 * values taken from the selected MRADevice (its EPG service, capabilities and model name), with
 * locale and time-zone data, and with the shared epgServer base. The compiled patterns match
 * custom-scheme links raised by the EPG pages. Network helpers open HTTP connections, and callers
 * must close the streams they get back.
 */
package philips.myremote.epg;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import philips.myremote.MRApplication;
import philips.myremote.services.EPGService;
import philips.myremote.services.MRADevice;
import philips.myremote.services.ServiceCapability;
import philips.myremote.services.VirtualRemoteService;
import philips.myremote.utils.TLog;
import philips.myremote.utils.Utils;
import philips.oneremote.GCMIntentService;

public class EPGUtils{
	/**
	 * Static application context set by initialize; getEpgUuid, the preference helpers, the
	 * linked-device URL builders and getUserAgentString all dereference it.
	 */
	private static Context m_context = null;
	private static final String EPG_PREFS_NAME = "philips.myremote.epg.prefs.name";
	private static final String PREF_UUID = "epg.pref.uuid";
	private static final String PREF_SELECTED_DEVICE_ID = "epg.pref.selected.device.id";
	/**
	 * Server endpoint templates; the first %s in each is always the current epgServer base.
	 */
	private static final String GET_LINKED_DEVICES_URL_FORMAT = "%s/interfaces/GetTVList.ashx?appId=%s&UDID=%s";
	private static final String GET_SPECIFIC_DEVICE_LINKED_DEVICES_URL_FORMAT = "%s/interfaces/GetTVList.ashx?appId=%s&UDID=%s&epgId=%s";
	private static final String UNLINK_DEVICE_URL_FORMAT = "%s/interfaces/Unlink.ashx?appId=%s&udId=%s&epgId=%s";
	private static final String DETECTED_DEVICE_URL_FORMAT = "%s/interfaces/Detected.ashx?appId=%s&UDID=%s&epgId=%s";
	private static final String GET_EPG_SERVER_STATUS = "%s/interfaces/GetStatus.ashx";
	private static final String GET_LINKED_NOWNEXT_URL_FORMAT = "%s/interfaces/GetNowNext.ashx?ChannelIds=%s&epgid=%s&nrOfPrograms=%d&time=%s";
	private static final String GET_LINKED_NOWNEXT_NOTIME_URL_FORMAT = "%s/interfaces/GetNowNext.ashx?ChannelIds=%s&epgid=%s&nrOfPrograms=%d";	
	private static final String GET_USAGE_EVENT_LOGGING = "%s/eventlog/LogEvent.ashx?feature=vc&event=%s&timestamp=%s&UDID=%s&JSID=%s";
	private static final String GET_USAGE_EVENT_LOGGING_EVENTNAME = "%s/eventlog/GetEvent.ashx?feature=vc&UDID=%s";
	private static final String LINKED_DEVICES_XML_TV_LINK = "TvLink";
	private static final String LINKED_DEVICES_XML_EPG_ID_ATTR = "EpgId";
	private static final String LINKED_DEVICES_XML_JOINTSPACE_ID_ATTR = "JointspaceId";
	/**
	 * Four EPG page templates chosen by createUrl: the linked form adds epgId, the reminder and
	 * source forms append reminderId or favId to it, and the not-linked form drops epgId and
	 * appends TVModel.
	 */
	private static final String LINKED_EPG_URL_FORMAT = "%s/?appId=%s&UDID=%s&jointSpaceId=%s&epgId=%s&friendlyName=%s&offset=%s&accessible=%d&tad=%d&rec=%d&pushurl=%d&version=%s&langcode=%s&appApiVersion=%s";
	private static final String REMAINDER_EPG_URL_FORMAT = "%s/?appId=%s&UDID=%s&jointSpaceId=%s&epgId=%s&friendlyName=%s&offset=%s&accessible=%d&tad=%d&rec=%d&pushurl=%d&version=%s&langcode=%s&appApiVersion=%s&reminderId=%s";
	private static final String SOURCE_EPG_URL_FORMAT = "%s/?appId=%s&UDID=%s&jointSpaceId=%s&epgId=%s&friendlyName=%s&offset=%s&accessible=%d&tad=%d&rec=%d&pushurl=%d&version=%s&langcode=%s&appApiVersion=%s&favId=%s";
	private static final String NOT_LINKED_EPG_URL_FORMAT = "%s/?appId=%s&UDID=%s&jointSpaceId=%s&friendlyName=%s&offset=%s&accessible=%d&tad=%d&rec=%d&pushurl=%d&version=%s&langcode=%s&appApiVersion=%s&TVModel=%s";
	private static final String LOG = EPGUtils.class.getSimpleName();
	public static final String EPG_SERVER_URL = "https://epg.provider.example/myremote";
	
	/**
	 * JavaScript snippets meant to be loaded into the EPG page so it runs the named page function
	 * with the formatted argument.
	 */
	private static final String CHANGE_DAY_URL = "javascript:EPGGotoDay('%d');";
	private static final String SET_TV_ACCESSIBLE_URL = "javascript:EPGSetTVAccessibility('%d');";
	private static final String SET_APP_STATE_URL = "javascript:EPGSetAppState('%b');";
	private static final String POP_UP_URL = "javascript:%s('%d');";
	private static final String DATE_PICKER_URL = "javascript:DatePickerResult('%s','%s');";
	private static final String TIME_PICKER_URL = "javascript:TimePickerResult('%s','%s');";
	private static final String SEARCH_EPG_URL_FORMAT = "%s/Search.aspx?epgId=%s&items=%s&referrer=%s&searchType=%s&tad=%d&rec=%d&pushurl=%d&offset=%s&accessible=%d&udid=%s";
	
	
	/**
	 * Each group after the first is reluctant, so in the two-group patterns the first group stops
	 * at the next literal; for "...jointspaceid=abc&epgid=42" group 1 is "abc" and group 2 is
	 * "42".
	 */
	private static final String LINK_OK_PATTERN = "philips://epg/action=linkok&jointspaceid=(.*?)&epgid=(.*)";
	private static final String CHANGE_CHANNEL_PATTERN = "philips://epg/action=change&channelid=(.*?)";
	private static final String RECORD_NOW_PATTERN = "philips://epg/action=RecordNoW&Channelid=(.*?)";
	private static final String VIEW_ON_TV_PATTERN  = "philips://epg/action=ViewOnTV&URL=(.*?)";
	private static final String VIEW_ON_TAD_PATTERN  = "philips://epg/action=ViewOnTAD&id=(.*?)";
	private static final String POP_UP_PATTERN  = "philips://epg/action=Popup&Title=(.*?)";
	private static final String PROGRESS_INDICATOR_PATTERN  = "philips://epg/action=ProgressIndicator&Display=(.*?)";
	private static final String RELOAD_SEARCH_PATTERN  = "philips://epg/action=ReloadSearch&Text=(.*?)";
	private static final String SET_CONTEXT_PATTERN  = "philips://epg/action=SetContext&Context=(.*?)&Title=(.*?)";
	private static final String VIEW_ON_BROWSER_PATTERN = "philips://epg/action=ViewOnBrowser&Url=(.*?)";
	private static final String NATIVE_WIDGET_PATTERN = "philips://epg/action=NativeWidget&WidgetType=(.*?)";
	
	private static final String REGISTER_UUID_URL_FORMAT = "%s/interfaces/RegisterUuId.ashx?uuId=%s&registrationId=%s";
	private static final String SUBSCRIBE_UUID_URL_FORMAT = "%s/interfaces/SubscribeReminder.ashx?uuId=%s&reminderTime=%s";
	private static final String UNSUBSCRIBE_UUID_URL_FORMAT = "%s/interfaces/UnsubscribeReminder.ashx?uuId=%s";
	
	/**
	 * Compiled once at class load so link handling does not recompile the expressions on every
	 * URL.
	 */
	public static final Pattern LINK_OK = Pattern.compile(LINK_OK_PATTERN);
	public static final Pattern CHANGE_CHANNEL = Pattern.compile(CHANGE_CHANNEL_PATTERN);
	public static final Pattern RECORD_NOW = Pattern.compile(RECORD_NOW_PATTERN);
	public static final Pattern VIEW_ON_TV = Pattern.compile(VIEW_ON_TV_PATTERN);
	public static final Pattern VIEW_ON_TAD = Pattern.compile(VIEW_ON_TAD_PATTERN);
	public static final Pattern POP_UP = Pattern.compile(POP_UP_PATTERN);
	public static final Pattern PROGRESS_INDICATOR = Pattern.compile(PROGRESS_INDICATOR_PATTERN);
	public static final Pattern RELOAD_SEARCH = Pattern.compile(RELOAD_SEARCH_PATTERN);
	public static final Pattern SET_CONTEXT_EPG = Pattern.compile(SET_CONTEXT_PATTERN);
	public static final Pattern VIEW_ON_BROWSER = Pattern.compile(VIEW_ON_BROWSER_PATTERN);
	public static final Pattern NATIVE_WIDGET = Pattern.compile(NATIVE_WIDGET_PATTERN);	
	
	public static final String TV_FAVOURITE_ID = "AC0";
	public static final String TUNER_FAVOURITES_ID = "AC1";
	public static final String SATELLITE_FAVOURITE_ID = "AS0";
	public static final String SATELLITE_FAVOURITES_ID = "AS1";
	
	public static final String PHILIPS_PROTOCOL = "philips://";
	
	/**
	 * Filled by initialize and reused by createUrl; m_udId is read once at that point, whereas the
	 * other URL builders call getEpgUuid each time.
	 */
	private static String m_appId=null;
	private static String m_version=null;
	private static String m_friendlyName=null;
	private static String m_udId=null;

	/**
	 * Volatile so that a server changed through setEPGServer on one thread is seen by URL builders
	 * running on others.
	 */
	private static volatile String epgServer = EPG_SERVER_URL;

	public enum ApiVersion {
		MUST_HAVE,
		SHOULD_HAVE,
		COULD_HAVE
	};

	private EPGUtils() {
		// Do nothing
	}

	/**
	 * One TV entry from the linked-device XML, keyed by its JointspaceId in parseLinkedDevicesXml.
	 */
	public static class EpgDevice {
		public String mJointSpaceId;
		public String mEpgId;
		public String mCanRecord;
		public String mLastfavId;
		public ArrayList<String> mFavList;
		
		public EpgDevice(String jointspaceId, String epgId, String canRecord, String lastFavId, ArrayList<String> favList) {
			mJointSpaceId = jointspaceId;
			mEpgId = epgId;
			mCanRecord = canRecord;
			mLastfavId = lastFavId;
			mFavList = favList;
		}
		
		/**
		 * Two devices are equal when both ids match exactly, the record flag and last favourite id
		 * match, and the favourite lists hold the same entries in any order; any exception while
		 * comparing is logged and makes the result false.
		 */
		@Override
		public boolean equals(Object o) {
			boolean status = false;
			
			if (o != null) {
				try {
					if (o instanceof EpgDevice) {
						EpgDevice other = (EpgDevice) o;
						if (mJointSpaceId.equals(other.mJointSpaceId) && mEpgId.equals(other.mEpgId) && 
								compare(mCanRecord, other.mCanRecord) && compare(mLastfavId, other.mLastfavId) && 
								compareLists(mFavList, other.mFavList)) {
							status = true;
						}
					}
				} catch (Exception e) {
					TLog.w(LOG, "TV List Comparison Failed "+e.getMessage());
				}
			}
			
			return status;
		}

		/**
		 * Returns true when both strings are null or equal by equals.
		 */
		private boolean compare(String one, String two) {
			if ((one == null && two == null) || one.equals(two)) {
				return true;
			}
			
			return false;
		}

		/**
		 * Treats two null lists or two empty lists as equal; otherwise the sizes must agree and
		 * every entry of the first must appear somewhere in the second, so ["a","b"] equals
		 * ["b","a"].
		 */
		private boolean compareLists(ArrayList<String> one, ArrayList<String> two) {
			if ((one == null && two == null) || (one.size() == 0 && two.size() == 0)) {
				return true;
			}
			
			// The loop keeps going after a miss and only reports false at the end.
			if (one.size() == two.size()) {
				boolean result = true;
				for (int i = 0; i < one.size(); i++) {
					if (!two.contains(one.get(i))) {
						result = false;
					}
				}
				
				return result;
			}
			
			return false;
		}
		
		/**
		 * Holds a TV's JointspaceId together with two date strings read back through plain
		 * getters.
		 */
		public static class EventDevice
		{
			public String mJointSpaceId;
			public String mFirstUse;
			public String mBilledUse;
			public EventDevice(String jointspaceId, String firstUse, String billedUse){
				mJointSpaceId =  jointspaceId;
				mFirstUse = firstUse;
				mBilledUse = billedUse;
			}
			public String getjsID(){
				
				return mJointSpaceId;
			}
			
			public String getfirstUseDate(){
				
				return mFirstUse;
			}
			
			public String getbilledUseDate(){
				
				return mBilledUse;
			}
			
			
		}
	}

	/**
	 * A device counts as linked when it exposes an EPG_CONTROLLER service; a null device is
	 * reported as not linked.
	 */
	public static boolean isLinkedDevice(MRADevice device) {
		boolean status=false;
		EPGService epgService = null;
		if(device != null) {
			epgService = (EPGService) device.getService(ServiceCapability.EPG_CONTROLLER);
		}
		if(epgService != null) {
			status=true;
		}
		TLog.v(LOG, "isLinkedDevice:" + status);
		return status;        
	}

	/**
	 * Now/next URL for a fixed time; time is inserted as given, with no encoding.
	 */
	public static String createLinkedNownextUrl( String ChannelIds, String epgId, int nrOfPrograms, String time)
	{
		String url = String.format(GET_LINKED_NOWNEXT_URL_FORMAT,epgServer,ChannelIds,epgId,nrOfPrograms,time);
		TLog.i(LOG, "createLinkedNowNextUrl" + url);
		return url;
	}
	/**
	 * Same endpoint without the time parameter.
	 */
	public static String createLinkedNownextUrl( String ChannelIds, String epgId, int nrOfPrograms)
	{
		String url = String.format(GET_LINKED_NOWNEXT_NOTIME_URL_FORMAT,epgServer,ChannelIds,epgId,nrOfPrograms);
		TLog.i(LOG, "createLinkedNowNextUrl" + url);
		return url;
	}

	/**
	 * For index 2 the result is "javascript:EPGGotoDay('2');".
	 */
	public static String createChangeDayUrl( int dayIndex)
	{
		return String.format(CHANGE_DAY_URL,dayIndex);
	}
	
	public static String createSetTVAccessibilityUrl( int access)
	{
		return String.format(SET_TV_ACCESSIBLE_URL,access);
	}

	/**
	 * %b prints a Boolean as true or false, and a null argument as false.
	 */
	public static String createSetAppStateUrl( Boolean appOnForeground)
	{
		TLog.i(LOG, "App State : " + appOnForeground );
		return String.format(SET_APP_STATE_URL,appOnForeground);
	}

	/**
	 * The callback name becomes the JavaScript function name, so with "onClose" and 1 the result
	 * is "javascript:onClose('1');".
	 */
	public static String createPopUpUrl( String callback,int result)
	{
		return String.format(POP_UP_URL,callback,result);
	}	

	/**
	 * Both picker callbacks quote the id and value with single quotes and insert them unescaped.
	 */
	public static String datePickerCallback( String id, String date) {
		return String.format(DATE_PICKER_URL, id, date);
	}

	public static String timePickerCallback( String id, String time) {
		return String.format(TIME_PICKER_URL, id, time);
	}

	/**
	 * Must run before any method that uses m_context or the cached app fields; it also calls
	 * getEpgUuid, which creates and stores the identifier on first use.
	 */
	public static void initialize(Context context)
	{
		String version;
		m_context = context;
		PackageManager pm = context.getPackageManager();
		PackageInfo pInfo = null;
		
		try {
			// Looks up this app's own package to read its versionName for the version URL
			// parameter.
			pInfo = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			TLog.e(LOG, "Name Not Found Exception");
		}
		
		/**
		 * Extract package name from application info
		 */
		m_appId = context.getApplicationInfo().packageName;
		version = pInfo.versionName;
		m_version = version;
		m_friendlyName = android.os.Build.MODEL;
		m_udId = getEpgUuid();
	}

	/**
	 * Plain EPG page URL: no favourite id and no reminder id, so createUrl picks the linked or
	 * not-linked form.
	 */
	public static String createEpgUrl(MRADevice mselectedDevice)
	{
		return createUrl(mselectedDevice, null, null);
	}

	public static String createRemainderUrl(MRADevice mselectedDevice, String msgId) {
		return createUrl(mselectedDevice, null, msgId);
	}

	/**
	 * Collects accessibility, tad, rec, push and offset flags, then picks a template: with an
	 * epgId, a non-null lastFavId selects the source form, otherwise a non-null msgId selects the
	 * reminder form, otherwise the linked form; without an epgId the not-linked form is used. For
	 * example, a device with epgId "7" and msgId "m1" gives the reminder URL ending
	 * "&reminderId=m1".
	 */
	private static String createUrl(MRADevice mselectedDevice, String lastFavId, String msgId) {
		String epgId = null;
		String modelName = null;
		int access = getTVAccessibility(mselectedDevice);
		int tad = 0;
		int rec = getRecordValue(mselectedDevice);
		int pushurl = 0;

		if (mselectedDevice != null) {
			EPGService epgService = (EPGService) mselectedDevice.getService(ServiceCapability.EPG_CONTROLLER);
			if (epgService != null) {
				epgId = epgService.getEpgId();
				TLog.i(LOG, "createEpgUrl,epgId:" + epgId);
			}
		}

		// Past the null check above, the device is dereferenced directly, so callers must pass a
		// non-null device.
		String jointspaceId = mselectedDevice.getJSId();
		int offset =  getOffset();

		Locale current = Locale.getDefault();
		String langcode = current.getLanguage();
		boolean istadSupported = Utils.isTadSupportingModel(mselectedDevice.getJSModelName());

		// tad is 1 only when the app-wide switch and the model check both allow it.
		if (MRApplication.isTadSupport() && istadSupported) {
			tad = 1;
		}

		if(MRApplication.isPushUrlSupport() && isPushURLSupported(mselectedDevice)) {
			pushurl =1;
		}

		String appApiVersion = getApiVersion(ApiVersion.COULD_HAVE);

		// The model name is sent only for devices with a virtual remote, since only the not-linked
		// template carries it.
		if (access == 1) {
			modelName = mselectedDevice.getJSModelName();
		}

		// lastFavId takes precedence over msgId when both are given.
		if (epgId != null) {
			if (lastFavId != null) {
				String url = String.format(SOURCE_EPG_URL_FORMAT, epgServer, m_appId, m_udId, jointspaceId, epgId, m_friendlyName, offset, access, tad, rec, pushurl, m_version, langcode, appApiVersion, lastFavId);
				TLog.d(LOG, "SOURCE_EPG_URL_FORMAT "+url);
				return url;
			} else if(msgId != null) {
				String url = String.format(REMAINDER_EPG_URL_FORMAT, epgServer, m_appId, m_udId, jointspaceId, epgId, m_friendlyName, offset, access, tad, rec, pushurl, m_version, langcode, appApiVersion, msgId);
				TLog.d(LOG, "REMAINDER_EPG_URL_FORMAT "+url);
				return url;
			} else {
				String url = String.format(LINKED_EPG_URL_FORMAT, epgServer, m_appId, m_udId, jointspaceId, epgId, m_friendlyName, offset, access, tad, rec, pushurl, m_version, langcode, appApiVersion);
				TLog.d(LOG, "LINKED_EPG_URL" + url);
				return url;
			}
		} else {
			// When the model name is missing it is still formatted, and %s writes the text "null"
			// into the TVModel parameter.
			if (modelName == null) {
				TLog.e(LOG, "Model Name is not available for the Device");
			}
			String url = String.format(NOT_LINKED_EPG_URL_FORMAT, epgServer, m_appId, m_udId, jointspaceId, m_friendlyName, offset, access, tad, rec, pushurl, m_version, langcode, appApiVersion, modelName);
			TLog.d(LOG, "NOT_LINKED_EPG_URL" + url);
			return url;
		}
	}

	/**
	 * Opens the EPG page for a specific favourite list via the source template.
	 */
	public static String createSourceEpgUrl(MRADevice selectedDevice, String favId) {
		return createUrl(selectedDevice, favId, null);
	}

	/**
	 * Unlike createUrl, this tolerates a null device: tad, pushurl and access stay 0 and epgId
	 * stays null, which %s formats as "null".
	 */
	public static String getSearchUrl(MRADevice selectedDevice,String items,String referrer, String searchType) {

		int access = getTVAccessibility(selectedDevice);
		int offset =  getOffset();
		int tad = 0;
		int rec = getRecordValue(selectedDevice);
		int pushurl = 0;

		// Here tad depends only on the model check, not on MRApplication.isTadSupport.
		boolean istadSupported = (selectedDevice==null? false : Utils.isTadSupportingModel(selectedDevice.getJSModelName()));

		if( istadSupported) {
			tad = 1;
		}

		if(MRApplication.isPushUrlSupport() && selectedDevice != null && isPushURLSupported(selectedDevice)) {
			pushurl =1;
		}		

		String epgId = null;
		if (selectedDevice != null) {
			EPGService epgService = (EPGService) selectedDevice.getService(ServiceCapability.EPG_CONTROLLER);
			if (epgService != null) {
				epgId = epgService.getEpgId();
			}
		}

		// Reads the identifier fresh instead of using m_udId.
		String udId = getEpgUuid();
		String url = String.format(SEARCH_EPG_URL_FORMAT, epgServer,epgId,items,referrer,searchType, tad, rec, pushurl, offset, access, udId);
		TLog.d(LOG, "Search URL :" + url);
		return url;
	}

	/**
	 * Returns the stored identifier, creating it once and saving it in private preferences so
	 * later calls return the same value.
	 */
	public static String getEpgUuid() {
		SharedPreferences settings = m_context.getSharedPreferences(EPG_PREFS_NAME, Context.MODE_PRIVATE);
		String uid = settings.getString(PREF_UUID, null);
		if (uid == null) {
			String psuedoId;
			String macAddress = MRApplication.getMACAddress();
			// A MAC address is used only when it exists and lacks the all-zero run; otherwise the
			// fallbacks run in order: manufacturer, model and serial, then the ANDROID_ID, then a
			// random UUID.
			if (macAddress == null || macAddress.contains("00:00:00:00:00")) {
				// The serial counts only when it is longer than four characters.
				if (Build.SERIAL!= null && Build.SERIAL.length() > 4) {
					psuedoId = "M" + Build.MANUFACTURER + "P" + Build.MODEL + "S" + Build.SERIAL;  
				} else {
					// ANDROID_ID is used only when it is exactly 8 characters long and has no run
					// of six zeros; anything else falls through to a random UUID.
					String android_id = Settings.Secure.getString(m_context.getContentResolver(), Settings.Secure.ANDROID_ID);
					if(android_id.length()==8 && !android_id.contains("000000")) {
						psuedoId = android_id;
					} else {
						UUID uuid = UUID.randomUUID();
						psuedoId = uuid.toString();
					}
				}
				uid = psuedoId;
			} else {
				// A MAC such as "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
				uid  = macAddress.replace(":", "");
			}

			try
			{
				// Encoding makes the value fit in a query string; if encoding fails the raw value
				// is stored instead.
				uid = URLEncoder.encode(uid,"UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				TLog.d(LOG, "Encoding Not Supported");
			}

			// commit writes synchronously, so the value is on disk before the method returns.
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(PREF_UUID, uid);
			editor.commit();
		}
		return uid;
	}

	/**
	 * The app id comes from the package name, as in initialize.
	 */
	public static String createLinkedDevicesUrl() {
		String appId = m_context.getApplicationInfo().packageName;
		String udid = getEpgUuid();
		String url = String.format(GET_LINKED_DEVICES_URL_FORMAT, epgServer, appId, udid);
		TLog.i(LOG, " createLinkedDevicesUrl :"+ url);
		return url;
	}

	public static String createSpecificDeviceLinkedUrl(String epgId) {
		String appId = m_context.getApplicationInfo().packageName;
		String udid = getEpgUuid();
		String url = String.format(GET_SPECIFIC_DEVICE_LINKED_DEVICES_URL_FORMAT, epgServer, appId, udid, epgId);
		TLog.i(LOG, " CreateSpecificDeviceLinkedUrl :"+ url);
		return url;
	}
	
	public static String createUnlinkDeviceUrl(final String epgId) {
		String appId = m_context.getApplicationInfo().packageName;
		String udid = getEpgUuid();
		String url = String.format(UNLINK_DEVICE_URL_FORMAT, epgServer, appId, udid, epgId);
		TLog.i(LOG, "createUnlinkDeviceUrl :" + url);
		return url;
	}
	
	/**
	 * Event logging lives at the server root rather than under the app path, so the path segment
	 * is removed first; selectedDevice must be non-null because its JointSpace id fills JSID.
	 */
	public static String logUsageEventUrl(String event,String timeStamp,MRADevice selectedDevice) {
		String udid = getEpgUuid();
		// replace removes every occurrence of "/myremote", so a base ending in that segment loses
		// it.
		String newString = epgServer.replace("/myremote", "");
		TLog.d(LOG, "Usage Log URL:"+ newString);
		String url = String.format(GET_USAGE_EVENT_LOGGING, newString, event, timeStamp, udid, selectedDevice.getJSId());
		TLog.i(LOG, "Log Usage Event URL :" + url);
		return url;
	}

	public static String getUsageEventUrl() {
		String udid = getEpgUuid();
		String newString = epgServer.replace("/myremote", "");
		String url = String.format(GET_USAGE_EVENT_LOGGING_EVENTNAME, newString,udid);
		TLog.i(LOG, "Get Usage Event URL :" + url);
		return url;
	}
	
	public static String createDetectedDeviceUrl(final String epgId) {
		String appId = m_context.getApplicationInfo().packageName;
		String udid = getEpgUuid();
		String url = String.format(DETECTED_DEVICE_URL_FORMAT, epgServer, appId, udid, epgId);
		TLog.i(LOG, "createDetectedDeviceUrl :" + url);
		return url;
	}
	
	/**
	 * Sends a blocking GET and returns the response body stream without checking the status code;
	 * the caller must close the stream, and must call from a background thread.
	 */
	public static InputStream getStreamForUrl(String url) throws Exception {
		InputStream stream = null;
		HttpClient client = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);
		HttpResponse response = client.execute(request);
		// The stream belongs to the response entity, so reading it consumes the connection.
		stream = response.getEntity().getContent();
		return stream;
	}

	public static String getLastFavId(String url) {
		TLog.i(LOG, "Get Last Fav Id: url "+ url);
		return parseSpecificLinkedDeviceXml(url);
	}

	/**
	 * Reads only the first TvLink element and its first LastFavId child; any exception, including
	 * one raised when no TvLink exists, is logged and null is returned.
	 */
	public static String parseSpecificLinkedDeviceXml(String url) {
		String lastFavId = null;

		TLog.i(LOG, "Parsing specific device url "+ url );
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
					.newInstance();
			// Refuse DOCTYPE declarations so no external entities get resolved
			try {
				docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				TLog.w(LOG, "Doctype restriction not supported");
			}

			DocumentBuilder docBuilder = docBuilderFactory
					.newDocumentBuilder();

			// DocumentBuilder.parse with a string treats it as a URI, so this line fetches the XML
			// over the network.
			Document doc = docBuilder.parse(url);
			NodeList list = doc.getElementsByTagName(LINKED_DEVICES_XML_TV_LINK);
			// The bound of 1 means only list item 0 is examined.
			for (int temp = 0; temp < 1; temp++) {
				Node tvNode = list.item(temp);
				if (tvNode.getNodeType() == Node.ELEMENT_NODE) {
					Element tvElement = (Element) tvNode;
					Node lastfav = tvElement.getElementsByTagName("LastFavId").item(0);
					if (lastfav != null) {
						lastFavId = lastfav.getTextContent();
					}
					TLog.d(LOG, "Last Fav Id : " + lastFavId);
				}
			}
		}catch (SAXParseException e) {
			TLog.e(LOG, "SAXParseException");
		}catch (SAXException e) {
			TLog.e(LOG, "SAXException");
		} catch (Throwable t) {
			TLog.e(LOG, "Exception");
		}
		return lastFavId;
	}

	public static  HashMap<String, EpgDevice> getLinkedDevices(String url) {
		TLog.d(LOG, "GET TV List Url :"+ url);
		return	parseLinkedDevicesXml(url);
	}

	/**
	 * Fetches and parses the TV list into a map keyed by JointspaceId; a parse or network failure
	 * is logged and whatever devices were read so far are returned, possibly none.
	 */
	public static HashMap<String, EpgDevice> parseLinkedDevicesXml(String url) {
		HashMap<String, EpgDevice> devices = new HashMap<String, EpgDevice>();
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
					.newInstance();
			// Refuse DOCTYPE declarations so no external entities get resolved
			try {
				docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				TLog.w(LOG, "Doctype restriction not supported");
			}

			DocumentBuilder docBuilder = docBuilderFactory
					.newDocumentBuilder();

			Document doc = docBuilder.parse(url);
			NodeList list = doc.getElementsByTagName(LINKED_DEVICES_XML_TV_LINK);
			// Every TvLink element becomes one EpgDevice.
			for (int temp = 0; temp < list.getLength(); temp++) {
				Node tvNode = list.item(temp);
				if (tvNode.getNodeType() == Node.ELEMENT_NODE) {
					Element tvElement = (Element) tvNode;

					// Ids come from attributes, while LastFavId, CanRecord and the favourites come
					// from child elements, which may be absent and then stay null or empty.
					String jointspaceId = tvElement.getAttribute(LINKED_DEVICES_XML_JOINTSPACE_ID_ATTR);
					TLog.d(LOG, "JointSpace Id: "+jointspaceId);
					String epgId = tvElement.getAttribute(LINKED_DEVICES_XML_EPG_ID_ATTR);
					TLog.d(LOG, "EPG Id: "+epgId);
					String lastFavId = null;
					Node lastfav = tvElement.getElementsByTagName("LastFavId").item(0);
					if (lastfav != null) {
						lastFavId = lastfav.getTextContent();
					}
					TLog.d(LOG, "Last Fav Id : " + lastFavId);
					String canRecord = null;
					Node record = tvElement.getElementsByTagName("CanRecord").item(0);
					if (record != null) {
						canRecord = record.getTextContent();
					}
					TLog.d(LOG, "can Record :" + canRecord);

					// Only the first FavoriteList is read; each FavId inside it must have a text
					// node as its first child.
					NodeList tvFav = tvElement.getElementsByTagName("FavoriteList");
					ArrayList<String> fav = new ArrayList<String>();
					if (tvFav != null && tvFav.getLength() > 0) {
						Element favElement = (Element) tvFav.item(0);
						NodeList tvFavId = favElement.getElementsByTagName("FavId");
						for (int i = 0; i < tvFavId.getLength(); i++) {
							Element childNode = (Element) tvFavId.item(i);
							// A FavId with no child, or with a non-text first child, throws here
							// and ends parsing through the catch blocks.
							String favId = ((Text) childNode.getFirstChild()).getNodeValue();
							fav.add(favId);
							TLog.d(LOG, "fav id :"+favId);
						}
					}
					EpgDevice device = new EpgDevice(jointspaceId,epgId,canRecord,lastFavId,fav);
					// A second TvLink with the same JointspaceId replaces the earlier entry.
					devices.put(jointspaceId, device);
				}
			}

		} catch (SAXParseException e) {
			TLog.e(LOG, "SAXParseException");
		}catch (SAXException e) {
			TLog.e(LOG, "SAXException");
		} catch (Throwable t) {
			TLog.e(LOG, "Exception");
		}
		// Never null; the map may be empty.
		return devices;
	}

	/**
	 * Sends the unlink request, logs the body, and closes the stream even when reading fails.
	 */
	public static void blockingSendUnlinkDevice(String url) throws Exception {
		/*
		 *  Do this in the background thread
		 */
		InputStream stream = getStreamForUrl(url);
		try {
			TLog.v(LOG, "UnlinkDevice," + getDataFromInputStream(stream));
		} finally {
			stream.close();
		}
	}
	
	/**
	 * Same request pattern as unlinking, but the close runs only when reading succeeds.
	 */
	public static void blockingSendDetectedDevice(String url) throws Exception {
		/*
		 *  Do this in the background thread
		 */
		InputStream stream = getStreamForUrl(url);
		TLog.v(LOG, "DetectedDevice," + getDataFromInputStream(stream));
		stream.close();                
	}

	/**
	 * Reads the whole stream line by line using the platform default charset; the stream is left
	 * open for the caller to close.
	 */
	public static String getDataFromInputStream(InputStream stream)
			throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				stream));

		StringBuilder builder = new StringBuilder();

		String line = reader.readLine();
		while (line != null) {
			builder.append(line);
			// Every line gets a trailing newline, so a body ending without one gains one.
			builder.append('\n');
			line = reader.readLine();
		}

		return builder.toString();
	}

	/**
	 * Returns the saved JointSpace id of the chosen TV, or null when none has been saved.
	 */
	public static String getSelectedDeviceId() {
		SharedPreferences settings = m_context.getSharedPreferences(EPG_PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(PREF_SELECTED_DEVICE_ID, null);
	}

	public static void setSelectedDeviceId(String jointspaceId) {
		SharedPreferences settings = m_context.getSharedPreferences(EPG_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREF_SELECTED_DEVICE_ID, jointspaceId);
		editor.commit();
	}

	public static String getEPGServer() {
		return epgServer;
	}

	/**
	 * Callers of the URL builders see the new base at once because the field is volatile.
	 */
	public static void setEPGServer(String serverUrl) {
		epgServer = serverUrl;
		// Uses the stored context, so initialize must have run.
		GCMIntentService.registerWithServer(m_context);
	}

	/**
	 * Only logs the status body; a failed request surfaces as an exception to the caller.
	 */
	public static void getEPGServerStatus() throws Exception {
		String url = String.format(GET_EPG_SERVER_STATUS,epgServer);
		InputStream stream = getStreamForUrl(url);
		try {
			TLog.i(LOG, "data from EPG Server Status stream: " + getDataFromInputStream(stream));
		} finally {
			stream.close();
		}
	}

	/**
	 * Returns 1 when the device has the VIRTUAL_REMOTE capability and 0 otherwise, including for a
	 * null device.
	 */
	public static int getTVAccessibility(MRADevice mselectedDevice)
	{
		int status = 0;
		boolean capability = (mselectedDevice == null? false : mselectedDevice.hasCapability(ServiceCapability.VIRTUAL_REMOTE));

		if( capability )
		{
			status =1;
		}

		return status;
	}

	/**
	 * Does nothing when the device or its virtual remote service is missing.
	 */
	public static void sendRecordCommand(MRADevice m_selectedDevice) {
		if (m_selectedDevice != null) {
			VirtualRemoteService remoteService = (VirtualRemoteService)(m_selectedDevice.getService(ServiceCapability.VIRTUAL_REMOTE));
			if(remoteService != null)
			{
				remoteService.sendCommand(3, 0, 55);//Record
			}
		}
	}

	/**
	 * Splits on "&" and then "=", so "a=1&b=2" yields {a=1, b=2}; a piece without "=" throws, the
	 * catch stops the loop, and only the pairs before it are kept, as with "a=1&b&c=3" giving
	 * {a=1}.
	 */
	public static Map<String, String> getQueryMap(String query)  
	{  
		String[] params = query.split("&");  
		Map<String, String> map = new HashMap<String, String>();
		String name = "";
		String value = "";

		try
		{
			for (String param : params)  
			{  
				// Text after a second "=" in one pair is dropped, and a later duplicate name
				// overwrites the earlier value.
				name = param.split("=")[0];  
				value = param.split("=")[1];
				map.put(name, value);  
				TLog.d(LOG, " name :" + name + " value :" + value);
			}
		}catch(Exception e)
		{
			TLog.d(LOG, "Exception in get Query Map");
		}
		return map;
	}

	/**
	 * Builds "/android/<release>/<density bucket>", with buckets ending at 120, 160, 240 and 320
	 * dpi.
	 */
	public static String getUserAgentString()
	{
		String device_version = android.os.Build.VERSION.RELEASE;
		String device_dpi = "";
		DisplayMetrics dm = m_context.getResources().getDisplayMetrics();
		int densityDpi = dm.densityDpi;

		// Densities above 320 match no branch, so the string ends right after the last slash.
		if (densityDpi <= 120)
		{
			device_dpi = "ldpi";
		} else if(densityDpi>120 && densityDpi<=160)
		{
			device_dpi = "mdpi";
		} else if(densityDpi >160 && densityDpi<=240)
		{
			device_dpi = "hdpi";
		} else if(densityDpi >240 && densityDpi<=320)
		{
			device_dpi = "xhdpi";
		}

		String user_agent_string = "/android/"+device_version+"/"+device_dpi;
				TLog.i(LOG, user_agent_string);

				return user_agent_string;
	}

	/**
	 * Returns null when the string does not parse.
	 */
	public static Date GetDateFromNowNexeDateString(String sdate) {
		Date retDate = null;

		// InputString may be like 2011-10-19T16:40:00
		TLog.d(LOG, "Requested Date Conversion String :" + sdate);
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.ENGLISH);
		// The input is read as UTC, so the Date is correct regardless of the device time zone.
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			retDate = formatter.parse(sdate);
		} catch (ParseException e1) {
			TLog.w(LOG, "ParseException:" + e1.getMessage());
		}
		return retDate;
	}

	/**
	 * Returns the current UTC offset in minutes, adding DST savings when daylight time is in
	 * effect now; for a zone with a one-hour raw offset in summer time, 3600000 + 3600000 ms gives
	 * 120.
	 */
	public static int getOffset()
	{
		TimeZone tz = TimeZone.getDefault();
		int offset = tz.getRawOffset();
		int offsetInMillis;
		int offsetInMinutes;
		offsetInMillis = offset;
		// Checked against the present moment, so the value changes when the device crosses a DST
		// boundary.
		if(tz.inDaylightTime(new Date()))  
		{  
			offsetInMillis = offset+tz.getDSTSavings();
		}  
		offsetInMinutes = offsetInMillis /60 /1000; // Minute
		return offsetInMinutes;
	}

	/**
	 * Maps each enum level to a fixed version string; createUrl always asks for COULD_HAVE.
	 */
	public static String getApiVersion(ApiVersion version)
	{
		String appVersion="";
		switch(version)
		{
		case MUST_HAVE :
			appVersion="0.12.1";
			break;
		case SHOULD_HAVE :
			appVersion="0.12.2";
			break;
		case COULD_HAVE :
			appVersion="0.12.3";
			break;
		}
		return appVersion;
	}

	/**
	 * Always returns 0, so every rec parameter built here is 0.
	 */
	private static int getRecordValue(MRADevice mselectedDevice)
	{
		return 0;
	}

	/**
	 * True only for a fixed set of model names, compared case-insensitively; the device must be
	 * non-null, and a null model name gives false.
	 */
	public static boolean isPushURLSupported(MRADevice device)
	{
		boolean isSupported = false;
		String deviceName = device.getJSModelName() ;

		if(deviceName!=null &&
				(deviceName.equalsIgnoreCase("2k13h2") || deviceName.equalsIgnoreCase("2K13O0") || deviceName.equalsIgnoreCase("2K13O1") || deviceName.equalsIgnoreCase("2K13O2") ||
				deviceName.equalsIgnoreCase("2K14O0") || deviceName.equalsIgnoreCase("2K14O1") || deviceName.equalsIgnoreCase("2K14O2") ||
				deviceName.equalsIgnoreCase("2K14O5") || deviceName.equalsIgnoreCase("2K14O6") || deviceName.equalsIgnoreCase("2K14O7") )) {
			isSupported = true;
		}
		return isSupported;
	}

	/**
	 * Matches three model names case-insensitively; model must be non-null.
	 */
	public static boolean isOldTV(String model) {
		boolean isOldTV = false;
		if(model.equalsIgnoreCase("2k9")){
			isOldTV = true;
		} else if(model.equalsIgnoreCase("2k10")){
			isOldTV = true;
		} else if(model.equalsIgnoreCase("2k11")){
			isOldTV = true;
		}
		if(isOldTV) {
			TLog.d(LOG, "Old TV Model Detected :"+model);
		}
		return isOldTV;
	}

	/**
	 * Asks the device's virtual remote service to switch to the channel; both the device and that
	 * service must be present.
	 */
	public static void changeChannel(MRADevice selectedDevice, String channel) {

		TLog.d(LOG, "Sending Commonad to Switch Channel Using RC Key");
		VirtualRemoteService service = (VirtualRemoteService)selectedDevice.getService(ServiceCapability.VIRTUAL_REMOTE);
		service.switchToChannel(channel);

	}

	/**
	 * Returns the decoded text, or the input unchanged when decoding fails, for example on a
	 * malformed "%" escape.
	 */
	public static String decodeString(String input){

		String output = input;
		try {
			output = URLDecoder.decode(input, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			TLog.d(LOG, "Decoding Not Supported");
		}catch (IllegalArgumentException e) {
			TLog.w(LOG, "Illegal Argument paased"+e.getMessage());
		}

		return output;		
	}
	
	/**
	 * All three reminder URLs carry the stored identifier as uuId.
	 */
	public static String getRegistrationURL(String RegistrationId) {
		String udid = getEpgUuid();
		String url = String.format(REGISTER_UUID_URL_FORMAT, epgServer, udid, RegistrationId);
		TLog.d(LOG, "Registration URL " + url);
		return url;
	}
	
	public static String getSubscribeURL(String time) {
		String udid = getEpgUuid();
		String url = String.format(SUBSCRIBE_UUID_URL_FORMAT, epgServer, udid, time);
		TLog.d(LOG, "Subscribe URL " + url);
		return url;
	}

	public static String getUnsubscribeURL() {
		String udid = getEpgUuid();
		String url = String.format(UNSUBSCRIBE_UUID_URL_FORMAT, epgServer, udid);
		TLog.d(LOG, "Unsubscribe URL " + url);
		return url;
	}

	/**
	 * Returns true only for HTTP 200; a malformed URL or an I/O error returns false, and the
	 * connection is always disconnected.
	 */
	public static boolean postToServer(String requestURL) throws IOException {
		URL url;
		HttpURLConnection conn = null;
		boolean status = false;
		try {
			url = new URL(requestURL);
		} catch (MalformedURLException e) {
			TLog.d(LOG, "invalid url: " + requestURL);
			return status;
		}
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput( true);
			conn.setUseCaches(false);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

			// getResponseCode sends the request and waits for the reply.
			int status_code = conn.getResponseCode();
			if(status_code != HttpURLConnection.HTTP_OK){
				TLog.d(LOG, "postToServer failed with error code " + status_code);
				status = false;
			} else {
				status = true;
			}
		} catch (IOException e) {
			TLog.d(LOG, "postToServer failed with Exceptiom" +e.getMessage());
		}finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return status;
	}
}
