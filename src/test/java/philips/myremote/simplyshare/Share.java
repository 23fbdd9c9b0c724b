package philips.myremote.simplyshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import philips.myremote.AppRun;
import philips.myremote.MRApplication;
import philips.myremote.MyRemoteApp;
import philips.myremote.services.MRADevice;
import philips.myremote.services.ServiceCapability;
import philips.oneremote.R;
import standin.dlna.DlnaRenderer;

/**
 * The SimplyShare screens as the user reaches and works them: the home row, the device lists,
 * the content list and the players, and the activities that Android pauses and resumes between
 * them.
 */
public final class Share {

    private Share() {
    }

    /** Starts the launcher as Android does and returns the home screen it opens. */
    public static ActivityController<? extends Activity> launch() {
        Robolectric.buildActivity(MyRemoteApp.class, new Intent(Intent.ACTION_MAIN)).setup();
        return follow();
    }

    /** Builds the activity that was started last, as Android would. */
    public static ActivityController<? extends Activity> follow() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, next).setup();
            AppRun.settle(200);
            return screen;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits until the app knows this many renderers and servers, then taps "Share media" on the
     * home screen. On a phone the browser activity opens and is returned; on a tablet the browser
     * comes up in the split view, which is returned. (While it lacks a renderer or a server, the
     * browser looks for one again at every turn of the main looper, which then never idles under
     * Robolectric: the user here taps once the devices are found.)
     */
    public static ActivityController<? extends Activity> open(ActivityController<? extends Activity> home, final int renderers,
            final int servers) throws Exception {
        await(renderers + " renderers and " + servers + " servers", new Callable<Boolean>() {
            public Boolean call() {
                return MRApplication.getEngine().getAccessibleDevices(ServiceCapability.PLAYBACK_CONTROLLER).size() >= renderers
                        && MRApplication.getEngine().getAccessibleDevices(ServiceCapability.CONTENT_PROVIDER).size() >= servers;
            }
        }, 20000);
        click((ListView) home.get().findViewById(R.id.content_list), "Share media");
        if (!MRApplication.IS_PHONE) {
            AppRun.settle(500);
            return home;
        }
        return next(home);
    }

    /** Android pauses the screen that started another; the new one is built and returned. */
    public static ActivityController<? extends Activity> next(ActivityController<? extends Activity> from) {
        from.pause();
        return follow();
    }

    /**
     * The finished screen's result goes back to the screen under it, which resumes (a phone's
     * player closing over the browser).
     */
    public static void back(ActivityController<? extends Activity> finished, ActivityController<? extends Activity> under) {
        Activity done = finished.get();
        shadowOf(under.get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
                shadowOf(done).getResultIntent());
        finished.pause().stop().destroy();
        under.resume();
        AppRun.settle(200);
    }

    /** Ids of the texts that name a row: devices, folders and items. */
    private static final int[] TITLES = { R.id.title, R.id.server_text, R.id.folder_text, R.id.audio_text, R.id.video_title,
            R.id.picture_text, R.id.message };

    /** The row's name: the first of its texts that names a device, folder or item. */
    private static String title(View row) {
        for (int id : TITLES) {
            TextView text = (TextView) row.findViewById(id);
            if (text != null)
                return text.getText().toString();
        }
        return null;
    }

    /** The names of the list's rows. */
    public static List<String> rows(AdapterView<?> list) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.add(title(list.getAdapter().getView(i, null, list)));
        return texts;
    }

    /** The row with this name, as the list shows it. */
    public static View row(AdapterView<?> list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(title(row)))
                return row;
        }
        throw new AssertionError("no row " + name + " in " + rows(list));
    }

    /** Taps the row with this name. */
    public static void click(AdapterView<?> list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(title(row))) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                AppRun.settle(100);
                return;
            }
        }
        throw new AssertionError("no row " + name + " in " + rows(list));
    }

    /** The colour of the row's name. */
    public static int textColor(AdapterView<?> list, String name) {
        View row = row(list, name);
        for (int id : TITLES) {
            TextView text = (TextView) row.findViewById(id);
            if (text != null)
                return text.getCurrentTextColor();
        }
        return 0;
    }

    /** Taps the collapsed device list, which then shows all its devices. */
    public static void expand(ListView devices) {
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        AppRun.settle(100);
    }

    /** Picks the server in the browser's server list. */
    public static void chooseServer(Activity browser, String name) {
        ListView servers = (ListView) browser.findViewById(R.id.servers_list);
        expand(servers);
        click(servers, name);
    }

    /** Waits for the server's root to show this many entries, and returns their names. */
    public static List<String> root(Activity browser, final int entries) throws Exception {
        final ListView root = (ListView) browser.findViewById(R.id.start_list);
        await("the root", new Callable<Boolean>() {
            public Boolean call() {
                return root.getAdapter() != null && root.getAdapter().getCount() == entries;
            }
        }, 5000);
        return rows(root);
    }

    /** Opens the folder from the list on screen and waits for its entries; returns its list. */
    public static ListView folder(final Activity browser, String name, final int entries) throws Exception {
        ListView current = browser.findViewById(R.id.root_folder_view).getVisibility() == View.VISIBLE
                ? (ListView) browser.findViewById(R.id.start_list) : (ListView) browser.findViewById(R.id.folder_list);
        click(current, name);
        final ListView list = (ListView) browser.findViewById(R.id.folder_list);
        final GridView grid = (GridView) browser.findViewById(R.id.folder_grid);
        await(name, new Callable<Boolean>() {
            public Boolean call() {
                return browser.findViewById(R.id.regular_folder_view).getVisibility() == View.VISIBLE
                        && (grid.getVisibility() == View.VISIBLE ? grid : list).getAdapter().getCount() == entries;
            }
        }, 5000);
        return list;
    }

    /** Whether the renderer plays the file. */
    public static Callable<Boolean> playing(final DlnaRenderer renderer, final String file) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return renderer.transportState().equals("PLAYING") && renderer.currentUri().endsWith("/" + file);
            }
        };
    }

    /**
     * Whether the renderer, once it has played the file to its last seconds (from the given
     * second on), plays it again from its start.
     */
    public static Callable<Boolean> playedAgain(final DlnaRenderer renderer, final String file, final int lastSeconds) {
        return new Callable<Boolean>() {
            private boolean m_ended;

            public Boolean call() {
                boolean current = renderer.currentUri().endsWith("/" + file);
                int position = renderer.position();
                m_ended |= current && position >= lastSeconds;
                return m_ended && current && renderer.transportState().equals("PLAYING") && position < lastSeconds - 1;
            }
        };
    }

    /** Whether the renderer's transport is in the state. */
    public static Callable<Boolean> state(final DlnaRenderer renderer, final String state) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return renderer.transportState().equals(state);
            }
        };
    }

    /** The user taps the view once it shows and takes taps. */
    public static void tap(final View view) throws Exception {
        await("a tappable " + view, new Callable<Boolean>() {
            public Boolean call() {
                return view.isShown() && view.isEnabled() && view.isClickable();
            }
        }, 5000);
        view.performClick();
        AppRun.settle(300);
    }

    /** The user drags the bar's thumb to the value and lets go. */
    public static void drag(SeekBar bar, int value) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(value);
        listener.onProgressChanged(bar, value, true);
        listener.onStopTrackingTouch(bar);
        AppRun.settle(100);
    }

    /** Whether a dialog with this message shows. */
    public static Callable<Boolean> dialogShowing(final String message) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return message.equals(dialog());
            }
        };
    }

    /** Whether the image view shows a picture that was downloaded (not one of the app's own). */
    public static boolean downloaded(ImageView image) {
        return image.getDrawable() instanceof BitmapDrawable
                && shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId() <= 0;
    }

    /** The message of the dialog on top, or null when none shows. */
    public static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing())
            return null;
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** The user presses the button (e.g. AlertDialog.BUTTON_POSITIVE) of the dialog on top. */
    public static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppRun.settle(200);
    }

    /** Waits for the condition, failing with the message when it does not come. */
    public static void await(String what, Callable<Boolean> condition, long millis) throws Exception {
        if (!AppRun.waitFor(condition, millis))
            throw new AssertionError("no " + what + " within " + millis + " ms");
    }

    /** Waits until the app knows a renderer and the server of this name; returns the first renderer. */
    public static MRADevice tvAnd(final String server) throws Exception {
        await("the TV and " + server, new Callable<Boolean>() {
            public Boolean call() {
                return !MRApplication.getEngine().getAccessibleDevices(ServiceCapability.PLAYBACK_CONTROLLER).isEmpty()
                        && server(server) != null;
            }
        }, 15000);
        return MRApplication.getEngine().getAccessibleDevices(ServiceCapability.PLAYBACK_CONTROLLER).get(0);
    }

    /** The server that the app knows under this name, or null. */
    public static MRADevice server(String name) {
        for (MRADevice device : MRApplication.getEngine().getAccessibleDevices(ServiceCapability.CONTENT_PROVIDER)) {
            if (name.equals(device.getFriendlyName()))
                return device;
        }
        return null;
    }

    /** The activity that the app started last, or null. */
    public static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }
}
