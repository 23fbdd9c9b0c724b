/*
 * Tests where the launcher activity sends the app on start. launcherForward runs the launcher
 * through setup, asserts that it finished itself, and returns the intent it started. The tests
 * check that intent's target class, extras and flags. The tablet case instead launches through
 * AppRun and looks at the fragments placed in the split view.
 */
package philips.myremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import philips.myremote.apphome.AppHomeViewControllerWrapper;
import philips.myremote.apphome.LandscapeSplitViewController;
import philips.myremote.apphome.WelcomeViewController;
import philips.oneremote.R;

@RunWith(RobolectricTestRunner.class)
public class MyRemoteAppTest {

    @Before
    public void network() throws Exception {
        AppRun.phone();
    }

    /**
     * getNextStartedActivity takes the oldest recorded start off the record, so the second call in
     * onlyANotificationLaunchForwardsItsExtras gets the second launch's intent, not the first one
     * again.
     */
    private Intent launcherForward(Intent launch) {
        ActivityController<MyRemoteApp> launcher = Robolectric.buildActivity(MyRemoteApp.class, launch).setup();
        // The launcher only forwards, so it must be finishing once setup is done.
        assertTrue(launcher.get().isFinishing());
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void phoneLaunchOpensTheAppHome() {
        assertEquals(AppHomeViewControllerWrapper.class.getName(),
                launcherForward(new Intent(Intent.ACTION_MAIN)).getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletLaunchOpensTheSplitViewWithTheWelcomePage() {
        LandscapeSplitViewController split = (LandscapeSplitViewController) AppRun.launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(split.getSupportFragmentManager().findFragmentById(R.id.right_panel) instanceof WelcomeViewController);
        assertTrue(split.getSupportFragmentManager().findFragmentById(R.id.app_home_fragment) != null);
    }

    @Test
    public void onlyANotificationLaunchForwardsItsExtras() {
        // A plain launch carrying an epgId forwards no extras at all. Only with
        // STARTED_FROM_NOTIFICATION set to true is epgId passed on, and the forward then also
        // carries FLAG_ACTIVITY_CLEAR_TOP.
        Intent plain = new Intent(Intent.ACTION_MAIN).putExtra("epgId", "tv-1");
        Intent forwarded = launcherForward(plain);
        assertNull(forwarded.getExtras());

        Intent reminder = new Intent(Intent.ACTION_MAIN).putExtra("epgId", "tv-1")
                .putExtra("STARTED_FROM_NOTIFICATION", true);
        forwarded = launcherForward(reminder);
        assertEquals("tv-1", forwarded.getStringExtra("epgId"));
        assertTrue((forwarded.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
