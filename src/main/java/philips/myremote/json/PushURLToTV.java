/*
 * Sends a URL to the TV's browser activity in two asynchronous steps: push sets up a POST to
 * /1/activities/browser and then fetches the TV timestamp, and onTimestanpReceived builds the
 * signed body and queues the request. When the queued request finishes, sendResponse reports
 * success or error through the callback. The request fields set in push must already be in place
 * when the timestamp arrives, because the timestamp callback only adds the body.
 */
package philips.myremote.json;

import org.json.JSONException;
import org.json.JSONObject;

import philips.myremote.services.MRADevice;
import philips.myremote.utils.TLog;
import philips.myremote.utils.Utils;

public class PushURLToTV extends JsonBaseCodec implements TVTimestamp.TVTimestampCallback {
	
	private static final String LOG=PushURLToTV.class.getSimpleName();
	
	public interface PushURLToTVCallback {
		public void onPushURLToTVCompleted();
		public void onPushURLError();
	}
	
	private final PushURLToTVCallback m_cb;
	private final String m_pushURL;
	
	public PushURLToTV (MRADevice dev, PushURLToTVCallback cb, String pushURL)	{
		super(dev);
		m_cb=cb;
		m_pushURL=pushURL;		
	}
	
	
	@Override
	protected void sendResponse() 
	{
		if (m_cb!=null)
			if (m_response.m_bIsSuccess) 
				m_cb.onPushURLToTVCompleted();
			else
				m_cb.onPushURLError();
		
		return;
	}


	// Does not wait for thread to complete. Use callback to get notified
	public void push()	{
		
		if (m_pushURL==null) {
			TLog.w(LOG, "Push URL provided is null");
			return;
		};

		m_request.m_type=RequestType.POST;
		m_request.m_bIsResponseRequired=false;
		m_URLPath = "/1/activities/browser";

		// The timestamp request runs on its own, with this object as its callback, so the push
		// continues in onTimestanpReceived.
		TVTimestamp ts = new TVTimestamp(m_device,this);
		ts.getAsync();
		
	}


	// TV timestamp received
	// Now we can go for the request
	@Override
	public void onTimestanpReceived(int timestamp) {
		
		// Callback for timestamp
		if (timestamp > 0) {
			m_request.m_json = new JSONObject();
			try {
				TLog.d(LOG, "Timestamp received :" + timestamp);
				m_request.m_json.put("auth_timestamp", ""+timestamp);
				m_request.m_json.put("auth_appId", "1");
				// The signature is computed from the same timestamp string and URL that go into
				// the body, so all three stay consistent.
				m_request.m_json.put("auth_signature", Utils.getHMACSHA1(""+timestamp, m_pushURL));
				m_request.m_json.put("url", m_pushURL);
				this.addToRequestQueue();
			} catch (JSONException e) {
				TLog.e(LOG,"posting failed");
				m_cb.onPushURLError();
			}
		} else {
			if (m_cb!=null) {
				m_cb.onPushURLError();
			};
		}
	}
}
