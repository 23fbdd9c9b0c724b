/*
 * Stand-in: part of the small UPnP stack that replaces the native JNIUPnP library and its devices.
 * GENA eventing, device side: the subscriptions of one service and the NOTIFY messages sent to
 * their callback URLs.
 */
package standin.upnp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;

public final class Gena
{
    /**
     * Gives the evented variables and their current values, sent as the initial event.
     */
    public interface State
    {
        Map<String, String> eventedState();
    }

    private static final class Subscriber
    {
        final String sid;
        final String callback;
        int seq = 0;

        Subscriber(String sid, String callback)
        {
            this.sid = sid;
            this.callback = callback;
        }
    }

    private final Map<String, Subscriber> mSubscribers = new LinkedHashMap<String, Subscriber>();
    private final ExecutorService mSender;
    private final State mState;

    public Gena(String name, State state)
    {
        mState = state;
        mSender = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "GENA " + name);
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Handles SUBSCRIBE (new or renewal) and UNSUBSCRIBE at the service's event URL.
     */
    public void handle(HttpExchange ex) throws IOException
    {
        String method = ex.getRequestMethod();
        String sid = ex.getRequestHeaders().getFirst("SID");
        if ("SUBSCRIBE".equals(method))
        {
            String callback = ex.getRequestHeaders().getFirst("CALLBACK");
            final Subscriber s;
            synchronized (mSubscribers)
            {
                if (sid != null)
                {
                    s = mSubscribers.get(sid);
                    if (s == null)
                    {
                        Http.send(ex, 412, null, new byte[0]);
                        return;
                    }
                }
                else if (callback == null || !callback.contains("<"))
                {
                    Http.send(ex, 412, null, new byte[0]);
                    return;
                }
                else
                {
                    // Only the first URL in the CALLBACK header is kept, so every NOTIFY goes
                    // there alone. A UPnP device given several callback URLs tries each in turn
                    // until one takes the event.
                    String url = callback.substring(callback.indexOf('<') + 1, callback.indexOf('>'));
                    s = new Subscriber("uuid:" + UUID.randomUUID(), url);
                    mSubscribers.put(s.sid, s);
                }
            }
            ex.getResponseHeaders().set("SID", s.sid);
            // Whatever TIMEOUT the subscriber asks for, 1800 seconds is announced, but nothing in
            // this stub ever expires a subscription. It lasts until UNSUBSCRIBE, a failed NOTIFY
            // or clear. A UPnP device drops a subscription that is not renewed before its timeout.
            ex.getResponseHeaders().set("TIMEOUT", "Second-1800");
            ex.getResponseHeaders().set("SERVER", "Linux UPnP/1.0 StandIn/1.0");
            Http.send(ex, 200, null, new byte[0]);
            if (sid == null)
            {
                mSender.execute(() -> send(s, mState.eventedState()));
            }
        }
        else if ("UNSUBSCRIBE".equals(method))
        {
            Subscriber s;
            synchronized (mSubscribers)
            {
                s = sid == null ? null : mSubscribers.remove(sid);
            }
            Http.send(ex, s == null ? 412 : 200, null, new byte[0]);
        }
        else
        {
            Http.send(ex, 405, null, new byte[0]);
        }
    }

    /**
     * Sends the changed variables to every subscriber, in order, from the service's sender thread.
     */
    public void publish(final Map<String, String> changed)
    {
        final List<Subscriber> list;
        synchronized (mSubscribers)
        {
            list = new ArrayList<Subscriber>(mSubscribers.values());
        }
        for (final Subscriber s : list)
            mSender.execute(() -> send(s, changed));
    }

    public boolean hasSubscribers()
    {
        synchronized (mSubscribers)
        {
            return !mSubscribers.isEmpty();
        }
    }

    /**
     * Forgets all subscriptions, as a device that goes off does.
     */
    public void clear()
    {
        synchronized (mSubscribers)
        {
            mSubscribers.clear();
        }
    }

    /**
     * Control point side: subscribes callback to the events at eventUrl; returns the SID.
     */
    public static String subscribe(String eventUrl, String callback) throws IOException
    {
        Map<String, String> reply = request(eventUrl, "SUBSCRIBE", "CALLBACK: <" + callback + ">\r\nNT: upnp:event\r\n"
                + "TIMEOUT: Second-1800\r\n");
        if (!reply.get("").contains(" 200") || reply.get("SID") == null)
            throw new IOException("SUBSCRIBE " + eventUrl + ": " + reply.get(""));
        return reply.get("SID");
    }

    /**
     * Control point side: ends a subscription.
     */
    public static void unsubscribe(String eventUrl, String sid) throws IOException
    {
        request(eventUrl, "UNSUBSCRIBE", "SID: " + sid + "\r\n");
    }

    /** Sends a request without body; returns the status line under "" and the upper-cased headers. */
    private static Map<String, String> request(String url, String method, String headers) throws IOException
    {
        URL u = new URL(url);
        Socket socket = new Socket();
        try
        {
            socket.connect(new InetSocketAddress(u.getHost(), u.getPort() < 0 ? 80 : u.getPort()), Http.CONNECT_TIMEOUT);
            socket.setSoTimeout(Http.READ_TIMEOUT);
            OutputStream out = socket.getOutputStream();
            out.write((method + " " + (u.getFile().isEmpty() ? "/" : u.getFile()) + " HTTP/1.1\r\nHOST: " + u.getHost()
                    + ":" + u.getPort() + "\r\n" + headers + "CONTENT-LENGTH: 0\r\nCONNECTION: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.flush();
            java.io.BufferedReader in = new java.io.BufferedReader(
                    new java.io.InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            Map<String, String> reply = new LinkedHashMap<String, String>();
            String line = in.readLine();
            reply.put("", line == null ? "" : line);
            while ((line = in.readLine()) != null && !line.isEmpty())
            {
                int colon = line.indexOf(':');
                if (colon > 0)
                    reply.put(line.substring(0, colon).trim().toUpperCase(java.util.Locale.ROOT), line.substring(colon + 1).trim());
            }
            return reply;
        }
        finally
        {
            socket.close();
        }
    }

    private void send(Subscriber s, Map<String, String> vars)
    {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">");
        for (Map.Entry<String, String> v : vars.entrySet())
        {
            body.append("<e:property><").append(v.getKey()).append('>').append(Xml.escape(v.getValue()))
                    .append("</").append(v.getKey()).append("></e:property>");
        }
        body.append("</e:propertyset>");
        byte[] content = body.toString().getBytes(StandardCharsets.UTF_8);
        int seq;
        synchronized (mSubscribers)
        {
            seq = s.seq++;
        }
        try
        {
            URL url = new URL(s.callback);
            Socket socket = new Socket();
            try
            {
                socket.connect(new InetSocketAddress(url.getHost(), url.getPort() < 0 ? 80 : url.getPort()), Http.CONNECT_TIMEOUT);
                socket.setSoTimeout(Http.READ_TIMEOUT);
                String head = "NOTIFY " + (url.getFile().isEmpty() ? "/" : url.getFile()) + " HTTP/1.1\r\n"
                        + "HOST: " + url.getHost() + ":" + url.getPort() + "\r\n"
                        + "CONTENT-TYPE: text/xml; charset=\"utf-8\"\r\nNT: upnp:event\r\nNTS: upnp:propchange\r\n"
                        + "SID: " + s.sid + "\r\nSEQ: " + seq + "\r\nCONTENT-LENGTH: " + content.length
                        + "\r\nCONNECTION: close\r\n\r\n";
                OutputStream out = socket.getOutputStream();
                out.write(head.getBytes(StandardCharsets.US_ASCII));
                out.write(content);
                out.flush();
                InputStream in = socket.getInputStream();
                StringBuilder status = new StringBuilder();
                int c;
                while ((c = in.read()) >= 0 && c != '\n')
                    status.append((char) c);
                if (!status.toString().contains(" 200"))
                    throw new IOException("NOTIFY refused: " + status);
            }
            finally
            {
                socket.close();
            }
        }
        catch (IOException e)
        {
            // The control point is gone, or no longer knows the subscription: it ends.
            synchronized (mSubscribers)
            {
                mSubscribers.remove(s.sid);
            }
        }
    }
}
