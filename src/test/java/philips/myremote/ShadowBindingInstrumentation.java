package philips.myremote;

import android.app.Instrumentation;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Android creates a service when the app binds it, and connects it on the app's main thread. A
 * bind from one of the app's threads goes through on the main looper, after AppRun has created
 * the service; so the service starts its work when it is bound, not when the test makes it
 * bindable.
 */
@Implements(Instrumentation.class)
public class ShadowBindingInstrumentation extends ShadowInstrumentation {

    @Override
    protected boolean bindService(final Intent intent, final ServiceConnection connection, final int flags) {
        if (Looper.myLooper() == Looper.getMainLooper())
            return bind(intent, connection, flags);
        new Handler(Looper.getMainLooper()).post(() -> bind(intent, connection, flags));
        return true;
    }

    private boolean bind(Intent intent, ServiceConnection connection, int flags) {
        AppRun.create(intent);
        return super.bindService(intent, connection, flags);
    }
}
