package standin.shadows;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the paired connection that the JNIinterface library keeps with one TV (the link
 * that PairTVDevice opens and UnPairTVDevice closes). Here it is HTTP to the TV's port 1925:
 * POST /standin/pair and /standin/unpair (the stand-in TV's pairing protocol), and {@link #post}
 * for what goes to the paired TV.
 */
public class TvLink {

    static final int PORT = 1925;
    static final int TIMEOUT_MS = 2000;

    final String m_ip;
    final boolean m_mouse;
    final int m_tvPairId;
    final boolean m_cursorVisible;

    private TvLink(String ip, boolean mouse, int tvPairId, boolean cursorVisible) {
        m_ip = ip;
        m_mouse = mouse;
        m_tvPairId = tvPairId;
        m_cursorVisible = cursorVisible;
    }

    /** Pairs with the TV at ip; null when it does not answer. */
    static TvLink pair(String ip, boolean mouse) {
        try {
            JSONObject reply = request(ip, "POST", "/standin/pair", new JSONObject().put("mouse", mouse));
            if (reply == null) {
                return null;
            }
            return new TvLink(ip, mouse, reply.getInt("pairid"), reply.optBoolean("cursor"));
        } catch (JSONException e) {
            return null;
        }
    }

    void unpair() {
        try {
            post("/standin/unpair", new JSONObject().put("pairid", m_tvPairId));
        } catch (JSONException e) {
            // not reached: the body is built from an int
        }
    }

    /** POSTs body to the paired TV; false when it does not answer 2xx. */
    boolean post(String path, JSONObject body) {
        return request(m_ip, "POST", path, body) != null;
    }

    /**
     * One HTTP exchange with the TV at ip:1925. The reply parsed as JSON ({} when empty), or null
     * on a network error or a non-2xx status.
     */
    static JSONObject request(String ip, String method, String path, JSONObject body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL("http://" + ip + ":" + PORT + path).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod(method);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                return null;
            }
            String text;
            try (InputStream in = conn.getInputStream()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
            return new JSONObject(text.isEmpty() ? "{}" : text);
        } catch (IOException | JSONException e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
