/*
 * Stand-in: the DLNA side of the stand-in TV, plugged into it. The TV's root device (a
 * MediaRenderer) gets the renderer's services, and its channel server becomes an embedded
 * MediaServer device; both are served by the TV's :49153 server, so they come and go with it.
 */
package standin.dlna;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import standin.tv.StandInTv;

public final class TvDlna
{
    public final DlnaRenderer renderer;
    public final ChannelServer channels;

    private TvDlna(DlnaRenderer renderer, ChannelServer channels)
    {
        this.renderer = renderer;
        this.channels = channels;
    }

    /**
     * Plugs a renderer and a channel server over the TV's channels into the TV, before or after
     * it starts. The renderer's AVTransport control is at /upnp/control/AVTransport1.
     */
    public static TvDlna attach(StandInTv tv, ChannelServer.Channels tvChannels)
    {
        String base = "http://" + tv.getAddress() + ":" + StandInTv.UPNP_PORT;
        DlnaRenderer renderer = new DlnaRenderer(tv.getUdn(), tv.getFriendlyName(), tv.getModel(), "/upnp");
        renderer.attachServices(tv::addUpnpHandler, base);
        for (String service : renderer.serviceXmls())
            tv.addService(service);
        String udn = "uuid:" + UUID.nameUUIDFromBytes((tv.getUdn() + "/channels").getBytes(StandardCharsets.UTF_8));
        ChannelServer channels = new ChannelServer(udn, tv.getFriendlyName(), tv.getModel(), tv.getMac(), "/upnp/tad",
                tvChannels);
        channels.attach(tv::addUpnpHandler, base);
        tv.addEmbeddedDevice(channels.deviceXml());
        return new TvDlna(renderer, channels);
    }

    /** Ends their timers and subscriptions, when the run is done with the TV. */
    public void stop()
    {
        renderer.stop();
        channels.stop();
    }
}
