package philips.myremote.simplyshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.philips.upnp.UPnPAVObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import philips.myremote.AppRun;
import philips.myremote.StandIns;
import philips.myremote.services.MRADevice;
import philips.myremote.services.PlaybackControllerService.RendererState;

@RunWith(RobolectricTestRunner.class)
public class ControlPointManagerTest {

    @Rule
    public final StandIns standIns = new StandIns();

    /** The app, started, once it knows the TV as a renderer (with its formats) and "My PC". */
    private MRADevice start() throws Exception {
        // The TV is made a DLNA renderer and the server is filled before launch; tvAnd then waits
        // up to 15 seconds for both to be known.
        standIns.dlna(standIns.tv());
        standIns.mediaServer(standIns.sampleMedia());
        AppRun.phone();
        Share.launch();
        return Share.tvAnd("My PC");
    }

    /**
     * Builds a bare object of the given type and UPnP class with one resource per protocol info
     * string, all at the same URL, so only the formats differ between cases.
     */
    private static UPnPAVObject item(int type, String upnpClass, String... protocolInfos) {
        UPnPAVObject item = new UPnPAVObject();
        item.setIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_TYPE, type);
        item.setStringValue(UPnPAVObject.UPnP_AV_OBJECT_CLASS, upnpClass);
        for (String info : protocolInfos)
            item.resources.add(new UPnPAVObject.Resource("http://127.0.0.3/x", info, 0));
        return item;
    }

    @Test
    public void canPlayMatchesTheItemsFormatAgainstTheRenderersProtocolInfo() throws Exception {
        MRADevice tv = start();
        ControlPointManager points = ControlPointManager.getInstance();
        // canPlay checks against the current renderer, so the TV is made current by its DMR id
        // first.
        points.setCurrentRenderer(tv.getDMRId());

        // A listed DLNA profile; an unlisted profile of a listed type; a type without a profile.
        assertTrue(points.canPlay(item(2, "object.item.audioItem.musicTrack", "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01")));
        assertTrue(points.canPlay(item(4, "object.item.imageItem.photo", "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_HUGE")));
        assertTrue(points.canPlay(item(3, "object.item.videoItem", "http-get:*:video/mp4:*")));
        // Types the TV does not list.
        assertFalse(points.canPlay(item(2, "object.item.audioItem.musicTrack", "http-get:*:audio/flac:*")));
        assertFalse(points.canPlay(item(3, "object.item.videoItem", "http-get:*:video/x-matroska:DLNA.ORG_PN=MKV")));
        // The first resource of the item's own kind decides: a cover picture before the song is passed over.
        assertTrue(points.canPlay(item(2, "object.item.audioItem.musicTrack", "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN",
                "http-get:*:audio/wav:*")));
        assertFalse(points.canPlay(item(2, "object.item.audioItem.musicTrack", "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN")));
        // Folders, other classes, items without resources.
        assertFalse(points.canPlay(item(0, "object.container.storageFolder")));
        assertFalse(points.canPlay(item(7, "object.item.textItem", "http-get:*:text/plain:*")));
        assertFalse(points.canPlay(item(2, "object.item.audioItem.musicTrack")));
        // A renderer whose formats are not known plays nothing.
        points.setCurrentRenderer("uuid:not-found");
        assertFalse(points.canPlay(item(2, "object.item.audioItem.musicTrack", "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3")));
    }

    @Test
    public void theRendererStateIsReadFromItsTransportInfo() throws Exception {
        String udn = start().getDMRId();
        ControlPointManager points = ControlPointManager.getInstance();
        UPnPAVObject song = null;
        // Browses the first 50 children of My PC's Music folder and keeps the item titled One; if
        // several share the title, the last one wins.
        for (UPnPAVObject item : points.browse(Share.server("My PC").getDMSId(), "0/Music", 1, "*", 0, 50, ""))
            song = "One".equals(item.getStringValue(UPnPAVObject.UPnP_AV_OBJECT_TITLE)) ? item : song;

        // Each control call returns 0 on success, and the state comes back as a RendererState
        // ordinal: NO_MEDIA_PRESENT before any URL, STOPPED once one is set.
        assertEquals(RendererState.NO_MEDIA_PRESENT.ordinal(), points.getRendererState(udn));
        assertEquals(0, points.setURL(udn, song));
        assertEquals(RendererState.STOPPED.ordinal(), points.getRendererState(udn));
        assertEquals(0, points.play(udn));
        assertEquals(RendererState.PLAYING.ordinal(), points.getRendererState(udn));
        assertEquals(0, points.pause(udn));
        assertEquals(RendererState.PAUSED.ordinal(), points.getRendererState(udn));
        assertEquals(0, points.stop(udn));
        assertEquals(RendererState.STOPPED.ordinal(), points.getRendererState(udn));
        // A null udn yields -1 instead of a state.
        assertEquals(-1, points.getRendererState(null));
    }
}
