/*
 * Fetches the TV's Wake-on-WLAN state with a GET on /1/wifi and hands the callback a
 * WakeUpService.WOWLANDevice built from the reply, the device's identity and the time the answer
 * arrived. getAsync fills the request fields that the class inherits, then queues the request.
 * Later, sendResponse reads m_response and calls the callback once for that response. It passes
 * null when the request failed, the reply had no body or a field was missing.
 */
package philips.myremote.json;

import java.util.Date;

import org.json.JSONException;

import philips.myremote.services.MRADevice;
import philips.myremote.services.WakeUpService;
import philips.myremote.utils.TLog;

/**
 * Asks the TV for its Wake-on-WLAN state. The reply has the fields of the "Wifi" notification:
 * {"wake-on-lan":"Enabled"|"Disabled","mac":"..","type":".."}.
 */
public class TVWOWLANState extends JsonBaseCodec
{
    private static final String LOG = TVWOWLANState.class.getSimpleName();

    public interface TVWOWLANStateCallback
    {
        /**
         * Null when the TV gave no usable answer.
         */
        void onWOWLANStateReceived(WakeUpService.WOWLANDevice device);
    }

    private final TVWOWLANStateCallback m_cb;

    public TVWOWLANState(MRADevice dev, TVWOWLANStateCallback cb)
    {
        super(dev);
        m_cb = cb;
    }

    public void getAsync()
    {
        // Returning before the request is queued means a null callback sends nothing, so
        // sendResponse can call m_cb without a check.
        if(m_cb == null)
        {
            TLog.w(LOG, "Callback provided is null");
            return;
        }
        m_request.m_type = RequestType.GET;
        m_URLPath = "/1/wifi";
        m_request.m_bIsResponseRequired = true;
        // A GET carries no body.
        m_request.m_json = null;
        addToRequestQueue();
    }

    @Override
    protected void sendResponse()
    {
        WakeUpService.WOWLANDevice devInfo = null;

        if(m_response.m_bIsSuccess && m_response.m_json != null)
        {
            // getString throws when any of the three keys is absent, which leaves devInfo null;
            // the callback below still runs.
            try
            {
                // Only "Enabled" counts as wake capable, as in the notification.
                boolean isEnabled = m_response.m_json.getString("wake-on-lan").equals("Enabled");
                String mac = m_response.m_json.getString("mac");
                String type = m_response.m_json.getString("type");

                // The constructor takes type before mac, the reverse of their order in the reply;
                // the last argument is the current time in milliseconds since the epoch.
                devInfo = new WakeUpService.WOWLANDevice(isEnabled, type, mac, m_device.getJSId(),
                        m_device.getDMSId(), m_device.getFriendlyName(), new Date().getTime());
            }
            catch (JSONException e)
            {
                TLog.w(LOG, "JSONException:" + e.getMessage());
            }
        }
        else
        {
            TLog.w(LOG, "No WOWLAN state from " + m_device.getFriendlyName());
        }

        // Reached on every path: success, JSON error and failed request.
        m_cb.onWOWLANStateReceived(devInfo);
    }
}
