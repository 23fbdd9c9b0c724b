/*
 * Shows a reminder notification as an alert dialog hosted by an otherwise empty activity, using
 * the text from the launching intent's "Message" extra. A shared application flag marks a
 * notification message as showing: onCreate sets it and onDestroy clears it. Pressing Details
 * opens the app's home controller with the same extras when an EPG device matches the "epgId"
 * extra, and shows a toast otherwise. The Details button, the Ignore button and a back-press
 * cancel each finish the activity.
 */
package philips.myremote.epg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import philips.myremote.MRApplication;
import philips.myremote.apphome.AppHomeViewControllerWrapper;
import philips.myremote.apphome.LandscapeSplitViewController;
import philips.myremote.services.MRADevice;
import philips.myremote.utils.TLog;
import philips.oneremote.R;

/*
 * dialog to show notifications details
 */
public class ReminderDialog extends Activity {
    private static final String LOG = ReminderDialog.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final Bundle extra = getIntent().getExtras();
        // Set before the dialog appears; the reset in onDestroy runs once finish() ends the
        // activity, and every dialog path calls finish().
        MRApplication.setShowingNotificationMessage(true);
        builder.setTitle(getResources().getString(R.string.reminder));
        builder.setMessage(extra.getString("Message"));
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                ReminderDialog.this.finish();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.details),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        String epgId = extra.getString("epgId");
                        Class<? extends Activity> cls;
                        MRADevice dev = null;
                        // The device lookup runs only when an id is present; with no id, dev stays
                        // null and the else branch shows the toast.
                        if (epgId != null) {
                            dev = MRApplication.getEngine().getEPGDevice(epgId);
                        }

                        if ((epgId != null) && (dev != null)) {
                            TLog.d(LOG, "epg Id :" + epgId + "dev :" + dev);
                            // Phones and larger screens use different home controllers; both
                            // receive all the reminder extras, including epgId, unchanged.
                            if (MRApplication.IS_PHONE) {
                                cls = AppHomeViewControllerWrapper.class;
                            } else {
                                cls = LandscapeSplitViewController.class;
                            }
                            Intent intent = new Intent(ReminderDialog.this.getApplicationContext(), cls);
                            intent.putExtras(extra);
                            // CLEAR_TOP brings an existing instance of the controller forward and
                            // closes the activities above it, instead of stacking a new one.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent);
                        } else {
                            showToast();
                        }
                        // Runs after either branch, so the dialog activity does not stay behind
                        // the launched controller or the toast.
                        ReminderDialog.this.finish();
                    }
                });
        builder.setNegativeButton(getResources().getString(R.string.ignore), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                ReminderDialog.this.finish();
            }
        });
        AlertDialog localDialog = builder.create();
        localDialog.show();
    }

    @Override
    protected void onDestroy() {
        MRApplication.setShowingNotificationMessage(false);
        super.onDestroy();

    }

    public void showToast() {
        Toast.makeText(this, R.string.epg_device_not_found, Toast.LENGTH_LONG).show();
    }

}
