/*
 * Stand-in: part of the small UPnP stack that replaces the native JNIUPnP library and its devices.
 * HTTP helpers shared by the devices (com.sun.net.httpserver) and the control point (client).
 */
package standin.upnp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;

public final class Http
{
    public static final int CONNECT_TIMEOUT = 3000;
    public static final int READ_TIMEOUT = 10000;

    private Http()
    {
    }

    public static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static String body(HttpExchange ex) throws IOException
    {
        return new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
    }

    /**
     * Sends a whole reply; a HEAD request gets the headers only.
     */
    public static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException
    {
        if (contentType != null)
            ex.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0)
        {
            OutputStream out = ex.getResponseBody();
            out.write(body);
        }
        ex.close();
    }

    public static void send(HttpExchange ex, int status, String contentType, String body) throws IOException
    {
        send(ex, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * GET of a text document; throws on a status other than 2xx.
     */
    public static String get(String url) throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(CONNECT_TIMEOUT);
        c.setReadTimeout(READ_TIMEOUT);
        try
        {
            int status = c.getResponseCode();
            if (status / 100 != 2)
                throw new IOException("HTTP " + status + " for " + url);
            return new String(readAll(c.getInputStream()), StandardCharsets.UTF_8);
        }
        finally
        {
            c.disconnect();
        }
    }
}
