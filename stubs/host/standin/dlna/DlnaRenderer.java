/*
 * Stand-in for the DLNA media renderer of a networked TV (AVTransport, RenderingControl,
 * ConnectionManager): it takes the URL the phone sends, plays, pauses, stops and seeks it, keeps
 * the position against the item's duration and ends the track, keeps a volume and reports each
 * change to its subscribers. A hotel TV (setHotelSecret) offers no formats until the phone sends
 * the right secret (X_HotelTVSetSecret on its AVTransport control URL).
 *
 * It is hosted by the stand-in TV: attach(host, "http://tv:49153") with prefix "/upnp" puts its
 * AVTransport control at /upnp/control/AVTransport1, where the app's Hotel TV call posts.
 */
package standin.dlna;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;

import standin.upnp.ConnectionManager;
import standin.upnp.Didl;
import standin.upnp.Http;
import standin.upnp.Soap;
import standin.upnp.UpnpDevice;
import standin.upnp.Xml;

/**
 * Simulates a networked TV's media renderer that the phone drives over UPnP: SetAVTransportURI
 * first tries to open the URL and takes the item's duration from its DIDL metadata, then Play,
 * Pause, Stop and Seek move a transport state whose position is worked out from a start time and
 * an elapsed clock. The state fields are read and written only under this object's lock, and each
 * action that succeeds publishes a fresh LastChange event. A 200 ms timer stops a track once its
 * duration is reached and events a volume that the host has changed. Until setHotelSecret's secret
 * is sent, ConnectionManager reports no sink formats.
 */
public class DlnaRenderer extends UpnpDevice
{
    public static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    public static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    public static final String RCS = "urn:schemas-upnp-org:service:RenderingControl:1";

    /**
     * Formats a TV plays: MP3, LPCM/WAV, AAC, JPEG, PNG, MPEG-2, MPEG-TS, MP4. FLAC, Matroska
     * and GIF are left out, so such items show as not playable.
     */
    public static final String TV_SINK = "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3,http-get:*:audio/L16:*,"
            + "http-get:*:audio/wav:*,http-get:*:audio/x-wav:*,http-get:*:audio/mp4:DLNA.ORG_PN=AAC_ISO_320,"
            + "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM,http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_MED,"
            + "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG,http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN,"
            + "http-get:*:image/png:DLNA.ORG_PN=PNG_LRG,http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_PS_PAL,"
            + "http-get:*:video/mpeg:DLNA.ORG_PN=MPEG_TS_SD_EU_ISO,http-get:*:video/mp4:*";

    /**
     * The volume, when the host keeps it (the TV's own volume).
     */
    public interface Volume
    {
        int get();

        void set(int volume);
    }

    private String mSink = TV_SINK;
    private String mHotelSecret;
    private boolean mHotelUnlocked;
    private Volume mVolume = new Volume()
    {
        private int mValue = 20;

        @Override
        public int get()
        {
            return mValue;
        }

        @Override
        public void set(int volume)
        {
            mValue = volume;
        }
    };
    private int mEventedVolume = -1;

    /* Transport state, guarded by this. */
    private String mState = "NO_MEDIA_PRESENT";
    private String mUri = "";
    private String mMetadata = "";
    /** Seconds; -1 when the item has no duration (a picture, a stream). */
    private int mDuration = -1;
    private long mPositionMs;
    private long mPlayingSince;

    private final AVTransport mAvt = new AVTransport();
    private final RenderingControl mRcs = new RenderingControl();
    private final Timer mTicker;

    /**
     * @param prefix path prefix of its URLs on the host, e.g. "/upnp"
     */
    public DlnaRenderer(String udn, String friendlyName, String modelName, String prefix)
    {
        super(udn, DEVICE_TYPE, prefix, new Color(0x1e, 0x5a, 0xa8));
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        this.modelDescription = "Media Renderer";
        services.add(mAvt);
        services.add(mRcs);
        services.add(new ConnectionManager("ConnectionManager1", new ConnectionManager.Formats()
        {
            @Override
            public String source()
            {
                return "";
            }

            @Override
            public String sink()
            {
                return formats();
            }
        }));
        mTicker = new Timer("renderer " + friendlyName, true);
        mTicker.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                tick();
            }
        }, 200, 200);
    }

    /** The sink protocol info it plays (default TV_SINK). */
    public void setSink(String sink)
    {
        mSink = sink;
    }

    /** Makes it a hotel TV that plays nothing until this secret is sent. */
    public synchronized void setHotelSecret(String secret)
    {
        mHotelSecret = secret;
        mHotelUnlocked = false;
    }

    /** Uses the host's volume instead of its own. */
    public void setVolume(Volume volume)
    {
        mVolume = volume;
    }

    private synchronized String formats()
    {
        return mHotelSecret != null && !mHotelUnlocked ? "" : mSink;
    }

    public synchronized String transportState()
    {
        return mState;
    }

    public synchronized String currentUri()
    {
        return mUri;
    }

    /** Position in seconds. */
    public synchronized int position()
    {
        long ms = mPositionMs;
        if (mState.equals("PLAYING"))
            ms += (System.nanoTime() - mPlayingSince) / 1000000L;
        if (mDuration >= 0)
            ms = Math.min(ms, mDuration * 1000L);
        return (int) (ms / 1000);
    }

    @Override
    public void stop()
    {
        super.stop();
        mTicker.cancel();
    }

    /** Ends the track when its duration is reached, and reports a volume set by the host. */
    private void tick()
    {
        boolean ended = false;
        synchronized (this)
        {
            if (mState.equals("PLAYING") && mDuration >= 0
                    && mPositionMs + (System.nanoTime() - mPlayingSince) / 1000000L >= mDuration * 1000L)
            {
                mPositionMs = mDuration * 1000L;
                mState = "STOPPED";
                ended = true;
            }
        }
        if (ended)
            mAvt.changed();
        if (mVolume.get() != mEventedVolume)
            mRcs.changed();
    }

    /** Duration in seconds of the res of the metadata that has this URL (else its first res). */
    private static int duration(String metadata, String uri)
    {
        if (metadata == null || metadata.isEmpty())
            return -1;
        try
        {
            Element root = Xml.parse(metadata);
            Element item = Xml.child(root, "item");
            if (item == null)
                return -1;
            String found = null;
            for (Element res : Xml.children(item, "res"))
            {
                if (found == null || res.getTextContent().trim().equals(uri))
                    found = Xml.attr(res, "duration");
                if (res.getTextContent().trim().equals(uri))
                    break;
            }
            return Didl.seconds(found);
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /** Whether the URL answers with content, as a renderer finds out when it opens it. */
    private static boolean reachable(String uri)
    {
        try
        {
            HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
            c.setConnectTimeout(Http.CONNECT_TIMEOUT);
            c.setReadTimeout(Http.READ_TIMEOUT);
            try
            {
                if (c.getResponseCode() / 100 != 2)
                    return false;
                InputStream in = c.getInputStream();
                in.read();
                return true;
            }
            finally
            {
                c.disconnect();
            }
        }
        catch (IOException | RuntimeException e)
        {
            return false;
        }
    }

    private class AVTransport extends Service
    {
        AVTransport()
        {
            super(AVT, "urn:upnp-org:serviceId:AVTransport", "AVTransport1", true);
        }

        @Override
        protected String[] actions()
        {
            return new String[] { "SetAVTransportURI", "Play", "Pause", "Stop", "Seek", "GetTransportInfo",
                    "GetPositionInfo", "X_HotelTVSetSecret" };
        }

        @Override
        public Map<String, String> eventedState()
        {
            StringBuilder b = new StringBuilder("<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\"><InstanceID val=\"0\">");
            synchronized (DlnaRenderer.this)
            {
                b.append("<TransportState val=\"").append(mState).append("\"/>");
                b.append("<AVTransportURI val=\"").append(Xml.escape(mUri)).append("\"/>");
                b.append("<CurrentTrackURI val=\"").append(Xml.escape(mUri)).append("\"/>");
                b.append("<CurrentTrackMetaData val=\"").append(Xml.escape(mMetadata)).append("\"/>");
                b.append("<CurrentTrackDuration val=\"").append(Didl.time(mDuration)).append("\"/>");
            }
            b.append("</InstanceID></Event>");
            Map<String, String> state = new LinkedHashMap<String, String>();
            state.put("LastChange", b.toString());
            return state;
        }

        void changed()
        {
            publish(eventedState());
        }

        @Override
        protected void action(HttpExchange ex, Soap.Request r) throws IOException
        {
            if (r.action.equals("X_HotelTVSetSecret"))
            {
                synchronized (DlnaRenderer.this)
                {
                    if (mHotelSecret == null || !mHotelSecret.equals(r.arg("Secret")))
                    {
                        Soap.fault(ex, 800, "Invalid secret");
                        return;
                    }
                    mHotelUnlocked = true;
                }
                Soap.reply(ex, type, r.action);
                return;
            }
            if (!r.arg("InstanceID").equals("0"))
            {
                Soap.fault(ex, 718, "Invalid InstanceID");
                return;
            }
            if (r.action.equals("GetTransportInfo"))
            {
                Soap.reply(ex, type, r.action, "CurrentTransportState", transportState(), "CurrentTransportStatus", "OK",
                        "CurrentSpeed", "1");
                return;
            }
            if (r.action.equals("GetPositionInfo"))
            {
                String time = Didl.time(position());
                synchronized (DlnaRenderer.this)
                {
                    boolean media = !mUri.isEmpty();
                    Soap.reply(ex, type, r.action, "Track", media ? "1" : "0", "TrackDuration", Didl.time(mDuration),
                            "TrackMetaData", mMetadata, "TrackURI", mUri, "RelTime", time, "AbsTime", time,
                            "RelCount", "2147483647", "AbsCount", "2147483647");
                }
                return;
            }
            if (r.action.equals("SetAVTransportURI"))
            {
                String uri = r.arg("CurrentURI");
                if (uri.isEmpty() || !reachable(uri))
                {
                    Soap.fault(ex, 716, "Resource not found");
                    return;
                }
                synchronized (DlnaRenderer.this)
                {
                    mUri = uri;
                    mMetadata = r.arg("CurrentURIMetaData");
                    mDuration = duration(mMetadata, uri);
                    mPositionMs = 0;
                    mPlayingSince = System.nanoTime();
                    if (!mState.equals("PLAYING"))
                        mState = "STOPPED";
                }
            }
            else
            {
                int error = transition(r);
                if (error != 0)
                {
                    Soap.fault(ex, error, error == 701 ? "Transition not available"
                            : error == 710 ? "Seek mode not supported" : error == 711 ? "Illegal seek target"
                            : "Play speed not supported");
                    return;
                }
            }
            Soap.reply(ex, type, r.action);
            changed();
        }

        /** Play, Pause, Stop or Seek; returns 0 or the UPnP error code. */
        private int transition(Soap.Request r)
        {
            synchronized (DlnaRenderer.this)
            {
                if (mState.equals("NO_MEDIA_PRESENT"))
                    return 701;
                long now = System.nanoTime();
                if (r.action.equals("Play"))
                {
                    if (!r.arg("Speed").equals("1"))
                        return 717;
                    if (mState.equals("STOPPED"))
                        mPositionMs = 0;
                    if (!mState.equals("PLAYING"))
                    {
                        mState = "PLAYING";
                        mPlayingSince = now;
                    }
                }
                else if (r.action.equals("Pause"))
                {
                    if (!mState.equals("PLAYING"))
                        return 701;
                    mPositionMs += (now - mPlayingSince) / 1000000L;
                    mState = "PAUSED_PLAYBACK";
                }
                else if (r.action.equals("Stop"))
                {
                    mPositionMs = 0;
                    mState = "STOPPED";
                }
                else
                {
                    String unit = r.arg("Unit");
                    if (!unit.equals("REL_TIME") && !unit.equals("ABS_TIME") || mDuration < 0)
                        return 710;
                    int target = Didl.seconds(r.arg("Target"));
                    if (target < 0 || target > mDuration)
                        return 711;
                    mPositionMs = target * 1000L;
                    mPlayingSince = now;
                }
                return 0;
            }
        }
    }

    private class RenderingControl extends Service
    {
        RenderingControl()
        {
            super(RCS, "urn:upnp-org:serviceId:RenderingControl", "RenderingControl1", true);
        }

        @Override
        protected String[] actions()
        {
            // Only GetVolume and SetVolume are offered. The RenderingControl standard lists more
            // actions than these, such as GetMute and SetMute.
            return new String[] { "GetVolume", "SetVolume" };
        }

        @Override
        public Map<String, String> eventedState()
        {
            int volume = mVolume.get();
            mEventedVolume = volume;
            Map<String, String> state = new LinkedHashMap<String, String>();
            state.put("LastChange", "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/RCS/\"><InstanceID val=\"0\">"
                    + "<Volume channel=\"Master\" val=\"" + volume + "\"/></InstanceID></Event>");
            return state;
        }

        void changed()
        {
            publish(eventedState());
        }

        @Override
        protected void action(HttpExchange ex, Soap.Request r) throws IOException
        {
            if (!r.arg("InstanceID").equals("0"))
            {
                Soap.fault(ex, 702, "Invalid InstanceID");
                return;
            }
            // The Channel argument that the RenderingControl standard gives GetVolume and
            // SetVolume is never read in this stub, so both actions always work on the one volume
            // held in mVolume.
            if (r.action.equals("GetVolume"))
            {
                Soap.reply(ex, type, r.action, "CurrentVolume", String.valueOf(mVolume.get()));
                return;
            }
            int volume;
            try
            {
                volume = Integer.parseInt(r.arg("DesiredVolume").trim());
            }
            catch (NumberFormatException e)
            {
                volume = -1;
            }
            // The range here is fixed at 0 to 100. A real renderer reports its own range for the
            // volume state variable.
            if (volume < 0 || volume > 100)
            {
                Soap.fault(ex, 402, "Invalid Args");
                return;
            }
            mVolume.set(volume);
            Soap.reply(ex, type, r.action);
            changed();
        }
    }
}
