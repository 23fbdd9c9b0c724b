/*
 * Stand-in for the media server inside the native JNIUPnP library (the phone's own DLNA server,
 * driven through UPnPMediaServer): it shares the watch folders the app hands it, under the name
 * the app gives it, from an HTTP server on the phone's address. Each watch folder is a container
 * at the root; a folder that is unmounted, or missing, is left out.
 *
 * Setting: standin.phone.root, a folder that stands in for the phone's file system: a watch folder
 * "/mnt/sdcard" is read from <standin.phone.root>/mnt/sdcard. Unset, no watch folder has content
 * (the app's paths are never read on this machine).
 */
package standin.dlna;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.upnp.ConnectionManager;
import standin.upnp.ContentDirectory;
import standin.upnp.Http;
import standin.upnp.UpnpDevice;

public class LocalMediaServer extends UpnpDevice
{
    public static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaServer:1";

    /**
     * What the library tells the app while it works (UPnPMediaServer's callbacks).
     */
    public interface Events
    {
        void scanStarted(String folder);

        void systemUpdate(int systemUpdateId);

        /** Duration in seconds of the media file at the phone's path (0 when unknown). */
        int duration(String path);
    }

    private final Events mEvents;
    private final File mWebDir;
    private final MediaLibrary mLibrary;
    private final ContentDirectory mCds;
    /** Watch folders (phone paths) and whether they are mounted. */
    private final Map<String, Boolean> mWatchFolders = new LinkedHashMap<String, Boolean>();

    public LocalMediaServer(String udn, String friendlyName, String webDir, Events events)
    {
        super(udn, DEVICE_TYPE, "", new Color(0x55, 0x55, 0x55));
        this.friendlyName = friendlyName;
        this.modelName = "Android Media Server";
        this.modelDescription = "Media Server";
        mEvents = events;
        mWebDir = webDir == null ? null : new File(webDir);
        if (mWebDir != null && new File(mWebDir, "index.html").isFile())
            presentationUrl = "/web/index.html";
        mLibrary = new MediaLibrary(friendlyName, "", (file, mime) -> {
            int seconds = mEvents.duration(phonePath(file));
            return seconds > 0 ? seconds : -1;
        });
        mCds = new ContentDirectory("ContentDirectory", mLibrary);
        services.add(mCds);
        services.add(new ConnectionManager("ConnectionManager", new ConnectionManager.Formats()
        {
            @Override
            public String source()
            {
                return MediaLibrary.sourceProtocolInfo();
            }

            @Override
            public String sink()
            {
                return "";
            }
        }));
    }

    /** Where a phone path is on this machine; null without the standin.phone.root setting. */
    static File hostFile(String phonePath)
    {
        String root = System.getProperty("standin.phone.root");
        return root == null ? null : new File(root, phonePath);
    }

    private static String phonePath(File file)
    {
        String root = new File(System.getProperty("standin.phone.root", "/")).getAbsolutePath();
        String path = file.getAbsolutePath();
        return path.startsWith(root) ? path.substring(root.length()) : path;
    }

    @Override
    public void attach(Host host, String baseUrl)
    {
        super.attach(host, baseUrl);
        mLibrary.attach(host, baseUrl);
        host.addHandler("/web/", ex -> {
            String name = ex.getRequestURI().getPath().substring("/web/".length());
            File f = mWebDir == null ? null : new File(mWebDir, name);
            if (f == null || name.contains("..") || !f.isFile())
                Http.send(ex, 404, null, new byte[0]);
            else
                Http.send(ex, 200, name.endsWith(".html") ? "text/html" : null, java.nio.file.Files.readAllBytes(f.toPath()));
        });
    }

    /** Serves on address, a free port; the library announces it to its control point. */
    public String start(String address) throws IOException
    {
        return serve(address, 0, -1);
    }

    public synchronized void setName(String name)
    {
        friendlyName = name;
    }

    /** Adds a watch folder, mounted, and scans it. */
    public synchronized boolean addWatchFolder(String path)
    {
        mWatchFolders.put(path, Boolean.TRUE);
        scan(path);
        return true;
    }

    /** Mounts (doMount) or only registers, unmounted, a watch folder; 0 when done. */
    public synchronized int mountWatchFolder(String path, boolean doMount)
    {
        if (doMount || !mWatchFolders.containsKey(path))
            mWatchFolders.put(path, doMount);
        if (doMount)
            rebuild();
        return 0;
    }

    /** Takes a watch folder off line until it is mounted again; -1 when it is not a watch folder. */
    public synchronized int unmountWatchFolder(String path)
    {
        if (!mWatchFolders.containsKey(path))
            return -1;
        mWatchFolders.put(path, Boolean.FALSE);
        rebuild();
        mEvents.systemUpdate(mCds.systemUpdateId());
        return 0;
    }

    /** Reads a watch folder again: the scan is reported as it starts, the update id as it ends. */
    public synchronized void scan(String path)
    {
        mEvents.scanStarted(path);
        rebuild();
        mEvents.systemUpdate(mCds.systemUpdateId());
    }

    private void rebuild()
    {
        List<File> folders = new ArrayList<File>();
        for (Map.Entry<String, Boolean> e : mWatchFolders.entrySet())
        {
            File f = hostFile(e.getKey());
            if (e.getValue() && f != null)
                folders.add(f);
        }
        Map<String, Integer> changed = mLibrary.scan(folders, false);
        if (!changed.isEmpty())
            mCds.changed(changed);
    }
}
