/*
 * Stand-in: part of the small UPnP stack that replaces the native JNIUPnP library and its devices.
 * The ConnectionManager service every DLNA device has: it tells which formats the device serves
 * (source) or plays (sink).
 */
package standin.upnp;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;

public class ConnectionManager extends UpnpDevice.Service
{
    public static final String TYPE = "urn:schemas-upnp-org:service:ConnectionManager:1";

    /**
     * Gives the protocol info lists at the time of the call.
     */
    public interface Formats
    {
        String source();

        String sink();
    }

    private final Formats mFormats;

    public ConnectionManager(String name, Formats formats)
    {
        super(TYPE, "urn:upnp-org:serviceId:ConnectionManager", name, false);
        mFormats = formats;
    }

    @Override
    protected String[] actions()
    {
        return new String[] { "GetProtocolInfo", "GetCurrentConnectionIDs", "GetCurrentConnectionInfo" };
    }

    @Override
    protected void action(HttpExchange ex, Soap.Request r) throws IOException
    {
        if (r.action.equals("GetProtocolInfo"))
        {
            Soap.reply(ex, type, r.action, "Source", mFormats.source(), "Sink", mFormats.sink());
        }
        else if (r.action.equals("GetCurrentConnectionIDs"))
        {
            Soap.reply(ex, type, r.action, "ConnectionIDs", "0");
        }
        else if (!r.arg("ConnectionID").equals("0"))
        {
            Soap.fault(ex, 706, "Invalid connection reference");
        }
        else
        {
            Soap.reply(ex, type, r.action, "RcsID", "0", "AVTransportID", "0", "ProtocolInfo", "",
                    "PeerConnectionManager", "", "PeerConnectionID", "-1", "Direction",
                    mFormats.sink().isEmpty() ? "Output" : "Input", "Status", "OK");
        }
    }
}
