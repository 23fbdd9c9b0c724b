package philips.myremote.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.Spinner;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.google.android.gcm.GCMRegistrar;

import philips.myremote.AppRun;
import philips.myremote.StandIns;
import philips.myremote.apphome.InformationActivity;
import philips.myremote.epg.EPGUtils;
import philips.myremote.epg.Guide;
import philips.oneremote.R;
import standin.epg.StandInEpgServer;
import standin.tv.StandInTv;

/**
 * The TV guide settings from the app's start (Setup, then TV guide), with the living-room TV and
 * the stand-in EPG server.
 */
@RunWith(RobolectricTestRunner.class)
public class TVGuideSettingsTest {

    @Rule
    public final StandIns standIns = new StandIns();

    private StandInTv tv;
    private StandInEpgServer epg;
    private ActivityController<InformationActivity> settings;

    /**
     * Robolectric records the intent that the TV guide row starts without launching it, so the
     * InformationActivity is built from that intent and taken through setup by hand.
     */
    private void open() throws Exception {
        AppRun.phone();
        Activity home = AppRun.launch(new Intent(Intent.ACTION_MAIN));
        AppRun.controllableTv();
        home.findViewById(R.id.setup).performClick();
        AppRun.settle(100);
        AppRun.clickRow(home, "TV guide");
        // getNextStartedActivity also removes the intent from the queue.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        settings = Robolectric.buildActivity(InformationActivity.class, next).setup();
        AppRun.settle(200);
    }

    private void start() throws Exception {
        tv = standIns.tv();
        epg = standIns.epg();
        open();
    }

    private Button toggle() {
        return (Button) settings.get().findViewById(R.id.toggleButton);
    }

    /**
     * null means no reminder time is stored for this phone's EPG uuid, i.e. unsubscribed;
     * otherwise the stored minutes must equal the given value, compared with equals because both
     * are Integer.
     */
    private Callable<Boolean> subscribed(final Integer minutes) {
        return new Callable<Boolean>() {
            public Boolean call() {
                Integer time = epg.getReminderTime(EPGUtils.getEpgUuid());
                return minutes == null ? time == null : minutes.equals(time);
            }
        };
    }

    /** The toggle shows the new state once the app has read the server's answer. */
    private void awaitToggle(final String text) throws Exception {
        // The wait's result is ignored; the assert after it fails with the actual text if the
        // toggle never changed.
        AppRun.waitFor(() -> text.equals(toggle().getText().toString()), 5000);
        assertEquals(text, toggle().getText().toString());
    }

    @Test
    public void theRemindersToggleSubscribesAndUnsubscribesOnTheServer() throws Exception {
        start();
        // As when the server was out of reach at start: the phone registers before it subscribes.
        GCMRegistrar.setRegisteredOnServer(RuntimeEnvironment.getApplication(), false);
        assertEquals("OFF", toggle().getText().toString());
        toggle().performClick();
        // Turning reminders on subscribes with the default time of 2 minutes.
        assertTrue(AppRun.waitFor(subscribed(2), 5000));
        awaitToggle("ON");

        toggle().performClick();
        assertTrue(AppRun.waitFor(subscribed(null), 5000));
        awaitToggle("OFF");
    }

    @Test
    public void anotherReminderTimeSubscribesAgain() throws Exception {
        start();
        toggle().performClick();
        assertTrue(AppRun.waitFor(subscribed(2), 5000));
        awaitToggle("ON");
        Spinner time = (Spinner) settings.get().findViewById(R.id.reminder_time_setting);
        assertEquals("2", time.getSelectedItem());
        // Position 3 is 10 minutes; the new time alone must cause a new subscription.
        time.setSelection(3);
        AppRun.settle(100);
        assertTrue(AppRun.waitFor(subscribed(10), 5000));
    }

    @Test
    public void theVoiceLanguageIsTheTvsMenuLanguageAndIsKept() throws Exception {
        tv = standIns.tv();
        // The menu language is set before open() so the settings read it when they start.
        tv.setMenuLanguage("German");
        epg = standIns.epg();
        open();
        final Spinner language = (Spinner) settings.get().findViewById(R.id.language_spinner);
        assertTrue(AppRun.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "German".equals(language.getSelectedItem());
            }
        }, 5000));
        AppRun.settle(100);
        // The preference is read after pause and stop; German is stored as "deu-DEU".
        settings.pause().stop();
        assertEquals("deu-DEU", RuntimeEnvironment.getApplication().getSharedPreferences("lastUsed", Context.MODE_PRIVATE)
                .getString("TV_GUIDE_LANGUAGE_CODE", null));
    }
}
