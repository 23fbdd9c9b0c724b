/*
 * Fetches one channel list from the TV with a GET on "/1/channellistsEx/<id>" and passes the
 * parsed entries to the callback given to the constructor. Each top-level key in the reply JSON is
 * taken as a channel fingerprint. Its value is an object that holds a "preset" and, for the list
 * form, a "name". The map callback receives preset-to-fingerprint pairs and the list callback
 * receives ChannelFingerPrint records. getAsync fills the request fields inherited from
 * JsonBaseCodec and queues the request, and the sendResponse override reads m_response to report
 * the result.
 */
package philips.myremote.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import philips.myremote.services.MRADevice;
import philips.myremote.utils.TLog;

/**
 TV channel list ex Get Request.
 Gets the favorite list of TV.
 */
public class TVFavoriteListEx extends JsonBaseCodec
{
    private static final String LOG = TVFavoriteListEx.class.getSimpleName();

    public interface TVFavoriteListExCallback
    {
        /**
         * Callback that returns the favorite list map.
         * "preset"->"Fid"
         * @param fidMap
         */
        void onTVFavoriteListExReceived(HashMap<String, String> fidMap);
        void onTVFavoriteListExError(int errorCode);
    }

    public interface onTVChannelListUpdateCallBack
    {
        void onTVFavoriteListExReceived(ArrayList<ChannelFingerPrint> channelList);
        void onTVFavoriteListExError(int errorCode);
    }

    /**
     * Each constructor sets exactly one of these two fields and leaves the other null, so
     * sendResponse follows only one delivery path per instance.
     */
    private final TVFavoriteListExCallback m_mapCb;
    private final onTVChannelListUpdateCallBack m_listCb;

    public TVFavoriteListEx(
            MRADevice dev,
            onTVChannelListUpdateCallBack cb)
    {
        super(dev);
        m_mapCb = null;
        m_listCb = cb;
    }

    public TVFavoriteListEx(
            MRADevice dev,
            TVFavoriteListExCallback cb)
    {
        super(dev);
        m_listCb = null;
        m_mapCb = cb;
    }


    /**
     * The argument is appended to the path as it is, so passing null produces the path
     * "/1/channellistsEx/null".
     */
    public void getAsync(String favoriteList)
    {
        // This check only fails when a constructor was given a null callback; in that case nothing
        // is queued.
        if(m_listCb==null && m_mapCb == null)
        {
            TLog.w(LOG, "Callback provided is null");
            return;
        }
        m_request.m_type = RequestType.GET;
        m_URLPath = "/1/channellistsEx/" + favoriteList;
        m_request.m_bIsResponseRequired = true;
        m_request.m_json = null;
        addToRequestQueue();
    }

    @Override
    protected void sendResponse()
    {
        TLog.i(LOG, " Sending Response");
        // A failed request and a successful reply with no body are both reported as error code -1
        // to whichever callback is set.
        if(!m_response.m_bIsSuccess
                || m_response.m_json == null)
        {
            if(m_listCb != null)
            {
                m_listCb.onTVFavoriteListExError(-1);
            }
            else if(m_mapCb != null)
            {
                m_mapCb.onTVFavoriteListExError(-1);
            }
            return;
        }
        String preset;
        String fingerprint;
        if(m_mapCb != null)
        {
            final HashMap<String, String> channelExMap = new HashMap<String, String>();
            Iterator<?> iterator = m_response.m_json.keys();
            while (iterator.hasNext())
            {
                try
                {
                    fingerprint = iterator.next().toString();
                    preset = m_response.m_json.getJSONObject(fingerprint).getString("preset");
                    // The map is keyed by preset, so if two fingerprints share a preset, only the
                    // one iterated later is kept.
                    channelExMap.put(preset, fingerprint);
                    TLog.d(LOG, "preset :" + preset + "Fingerprint :" + fingerprint);
                } catch (JSONException e)
                {
                    TLog.w(LOG, "Exception while Iterating through TVFavoriteListEx");
                    e.printStackTrace();
                }
            }
            m_mapCb.onTVFavoriteListExReceived(channelExMap);
        }
        else if(m_listCb != null)
        {
            // Unlike the map form, this list keeps entries that share a preset.
            ArrayList<ChannelFingerPrint> channelList = new ArrayList<ChannelFingerPrint>();
            Iterator<?> iterator = m_response.m_json.keys();
            while (iterator.hasNext())
            {
                try
                {
                    fingerprint = iterator.next().toString();
                    JSONObject j_obj = m_response.m_json.getJSONObject(fingerprint);
                    preset = j_obj.getString("preset");
                    // An entry that has a preset but no "name" throws here, so it is left out of
                    // the list entirely.
                    String channelName = j_obj.getString("name");
                    ChannelFingerPrint fingerPrintItem = new ChannelFingerPrint(preset, fingerprint, channelName);
                    channelList.add(fingerPrintItem);
                    TLog.d(LOG, "preset :" + preset + "Fingerprint :" + fingerprint);
                } catch (JSONException e)
                {
                    TLog.w(LOG, "Exception while Iterating through TVFavoriteListEx");
                    e.printStackTrace();
                }
            }
            m_listCb.onTVFavoriteListExReceived(channelList);
        }
    }

    /**
     * This is a non-static inner class, so each instance is created through a TVFavoriteListEx
     * instance, as sendResponse does.
     */
    public class ChannelFingerPrint
    {
        public final String preset;
        public final String fingerPrint;
        public final String channelName;

        public ChannelFingerPrint(String preset, String fingerPrint, String channelName)
        {
            this.preset = preset;
            this.fingerPrint = fingerPrint;
            this.channelName = channelName;
        }
    }
}
