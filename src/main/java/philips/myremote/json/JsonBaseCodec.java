package philips.myremote.json;

import java.util.concurrent.Future;

import org.json.JSONObject;

import philips.myremote.MRApplication;
import philips.myremote.services.JsonService;
import philips.myremote.services.MRADevice;
import philips.myremote.utils.TLog;

/**
 * Base for one TV request. Subclasses set m_URLPath and m_request, queue this object as a
 * Runnable, then report through sendResponse on the worker thread.
 */
public abstract class JsonBaseCodec implements Runnable {
	
	private static final String LOG=JsonBaseCodec.class.getSimpleName();
	
	public class JsonResponse { 
		
		public boolean m_bIsSuccess=false;
		public int m_httpCode=-1;
		public JSONObject m_json;
		public String m_responseStr;
		
	}
	
	public class JsonRequest { 
		
		public RequestType m_type=RequestType.NONE;
		public JSONObject m_json;
		public String m_URL;
		public boolean m_bIsResponseRequired=true;
		
	}
	
	protected String m_URLPath;
	/**
	 * The same request and response objects are reused on every call made through one instance.
	 */
	protected final JsonRequest m_request = new JsonRequest();
	protected final JsonResponse m_response = new JsonResponse();
	protected final MRADevice m_device;
	
	public JsonBaseCodec (MRADevice dev)	{
		m_device =  dev;
	}
	
	public enum RequestType	{
		NONE,
		GET,
		POST
	}
	
	protected boolean addToRequestQueue()	{
		
		boolean bRet=false;
		
		// A null path or a NONE type is rejected before queuing, and false is returned.
		if (m_URLPath==null || m_request.m_type==RequestType.NONE || (m_request.m_type==RequestType.POST)&&(m_request==null))	{
			TLog.w(LOG, "Invalid parameter, Cannot add request to thread pool");
			return bRet;
		}
		
		JsonService js = MRApplication.getEngine().getServiceManager().getJsonService();
		Future<?> f = js.addToRequestQueue(this) ;
		
		// True only means a Future came back; the request's outcome arrives later through
		// sendResponse.
		if (f!=null)	{
			bRet=true;
		}
		
		return bRet;
	}
		
	// Runs in a different thread. Cannot update UI or main thread entities
	@Override
	public void run() {
		
		String ip = m_device.getIpAddress();
		if (ip != null) {				
			m_request.m_URL="http://"+ip+":1925"+m_URLPath;
			JsonService.jsonHTTPExecute(m_request, m_response);
		}else {
			TLog.w(LOG, "IP address is null for device");
			m_response.m_bIsSuccess=false;
			m_response.m_httpCode=-1;
			m_response.m_json=null;
			m_response.m_responseStr=null;
		}
		
		// sendResponse runs even when ip is null, so subclasses then see a cleared response with
		// m_bIsSuccess false.
		sendResponse();

	}
	
	// Runs in a different thread. Cannot update UI or main thread entities
	protected abstract void sendResponse();
	
}
