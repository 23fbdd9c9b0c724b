package philips.myremote;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric keeps one class loader for many tests, so the app's static state would outlive the
 * application of a test. Before each test's application is created, this has AppRun, loaded as the
 * app is, put that state back to what a new process has.
 */
public class AppStateReset implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            Class.forName(AppRun.class.getName(), true, Thread.currentThread().getContextClassLoader())
                    .getMethod("newProcess").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("app state reset failed", e);
        }
    }
}
