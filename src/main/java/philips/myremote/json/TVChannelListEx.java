/*
 * Fetches the extended channel lists with a GET on /1/channellistsEx and turns each keyed entry
 * into a ChannelListEx. getAsync sets up and queues the request. The worker thread then calls
 * sendResponse, which reports either the built list or error -1 through the callback.
 */
package philips.myremote.json;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import philips.myremote.services.MRADevice;
import philips.myremote.utils.TLog;

public class TVChannelListEx extends JsonBaseCodec	{
		
	private static final String LOG=TVChannelListEx.class.getSimpleName();
	
	public interface TVChannelListExCallback {
		public void onChannelListExReceived(ArrayList<ChannelListEx> channelExList);
		public void onChannelListExError(int errorCode);
	}
	
	private final TVChannelListExCallback m_cb;

	public TVChannelListEx (MRADevice dev, TVChannelListExCallback cb)	{
		super(dev);
		m_cb=cb;
		
	}
	
	public void getAsync(){

		// Returning here keeps a request from being queued with no callback to receive its result.
		if (m_cb==null)	{
			TLog.w(LOG, "Callback provided is null");
			return;
		};

		m_request.m_type=RequestType.GET;
		m_URLPath = "/1/channellistsEx";
		m_request.m_bIsResponseRequired=true;	
		m_request.m_json=null;	
		this.addToRequestQueue();

	}
	
	protected void sendResponse(){
		
		if (m_response.m_bIsSuccess==false || m_response.m_json==null)	{
			m_cb.onChannelListExError(-1);
			return;
		}

		ArrayList<ChannelListEx> list = new ArrayList <ChannelListEx> ();
		Iterator<?> keyIterator = m_response.m_json.keys();

		while (keyIterator.hasNext()) {
			// All three fields are required: an entry missing name, source or NetTVid throws, is
			// logged and skipped, and the remaining entries are still returned.
			try {
				String fingerPrint=keyIterator.next().toString();
				JSONObject channelObj = m_response.m_json.getJSONObject(fingerPrint);					
				String name = channelObj.getString("name");
				String source = channelObj.getString("source");
				String nettvid = channelObj.getString("NetTVid");

				TLog.d(LOG," Name :"+name+" Net TV id:"+nettvid+" FingerPrint :"+fingerPrint);
				list.add(new ChannelListEx(fingerPrint,name,source,nettvid));
			} catch (JSONException e) {
				TLog.w(LOG,"Exception while Iterating through channel id list");
				e.printStackTrace();
			}
		}

		m_cb.onChannelListExReceived(list); 
		
	}
	

}
