/*
 * Fetches one named channel list with a GET on /1/channellists/<name> and returns its entries as
 * strings. getAsync builds and queues the request, and sendResponse on the worker thread reports
 * either the list or error -1.
 */
package philips.myremote.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import philips.myremote.services.MRADevice;
import philips.myremote.utils.TLog;

public class TVFavoriteList extends JsonBaseCodec {
	
	private static final String LOG=TVFavoriteList.class.getSimpleName();
	
	public interface TVFavoriteListCallback {
		public void onTVFavoriteListReceived(List<String> favList);
		public void onTVFavoriteListError(int errorCode);
	}
	
	private final TVFavoriteListCallback m_cb;

	public TVFavoriteList (MRADevice dev, TVFavoriteListCallback cb)	{
		
		super(dev);
		m_cb=cb;
		
	}
		
	public void getAsync(String favoriteList){

		if (m_cb==null) {
			TLog.w(LOG, "Callback provided is null");
			return;
		};

		m_request.m_type=RequestType.GET;
		// favoriteList is added to the path unchanged, so it must already be a valid path segment.
		m_URLPath ="/1/channellists/"+favoriteList;
		m_request.m_bIsResponseRequired=true;		
		m_request.m_json=null;	
		this.addToRequestQueue();

	}
		
	protected void sendResponse() {
		
		TLog.i(LOG, " Sending Response");

		// Both the success flag and a non-null m_json are required here, even though the list
		// itself is read from the raw text below.
		if (m_response.m_bIsSuccess==false || m_response.m_json==null) {
			m_cb.onTVFavoriteListError(-1);
			return;
		}

		TLog.d(LOG, "Response Received "+m_response.m_responseStr.toString());
		
		List<String> tvList = new ArrayList<String>();
		
		// Parses the raw text as a JSON array, not m_json. Values are kept as they are.
		// Example: ["1", "2"] gives 1 and 2, while [] gives an empty list.
		try {
			JSONArray list=new JSONArray(m_response.m_responseStr.toString());
			
			for (int i=0; i<list.length(); i++) {
				tvList.add(list.optString(i));
			}
		} catch (JSONException e) {
			m_cb.onTVFavoriteListError(-1);
			return;
		}
		
		m_cb.onTVFavoriteListReceived(tvList);
		
	}
	

}
