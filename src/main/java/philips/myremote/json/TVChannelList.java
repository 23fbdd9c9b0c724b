/*
 * Fetches all channels with a GET on /1/channels and hands back a map from preset to channel id,
 * tagged with the item type given to getAsync. The type is held in a field from getAsync until
 * sendResponse runs on the worker thread, which passes it back in the callback.
 */
package philips.myremote.json;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;

import philips.myremote.services.MRADevice;
import philips.myremote.tad.ChannelItem.ItemType;
import philips.myremote.utils.TLog;

public class TVChannelList extends JsonBaseCodec	{
	
	private static final String LOG=TVChannelList.class.getSimpleName();
	
	public interface TVChannelListCallback {
		public void onChannelListReceived(HashMap<String, String> map,ItemType type);
	}
	
	private final TVChannelListCallback m_cb;
	private ItemType m_listType;

	public TVChannelList (MRADevice dev, TVChannelListCallback cb)	{
		
		super(dev);
		m_cb=cb;
		
		
	}
	
	public void getAsync(ItemType itemType){

		if (m_cb==null) {
			TLog.w(LOG, "Callback provided is null");
			return;
		}


		m_listType=itemType;
		m_request.m_type=RequestType.GET;
		m_URLPath = "/1/channels";
		m_request.m_bIsResponseRequired=true;	
		m_request.m_json=null;
		
		this.addToRequestQueue();

	}

	protected void sendResponse() {
		
		// On failure or a missing body, no callback is called.
		if (m_response.m_bIsSuccess==false || m_response.m_json==null) {
			return; // Req fail
		}

		HashMap<String,String> channelMap = new HashMap<String,String>();
		Iterator<?> keyIterator = m_response.m_json.keys();

		while (keyIterator.hasNext())  {
			
			try	{
				String channelId =keyIterator.next().toString();
				String channelPreset = 
						m_response.m_json.getJSONObject(channelId).getString("preset");;

				// The map is keyed by preset, so when two channels share a preset only the one
				// iterated last is kept; {"7":{"preset":"3"}} maps 3 to 7.
				channelMap.put(channelPreset, channelId);
				TLog.i(LOG, "channelId is: "+channelId+" preset is: "+channelPreset);
			} catch (JSONException e) {
				TLog.w(LOG,"Exception while Iterating through channel id list");
				e.printStackTrace();
			}    
		}
		
		m_cb.onChannelListReceived(channelMap,m_listType); 

	}
}
