package standin.shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.philips.upnp.UPnPAVObject;
import com.philips.upnp.UPnPControlPoint;
import com.philips.upnp.UPnPDeviceInfo;
import com.philips.upnp.UPnPIcon;

import standin.upnp.Didl;

/**
 * Stands in for the natives of {@link UPnPControlPoint} in the JNIUPnP library that the app
 * reaches: discovery and the device list, ContentDirectory Browse, AVTransport and
 * RenderingControl actions, and GENA subscriptions, against the UPnP devices at the addresses of
 * the settings. Events come back through the UPnPControlPoint that started the control point.
 * See {@link JniUpnp} for the settings, threads and return codes.
 */
@Implements(UPnPControlPoint.class)
public class ShadowUPnPControlPoint
{
    @RealObject
    private UPnPControlPoint m_real;

    @Implementation
    protected boolean StartCP(String WebDirectory)
    {
        return JniUpnp.startControlPoint(m_real);
    }

    @Implementation
    protected void StopCP()
    {
        JniUpnp.stopControlPoint();
    }

    /** Searches and waits for the answers (about a second); devices arrive through the events. */
    @Implementation
    protected boolean SearchAllDevices()
    {
        return JniUpnp.search();
    }

    @Implementation
    protected UPnPDeviceInfo[] GetDeviceList()
    {
        return JniUpnp.deviceList();
    }

    @Implementation
    protected UPnPIcon[] GetIconList(String udn)
    {
        JniUpnp.Device d = JniUpnp.device(udn);
        return d == null ? null : d.icons;
    }

    /** The renderer's sink protocol info; null when it cannot be had. */
    @Implementation
    protected String GetProtocolInfo(String Udn)
    {
        return JniUpnp.protocolInfo(Udn);
    }

    /** 0 when the device still answers; otherwise it leaves (with its events). */
    @Implementation
    protected int SearchDevice(String UDN)
    {
        return JniUpnp.checkDevice(UDN);
    }

    @Implementation
    protected int PrepareToRemoveAndScan()
    {
        return 0;
    }

    @Implementation
    protected int RemoveAllDevicesAndRescan(int searchIntervalSecs)
    {
        return JniUpnp.removeAllAndRescan(searchIntervalSecs);
    }

    @Implementation
    protected boolean IsSubscribed(String udn)
    {
        return JniUpnp.isSubscribed(udn);
    }

    @Implementation
    protected void Subscribe(String udn)
    {
        JniUpnp.subscribe(udn);
    }

    @Implementation
    protected void UnSubscribe(String udn)
    {
        JniUpnp.Device d = JniUpnp.device(udn);
        if (d != null)
            JniUpnp.unsubscribe(d);
    }

    @Implementation
    protected UPnPAVObject[] Browse(String udn, String obid, int flag, String filter, int startingindex,
            int requestedcount, String sortcriteria)
    {
        return JniUpnp.browse(udn, obid, flag, filter, startingindex, requestedcount, sortcriteria);
    }

    @Implementation
    protected int SetUrl(String udn, UPnPAVObject Object)
    {
        return JniUpnp.setUrl(udn, Object);
    }

    @Implementation
    protected int Play(String udn)
    {
        return JniUpnp.avt(udn, "Play", "Speed", "1");
    }

    @Implementation
    protected int Pause(String udn)
    {
        return JniUpnp.avt(udn, "Pause");
    }

    @Implementation
    protected int Stop(String udn)
    {
        return JniUpnp.avt(udn, "Stop");
    }

    /** target in seconds, sent as H:MM:SS in the given unit (the app uses REL_TIME). */
    @Implementation
    protected int Seek(String udn, String mode, int target)
    {
        return JniUpnp.avt(udn, "Seek", "Unit", mode, "Target", Didl.time(target));
    }

    /** {Track, TrackDuration, RelTime, AbsTime, TrackURI, TrackMetaData}; zero times on failure. */
    @Implementation
    protected String[] GetPositionInfo(String UDN)
    {
        return JniUpnp.positionInfo(UDN);
    }

    /** {state as a PlaybackControllerService.RendererState ordinal, status, speed}; "0" (ERROR) on failure. */
    @Implementation
    protected String[] GetTransportInfo(String udn, int instanceId)
    {
        return JniUpnp.transportInfo(udn);
    }

    /** 0, or -1 when it failed. */
    @Implementation
    protected int SetVolume(String udn, int volume)
    {
        return JniUpnp.setVolume(udn, volume);
    }

    /** The volume, or -1 when it cannot be had. */
    @Implementation
    protected int GetVolume(String udn)
    {
        return JniUpnp.volume(udn);
    }
}
