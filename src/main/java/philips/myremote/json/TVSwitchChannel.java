/*
 * Switches the TV to a channel number by resolving it to a channel fingerprint and POSTing {"id":
 * fingerprint} to "/1/channels/current". The cached EPGService TV or satellite map is tried first,
 * only when no favourite id is given. Otherwise lookups are chained, with this object as each
 * callback. On models accepted by Utils.isTadSupportingModel the chain is TVChannelListEx, then
 * TVFavoriteListEx. On other models it is TVChannelList, then TVChannelId, then TVFavoriteList.
 * Both chains cache the resulting map on EPGService and end in switchToChannel, and each error
 * callback reports onSwitchChannelError.
 */
package philips.myremote.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import philips.myremote.services.EPGService;
import philips.myremote.services.MRADevice;
import philips.myremote.services.ServiceCapability;
import philips.myremote.tad.ChannelItem;
import philips.myremote.utils.TLog;
import philips.myremote.utils.Utils;

public class TVSwitchChannel extends
        JsonBaseCodec implements
        TVChannelList.TVChannelListCallback,
        TVFavoriteList.TVFavoriteListCallback,
        TVChannelListEx.TVChannelListExCallback,
        TVFavoriteListEx.TVFavoriteListExCallback,
        TVChannelId.TVChannelIdCallback
{
    private static final String LOG = TVSwitchChannel.class.getSimpleName();

    /**
     * Only the channel code "S" (any case) selects WATCH_SAT; every other code selects WATCH_TV.
     */
    private enum ChannelType
    {
        WATCH_TV,
        WATCH_SAT
    }

    public interface TVSwitchChannelCallback
    {
        void onSwitchChannelSuccess(String newFingerprint);
        void onSwitchChannelError();
    }

    /**
     * Index 0 is matched against list names for TV and index 1 for satellite, both
     * case-insensitively, in onChannelListExReceived.
     */
    private final String[] PRE_STRINGS = {"All TV channels", "All satellite channels"};

    private final TVSwitchChannelCallback m_cb;
    private final String m_channelNumber;
    private final ChannelType m_channelType;
    /**
     * Starts empty and is replaced wholesale by the map from TVChannelList. Its values are
     * compared with favourite ids and its keys become the keys that are looked up by channel
     * number.
     */
    private Map<String, String> m_commonMap = new HashMap<String, String>();
    /**
     * Not final because onChannelListExReceived clears it when no channel list matches the
     * favourite id.
     */
    private String m_favId;
    /**
     * Filled by the cache lookup or by a list callback. switchToChannel then posts it, and the
     * success callback reports it.
     */
    private String m_fingerprint;

    public TVSwitchChannel(
            MRADevice dev,
            TVSwitchChannelCallback cb,
            String favid,
            String channel,
            String number)
    {
        super(dev);
        this.m_cb = cb;
        this.m_favId = favid;
        this.m_channelType = getChannelType(channel);
        this.m_channelNumber = number;
    }

    private ChannelType getChannelType(String channel)
    {
        // channel must be non-null, or this call throws inside the constructor.
        return channel.equalsIgnoreCase("S") ? ChannelType.WATCH_SAT : ChannelType.WATCH_TV;
    }

    @Override
    protected void sendResponse()
    {
        if(m_cb == null)
        {
            return;
        }
        if(m_response.m_bIsSuccess)
        {
            // On success the callback receives the fingerprint that was posted.
            m_cb.onSwitchChannelSuccess(m_fingerprint);
        }
        else
        {
            m_cb.onSwitchChannelError();
        }
    }

    public void switchChannel()
    {
        // Request type, response flag and path are set here, before any asynchronous lookup.
        // switchToChannel later fills only the JSON body and queues the request.
        m_request.m_type = RequestType.POST;
        m_request.m_bIsResponseRequired = false;
        m_URLPath = "/1/channels/current";

        EPGService service = (EPGService) m_device.getService(ServiceCapability.EPG_CONTROLLER);
        // A favourite id bypasses the cache, so m_fingerprint stays null and one of the lookup
        // chains below runs.
        if (service != null && m_favId == null)
        {
            if (m_channelType == ChannelType.WATCH_TV && service.getTVMap() != null)
            {
                m_fingerprint = service.getTVMap().get(m_channelNumber);
            } else if (m_channelType == ChannelType.WATCH_SAT && service.getSatMap() != null)
            {
                m_fingerprint = service.getSatMap().get(m_channelNumber);
            }
        }

        if(m_fingerprint != null)
        {
            switchToChannel();
        }
        else
        {
            if(Utils.isTadSupportingModel(m_device.getJSModelName()))
            {
                TLog.d(LOG, "Calling Switch ChannelEx");
                switchChannelEx();
            }
            else
            {
                new TVChannelList(m_device, this).getAsync(null);
            }
        }
    }

    private void switchChannelEx()
    {
        TLog.d(LOG, "Calling TV Channel list Ex");
        new TVChannelListEx(m_device, this).getAsync();
    }

    @Override
    public void onTVFavoriteListReceived(List<String> fidList)
    {
        // Keeps the entries of m_commonMap whose value appears in fidList. For example,
        // m_commonMap {"1":"a","2":"b"} with fidList ["b"] gives {"2":"b"}. Each id scans the
        // whole of m_commonMap.
        Map<String, String> map = new HashMap<String, String>();
        TLog.i(LOG, "TV Favourite List Received");
        String value;

        for(Iterator<String> iterator= fidList.iterator(); iterator.hasNext();)
        {
            value = iterator.next();
            for(Map.Entry<String, String> entry : m_commonMap.entrySet())
            {
                if (entry.getValue().equals(value))
                {
                    String key = entry.getKey();
                    map.put(key, value);
                    TLog.d(LOG, "key:Value" + key + ":" + value);
                }
            }
        }
        EPGService service = (EPGService) m_device.getService(ServiceCapability.EPG_CONTROLLER);
        // The EPGService cache is written only when a callback is present.
        if(m_cb != null)
        {
            if (m_channelType == ChannelType.WATCH_TV && service != null)
            {
                service.setTVMap(map);
            }
            else if (m_channelType == ChannelType.WATCH_SAT && service != null)
            {
                service.setSatMap(map);
            }
        }
        // A channel number absent from the filtered map leaves m_fingerprint null, which
        // switchToChannel reports as an error.
        m_fingerprint = map.get(m_channelNumber);
        TLog.d(LOG, "FingerPrint :" + m_fingerprint);
        switchToChannel();
    }

    @Override
    public void onChannelListReceived(
            HashMap<String, String> channelMap,
            ChannelItem.ItemType type)
    {
        TLog.i(LOG, "Channel List Received");
        // The map is stored for onTVFavoriteListReceived, which runs after the TVChannelId and
        // TVFavoriteList lookups that start here.
        m_commonMap = channelMap;
        new TVChannelId(m_device, this).getAsync();
    }

    @Override
    public void onTVFavoriteListError(int errorCode)
    {
        TLog.d(LOG, "onTVFavoriteListError");
        m_cb.onSwitchChannelError();
    }

    @Override
    public void onChannelListExReceived(ArrayList<ChannelListEx> channelListExList)
    {
        ChannelListEx item = null;
        String all_tv_map_id = null;
        String all_sat_map_id = null;
        String fav_map_id = null;
        TLog.d(LOG, "onChannelListExReceived");
        // The loop has no break, so when several items match the same test, the last one wins.
        for (int i = 0; i < channelListExList.size(); i++)
        {
            item = channelListExList.get(i);
            if(item.m_name.equalsIgnoreCase(PRE_STRINGS[0]))
                all_tv_map_id = item.m_fingerprint;

            if(item.m_name.equalsIgnoreCase(PRE_STRINGS[1]))
                all_sat_map_id = item.m_fingerprint;

            if(m_favId !=null
                    && item.m_netTVid.equalsIgnoreCase(m_favId))
            {
                    TLog.d(LOG, " Net TV Id matched :" + item.m_netTVid);
                    fav_map_id = item.m_fingerprint;
            }
        }
        // A favourite id that matches no list is cleared, so the choice below falls back to the
        // all-TV or all-satellite list.
        if(m_favId!=null&&fav_map_id == null)
        {
            TLog.d(LOG, "fav id did not match ");
            m_favId = null;
        }
        // This can remain null if no list name matched; it is still passed to TVFavoriteListEx.
        String channel_map_id = null;
        if(m_favId !=null)
        {
            channel_map_id = fav_map_id;
        }
        else if (m_channelType == ChannelType.WATCH_TV )
        {
            channel_map_id = all_tv_map_id;
        }
        else if (m_channelType == ChannelType.WATCH_SAT)
        {
            channel_map_id = all_sat_map_id;
        }
        TLog.d(LOG, " Fingerprint Found :" + channel_map_id);

        new TVFavoriteListEx(m_device, this).getAsync(channel_map_id);
    }

    @Override
    public void onTVFavoriteListExReceived(HashMap<String, String> fidMap)
    {
        TLog.d(LOG, "onTVFavoriteListExReceived");
        EPGService service = (EPGService) m_device.getService(ServiceCapability.EPG_CONTROLLER);
        // fidMap is keyed by preset, so the channel number is matched against presets. For
        // example, number "5" finds the fingerprint whose entry has preset "5".
        m_fingerprint = fidMap.get(m_channelNumber);
        if(m_cb != null)
        {
            // The whole returned map is cached, even when it came from a favourite list rather
            // than an all-channels list.
            if (m_channelType == ChannelType.WATCH_TV && service != null)
            {
                service.setTVMap(fidMap);
            } else if (m_channelType == ChannelType.WATCH_SAT && service != null)
            {
                service.setSatMap(fidMap);
            }
        }
        switchToChannel();
    }

    @Override
    public void onTVFavoriteListExError(int errorCode)
    {
        TLog.e(LOG, "onTVFavoriteListExError");
        m_cb.onSwitchChannelError();
    }

    @Override
    public void onChannelListExError(int errorCode)
    {
        TLog.e(LOG, "onChannelListExError");
        m_cb.onSwitchChannelError();
    }

    private void switchToChannel()
    {
        TLog.d(LOG, "key: Value " + m_channelNumber + ": " + m_fingerprint);
        // A missing fingerprint is reported as an error without sending any request.
        if(m_fingerprint == null)
        {
            TLog.e(LOG, "fingerprint null error");
            m_cb.onSwitchChannelError();
        }
        else
        {
            try
            {
                m_request.m_json = new JSONObject();
                m_request.m_json.put("id", m_fingerprint);
                addToRequestQueue();
            }
            catch (JSONException e)
            {
                TLog.e(LOG, "posting failed");
                m_cb.onSwitchChannelError();
            }
        }
    }

    @Override
    public void onTVChannelIdReceived(List<TVChannelId.ChannelList> channelLists)
    {
        TLog.i(LOG, "Channel ID Received");
        String channel_fav_id= null;
        // Picks the first list whose source contains "tv" and whose name contains "all", both
        // compared in lower case. For example, source "TV" with name "All channels" matches.
        if(m_channelType == ChannelType.WATCH_TV)
        {
            for (TVChannelId.ChannelList cl: channelLists)
            {
                if((cl.m_source.toLowerCase().contains("tv")) && (cl.m_name.toLowerCase().contains("all")))
                {
                    channel_fav_id = cl.m_fingerprint;
                    break;
                }
            }
        }
        else if(m_channelType == ChannelType.WATCH_SAT)
        {
            for (TVChannelId.ChannelList cl: channelLists)
            {
                if((cl.m_source.toLowerCase().contains("satellite")) && (cl.m_name.toLowerCase().contains("all")))
                {
                    channel_fav_id = cl.m_fingerprint;
                    break;
                }
            }
        }
        else
        {
            TLog.d(LOG, "Invalid Channel Type");
            m_cb.onSwitchChannelError();
        }

        // If no list matched, there is nothing to fetch, so the switch fails here.
        if(channel_fav_id != null)
        {
            new TVFavoriteList(m_device, this).getAsync( channel_fav_id );
        }
        else
        {
            TLog.d(LOG, "No Finger Print Found");
            m_cb.onSwitchChannelError();
        }
    }

    @Override
    public void onTVChannelIdError(int errorCode)
    {
        TLog.e(LOG, "onTVChannelIdError");
        m_cb.onSwitchChannelError();
    }
}
