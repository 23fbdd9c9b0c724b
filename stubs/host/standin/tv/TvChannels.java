package standin.tv;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.dlna.ChannelServer;
import standin.dlna.ChannelServer.Channel;

/**
 * Stands in for the channels of a networked Philips TV: its antenna/cable list ("All TV
 * channels") and satellite list ("All satellite channels"), the channel it shows, and the stream of
 * a channel that the TV sends to a phone (Watch TV on the phone, "TAD").
 * <p>
 * The channel the TV shows is the TV's own state ({@link StandInTv#getCurrentChannel()}, a channel
 * id, here the channel's ccid) with its preset number ({@link StandInTv#getCurrentPreset()}),
 * kept one: it changes through {@link #setCurrent}, the TV's setCurrentChannel, POST
 * /1/channels/current, the digit and channel step keys that reach the TV (in the list shown),
 * and a stream request: the TV has one tuner, so streaming a channel switches the TV to it.
 * <p>
 * Served on the TV's address while it is on:
 * <ul>
 * <li>:1925 (the TV's JSON API) GET/POST /1/channels/current {"id"}; GET /1/channellistsEx
 * {listId:{name,source,NetTVid}}; /1/channellistsEx/&lt;listId&gt; {channelId:{preset,name}};
 * /1/channellistsEx/&lt;listId&gt;/&lt;channelId&gt;/logo.png, a plain placeholder PNG.</li>
 * <li>:49154 GET of a channel's stream URL ({@code /tad/<list>_Index<n>_<ccid>.ts}, n its
 * place in its list, as the channel server's res URLs give it): MPEG-TS, 188-byte packets with
 * sync byte 0x47 whose payload names the channel, sent at the bit rate that the User-Agent's
 * {@code TAD_VIDEO_BITRATE=<bits/s>} asks for (2 Mbit/s without one), until the client goes or
 * the TV goes off. The stream is the tuner's: when the TV changes channel, it carries the new
 * one. A closed Range (bytes=a-b) gets 206 and that many bytes. While the TV refuses streams
 * ({@link #refuseStreams}) each request gets that 503.x code as the TV's HTML error page
 * ({@code <h1>503.2</h1>}).</li>
 * </ul>
 * Hand it to {@code TvDlna.attach(tv, channels)} for the channel server on the UPnP side.
 * {@link #start()} / {@link #stop()} are the run's.
 */
public class TvChannels implements ChannelServer.Channels {

    public static final int STREAM_PORT = 49154;
    public static final int TS_PACKET = 188;
    public static final String TV_LIST_ID = "1";
    public static final String SATELLITE_LIST_ID = "2";

    private static final int DEFAULT_BITRATE = 2 * 1024 * 1024;
    private static final long DIGITS_MS = 2000;
    private static final Pattern BITRATE = Pattern.compile("TAD_VIDEO_BITRATE=(\\d+)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    /** A stream request as the TV received it. */
    public static final class StreamRequest {
        public final String path;
        public final String userAgent;
        public final String range;
        /** The channel asked for; null when the path is none of the TV's. */
        public final Channel channel;

        StreamRequest(String path, String userAgent, String range, Channel channel) {
            this.path = path;
            this.userAgent = userAgent;
            this.range = range;
            this.channel = channel;
        }

        /** The bit rate the User-Agent asks for, in bits/s; 0 when it names none. */
        public int bitRate() {
            Matcher m = BITRATE.matcher(userAgent == null ? "" : userAgent);
            return m.find() ? Integer.parseInt(m.group(1)) : 0;
        }
    }

    private final StandInTv m_tv;
    private final List<Channel> m_tvList = new CopyOnWriteArrayList<Channel>();
    private final List<Channel> m_satList = new CopyOnWriteArrayList<Channel>();
    private final List<StreamRequest> m_requests = new CopyOnWriteArrayList<StreamRequest>();
    private volatile String m_refusal = null;

    private HttpServer m_server;
    private ExecutorService m_executor;
    private Timer m_tuner;
    private volatile boolean m_running = false;
    private int m_keysSeen;
    private int m_digits;
    private long m_digitAt;

    public TvChannels(StandInTv tv) {
        m_tv = tv;
    }

    // ---- Run control ----------------------------------------------------------------------

    /** Opens :49154 on the TV's address, adds the JSON paths to the TV and follows its tuner. */
    public synchronized void start() throws IOException {
        m_server = HttpServer.create(new InetSocketAddress(m_tv.getAddress(), STREAM_PORT), 0);
        m_executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "tv stream " + m_tv.getAddress());
            t.setDaemon(true);
            return t;
        });
        m_server.setExecutor(m_executor);
        m_server.createContext("/", this::handleStream);
        m_server.start();
        m_running = true;
        m_tv.addJsonHandler("/1/channels", this::handleJson);
        m_tv.addJsonHandler("/1/channellistsEx", this::handleJson);
        m_keysSeen = m_tv.getReceivedKeys().size();
        m_tuner = new Timer("tv tuner " + m_tv.getAddress(), true);
        m_tuner.schedule(new TimerTask() {
            @Override
            public void run() {
                followTuner();
            }
        }, 50, 50);
    }

    public synchronized void stop() {
        if (!m_running) {
            return;
        }
        m_running = false;
        m_tuner.cancel();
        m_server.stop(0);
        m_executor.shutdownNow();
    }

    /** The TV these channels are of. */
    public StandInTv getTv() {
        return m_tv;
    }

    // ---- Channels, given by the run -------------------------------------------------------------

    /**
     * Adds a channel at the end of a list ({@link ChannelServer#WATCH_TV} or
     * {@link ChannelServer#WATCH_SATELLITE}); its preset is its place in the list.
     */
    public Channel add(String listType, String name) {
        List<Channel> list = own(listType);
        int index = list.size() + 1;
        String ccid = (ChannelServer.WATCH_TV.equals(listType) ? 1000 : 2000) + index + "";
        Channel c = new Channel(listType, index, name, ccid, "8468", "100" + (list == m_tvList ? 1 : 2),
                String.valueOf(index), false, "http://" + m_tv.getAddress() + ":" + STREAM_PORT + "/tad/" + listType
                        + "_Index" + index + "_" + ccid + ".ts");
        list.add(c);
        return c;
    }

    /** The TV shows this channel. */
    public synchronized void setCurrent(Channel channel) {
        m_tv.setCurrentChannel(channel == null ? null : channel.ccid);
        if (channel != null) {
            m_tv.setCurrentPreset(channel.preset);
        }
    }

    /** From now on the TV answers stream requests with this 503.x code; null streams again. */
    public void refuseStreams(String code) {
        m_refusal = code;
    }

    /** The stream requests received, oldest first. */
    public List<StreamRequest> getStreamRequests() {
        return Collections.unmodifiableList(new ArrayList<StreamRequest>(m_requests));
    }

    @Override
    public List<Channel> list(String listType) {
        return Collections.unmodifiableList(own(listType));
    }

    @Override
    public Channel current() {
        return byId(m_tv.getCurrentChannel());
    }

    private List<Channel> own(String listType) {
        return ChannelServer.WATCH_SATELLITE.equals(listType) ? m_satList : m_tvList;
    }

    private Channel byId(String id) {
        for (List<Channel> list : lists()) {
            for (Channel c : list) {
                if (c.ccid.equals(id)) {
                    return c;
                }
            }
        }
        return null;
    }

    private List<List<Channel>> lists() {
        List<List<Channel>> lists = new ArrayList<List<Channel>>();
        lists.add(m_tvList);
        lists.add(m_satList);
        return lists;
    }

    // ---- The TV's tuner -----------------------------------------------------------------------

    /**
     * Keeps the TV's channel id and preset number one: the digit and channel step keys that
     * reached the TV since the last look pick a channel of the list shown (digits typed within
     * 2 s make one preset number, one that the list does not have changes nothing; the step keys go
     * round the list); a channel id set on the TV directly brings its preset along.
     */
    private synchronized void followTuner() {
        List<String> keys = m_tv.getReceivedKeys();
        for (; m_keysSeen < keys.size(); m_keysSeen++) {
            String key = keys.get(m_keysSeen);
            Channel now = current();
            List<Channel> list = own(now == null ? ChannelServer.WATCH_TV : now.listType);
            if (list.isEmpty()) {
                continue;
            }
            if (key.matches("Digit[0-9]")) {
                long at = System.currentTimeMillis();
                int digit = key.charAt(5) - '0';
                m_digits = at - m_digitAt <= DIGITS_MS ? m_digits * 10 + digit : digit;
                m_digitAt = at;
                if (m_digits >= 1 && m_digits <= list.size()) {
                    setCurrent(list.get(m_digits - 1));
                }
            } else if (key.equals("ChannelStepUp") || key.equals("ChannelStepDown")) {
                int step = key.equals("ChannelStepUp") ? 1 : list.size() - 1;
                setCurrent(list.get((Math.max(0, list.indexOf(now)) + step) % list.size()));
            }
        }
        Channel now = current();
        if (now != null && now.preset != m_tv.getCurrentPreset()) {
            m_tv.setCurrentPreset(now.preset);
        }
    }

    // ---- JSON on :1925 ----------------------------------------------------------------------

    private void handleJson(HttpExchange ex) throws IOException {
        if (!m_tv.isOn()) {
            ex.close();
            return;
        }
        String path = ex.getRequestURI().getPath();
        boolean post = "POST".equals(ex.getRequestMethod());
        try {
            if (path.equals("/1/channels/current")) {
                if (post) {
                    JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(),
                            StandardCharsets.UTF_8));
                    Channel c = byId(body.optString("id"));
                    if (c == null) {
                        send(ex, 404, "application/json", new byte[0]);
                    } else {
                        setCurrent(c);
                        send(ex, 200, "application/json", new byte[0]);
                    }
                } else {
                    Channel c = current();
                    JSONObject reply = new JSONObject();
                    if (c != null) {
                        reply.put("id", c.ccid);
                    }
                    send(ex, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            String[] parts = path.split("/");
            // "", "1", "channellistsEx"[, list[, channel, "logo.png"]]
            if (!post && parts.length >= 3 && parts[2].equals("channellistsEx")) {
                if (parts.length == 3) {
                    JSONObject lists = new JSONObject()
                            .put(TV_LIST_ID, new JSONObject().put("name", "All TV channels").put("source", "tv")
                                    .put("NetTVid", "AC0"))
                            .put(SATELLITE_LIST_ID, new JSONObject().put("name", "All satellite channels")
                                    .put("source", "satellite").put("NetTVid", "AS0"));
                    send(ex, 200, "application/json", lists.toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
                List<Channel> list = parts[3].equals(TV_LIST_ID) ? m_tvList
                        : parts[3].equals(SATELLITE_LIST_ID) ? m_satList : null;
                if (list != null && parts.length == 4) {
                    JSONObject channels = new JSONObject();
                    for (Channel c : list) {
                        channels.put(c.ccid, new JSONObject().put("preset", String.valueOf(c.preset))
                                .put("name", c.name));
                    }
                    send(ex, 200, "application/json", channels.toString().getBytes(StandardCharsets.UTF_8));
                    return;
                }
                if (list != null && parts.length == 6 && parts[5].equals("logo.png")) {
                    for (Channel c : list) {
                        if (c.ccid.equals(parts[4])) {
                            send(ex, 200, "image/png", logo(c));
                            return;
                        }
                    }
                }
            }
            send(ex, 404, "application/json", new byte[0]);
        } catch (JSONException e) {
            send(ex, 400, "application/json", new byte[0]);
        }
    }

    /** A plain square in a colour of the channel's own. */
    private static byte[] logo(Channel c) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Math.abs(c.ccid.hashCode()) % 0xffffff));
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- Stream on :49154 -------------------------------------------------------------------

    private void handleStream(HttpExchange ex) throws IOException {
        if (!m_tv.isOn()) {
            ex.close();
            return;
        }
        String path = ex.getRequestURI().getPath();
        Channel channel = null;
        for (List<Channel> list : lists()) {
            for (Channel c : list) {
                if (c.streamUrl.endsWith(path)) {
                    channel = c;
                }
            }
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        StreamRequest request = new StreamRequest(path, ex.getRequestHeaders().getFirst("User-Agent"), range, channel);
        m_requests.add(request);
        if (!"GET".equals(ex.getRequestMethod()) || channel == null) {
            send(ex, 404, "text/html", "<html><body><h1>404</h1></body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String refusal = m_refusal;
        if (refusal != null) {
            send(ex, 503, "text/html", ("<html><head><title>Service Unavailable</title></head><body><h1>" + refusal
                    + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        setCurrent(channel);

        long length = -1;
        Matcher m = RANGE.matcher(range == null ? "" : range);
        ex.getResponseHeaders().set("Content-Type", "video/mpeg");
        ex.getResponseHeaders().set("transferMode.dlna.org", "Streaming");
        if (m.matches() && !m.group(2).isEmpty() && Long.parseLong(m.group(2)) >= Long.parseLong(m.group(1))) {
            // A live stream has no size; an open range is answered as the whole stream (200).
            long start = Long.parseLong(m.group(1));
            long end = Long.parseLong(m.group(2));
            length = end - start + 1;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/*");
            ex.sendResponseHeaders(206, length);
        } else {
            ex.sendResponseHeaders(200, 0);
        }
        int bitRate = request.bitRate() > 0 ? request.bitRate() : DEFAULT_BITRATE;
        stream(ex.getResponseBody(), bitRate, length);
    }

    /**
     * Sends the tuner's packets every 20 ms at the bit rate (at least one packet each time): the
     * channel the TV shows, which may change meanwhile. Until {@code length} bytes are sent (none:
     * no end), the client goes, or the TV goes off.
     */
    private void stream(OutputStream out, int bitRate, long length) {
        int perTick = Math.max(1, bitRate / 8 / 50 / TS_PACKET);
        int counter = 0;
        long sent = 0;
        try (OutputStream o = out) {
            Channel channel;
            while (m_running && m_tv.isOn() && (channel = current()) != null) {
                byte[] name = ("StandInTv channel " + channel.ccid + " " + channel.name).getBytes(StandardCharsets.UTF_8);
                for (int i = 0; i < perTick; i++) {
                    byte[] packet = packet(name, counter++);
                    int n = length < 0 ? packet.length : (int) Math.min(packet.length, length - sent);
                    o.write(packet, 0, n);
                    sent += n;
                    if (length >= 0 && sent >= length) {
                        return;
                    }
                }
                o.flush();
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException e) {
            // the client went, or the TV stopped
        }
    }

    /** One TS packet of PID 0x100 whose payload names the channel. */
    static byte[] packet(byte[] name, int counter) {
        byte[] p = new byte[TS_PACKET];
        java.util.Arrays.fill(p, (byte) 0xff);
        p[0] = 0x47;
        p[1] = 0x41;
        p[2] = 0x00;
        p[3] = (byte) (0x10 | (counter & 0x0f));
        System.arraycopy(name, 0, p, 4, Math.min(name.length, TS_PACKET - 4));
        return p;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
