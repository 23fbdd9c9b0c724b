/*
 * Reads or sets the TV volume on "/1/audio/volume". setAsync POSTs the muted flag and current
 * level and asks for no response body. getAsync GETs the state, and sendResponse parses muted,
 * current, min and max from it. bIsSetCall records which call was queued last, and setCB can swap
 * the callback, so sendResponse uses whichever callback is set when it runs.
 */
package philips.myremote.json;

import org.json.JSONException;
import org.json.JSONObject;

import philips.myremote.services.MRADevice;
import philips.myremote.utils.TLog;

/**
 TV Volume Get or Set Request.
 */
public class TVVolume extends JsonBaseCodec
{
    private static final String LOG = TVVolume.class.getSimpleName();

    /**
     * true after setAsync and false after getAsync. It decides whether a reply is acknowledged or
     * parsed, and reflects only the latest call.
     */
    private boolean bIsSetCall;

    public interface TVVolumeCallback
    {
        void onTVVolumeReceived(boolean isMuted, int current, int min, int max);
        void onSuccess();
        void onError(int errorCode);
    }

    private TVVolumeCallback m_cb;

    public TVVolume(MRADevice dev, TVVolumeCallback cb)
    {
        super(dev);
        m_cb = cb;
    }

    /**
     * May be given null, in which case later replies are ignored.
     */
    public void setCB(TVVolumeCallback cb)
    {
        m_cb = cb;
    }

    /**
     * vol is sent as it is; it is not clamped to the min or max range that a get reports.
     */
    public void setAsync(boolean bIsMuted, int vol)
    {
        TLog.d(LOG, "TV volume sent is " + vol);
        m_request.m_type = RequestType.POST;
        m_URLPath = "/1/audio/volume";
        m_request.m_bIsResponseRequired = false;
        m_request.m_json = new JSONObject();
        try
        {
            m_request.m_json.put("muted", bIsMuted);
            m_request.m_json.put("current", vol);
            // The flag is set and the request queued only after both puts succeed.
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
        m_URLPath = "/1/audio/volume";
        m_request.m_bIsResponseRequired = true;
        m_request.m_json = null;
        bIsSetCall = false;
        addToRequestQueue();
    }

    @Override
    protected void sendResponse()
    {
        TLog.d(LOG, "TV volume sent");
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
                if(m_response.m_json != null)
                {
                    try
                    {
                        // All four keys are required. Any missing or mistyped key causes a single
                        // onError, with no partial values delivered.
                        boolean bIsMuted = m_response.m_json.getBoolean("muted");
                        int vol = m_response.m_json.getInt("current");
                        int min = m_response.m_json.getInt("min");
                        int max = m_response.m_json.getInt("max");
                        m_cb.onTVVolumeReceived(bIsMuted, vol, min, max);
                    }
                    catch (JSONException e)
                    {
                        TLog.w(LOG, "Error:" + e.getMessage());
                        m_cb.onError(-1);
                    }
                }
                else
                {
                    m_cb.onError(-1);
                }
            }
        }
    }
}
