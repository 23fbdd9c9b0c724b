/*
 * Stand-in: the content of a DLNA media server (a PC's server, or the phone's own server of the
 * JNIUPnP library) built from folders on disk: folders become containers, media files become
 * items with their MIME type, size, duration, picture size, album art and a thumbnail, all served
 * over HTTP by the server.
 */
package standin.dlna;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import com.sun.net.httpserver.HttpExchange;

import standin.upnp.ContentDirectory;
import standin.upnp.Didl;
import standin.upnp.Http;
import standin.upnp.UpnpDevice;

public class MediaLibrary implements ContentDirectory.Tree
{
    /**
     * Finds the duration of an audio or video file, in seconds (-1 when unknown).
     */
    public interface Durations
    {
        int seconds(File file, String mime);
    }

    /** File name extension: MIME type and DLNA profile ("" when none is claimed). */
    private static final Map<String, String[]> TYPES = new HashMap<String, String[]>();
    static
    {
        TYPES.put("mp3", new String[] { "audio/mpeg", "MP3" });
        TYPES.put("wav", new String[] { "audio/wav", "" });
        TYPES.put("m4a", new String[] { "audio/mp4", "" });
        TYPES.put("flac", new String[] { "audio/flac", "" });
        TYPES.put("ogg", new String[] { "audio/ogg", "" });
        TYPES.put("jpg", new String[] { "image/jpeg", "JPEG" });
        TYPES.put("jpeg", new String[] { "image/jpeg", "JPEG" });
        TYPES.put("png", new String[] { "image/png", "PNG_LRG" });
        TYPES.put("gif", new String[] { "image/gif", "" });
        TYPES.put("mp4", new String[] { "video/mp4", "" });
        TYPES.put("m4v", new String[] { "video/mp4", "" });
        TYPES.put("mpg", new String[] { "video/mpeg", "MPEG_PS_PAL" });
        TYPES.put("mpeg", new String[] { "video/mpeg", "MPEG_PS_PAL" });
        TYPES.put("ts", new String[] { "video/mpeg", "MPEG_TS_SD_EU_ISO" });
        TYPES.put("mkv", new String[] { "video/x-matroska", "" });
        TYPES.put("avi", new String[] { "video/x-msvideo", "" });
    }
    private static final List<String> ALBUM_ART = Arrays.asList("cover.jpg", "folder.jpg", "front.jpg", "albumart.jpg");

    private final String mRootTitle;
    private final Durations mDurations;
    private final String mPrefix;
    private String mBaseUrl = "";

    private Map<String, Didl.Obj> mObjects = new HashMap<String, Didl.Obj>();
    private Map<String, List<Didl.Obj>> mChildren = new HashMap<String, List<Didl.Obj>>();
    private Map<String, File> mFiles = new HashMap<String, File>();
    /** Album art pictures by the id their URL names. */
    private Map<String, File> mArt = new HashMap<String, File>();
    private final Map<String, String> mFingerprints = new HashMap<String, String>();
    private final Map<String, Integer> mUpdateIds = new HashMap<String, Integer>();
    /** Items read before, with what they were read from, so an unchanged file is not read again. */
    private final Map<String, Object[]> mKnownItems = new HashMap<String, Object[]>();

    /**
     * @param prefix path prefix of the media URLs on the server
     */
    public MediaLibrary(String rootTitle, String prefix, Durations durations)
    {
        mRootTitle = rootTitle;
        mPrefix = prefix;
        mDurations = durations;
        scan(new ArrayList<File>(), false);
    }

    @Override
    public synchronized Didl.Obj object(String id)
    {
        return mObjects.get(id);
    }

    @Override
    public synchronized List<Didl.Obj> children(String id)
    {
        return mChildren.get(id);
    }

    /**
     * Rebuilds the content from the folders: each folder is a container under the root, or, when
     * flat, the first folder's content is the root's. Missing folders are left out. Returns the
     * containers whose content changed, with their new update ids.
     */
    public synchronized Map<String, Integer> scan(List<File> folders, boolean flat)
    {
        Map<String, Didl.Obj> objects = new HashMap<String, Didl.Obj>();
        Map<String, List<Didl.Obj>> children = new HashMap<String, List<Didl.Obj>>();
        Map<String, File> files = new HashMap<String, File>();
        Map<String, File> art = new HashMap<String, File>();
        Didl.Obj root = container("0", "-1", mRootTitle);
        objects.put("0", root);
        children.put("0", new ArrayList<Didl.Obj>());
        for (File folder : folders)
        {
            if (!folder.isDirectory())
                continue;
            if (flat)
            {
                addFolder(folder, "0", objects, children, files, art);
                break;
            }
            String id = "0/" + folder.getName();
            Didl.Obj c = container(id, "0", folder.getName());
            objects.put(id, c);
            children.get("0").add(c);
            addFolder(folder, id, objects, children, files, art);
        }
        Map<String, Integer> changed = new LinkedHashMap<String, Integer>();
        for (Map.Entry<String, List<Didl.Obj>> e : children.entrySet())
        {
            StringBuilder fp = new StringBuilder();
            for (Didl.Obj o : e.getValue())
            {
                fp.append(o.id).append('|');
                File f = files.get(o.id);
                if (f != null)
                    fp.append(f.length()).append('|').append(f.lastModified()).append('|');
            }
            String old = mFingerprints.put(e.getKey(), fp.toString());
            Integer updateId = mUpdateIds.get(e.getKey());
            if (updateId == null)
                updateId = 0;
            if (old != null && !old.equals(fp.toString()))
            {
                updateId++;
                changed.put(e.getKey(), updateId);
            }
            mUpdateIds.put(e.getKey(), updateId);
            Didl.Obj c = objects.get(e.getKey());
            c.childCount = e.getValue().size();
            c.containerUpdateId = updateId;
        }
        mObjects = objects;
        mChildren = children;
        mFiles = files;
        mArt = art;
        return changed;
    }

    private static Didl.Obj container(String id, String parentId, String title)
    {
        Didl.Obj c = new Didl.Obj();
        c.id = id;
        c.parentId = parentId;
        c.title = title;
        c.container = true;
        c.upnpClass = "object.container.storageFolder";
        return c;
    }

    private static String extension(File f)
    {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String urlPath(String id)
    {
        try
        {
            return URLEncoder.encode(id, "UTF-8").replace("+", "%20").replace("%2F", "/");
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private void addFolder(File dir, String id, Map<String, Didl.Obj> objects, Map<String, List<Didl.Obj>> children,
            Map<String, File> files, Map<String, File> art)
    {
        File[] entries = dir.listFiles();
        List<Didl.Obj> list = new ArrayList<Didl.Obj>();
        children.put(id, list);
        if (entries == null)
            return;
        Arrays.sort(entries, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                : a.getName().compareToIgnoreCase(b.getName()));
        String albumArt = null;
        for (File f : entries)
        {
            if (ALBUM_ART.contains(f.getName().toLowerCase(Locale.ROOT)))
            {
                albumArt = mBaseUrl + mPrefix + "/media/" + urlPath(id + "/" + f.getName());
                art.put(id + "/" + f.getName(), f);
            }
        }
        for (File f : entries)
        {
            if (f.getName().startsWith("."))
                continue;
            String childId = id + "/" + f.getName();
            if (f.isDirectory())
            {
                Didl.Obj c = container(childId, id, f.getName());
                objects.put(childId, c);
                list.add(c);
                addFolder(f, childId, objects, children, files, art);
                continue;
            }
            String[] type = TYPES.get(extension(f));
            if (type == null)
                continue;
            String read = f.lastModified() + "|" + f.length() + "|" + albumArt;
            Object[] known = mKnownItems.get(childId);
            Didl.Obj item = known != null && known[0].equals(read) ? (Didl.Obj) known[1] : item(f, childId, id, type, albumArt);
            mKnownItems.put(childId, new Object[] { read, item });
            objects.put(childId, item);
            files.put(childId, f);
            list.add(item);
        }
    }

    private Didl.Obj item(File f, String id, String parentId, String[] type, String albumArt)
    {
        Didl.Obj o = new Didl.Obj();
        o.id = id;
        o.parentId = parentId;
        String name = f.getName();
        o.title = name.substring(0, name.lastIndexOf('.'));
        String mime = type[0];
        String profile = type[1];
        String url = mBaseUrl + mPrefix + "/media/" + urlPath(id);
        Didl.Res res = null;
        if (mime.startsWith("image/"))
        {
            o.upnpClass = "object.item.imageItem.photo";
            int[] size = pictureSize(f);
            if (profile.equals("JPEG"))
            {
                profile = size == null || size[0] * size[1] > 1024 * 768 ? "JPEG_LRG"
                        : size[0] * size[1] > 640 * 480 ? "JPEG_MED" : "JPEG_SM";
            }
            res = new Didl.Res(url, protocolInfo(mime, profile));
            if (size != null)
                res.resolution = size[0] + "x" + size[1];
            o.res.add(res);
            if (size != null)
            {
                o.res.add(new Didl.Res(mBaseUrl + mPrefix + "/thumb/" + urlPath(id),
                        protocolInfo("image/jpeg", "JPEG_TN")));
            }
        }
        else
        {
            boolean audio = mime.startsWith("audio/");
            o.upnpClass = audio ? "object.item.audioItem.musicTrack" : "object.item.videoItem";
            res = new Didl.Res(url, protocolInfo(mime, profile));
            res.duration = mDurations.seconds(f, mime);
            o.res.add(res);
            if (audio)
            {
                o.albumArtUri = albumArt;
                String[] tag = id3v1(f);
                if (tag != null)
                {
                    if (!tag[0].isEmpty())
                        o.title = tag[0];
                    o.artist = tag[1].isEmpty() ? null : tag[1];
                    o.album = tag[2].isEmpty() ? null : tag[2];
                }
            }
        }
        res.size = f.length();
        return o;
    }

    /** The formats it serves, for the ConnectionManager's source list. */
    public static String sourceProtocolInfo()
    {
        StringBuilder b = new StringBuilder();
        for (String[] type : new java.util.TreeMap<String, String[]>(TYPES).values())
        {
            String info = protocolInfo(type[0], "*");
            if (b.indexOf(info) < 0)
                b.append(b.length() > 0 ? "," : "").append(info);
        }
        return b.toString();
    }

    private static String protocolInfo(String mime, String profile)
    {
        return "http-get:*:" + mime + ":" + (profile.isEmpty() || profile.equals("*") ? "*" : "DLNA.ORG_PN=" + profile);
    }

    private static int[] pictureSize(File f)
    {
        try (ImageInputStream in = ImageIO.createImageInputStream(f))
        {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext())
                return null;
            ImageReader reader = readers.next();
            try
            {
                reader.setInput(in);
                return new int[] { reader.getWidth(0), reader.getHeight(0) };
            }
            finally
            {
                reader.dispose();
            }
        }
        catch (IOException | RuntimeException e)
        {
            return null;
        }
    }

    /** Title, artist and album of an ID3v1 tag; null without one. */
    private static String[] id3v1(File f)
    {
        if (!extension(f).equals("mp3") || f.length() < 128)
            return null;
        try (RandomAccessFile r = new RandomAccessFile(f, "r"))
        {
            byte[] tag = new byte[128];
            r.seek(f.length() - 128);
            r.readFully(tag);
            if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G')
                return null;
            return new String[] { field(tag, 3), field(tag, 33), field(tag, 63) };
        }
        catch (IOException e)
        {
            return null;
        }
    }

    private static String field(byte[] tag, int offset)
    {
        return new String(tag, offset, 30, StandardCharsets.ISO_8859_1).replace('\0', ' ').trim();
    }

    /**
     * Durations read from the files themselves: WAV/AIFF headers, the bit rate of an MP3's first
     * frame, the movie header of an MP4.
     */
    public static int fileDuration(File f, String mime)
    {
        String ext = extension(f);
        try
        {
            if (ext.equals("wav"))
            {
                AudioFileFormat format = AudioSystem.getAudioFileFormat(f);
                return (int) (format.getFrameLength() / format.getFormat().getFrameRate());
            }
            byte[] data = Files.readAllBytes(f.toPath());
            if (ext.equals("mp3"))
                return mp3Duration(data);
            if (ext.equals("mp4") || ext.equals("m4a") || ext.equals("m4v"))
                return mp4Duration(data, 0, data.length);
        }
        catch (Exception e)
        {
            // unreadable: unknown
        }
        return -1;
    }

    private static int mp3Duration(byte[] d)
    {
        int start = 0;
        if (d.length > 10 && d[0] == 'I' && d[1] == 'D' && d[2] == '3')
            start = 10 + ((d[6] & 0x7f) << 21 | (d[7] & 0x7f) << 14 | (d[8] & 0x7f) << 7 | (d[9] & 0x7f));
        int[] v1l3 = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
        int[] v2l3 = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };
        for (int i = start; i + 3 < d.length; i++)
        {
            if ((d[i] & 0xff) == 0xff && (d[i + 1] & 0xe0) == 0xe0)
            {
                boolean mpeg1 = (d[i + 1] & 0x18) == 0x18;
                int index = (d[i + 2] >> 4) & 0x0f;
                if (index == 0 || index == 15)
                    continue;
                int kbps = mpeg1 ? v1l3[index] : v2l3[index];
                return (int) ((d.length - i) * 8L / (kbps * 1000L));
            }
        }
        return -1;
    }

    private static long u32(byte[] d, int i)
    {
        return (d[i] & 0xffL) << 24 | (d[i + 1] & 0xffL) << 16 | (d[i + 2] & 0xffL) << 8 | (d[i + 3] & 0xffL);
    }

    private static int mp4Duration(byte[] d, int from, int to)
    {
        int i = from;
        while (i + 8 <= to)
        {
            long size = u32(d, i);
            String type = new String(d, i + 4, 4, StandardCharsets.ISO_8859_1);
            if (size < 8 || i + size > to)
                return -1;
            if (type.equals("moov"))
                return mp4Duration(d, i + 8, (int) (i + size));
            if (type.equals("mvhd"))
            {
                boolean v1 = d[i + 8] == 1;
                long scale = u32(d, i + (v1 ? 28 : 20));
                long duration = v1 ? (u32(d, i + 32) << 32 | u32(d, i + 36)) : u32(d, i + 24);
                return scale == 0 ? -1 : (int) (duration / scale);
            }
            i += size;
        }
        return -1;
    }

    /**
     * Serves the files under prefix/media/ID and thumbnails under prefix/thumb/ID; baseUrl is
     * "http://address:port" of the server, used in the res URLs.
     */
    public void attach(UpnpDevice.Host host, String baseUrl)
    {
        synchronized (this)
        {
            mBaseUrl = baseUrl;
        }
        host.addHandler(mPrefix + "/media/", ex -> serve(ex, false));
        host.addHandler(mPrefix + "/thumb/", ex -> serve(ex, true));
    }

    private void serve(HttpExchange ex, boolean thumbnail) throws IOException
    {
        String path = ex.getRequestURI().getRawPath();
        String id = URLDecoder.decode(path.substring(path.indexOf(thumbnail ? "/thumb/" : "/media/") + 7), "UTF-8");
        File f;
        synchronized (this)
        {
            f = mFiles.containsKey(id) ? mFiles.get(id) : mArt.get(id);
        }
        if (f == null || !f.isFile())
        {
            Http.send(ex, 404, null, new byte[0]);
            return;
        }
        if (thumbnail)
        {
            BufferedImage image = ImageIO.read(f);
            if (image == null)
            {
                Http.send(ex, 404, null, new byte[0]);
                return;
            }
            double scale = Math.min(1.0, 160.0 / Math.max(image.getWidth(), image.getHeight()));
            int w = Math.max(1, (int) (image.getWidth() * scale));
            int h = Math.max(1, (int) (image.getHeight() * scale));
            BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = small.createGraphics();
            g.drawImage(image, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(small, "jpg", out);
            Http.send(ex, 200, "image/jpeg", out.toByteArray());
            return;
        }
        String[] type = TYPES.get(extension(f));
        ex.getResponseHeaders().set("Content-Type", type != null ? type[0] : "image/jpeg");
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(200, head ? -1 : f.length());
        if (!head)
        {
            try (OutputStream out = ex.getResponseBody())
            {
                Files.copy(f.toPath(), out);
            }
            catch (IOException e)
            {
                // the client stopped reading
            }
        }
        ex.close();
    }
}
