package philips.myremote;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import philips.myremote.epg.EPGUtils;
import philips.myremote.epg.Guide;
import philips.myremote.services.MRADevice;
import philips.myremote.services.ServiceCapability;
import standin.epg.StandInEpgServer;
import standin.tv.StandInTv;
import standin.tv.TvChannels;

/**
 * The start: the stand-ins come up on this machine (the TV with its channels, renderer and
 * channel server; a PC media server; the EPG server with the TV's guide; the phone's SD card),
 * the app is launched as Android does, on a phone and on a tablet-sized screen, and what the home
 * screen shows and the devices that the app found are printed. Run it with the README's start
 * command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Rule
    public final StandIns standIns = new StandIns();

    @Test
    public void phone() throws Exception {
        show("phone");
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tablet() throws Exception {
        show("tablet");
    }

    private void show(String formFactor) throws Exception {
        final StandInTv tv = standIns.tv();
        TvChannels channels = standIns.tadTv(tv);
        standIns.mediaServer(standIns.sampleMedia());
        standIns.phone();
        AppRun.phone();
        StandInEpgServer epg = standIns.epg();
        Guide.of(epg, tv, channels);
        epg.link(EPGUtils.getEpgUuid(), tv.getJointSpaceId());

        Activity home = AppRun.launch(new Intent(Intent.ACTION_MAIN));
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/sdcard")));
        AppRun.controllableTv();
        AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                MRADevice selected = MRApplication.getEngine().getSelectedDevice();
                return selected.hasCapability(ServiceCapability.EPG_CONTROLLER)
                        && selected.hasCapability(ServiceCapability.PLAYBACK_CONTROLLER)
                        && MRApplication.getEngine().getDevicesList().size() >= 3;
            }
        }, 20000);
        AppRun.settle(500);

        System.out.println("=== " + formFactor + ": " + home.getClass().getSimpleName());
        System.out.print(AppRun.screen(home));
        for (MRADevice device : MRApplication.getEngine().getDevicesList())
            System.out.println("Found: " + device.getFriendlyName() + " at " + device.getIpAddress()
                    + (device.isSelectedDevice() ? " (selected)" : "") + ", capabilities 0x"
                    + Integer.toHexString(device.getCapabilities())
                    + (EPGUtils.isLinkedDevice(device) ? ", TV guide " + EPGUtils.createEpgUrl(device) : ""));
    }
}
