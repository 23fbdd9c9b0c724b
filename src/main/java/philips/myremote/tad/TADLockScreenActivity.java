/*
 * Four-digit PIN screen, started for a result through showPinEntry, that either sets a PIN or
 * confirms the stored one. onCreate picks the starting state from the request type and from
 * whether MRAPreferences holds a PIN. Keypad clicks fill the four boxes in turn, and each fourth
 * digit is checked against the current state. VALIDATE compares with the stored PIN, SET records a
 * first entry, and REENTER compares with that entry and saves it. The outcome goes back to the
 * caller as one of the PASSWORD_ result codes.
 */
package philips.myremote.tad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import philips.myremote.MRAPreferences;
import philips.myremote.base.BaseActivity;
import philips.myremote.utils.TLog;
import philips.oneremote.R;

public class TADLockScreenActivity extends BaseActivity
{

    /**
     * PASSWORD_NOT_SET is 0, the same value as Activity.RESULT_CANCELED, which the caller also
     * receives when the activity ends without setResult.
     */
    public static final int PASSWORD_ENTRY_FAILURE = -1;
    public static final int PASSWORD_NOT_SET = 0;
    public static final int PASSWORD_ENTRY_SUCCESS = 1;
    /**
     * These are the values handled in onCreate. Any other type finishes with
     * PASSWORD_ENTRY_FAILURE.
     */
    public static final int PIN_ENTRY_TYPE_SET = 1;
    public static final int PIN_ENTRY_TYPE_CONFIRM = 2;
    private static final String PIN_ENTRY_TYPE_KEY = "pin_entry_type";
    private static final String LOG = TADLockScreenActivity.class.getSimpleName();

    /**
     * Index into m_pinBoxIds of the next box to fill, from 0 to 3.
     */
    private int m_pinIndex = 0;
    private final int[] m_pinBoxIds = {R.id.pin_entry_box1, R.id.pin_entry_box2,  R.id.pin_entry_box3,
           R.id.pin_entry_box4};
    private String m_enteredPassword = null;
    private EditText m_pin1;
    private EditText m_pin2;
    private EditText m_pin3;
    private EditText m_pin4;
    private TextView m_requestPin;
    private int m_requestType;
    private PinEntryState m_state;

    private enum PinEntryState {
        VALIDATE,
        SET,
        REENTER;
        }

    private String m_oldPassword = "";
    /**
     * Start lock screen activity
     *
     * @param pin_entry_type - can be either PIN_ENTRY_TYPE_CONFIRM or PIN_ENTRY_TYPE_SET
     */
    public static Boolean showPinEntry(Activity src, int request,int pin_entry_type)
    {
        Intent intent = new Intent(src,TADLockScreenActivity.class);
        intent.putExtra(PIN_ENTRY_TYPE_KEY, pin_entry_type);
        src.startActivityForResult(intent, request);

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();

        TLog.i(LOG,"TAD Lock Screen activity started");

        // A missing extra reads as 0, which matches neither type and takes the default branch.
        m_requestType = intent.getIntExtra(PIN_ENTRY_TYPE_KEY, 0);

        m_oldPassword = MRAPreferences.getTadLockPassword();
        switch (m_requestType)
        {
            case PIN_ENTRY_TYPE_SET:
            {
                // Changing an existing PIN first requires entering the old one, so SET begins only
                // when no PIN is stored.
                if (m_oldPassword == null)
                    m_state = PinEntryState.SET;
                else
                    m_state = PinEntryState.VALIDATE;
                break;
            }
            case PIN_ENTRY_TYPE_CONFIRM:
            {
                if (m_oldPassword == null)
                {
                    TLog.i(LOG, "Password not set for confirmation");
                    setResult(PASSWORD_NOT_SET);
                    finish();
                    return;
                }
                else
                    m_state = PinEntryState.VALIDATE;
            }break;

            default:
            {
                TLog.i(LOG, "Invalid Pin Entry Request Type");
                setResult(PASSWORD_ENTRY_FAILURE);
                finish();
                break;
            }
        }

        setContentView(R.layout.tad_lock_screen);
        // Boxes are bound in reverse: m_pin1 is the fourth box and m_pin4 the first, so the
        // password string lists digits from last entered to first. Example: keys 1, 2, 3, 4 fill
        // box1 to box4 and yield "4321". Stored and compared strings are built the same way.
        m_pin1 = (EditText) findViewById(R.id.pin_entry_box4);
        m_pin2 = (EditText) findViewById(R.id.pin_entry_box3);
        m_pin3 = (EditText) findViewById(R.id.pin_entry_box2);
        m_pin4 = (EditText) findViewById(R.id.pin_entry_box1);
        m_requestPin= (TextView) findViewById(R.id.requestPin);
    }

    public void onCancelButtonClick(View view)
    {
        setResult(PASSWORD_ENTRY_FAILURE);
        finish();
    }

    public void onkeyPadCancelButtonClick (View view)
    {
        // m_pinIndex points one past the last filled box, so the pre-decrement clears the latest
        // digit; at 0 nothing is cleared.
        if(m_pinIndex!=0)
            ((EditText)findViewById(m_pinBoxIds[--m_pinIndex])).setText("");
    }

    public void onKeyPadButtonsClick(View view)
     {
         String password = null;
         EditText text = ((EditText) findViewById(m_pinBoxIds[m_pinIndex]));
                 // Each keypad button carries its digit as a String view tag.
                 String key = (String) view.getTag();
         text.setText(key);


         // The fourth digit triggers the check and resets the index, so the next press starts
         // again at the first box.
         if(m_pinIndex == 3) {
             password = m_pin1.getText().toString() + m_pin2.getText().toString() +
                     m_pin3.getText().toString() + m_pin4.getText().toString();

             TLog.i(LOG, "password entered");
             m_pinIndex = 0;

             switch (m_state) {
                 case VALIDATE:
                     if (m_oldPassword.equals(password)) {
                         if (m_requestType == PIN_ENTRY_TYPE_SET) {
                             m_requestPin.setText(getString(R.string.please_enter_new_pin));
                             m_state = PinEntryState.SET;
                             // Clears the boxes for the new PIN; the next four digits are handled
                             // by the SET case.
                             showPinEntry();
                         } else if (m_requestType == PIN_ENTRY_TYPE_CONFIRM) {
                             setResult(PASSWORD_ENTRY_SUCCESS);
                             finish();
                         }
                     } else {
                         // The state is left unchanged, so the next four digits are checked
                         // against the same stored PIN again.
                         handleWrongPassword();
                     }
                     break;
                 case SET:
                     m_enteredPassword = password;
                     m_requestPin.setText(getString(R.string.iPadMRA_reenter_pincode));
                     m_state = PinEntryState.REENTER;
                     showPinEntry();
                     break;
                 case REENTER:
                     // On a mismatch the first entry is kept and the state stays REENTER, so only
                     // the re-entry is asked for again.
                     if (m_enteredPassword.equals(password)) {
                         MRAPreferences.saveTadLockPassword(password);
                         setResult(PASSWORD_ENTRY_SUCCESS);
                         finish();
                     } else {
                         handleWrongPassword();
                     }
                     break;

                 default:
                     break;
             }
         }else{
             m_pinIndex++;
         }
    }

    /**
     * Shows a dialog whose cancel button dismisses it and clears the boxes; the entry state is not
     * changed here.
     */
    private void handleWrongPassword()
    {

        final View v = getLayoutInflater().inflate(R.layout.wrong_password_dialog, null);
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(v);

        TextView text = (TextView) v.findViewById(R.id.text);

        text.setText(getString(R.string.wrong_password));

        Button cancel = (Button) v.findViewById(R.id.cancel);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                showPinEntry();
            }
        });
        dialog.show();


    }

    /**
     * Resets the index and empties all four boxes; unlike the static overload, it starts no
     * activity.
     */
    private void showPinEntry()
    {
        m_pinIndex = 0;
        m_pin1.setText("");
        m_pin2.setText("");
        m_pin3.setText("");
        m_pin4.setText("");
    }

}
