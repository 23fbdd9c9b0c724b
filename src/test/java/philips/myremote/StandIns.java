package philips.myremote;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.rules.ExternalResource;

import philips.myremote.epg.EPGUtils;
import standin.dlna.ChannelServer;
import standin.dlna.FolderMediaServer;
import standin.dlna.TvDlna;
import standin.epg.StandInEpgServer;
import standin.tv.StandInTv;
import standin.tv.TvChannels;

/**
 * The stand-in devices of one test: started on this machine's loopback addresses, found by the
 * app through the settings that point the native-library replacements at them, and stopped after
 * the test.
 */
public class StandIns extends ExternalResource {

    private final List<StandInTv> m_tvs = new ArrayList<StandInTv>();
    private final List<StandInEpgServer> m_epgs = new ArrayList<StandInEpgServer>();
    private final List<Runnable> m_stops = new ArrayList<Runnable>();

    /** A TV at the given address, switched on. */
    public StandInTv tv(String address, String name, String model, String softwareVersion, String jointSpaceId,
            String mac) throws Exception {
        StandInTv tv = new StandInTv(address, name, model, softwareVersion, jointSpaceId, mac);
        m_tvs.add(tv);
        String addresses = System.getProperty("standin.tv.addresses", "");
        System.setProperty("standin.tv.addresses", addresses.isEmpty() ? address : addresses + "," + address);
        tv.start();
        return tv;
    }

    /** The living-room TV at 127.0.0.1: a 2014 model with JSON text entry, and Wake-on-LAN. */
    public StandInTv tv() throws Exception {
        return tv("127.0.0.1", "Living room TV", "2K14O1", "QF2EU-0.173.45", "js-0001", "aa:bb:cc:dd:ee:01");
    }

    /**
     * The kitchen TV at 127.0.0.2: without JointSpace, so the app finds it through SSDP only and
     * can control it only through its web remote page.
     */
    public StandInTv webRemoteTv() throws Exception {
        StandInTv tv = tv("127.0.0.2", "Kitchen TV", "32PFL5605", "QF1EU-0.100.10", "js-0003", "aa:bb:cc:dd:ee:03");
        tv.setJointSpace(false);
        return tv;
    }

    /**
     * The living-room TV with its channels to watch on the phone (TAD): antenna channels One,
     * Two and Three and satellite channels Sat One and Sat Two, showing One; their stream on
     * :49154 and the channel server on the UPnP side, which the app finds through the JNIUPnP
     * replacement.
     */
    public TvChannels tadTv() throws Exception {
        return tadTv(tv());
    }

    /** The given TV, with the channels of {@link #tadTv()}. */
    public TvChannels tadTv(StandInTv tv) throws Exception {
        TvChannels channels = new TvChannels(tv);
        for (String name : new String[] { "One", "Two", "Three" })
            channels.add(ChannelServer.WATCH_TV, name);
        for (String name : new String[] { "Sat One", "Sat Two" })
            channels.add(ChannelServer.WATCH_SATELLITE, name);
        channels.setCurrent(channels.list(ChannelServer.WATCH_TV).get(0));
        channels.start();
        m_stops.add(channels::stop);
        m_stops.add(TvDlna.attach(tv, channels)::stop);
        return channels;
    }

    /**
     * The TV's DLNA side for SimplyShare: its renderer, which plays what the phone sends, and its
     * channel server, here without channels.
     */
    public TvDlna dlna(StandInTv tv) {
        TvDlna dlna = TvDlna.attach(tv, new ChannelServer.Channels() {
            public List<ChannelServer.Channel> list(String listType) {
                return Collections.emptyList();
            }

            public ChannelServer.Channel current() {
                return null;
            }
        });
        m_stops.add(dlna::stop);
        return dlna;
    }

    /** "My PC": a DLNA media server at 127.0.0.3 sharing the folder. */
    public FolderMediaServer mediaServer(File folder) throws IOException {
        FolderMediaServer server = new FolderMediaServer("uuid:standin-my-pc", "My PC", folder);
        System.setProperty("standin.upnp.addresses", "127.0.0.3");
        server.start("127.0.0.3");
        m_stops.add(server::stop);
        return server;
    }

    /** A new folder of small media files (see SampleMedia), deleted after the test. */
    public File sampleMedia() throws IOException {
        return SampleMedia.write(folder("standin-media"));
    }

    /**
     * The phone's file system (the standin.phone.root setting): a new folder whose mnt/sdcard
     * holds Music/Mine.wav and Camera/Photo.jpg.
     */
    public File phone() throws IOException {
        File root = folder("standin-phone");
        File card = new File(root, "mnt/sdcard");
        new File(card, "Music").mkdirs();
        new File(card, "Camera").mkdirs();
        SampleMedia.wav(new File(card, "Music/Mine.wav"), 2);
        SampleMedia.jpeg(new File(card, "Camera/Photo.jpg"), java.awt.Color.ORANGE);
        System.setProperty("standin.phone.root", root.getPath());
        return root;
    }

    /** A new temporary folder, deleted after the test. */
    private File folder(String prefix) throws IOException {
        final File folder = Files.createTempDirectory(prefix).toFile();
        m_stops.add(() -> delete(folder));
        return folder;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                delete(child);
        }
        file.delete();
    }

    /**
     * The EPG server on 127.0.0.1 (a free port), with the app pointed at it: the app registers
     * its push id there at once, and its EPG discovery asks it at its first scan (at launch), or
     * at once when the app is already running. The run adds the TVs, channels and links.
     */
    public StandInEpgServer epg() throws Exception {
        StandInEpgServer epg = new StandInEpgServer(0);
        m_epgs.add(epg);
        epg.start();
        EPGUtils.setEPGServer(epg.getBaseUrl());
        MRApplication.getEngine().forceRescan();
        return epg;
    }

    @Override
    protected void after() {
        for (Runnable stop : m_stops)
            stop.run();
        for (StandInEpgServer epg : m_epgs)
            epg.stop();
        for (StandInTv tv : m_tvs)
            tv.stop();
        System.clearProperty("standin.tv.addresses");
        System.clearProperty("standin.upnp.addresses");
        System.clearProperty("standin.phone.root");
    }
}
