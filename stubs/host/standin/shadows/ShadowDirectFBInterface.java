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
 * discovery and pairing. The input natives (PushCommand, PushText, HID*, HidMouse*) are not
 * replaced yet; they go over the {@link TvLink} that PairTVDevice opens.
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
        return pairId;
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
