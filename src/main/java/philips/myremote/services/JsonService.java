/*
 * Runs JSON requests over HTTP against the currently selected device and keeps a single-thread
 * worker pool whose lifetime follows device selection and virtual-remote capability. start()
 * creates the pool and registers the Handler for three message IDs. handleMessage then rebuilds
 * the pool or swaps the current device as those messages arrive, and stop() unregisters and shuts
 * the pool down. Callers submit request objects through addToRequestQueue. The static
 * jsonHTTPExecute performs one blocking GET or POST and fills a JsonResponse with the HTTP code,
 * success flag, raw body and parsed JSONObject, trimming stray text with getProperJSONString.
 */
package philips.myremote.services;

import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

import philips.myremote.json.JsonBaseCodec;
import philips.myremote.json.JsonBaseCodec.JsonRequest;
import philips.myremote.json.JsonBaseCodec.JsonResponse;
import philips.myremote.json.JsonBaseCodec.RequestType;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.MessagePumpEngine.MessageID;
import philips.myremote.utils.TLog;

public class JsonService implements DeviceDiscoveryServiceInterface, Callback {
	
	private static final String LOG = JsonService.class.getSimpleName();
	public static final String JSON_PORT = ":1925"; 
	public static final String JSON_PROTOCOL = "http://";
	/**
	 * With one thread in a fixed pool, submitted requests run one at a time in submission order,
	 * so a slow request delays every request queued behind it.
	 */
	private static final int MAX_CONCURRENT_REQUESTS = 1;

	/**
	 * Created with this class as its Callback, so messages the pump delivers to this Handler are
	 * processed by handleMessage on the thread whose Looper was current when the service was
	 * constructed.
	 */
	protected Handler m_messageHandler = new Handler(this);	
	/**
	 * The same array is passed to both add and remove on the message pump, so stop unregisters
	 * exactly the IDs that start registered.
	 */
	private static final MessageID[] m_myMessages = {
		MessageID.DM_CAPABILITY_ADDED_JS,
		MessageID.DM_CAPABILITY_LOST_JS,
		MessageID.DEVICE_SELECTION_CHANGED,
	};

	private ExecutorService m_threadPool = null;	
	private MRADevice m_currentDevice;	
		
	/**
	 * With resetWorkerPool true, shutdownNow interrupts the running request and drops queued ones
	 * before a fresh pool replaces it, so nothing queued for the old device runs afterwards; with
	 * false the queue survives and only the device reference changes.
	 */
	private void resetJSONServiceState(MRADevice device, boolean resetWorkerPool){
		if(resetWorkerPool)
		{
			if(m_threadPool != null){
				m_threadPool.shutdownNow();//cancel all outstanding requests on this pool
				m_threadPool = null;
			}
			
			m_threadPool = Executors.newFixedThreadPool(MAX_CONCURRENT_REQUESTS);
		}
		m_currentDevice = device;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = true;
		MessageID messageType = MessageID.getID(msg.what);
		// The cast runs before the switch for every message, so each registered ID must carry an
		// MRADevice or null in obj.
		MRADevice device = ((MRADevice)msg.obj);

		switch (messageType) {
			/* 
			 * The selected device gained Json (virtual remote) capability: keep the worker pool and
			 * only update the current device so that its latest IP address is used.
			 */
			case DM_CAPABILITY_ADDED_JS:
				if((device != null) && device.isSelectedDevice()){
					if(device.hasCapability(ServiceCapability.VIRTUAL_REMOTE)){
						TLog.i(LOG, "device has JS capability");
						resetJSONServiceState(device, false);//Don't reset worker pool, just reset m_currentDevice to capture the latest IP address.
					}
				}
				break;

			// Any selection change rebuilds the pool, discarding requests meant for the previous
			// device; a device without virtual remote leaves the current device null while the
			// pool still accepts work.
			case DEVICE_SELECTION_CHANGED:
				if(device == null){
					TLog.i(LOG,"No device Selected");
					resetJSONServiceState(null, true);
				}
				else {
				     if (device.hasCapability(ServiceCapability.VIRTUAL_REMOTE)) {
				        TLog.i(LOG,"Selected device has JS capability");
					    resetJSONServiceState(device, true);
				     } else {
					    resetJSONServiceState(null, true);
				     } 
				}
				break;

		    /* 
		     *  If the selected device lost json capabilities, we reset m_currentDevice (selected device) and
		     *  create a new worker pool by shutting down the existing one, cancelling outstanding requests.
		     */
		case DM_CAPABILITY_LOST_JS:
			// Capability loss on a device that is not selected is ignored, so its requests keep
			// running.
			if((device != null) && device.isSelectedDevice()){
				TLog.i(LOG,"JS capability lost for selected device");
				resetJSONServiceState(null, true);
			}
			break;
		
			default:
				TLog.i(LOG, "Unhandled case in handleMessage");
				handled = false;
				break;
		   }
		return handled;
	}
	
	/**
	 * Returns null when no device is selected or the selected device lacks virtual remote
	 * capability.
	 */
	public String getSelectedDeviceIPAddress(){
		return (m_currentDevice!=null?m_currentDevice.getIpAddress():null);
	}
	
	/**
	 * Returns null before start or after stop, so callers must check; while started, requests are
	 * accepted even with no device selected.
	 */
	public Future<?> addToRequestQueue(JsonBaseCodec req) {
		return (m_threadPool != null)?m_threadPool.submit(req):null;
	}
		
	@Override
	public boolean isRunning() {
		// handleMessage always leaves a pool in place, so only stop makes this false.
		return (m_threadPool != null);
	}
	
	@Override
	public void start() {
		// The guard keeps repeated start calls from registering the handler twice or replacing a
		// live pool.
		if (m_threadPool == null || m_threadPool.isShutdown())
		{
			m_threadPool = Executors.newFixedThreadPool(MAX_CONCURRENT_REQUESTS);
			MessagePumpEngine.addAppMessageHandler(m_messageHandler, m_myMessages);
		}
	}

	@Override
	public void stop() {
		// When the service was never started this does nothing, so the handler is only removed
		// once.
		if(m_threadPool != null  && !m_threadPool.isShutdown()) {
		    MessagePumpEngine.removeAppMessageHandler(m_messageHandler, m_myMessages);
			m_threadPool.shutdownNow();//cancel all outstanding requests on this pool,
			m_threadPool = null;
		}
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
	
	/**
	 * Supports only GET and POST, and any other type leaves the response untouched. Failures are
	 * logged and never thrown, and m_bIsSuccess is only ever set to true, so callers see failure
	 * through the fields this method left unset.
	 */
	public static void jsonHTTPExecute(JsonRequest request, JsonResponse response) {
		HttpURLConnection httpConn = null;
		URLConnection urlConn = null;
		int responseCode = 0;
		boolean bIsSuccess = false;
		
		InputStream inputStream = null; 
		DataOutputStream outputStream = null; 
		
		if(request.m_type == RequestType.GET) {
			try {
				URL url = new URL(request.m_URL);
				urlConn = url.openConnection();
				TLog.d(LOG, "GET URL:" + request.m_URL);
				httpConn = (HttpURLConnection) urlConn;
				// Both timeouts are 10 seconds; the read timeout applies to each blocking read, so
				// a stalled device can hold the single worker for longer than 10 seconds in total.
				httpConn.setInstanceFollowRedirects(true);
				httpConn.setRequestMethod("GET");
				httpConn.setConnectTimeout(10*1000);//Limit on the connection. Timeout is 10 seconds.
				httpConn.setReadTimeout(10*1000);//Limit on reading from inputStream. Timeout is 10 seconds.
				httpConn.connect();//Open Connection
				
				responseCode = httpConn.getResponseCode();

				response.m_httpCode = responseCode;
				// Any 2xx code counts as success, e.g. 204 sets m_bIsSuccess and reads a possibly
				// empty body.
				if((response.m_httpCode>=200) && (response.m_httpCode < 300))
				{ //HTTP Code 2XX Success
					bIsSuccess = true;
					response.m_bIsSuccess = bIsSuccess;
					inputStream = httpConn.getInputStream(); 
					int ch;
					StringBuffer sb = new StringBuffer();
					// The body is decoded as UTF-8 and appended one char at a time until read
					// returns -1 at end of stream.
					InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
					while((ch = reader.read()) != -1)
					{
						sb.append((char)ch);
					}
					response.m_responseStr = sb.toString();
					// This early return still runs the finally block, so the stream is closed and
					// the connection disconnected.
					if(request.m_bIsResponseRequired==false)
					{
                    	// If response handling is not required in this request, response.m_json is left untouched
						return;
					} else {
						try {
							// On a parse error m_json keeps whatever value the caller placed
							// there.
							response.m_json = new JSONObject(JsonService.getProperJSONString(response.m_responseStr));
						} catch (JSONException e) {
							TLog.w(LOG,"JSONException"+e.getMessage());
							//response.m_json is left untouched.
						}
					}				
				} else {
					/* Log the error code */
					TLog.w(LOG,"HTTP GET Response is "+response.m_httpCode);
				}
			}catch (MalformedURLException e) {
				TLog.w(LOG,"MalformedURLException"+e.getMessage());
			}catch (IOException e) {
				TLog.w(LOG,"IOException"+e.getMessage());
			} finally {
				if(inputStream!=null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						TLog.w(LOG,"IOException"+e.getMessage());
					}
				}	
				if(httpConn!=null) {
					httpConn.disconnect();
				}
			}
		} else if(request.m_type == RequestType.POST) {	
			// The request body is serialized once here and sent as UTF-8 bytes below.
			String reqStr = request.m_json.toString();					
			TLog.d(LOG,"URL:["+request.m_URL + "]"+"Request Data :"+ reqStr);
			try {	
			    URL url = new URL(request.m_URL);
				urlConn = url.openConnection();
				TLog.d(LOG,"POST URL:" + request.m_URL);
		        httpConn = (HttpURLConnection) urlConn;
				httpConn.setInstanceFollowRedirects(true);
				httpConn.setConnectTimeout(10*1000);//Limit on the connection. Timeout is 10 seconds.
		        httpConn.setReadTimeout(10*1000);//Limit on reading from inputStream. Timeout is 10 seconds.
		        httpConn.setDoInput(true);
		        // No request method is set on this path; enabling output makes HttpURLConnection
		        // switch its default GET to POST.
		        httpConn.setDoOutput(true);
		        httpConn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
		        httpConn.setRequestProperty("Accept", "application/json");
		        httpConn.connect();
				
				byte[] outputInBytes = reqStr.getBytes("UTF-8");					
		        outputStream = new DataOutputStream(httpConn.getOutputStream());
		        outputStream.write(outputInBytes);
		      
		        // Reading the response message makes the connection send the body and read the
		        // status line; a null result leaves m_httpCode and the success flag unset.
		        String httpRes = httpConn.getResponseMessage();
		        if(httpRes == null)  {
		        	TLog.w(LOG,"HTTP Response is NULL");
		        }
		        else 
		        {
		        	responseCode = httpConn.getResponseCode();
			  		response.m_httpCode = responseCode;				
			  		TLog.d(LOG,"HTTP POST Response is :" + response.m_httpCode);		  		
					if((response.m_httpCode>=200) && (response.m_httpCode < 300))
					{ //HTTP Code 2XX Success
						bIsSuccess = true;
						response.m_bIsSuccess = bIsSuccess;
						inputStream = httpConn.getInputStream(); 
						int ch;
						StringBuffer sb = new StringBuffer();
						InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
						while((ch = reader.read()) != -1)
						{
							sb.append((char)ch);
						}
						response.m_responseStr = sb.toString();
						if(request.m_bIsResponseRequired==false)
						{
	                    	// If response handling is not required in this request, response.m_json will be empty
							response.m_json = new JSONObject();
						} else {
							try {
								response.m_json = new JSONObject(JsonService.getProperJSONString(response.m_responseStr));
							} catch (JSONException e) {
								TLog.w(LOG,"JSONException"+e.getMessage());
								//response.m_json is left untouched.
							}
						}				
					} else {
						/* Log the error code */
						TLog.w(LOG,"HTTP GET Response is "+response.m_httpCode);
					}

		        }
			} catch (MalformedURLException e) {
				TLog.w(LOG,"MalformedURLException"+e.getMessage());
			} catch (SocketTimeoutException e) {
				TLog.w(LOG,"SocketTimeoutException"+e.getMessage());
			} catch (IOException e) {
				TLog.w(LOG,"IOException"+e.getMessage());
			} finally {
				if(inputStream!=null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						TLog.w(LOG, "IOException" + e.getMessage());
					}
				}
				if(outputStream!=null) {
					try {
						outputStream.flush();
						outputStream.close();
					} catch (IOException e) {
						TLog.w(LOG, "IOException" + e.getMessage());						
					}
				}
				if(httpConn!=null) {
					httpConn.disconnect(); 
				}
			}
		}
	}
	
	/**
	 * TV Context value enumeration
	 */
	public enum TVContext {
		NO_CONTEXT,
		UNKNOWN_CONTEXT,
		APP_HOME,
		WATCH_TV_PLAY,
		WATCH_TV_OPTIONS,
		WATCH_TV_SETTINGS,
		WATCH_TV_AUTOSHARE,
		WATCH_TV_NA,
		WATCH_SATELLITE_PLAY,
		WATCH_SATELLITE_OPTIONS,
		WATCH_SATELLITE_SETTINGS,
		WATCH_SATELLITE_NA,
		WATCH_EXT_PLAY,
		WATCH_EXT_OPTIONS,
		WATCH_EXT_NA,
		ZAPPER,
		EPG,
		NET_TV_PLAY,
		NET_TV_BROWSE,
		NET_TV_NA,
		SKYPE,
		BROWSE_USB_PLAY,
		BROWSE_USB_BROWSE,
		BROWSE_USB_NA,
		BROWSE_DLNA_PLAY,
		BROWSE_DLNA_BROWSE,
		BROWSE_DLNA_NA,
		TELETEXT,
		NA_NA,
		NA_EXPERIENCE_SETTINGS,
		NA_GREEN_ECO,
		NA_SETUP,
		NA_AV_SETTINGS,
		NA_SOURCE,
		NA_NETWORK_INSTALLATION;

		/**
		 * Maps a numeric index to the constant at that position, e.g. getID(2) gives APP_HOME;
		 * reordering constants changes that mapping, and an index outside 0 to 34 throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static TVContext getID(int idx) {
			return TVContext.values()[idx];
		}			
	}
	
	/**
	 * Example: for abc{"a":1}xyz the first brace is at 3 and the last at 9, so subSequence(3, 10)
	 * yields {"a":1}. With no brace, indexOf gives -1 and subSequence throws, which falls back to
	 * {}; the same happens when the last closing brace comes before the first opening one.
	 */
	public static String getProperJSONString(String unProperJsonString){
		//If the response has extra text around the JSON body, keep only the part
		//from the first "{" to the last "}" so it can be parsed as a JSON object.
		
		String jsonString = unProperJsonString.toString();
		
		// Text that already starts with a brace is returned as is, even if trailing text follows
		// the closing brace.
		if(!jsonString.startsWith("{")){
			try {
				int jsonStartIndex = jsonString.indexOf("{");
				int jsonEndIndex = jsonString.lastIndexOf("}");
				jsonString = jsonString.subSequence(jsonStartIndex, jsonEndIndex+1).toString();
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
				jsonString = "{}"; //empty JSON.
			}
		}
		return jsonString;
	}    
}
