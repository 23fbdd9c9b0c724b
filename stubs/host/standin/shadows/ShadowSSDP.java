package standin.shadows;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import philips.myremote.services.SSDP;

/**
 * Stands in for the ssdpJNI native library behind {@link SSDP}: an SSDP control point that
 * searches for root devices and reports them through SSDP's ssdpCallback(NTS, USN, LOCATION).
 * <p>
 * Setting: {@code standin.tv.addresses} (comma-separated IPs). Loopback carries no multicast, so
 * the M-SEARCH goes unicast to port 1900 of each address instead of 239.255.255.250; the replies
 * (NTS null) and the NOTIFY alive/byebye that the TVs send back come to the same socket.
 * <p>
 * startDiscovery is called from enableDiscovery with SSDP's lock held, so it only starts the
 * receiving thread and returns. stopDiscovery does not wait for that thread: it ends when
 * closeSocket closes its socket.
 */
@Implements(SSDP.class)
public class ShadowSSDP {

    private static final String SEARCH_TARGET = "upnp:rootdevice";
    private static final int SSDP_PORT = 1900;
    private static final Set<DatagramSocket> OPEN = ConcurrentHashMap.newKeySet();

    @RealObject
    private SSDP m_real;

    private volatile DatagramSocket m_socket;
    private volatile boolean m_listening;

    @Implementation
    protected int openSocket() {
        try {
            m_socket = new DatagramSocket(new InetSocketAddress(0));
            OPEN.add(m_socket);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected int registerListener() {
        m_listening = true;
        return 0;
    }

    @Implementation
    protected int sendBroadcastMX3() {
        return search(3);
    }

    @Implementation
    protected int sendBroadcastMX5() {
        return search(5);
    }

    @Implementation
    protected int startDiscovery() {
        final DatagramSocket socket = m_socket;
        if (socket == null) {
            return -1;
        }
        Thread receiver = new Thread(() -> receive(socket), "ssdp receiver");
        receiver.setDaemon(true);
        receiver.start();
        return 0;
    }

    @Implementation
    protected void stopDiscovery() {
        // The receiver ends with its socket (closeSocket).
    }

    @Implementation
    protected void unregisterListener() {
        m_listening = false;
    }

    @Implementation
    protected void closeSocket() {
        DatagramSocket socket = m_socket;
        m_socket = null;
        if (socket != null) {
            socket.close();
            OPEN.remove(socket);
        }
    }

    @Resetter
    public static void reset() {
        for (DatagramSocket socket : OPEN) {
            socket.close();
        }
        OPEN.clear();
    }

    /** One M-SEARCH for root devices to each address; 0 when all went out. */
    private int search(int mx) {
        DatagramSocket socket = m_socket;
        if (socket == null) {
            return -1;
        }
        int result = 0;
        for (String ip : ShadowDirectFBInterface.addresses()) {
            String request = "M-SEARCH * HTTP/1.1\r\n"
                    + "HOST: " + ip + ":" + SSDP_PORT + "\r\n"
                    + "MAN: \"ssdp:discover\"\r\n"
                    + "MX: " + mx + "\r\n"
                    + "ST: " + SEARCH_TARGET + "\r\n\r\n";
            byte[] bytes = request.getBytes(StandardCharsets.US_ASCII);
            try {
                socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(ip), SSDP_PORT));
            } catch (IOException e) {
                result = -1;
            }
        }
        return result;
    }

    /**
     * Receives until the socket closes. Search replies and NOTIFYs about root devices go to
     * ssdpCallback while a listener is registered.
     */
    private void receive(DatagramSocket socket) {
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                break;
            }
            Map<String, String> headers = parse(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            String start = headers.get("");
            String nts;
            if (start.startsWith("HTTP/1.1 200") && SEARCH_TARGET.equals(headers.get("ST"))) {
                nts = null;
            } else if (start.startsWith("NOTIFY ") && SEARCH_TARGET.equals(headers.get("NT"))) {
                nts = headers.get("NTS");
            } else {
                continue;
            }
            if (m_listening && headers.get("USN") != null) {
                ReflectionHelpers.callInstanceMethod(m_real, "ssdpCallback",
                        ClassParameter.from(String.class, nts),
                        ClassParameter.from(String.class, headers.get("USN")),
                        ClassParameter.from(String.class, headers.get("LOCATION")));
            }
        }
    }

    /** Start line under "", then the headers with upper-case names. */
    private static Map<String, String> parse(String message) {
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
}
