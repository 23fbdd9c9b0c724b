/*
 * Checks that activity lifecycle events reach the app as messages. A handler on the main looper is
 * registered for the four BM_ IDs and records the ID of each message it gets. The test then drives
 * the launcher and home activities through their lifecycles and compares the recorded list after
 * each phase. The expected lists show that closing the launcher sends nothing, stopping the home
 * sends BM_BACKGROUND, and destroying it sends BM_STOPPING.
 */
package philips.myremote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import philips.myremote.apphome.AppHomeViewControllerWrapper;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.MessagePumpEngine.MessageID;

@RunWith(RobolectricTestRunner.class)
public class MRApplicationTest {

    @Test
    public void theActivitiesLifecycleReachesTheAppAsMessages() throws Exception {
        AppRun.phone();
        final List<MessageID> seen = new ArrayList<MessageID>();
        // The callback maps msg.what back to its MessageID, so the list prints names such as
        // BM_STARTING, and it returns true so the message counts as handled.
        MessagePumpEngine.addAppMessageHandler(new Handler(Looper.getMainLooper(), new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                seen.add(MessageID.getID(msg.what));
                return true;
            }
        }), new MessageID[] { MessageID.BM_STARTING, MessageID.BM_FOREGROUND, MessageID.BM_BACKGROUND,
                MessageID.BM_STOPPING });

        ActivityController<MyRemoteApp> launcher = Robolectric.buildActivity(MyRemoteApp.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        // The launcher forwards by starting another activity, which Robolectric does not create by
        // itself. Its intent is taken from the application's record of started activities and used
        // to build the home activity.
        Intent forward = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<AppHomeViewControllerWrapper> home = Robolectric.buildActivity(
                AppHomeViewControllerWrapper.class, forward).setup();
        // Closing the launcher while the home is up must add nothing, so the list still holds only
        // the first two messages.
        launcher.pause().stop().destroy();
        AppRun.settle(100);
        assertEquals("[BM_STARTING, BM_FOREGROUND]", seen.toString());

        // Only pause and stop, so BM_BACKGROUND comes alone; BM_STOPPING is expected only after
        // destroy.
        home.pause().stop();
        AppRun.settle(100);
        assertEquals("[BM_STARTING, BM_FOREGROUND, BM_BACKGROUND]", seen.toString());

        home.destroy();
        AppRun.settle(100);
        assertEquals("[BM_STARTING, BM_FOREGROUND, BM_BACKGROUND, BM_STOPPING]", seen.toString());
    }
}
