package philips.myremote.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static philips.myremote.simplyshare.Share.rows;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import philips.myremote.AppRun;
import philips.myremote.StandIns;
import philips.myremote.simplyshare.ControlPointManager;
import philips.myremote.simplyshare.Share;
import philips.oneremote.R;

@RunWith(RobolectricTestRunner.class)
public class SimplyShareSettingsTest {

    @Rule
    public final StandIns standIns = new StandIns();

    /**
     * True when whether a server named name is known matches shown, so the same helper waits for a
     * server to appear or to go away.
     */
    private static Callable<Boolean> server(final String name, final boolean shown) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return (Share.server(name) != null) == shown;
            }
        };
    }

    @Test
    public void thePhonesCardIsSharedAndItsServerSwitchedRenamedAndTheIntervalStored() throws Exception {
        standIns.dlna(standIns.tv());
        standIns.phone();
        AppRun.phone();
        ActivityController<? extends Activity> home = Share.launch();
        Share.await("the phone's server", server("Android Device", true), 15000);
        // Android tells the app that the SD card is mounted; the phone's server reads it.
        final long before = ControlPointManager.getInstance().getSystemUpdateId();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/sdcard")));
        Share.await("the card read", new Callable<Boolean>() {
            public Boolean call() {
                return ControlPointManager.getInstance().getSystemUpdateId() != before;
            }
        }, 5000);
        ActivityController<? extends Activity> browser = Share.open(home, 1, 1);
        // The browser starts on the first server it knows, which may be the TV's: the phone's is picked.
        Share.chooseServer(browser.get(), "Android Device");
        final ListView root = (ListView) browser.get().findViewById(R.id.start_list);
        Share.await("the phone's root", new Callable<Boolean>() {
            public Boolean call() {
                return root.getAdapter() != null && rows(root).contains("sdcard (2)");
            }
        }, 5000);
        assertEquals("[sdcard (2)]", Share.root(browser.get(), 1).toString());
        assertEquals("[Camera (1), Music (1)]", rows(Share.folder(browser.get(), "sdcard (2)", 2)).toString());
        assertEquals("[Mine]", rows(Share.folder(browser.get(), "Music (1)", 1)).toString());
        // Three back presses leave Music, then the card folder, then the root; only after the
        // third does the browser finish.
        for (int level = 2; level >= 0; level--) {
            browser.get().onBackPressed();
            AppRun.settle(300);
        }
        assertTrue(browser.get().isFinishing());
        Share.back(browser, home);
        // The phone's server is the last used one; opening again shows its content.
        browser = Share.open(home, 1, 1);
        assertEquals("[sdcard (2)]", Share.root(browser.get(), 1).toString());
        browser.get().onBackPressed();
        assertTrue(browser.get().isFinishing());
        Share.back(browser, home);

        home.get().findViewById(R.id.setup).performClick();
        AppRun.settle(100);
        Share.click((ListView) home.get().findViewById(R.id.content_list), "Share media");
        ActivityController<? extends Activity> settingsScreen = Share.next(home);
        Activity settings = settingsScreen.get();
        Button toggle = (Button) settings.findViewById(R.id.toggleButton);
        assertEquals("ON", toggle.getText().toString());
        Share.tap(toggle);
        // Called after the tap, before waiting for the server to disappear.
        AppRun.endUnboundServices();
        Share.await("the server off", server("Android Device", false), 5000);
        assertEquals("OFF", toggle.getText().toString());
        // Switching must not leave a dialog showing, in either direction.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Share.tap(toggle);
        Share.await("the server on", server("Android Device", true), 8000);
        assertEquals("ON", toggle.getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Share.tap(settings.findViewById(R.id.change_name_layout));
        Dialog rename = ShadowDialog.getLatestDialog();
        // The rename dialog opens filled with the current name.
        assertEquals("Android Device", ((EditText) rename.findViewById(R.id.renametext)).getText().toString());
        ((EditText) rename.findViewById(R.id.renametext)).setText("Kitchen phone");
        Share.tap(rename.findViewById(R.id.setbutton));
        Share.await("the new name", server("Kitchen phone", true), 5000);
        // The rename replaces the server, so the old name must be gone, not listed beside the new
        // one.
        assertTrue(Share.server("Android Device") == null);

        SeekBar interval = (SeekBar) settings.findViewById(R.id.settings_seekbar);
        TextView seconds = (TextView) settings.findViewById(R.id.progress_text);
        // The bar's ends map to 3 and 25 seconds; the stored value checked below is the last one,
        // 25.
        Share.drag(interval, 0);
        assertEquals("3 secs", seconds.getText().toString());
        Share.drag(interval, interval.getMax());
        assertEquals("25 secs", seconds.getText().toString());
        settings.onBackPressed();
        // The preferences are read only after the screen has been paused.
        settingsScreen.pause();
        SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences("lastUsed", 0);
        assertEquals(25, stored.getInt("SLIDE_SHOW_INTERVAL", 0));
        assertEquals("Kitchen phone", stored.getString("localServerName", null));
    }
}
