/*
 * Reads the TV menu language with a GET on "/1/system/menulanguage" and passes the "menulanguage"
 * string to the callback.
 */
package philips.myremote.json;

import org.json.JSONException;

import philips.myremote.services.MRADevice;
import philips.myremote.utils.TLog;

public class TVLanguage extends JsonBaseCodec
{
    private static final String LOG = TVLanguage.class.getSimpleName();

    public interface TVLanguageCallback
    {
        void onLanguageReceived(String language);
    }

    private final TVLanguageCallback m_cb;

    public TVLanguage(
            MRADevice dev,
            TVLanguageCallback cb)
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
        m_URLPath = "/1/system/menulanguage";
        m_request.m_bIsResponseRequired = true;
        m_request.m_json = null;
        addToRequestQueue();
    }

    @Override
    protected void sendResponse()
    {
        // The empty string stands for every failure: a failed request, an empty body, or a missing
        // or unreadable key. The callback cannot tell any of these apart from an empty value.
        String language = "";
        if(m_response.m_bIsSuccess
                && m_response.m_json != null)
        {
            try
            {
                language = m_response.m_json.getString("menulanguage");
            }
            catch (JSONException e)
            {
                //No need to do anything here
            }
        }
        // m_cb is non-null here because getAsync refuses to queue a request without a callback.
        m_cb.onLanguageReceived(language);
    }
}
