/*
 * Stand-in: part of the small UPnP stack that replaces the native JNIUPnP library and its devices.
 * A UPnP device: its description, icons and services, served either by a host's HTTP server (the
 * stand-in TV's :49153) or by its own HTTP server and SSDP responder.
 */
package standin.upnp;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class UpnpDevice
{
    /**
     * An HTTP server that devices add their paths to (exact paths).
     */
    public interface Host
    {
        void addHandler(String path, HttpHandler handler);
    }

    /**
     * One service: its SOAP actions and, when it has evented variables, its GENA subscriptions.
     */
    public abstract static class Service implements Gena.State
    {
        public final String type;
        public final String id;
        /** Last path segment of its control, event and SCPD URLs. */
        public final String name;
        protected final Gena gena;

        protected Service(String type, String id, String name, boolean evented)
        {
            this.type = type;
            this.id = id;
            this.name = name;
            this.gena = evented ? new Gena(name, this) : null;
        }

        /** Names of the actions, for the SCPD. */
        protected abstract String[] actions();

        /** Handles one action: replies with Soap.reply or Soap.fault. */
        protected abstract void action(HttpExchange ex, Soap.Request request) throws IOException;

        @Override
        public Map<String, String> eventedState()
        {
            return Collections.emptyMap();
        }

        /** Sends changed evented variables to the subscribers. */
        protected void publish(Map<String, String> changed)
        {
            if (gena != null)
                gena.publish(changed);
        }
    }

    public final String udn;
    public final String deviceType;
    public String friendlyName;
    public String manufacturer = "StandIn";
    public String modelName;
    public String modelDescription;
    /** Relative to the description, or absolute; null leaves it out. */
    public String presentationUrl;
    /** Vendor elements written as sti:NAME (the stand-in namespace). */
    public final Map<String, String> vendorElements = new LinkedHashMap<String, String>();
    protected final List<Service> services = new ArrayList<Service>();
    /** Path prefix of all its URLs, e.g. "/upnp" or "" for a device with its own server. */
    protected final String prefix;
    private final Color mIconColor;

    private HttpServer mServer;
    private Ssdp.Responder mResponder;
    private String mBaseUrl;

    protected UpnpDevice(String udn, String deviceType, String prefix, Color iconColor)
    {
        this.udn = udn;
        this.deviceType = deviceType;
        this.prefix = prefix;
        mIconColor = iconColor;
    }

    public String descriptionPath()
    {
        return prefix + "/" + deviceType.split(":")[3] + ".xml";
    }

    /**
     * "http://address:port" of the server that hosts it; set by serve or attach.
     */
    public String baseUrl()
    {
        return mBaseUrl;
    }

    /**
     * The device element, for a root description or for a host's deviceList.
     */
    public String deviceXml()
    {
        StringBuilder b = new StringBuilder("<device>");
        b.append("<deviceType>").append(deviceType).append("</deviceType>");
        b.append("<friendlyName>").append(Xml.escape(friendlyName)).append("</friendlyName>");
        b.append("<manufacturer>").append(Xml.escape(manufacturer)).append("</manufacturer>");
        b.append("<modelDescription>").append(Xml.escape(modelDescription)).append("</modelDescription>");
        b.append("<modelName>").append(Xml.escape(modelName)).append("</modelName>");
        b.append("<UDN>").append(udn).append("</UDN>");
        for (Map.Entry<String, String> e : vendorElements.entrySet())
        {
            b.append("<sti:").append(e.getKey()).append(" xmlns:sti=\"urn:standin:device-1-0\">")
                    .append(Xml.escape(e.getValue())).append("</sti:").append(e.getKey()).append('>');
        }
        b.append("<iconList>");
        for (int size : new int[] { 48, 120 })
        {
            b.append("<icon><mimetype>image/png</mimetype><width>").append(size).append("</width><height>").append(size)
                    .append("</height><depth>24</depth><url>").append(prefix).append("/icon_").append(size)
                    .append(".png</url></icon>");
        }
        b.append("</iconList><serviceList>");
        for (String s : serviceXmls())
            b.append(s);
        b.append("</serviceList>");
        if (presentationUrl != null)
            b.append("<presentationURL>").append(Xml.escape(presentationUrl)).append("</presentationURL>");
        return b.append("</device>").toString();
    }

    /**
     * The service elements, for its own description or for the serviceList of a host's device.
     */
    public List<String> serviceXmls()
    {
        List<String> list = new ArrayList<String>();
        for (Service s : services)
        {
            list.add("<service><serviceType>" + s.type + "</serviceType><serviceId>" + s.id + "</serviceId><SCPDURL>"
                    + prefix + "/scpd/" + s.name + ".xml</SCPDURL><controlURL>" + prefix + "/control/" + s.name
                    + "</controlURL><eventSubURL>" + (s.gena == null ? "" : prefix + "/event/" + s.name)
                    + "</eventSubURL></service>");
        }
        return list;
    }

    public String descriptionXml()
    {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>" + deviceXml() + "</root>";
    }

    /**
     * Search targets with their USNs, for an SSDP responder: {ST, USN}.
     */
    public List<String[]> searchTargets()
    {
        List<String[]> list = new ArrayList<String[]>();
        list.add(new String[] { "upnp:rootdevice", udn + "::upnp:rootdevice" });
        list.add(new String[] { udn, udn });
        list.add(new String[] { deviceType, udn + "::" + deviceType });
        for (Service s : services)
            list.add(new String[] { s.type, udn + "::" + s.type });
        return list;
    }

    private byte[] icon(int size) throws IOException
    {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, size, size);
        g.setColor(mIconColor);
        g.fillRoundRect(size / 8, size / 8, size * 3 / 4, size * 3 / 4, size / 4, size / 4);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private String scpd(Service s)
    {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
        for (String a : s.actions())
            b.append("<action><name>").append(a).append("</name></action>");
        return b.append("</actionList><serviceStateTable/></scpd>").toString();
    }

    /**
     * Adds the description, icons, SCPDs, control and event URLs to the host. baseUrl is
     * "http://address:port" of the host.
     */
    public void attach(Host host, String baseUrl)
    {
        host.addHandler(descriptionPath(), ex -> Http.send(ex, 200, "text/xml; charset=\"utf-8\"", descriptionXml()));
        for (final int size : new int[] { 48, 120 })
            host.addHandler(prefix + "/icon_" + size + ".png", ex -> Http.send(ex, 200, "image/png", icon(size)));
        attachServices(host, baseUrl);
    }

    /**
     * Adds only the SCPD, control and event URLs of its services to the host, for a host whose
     * own device takes these services (serviceXmls).
     */
    public void attachServices(Host host, String baseUrl)
    {
        mBaseUrl = baseUrl;
        for (final Service s : services)
        {
            host.addHandler(prefix + "/scpd/" + s.name + ".xml", ex -> Http.send(ex, 200, "text/xml; charset=\"utf-8\"", scpd(s)));
            host.addHandler(prefix + "/control/" + s.name, ex -> {
                try
                {
                    if (!"POST".equals(ex.getRequestMethod()))
                    {
                        Http.send(ex, 405, null, new byte[0]);
                        return;
                    }
                    Soap.Request r = Soap.read(ex);
                    if (!java.util.Arrays.asList(s.actions()).contains(r.action))
                        Soap.fault(ex, 401, "Invalid Action");
                    else
                        s.action(ex, r);
                }
                catch (RuntimeException e)
                {
                    e.printStackTrace();
                    Soap.fault(ex, 501, "Action Failed");
                }
            });
            if (s.gena != null)
                host.addHandler(prefix + "/event/" + s.name, s.gena::handle);
        }
    }

    /**
     * Serves the device as a root device from its own HTTP server on address:httpPort (0 picks a
     * port), with an SSDP responder on address:ssdpPort (none when ssdpPort is negative).
     * Returns the LOCATION of its description.
     */
    public String serve(String address, int httpPort, int ssdpPort) throws IOException
    {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), httpPort), 16);
        mServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "HTTP " + friendlyName);
            t.setDaemon(true);
            return t;
        }));
        final HttpServer server = mServer;
        attach((path, handler) -> server.createContext(path, handler),
                "http://" + address + ":" + mServer.getAddress().getPort());
        mServer.start();
        String location = baseUrl() + descriptionPath();
        if (ssdpPort >= 0)
        {
            mResponder = new Ssdp.Responder(address, ssdpPort, this, location);
            mResponder.start();
        }
        return location;
    }

    /**
     * Stops its own server and responder, and forgets the subscriptions.
     */
    public void stop()
    {
        if (mResponder != null)
            mResponder.close();
        mResponder = null;
        if (mServer != null)
            mServer.stop(0);
        mServer = null;
        for (Service s : services)
        {
            if (s.gena != null)
                s.gena.clear();
        }
    }
}
