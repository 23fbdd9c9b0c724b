package standin.tv;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for a networked Philips TV: its JointSpace JSON API (HTTP :1925), its UPnP device
 * description (HTTP :49153), its SSDP responder (UDP :1900) and its Wake-on-LAN network card
 * (UDP :9), all on the TV's own address. Plain Java; runs in the same JVM as the app.
 * <p>
 * A TV that is on serves everything. In standby (a POST /1/powerstate "Standby", the Standby key
 * or {@link #standby()}) it says ssdp:byebye and stops answering discovery and its API, as a real
 * TV that is off; only a magic packet carrying its MAC (or {@link #powerOn()}) brings it back.
 * {@link #stop()} takes it off the network altogether (unplugged, silent); {@link #start()} plugs it
 * in and switches it on.
 * <p>
 * Besides the JointSpace paths, :1925 has POST /standin/pair and /standin/unpair, the stand-in's
 * own pairing protocol for the DirectFBInterface replacement (the real one spoke a native protocol),
 * and that replacement's input paths: /standin/rc (RC keys, kept as JointSpace key names),
 * /standin/text (multitap characters, read with the app's key maps, see {@link #MULTITAP}),
 * /standin/hid (keyboard keys), /standin/mouse (pointer moves and clicks) and /standin/cursor
 * (held until the cursor shows or hides). Volume, mute, standby, digits and channel keys act on
 * the state; text goes into the TV's text field. :49153 also serves the web remote page at the
 * presentationURL of the description: a form whose buttons post keys to the TV.
 * <p>
 * Setting: {@code standin.tv.multitap}, the folder of the multitap key maps tv2k9.xml and
 * tv2k10.xml (default src/main/res/raw, the app's own).
 * <p>
 * Other stand-ins plug into the UPnP side with {@link #addUpnpHandler}, {@link #addService} and
 * {@link #addEmbeddedDevice}.
 */
public class StandInTv {

    public static final int JSON_PORT = 1925;
    public static final int UPNP_PORT = 49153;
    public static final int SSDP_PORT = 1900;
    public static final int WOL_PORT = 9;

    public static final String ON = "On";
    public static final String STANDBY = "Standby";

    /** Path of the device description on :49153. */
    public static final String DESCRIPTION_PATH = "/description.xml";
    public static final String MANUFACTURER = "Philips";
    public static final String MODEL_DESCRIPTION = "Philips TV";

    /** How long a /1/notifychange poll is held when nothing changes. */
    private static final long NOTIFY_HOLD_MS = 60 * 1000;
    /** How long a /standin/cursor poll is held (within the 2 s that TvLink waits). */
    private static final long CURSOR_HOLD_MS = 1000;
    /** Digits pressed within this time make one channel number. */
    private static final long DIGITS_MS = 2000;
    public static final String MULTITAP = "standin.tv.multitap";
    /** RC6 system 0 key codes that the TV knows, and their JointSpace key names. */
    private static final Map<Integer, String> RC6_KEYS = new LinkedHashMap<Integer, String>();
    static {
        for (int digit = 0; digit <= 9; digit++) {
            RC6_KEYS.put(digit, "Digit" + digit);
        }
        String[] names = { "Back", "Standby", "Mute", "Info", "VolumeUp", "VolumeDown", "ChannelStepUp",
                "ChannelStepDown", "Options", "Home", "CursorUp", "CursorDown", "CursorLeft", "CursorRight",
                "Confirm", "Record" };
        int[] codes = { 10, 12, 13, 15, 16, 17, 32, 33, 64, 84, 88, 89, 90, 91, 92, 55 };
        for (int i = 0; i < codes.length; i++) {
            RC6_KEYS.put(codes[i], names[i]);
        }
    }
    /** The web remote page's buttons: key name, label. */
    private static final String[][] WEB_REMOTE_KEYS = { { "Standby", "Standby" }, { "VolumeDown", "Vol -" },
            { "Mute", "Mute" }, { "VolumeUp", "Vol +" }, { "ChannelStepDown", "P -" },
            { "ChannelStepUp", "P +" }, { "Home", "Home" } };
    private static final int VOLUME_MIN = 0;
    private static final int VOLUME_MAX = 60;
    private static final int[] ICON_SIZES = { 48, 120 };

    // Identity, given by the run.
    private final String m_address;
    private final String m_friendlyName;
    private final String m_model;
    private final String m_softwareVersion;
    private final String m_jointSpaceId;
    private final String m_mac;
    private final String m_udn;

    // State. Every change goes through changed(), which wakes the notifychange polls.
    private boolean m_plugged = false;
    private String m_power = STANDBY;
    private int m_volume = 20;
    private boolean m_muted = false;
    private String m_currentChannel = null;
    private boolean m_textEntryRequested = false;
    private String m_textEntryInitial = "";
    private String m_contextActivity = "WatchTv";
    private String m_contextMenu = "Playstate";
    private String m_menuLanguage = "English";
    private String m_browserUrl = null;
    private boolean m_wakeOnLan = true;
    private String m_networkType = "Wifi";
    private boolean m_cursorVisible = false;
    private boolean m_jointSpace = true;
    private int m_preset = 1;
    private long m_digitAt = 0;
    private String m_text = "";
    private int m_textCursor = 0;
    private final java.awt.Point m_pointer = new java.awt.Point(960, 540);
    private int m_clicks = 0;
    private final List<String> m_keys = new CopyOnWriteArrayList<String>();
    private final Map<Integer, Boolean> m_pairs = new LinkedHashMap<Integer, Boolean>();
    private int m_nextPairId = 1;

    // Plug-ins on the UPnP side.
    private final Map<String, HttpHandler> m_upnpHandlers = new LinkedHashMap<String, HttpHandler>();
    private final Map<String, HttpHandler> m_jsonHandlers = new LinkedHashMap<String, HttpHandler>();
    private final List<String> m_services = new CopyOnWriteArrayList<String>();
    private final List<String> m_devices = new CopyOnWriteArrayList<String>();

    /** Control points that searched for us; ssdp:alive and byebye go to them (loopback has no multicast). */
    private final Set<SocketAddress> m_controlPoints = new LinkedHashSet<SocketAddress>();

    // Network side.
    private final Object m_closing = new Object();
    private HttpServer m_jsonServer;
    private HttpServer m_upnpServer;
    private ExecutorService m_executor;
    private DatagramSocket m_ssdpSocket;
    private DatagramSocket m_wolSocket;

    public StandInTv(String address, String friendlyName, String model, String softwareVersion,
            String jointSpaceId, String mac) {
        m_address = address;
        m_friendlyName = friendlyName;
        m_model = model;
        m_softwareVersion = softwareVersion;
        m_jointSpaceId = jointSpaceId;
        m_mac = mac.toLowerCase();
        m_udn = "uuid:" + java.util.UUID.nameUUIDFromBytes((m_jointSpaceId + "/" + m_mac)
                .getBytes(StandardCharsets.UTF_8));
    }

    // ---- Run control ----------------------------------------------------------------------

    /** Plugs the TV in (its network card listens for magic packets) and switches it on. */
    public synchronized void start() throws IOException {
        if (m_plugged) {
            return;
        }
        m_plugged = true;
        m_wolSocket = new DatagramSocket(null);
        m_wolSocket.setReuseAddress(true);
        // Bound to the wildcard: a socket on a unicast address gets no broadcasts on Linux; several
        // TVs can share the port this way, and each gets every broadcast.
        m_wolSocket.bind(new InetSocketAddress(WOL_PORT));
        startThread("wol " + m_address, new WolListener(m_wolSocket));
        powerOn();
    }

    /** Unplugs the TV: every server closes at once, nothing is said on the network. */
    public void stop() {
        synchronized (this) {
            if (!m_plugged) {
                return;
            }
            m_plugged = false;
            m_power = STANDBY;
            m_pairs.clear();
            m_wolSocket.close();
            m_wolSocket = null;
            changed();
        }
        closeServers(0);
    }

    /** Switches the TV on, as the magic packet does. No effect when unplugged or already on. */
    public void powerOn() throws IOException {
        synchronized (this) {
            if (!m_plugged || ON.equals(m_power)) {
                return;
            }
            try {
                m_jsonServer = HttpServer.create(new InetSocketAddress(m_address, JSON_PORT), 0);
                m_upnpServer = HttpServer.create(new InetSocketAddress(m_address, UPNP_PORT), 0);
                m_ssdpSocket = new DatagramSocket(null);
                m_ssdpSocket.setReuseAddress(true);
                m_ssdpSocket.bind(new InetSocketAddress(m_address, SSDP_PORT));
            } catch (IOException e) {
                // A port is taken (another TV at this address?): free what was bound. An
                // HttpServer lets go of its port only once started.
                for (HttpServer server : new HttpServer[] { m_jsonServer, m_upnpServer }) {
                    if (server != null) {
                        server.start();
                        server.stop(0);
                    }
                }
                if (m_ssdpSocket != null) m_ssdpSocket.close();
                m_jsonServer = m_upnpServer = null;
                m_ssdpSocket = null;
                throw e;
            }

            m_executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "tv " + m_address);
                t.setDaemon(true);
                return t;
            });
            m_jsonServer.setExecutor(m_executor);
            m_upnpServer.setExecutor(m_executor);
            m_jsonServer.createContext("/", this::handleJson);
            m_upnpServer.createContext("/", this::handleUpnp);
            for (Map.Entry<String, HttpHandler> e : m_upnpHandlers.entrySet()) {
                m_upnpServer.createContext(e.getKey(), e.getValue());
            }
            for (Map.Entry<String, HttpHandler> e : m_jsonHandlers.entrySet()) {
                m_jsonServer.createContext(e.getKey(), e.getValue());
            }
            m_jsonServer.start();
            m_upnpServer.start();
            startThread("ssdp " + m_address, new SsdpResponder(m_ssdpSocket));

            m_power = ON;
            changed();
        }
        notifyControlPoints("ssdp:alive");
    }

    /**
     * Puts the TV in standby: pending notifychange polls get the new power state, the TV says
     * byebye, then its servers close. The network card keeps listening for the magic packet.
     */
    public void standby() {
        synchronized (this) {
            if (!ON.equals(m_power)) {
                return;
            }
            m_power = STANDBY;
            m_pairs.clear();
            changed();
        }
        notifyControlPoints("ssdp:byebye");
        closeServers(1);
    }

    /**
     * One close at a time: a stop() while a standby still closes returns only once the ports are
     * free (the standby's close waits up to a second for the exchange that asked for it).
     */
    private void closeServers(int delaySeconds) {
        synchronized (m_closing) {
            closeServersNow(delaySeconds);
        }
    }

    private void closeServersNow(int delaySeconds) {
        HttpServer json, upnp;
        DatagramSocket ssdp;
        ExecutorService executor;
        synchronized (this) {
            json = m_jsonServer;
            upnp = m_upnpServer;
            ssdp = m_ssdpSocket;
            executor = m_executor;
            m_jsonServer = m_upnpServer = null;
            m_ssdpSocket = null;
            m_executor = null;
        }
        if (ssdp != null) {
            ssdp.close();
        }
        if (json != null) {
            json.stop(delaySeconds);
            upnp.stop(0);
            executor.shutdownNow();
        }
    }

    // ---- Identity and state, for runs and tests --------------------------------------------

    public String getAddress() { return m_address; }
    public String getFriendlyName() { return m_friendlyName; }
    public String getModel() { return m_model; }
    public String getSoftwareVersion() { return m_softwareVersion; }
    public String getJointSpaceId() { return m_jointSpaceId; }
    public String getMac() { return m_mac; }
    public String getUdn() { return m_udn; }

    /** "http://address:49153/description.xml", the LOCATION the TV announces. */
    public String getDescriptionUrl() {
        return "http://" + m_address + ":" + UPNP_PORT + DESCRIPTION_PATH;
    }

    public synchronized boolean isPlugged() { return m_plugged; }
    public synchronized boolean isOn() { return m_plugged && ON.equals(m_power); }
    public synchronized String getPowerState() { return m_power; }
    public synchronized int getVolume() { return m_volume; }
    public synchronized boolean isMuted() { return m_muted; }
    public synchronized String getCurrentChannel() { return m_currentChannel; }
    /** The page the TV's browser shows (POST /1/activities/browser), or null. */
    public synchronized String getBrowserUrl() { return m_browserUrl; }
    public synchronized boolean isTextEntryRequested() { return m_textEntryRequested; }
    public synchronized boolean isPaired() { return !m_pairs.isEmpty(); }
    public synchronized boolean isCursorVisible() { return m_cursorVisible; }
    /** Preset number of the channel shown, which digits and channel keys change (1 at start). */
    public synchronized int getCurrentPreset() { return m_preset; }
    /** The TV's text field: what was typed into it, or the initial text it asked with. */
    public synchronized String getText() { return m_text; }
    /** Where the TV's mouse pointer is, on its 1920x1080 screen. */
    public synchronized java.awt.Point getPointer() { return new java.awt.Point(m_pointer); }
    public synchronized int getClicks() { return m_clicks; }

    /** Keys received, oldest first, as JointSpace key names. */
    public List<String> getReceivedKeys() {
        return Collections.unmodifiableList(new ArrayList<String>(m_keys));
    }

    public synchronized void setCurrentChannel(String channelId) {
        m_currentChannel = channelId;
        changed();
    }

    /** The preset number of the channel shown, as a channel part (TvChannels) knows it. */
    public synchronized void setCurrentPreset(int preset) {
        m_preset = preset;
        changed();
    }

    /** The TV's menu language, as /1/system reports it: an English language name, e.g. "German". */
    public synchronized void setMenuLanguage(String language) {
        m_menuLanguage = language;
    }

    /** The TV asks for text (a search field got focus), or stops asking. */
    public synchronized void setTextEntryRequested(boolean requested, String initialString) {
        m_textEntryRequested = requested;
        m_textEntryInitial = (initialString == null) ? "" : initialString;
        m_text = m_textEntryInitial;
        m_textCursor = m_text.length();
        changed();
    }

    /** What the TV shows, as the JSON "context" reports it (e.g. "WatchTv", "Playstate"). */
    public synchronized void setContext(String activity, String menu) {
        m_contextActivity = activity;
        m_contextMenu = menu;
        changed();
    }

    /** Wake-on-WLAN setting and the kind of network the TV is on ("Wifi" or "Wired"). */
    public synchronized void setWakeOnLan(boolean enabled, String networkType) {
        m_wakeOnLan = enabled;
        m_networkType = networkType;
        changed();
    }

    public synchronized void setCursorVisible(boolean visible) {
        m_cursorVisible = visible;
        changed();
    }

    /** A TV without JointSpace (false) does not answer on :1925; SSDP still finds it. */
    public synchronized void setJointSpace(boolean present) {
        m_jointSpace = present;
    }

    /**
     * A key arrives (JointSpace key names). Volume, mute, standby, digit and channel keys act on
     * the state; Back deletes a character while the TV asks for text.
     */
    public void key(String key) {
        m_keys.add(key);
        if ("Standby".equals(key)) {
            standby();
            return;
        }
        synchronized (this) {
            long now = System.currentTimeMillis();
            if ("VolumeUp".equals(key)) {
                m_volume = Math.min(VOLUME_MAX, m_volume + 1);
            } else if ("VolumeDown".equals(key)) {
                m_volume = Math.max(VOLUME_MIN, m_volume - 1);
            } else if ("Mute".equals(key)) {
                m_muted = !m_muted;
            } else if (key.startsWith("Digit")) {
                int digit = key.charAt(5) - '0';
                m_preset = (now - m_digitAt < DIGITS_MS && m_preset < 100) ? m_preset * 10 + digit : digit;
                m_digitAt = now;
            } else if ("ChannelStepUp".equals(key)) {
                m_preset++;
            } else if ("ChannelStepDown".equals(key)) {
                m_preset = Math.max(1, m_preset - 1);
            } else if ("Back".equals(key) && m_textEntryRequested) {
                textKey(8);
            }
            if (!key.startsWith("Digit")) {
                m_digitAt = 0;
            }
            changed();
        }
    }

    /** An RC key: one the TV knows as its key name, any other as "RC<system>/<sys>/<code>". */
    private void rcKey(int rc, int sys, int cmd) {
        String name = (rc == 3 && sys == 0) ? RC6_KEYS.get(cmd) : null;
        key(name != null ? name : "RC" + rc + "/" + sys + "/" + cmd);
    }

    /**
     * A keyboard key on the text field: 8 deletes, 13 ends the text entry, 61440 and 61441 move
     * the cursor left and right, any other types its character. Called with the lock held.
     */
    private void textKey(int ch) {
        if (ch == 8) {
            if (m_textCursor > 0) {
                m_text = m_text.substring(0, m_textCursor - 1) + m_text.substring(m_textCursor);
                m_textCursor--;
            }
        } else if (ch == 13) {
            m_textEntryRequested = false;
        } else if (ch == 61440) {
            m_textCursor = Math.max(0, m_textCursor - 1);
        } else if (ch == 61441) {
            m_textCursor = Math.min(m_text.length(), m_textCursor + 1);
        } else {
            m_text = m_text.substring(0, m_textCursor) + (char) ch + m_text.substring(m_textCursor);
            m_textCursor++;
        }
        changed();
    }

    /**
     * A multitap character: the repeat-th character of key's sequence in the key map of this
     * model (tv2k9.xml for 2k9, else tv2k10.xml) and of the TV's menu language (2k9: English).
     */
    private synchronized void multitap(int key, int repeat) throws IOException {
        boolean is2k9 = m_model.toLowerCase().startsWith("2k9");
        String language = "eng";
        for (java.util.Locale locale : java.util.Locale.getAvailableLocales()) {
            if (!is2k9 && locale.getDisplayLanguage(java.util.Locale.ENGLISH).equals(m_menuLanguage)) {
                language = locale.getISO3Language();
            }
        }
        java.io.File map = new java.io.File(System.getProperty(MULTITAP, "src/main/res/raw"),
                is2k9 ? "tv2k9.xml" : "tv2k10.xml");
        try {
            NodeList languages = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(map)
                    .getElementsByTagName("language");
            for (int i = 0; i < languages.getLength(); i++) {
                Element element = (Element) languages.item(i);
                if (element.getAttribute("id").equals(language)) {
                    String sequence = element.getElementsByTagName("sequence").item(key).getTextContent();
                    textKey(sequence.charAt(repeat));
                }
            }
        } catch (Exception e) {
            throw new IOException("multitap key map " + map, e);
        }
    }

    /**
     * A /standin/cursor poll: holds until the cursor is no longer as the caller knows it, at most
     * CURSOR_HOLD_MS. Null when the pairing is gone.
     */
    private synchronized JSONObject awaitCursor(int pairId, boolean known) throws JSONException {
        long deadline = System.currentTimeMillis() + CURSOR_HOLD_MS;
        while (m_pairs.containsKey(pairId) && m_cursorVisible == known) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return m_pairs.containsKey(pairId) ? new JSONObject().put("cursor", m_cursorVisible) : null;
    }

    /** The web remote: one form, one button a key, each posting its key name. */
    private synchronized String webRemotePage() {
        StringBuilder buttons = new StringBuilder();
        for (String[] key : WEB_REMOTE_KEYS) {
            buttons.append("<button name=\"key\" value=\"").append(key[0]).append("\">").append(xml(key[1]))
                    .append("</button>\n");
        }
        return "<!DOCTYPE html>\n<html><head><title>" + xml(m_friendlyName) + "</title></head><body>\n"
                + "<h1>" + xml(m_friendlyName) + "</h1>\n<form method=\"post\" action=\"key\">\n" + buttons
                + "</form>\n</body></html>\n";
    }

    // ---- UPnP plug-ins -------------------------------------------------------------------

    /** Adds a handler to the :49153 server (now, and each time the TV comes on). */
    public synchronized void addUpnpHandler(String path, HttpHandler handler) {
        m_upnpHandlers.put(path, handler);
        if (m_upnpServer != null) {
            m_upnpServer.createContext(path, handler);
        }
    }

    /** Adds a handler of its own paths to the :1925 server (now, and each time the TV comes on). */
    public synchronized void addJsonHandler(String path, HttpHandler handler) {
        m_jsonHandlers.put(path, handler);
        if (m_jsonServer != null) {
            m_jsonServer.createContext(path, handler);
        }
    }

    /** Adds a {@code <service>..</service>} element to the root device's serviceList. */
    public void addService(String serviceXml) {
        m_services.add(serviceXml);
    }

    /** Adds a {@code <device>..</device>} element to the root device's deviceList. */
    public void addEmbeddedDevice(String deviceXml) {
        m_devices.add(deviceXml);
    }

    /** The UPnP device description, as served at {@link #DESCRIPTION_PATH}. */
    public String getDescription() {
        StringBuilder icons = new StringBuilder();
        for (int size : ICON_SIZES) {
            icons.append("<icon><mimetype>image/png</mimetype><width>").append(size)
                    .append("</width><height>").append(size).append("</height><depth>24</depth>")
                    // Relative without a leading slash: the app puts the base URL (ending in "/") before it.
                    .append("<url>icons/tv_").append(size).append(".png</url></icon>");
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\" xmlns:pns=\"urn:philips-com:pns\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<device>"
                + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                + "<friendlyName>" + xml(m_friendlyName) + "</friendlyName>"
                + "<manufacturer>" + MANUFACTURER + "</manufacturer>"
                + "<modelDescription>" + MODEL_DESCRIPTION + "</modelDescription>"
                + "<modelName>" + xml(m_model) + "</modelName>"
                + "<UDN>" + m_udn + "</UDN>"
                // A TV has a screen; the app looks only for the element.
                + "<pns:XScreen/>"
                + "<iconList>" + icons + "</iconList>"
                + "<serviceList>" + String.join("", m_services) + "</serviceList>"
                + "<deviceList>" + String.join("", m_devices) + "</deviceList>"
                + "<presentationURL>webremote/index.html</presentationURL>"
                + "</device></root>\n";
    }

    // ---- JSON API on :1925 ------------------------------------------------------------------

    private void handleJson(HttpExchange ex) throws IOException {
        if (!isOn() || !m_jointSpace) {
            // Going to standby: the server still takes connections while it closes.
            ex.close();
            return;
        }
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            boolean post = "POST".equals(method);
            JSONObject body = post ? readJson(ex.getRequestBody()) : null;

            if (path.equals("/1/system") && !post) {
                send(ex, 200, system().toString());
            } else if (path.equals("/1/system/timestamp") && !post) {
                send(ex, 200, new JSONObject().put("timestamp", System.currentTimeMillis() / 1000).toString());
            } else if (path.startsWith("/1/system/") && !post) {
                String key = path.substring("/1/system/".length());
                JSONObject system = system();
                if (system.has(key)) {
                    send(ex, 200, new JSONObject().put(key, system.get(key)).toString());
                } else {
                    send(ex, 404, "");
                }
            } else if (path.equals("/1/powerstate")) {
                if (post) {
                    send(ex, 200, "");
                    if (STANDBY.equals(body.optString("powerstate"))) {
                        // After the reply: standby closes this server.
                        startThread("standby " + m_address, this::standby);
                    }
                } else {
                    send(ex, 200, new JSONObject().put("powerstate", getPowerState()).toString());
                }
            } else if (path.equals("/1/audio/volume")) {
                if (post) {
                    setVolume(body);
                    send(ex, 200, "");
                } else {
                    send(ex, 200, volume().toString());
                }
            } else if (path.equals("/1/activities/browser") && post) {
                // The TV's browser opens the page (the app signs it; the stand-in checks nothing).
                synchronized (this) {
                    m_browserUrl = body.getString("url");
                    changed();
                }
                send(ex, 200, "");
            } else if (path.equals("/1/wifi") && !post) {
                send(ex, 200, wifi().toString());
            } else if (path.equals("/1/input/key") && post) {
                send(ex, 200, "");
                key(body.getString("key"));
            } else if (path.equals("/1/input/textentry")) {
                if (post) {
                    synchronized (this) {
                        m_text = body.getString("currentstring");
                        m_textCursor = m_text.length();
                        m_textEntryRequested = false;
                        changed();
                    }
                    send(ex, 200, "");
                } else {
                    send(ex, 200, textEntry().toString());
                }
            } else if (path.equals("/standin/rc") && post) {
                send(ex, 200, "");
                rcKey(body.getInt("rc"), body.getInt("sys"), body.getInt("cmd"));
            } else if (path.equals("/standin/text") && post) {
                multitap(body.getInt("key"), body.getInt("repeat"));
                send(ex, 200, "");
            } else if (path.equals("/standin/hid") && post) {
                if (body.getBoolean("down")) {
                    synchronized (this) {
                        textKey(body.getInt("key"));
                    }
                }
                send(ex, 200, "");
            } else if (path.equals("/standin/mouse") && post) {
                mouse(body);
                send(ex, 200, "");
            } else if (path.equals("/standin/cursor") && post) {
                JSONObject reply = awaitCursor(body.getInt("pairid"), body.getBoolean("cursor"));
                send(ex, reply == null ? 404 : 200, reply == null ? "" : reply.toString());
            } else if (path.equals("/1/notifychange") && post) {
                JSONObject reply = awaitChange(body);
                if (reply == null) {
                    ex.close();  // unplugged meanwhile: no answer
                } else {
                    send(ex, 200, reply.toString());
                }
            } else if (path.equals("/standin/pair") && post) {
                send(ex, 200, pair(body.optBoolean("mouse")).toString());
            } else if (path.equals("/standin/unpair") && post) {
                unpair(body.getInt("pairid"));
                send(ex, 200, "");
            } else {
                send(ex, 404, "");
            }
        } catch (JSONException e) {
            send(ex, 400, "");
        }
    }

    private synchronized JSONObject system() throws JSONException {
        return new JSONObject()
                .put("name", m_friendlyName)
                .put("model", m_model)
                .put("softwareversion", m_softwareVersion)
                .put("menulanguage", m_menuLanguage)
                .put("id", m_jointSpaceId)
                .put("modeldescription", MODEL_DESCRIPTION);
    }

    private synchronized JSONObject volume() throws JSONException {
        return new JSONObject().put("muted", m_muted).put("current", m_volume)
                .put("min", VOLUME_MIN).put("max", VOLUME_MAX);
    }

    private synchronized void setVolume(JSONObject body) {
        m_muted = body.optBoolean("muted", m_muted);
        m_volume = Math.max(VOLUME_MIN, Math.min(VOLUME_MAX, body.optInt("current", m_volume)));
        changed();
    }

    private synchronized JSONObject textEntry() throws JSONException {
        return new JSONObject().put("textentry", m_textEntryRequested ? "requested" : "not requested")
                .put("currentstring", m_text);
    }

    /** A pointer move {dx, dy} (kept on the screen), or a button going down {button, down}. */
    private synchronized void mouse(JSONObject body) throws JSONException {
        if (body.has("dx")) {
            m_pointer.x = Math.max(0, Math.min(1919, m_pointer.x + body.getInt("dx")));
            m_pointer.y = Math.max(0, Math.min(1079, m_pointer.y + body.getInt("dy")));
        } else if (body.getBoolean("down")) {
            m_clicks++;
        }
        changed();
    }

    private synchronized JSONObject wifi() throws JSONException {
        return new JSONObject().put("wake-on-lan", m_wakeOnLan ? "Enabled" : "Disabled")
                .put("mac", m_mac).put("type", m_networkType);
    }

    private synchronized JSONObject pair(boolean mouse) throws JSONException {
        int id = m_nextPairId++;
        m_pairs.put(id, mouse);
        changed();
        return new JSONObject().put("pairid", id).put("cursor", m_cursorVisible);
    }

    private synchronized void unpair(int pairId) {
        m_pairs.remove(pairId);
        changed();
    }

    /**
     * The /1/notifychange long poll: the app sends the state it knows; the TV answers with each
     * item that differs from its own, at once or as soon as one does, or with {} after
     * NOTIFY_HOLD_MS. Null when the TV was unplugged meanwhile.
     */
    private synchronized JSONObject awaitChange(JSONObject known) throws JSONException {
        long deadline = System.currentTimeMillis() + NOTIFY_HOLD_MS;
        JSONObject reply = notifyDiff(known);
        while (reply.length() == 0 && m_plugged && ON.equals(m_power)) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                return null;
            }
            reply = notifyDiff(known);
        }
        return m_plugged ? reply : null;
    }

    private JSONObject notifyDiff(JSONObject known) throws JSONException {
        JSONObject reply = new JSONObject();
        JSONArray items = known.optJSONArray("notifications");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.has("input/textentry")) {
                String mine = m_textEntryRequested ? "requested" : "not requested";
                if (!mine.equals(item.getJSONObject("input/textentry").optString("textentry"))) {
                    reply.put("input/textentry", new JSONObject().put("textentry", mine)
                            .put("initialstring", m_textEntryInitial));
                }
            }
            if (item.has("context")) {
                JSONObject context = item.getJSONObject("context");
                if (!m_contextActivity.equals(context.optString("activity"))
                        || !m_contextMenu.equals(context.optString("menu"))) {
                    reply.put("context", new JSONObject().put("activity", m_contextActivity)
                            .put("menu", m_contextMenu));
                }
            }
            if (item.has("power_state")) {
                if (!m_power.equals(item.getJSONObject("power_state").optString("powerstate"))) {
                    reply.put("power_state", new JSONObject().put("powerstate", m_power));
                }
            }
            if (item.has("wake-on-lan")) {
                if (!(m_wakeOnLan ? "Enabled" : "Disabled").equals(item.optString("wake-on-lan"))) {
                    reply.put("Wifi", wifi());
                }
            }
        }
        return reply;
    }

    /** Called with the lock held after each state change. */
    private void changed() {
        notifyAll();
    }

    // ---- UPnP HTTP on :49153 ------------------------------------------------------------------

    private void handleUpnp(HttpExchange ex) throws IOException {
        if (!isOn()) {
            ex.close();
            return;
        }
        String path = ex.getRequestURI().getPath();
        if (path.equals(DESCRIPTION_PATH) && "GET".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
            send(ex, 200, getDescription());
            return;
        }
        if (path.equals("/webremote/index.html") && "GET".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            send(ex, 200, webRemotePage());
            return;
        }
        if (path.equals("/webremote/key") && "POST".equals(ex.getRequestMethod())) {
            // The form's body: key=<name>. The page comes back after the key.
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Location", "index.html");
            send(ex, 303, "");
            key(java.net.URLDecoder.decode(form.substring(form.indexOf('=') + 1), StandardCharsets.UTF_8));
            return;
        }
        for (int size : ICON_SIZES) {
            if (path.equals("/icons/tv_" + size + ".png")) {
                ex.getResponseHeaders().set("Content-Type", "image/png");
                byte[] png = icon(size);
                ex.sendResponseHeaders(200, png.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(png);
                }
                return;
            }
        }
        send(ex, 404, "");
    }

    /** A TV drawn at the given size: dark screen in a grey frame. */
    private static byte[] icon(int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.LIGHT_GRAY);
        g.fillRect(0, 0, size, size);
        g.setColor(Color.DARK_GRAY);
        g.fillRect(size / 8, size / 5, size * 3 / 4, size / 2);
        g.fillRect(size * 3 / 8, size * 3 / 4, size / 4, size / 10);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- SSDP on :1900 ----------------------------------------------------------------------

    /**
     * Answers M-SEARCH requests (unicast, to the sender) for ssdp:all, upnp:rootdevice, a UDN or
     * a device or service type of the description.
     */
    private class SsdpResponder implements Runnable {
        private final DatagramSocket m_socket;

        SsdpResponder(DatagramSocket socket) {
            m_socket = socket;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[2048];
            while (!m_socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    m_socket.receive(packet);
                    Map<String, String> headers = parseSsdp(
                            new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                    if (!"M-SEARCH * HTTP/1.1".equals(headers.get("")) || !"\"ssdp:discover\"".equals(headers.get("MAN"))) {
                        continue;
                    }
                    String st = headers.get("ST");
                    synchronized (StandInTv.this) {
                        m_controlPoints.remove(packet.getSocketAddress());
                        m_controlPoints.add(packet.getSocketAddress());
                        if (m_controlPoints.size() > 16) {
                            m_controlPoints.remove(m_controlPoints.iterator().next());
                        }
                    }
                    for (String[] target : searchTargets()) {
                        if ("ssdp:all".equals(st) || target[0].equals(st)) {
                            String reply = "HTTP/1.1 200 OK\r\n"
                                    + "CACHE-CONTROL: max-age=1800\r\n"
                                    + "EXT:\r\n"
                                    + "LOCATION: " + getDescriptionUrl() + "\r\n"
                                    + "SERVER: Linux/3.0 UPnP/1.0 StandInTv/1.0\r\n"
                                    + "ST: " + target[0] + "\r\n"
                                    + "USN: " + target[1] + "\r\n\r\n";
                            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                            m_socket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                        }
                    }
                } catch (IOException e) {
                    // closed: the TV went off
                }
            }
        }
    }

    /** Sends NOTIFY ssdp:alive or ssdp:byebye for each search target to the known control points. */
    private void notifyControlPoints(String nts) {
        List<SocketAddress> targets;
        synchronized (this) {
            targets = new ArrayList<SocketAddress>(m_controlPoints);
        }
        if (targets.isEmpty()) {
            return;
        }
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(m_address), 0))) {
            for (String[] target : searchTargets()) {
                // LOCATION also in byebye: the app drops callbacks without a valid LOCATION.
                String message = "NOTIFY * HTTP/1.1\r\n"
                        + "HOST: 239.255.255.250:1900\r\n"
                        + "CACHE-CONTROL: max-age=1800\r\n"
                        + "LOCATION: " + getDescriptionUrl() + "\r\n"
                        + "NT: " + target[0] + "\r\n"
                        + "NTS: " + nts + "\r\n"
                        + "SERVER: Linux/3.0 UPnP/1.0 StandInTv/1.0\r\n"
                        + "USN: " + target[1] + "\r\n\r\n";
                byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
                for (SocketAddress to : targets) {
                    socket.send(new DatagramPacket(bytes, bytes.length, to));
                }
            }
        } catch (IOException e) {
            // nobody to tell
        }
    }

    /**
     * {NT/ST, USN} pairs of the description: upnp:rootdevice, then for each device its UDN and
     * type, then its service types.
     */
    private List<String[]> searchTargets() {
        List<String[]> targets = new ArrayList<String[]>();
        targets.add(new String[] { "upnp:rootdevice", m_udn + "::upnp:rootdevice" });
        try {
            NodeList devices = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(getDescription().getBytes(StandardCharsets.UTF_8)))
                    .getElementsByTagName("device");
            for (int i = 0; i < devices.getLength(); i++) {
                Element device = (Element) devices.item(i);
                String udn = childText(device, "UDN");
                targets.add(new String[] { udn, udn });
                String type = childText(device, "deviceType");
                targets.add(new String[] { type, udn + "::" + type });
                for (Element list : children(device, "serviceList")) {
                    for (Element service : children(list, "service")) {
                        String serviceType = childText(service, "serviceType");
                        targets.add(new String[] { serviceType, udn + "::" + serviceType });
                    }
                }
            }
        } catch (Exception e) {
            // only the root device then
        }
        return targets;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                result.add((Element) n);
            }
        }
        return result;
    }

    private static String childText(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? "" : found.get(0).getTextContent().trim();
    }

    /** Start line under "", then the headers with upper-case names. */
    static Map<String, String> parseSsdp(String message) {
        Map<String, String> headers = new LinkedHashMap<String, String>();
        String[] lines = message.split("\r?\n");
        headers.put("", lines[0].trim());
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim().toUpperCase(), lines[i].substring(colon + 1).trim());
            }
        }
        return headers;
    }

    // ---- Wake-on-LAN on :9 --------------------------------------------------------------------

    /** Wakes the TV on a magic packet (6 x 0xFF, then its MAC 16 times) while it is in standby. */
    private class WolListener implements Runnable {
        private final DatagramSocket m_socket;

        WolListener(DatagramSocket socket) {
            m_socket = socket;
        }

        @Override
        public void run() {
            byte[] mac = macBytes(m_mac);
            byte[] buffer = new byte[1024];
            while (!m_socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    m_socket.receive(packet);
                    if (isMagicPacketFor(mac, packet.getData(), packet.getLength())) {
                        powerOn();
                    }
                } catch (IOException e) {
                    // closed: unplugged
                }
            }
        }
    }

    static boolean isMagicPacketFor(byte[] mac, byte[] data, int length) {
        if (length < 6 + 16 * mac.length) {
            return false;
        }
        for (int i = 0; i < 6; i++) {
            if (data[i] != (byte) 0xff) {
                return false;
            }
        }
        for (int i = 6; i < 6 + 16 * mac.length; i++) {
            if (data[i] != mac[(i - 6) % mac.length]) {
                return false;
            }
        }
        return true;
    }

    static byte[] macBytes(String mac) {
        String[] hex = mac.split("[:-]");
        byte[] bytes = new byte[hex.length];
        for (int i = 0; i < hex.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex[i], 16);
        }
        return bytes;
    }

    // ---- Helpers --------------------------------------------------------------------------

    private static void startThread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static JSONObject readJson(InputStream in) throws IOException, JSONException {
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        return new JSONObject(text.isEmpty() ? "{}" : text);
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (!ex.getResponseHeaders().containsKey("Content-Type")) {
            ex.getResponseHeaders().set("Content-Type", "application/json");
        }
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
