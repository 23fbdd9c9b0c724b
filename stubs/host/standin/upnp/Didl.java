/*
 * Stand-in: part of the small UPnP stack that replaces the native JNIUPnP library and its devices.
 * DIDL-Lite, the ContentDirectory object format, as the stand-in media servers write it.
 */
package standin.upnp;

import java.util.ArrayList;
import java.util.List;

public final class Didl
{
    public static final String HEAD = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
            + " xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">";
    public static final String TAIL = "</DIDL-Lite>";

    /**
     * One res element.
     */
    public static final class Res
    {
        public final String url;
        public final String protocolInfo;
        public long size = -1;
        /** Seconds; -1 when unknown. */
        public int duration = -1;
        public String resolution;

        public Res(String url, String protocolInfo)
        {
            this.url = url;
            this.protocolInfo = protocolInfo;
        }
    }

    /**
     * A container or an item.
     */
    public static final class Obj
    {
        public String id;
        public String parentId;
        public String title;
        public String upnpClass;
        public boolean container;
        /** Containers only; -1 leaves the attribute out. */
        public int childCount = -1;
        public String artist;
        public String album;
        public String albumArtUri;
        /** -1 leaves upnp:channelNr out. */
        public int channelNr = -1;
        /** -1 leaves upnp:containerUpdateID out. */
        public int containerUpdateId = -1;
        /** upnp:channelID values with their type attribute: {value, type}. */
        public final List<String[]> channelIds = new ArrayList<String[]>();
        public final List<Res> res = new ArrayList<Res>();
    }

    private Didl()
    {
    }

    private static void element(StringBuilder b, String name, String value)
    {
        if (value != null)
            b.append('<').append(name).append('>').append(Xml.escape(value)).append("</").append(name).append('>');
    }

    public static String toXml(List<Obj> objects)
    {
        StringBuilder b = new StringBuilder(HEAD);
        for (Obj o : objects)
        {
            String tag = o.container ? "container" : "item";
            b.append('<').append(tag).append(" id=\"").append(Xml.escape(o.id)).append("\" parentID=\"")
                    .append(Xml.escape(o.parentId)).append("\" restricted=\"1\"");
            if (o.container && o.childCount >= 0)
                b.append(" childCount=\"").append(o.childCount).append('"');
            b.append('>');
            element(b, "dc:title", o.title);
            element(b, "upnp:class", o.upnpClass);
            element(b, "upnp:artist", o.artist);
            element(b, "upnp:album", o.album);
            element(b, "upnp:albumArtURI", o.albumArtUri);
            if (o.channelNr >= 0)
                element(b, "upnp:channelNr", String.valueOf(o.channelNr));
            for (String[] channelId : o.channelIds)
            {
                b.append("<upnp:channelID type=\"").append(Xml.escape(channelId[1])).append("\">")
                        .append(Xml.escape(channelId[0])).append("</upnp:channelID>");
            }
            if (o.containerUpdateId >= 0)
                element(b, "upnp:containerUpdateID", String.valueOf(o.containerUpdateId));
            for (Res r : o.res)
            {
                b.append("<res protocolInfo=\"").append(Xml.escape(r.protocolInfo)).append('"');
                if (r.size >= 0)
                    b.append(" size=\"").append(r.size).append('"');
                if (r.duration >= 0)
                    b.append(" duration=\"").append(time(r.duration)).append(".000\"");
                if (r.resolution != null)
                    b.append(" resolution=\"").append(r.resolution).append('"');
                b.append('>').append(Xml.escape(r.url)).append("</res>");
            }
            b.append("</").append(tag).append('>');
        }
        return b.append(TAIL).toString();
    }

    /**
     * Seconds as UPnP H:MM:SS, e.g. 3723 gives "1:02:03".
     */
    public static String time(int seconds)
    {
        if (seconds < 0)
            seconds = 0;
        return String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * Seconds of an H:MM:SS[.fff] time; -1 when it cannot be read (e.g. "NOT_IMPLEMENTED").
     */
    public static int seconds(String time)
    {
        if (time == null)
            return -1;
        String[] parts = time.trim().split(":");
        if (parts.length != 3)
            return -1;
        try
        {
            return Integer.parseInt(parts[0].replace("+", "")) * 3600 + Integer.parseInt(parts[1]) * 60
                    + (int) Double.parseDouble(parts[2]);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }
}
