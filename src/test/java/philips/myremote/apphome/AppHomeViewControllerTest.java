/*
 * Checks the phone home screen when no TV is selected. Each test launches the home in launch().
 * rows() reads the content list by building each row's view from the adapter and taking its title
 * text. The tests check that the setup and information buttons switch the rows, that back restores
 * them without closing the screen, and that the searching dialog goes away after the configured
 * load delay.
 */
package philips.myremote.apphome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import philips.myremote.AppRun;
import philips.oneremote.R;

@RunWith(RobolectricTestRunner.class)
public class AppHomeViewControllerTest {

    private Activity home;

    @Before
    public void launch() throws Exception {
        AppRun.phone();
        home = AppRun.launch(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Each row view is built afresh with getView(i, null, list) rather than read from the list's
     * children, so every row the adapter holds is seen, even ones the ListView has not laid out.
     */
    private List<String> rows() {
        ListView list = (ListView) home.findViewById(R.id.content_list);
        ListAdapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++)
            titles.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    @Test
    public void withoutATvTheHomeOffersSharingAndAsksForATv() {
        assertEquals(AppHomeViewControllerWrapper.class, home.getClass());
        // With no TV there is a single row, and the device button asks for a TV.
        assertEquals("[Share media]", rows().toString());
        assertEquals("Select a TV", ((Button) home.findViewById(R.id.selected_device_name)).getText().toString());
    }

    @Test
    public void setupAndInformationSwitchTheRowsAndBackReturnsToNormal() {
        // Setup mode lists three rows, hides the setup button itself and disables the device
        // button until setup is left.
        home.findViewById(R.id.setup).performClick();
        AppRun.settle(100);
        assertEquals("[Share media, TV guide, Watch TV]", rows().toString());
        assertEquals(View.GONE, home.findViewById(R.id.setup).getVisibility());
        assertFalse(home.findViewById(R.id.selected_device_name).isEnabled());

        home.onBackPressed();
        AppRun.settle(100);
        assertEquals("[Share media]", rows().toString());

        // Information mode adds Getting started and Control and relabels the mode. The isFinishing
        // check below also shows that the earlier back only left setup and did not close the home.
        home.findViewById(R.id.information).performClick();
        AppRun.settle(100);
        assertEquals("[Getting started, Share media, TV guide, Watch TV, Control]", rows().toString());
        assertEquals("Information", ((TextView) home.findViewById(R.id.app_mode)).getText().toString());
        assertFalse(home.isFinishing());
    }

    @Test
    public void theSearchingDialogShowsForTheLoadDelay() {
        // The dialog with id 26 shows right after launch. Settling 100 ms past
        // release_conf_load_delaytime gives its removal time to run.
        assertTrue(shadowOf(home).getDialogById(26).isShowing());
        AppRun.settle(home.getResources().getInteger(R.integer.release_conf_load_delaytime) + 100);
        // Robolectric's Activity drops a removed dialog without dismissing it, as Android would.
        assertNull(shadowOf(home).getDialogById(26));
    }
}
