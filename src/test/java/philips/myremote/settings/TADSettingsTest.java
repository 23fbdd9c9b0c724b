package philips.myremote.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import philips.myremote.AppRun;
import philips.myremote.MRAPreferences;
import philips.myremote.MRApplication;
import philips.myremote.StandIns;
import philips.myremote.apphome.InformationActivity;
import philips.myremote.services.MRADevice;
import philips.myremote.services.ServiceCapability;
import philips.myremote.tad.PinScreen;
import philips.myremote.tad.TADViewControllerTest;
import philips.myremote.tad.TADViewControllerWrapper;
import philips.oneremote.R;
import standin.tv.TvChannels;

@RunWith(RobolectricTestRunner.class)
public class TADSettingsTest {

    @Rule
    public final StandIns standIns = new StandIns();

    private TvChannels channels;
    private Activity home;
    private Activity tad;

    /**
     * tad is assigned only by the tests that reach the TAD screen.
     */
    @After
    public void stopStreaming() {
        TADViewControllerTest.stopStreaming(tad);
    }

    /** The app started with the TAD TV, until the TV offers its channels. */
    private void start() throws Exception {
        // Kept so the last test can read the stream requests the TV received.
        channels = standIns.tadTv();
        AppRun.phone();
        home = AppRun.launch(new Intent(Intent.ACTION_MAIN));
        final MRADevice tv = AppRun.controllableTv();
        // Settings are opened only once the TV reports TAKE_AWAY_DISPLAY, which can take up to 20
        // seconds after start.
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tv.hasCapability(ServiceCapability.TAKE_AWAY_DISPLAY);
            }
        }, 20000));
    }

    /** Home's Setup, then the Watch TV row: the TAD settings (a screen of its own on a phone). */
    private Activity openSettings() {
        home.findViewById(R.id.setup).performClick();
        AppRun.settle(100);
        AppRun.clickRow(home, "Watch TV");
        // On a tablet the settings appear inside home, so home is returned; on a phone the started
        // InformationActivity is followed.
        if (!MRApplication.IS_PHONE) {
            AppRun.settle(300);
            return home;
        }
        Activity settings = AppRun.follow();
        assertEquals(InformationActivity.class, settings.getClass());
        return settings;
    }

    private static String toggle(Activity settings) {
        return ((Button) settings.findViewById(R.id.toggleButton)).getText().toString();
    }

    @Test
    public void theLockGoesOnWithANewPinAndWatchTvThenAsksForIt() throws Exception {
        start();
        Activity settings = openSettings();
        assertEquals(settings.getString(R.string.off), toggle(settings));

        // Cancelled on the PIN screen: the lock stays off.
        settings.findViewById(R.id.toggleButton).performClick();
        Activity pin = PinScreen.opened();
        PinScreen.cancel(pin);
        assertEquals(-1, PinScreen.returnTo(pin, settings));
        assertEquals(settings.getString(R.string.off), toggle(settings));
        assertFalse(MRAPreferences.getTadLockStatus());

        settings.findViewById(R.id.toggleButton).performClick();
        pin = PinScreen.opened();
        // A new PIN is entered twice, as the PIN and its confirmation.
        PinScreen.enter(pin, "1234");
        PinScreen.enter(pin, "1234");
        assertEquals(1, PinScreen.returnTo(pin, settings));
        assertFalse(settings.isFinishing());
        assertEquals(settings.getString(R.string.iPadMRA_on), toggle(settings));
        // Once a PIN is set, the PIN row offers to change it.
        assertEquals(settings.getString(R.string.iPadMRA_change_pincode),
                ((TextView) settings.findViewById(R.id.enter_pin)).getText().toString());
        assertTrue(MRAPreferences.getTadLockStatus());

        settings.onBackPressed();
        home.onBackPressed();
        AppRun.settle(100);
        AppRun.clickRow(home, "Watch TV");
        pin = PinScreen.opened();
        // A wrong PIN shows the wrong-password message; cancelling after it must start no
        // activity, which the null check below confirms.
        PinScreen.enter(pin, "4321");
        assertEquals(pin.getString(R.string.wrong_password), PinScreen.wrongPassword());
        PinScreen.closeWrongPassword();
        PinScreen.cancel(pin);
        PinScreen.returnTo(pin, home);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        AppRun.clickRow(home, "Watch TV");
        pin = PinScreen.opened();
        // The right PIN leads on to the TAD screen.
        PinScreen.enter(pin, "1234");
        PinScreen.returnTo(pin, home);
        tad = AppRun.follow();
        assertEquals(TADViewControllerWrapper.class, tad.getClass());
    }

    @Test
    public void changingThePinKeepsTheLockOn() throws Exception {
        start();
        Activity settings = openSettings();
        settings.findViewById(R.id.toggleButton).performClick();
        Activity pin = PinScreen.opened();
        PinScreen.enter(pin, "1234");
        PinScreen.enter(pin, "1234");
        PinScreen.returnTo(pin, settings);

        settings.findViewById(R.id.enter_pin).performClick();
        pin = PinScreen.opened();
        // Changing takes the current PIN, then the new one twice.
        PinScreen.enter(pin, "1234");
        PinScreen.enter(pin, "5678");
        PinScreen.enter(pin, "5678");
        assertEquals(1, PinScreen.returnTo(pin, settings));
        assertEquals(settings.getString(R.string.iPadMRA_on), toggle(settings));
        assertTrue(MRAPreferences.getTadLockStatus());

        // Turning the lock off takes the new PIN; a wrong one leaves it on.
        settings.findViewById(R.id.toggleButton).performClick();
        pin = PinScreen.opened();
        // The old PIN 1234 is now wrong, so the lock stays on after the cancel.
        PinScreen.enter(pin, "1234");
        PinScreen.closeWrongPassword();
        PinScreen.cancel(pin);
        assertEquals(-1, PinScreen.returnTo(pin, settings));
        assertEquals(settings.getString(R.string.iPadMRA_on), toggle(settings));
        assertTrue(MRAPreferences.getTadLockStatus());
        settings.findViewById(R.id.toggleButton).performClick();
        pin = PinScreen.opened();
        // Only the new PIN, 5678, turns the lock off.
        PinScreen.enter(pin, "5678");
        assertEquals(1, PinScreen.returnTo(pin, settings));
        assertEquals(settings.getString(R.string.off), toggle(settings));
        assertFalse(MRAPreferences.getTadLockStatus());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void onATabletTheLockGoesOnInTheRightPanel() throws Exception {
        start();
        Activity settings = openSettings();
        settings.findViewById(R.id.toggleButton).performClick();
        Activity pin = PinScreen.opened();
        PinScreen.enter(pin, "1234");
        PinScreen.enter(pin, "1234");
        assertEquals(1, PinScreen.returnTo(pin, home));
        assertEquals(settings.getString(R.string.iPadMRA_on), toggle(settings));
        assertTrue(MRAPreferences.getTadLockStatus());
    }

    @Test
    public void theVideoQualityIsTheBitRateThatTheStreamRequestCarries() throws Exception {
        start();
        Activity settings = openSettings();
        Spinner quality = (Spinner) settings.findViewById(R.id.videoquality_spinner);
        assertEquals("Medium", quality.getSelectedItem());
        // Position 2 is "High"; the stored mode changes as soon as the selection settles.
        quality.setSelection(2);
        AppRun.settle(100);
        assertEquals("High", MRAPreferences.getvideoRateMode());

        settings.onBackPressed();
        home.onBackPressed();
        AppRun.settle(100);
        AppRun.clickRow(home, "Watch TV");
        tad = AppRun.follow();
        // The screen must be playing channel "One" before the request is checked.
        assertEquals("One", TADViewControllerTest.playing(tad));
        List<TvChannels.StreamRequest> requests = channels.getStreamRequests();
        // The last request is taken, since earlier ones may exist; "High" must carry 2 * 1024 *
        // 1024 = 2,097,152.
        assertEquals(2 * 1024 * 1024, requests.get(requests.size() - 1).bitRate());
    }
}
