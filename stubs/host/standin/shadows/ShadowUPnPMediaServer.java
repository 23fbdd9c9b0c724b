package standin.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.philips.upnp.UPnPMediaServer;

import standin.dlna.LocalMediaServer;

/**
 * Stands in for the natives of {@link UPnPMediaServer} in the JNIUPnP library: the phone's own
 * media server ({@link LocalMediaServer}) on the address the stack was brought up on, found by
 * the library's control point like any other server. Start needs the stack (Init_UPnP); the
 * database path only names the server's UDN, which therefore stays the same across starts.
 * Scans run on the calling thread and call back onStartScanningFolder as they start,
 * getDurationFromMediaMetaDataRetriever for each audio and video file, and
 * onInternalSystemUpdate as they end.
 */
@Implements(UPnPMediaServer.class)
public class ShadowUPnPMediaServer
{
    @RealObject
    private UPnPMediaServer m_real;

    @Implementation
    protected boolean Start(String serverName, String webDirPath, String databasePath, boolean isDLNA)
    {
        return JniUpnp.startServer(m_real, serverName, webDirPath, databasePath);
    }

    @Implementation
    protected void Stop()
    {
        JniUpnp.stopServer();
    }

    @Implementation
    protected void SetServerName(String ServerName)
    {
        JniUpnp.renameServer(ServerName);
    }

    @Implementation
    protected boolean AddWatchFolder(String folder)
    {
        LocalMediaServer server = JniUpnp.localServer();
        return server != null && server.addWatchFolder(folder);
    }

    @Implementation
    protected int MountWatchFolder(String watchFolderName, boolean doMount)
    {
        LocalMediaServer server = JniUpnp.localServer();
        return server == null ? -1 : server.mountWatchFolder(watchFolderName, doMount);
    }

    @Implementation
    protected int UnmountWatchFolder(String watchFolderName)
    {
        LocalMediaServer server = JniUpnp.localServer();
        return server == null ? -1 : server.unmountWatchFolder(watchFolderName);
    }

    @Implementation
    protected void ScanWatchFolder(String folderName)
    {
        LocalMediaServer server = JniUpnp.localServer();
        if (server != null)
            server.scan(folderName);
    }
}
