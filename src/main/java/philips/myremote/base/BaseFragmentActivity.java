/*
 * Forwards the same lifecycle events as BaseActivity for activities built on FragmentActivity,
 * which cannot also extend BaseActivity. Every override runs the framework handling first and then
 * calls MRApplication's callback object when one is set, except back press, which reports first.
 */
package philips.myremote.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import philips.myremote.MRApplication;

/**
 * FragmentActivity that reports its lifecycle to the application's
 * BaseActivity.MRActivityLifecycleCallbacks, as BaseActivity does.
 */
public class BaseFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The receiver only sees the activity after FragmentActivity has restored its fragments.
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
        // The bundle already holds the saved fragment state here, so the receiver can add its own
        // entries to it.
        if (MRApplication.getActivityLifecycleCB() != null)
            MRApplication.getActivityLifecycleCB().onMRActivitySaveInstanceState(this, outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (MRApplication.getActivityLifecycleCB() != null)
            MRApplication.getActivityLifecycleCB().onMRActivityDestroyed(this);
    }

    @Override
    public void onBackPressed() {
        // The event is reported even when super only pops a fragment from the back stack and the
        // activity stays open.
        if (MRApplication.getActivityLifecycleCB() != null)
            MRApplication.getActivityLifecycleCB().onMRActivityBackPressed(this);
        // FragmentActivity pops the fragment back stack when it has entries, and otherwise
        // finishes the activity.
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (MRApplication.getActivityLifecycleCB() != null)
            MRApplication.getActivityLifecycleCB().onMRActivityUserLeaveHint(this);
    }
}
