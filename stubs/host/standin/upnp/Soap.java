/*
 * Stand-in: part of the small UPnP stack that replaces the native JNIUPnP library and its devices.
 * SOAP control: the control point's client call and the devices' request/reply handling.
 */
package standin.upnp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;

public final class Soap
{
    private static final String ENVELOPE_START = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>";
    private static final String ENVELOPE_END = "</s:Body></s:Envelope>";

    /**
     * A UPnP error returned by the device (SOAP fault with UPnPError).
     */
    public static class Fault extends Exception
    {
        public final int code;

        public Fault(int code, String description)
        {
            super(code + " " + description);
            this.code = code;
        }
    }

    /**
     * An action as a device receives it.
     */
    public static final class Request
    {
        public final String action;
        public final Map<String, String> args;

        Request(String action, Map<String, String> args)
        {
            this.action = action;
            this.args = args;
        }

        /**
         * The argument, or "" when it was not sent.
         */
        public String arg(String name)
        {
            String v = args.get(name);
            return v == null ? "" : v;
        }
    }

    private Soap()
    {
    }

    private static String argsXml(String[] nameValues)
    {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i + 1 < nameValues.length; i += 2)
        {
            b.append('<').append(nameValues[i]).append('>').append(Xml.escape(nameValues[i + 1]))
                    .append("</").append(nameValues[i]).append('>');
        }
        return b.toString();
    }

    /**
     * Invokes an action and returns its out arguments by name. Throws Fault for a UPnP error and
     * IOException when the device cannot be reached or does not answer.
     */
    public static Map<String, String> call(String controlUrl, String serviceType, String action,
            String... nameValues) throws Fault, IOException
    {
        String body = ENVELOPE_START + "<u:" + action + " xmlns:u=\"" + serviceType + "\">"
                + argsXml(nameValues) + "</u:" + action + ">" + ENVELOPE_END;
        HttpURLConnection c = (HttpURLConnection) new URL(controlUrl).openConnection();
        c.setConnectTimeout(Http.CONNECT_TIMEOUT);
        c.setReadTimeout(Http.READ_TIMEOUT);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        c.setRequestProperty("SOAPACTION", "\"" + serviceType + "#" + action + "\"");
        try
        {
            OutputStream out = c.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
            int status = c.getResponseCode();
            InputStream in = status / 100 == 2 ? c.getInputStream() : c.getErrorStream();
            String reply = in == null ? "" : new String(Http.readAll(in), StandardCharsets.UTF_8);
            Element root;
            try
            {
                root = Xml.parse(reply);
            }
            catch (Exception e)
            {
                throw new IOException("bad SOAP reply (HTTP " + status + ") to " + action, e);
            }
            if (status / 100 != 2)
            {
                Element error = Xml.find(root, "UPnPError");
                if (error == null)
                    throw new IOException("HTTP " + status + " to " + action);
                String code = Xml.text(error, "errorCode");
                throw new Fault(code == null ? 501 : Integer.parseInt(code), Xml.text(error, "errorDescription"));
            }
            Element response = Xml.find(root, action + "Response");
            Map<String, String> result = new LinkedHashMap<String, String>();
            if (response != null)
            {
                for (Element e : Xml.children(response, null))
                    result.put(e.getLocalName() != null ? e.getLocalName() : e.getNodeName(), e.getTextContent());
            }
            return result;
        }
        finally
        {
            c.disconnect();
        }
    }

    private static final Pattern ARG = Pattern.compile("<([\\w.-]+)(?:\\s[^>]*)?(?:/>|>(.*?)</\\1\\s*>)", Pattern.DOTALL);

    /**
     * Reads an action request. The parsing is lenient (a pattern, not an XML parser), as devices
     * are towards control points that send slightly malformed envelopes.
     */
    public static Request read(HttpExchange ex) throws IOException
    {
        String body = Http.body(ex);
        String action = ex.getRequestHeaders().getFirst("SOAPACTION");
        if (action != null)
        {
            action = action.replace("\"", "").trim();
            action = action.substring(action.indexOf('#') + 1);
        }
        Matcher m = Pattern.compile("<(?:[\\w.-]+:)?Body[^>]*>\\s*<(?:([\\w.-]+):)?([\\w.-]+)[^>]*>(.*)</(?:\\1:)?\\2\\s*>",
                Pattern.DOTALL).matcher(body);
        Map<String, String> args = new LinkedHashMap<String, String>();
        if (m.find())
        {
            if (action == null || action.isEmpty())
                action = m.group(2);
            Matcher a = ARG.matcher(m.group(3));
            while (a.find())
                args.put(a.group(1), a.group(2) == null ? "" : Xml.unescape(a.group(2).trim()));
        }
        return new Request(action == null ? "" : action, args);
    }

    /**
     * Replies with the out arguments given as name, value pairs.
     */
    public static void reply(HttpExchange ex, String serviceType, String action, String... nameValues) throws IOException
    {
        String body = ENVELOPE_START + "<u:" + action + "Response xmlns:u=\"" + serviceType + "\">"
                + argsXml(nameValues) + "</u:" + action + "Response>" + ENVELOPE_END;
        ex.getResponseHeaders().set("EXT", "");
        Http.send(ex, 200, "text/xml; charset=\"utf-8\"", body);
    }

    public static void fault(HttpExchange ex, int code, String description) throws IOException
    {
        String body = ENVELOPE_START + "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>"
                + "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code
                + "</errorCode><errorDescription>" + Xml.escape(description) + "</errorDescription></UPnPError>"
                + "</detail></s:Fault>" + ENVELOPE_END;
        Http.send(ex, 500, "text/xml; charset=\"utf-8\"", body);
    }
}
