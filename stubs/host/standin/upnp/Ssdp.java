/*
 * Stand-in: part of the small UPnP stack that replaces the native JNIUPnP library and its devices.
 * SSDP discovery in a small form: loopback has no multicast, so the control point sends M-SEARCH
 * by unicast to the addresses it is given, from one socket that also hears the NOTIFY alive and
 * byebye messages that devices send back to the control points that searched them.
 */
package standin.upnp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class Ssdp
{
    public static final int PORT = 1900;

    private Ssdp()
    {
    }

    static String header(String message, String name)
    {
        for (String line : message.split("\r?\n"))
        {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name))
                return line.substring(colon + 1).trim();
        }
        return null;
    }

    /**
     * The control point's side.
     */
    public static final class Client extends Thread
    {
        public interface Listener
        {
            /** A search answer or ssdp:alive: the device description is at location. */
            void alive(String location, String usn);

            /** ssdp:byebye of the device named by usn (location when the device gave one). */
            void byebye(String usn, String location);
        }

        private final DatagramSocket mSocket;
        private final Listener mListener;

        /** Binds to address (any free port) and starts listening. */
        public Client(String address, Listener listener) throws IOException
        {
            super("SSDP client");
            setDaemon(true);
            mSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), 0));
            mListener = listener;
            start();
        }

        /** Sends one M-SEARCH for ssdp:all to each "host" or "host:port". */
        public void search(List<String> targets)
        {
            byte[] b = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\n"
                    + "MX: 1\r\nST: ssdp:all\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
            for (String target : targets)
            {
                String host = target.trim();
                int port = PORT;
                int colon = host.lastIndexOf(':');
                if (colon > 0)
                {
                    port = Integer.parseInt(host.substring(colon + 1));
                    host = host.substring(0, colon);
                }
                try
                {
                    mSocket.send(new DatagramPacket(b, b.length, new InetSocketAddress(InetAddress.getByName(host), port)));
                }
                catch (IOException e)
                {
                    // nothing there: no device found
                }
            }
        }

        public void close()
        {
            mSocket.close();
        }

        @Override
        public void run()
        {
            byte[] buf = new byte[4096];
            while (!mSocket.isClosed())
            {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try
                {
                    mSocket.receive(p);
                }
                catch (IOException e)
                {
                    // closed, or an ICMP "port unreachable" from an address without a responder
                    continue;
                }
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
                String location = header(msg, "LOCATION");
                String usn = header(msg, "USN");
                try
                {
                    if (msg.startsWith("HTTP/1.1 200"))
                    {
                        if (location != null)
                            mListener.alive(location, usn);
                    }
                    else if (msg.startsWith("NOTIFY"))
                    {
                        if ("ssdp:byebye".equals(header(msg, "NTS")))
                            mListener.byebye(usn, location);
                        else if (location != null)
                            mListener.alive(location, usn);
                    }
                }
                catch (RuntimeException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A device's side: answers M-SEARCH on address:port for one root device (upnp:rootdevice, its
     * UDN, its device and service types), and says byebye to the searchers when it closes.
     */
    public static final class Responder extends Thread
    {
        private final DatagramSocket mSocket;
        private final UpnpDevice mDevice;
        private final String mLocation;
        private final Set<SocketAddress> mSearchers = new LinkedHashSet<SocketAddress>();

        public Responder(String address, int port, UpnpDevice device, String location) throws IOException
        {
            super("SSDP " + address + ":" + port);
            setDaemon(true);
            mSocket = new DatagramSocket(null);
            mSocket.setReuseAddress(true);
            mSocket.bind(new InetSocketAddress(InetAddress.getByName(address), port));
            mDevice = device;
            mLocation = location;
        }

        public void close()
        {
            List<SocketAddress> searchers;
            synchronized (mSearchers)
            {
                searchers = new ArrayList<SocketAddress>(mSearchers);
            }
            for (String[] target : mDevice.searchTargets())
            {
                byte[] b = ("NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nNT: " + target[0]
                        + "\r\nNTS: ssdp:byebye\r\nLOCATION: " + mLocation + "\r\nUSN: " + target[1] + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII);
                for (SocketAddress to : searchers)
                {
                    try
                    {
                        mSocket.send(new DatagramPacket(b, b.length, to));
                    }
                    catch (IOException e)
                    {
                        // that control point is gone
                    }
                }
            }
            mSocket.close();
        }

        @Override
        public void run()
        {
            byte[] buf = new byte[2048];
            while (!mSocket.isClosed())
            {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try
                {
                    mSocket.receive(p);
                    String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
                    String st = header(msg, "ST");
                    if (!msg.startsWith("M-SEARCH") || st == null)
                        continue;
                    synchronized (mSearchers)
                    {
                        mSearchers.add(p.getSocketAddress());
                    }
                    for (String[] target : mDevice.searchTargets())
                    {
                        if (st.equals("ssdp:all") || st.equals(target[0]))
                        {
                            byte[] b = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + mLocation
                                    + "\r\nSERVER: Linux UPnP/1.0 StandIn/1.0\r\nST: " + target[0] + "\r\nUSN: "
                                    + target[1] + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                            mSocket.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
                        }
                    }
                }
                catch (IOException e)
                {
                    // closed, or the searcher went away
                }
            }
        }
    }
}
