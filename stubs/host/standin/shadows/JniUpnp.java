/*
 * Keeps one process-wide UPnP stack in static fields guarded by the class lock, and init must
 * succeed before startControlPoint or startServer do anything. SSDP answers and announcements go
 * through found, which fetches and parses the description outside the lock and then records its
 * devices by UDN. leaveLocation drops every device that shares a location. App callbacks run in
 * submission order on the single-thread executor. GENA NOTIFY requests are matched to devices
 * through the per-subscription callback paths that subscribe registers.
 */
package standin.shadows;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;

import com.philips.upnp.UPnPAVObject;
import com.philips.upnp.UPnPControlPoint;
import com.philips.upnp.UPnPDeviceInfo;
import com.philips.upnp.UPnPEventInfo;
import com.philips.upnp.UPnPIcon;
import com.philips.upnp.UPnPInit;
import com.philips.upnp.UPnPMediaServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import philips.myremote.utils.TLog;
import standin.dlna.LocalMediaServer;
import standin.upnp.Didl;
import standin.upnp.Gena;
import standin.upnp.Http;
import standin.upnp.Soap;
import standin.upnp.Ssdp;
import standin.upnp.Xml;

/**
 * Stands in for the core of the native JNIUPnP library: one UPnP stack in the process, holding
 * the control point (discovery, device list, SOAP actions, GENA subscriptions) and the phone's own
 * media server. The shadows of UPnPInit, UPnPControlPoint and UPnPMediaServer call into it.
 * <p>
 * Settings:
 * <ul>
 * <li>{@code standin.upnp.addresses}: comma-separated "host" or "host:port" (port 1900 by default)
 * where the control point looks for UPnP devices, besides the TVs of {@code standin.tv.addresses}
 * (none when both are unset). Loopback has no multicast, so the M-SEARCH goes by unicast to each;
 * the devices send their NOTIFY alive/byebye back to the searching socket.</li>
 * <li>{@code standin.phone.root}: see {@link LocalMediaServer}.</li>
 * </ul>
 * The control point also searches every 30 s (or the interval RemoveAllDevicesAndRescan gives);
 * a device whose description can no longer be fetched then leaves, as one whose announcements
 * expired. Events reach the app on the library's own "JNIUPnP events" thread, as the native
 * library's callbacks came from its threads; a renderer's events are avtDeviceUpdate with
 * deviceSubCode 0 (AVTransport) or 1 (RenderingControl), a server's cdsDeviceUpdate with 0
 * (SystemUpdateID) or 1 (ContainerUpdateIDs).
 * <p>
 * Return codes as the callers test them: 0 for success, the UPnP error code of a device's
 * refusal (e.g. 701, 716), -204 when the device cannot be reached, -205 when it does not answer
 * properly, -207 on a time-out.
 */
public final class JniUpnp
{
    static final String TAG = "JNIUPnP";
    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RCS = "urn:schemas-upnp-org:service:RenderingControl:1";
    private static final String CDS = "urn:schemas-upnp-org:service:ContentDirectory:1";
    private static final String CM = "urn:schemas-upnp-org:service:ConnectionManager:1";
    private static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String MEDIA_SERVER = "urn:schemas-upnp-org:device:MediaServer:1";
    static final int CONNECTION_FAILED = -204;
    static final int NO_RESPONSE = -205;
    static final int TIME_OUT = -207;

    /** A device found by the control point. */
    static final class Device
    {
        String udn;
        String type;
        String location;
        UPnPDeviceInfo info;
        UPnPIcon[] icons;
        /** Service type: {control URL, event URL}. */
        final Map<String, String[]> services = new LinkedHashMap<String, String[]>();
        /** Callback path: {SID, event URL}. */
        final Map<String, String[]> subscriptions = new LinkedHashMap<String, String[]>();
        /** Renderer state as its events told it. */
        String transportState = "NO_MEDIA_PRESENT";
        UPnPAVObject avObject;
        long trackDuration;
    }

    private JniUpnp()
    {
    }

    // Stack state, guarded by JniUpnp.class.
    private static String sAddress;
    private static HttpServer sEventServer;
    private static Ssdp.Client sSsdp;
    private static ExecutorService sEvents;
    private static final AtomicInteger sNextCallback = new AtomicInteger(1);

    // Control point.
    private static UPnPControlPoint sControlPoint;
    private static Timer sSearchTimer;
    private static final Map<String, Device> sDevices = new LinkedHashMap<String, Device>();
    private static final Map<String, Device> sCallbackPaths = new LinkedHashMap<String, Device>();
    private static final Set<String> sSeen = new HashSet<String>();

    // The phone's own media server.
    private static LocalMediaServer sLocalServer;
    private static String sLocalLocation;

    // ---- Stack ------------------------------------------------------------------------------

    static synchronized boolean init(String address, int port)
    {
        if (sAddress != null)
            return address.equals(sAddress);
        try
        {
            sEventServer = HttpServer.create(new java.net.InetSocketAddress(address, port), 16);
            sEventServer.createContext("/gena/", JniUpnp::onNotify);
            sEventServer.start();
            sSsdp = new Ssdp.Client(address, new Ssdp.Client.Listener()
            {
                @Override
                public void alive(String location, String usn)
                {
                    found(location);
                }

                @Override
                public void byebye(String usn, String location)
                {
                    left(usn == null ? null : usn.split("::")[0]);
                }
            });
        }
        catch (IOException e)
        {
            TLog.e(TAG, "Init_UPnP on " + address + ": " + e);
            if (sEventServer != null)
                sEventServer.stop(0);
            sEventServer = null;
            return false;
        }
        sEvents = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "JNIUPnP events");
            t.setDaemon(true);
            return t;
        });
        sAddress = address;
        return true;
    }

    static void deinit()
    {
        // The control point stops first, so the ending app hears of no device leaving.
        stopControlPoint();
        stopServer();
        synchronized (JniUpnp.class)
        {
            if (sAddress == null)
                return;
            sSsdp.close();
            sEventServer.stop(0);
            sEvents.shutdown();
            sAddress = null;
        }
    }

    /**
     * Ends what the library runs and clears the app's static flags (UPnPInit.initialized,
     * UPnPControlPoint.started), as a new process would have them: for a test's tear-down, so
     * that the next test's app starts the library afresh.
     */
    public static void reset()
    {
        deinit();
        ReflectionHelpers.setStaticField(UPnPInit.class, "initialized", false);
        ReflectionHelpers.setStaticField(UPnPControlPoint.class, "started", false);
    }

    /** Runs a callback into the app on the library's event thread. */
    private static synchronized void fire(Runnable callback)
    {
        if (sEvents != null)
        {
            sEvents.execute(() -> {
                try
                {
                    callback.run();
                }
                catch (RuntimeException e)
                {
                    TLog.e(TAG, "callback failed", e);
                }
            });
        }
    }

    private static List<String> searchTargets()
    {
        List<String> list = new ArrayList<String>();
        for (String key : new String[] { "standin.tv.addresses", "standin.upnp.addresses" })
        {
            for (String a : System.getProperty(key, "").split(","))
            {
                if (!a.trim().isEmpty() && !list.contains(a.trim()))
                    list.add(a.trim());
            }
        }
        return list;
    }

    // ---- Control point: discovery -------------------------------------------------------------

    static synchronized boolean startControlPoint(UPnPControlPoint cp)
    {
        if (sAddress == null)
            return false;
        sControlPoint = cp;
        sDevices.clear();
        sCallbackPaths.clear();
        scheduleSearches(30);
        if (sLocalLocation != null)
            announceLater(sLocalLocation);
        return true;
    }

    static void stopControlPoint()
    {
        List<Device> devices;
        synchronized (JniUpnp.class)
        {
            if (sSearchTimer != null)
                sSearchTimer.cancel();
            sSearchTimer = null;
            sControlPoint = null;
            devices = new ArrayList<Device>(sDevices.values());
            sDevices.clear();
            sCallbackPaths.clear();
        }
        for (Device d : devices)
            unsubscribe(d);
    }

    private static synchronized void scheduleSearches(int seconds)
    {
        if (sSearchTimer != null)
            sSearchTimer.cancel();
        sSearchTimer = new Timer("JNIUPnP search", true);
        sSearchTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                search();
            }
        }, seconds * 1000L, seconds * 1000L);
    }

    private static void announceLater(final String location)
    {
        Thread t = new Thread(() -> found(location), "JNIUPnP announce");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Searches the configured addresses, waits for the answers (MX 1 s), and lets the devices that
     * did not answer and whose description is gone leave.
     */
    static boolean search()
    {
        Ssdp.Client ssdp;
        synchronized (JniUpnp.class)
        {
            if (sControlPoint == null)
                return false;
            ssdp = sSsdp;
            sSeen.clear();
        }
        ssdp.search(searchTargets());
        try
        {
            Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        Set<String> silent = new HashSet<String>();
        synchronized (JniUpnp.class)
        {
            for (Device d : sDevices.values())
            {
                if (!sSeen.contains(d.location) && !d.location.equals(sLocalLocation))
                    silent.add(d.location);
            }
        }
        for (String location : silent)
        {
            try
            {
                Http.get(location);
            }
            catch (IOException e)
            {
                leaveLocation(location);
            }
        }
        return true;
    }

    /** A device answered or announced itself: its description is read once, then it arrives. */
    static void found(String location)
    {
        synchronized (JniUpnp.class)
        {
            sSeen.add(location);
            if (sControlPoint == null)
                return;
            for (Device d : sDevices.values())
            {
                if (d.location.equals(location))
                    return;
            }
        }
        String description;
        try
        {
            description = Http.get(location);
        }
        catch (IOException e)
        {
            TLog.w(TAG, "no description at " + location + ": " + e);
            return;
        }
        List<Device> devices = new ArrayList<Device>();
        try
        {
            Element root = Xml.parse(description);
            URL base = new URL(location);
            String urlBase = Xml.text(root, "URLBase");
            if (urlBase != null && !urlBase.isEmpty())
                base = new URL(urlBase);
            readDevice(Xml.child(root, "device"), base, location, devices);
        }
        catch (Exception e)
        {
            TLog.w(TAG, "bad description at " + location + ": " + e);
            return;
        }
        List<Device> arrived = new ArrayList<Device>();
        synchronized (JniUpnp.class)
        {
            if (sControlPoint == null)
                return;
            for (Device d : devices)
            {
                if (!sDevices.containsKey(d.udn))
                {
                    sDevices.put(d.udn, d);
                    arrived.add(d);
                }
            }
        }
        for (final Device d : arrived)
        {
            TLog.i(TAG, "device arriving: " + d.info);
            fire(() -> {
                UPnPControlPoint cp = controlPoint();
                if (cp == null)
                    return;
                if (d.type.equals(MEDIA_RENDERER))
                    cp.mediaRendererDeviceArriving(d.info);
                else if (d.type.equals(MEDIA_SERVER))
                    cp.mediaServerDeviceArriving(d.info);
                cp.deviceArriving(d.info);
            });
        }
    }

    private static synchronized UPnPControlPoint controlPoint()
    {
        return sControlPoint;
    }

    private static String absolute(URL base, String url) throws IOException
    {
        return url == null || url.isEmpty() ? "" : new URL(base, url).toString();
    }

    private static void readDevice(Element e, URL base, String location, List<Device> out) throws IOException
    {
        if (e == null)
            return;
        Device d = new Device();
        d.udn = Xml.text(e, "UDN");
        d.type = Xml.text(e, "deviceType");
        d.location = location;
        UPnPDeviceInfo info = new UPnPDeviceInfo();
        info.setUdn(d.udn);
        info.setFriendlyName(Xml.text(e, "friendlyName"));
        info.setIpaddress(new URL(location).getHost());
        info.setModelName(Xml.text(e, "modelName"));
        info.setModelDescription(Xml.text(e, "modelDescription"));
        info.setPresentationUrl(absolute(base, Xml.text(e, "presentationURL")));
        info.setextPresentationUrlLarge("");
        String wof = Xml.text(e, "X_wofDeviceID");
        info.setWofDeviceID(wof == null ? "" : wof);
        String wofMethod = Xml.text(e, "X_wofMethodType");
        info.setWofMethodType(wofMethod == null ? "" : wofMethod);
        d.info = info;
        List<UPnPIcon> icons = new ArrayList<UPnPIcon>();
        for (Element icon : Xml.children(Xml.child(e, "iconList"), "icon"))
        {
            try
            {
                icons.add(new UPnPIcon(absolute(base, Xml.text(icon, "url")), Xml.text(icon, "mimetype"),
                        Integer.parseInt(Xml.text(icon, "width")), Integer.parseInt(Xml.text(icon, "height"))));
            }
            catch (NumberFormatException | NullPointerException ex)
            {
                // an icon without a size is left out
            }
        }
        d.icons = icons.toArray(new UPnPIcon[0]);
        for (Element s : Xml.children(Xml.child(e, "serviceList"), "service"))
        {
            d.services.put(Xml.text(s, "serviceType"),
                    new String[] { absolute(base, Xml.text(s, "controlURL")), absolute(base, Xml.text(s, "eventSubURL")) });
        }
        if (d.udn != null && d.type != null)
            out.add(d);
        for (Element sub : Xml.children(Xml.child(e, "deviceList"), "device"))
            readDevice(sub, base, location, out);
    }

    /** ssdp:byebye: the device and the others of its description leave. */
    static void left(String udn)
    {
        String location;
        synchronized (JniUpnp.class)
        {
            Device d = udn == null ? null : sDevices.get(udn);
            if (d == null)
                return;
            location = d.location;
        }
        leaveLocation(location);
    }

    private static void leaveLocation(String location)
    {
        List<Device> gone = new ArrayList<Device>();
        synchronized (JniUpnp.class)
        {
            for (Device d : new ArrayList<Device>(sDevices.values()))
            {
                if (d.location.equals(location))
                {
                    sDevices.remove(d.udn);
                    sCallbackPaths.values().removeIf(v -> v == d);
                    gone.add(d);
                }
            }
        }
        for (final Device d : gone)
        {
            TLog.i(TAG, "device leaving: " + d.info);
            fire(() -> {
                UPnPControlPoint cp = controlPoint();
                if (cp == null)
                    return;
                cp.deviceLeaving(d.info);
                if (d.type.equals(MEDIA_RENDERER))
                    cp.mediaRendererDeviceLeaving(d.info);
                else if (d.type.equals(MEDIA_SERVER))
                    cp.mediaServerDeviceLeaving(d.info);
            });
        }
    }

    static synchronized Device device(String udn)
    {
        return udn == null ? null : sDevices.get(udn);
    }

    static synchronized UPnPDeviceInfo[] deviceList()
    {
        List<UPnPDeviceInfo> list = new ArrayList<UPnPDeviceInfo>();
        for (Device d : sDevices.values())
            list.add(d.info);
        return list.toArray(new UPnPDeviceInfo[0]);
    }

    /** The app has cleared its list: the library forgets its devices and searches again. */
    static int removeAllAndRescan(int intervalSeconds)
    {
        List<Device> devices;
        synchronized (JniUpnp.class)
        {
            if (sControlPoint == null)
                return -1;
            devices = new ArrayList<Device>(sDevices.values());
            sDevices.clear();
            sCallbackPaths.clear();
            scheduleSearches(intervalSeconds > 0 ? intervalSeconds : 30);
        }
        for (Device d : devices)
            unsubscribe(d);
        Thread t = new Thread(() -> {
            String local;
            synchronized (JniUpnp.class)
            {
                local = sLocalLocation;
            }
            if (local != null)
                found(local);
            search();
        }, "JNIUPnP rescan");
        t.setDaemon(true);
        t.start();
        return 0;
    }

    /** Checks that the device is still there; it leaves when its description is gone. */
    static int checkDevice(String udn)
    {
        Device d = device(udn);
        if (d == null)
            return -1;
        try
        {
            Http.get(d.location);
            return 0;
        }
        catch (IOException e)
        {
            leaveLocation(d.location);
            return CONNECTION_FAILED;
        }
    }

    // ---- Control point: actions ---------------------------------------------------------------

    static int errorCode(IOException e)
    {
        if (e instanceof ConnectException)
            return CONNECTION_FAILED;
        if (e instanceof SocketTimeoutException)
            return TIME_OUT;
        return NO_RESPONSE;
    }

    /** Calls an action of a device's service. */
    static Map<String, String> call(String udn, String serviceType, String action, String... args)
            throws Soap.Fault, IOException
    {
        Device d = device(udn);
        String[] urls = d == null ? null : d.services.get(serviceType);
        if (urls == null)
            throw new ConnectException("no " + serviceType + " on " + udn);
        return Soap.call(urls[0], serviceType, action, args);
    }

    /** An AVTransport or RenderingControl action on instance 0; returns 0 or the error code. */
    static int control(String udn, String serviceType, String action, String... args)
    {
        String[] all = new String[args.length + 2];
        all[0] = "InstanceID";
        all[1] = "0";
        System.arraycopy(args, 0, all, 2, args.length);
        try
        {
            call(udn, serviceType, action, all);
            return 0;
        }
        catch (Soap.Fault f)
        {
            return f.code;
        }
        catch (IOException e)
        {
            return errorCode(e);
        }
    }

    static int avt(String udn, String action, String... args)
    {
        return control(udn, AVT, action, args);
    }

    static String protocolInfo(String udn)
    {
        try
        {
            return call(udn, CM, "GetProtocolInfo").get("Sink");
        }
        catch (Soap.Fault | IOException e)
        {
            return null;
        }
    }

    private static int ordinal(String transportState)
    {
        List<String> states = Arrays.asList("ERROR", "PLAYING", "PAUSED_PLAYBACK", "STOPPED", "TRANSITIONING",
                "RECORDING", "NO_MEDIA_PRESENT");
        int i = states.indexOf(transportState);
        return i < 0 ? 0 : i;
    }

    /** {state as a PlaybackControllerService.RendererState ordinal, status, speed}. */
    static String[] transportInfo(String udn)
    {
        try
        {
            Map<String, String> r = call(udn, AVT, "GetTransportInfo", "InstanceID", "0");
            return new String[] { String.valueOf(ordinal(r.get("CurrentTransportState"))),
                    r.get("CurrentTransportStatus"), r.get("CurrentSpeed") };
        }
        catch (Soap.Fault | IOException e)
        {
            return new String[] { "0", "ERROR_OCCURRED", "1" };
        }
    }

    /** {Track, TrackDuration, RelTime, AbsTime, TrackURI, TrackMetaData}, times as H:MM:SS. */
    static String[] positionInfo(String udn)
    {
        try
        {
            Map<String, String> r = call(udn, AVT, "GetPositionInfo", "InstanceID", "0");
            return new String[] { r.get("Track"), r.get("TrackDuration"), r.get("RelTime"), r.get("AbsTime"),
                    r.get("TrackURI"), r.get("TrackMetaData") };
        }
        catch (Soap.Fault | IOException e)
        {
            return new String[] { "0", "0:00:00", "0:00:00", "0:00:00", "", "" };
        }
    }

    static int volume(String udn)
    {
        try
        {
            return Integer.parseInt(call(udn, RCS, "GetVolume", "InstanceID", "0", "Channel", "Master")
                    .get("CurrentVolume").trim());
        }
        catch (Soap.Fault | IOException | RuntimeException e)
        {
            return -1;
        }
    }

    static int setVolume(String udn, int volume)
    {
        return control(udn, RCS, "SetVolume", "Channel", "Master", "DesiredVolume", String.valueOf(volume)) == 0 ? 0 : -1;
    }

    /**
     * Sends an object to a renderer: the first res whose format the renderer plays (else the
     * first res), with the object's DIDL-Lite as metadata.
     */
    static int setUrl(String udn, UPnPAVObject object)
    {
        if (object == null || object.resources.isEmpty())
            return 716;
        String sink = protocolInfo(udn);
        String lowerSink = sink == null ? "" : sink.toLowerCase();
        UPnPAVObject.Resource chosen = object.resources.get(0);
        for (UPnPAVObject.Resource r : object.resources)
        {
            String[] fields = r.protocolInfo == null ? new String[0] : r.protocolInfo.split(":");
            if (fields.length < 4 || !lowerSink.contains(fields[2].toLowerCase()))
                continue;
            int pn = fields[3].indexOf("DLNA.ORG_PN=");
            if (pn < 0 || lowerSink.contains(fields[3].substring(pn).split(";")[0].toLowerCase()))
            {
                chosen = r;
                break;
            }
        }
        Didl.Obj o = new Didl.Obj();
        o.id = object.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_ID);
        o.parentId = object.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_PARENT_ID);
        o.title = object.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_TITLE);
        o.upnpClass = object.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_CLASS);
        o.artist = object.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_ARTIST);
        o.album = object.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_ALBUM);
        o.albumArtUri = object.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_ALBUM_ART_URI);
        Didl.Res res = new Didl.Res(chosen.url, chosen.protocolInfo);
        if (chosen.duration > 0)
            res.duration = chosen.duration;
        o.res.add(res);
        return avt(udn, "SetAVTransportURI", "CurrentURI", chosen.url, "CurrentURIMetaData",
                Didl.toXml(java.util.Collections.singletonList(o)));
    }

    /** Browse; null for no result, one object carrying the error code (key 50) on failure. */
    static UPnPAVObject[] browse(String udn, String objectId, int flag, String filter, int start, int count, String sort)
    {
        int error;
        try
        {
            Map<String, String> r = call(udn, CDS, "Browse", "ObjectID", objectId.isEmpty() ? "0" : objectId,
                    "BrowseFlag", flag == 1 ? "BrowseDirectChildren" : "BrowseMetadata", "Filter",
                    filter == null || filter.isEmpty() ? "*" : filter, "StartingIndex", String.valueOf(start),
                    "RequestedCount", String.valueOf(count), "SortCriteria", sort == null ? "" : sort);
            List<UPnPAVObject> objects = parseDidl(r.get("Result"));
            if (objects.isEmpty())
                return null;
            int total = Integer.parseInt(r.get("TotalMatches").trim());
            for (UPnPAVObject o : objects)
                o.setIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_TOTAL_MATCHES, total);
            return objects.toArray(new UPnPAVObject[0]);
        }
        catch (Soap.Fault f)
        {
            error = f.code;
        }
        catch (IOException e)
        {
            error = errorCode(e);
        }
        catch (Exception e)
        {
            TLog.w(TAG, "bad Browse result from " + udn + ": " + e);
            error = NO_RESPONSE;
        }
        UPnPAVObject failed = new UPnPAVObject();
        failed.setIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_BROWSE_ERROR, error);
        return new UPnPAVObject[] { failed };
    }

    private static int objectType(boolean container, String upnpClass)
    {
        if (container)
            return 0;
        String c = upnpClass == null ? "" : upnpClass;
        if (c.startsWith("object.item.audioItem"))
            return 2;
        if (c.startsWith("object.item.videoItem"))
            return 3;
        if (c.startsWith("object.item.imageItem"))
            return 4;
        if (c.startsWith("object.item.epgItem"))
            return 6;
        if (c.startsWith("object.item.textItem"))
            return 7;
        return c.contains("application") ? 5 : 1;
    }

    private static void putInt(UPnPAVObject o, int key, String value)
    {
        try
        {
            if (value != null)
                o.setIntegerValue(key, Integer.parseInt(value.trim()));
        }
        catch (NumberFormatException e)
        {
            // left unset
        }
    }

    /** The objects of a DIDL-Lite document, keyed as the app reads them. */
    static List<UPnPAVObject> parseDidl(String didl) throws Exception
    {
        List<UPnPAVObject> list = new ArrayList<UPnPAVObject>();
        if (didl == null || didl.trim().isEmpty())
            return list;
        for (Element e : Xml.children(Xml.parse(didl), null))
        {
            boolean container = "container".equals(e.getLocalName());
            if (!container && !"item".equals(e.getLocalName()))
                continue;
            UPnPAVObject o = new UPnPAVObject();
            o.setStringValue(UPnPAVObject.UPnP_AV_OBJECT_ID, Xml.attr(e, "id"));
            o.setStringValue(UPnPAVObject.UPnP_AV_OBJECT_PARENT_ID, Xml.attr(e, "parentID"));
            o.setStringValue(UPnPAVObject.UPnP_AV_OBJECT_TITLE, Xml.text(e, "title"));
            o.setStringValue(UPnPAVObject.UPnP_AV_OBJECT_ARTIST, Xml.text(e, "artist"));
            o.setStringValue(UPnPAVObject.UPnP_AV_OBJECT_ALBUM, Xml.text(e, "album"));
            String upnpClass = Xml.text(e, "class");
            o.setStringValue(UPnPAVObject.UPnP_AV_OBJECT_CLASS, upnpClass);
            o.setStringValue(UPnPAVObject.UPnP_AV_OBJECT_ALBUM_ART_URI, Xml.text(e, "albumArtURI"));
            o.setIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_TYPE, objectType(container, upnpClass));
            putInt(o, UPnPAVObject.UPnP_AV_OBJECT_CHILD_COUNT, Xml.attr(e, "childCount"));
            putInt(o, UPnPAVObject.UPnP_AV_OBJECT_CHANNEL_NR, Xml.text(e, "channelNr"));
            putInt(o, UPnPAVObject.UPnP_AV_OBJECT_CONTAINER_UPDATE_ID, Xml.text(e, "containerUpdateID"));
            for (Element id : Xml.children(e, "channelID"))
            {
                addMulti(o, UPnPAVObject.UPnP_AV_OBJECT_CHANNEL_ID, id.getTextContent().trim());
                addMulti(o, UPnPAVObject.UPnP_AV_OBJECT_CHANNEL_TYPE, Xml.attr(id, "type"));
            }
            for (Element res : Xml.children(e, "res"))
            {
                int duration = Didl.seconds(Xml.attr(res, "duration"));
                o.resources.add(new UPnPAVObject.Resource(res.getTextContent().trim(), Xml.attr(res, "protocolInfo"),
                        Math.max(duration, 0)));
            }
            if (!o.resources.isEmpty() && o.resources.get(0).protocolInfo != null)
            {
                o.setStringValue(UPnPAVObject.UPnP_AV_OBJECT_MIME_TYPE,
                        UPnPAVObject.getMIMEtypeFromProtocolInfo(o.resources.get(0).protocolInfo));
            }
            list.add(o);
        }
        return list;
    }

    private static void addMulti(UPnPAVObject o, int key, String value)
    {
        ArrayList<String> values = o.multiValues.get(key);
        if (values == null)
        {
            values = new ArrayList<String>();
            o.multiValues.put(key, values);
        }
        values.add(value);
    }

    // ---- Control point: eventing --------------------------------------------------------------

    static synchronized boolean isSubscribed(String udn)
    {
        Device d = sDevices.get(udn);
        return d != null && !d.subscriptions.isEmpty();
    }

    /** Subscribes to each evented service of the device. */
    static void subscribe(String udn)
    {
        Device d = device(udn);
        if (d == null)
            return;
        String base;
        synchronized (JniUpnp.class)
        {
            if (sEventServer == null)
                return;
            base = "http://" + sAddress + ":" + sEventServer.getAddress().getPort();
        }
        for (Map.Entry<String, String[]> s : d.services.entrySet())
        {
            String eventUrl = s.getValue()[1];
            if (eventUrl.isEmpty() || !Arrays.asList(AVT, RCS, CDS).contains(s.getKey()))
                continue;
            String path = "/gena/" + sNextCallback.getAndIncrement() + "/" + s.getKey().split(":")[3];
            synchronized (JniUpnp.class)
            {
                // Known before the SUBSCRIBE answer: the initial event may come first.
                sCallbackPaths.put(path, d);
            }
            try
            {
                String sid = Gena.subscribe(eventUrl, base + path);
                synchronized (JniUpnp.class)
                {
                    d.subscriptions.put(path, new String[] { sid, eventUrl });
                }
            }
            catch (IOException e)
            {
                TLog.w(TAG, "SUBSCRIBE " + eventUrl + ": " + e);
                synchronized (JniUpnp.class)
                {
                    sCallbackPaths.remove(path);
                }
            }
        }
    }

    static void unsubscribe(Device d)
    {
        List<String[]> subscriptions;
        synchronized (JniUpnp.class)
        {
            subscriptions = new ArrayList<String[]>(d.subscriptions.values());
            for (String path : d.subscriptions.keySet())
                sCallbackPaths.remove(path);
            d.subscriptions.clear();
        }
        for (String[] s : subscriptions)
        {
            try
            {
                Gena.unsubscribe(s[1], s[0]);
            }
            catch (IOException e)
            {
                // the device is gone; so is the subscription
            }
        }
    }

    /** A NOTIFY from a device: its changed variables become the app's events. */
    private static void onNotify(HttpExchange ex) throws IOException
    {
        String path = ex.getRequestURI().getPath();
        String body = Http.body(ex);
        Device d;
        synchronized (JniUpnp.class)
        {
            d = sCallbackPaths.get(path);
        }
        Http.send(ex, d == null ? 412 : 200, null, new byte[0]);
        if (d == null || !"NOTIFY".equals(ex.getRequestMethod()))
            return;
        String service = path.substring(path.lastIndexOf('/') + 1);
        try
        {
            for (Element property : Xml.children(Xml.parse(body), "property"))
            {
                for (Element variable : Xml.children(property, null))
                    event(d, service, variable.getLocalName(), variable.getTextContent());
            }
        }
        catch (Exception e)
        {
            TLog.w(TAG, "bad NOTIFY from " + d.udn + ": " + e);
        }
    }

    private static void event(Device d, String service, String variable, String value) throws Exception
    {
        final UPnPEventInfo info = new UPnPEventInfo();
        info.UDN = d.udn;
        if (service.equals("ContentDirectory"))
        {
            if (variable.equals("SystemUpdateID"))
            {
                info.deviceSubCode = 0;
            }
            else if (variable.equals("ContainerUpdateIDs") && !value.trim().isEmpty())
            {
                info.deviceSubCode = 1;
                info.ContainerUpdateIDs = value.trim();
            }
            else
            {
                return;
            }
            fire(() -> {
                UPnPControlPoint cp = controlPoint();
                if (cp != null)
                    cp.cdsDeviceUpdate(info);
            });
            return;
        }
        if (!variable.equals("LastChange"))
            return;
        Element instance = Xml.child(Xml.parse(value), "InstanceID");
        synchronized (JniUpnp.class)
        {
            if (service.equals("AVTransport"))
            {
                for (Element e : Xml.children(instance, null))
                {
                    String val = Xml.attr(e, "val");
                    if (e.getLocalName().equals("TransportState"))
                        d.transportState = val;
                    else if (e.getLocalName().equals("CurrentTrackMetaData"))
                    {
                        List<UPnPAVObject> objects = parseDidl(val);
                        d.avObject = objects.isEmpty() ? null : objects.get(0);
                    }
                    else if (e.getLocalName().equals("CurrentTrackDuration"))
                        d.trackDuration = Math.max(Didl.seconds(val), 0);
                }
                info.deviceSubCode = 0;
            }
            else
            {
                info.deviceSubCode = 1;
            }
            info.transportState = d.transportState;
            info.avObject = d.avObject;
            info.TrackDuration = d.trackDuration;
        }
        fire(() -> {
            UPnPControlPoint cp = controlPoint();
            if (cp != null)
                cp.avtDeviceUpdate(info);
        });
    }

    // ---- The phone's media server -------------------------------------------------------------

    static boolean startServer(final UPnPMediaServer server, String name, String webDir, String databasePath)
    {
        String address;
        synchronized (JniUpnp.class)
        {
            if (sLocalServer != null)
                return true;
            address = sAddress;
        }
        if (address == null)
            return false;
        final String udn = "uuid:" + UUID.nameUUIDFromBytes(String.valueOf(databasePath).getBytes());
        LocalMediaServer local = new LocalMediaServer(udn, name, webDir, new LocalMediaServer.Events()
        {
            @Override
            public void scanStarted(String folder)
            {
                ReflectionHelpers.callInstanceMethod(server, "onStartScanningFolder",
                        ReflectionHelpers.ClassParameter.from(String.class, udn),
                        ReflectionHelpers.ClassParameter.from(String.class, folder));
            }

            @Override
            public void systemUpdate(int systemUpdateId)
            {
                ReflectionHelpers.callInstanceMethod(server, "onInternalSystemUpdate",
                        ReflectionHelpers.ClassParameter.from(String.class, udn),
                        ReflectionHelpers.ClassParameter.from(int.class, systemUpdateId));
            }

            @Override
            public int duration(String path)
            {
                Integer seconds = ReflectionHelpers.callInstanceMethod(server, "getDurationFromMediaMetaDataRetriever",
                        ReflectionHelpers.ClassParameter.from(String.class, path));
                return seconds == null ? 0 : seconds;
            }
        });
        String location;
        try
        {
            location = local.start(address);
        }
        catch (IOException e)
        {
            TLog.e(TAG, "media server: " + e);
            return false;
        }
        synchronized (JniUpnp.class)
        {
            sLocalServer = local;
            sLocalLocation = location;
        }
        announceLater(location);
        return true;
    }

    static synchronized LocalMediaServer localServer()
    {
        return sLocalServer;
    }

    static void stopServer()
    {
        LocalMediaServer local;
        String location;
        synchronized (JniUpnp.class)
        {
            local = sLocalServer;
            location = sLocalLocation;
            sLocalServer = null;
            sLocalLocation = null;
        }
        if (local == null)
            return;
        local.stop();
        leaveLocation(location);
    }

    /** The server's name changed: it says byebye and comes back under the new name. */
    static void renameServer(String name)
    {
        LocalMediaServer local;
        String location;
        synchronized (JniUpnp.class)
        {
            local = sLocalServer;
            location = sLocalLocation;
        }
        if (local == null)
            return;
        local.setName(name);
        leaveLocation(location);
        announceLater(location);
    }
}
