/*
 * Reads the TV timestamp with a GET on "/1/system/timestamp" and reports the "timestamp" value
 * parsed as an int. The value -1 stands for any failure.
 */
package philips.myremote.json;

import org.json.JSONException;

import philips.myremote.services.MRADevice;
import philips.myremote.utils.TLog;

public class TVTimestamp extends JsonBaseCodec
{
    private static final String LOG = TVTimestamp.class.getSimpleName();

    public interface TVTimestampCallback
    {
        void onTimestanpReceived(int timestamp);
    }

    private final TVTimestampCallback m_cb;

    public TVTimestamp(MRADevice dev, TVTimestampCallback cb)
    {
        super(dev);
        m_cb = cb;
    }

    public void getAsync()
    {
        if(m_cb == null)
        {
            TLog.w(LOG, "Callback provided is null");
            return;
        }
        m_request.m_type = RequestType.GET;
        m_URLPath = "/1/system/timestamp";
        m_request.m_bIsResponseRequired = true;
        m_request.m_json = null;
        addToRequestQueue();
    }

    @Override protected void sendResponse()
    {
        // -1 is kept for a failed request, an empty body, a missing key or an unparsable number. A
        // real value of -1 looks the same.
        int timestamp = -1;
        if(m_response.m_bIsSuccess && m_response.m_json != null)
        {
            try
            {
                // A missing key throws JSONException, which the outer catch absorbs.
                String timeStampStr = m_response.m_json.getString("timestamp");
                if(timeStampStr != null)
                {
                    try
                    {
                        // Integer.parseInt accepts only decimal text within the int range. For
                        // example, "123" parses, while "4294967296" or "12.5" throws and leaves
                        // -1.
                        timestamp = Integer.parseInt(timeStampStr);
                    }
                    catch (NumberFormatException nativeException)
                    {
                        // nothing to do
                    }
                }
            }
            catch (JSONException localException)
            {
                // nothing to do
            }
        }
        // Called exactly once per reply; getAsync guarantees m_cb is non-null.
        m_cb.onTimestanpReceived(timestamp);
    }
}
