/*
 * Each lifecycle override calls the Activity implementation and then hands the same event to the
 * single callback object held by MRApplication. The callback is looked up again for every event,
 * so an object set or cleared while an activity is alive takes effect at its next event. Back
 * press is the one event forwarded before the framework's own handling. Apart from the callback
 * object, activities built on this class share no state.
 */
package philips.myremote.base;

import android.app.Activity;
import android.os.Bundle;

import philips.myremote.MRApplication;

/**
 * Activity that reports its lifecycle to the application's MRActivityLifecycleCallbacks, so the
 * application can tell when it starts, comes to the foreground, goes to the background and stops.
 */
public class BaseActivity extends Activity {

    /**
     * Lifecycle events of the app's activities, as received by MRApplication.
     */
    public interface MRActivityLifecycleCallbacks {
        void onMRActivityCreated(Activity activity, Bundle savedInstanceState);

        void onMRActivityStarted(Activity activity);

        void onMRActivityResumed(Activity activity);

        void onMRActivityPaused(Activity activity);

        void onMRActivityStopped(Activity activity);

        void onMRActivitySaveInstanceState(Activity activity, Bundle outState);

        void onMRActivityDestroyed(Activity activity);

        /**
         * Sent before the activity handles back itself, so the receiver sees the activity while it
         * is still running.
         */
        void onMRActivityBackPressed(Activity activity);

        /**
         * Android sends this when the user leaves on purpose, such as pressing Home, and not when
         * another app interrupts.
         */
        void onMRActivityUserLeaveHint(Activity activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The framework work runs first, so the receiver gets an activity whose creation is
        // already done.
        super.onCreate(savedInstanceState);
        // The callback object is missing when the process hosts a running service.
        if (MRApplication.getActivityLifecycleCB() != null)
            MRApplication.getActivityLifecycleCB().onMRActivityCreated(this, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (MRApplication.getActivityLifecycleCB() != null)
            MRApplication.getActivityLifecycleCB().onMRActivityStarted(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (MRApplication.getActivityLifecycleCB() != null)
            MRApplication.getActivityLifecycleCB().onMRActivityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (MRApplication.getActivityLifecycleCB() != null)
            MRApplication.getActivityLifecycleCB().onMRActivityPaused(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (MRApplication.getActivityLifecycleCB() != null)
            MRApplication.getActivityLifecycleCB().onMRActivityStopped(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The bundle already holds the framework's view state here, so the receiver can add its
        // own entries to it.
        if (MRApplication.getActivityLifecycleCB() != null)
            MRApplication.getActivityLifecycleCB().onMRActivitySaveInstanceState(this, outState);
    }

    @Override
    protected void onDestroy() {
        // The receiver is told after the activity's own teardown has run.
        super.onDestroy();
        if (MRApplication.getActivityLifecycleCB() != null)
            MRApplication.getActivityLifecycleCB().onMRActivityDestroyed(this);
    }

    @Override
    public void onBackPressed() {
        if (MRApplication.getActivityLifecycleCB() != null)
            MRApplication.getActivityLifecycleCB().onMRActivityBackPressed(this);
        // The default Activity handling finishes the activity, which is why the report goes out
        // first.
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Android calls this just before onPause when the user leaves, so the receiver gets it
        // ahead of the paused event.
        if (MRApplication.getActivityLifecycleCB() != null)
            MRApplication.getActivityLifecycleCB().onMRActivityUserLeaveHint(this);
    }
}
