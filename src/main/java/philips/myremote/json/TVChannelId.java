/*
 * Fetches the TV's channel lists with a GET on /1/channellists and turns the reply into
 * ChannelList entries. getAsync sets up the request and queues it. The worker thread then calls
 * sendResponse, which reads each key of the reply object as a fingerprint and reports either the
 * list or an error through the callback.
 */
package philips.myremote.json;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import philips.myremote.services.MRADevice;
import philips.myremote.utils.TLog;

public class TVChannelId extends JsonBaseCodec	{
	
	private static final String LOG=TVChannelId.class.getSimpleName();
	
	public interface TVChannelIdCallback {
		public void onTVChannelIdReceived(List<ChannelList> channelList);
		public void onTVChannelIdError(int errorCode);
	}
	
	private final TVChannelIdCallback m_cb;
	
	public class  ChannelList {	
		
		public String m_fingerprint;
		public String m_name;	
	    public String m_source;
	    
	    public ChannelList(String fingerprint,String name,String source)
	    {
	    	m_fingerprint=fingerprint;
	    	m_name=name;
	    	m_source=source;
	    }
	}

	public TVChannelId (MRADevice dev, TVChannelIdCallback cb)	{
		
		super(dev);
		m_cb=cb;
		
	}
	
	public void getAsync(){

		// A null callback stops here, so this path never queues a request that sendResponse could
		// not report.
		if (m_cb==null) {
			TLog.w(LOG, "Callback provided is null");
			return;
		};

		m_request.m_type=RequestType.GET;
		m_URLPath = "/1/channellists";
		m_request.m_bIsResponseRequired=true;	
		m_request.m_json=null;
		
		this.addToRequestQueue();
		
	}
	
	protected void sendResponse(){
		
		TLog.i(LOG, "Sending Response");

		// A failed request or a missing JSON body reports error code -1, and no list is built.
		if (m_response.m_bIsSuccess==false || m_response.m_json==null) {
			m_cb.onTVChannelIdError(-1); 
			return;
		}

		
		ArrayList<ChannelList> list = new ArrayList <ChannelList> ();

		Iterator<?> keyIterator = m_response.m_json.keys();

		while (keyIterator.hasNext())  {
			// An entry without name or source throws and is only logged, so it is left out, and an
			// empty reply object yields an empty list; for example
			// {"a":{"name":"X","source":"tv"}} gives one entry with fingerprint a.
			try					{
				String fingerPrint=keyIterator.next().toString();
				JSONObject channelObj = m_response.m_json.getJSONObject(fingerPrint);					
				String name = channelObj.getString("name");
				String source = channelObj.getString("source");

				TLog.d(LOG, "Name:"+name+"Source :"+source+" FingerPrint:"+fingerPrint);
				list.add(new ChannelList(fingerPrint,name,source));
			} catch (JSONException e) {
				TLog.w(LOG,"Exception while Iterating through channel id list"+e.getMessage());
			}
		}
		m_cb.onTVChannelIdReceived(list); 

	}
}
