/*
 * Sends a text string to the TV text entry by POSTing {"currentstring": text} to
 * "/1/input/textentry". It reports success, or error -1, to the callback if one was given.
 */
package philips.myremote.json;

import org.json.JSONException;
import org.json.JSONObject;

import philips.myremote.services.MRADevice;
import philips.myremote.utils.TLog;

/**
 * Text entry for a TV Device.
 */
public class TVTextEntry extends JsonBaseCodec
{
    private static final String LOG = TVTextEntry.class.getSimpleName();

    public interface TVTextEntryCallback
    {
        void onSuccess();
        void onError(int errorCode);
    }

    private final TVTextEntryCallback m_cb;

    public TVTextEntry(MRADevice dev, TVTextEntryCallback cb)
    {
        super(dev);
        this.m_cb = cb;
    }

    /**
     * No callback check is made; the request is still queued, and sendResponse skips a null
     * callback.
     */
    public void setAsync(String text)
    {
        m_request.m_type = RequestType.POST;
        m_URLPath = "/1/input/textentry";
        m_request.m_bIsResponseRequired = false;
        m_request.m_json = new JSONObject();
        try
        {
            m_request.m_json.put("currentstring", text);
            addToRequestQueue();
        }
        catch (JSONException e)
        {
            TLog.e(LOG, "Sending text entry failed " + e.getMessage());
        }
    }

    @Override
    protected void sendResponse()
    {
        TLog.i(LOG, "Text entered sent for " + m_device.toString());
        if(m_cb != null)
        {
            // Only the request success flag decides the outcome, since no response body is
            // requested.
            if(!m_response.m_bIsSuccess)
            {
                m_cb.onError(-1);
            }
            else
            {
                m_cb.onSuccess();
            }
        }
    }
}
