/*
 * Reads or sets the TV's current channel through /1/channels/current, using a GET in getAsync and
 * a POST of {"id": fingerprint} in setAsync. Both calls share one request and the bIsSetCall flag,
 * which sendResponse reads on the worker thread to decide how to handle the reply, so the flag
 * always reflects the most recent call.
 */
package philips.myremote.json;

import org.json.JSONException;
import org.json.JSONObject;

import philips.myremote.services.MRADevice;
import philips.myremote.utils.TLog;

public class TVCurrentChannel extends JsonBaseCodec {
	
	private static final String LOG=TVCurrentChannel.class.getSimpleName();
	
	public interface TVCurrentChannelCallback {
		public void onTVCurrentChannelSuccess(String fingerPrint);
		public void onTVCurrentChannelError(int errorCode);
	}
	
	private final TVCurrentChannelCallback m_cb;
	/**
	 * True after setAsync and false after getAsync; it picks the success path in sendResponse.
	 */
	private boolean bIsSetCall;
	private String m_fingerPrint=null;

	public TVCurrentChannel (MRADevice dev, TVCurrentChannelCallback cb)	{
		
		super(dev);
		m_cb=cb;

	}
	
	public void getAsync(){

		if (m_cb==null)	{
			TLog.w(LOG, "Callback provided is null");
			return;
		};

		m_request.m_type=RequestType.GET;
		m_URLPath ="/1/channels/current";
		m_request.m_bIsResponseRequired=true;		
		m_request.m_json=null;	
		bIsSetCall=false;
		
		this.addToRequestQueue();

	}
	
	public void setAsync(String fingerPrint){

		if (m_cb==null)	{
			TLog.w(LOG, "Callback provided is null");
			return;
		};
		
		m_request.m_type=RequestType.POST;
		m_URLPath = "/1/channels/current";
		m_request.m_bIsResponseRequired=false;
		m_request.m_json = new JSONObject();
		m_fingerPrint=fingerPrint;
		bIsSetCall=true;		
		try {			
			m_request.m_json.put("id", fingerPrint);		
			
		} catch (JSONException e) {
			// The request is still queued after this is logged, with whatever body was built.
			TLog.e(LOG, "setAsync CurrentChannel failed:"+e.getMessage());
		}
		
		this.addToRequestQueue();
	}


	@Override
	protected void sendResponse() {
		
		if (m_cb==null) return;
		
		if (m_response.m_bIsSuccess==false ){
			m_cb.onTVCurrentChannelError(-1);
		}else if (bIsSetCall==true) {
			// A set call reports back the fingerprint it sent, since it asks for no response body.
			m_cb.onTVCurrentChannelSuccess(m_fingerPrint);
		} else {
			if (m_response.m_json!=null){
				try {					
						// A missing id is reported as an error.
						m_fingerPrint = m_response.m_json.getString("id");
						TLog.i(LOG, "FingerPrint Received :"+m_fingerPrint);
				} catch (JSONException e) {
					TLog.e(LOG, "getAsync CurrentChannel failed:"+e.getMessage());
					m_cb.onTVCurrentChannelError(-1);
					return;
				} 
				m_cb.onTVCurrentChannelSuccess(m_fingerPrint);					
			}else{
				m_cb.onTVCurrentChannelError(-1);
			}
		}		
	}
	

}
