/*
 * Reads or sets the TV power state on "/1/powerstate". setAsync POSTs {"powerstate": "On" or
 * "Standby"} and asks for no response body. getAsync GETs the current state. bIsSetCall records
 * which of the two was queued last, and sendResponse uses it to choose between calling onSuccess
 * and parsing the state. Because one flag is shared, it reflects only the most recently queued
 * call on this instance.
 */
package philips.myremote.json;

import org.json.JSONException;
import org.json.JSONObject;

import philips.myremote.services.MRADevice;
import philips.myremote.utils.TLog;

/**
 TV Power State Get or Set Request.
 */
public class TVPowerState extends JsonBaseCodec
{
    private static final String LOG = TVPowerState.class.getSimpleName();

    public interface TVPowerStateCallback
    {
        void onTVPowerStateReceived(boolean isOn);
        void onSuccess();
        void onError(int errorCode);
    }

    private final TVPowerStateCallback m_cb;
    /**
     * Both setAsync and getAsync assign this flag before they queue their request.
     */
    private boolean bIsSetCall;

    public TVPowerState(MRADevice dev, TVPowerStateCallback cb)
    {
        super(dev);
        m_cb = cb;
    }

    /**
     * Unlike getAsync, this method queues the request even when m_cb is null; sendResponse then
     * drops the reply.
     */
    public void setAsync(boolean bIsOn)
    {
        m_request.m_type = RequestType.POST;
        m_URLPath = "/1/powerstate";
        m_request.m_bIsResponseRequired = false;
        m_request.m_json = new JSONObject();
        try
        {
            m_request.m_json.put("powerstate", (bIsOn) ? "On" : "Standby");
            // The flag is set and the request queued only after the put succeeds. A failed put
            // leaves nothing queued, although m_request.m_json has already been replaced.
            bIsSetCall = true;
            addToRequestQueue();
        }
        catch (JSONException e)
        {
            TLog.e(LOG, "setAsync volume failed");
        }
    }

    public void getAsync()
    {
        if(m_cb == null)
        {
            TLog.w(LOG, "Callback provided is null");
            return;
        }
        m_request.m_type = RequestType.GET;
        m_URLPath = "/1/powerstate";
        m_request.m_bIsResponseRequired = true;
        m_request.m_json = null;
        bIsSetCall = false;
        addToRequestQueue();
    }

    @Override
    protected void sendResponse()
    {
        TLog.i(LOG, "Power state for " + m_device.toString());
        if(m_cb != null)
        {
            if(!m_response.m_bIsSuccess)
            {
                m_cb.onError(-1);
            }
            else if(bIsSetCall)
            {
                m_cb.onSuccess();
            }
            else
            {
                boolean bIsOn = false;
                try
                {
                    // Only the exact, case-sensitive value "On" counts as on. "Standby" or a
                    // missing body gives false, and a missing key throws into the error path
                    // below.
                    if(m_response.m_json != null
                            && "On".equals(m_response.m_json.getString("powerstate")))
                    {
                        bIsOn = true;
                    }
                    m_cb.onTVPowerStateReceived(bIsOn);
                }
                catch (JSONException e)
                {
                    TLog.w(LOG, "JSONException:" + e.getMessage());
                    m_cb.onError(-1);
                }
            }
        }
    }
}
