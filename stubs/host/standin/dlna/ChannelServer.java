/*
 * Stand-in for the TV's channel server: the UPnP media server a TV offers for watching its
 * channels on the phone. It presents the TV's channel lists and its current channel as
 * ContentDirectory containers and items:
 *   "0"                  root, holding 0/TROOT
 *   "0/TROOT"            holding the three containers below
 *   "0/TROOT/TCurrent"   the channel the TV shows (one item)
 *   "0/TROOT/WatchTV"    the antenna/cable list, "0/TROOT/WatchSat" the satellite list
 * Each channel item carries its name, upnp:class (videoBroadcast, or audioBroadcast for radio),
 * upnp:channelNr, upnp:channelID "ccid_onid_tsid_sid" with its list type as type attribute, and
 * a res with the channel's stream URL on the TV. The containers carry childCount and
 * upnp:containerUpdateID; when a list or the current channel changes on the TV, the update id
 * goes up and the subscribers get ContainerUpdateIDs (the TV's state is looked at every 300 ms).
 *
 * The TV holds the channel state and gives it through Channels. It hosts this server as an
 * embedded device: attach(host, "http://tv:49153") and addEmbeddedDevice(deviceXml()).
 */
package standin.dlna;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import standin.upnp.ConnectionManager;
import standin.upnp.ContentDirectory;
import standin.upnp.Didl;
import standin.upnp.UpnpDevice;

public class ChannelServer extends UpnpDevice
{
    public static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaServer:1";
    public static final String WATCH_TV = "WatchTV";
    public static final String WATCH_SATELLITE = "WatchSatellite";
    private static final String STREAM_FORMAT = "http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_TS_SD_EU_ISO";

    /**
     * One channel as the TV knows it.
     */
    public static final class Channel
    {
        /** "WatchTV", "WatchSatellite", or for the current channel also "Analog" or "R" (a recording). */
        public final String listType;
        public final int preset;
        public final String name;
        public final String ccid;
        public final String onid;
        public final String tsid;
        public final String sid;
        public final boolean radio;
        /**
         * The channel's stream on the TV (http://tv:49154/...). Its path carries the token
         * "Index<n>" between underscores, n the channel's position in its list counted from 1: the
         * app finds the current channel's place in the list from it.
         */
        public final String streamUrl;

        public Channel(String listType, int preset, String name, String ccid, String onid, String tsid, String sid,
                boolean radio, String streamUrl)
        {
            this.listType = listType;
            this.preset = preset;
            this.name = name;
            this.ccid = ccid;
            this.onid = onid;
            this.tsid = tsid;
            this.sid = sid;
            this.radio = radio;
            this.streamUrl = streamUrl;
        }

        String fingerprint()
        {
            return Arrays.asList(listType, preset, name, ccid, onid, tsid, sid, radio, streamUrl).toString();
        }
    }

    /**
     * The TV's channel state.
     */
    public interface Channels
    {
        /** The channels of a list (WATCH_TV or WATCH_SATELLITE), in list order. */
        List<Channel> list(String listType);

        /** The channel the TV shows; null when it shows none. */
        Channel current();
    }

    private static final String ROOT = "0";
    private static final String TROOT = "0/TROOT";
    private static final String CURRENT = "0/TROOT/TCurrent";
    private static final String TV = "0/TROOT/WatchTV";
    private static final String SAT = "0/TROOT/WatchSat";

    private final Channels mChannels;
    private final ContentDirectory mCds;
    private final Map<String, String> mFingerprints = new LinkedHashMap<String, String>();
    private final Map<String, Integer> mUpdateIds = new LinkedHashMap<String, Integer>();
    private final Timer mWatcher;

    /**
     * @param mac the TV's MAC, given as the wake-up id (X_wofDeviceID) of the server
     */
    public ChannelServer(String udn, String friendlyName, String modelName, String mac, String prefix, Channels channels)
    {
        super(udn, DEVICE_TYPE, prefix, new Color(0x8b, 0x1e, 0x3f));
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        this.modelDescription = "TV channels";
        if (mac != null)
        {
            vendorElements.put("X_wofDeviceID", mac);
            vendorElements.put("X_wofMethodType", "MagicPacket");
        }
        mChannels = channels;
        for (String id : new String[] { CURRENT, TV, SAT })
        {
            mUpdateIds.put(id, 1);
            mFingerprints.put(id, fingerprint(id));
        }
        mCds = new ContentDirectory("ContentDirectory", new ContentDirectory.Tree()
        {
            @Override
            public Didl.Obj object(String id)
            {
                return ChannelServer.this.object(id);
            }

            @Override
            public List<Didl.Obj> children(String id)
            {
                return ChannelServer.this.children(id);
            }
        });
        services.add(mCds);
        services.add(new ConnectionManager("ConnectionManager", new ConnectionManager.Formats()
        {
            @Override
            public String source()
            {
                return STREAM_FORMAT;
            }

            @Override
            public String sink()
            {
                return "";
            }
        }));
        mWatcher = new Timer("channels " + friendlyName, true);
        mWatcher.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                look();
            }
        }, 300, 300);
    }

    @Override
    public void stop()
    {
        super.stop();
        mWatcher.cancel();
    }

    private List<Channel> channels(String containerId)
    {
        if (containerId.equals(CURRENT))
        {
            Channel c = mChannels.current();
            return c == null ? Collections.<Channel> emptyList() : Collections.singletonList(c);
        }
        List<Channel> list = mChannels.list(containerId.equals(TV) ? WATCH_TV : WATCH_SATELLITE);
        return list == null ? Collections.<Channel> emptyList() : list;
    }

    private String fingerprint(String containerId)
    {
        StringBuilder b = new StringBuilder();
        for (Channel c : channels(containerId))
            b.append(c.fingerprint());
        return b.toString();
    }

    /** Compares the TV's state with what was last seen; changed containers get a new update id. */
    private void look()
    {
        Map<String, Integer> changed = new LinkedHashMap<String, Integer>();
        synchronized (this)
        {
            for (String id : new String[] { CURRENT, TV, SAT })
            {
                String fp = fingerprint(id);
                if (!fp.equals(mFingerprints.get(id)))
                {
                    mFingerprints.put(id, fp);
                    mUpdateIds.put(id, mUpdateIds.get(id) + 1);
                    changed.put(id, mUpdateIds.get(id));
                }
            }
        }
        if (!changed.isEmpty())
            mCds.changed(changed);
    }

    private static Didl.Obj container(String id, String parentId, String title, int childCount)
    {
        Didl.Obj c = new Didl.Obj();
        c.id = id;
        c.parentId = parentId;
        c.title = title;
        c.container = true;
        c.upnpClass = "object.container";
        c.childCount = childCount;
        return c;
    }

    private synchronized Didl.Obj object(String id)
    {
        if (id.equals(ROOT))
            return container(ROOT, "-1", "Root", 1);
        if (id.equals(TROOT))
            return container(TROOT, ROOT, "TV", 3);
        if (id.equals(CURRENT) || id.equals(TV) || id.equals(SAT))
        {
            Didl.Obj c = container(id, TROOT, id.equals(CURRENT) ? "Current channel"
                    : id.equals(TV) ? "TV channels" : "Satellite channels", channels(id).size());
            c.containerUpdateId = mUpdateIds.get(id);
            return c;
        }
        int slash = id.lastIndexOf('/');
        if (slash < 0)
            return null;
        List<Didl.Obj> siblings = children(id.substring(0, slash));
        if (siblings != null)
        {
            for (Didl.Obj o : siblings)
            {
                if (o.id.equals(id))
                    return o;
            }
        }
        return null;
    }

    private synchronized List<Didl.Obj> children(String id)
    {
        List<Didl.Obj> list = new ArrayList<Didl.Obj>();
        if (id.equals(ROOT))
        {
            list.add(object(TROOT));
        }
        else if (id.equals(TROOT))
        {
            list.add(object(CURRENT));
            list.add(object(TV));
            list.add(object(SAT));
        }
        else if (id.equals(CURRENT) || id.equals(TV) || id.equals(SAT))
        {
            int n = 1;
            for (Channel c : channels(id))
                list.add(item(id + "/" + n++, id, c));
        }
        else
        {
            return null;
        }
        return list;
    }

    private static Didl.Obj item(String id, String parentId, Channel c)
    {
        Didl.Obj o = new Didl.Obj();
        o.id = id;
        o.parentId = parentId;
        o.title = c.name;
        o.upnpClass = c.radio ? "object.item.audioItem.audioBroadcast" : "object.item.videoItem.videoBroadcast";
        o.channelNr = c.preset;
        o.channelIds.add(new String[] { c.ccid + "_" + c.onid + "_" + c.tsid + "_" + c.sid, c.listType });
        o.res.add(new Didl.Res(c.streamUrl, STREAM_FORMAT));
        return o;
    }
}
