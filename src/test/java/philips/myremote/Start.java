package philips.myremote;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import philips.myremote.services.MRADevice;

/**
 * The start: the stand-in TV comes up on this machine, the app is launched as Android does, on a
 * phone and on a tablet-sized screen, and what the home screen shows and the TVs that the app
 * found are printed. Run it with the README's start command.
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
        standIns.tv();
        AppRun.phone();
        Activity home = AppRun.launch(new Intent(Intent.ACTION_MAIN));
        AppRun.controllableTv();
        AppRun.settle(500);
        System.out.println("=== " + formFactor + ": " + home.getClass().getSimpleName());
        System.out.print(AppRun.screen(home));
        for (MRADevice device : MRApplication.getEngine().getDevicesList())
            System.out.println("Found: " + device.getFriendlyName() + " at " + device.getIpAddress()
                    + (device.isSelectedDevice() ? " (selected)" : "") + ", capabilities 0x"
                    + Integer.toHexString(device.getCapabilities()));
    }
}
