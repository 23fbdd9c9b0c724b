package standin.shadows;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import philips.myremote.DirectFBInterface;

/**
 * Stands in for the JNIinterface native library behind {@link DirectFBInterface}: JointSpace
 * discovery, pairing and the input that the remote and the keyboard send (RC keys, multitap
 * text, HID keys, mouse moves and clicks), which goes to the paired TV over the {@link TvLink}
 * that PairTVDevice opens, on the TV's stand-in paths /standin/rc, /standin/text, /standin/hid
 * and /standin/mouse. While paired, a watcher asks the TV (/standin/cursor, held until its
 * cursor shows or hides) and reports each change through onCurSorVisibilityUpdate. Input sent
 * while not paired goes nowhere.
 * <p>
 * Setting: {@code standin.tv.addresses}, comma-separated IPs of the TVs to look for (none when
 * unset). Broadcast asks each for GET :1925/1/system; DiscoveryTask collects the answers, reports
 * each TV through addPlayer and each that answered last time but not now through removePlayer.
 */
@Implements(DirectFBInterface.class)
public class ShadowDirectFBInterface {

    public static final String ADDRESSES = "standin.tv.addresses";

    /** How long DiscoveryTask waits for a probe still under way. */
    private static final long COLLECT_WAIT_MS = 3000;

    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final AtomicLong NEXT_PAIR_ID = new AtomicLong(1);
    private static final Map<Long, Discovery> DISCOVERIES = new ConcurrentHashMap<Long, Discovery>();
    private static final Map<Long, TvLink> LINKS = new ConcurrentHashMap<Long, TvLink>();
    private static final ExecutorService PROBES = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "JointSpace probe");
        t.setDaemon(true);
        return t;
    });

    @RealObject
    private DirectFBInterface m_real;

    /** Addresses of the setting, in order. */
    static String[] addresses() {
        String value = System.getProperty(ADDRESSES, "").trim();
        return value.isEmpty() ? new String[0] : value.split("\\s*,\\s*");
    }

    @Implementation
    protected static boolean InitResources() {
        return true;
    }

    @Implementation
    protected static long InitPlayer() {
        long handle = NEXT_HANDLE.getAndIncrement();
        DISCOVERIES.put(handle, new Discovery());
        return handle;
    }

    @Implementation
    protected static void DestroyPlayer(long nativeHandle) {
        DISCOVERIES.remove(nativeHandle);
    }

    @Implementation
    protected static void Broadcast(long nativeHandle) {
        Discovery discovery = DISCOVERIES.get(nativeHandle);
        if (discovery != null) {
            discovery.probe();
        }
    }

    @Implementation
    protected static void DiscoveryTask(long nativeHandle) {
        Discovery discovery = DISCOVERIES.get(nativeHandle);
        if (discovery != null) {
            discovery.collect();
        }
    }

    /** Pairs with the TV; 0 when it does not answer. Tells the app whether the TV shows its cursor. */
    @Implementation
    protected long PairTVDevice(String ip, boolean isMouseEnabled) {
        TvLink link = TvLink.pair(ip, isMouseEnabled);
        if (link == null) {
            return 0;
        }
        long pairId = NEXT_PAIR_ID.getAndIncrement();
        LINKS.put(pairId, link);
        m_real.onCurSorVisibilityUpdate(link.m_cursorVisible);
        watchCursor(pairId, link);
        return pairId;
    }

    /** Until the TV forgets the pairing: each change of its cursor, told to the app. */
    private void watchCursor(final long pairId, final TvLink link) {
        Thread watcher = new Thread(() -> {
            boolean shown = link.m_cursorVisible;
            while (LINKS.get(pairId) == link) {
                JSONObject reply;
                try {
                    reply = TvLink.request(link.m_ip, "POST", "/standin/cursor",
                            new JSONObject().put("pairid", link.m_tvPairId).put("cursor", shown));
                } catch (JSONException e) {
                    return;  // not reached: the body is built from an int and a boolean
                }
                if (reply == null) {
                    return;  // unpaired, or the TV went away
                }
                if (reply.optBoolean("cursor") != shown && LINKS.get(pairId) == link) {
                    shown = !shown;
                    m_real.onCurSorVisibilityUpdate(shown);
                }
            }
        }, "cursor watch " + link.m_ip);
        watcher.setDaemon(true);
        watcher.start();
    }

    /** An RC key of the remote: RC system (3 is RC6), its SYS field and the key code. */
    @Implementation
    protected void PushCommand(byte tv, int cmd, int rc6, int sys0) {
        send("/standin/rc", "tv", (int) tv, "rc", rc6, "sys", sys0, "cmd", cmd);
    }

    /** A multitap character: key {@code command} pressed {@code repeat}+1 times, then endChar. */
    @Implementation
    protected void PushText(byte tv, int rc6, int sys0, int command, int repeat, int endChar) {
        send("/standin/text", "tv", (int) tv, "rc", rc6, "sys", sys0, "key", command, "repeat", repeat,
                "end", endChar);
    }

    @Implementation
    protected void HIDKeyDown(byte tv, int ch) {
        send("/standin/hid", "tv", (int) tv, "key", ch, "down", true);
    }

    @Implementation
    protected void HIDKeyUp(byte tv, int ch) {
        send("/standin/hid", "tv", (int) tv, "key", ch, "down", false);
    }

    @Implementation
    protected void HidMouseMoveRel(byte tv, int dx, int dy, int buttons) {
        send("/standin/mouse", "tv", (int) tv, "dx", dx, "dy", dy, "buttons", buttons);
    }

    @Implementation
    protected void HidMouseButtonDown(byte tv, int buttons) {
        send("/standin/mouse", "tv", (int) tv, "button", buttons, "down", true);
    }

    @Implementation
    protected void HidMouseButtonUp(byte tv, int buttons) {
        send("/standin/mouse", "tv", (int) tv, "button", buttons, "down", false);
    }

    /** POSTs {name: value, ...} to the TV this instance is paired with; nothing when unpaired. */
    private void send(String path, Object... namesAndValues) {
        TvLink link = LINKS.get((Long) ReflectionHelpers.getField(m_real, "m_pairID"));
        if (link == null) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                body.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            return;  // not reached: names, numbers and booleans only
        }
        link.post(path, body);
    }

    @Implementation
    protected void UnPairTVDevice(long pairID) {
        TvLink link = LINKS.remove(pairID);
        if (link != null) {
            link.unpair();
        }
    }

    /** The paired connection of a pair id, for the input natives. */
    static TvLink link(long pairId) {
        return LINKS.get(pairId);
    }

    @Resetter
    public static void reset() {
        DISCOVERIES.clear();
        LINKS.clear();
    }

    /** One discovery run (one InitPlayer handle): probes under way and the TVs that answered last. */
    private static class Discovery {
        private final Map<String, Future<JSONObject>> m_probes = new LinkedHashMap<String, Future<JSONObject>>();
        private Set<String> m_answered = new HashSet<String>();

        synchronized void probe() {
            for (final String ip : addresses()) {
                if (!m_probes.containsKey(ip)) {
                    m_probes.put(ip, PROBES.submit(() -> TvLink.request(ip, "GET", "/1/system", null)));
                }
            }
        }

        synchronized void collect() {
            Set<String> answered = new HashSet<String>();
            for (Map.Entry<String, Future<JSONObject>> probe : m_probes.entrySet()) {
                String ip = probe.getKey();
                JSONObject system = null;
                try {
                    system = probe.getValue().get(COLLECT_WAIT_MS, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    probe.getValue().cancel(true);
                }
                if (system != null) {
                    answered.add(ip);
                    addPlayer(system.optString("model"), system.optString("softwareversion"),
                            system.optString("modeldescription"), system.optString("name"),
                            system.optString("id"), ip);
                }
            }
            m_probes.clear();
            for (String ip : m_answered) {
                if (!answered.contains(ip)) {
                    ReflectionHelpers.callStaticMethod(DirectFBInterface.class, "removePlayer",
                            ClassParameter.from(String.class, ip));
                }
            }
            m_answered = answered;
        }

        private static void addPlayer(String model, String swversion, String modeldesc,
                String friendlyname, String cppid, String ipaddress) {
            ReflectionHelpers.callStaticMethod(DirectFBInterface.class, "addPlayer",
                    ClassParameter.from(String.class, model),
                    ClassParameter.from(String.class, swversion),
                    ClassParameter.from(String.class, modeldesc),
                    ClassParameter.from(String.class, friendlyname),
                    ClassParameter.from(String.class, cppid),
                    ClassParameter.from(String.class, ipaddress));
        }
    }
}
