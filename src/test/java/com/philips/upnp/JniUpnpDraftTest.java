package com.philips.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.dlna.ChannelServer;
import standin.dlna.DlnaRenderer;
import standin.dlna.FolderMediaServer;
import standin.shadows.JniUpnp;
import standin.tv.StandInTv;

/** Draft: the JNIUPnP replacement against the stand-in TV, its renderer and channel server, a folder server and the phone's server. */
@RunWith(RobolectricTestRunner.class)
public class JniUpnpDraftTest
{
    static final String PHONE = "127.0.0.20";
    static final String TV = "127.0.0.21";
    static final String PC = "127.0.0.22";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    StandInTv tv;
    DlnaRenderer renderer;
    ChannelServer channels;
    FolderMediaServer pc;
    final List<ChannelServer.Channel> tvList = new CopyOnWriteArrayList<ChannelServer.Channel>();
    volatile ChannelServer.Channel current;
    final List<Object[]> events = new CopyOnWriteArrayList<Object[]>();

    static void wav(File f, int seconds) throws IOException
    {
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        byte[] data = new byte[8000 * seconds];
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, data.length), AudioFileFormat.Type.WAVE, f);
    }

    static void jpeg(File f, int w, int h) throws IOException
    {
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
    }

    ChannelServer.Channel channel(String list, int pos, String name)
    {
        return new ChannelServer.Channel(list, pos, name, "10" + pos, "1", "2", "3" + pos, false,
                "http://" + TV + ":49154/" + list + "_Index" + pos + "_10" + pos + ".ts");
    }

    @Before
    public void setUp() throws Exception
    {
        // Whatever an earlier test left of the library goes, as in a new process.
        JniUpnp.reset();
        File media = tmp.newFolder("media");
        wav(new File(media, "Song.wav"), 3);
        jpeg(new File(media, "Photo.jpg"), 800, 600);
        jpeg(new File(media, "cover.jpg"), 100, 100);
        new File(media, "Clip.mkv").createNewFile();
        File many = new File(media, "Many");
        many.mkdir();
        for (int i = 0; i < 55; i++)
            wav(new File(many, String.format("t%02d.wav", i)), 1);
        File phone = tmp.newFolder("phone");
        new File(phone, "mnt/sdcard/Music").mkdirs();
        wav(new File(phone, "mnt/sdcard/Music/Mine.wav"), 2);

        System.setProperty("standin.tv.addresses", TV);
        System.setProperty("standin.upnp.addresses", PC);
        System.setProperty("standin.phone.root", phone.getPath());

        tv = new StandInTv(TV, "Living room", "32PFL5008K/12", "QF1EU-1.2", "js-1", "00:11:22:33:44:55");
        renderer = new DlnaRenderer(tv.getUdn(), tv.getFriendlyName(), tv.getModel(), "/upnp");
        renderer.attachServices(tv::addUpnpHandler, "http://" + TV + ":49153");
        for (String s : renderer.serviceXmls())
            tv.addService(s);
        tvList.add(channel("WatchTV", 1, "One"));
        tvList.add(channel("WatchTV", 2, "Two"));
        current = tvList.get(0);
        channels = new ChannelServer("uuid:tv-dms-1", "Living room", tv.getModel(), tv.getMac(), "/upnp/tad",
                new ChannelServer.Channels()
                {
                    @Override
                    public List<ChannelServer.Channel> list(String listType)
                    {
                        return listType.equals(ChannelServer.WATCH_TV) ? tvList : new ArrayList<ChannelServer.Channel>();
                    }

                    @Override
                    public ChannelServer.Channel current()
                    {
                        return current;
                    }
                });
        channels.attach(tv::addUpnpHandler, "http://" + TV + ":49153");
        tv.addEmbeddedDevice(channels.deviceXml());
        tv.start();
        pc = new FolderMediaServer("uuid:pc-1", "My PC", media);
        pc.start(PC);
    }

    @After
    public void tearDown()
    {
        JniUpnp.reset();
        System.clearProperty("standin.tv.addresses");
        System.clearProperty("standin.upnp.addresses");
        System.clearProperty("standin.phone.root");
        if (tv != null)
            tv.stop();
        renderer.stop();
        channels.stop();
        if (pc != null)
            pc.stop();
    }

    Object[] await(String kind, String udn) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end)
        {
            for (Object[] e : events)
            {
                if (e[0].equals(kind) && (udn == null || udn.equals(e[1])))
                {
                    events.remove(e);
                    return e;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + kind + " from " + udn + "; events: " + summary());
    }

    String summary()
    {
        StringBuilder b = new StringBuilder();
        for (Object[] e : events)
            b.append(e[0]).append(' ').append(e[1]).append("; ");
        return b.toString();
    }

    UPnPAVObject find(UPnPAVObject[] list, String title)
    {
        for (UPnPAVObject o : list)
        {
            if (title.equals(o.getStringValue(0)))
                return o;
        }
        throw new AssertionError("no " + title);
    }

    @Test
    public void controlPointFindsBrowsesPlaysAndHearsEvents() throws Exception
    {
        UPnPInit init = new UPnPInit();
        assertTrue(init.Init(PHONE, 0));
        UPnPControlPoint cp = new UPnPControlPoint();
        cp.addUPnPEventListener(new IUPnPControlPointEvents()
        {
            public void deviceArriving(UPnPDeviceInfo d) { events.add(new Object[] { "arriving", d.getUdn(), d }); }
            public void deviceLeaving(UPnPDeviceInfo d) { events.add(new Object[] { "leaving", d.getUdn(), d }); }
            public void avtDeviceUpdate(UPnPEventInfo e) { events.add(new Object[] { "avt" + e.deviceSubCode, e.UDN, e, Thread.currentThread().getName() }); }
            public void cdsDeviceUpdate(UPnPEventInfo e) { events.add(new Object[] { "cds" + e.deviceSubCode, e.UDN, e }); }
            public void mediaServerDeviceArriving(UPnPDeviceInfo d) { events.add(new Object[] { "server", d.getUdn(), d }); }
            public void mediaServerDeviceLeaving(UPnPDeviceInfo d) { events.add(new Object[] { "serverLeaving", d.getUdn(), d }); }
            public void mediaRendererDeviceArriving(UPnPDeviceInfo d) { events.add(new Object[] { "renderer", d.getUdn(), d }); }
            public void mediaRendererDeviceLeaving(UPnPDeviceInfo d) { events.add(new Object[] { "rendererLeaving", d.getUdn(), d }); }
        });
        assertTrue(cp.startCP(null));
        assertTrue(cp.searchAllDevices());
        UPnPDeviceInfo tvInfo = (UPnPDeviceInfo) await("renderer", tv.getUdn())[2];
        assertEquals(TV, tvInfo.getIpaddress());
        assertEquals("Living room", tvInfo.getFriendlyName());
        UPnPDeviceInfo dms = (UPnPDeviceInfo) await("server", "uuid:tv-dms-1")[2];
        assertEquals("00:11:22:33:44:55", dms.getWofDeviceID());
        await("server", "uuid:pc-1");
        assertEquals(3, cp.getDeviceList().length);
        assertEquals(2, cp.getIconList("uuid:pc-1").length);
        assertTrue(cp.getIconList(tv.getUdn())[0].getUrl().startsWith("http://" + TV + ":49153/icons/"));

        // Browse the folder server: root, thumbnails, album art, paging.
        UPnPAVObject[] root = cp.browse("uuid:pc-1", "", 1, "*", 0, 50, "");
        assertEquals(5, root.length);
        UPnPAVObject many = find(root, "Many");
        assertEquals(0, many.getIntegerValue(9));
        assertEquals(55, many.getIntegerValue(49));
        UPnPAVObject song = find(root, "Song");
        assertEquals(2, song.getIntegerValue(9));
        assertEquals(3, song.getResourceValueInt(45, 0));
        assertEquals("audio/wav", song.getStringValue(11));
        assertNotNull(song.getStringValue(22));
        assertEquals(200, status(song.getStringValue(22)));
        UPnPAVObject photo = find(root, "Photo");
        assertEquals(4, photo.getIntegerValue(9));
        assertTrue(photo.getThumbnailURL().contains("/thumb/"));
        assertEquals(200, status(photo.getThumbnailURL()));
        assertEquals(200, status(photo.getPreviewURL()));
        assertEquals("image/jpeg", photo.getStringValue(11));
        UPnPAVObject[] page1 = cp.browse("uuid:pc-1", many.getStringValue(7), 1, "*", 0, 50, "");
        assertEquals(50, page1.length);
        assertEquals(55, page1[0].getIntegerValue(13));
        assertEquals(5, cp.browse("uuid:pc-1", many.getStringValue(7), 1, "*", 50, 50, "").length);
        assertEquals(701, cp.browse("uuid:pc-1", "0/nothing", 1, "*", 0, 50, "")[0].getIntegerValue(50));

        // The renderer.
        String r = tv.getUdn();
        assertEquals(DlnaRenderer.TV_SINK, cp.getProtocolInfo(r));
        assertEquals("6", cp.getTransportInfo(r, 0)[0]);
        cp.subscribe(r);
        assertTrue(cp.isSubscribed(r));
        Object[] first = await("avt0", r);
        assertEquals("NO_MEDIA_PRESENT", ((UPnPEventInfo) first[2]).transportState);
        assertEquals("JNIUPnP events", first[3]);
        await("avt1", r);
        assertEquals(0, cp.setUrl(r, song));
        assertEquals(0, cp.play(r));
        UPnPEventInfo playing;
        do
        {
            playing = (UPnPEventInfo) await("avt0", r)[2];
        } while (!playing.transportState.equals("PLAYING"));
        assertEquals(3, playing.TrackDuration);
        assertEquals("object.item.audioItem.musicTrack", playing.avObject.getStringValue(5));
        assertEquals("1", cp.getTransportInfo(r, 0)[0]);
        assertEquals("0:00:03", cp.getPositionInfo(r)[1]);
        assertEquals(0, cp.seekByTime(r, 1));
        assertEquals(711, cp.seekByTime(r, 9));
        assertEquals(0, cp.setVolume(r, 33));
        assertEquals(33, cp.getVolume(r));
        UPnPEventInfo rc = (UPnPEventInfo) await("avt1", r)[2];
        assertEquals("PLAYING", rc.transportState);
        UPnPEventInfo end;
        do
        {
            end = (UPnPEventInfo) await("avt0", r)[2];
        } while (!end.transportState.equals("STOPPED"));
        assertEquals("0:00:03", cp.getPositionInfo(r)[2]);
        assertEquals(0, cp.play(r));
        assertEquals(0, cp.pause(r));
        assertEquals("2", cp.getTransportInfo(r, 0)[0]);
        assertEquals(0, cp.stop(r));
        assertEquals(701, cp.pause(r));
        UPnPAVObject clip = find(root, "Clip");
        assertEquals(716, cp.setUrl(r, cp.browse("uuid:pc-1", "0/nothing", 1, "*", 0, 1, "")[0]));
        assertNotNull(clip);

        // Hotel TV: no formats until the secret arrives as the app's HotelTVService sends it.
        renderer.setHotelSecret("4321");
        assertEquals("", cp.getProtocolInfo(r));
        assertEquals(500, hotel("1111"));
        assertEquals(200, hotel("4321"));
        assertEquals(DlnaRenderer.TV_SINK, cp.getProtocolInfo(r));

        // The TV's channel server.
        UPnPAVObject[] top = cp.browse("uuid:tv-dms-1", "", 1, "", 0, 0, "");
        assertEquals("0/TROOT", top[0].getStringValue(7));
        UPnPAVObject[] troot = cp.browse("uuid:tv-dms-1", "0/TROOT", 1, "*", 0, 0, "");
        assertEquals(3, troot.length);
        assertEquals(1, find(troot, "Current channel").getIntegerValue(48));
        assertEquals(2, find(troot, "TV channels").getIntegerValue(49));
        assertNull(cp.browse("uuid:tv-dms-1", "0/TROOT/WatchSat", 1, "*", 0, 50, ""));
        UPnPAVObject now = cp.browse("uuid:tv-dms-1", "0/TROOT/TCurrent", 1, "*", 0, 0, "")[0];
        assertEquals("One", now.getStringValue(0));
        assertEquals("101_1_2_31", now.getMultiValueValue(26, 0));
        assertEquals("WatchTV", now.getMultiValueValue(27, 0));
        assertEquals(1, now.getIntegerValue(32));
        assertEquals("object.item.videoItem.videoBroadcast", now.getStringValue(5));
        assertTrue(now.getResourceValue(35, 0).contains("_Index1_"));
        cp.subscribe("uuid:tv-dms-1");
        await("cds0", "uuid:tv-dms-1");
        current = tvList.get(1);
        UPnPEventInfo cu = (UPnPEventInfo) await("cds1", "uuid:tv-dms-1")[2];
        assertEquals("0/TROOT/TCurrent,2", cu.getStringValue(21));

        // The phone's own server.
        UPnPMediaServer ms = new UPnPMediaServer();
        final LinkedBlockingQueue<String> msEvents = new LinkedBlockingQueue<String>();
        ms.addUPnPEventListener(new IUPnPMediaServerEvents()
        {
            public void onStartFolderScan(String udn, String folder) { msEvents.add("scan " + folder); }
            public void onInternalSystemUpdate(String udn, long id) { msEvents.add("update " + id); }
        });
        assertTrue(ms.start("Phone", null, tmp.getRoot() + "/DMSDatabase", true));
        UPnPDeviceInfo local = (UPnPDeviceInfo) await("server", null)[2];
        assertEquals("Phone", local.getFriendlyName());
        assertEquals(PHONE, local.getIpaddress());
        ms.addWatchFolder("/mnt/sdcard");
        assertEquals("scan /mnt/sdcard", msEvents.poll(5, TimeUnit.SECONDS));
        assertTrue(msEvents.poll(5, TimeUnit.SECONDS).startsWith("update "));
        UPnPAVObject[] mine = cp.browse(local.getUdn(), "", 1, "*", 0, 50, "");
        assertEquals("sdcard", mine[0].getStringValue(0));
        UPnPAVObject[] music = cp.browse(local.getUdn(), "0/sdcard/Music", 1, "*", 0, 50, "");
        assertEquals("Mine", music[0].getStringValue(0));
        assertEquals(0, ms.unmountWatchFolder("/mnt/sdcard"));
        assertNull(cp.browse(local.getUdn(), "", 1, "*", 0, 50, ""));
        assertEquals(0, ms.mountWatchFolder("/mnt/sdcard"));
        assertEquals(1, cp.browse(local.getUdn(), "", 1, "*", 0, 50, "").length);
        ms.setServerName("Renamed");
        await("serverLeaving", local.getUdn());
        assertEquals("Renamed", ((UPnPDeviceInfo) await("server", local.getUdn())[2]).getFriendlyName());

        // The TV goes to standby: its devices leave.
        tv.standby();
        await("rendererLeaving", r);
        await("serverLeaving", "uuid:tv-dms-1");
        assertEquals(-204, cp.browse("uuid:tv-dms-1", "0/TROOT", 1, "*", 0, 0, "")[0].getIntegerValue(50));
    }

    /** The request of HotelTVService.sendPin, envelope and headers as it writes them. */
    static int hotel(String code) throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) new URL("http", TV, 49153, "/upnp/control/AVTransport1").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("CONTENT-TYPE", "text/xml; charset=\"utf-8\"");
        c.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:AVTransport:1#X_HotelTVSetSecret\"");
        c.getOutputStream().write(("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:X_HotelTVSetSecret xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">"
                + "<Secret>" + code + "</Secret></u:X_HotelTVSetSecret></s:Body></s:Envelope>").getBytes());
        try
        {
            return c.getResponseCode();
        }
        finally
        {
            c.disconnect();
        }
    }

    static int status(String url) throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            return c.getResponseCode();
        }
        finally
        {
            c.disconnect();
        }
    }
}
