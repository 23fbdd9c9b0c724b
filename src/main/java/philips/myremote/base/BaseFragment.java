package philips.myremote.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import philips.myremote.MRApplication;

/**
 * Fragment base of the app's screens. It receives app messages on its own handler and passes the
 * activity calls that the screens make on to the activity that hosts it.
 */
public class BaseFragment extends Fragment implements Handler.Callback {

    /** Handler for app messages; messages reach handleMessage on the main thread. */
    protected Handler m_messageHandler = new Handler(this);

    /** The "lastUsed" preferences, set once the fragment is attached. */
    protected SharedPreferences m_sharedSettings = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        m_sharedSettings = activity.getSharedPreferences("lastUsed", Context.MODE_PRIVATE);
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    public View findViewById(int id) {
        return getActivity().findViewById(id);
    }

    public Intent getIntent() {
        return getActivity().getIntent();
    }

    public Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    public Object getSystemService(String name) {
        return getActivity().getSystemService(name);
    }

    public SharedPreferences getSharedPreferences(String name, int mode) {
        return getActivity().getSharedPreferences(name, mode);
    }

    public MRApplication getApp() {
        return (MRApplication) getActivity().getApplication();
    }

    public void setResult(int resultCode) {
        getActivity().setResult(resultCode);
    }

    public void finish() {
        getActivity().finish();
    }

    public boolean isFinishing() {
        return getActivity() == null || getActivity().isFinishing();
    }

    @SuppressWarnings("deprecation")
    public void showDialog(int id) {
        getActivity().showDialog(id);
    }

    @SuppressWarnings("deprecation")
    public void dismissDialog(int id) {
        getActivity().dismissDialog(id);
    }

    /**
     * Called by the hosting activity before it builds a dialog itself.
     *
     * @return the dialog for this id, or null to let the activity build it
     */
    public Dialog onCreateDialog(int id) {
        return null;
    }

    /** Returns to the app home through the hosting activity. */
    protected void returnToAppHome() {
        if (getActivity() instanceof BaseViewController)
            ((BaseViewController) getActivity()).returnToAppHome();
    }

    /**
     * Back goes to the previous view of an activity that keeps one, otherwise it closes the
     * activity.
     */
    public void onBackButtonPressed(View view) {
        if (getActivity() instanceof ViewController)
            ((ViewController) getActivity()).goToPreviousView();
        else
            finish();
    }

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
