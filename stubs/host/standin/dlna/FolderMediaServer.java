/*
 * Stand-in for a DLNA media server elsewhere on the network (a PC or NAS running one) whose
 * content is a folder that the run names: sub-folders are containers, media files are items,
 * served over HTTP. It watches the folder (once a second) and tells its subscribers which
 * containers changed. It answers SSDP searches on its own address, so that address goes into the
 * standin.upnp.addresses setting that the JNIUPnP replacement searches.
 */
package standin.dlna;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import standin.upnp.ConnectionManager;
import standin.upnp.ContentDirectory;
import standin.upnp.Ssdp;
import standin.upnp.UpnpDevice;

public class FolderMediaServer extends UpnpDevice
{
    public static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaServer:1";

    private final File mFolder;
    private final MediaLibrary mLibrary;
    private final ContentDirectory mCds;
    private Timer mWatcher;

    public FolderMediaServer(String udn, String friendlyName, File folder)
    {
        super(udn, DEVICE_TYPE, "", new Color(0x2e, 0x8b, 0x57));
        this.friendlyName = friendlyName;
        this.modelName = "StandIn Media Server";
        this.modelDescription = "Media Server";
        mFolder = folder;
        mLibrary = new MediaLibrary(folder.getName(), "", MediaLibrary::fileDuration);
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

    /**
     * Starts serving on address (HTTP on a free port, SSDP on 1900) and returns the description's
     * LOCATION.
     */
    public String start(String address) throws IOException
    {
        return start(address, Ssdp.PORT);
    }

    public String start(String address, int ssdpPort) throws IOException
    {
        String location = serve(address, 0, ssdpPort);
        rescan();
        mWatcher = new Timer("watch " + mFolder, true);
        mWatcher.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                rescan();
            }
        }, 1000, 1000);
        return location;
    }

    @Override
    public void attach(Host host, String baseUrl)
    {
        super.attach(host, baseUrl);
        mLibrary.attach(host, baseUrl);
    }

    /**
     * Reads the folder again; subscribers hear of the containers that changed.
     */
    public void rescan()
    {
        Map<String, Integer> changed = mLibrary.scan(Collections.singletonList(mFolder), true);
        if (!changed.isEmpty())
            mCds.changed(changed);
    }

    @Override
    public void stop()
    {
        if (mWatcher != null)
            mWatcher.cancel();
        mWatcher = null;
        super.stop();
    }
}
