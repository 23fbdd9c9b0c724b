/*
 * Runs a background looper thread that reports voice search use per TV to a usage server. On start
 * it syncs stored first-use and billed-use dates from the server's event XML. After that, each
 * onVoiceSearchSuccess posts a message that logs a first-use date the first time, or a billed-use
 * date once 30 days have passed since first use. While the sync has not succeeded, each message is
 * reposted after a ten-minute delay. The sync flag is saved in preferences, so one successful sync
 * carries over to later instances. Messages sent while the thread is not running are dropped.
 */
package philips.myremote.epg;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import philips.myremote.MRAPreferences;
import philips.myremote.MRApplication;
import philips.myremote.MRApplication.ScreenView;
import philips.myremote.epg.EPGUtils.EpgDevice.EventDevice;
import philips.myremote.services.DataManagerService;
import philips.myremote.services.DeviceDiscoveryServiceInterface;
import philips.myremote.services.MRADevice;
import philips.myremote.services.ServiceCapability;
import philips.myremote.utils.TLog;

public class EpgVoiceUsageLoggerService implements DeviceDiscoveryServiceInterface, Runnable, Handler.Callback {
	private static final String LOG = EpgVoiceUsageLoggerService.class.getSimpleName();
	/**
	 * Sent as the usage type when logging events. getEventXml matches the same event names,
	 * case-insensitively.
	 */
	private static final String FIRST_USE_TAG = "firstuse";
	private static final String BILLED_USE_TAG = "billeduse";

	private static final int VOICE_SEARCH_USED_EVENT = 1000;
	/**
	 * Handled the same way as a use event. A separate code lets stop remove only the pending
	 * retries.
	 */
	private static final int VOICE_SEARCH_RETRY_EVENT = 1001;
	/**
	 * 10 * 60 * 1000 ms.
	 */
	private final int VOICE_SEARCH_RETRY_DELAY = 600000; // 10 minutes

	/**
	 * Created on the worker thread in run, and null again once its looper has quit.
	 */
	private Handler m_backgroundHandler = null;
	private Thread m_thread = null;
	/**
	 * Becomes true only when the server's event list returns Result 0. It starts from the saved
	 * preference.
	 */
	private boolean m_isSyncedWithServer;

	public EpgVoiceUsageLoggerService() {
		m_isSyncedWithServer =  MRAPreferences.getIsSyncedToServer();
	}
	
	/**
	 * Called when voice search was used: checks the locally stored dates and
	 * logs the first use date, or the billed use date once due, to the server.
	 */
	private void logDateToServer(MRADevice dev) {

		String billedDate;

		// Dates are looked up locally by the device's JSID. A non-empty billed date means billing
		// was already logged, so the event is only tracked as paid.
		billedDate = MRApplication.getEngine().getDataManagerService().getBilledUseDate(dev.getJSId());
		TLog.d(LOG, "Billed Date retreived from Database:" + billedDate);
		if ((billedDate != null) && (!billedDate.isEmpty())) {
			MRApplication.trackScreenEvent(ScreenView.VOICE_PAID, dev);
			TLog.d(LOG, "Billed Date is already Logged to Server :No Action Required");
		} else {
			String firstDate;
			firstDate = MRApplication.getEngine().getDataManagerService().getFirstUseDate(dev.getJSId());
			TLog.d(LOG, "First Date retreived from Database:" + firstDate);

			//check if first date has to be logged to server
			if ((firstDate != null) && (!firstDate.isEmpty())) {
				//Compare first date with current date
				CompareAndLogBilledDate(dev, firstDate);
			} else {
				// First use ever: today, formatted as yyyy-MM-dd, becomes the first-use date.
				Date currentDate = new Date();
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				firstDate = formatter.format(currentDate);
				TLog.d(LOG, "Log First Date to the Server :" + firstDate);
				setFirstUseDate(firstDate,dev);
			}
		}
		
	}

	private void syncDatewithServer()
	{
		if(!m_isSyncedWithServer)
		{
			TLog.d(LOG, "Date Values syncing with Server");
			// A failed sync leaves the flag false, so the next message tries again.
			m_isSyncedWithServer = fetchAndParseGetEventfromServer();
			if(m_isSyncedWithServer)
			{
				// Persisted so later instances skip the sync entirely.
				MRAPreferences.setIsSyncedToServer(true);
				TLog.d(LOG, "Date Values are synced with Server Successfully ");
			}
		}
		else
		{
			TLog.d(LOG, "Date Values are already synced with Server");
		}
	}

	private boolean fetchAndParseGetEventfromServer() {
		//get EventURL
		String url = EPGUtils.getUsageEventUrl();
		ArrayList<EventDevice> deviceList = new ArrayList<EventDevice>();
		// Result is -1 when the XML cannot be fetched or parsed, or has no numeric Result. Any
		// devices already parsed are still applied below.
		int result = getEventXml(url, deviceList);

		int deviceCapability = ServiceCapability.VIRTUAL_REMOTE | ServiceCapability.EPG_CONTROLLER
				| ServiceCapability.WAKEUP_ON_WIRELESS_LAN | ServiceCapability.WEB_REMOTE;
		DataManagerService dataService = MRApplication.getEngine().getDataManagerService();
		List<MRADevice> devicesList = MRApplication.getEngine().getDevices(deviceCapability);
		
		for (EventDevice evtDev : deviceList) {
			boolean deviceFound = false;
			for (MRADevice device : devicesList) {
				// A known device is matched by JSID, ignoring case, and gets both dates, which may
				// be null.
				if (evtDev.getjsID().equalsIgnoreCase(device.getJSId())) {
					device.setFirstLoggedDate(evtDev.getfirstUseDate());
					device.setBilledLoggedDate(evtDev.getbilledUseDate());
					deviceFound = true;
					break;
				}
			}

			// Events for devices the engine does not currently list are written to the data
			// service by JS id, one date at a time when present.
			if (!deviceFound) {
				if (evtDev.mFirstUse != null) {
					dataService.updateFirstUseDate(evtDev.mJointSpaceId, evtDev.mFirstUse);
				}
				if (evtDev.mBilledUse != null) {
					dataService.updateBilledUseDate(evtDev.mJointSpaceId, evtDev.mBilledUse);
				}
			}
		}
		return (result == 0);

	}

	/**
	 * Compares the first use date with today and logs the billed use date
	 * to the server once 30 or more days have passed.
	 */
	private void CompareAndLogBilledDate(MRADevice dev, String firstDateStr) {

		try {
			// A first date that does not parse as yyyy-MM-dd is only logged, so nothing is sent or
			// tracked.
			Date firstDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(firstDateStr);
			Date currentDate = new Date();
			int daysUsed = compareTwoDates(firstDate, currentDate);

			TLog.d(LOG, "currentDate:" + currentDate + " firstdate:" + firstDate + " daysUsed:" + daysUsed);
			// Example: a first date parsed as midnight 30 days ago gives 30 at any time today, so
			// the billed date is logged as today.
			if (daysUsed >= 30) {
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
				String billedDate = formatter.format(currentDate);
				setBilledUseDate(billedDate, dev);
			} else {
				MRApplication.trackScreenEvent(ScreenView.VOICE_FREE, dev);
			}
		} catch (ParseException e) {
			TLog.w(LOG, "Parse Exception while converting Date");
		}
	}

	private int compareTwoDates(Date firstDate, Date currentDate) {
		int diffInDays;
		// Whole days by truncating division of milliseconds by 86,400,000, e.g. 29 days 23 hours
		// gives 29.
		diffInDays = (int) ((currentDate.getTime() - firstDate.getTime()) / (1000 * 60 * 60 * 24));
		return diffInDays;
	}

	private int setFirstUseDate(String firstUseDate, MRADevice dev) {
		int status;
		status = setUsageDate(FIRST_USE_TAG, firstUseDate, dev);
		if (status == 0) {
			TLog.d(LOG, "LogFirstUse Date: " + firstUseDate + " JSID:" + dev.getJSId() + " Success");
		} else {
			TLog.d(LOG, "LogFirstUse Date: " + firstUseDate + " JSID:" + dev.getJSId() + " Failed");
		}
		// The date is set on the device whatever the server status was.
		dev.setFirstLoggedDate(firstUseDate);
		MRApplication.trackScreenEvent(ScreenView.VOICE_FREE, dev);
		return status;
	}

	private int setBilledUseDate(String billedUseDate, MRADevice dev) {
		int status;
		status = setUsageDate(BILLED_USE_TAG, billedUseDate, dev);
		if (status == 0) {
			TLog.d(LOG, "LogBilledUse Date: " + billedUseDate + " JSID:" + dev.getJSId() + " Success");
		} else {
			TLog.w(LOG, "LogBilledUse Date: " + billedUseDate + " JSID:" + dev.getJSId() + " Failed");
		}
		dev.setBilledLoggedDate(billedUseDate);
		MRApplication.trackScreenEvent(ScreenView.VOICE_PAID, dev);
		return status;
	}

	/**
	 * Returns the server's Result (0 on success), the negated HTTP status for a non-OK response
	 * (e.g. -404), or -1 on a network error or an unreadable reply.
	 */
	private int setUsageDate(String usageType, String date, MRADevice dev) {
		int logresult = -1;
		try {
			String url = EPGUtils.logUsageEventUrl(usageType, date, dev);
			HttpClient client = new DefaultHttpClient();
			HttpGet request = new HttpGet(url);
			HttpResponse response = client.execute(request);

			int responseCode = response.getStatusLine().getStatusCode();
			if (responseCode == HttpStatus.SC_OK) {
				InputStream is = response.getEntity().getContent();
				String epgVoiceUsageResponse = EPGUtils.getDataFromInputStream(is);
				logresult = ParseLogEventResponse(epgVoiceUsageResponse);
			} else {
				logresult = -responseCode;
			}
		} catch (ClientProtocolException e) {
			TLog.w(LOG, "SAXException:" + e.getMessage());
		} catch (IOException e) {
			TLog.w(LOG, "IOException:" + e.getMessage());
		}
		return logresult;
	}

	private int getEventXml(String url, ArrayList<EventDevice> devices) {
		int result = -1;
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

			// The builder fetches and parses the URL itself.
			Document doc = docBuilder.parse(url);
			NodeList parentNode = doc.getElementsByTagName("GetEvent");
			// Only the first GetEvent element is read for its Result child.
			Node nodeResult = parentNode.item(0);
			for (int j = 0; j < nodeResult.getChildNodes().getLength(); j++) {
				Node nodeChild = nodeResult.getChildNodes().item(j);
				if (nodeChild.getNodeName().equalsIgnoreCase("Result")) {
					try 
					{
						result = Integer.parseInt(nodeChild.getTextContent());
					}
					catch (NumberFormatException e)
					{
						TLog.w(LOG, "NumberFormatException:" + e.getMessage());
					} 
					
					TLog.d(LOG, "Value of Result :" + result);
					break;
				}
			}
			// Every Device element in the document is collected, wherever it appears.
			NodeList deviceList = doc.getElementsByTagName("Device");
			int deviceListLen = deviceList.getLength();
			for (int temp = 0; temp < deviceListLen; temp++) {
				Node tvNode = deviceList.item(temp);

				if (tvNode.getNodeType() == Node.ELEMENT_NODE) {
					String jsId = null;
					String firstuse = null;
					String billeduse = null;
					Element tvElement = (Element) tvNode;
					Node jsidNode = tvElement.getElementsByTagName("JSID").item(0);
					if (jsidNode != null) {
						jsId = jsidNode.getTextContent();
					}
					TLog.d(LOG, "JointSpace Id : " + jsId);

					NodeList eventList = tvElement.getElementsByTagName("Event");
					int eventListLen = eventList.getLength();
					for (int i = 0; i < eventListLen; i++) {
						Node eventTemp = eventList.item(i);
						Element eventElement = (Element) eventTemp;
						String event = null, date = null;
						Node eventNode = eventElement.getElementsByTagName("EventName").item(0);
						Node dateNode = eventElement.getElementsByTagName("DateTime").item(0);

						if (eventNode != null) {
							event = eventNode.getTextContent();
						}
						if (dateNode != null) {
							date = dateNode.getTextContent();
							// Keeps only the part before 'T', so a date-time becomes yyyy-MM-dd,
							// the same form used locally.
							date = date.split("T")[0];
						}
						// Other event names are ignored. A later event with the same name
						// overwrites the earlier date.
						if (event.equalsIgnoreCase("firstuse")) {
							firstuse = date;
							TLog.d(LOG, "firstuse :" + firstuse);
						} else if (event.equalsIgnoreCase("billeduse")) {
							billeduse = date;
							TLog.d(LOG, "billeduse : " + billeduse);
						}

					}
					// Added even with no matching events, in which case both dates are null.
					EventDevice device = new EventDevice(jsId, firstuse, billeduse);
					devices.add(device);

				}

			}
		} catch (SAXParseException err) {
			TLog.e(LOG, "SAXParseException:" + err.getMessage());
		} catch (ParserConfigurationException e) {
			TLog.e(LOG, "ParserConfigurationException:" + e.getMessage());
		} catch (SAXException e) {
			TLog.e(LOG, "SAXException:" + e.getMessage());
		} catch (IOException e) {
			TLog.e(LOG, "IOException:" + e.getMessage());
		}
		return result;
	}

	private int ParseLogEventResponse(String epgVoiceUsageResponse) {
		int result = -1;
		try {
			DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dFactory.newDocumentBuilder();
			Document doc = db.parse(new InputSource(new StringReader(epgVoiceUsageResponse)));
			doc.getDocumentElement().normalize();
			// The first LogEvent element's Result child gives the return value. It stays -1 if
			// that child is missing or not numeric.
			Node nodeResult = doc.getElementsByTagName("LogEvent").item(0);
			NodeList childNodeList = nodeResult.getChildNodes();
			int childNodeListLen = childNodeList.getLength();
			for (int j = 0; j < childNodeListLen; j++) {
				Node nodeChild = childNodeList.item(j);
				if (nodeChild.getNodeName().equalsIgnoreCase("Result")) {
					try 
					{
						result = Integer.parseInt(nodeChild.getTextContent());
					}
					catch (NumberFormatException e)
					{
						TLog.w(LOG, "NumberFormatException:" + e.getMessage());
					} 
					
					break;
				}
			}
		} catch (ParserConfigurationException e) {
			TLog.w(LOG, "ParserConfigurationException:" + e.getMessage());
		} catch (SAXException e) {
			TLog.w(LOG, "SAXException:" + e.getMessage());
		} catch (IOException e) {
			TLog.w(LOG, "IOException:" + e.getMessage());
		}

		return result;

	}

	@Override
	public synchronized boolean isRunning() {
		return (m_thread != null);
	}

	@Override
	public void start() {
		// Repeated calls while a thread exists do nothing.
		if (m_thread == null) {
			TLog.d(LOG, "starting voice usage log service");
			m_thread = new Thread(this, LOG);
			m_thread.start();
		}
	}

	@Override
	public void run() {
		// The looper must be prepared before the Handler is built so it binds to this thread. The
		// initial sync then runs before any queued message is handled.
		Looper.prepare();
		m_backgroundHandler = new Handler(this);
		syncDatewithServer();
		Looper.loop();
		// Runs only after stop quits the looper, so no message can reach a stale handler.
		m_backgroundHandler = null;
	}

	@Override
	public void stop() {
		if (isRunning() && m_backgroundHandler != null) {
			// Pending retries are dropped before quitting. Clearing the thread afterwards lets
			// isRunning report false and start create a fresh thread.
			m_backgroundHandler.removeMessages(VOICE_SEARCH_RETRY_EVENT);
			m_backgroundHandler.getLooper().quit();
		}
		m_thread = null;
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void forceRescan() {
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Both codes share one block. Unknown codes are ignored but still reported as handled.
		switch (msg.what) {
		case VOICE_SEARCH_RETRY_EVENT:
		case VOICE_SEARCH_USED_EVENT: 
		{
			if(!m_isSyncedWithServer)
			{
				syncDatewithServer();
			}
			if(m_isSyncedWithServer)
			{
				// A message without a device is consumed without logging.
				if (msg.obj != null) {
					logDateToServer((MRADevice) msg.obj);
				}
			}
			else
			{
				//Try again after the retry delay
				if (m_backgroundHandler != null) {
					// The retry carries the same device, so the use is logged once a later sync
					// succeeds.
					Message newMsg = Message.obtain(m_backgroundHandler, VOICE_SEARCH_RETRY_EVENT, msg.obj);
					m_backgroundHandler.sendMessageDelayed(newMsg, VOICE_SEARCH_RETRY_DELAY);
				}
			}
		}	

		}
		return true;
	}

	public void onVoiceSearchSuccess(MRADevice dev) {
		// Also dropped in the short gap after start before run has created the handler.
		if (isRunning() && (m_backgroundHandler != null)) {
			Message msg = Message.obtain(m_backgroundHandler, VOICE_SEARCH_USED_EVENT, dev);
			m_backgroundHandler.sendMessage(msg);
		}
	}

}
