/*
 * Reads the TV software version with a GET on "/1/system/softwareversion". It reports the
 * "softwareversion" string, or error code -1, to the callback.
 */
package philips.myremote.json;

import org.json.JSONException;

import philips.myremote.services.MRADevice;
import philips.myremote.utils.TLog;

public class TVSoftwareVersion extends JsonBaseCodec
{
    private static final String LOG = TVSoftwareVersion.class.getSimpleName();

    public interface TVSoftwareVersionCallback
    {
        void onTVSoftwareVersionReceived(String version);
        void onError(int errCode);
    }

    private final TVSoftwareVersionCallback m_cb;

    public TVSoftwareVersion(MRADevice dev, TVSoftwareVersionCallback cb)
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
        m_URLPath = "/1/system/softwareversion";
        m_request.m_bIsResponseRequired = true;
        m_request.m_json = null;
        addToRequestQueue();
    }

    @Override
    protected void sendResponse()
    {
        TLog.i(LOG, "TV Software version for received " + m_device.toString());

        // With a null callback the reply is ignored; getAsync normally prevents this case.
        if(m_cb != null)
        {
            if(!m_response.m_bIsSuccess)
            {
                m_cb.onError(-1);
            }
            else
            {
                // The value stays null when a successful reply carries no JSON body.
                String version = null;
                try
                {
                    if(m_response.m_json != null)
                    {
                        version = m_response.m_json.getString("softwareversion");
                    }
                }
                catch (JSONException e)
                {
                    TLog.w(LOG, "JSONException:" + e.getMessage());
                    m_cb.onError(-1);
                    return;
                }
                // Reached on every successful reply that did not fail parsing above, with version
                // possibly null.
                m_cb.onTVSoftwareVersionReceived(version);
            }
        }
    }
}
