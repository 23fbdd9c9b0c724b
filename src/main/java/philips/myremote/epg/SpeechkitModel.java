/*
 * Wraps a SpeechKit voice recognizer for TV guide searches. The constructor sets up and connects
 * SpeechKit for the language stored in shared preferences, startNuanceRecognition starts one
 * recognition, and the Recognizer.Listener callbacks report progress. Timers and dialogs go
 * through one Handler that calls back into handleMessage: it polls the audio level every 200 ms
 * while recording, cancels after 6 seconds if recording has not ended, and shows retry or error
 * dialogs. m_currentRecognizer is the shared state: callbacks act only while it is set, and a
 * result, an error or removeDialog clears it. Results and audio levels reach the owner through
 * OnNuanceSearchResult.
 */
package philips.myremote.epg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.TextView;

import com.nuance.nmdp.speechkit.Prompt;
import com.nuance.nmdp.speechkit.Recognition;
import com.nuance.nmdp.speechkit.Recognizer;
import com.nuance.nmdp.speechkit.SpeechError;
import com.nuance.nmdp.speechkit.SpeechKit;

import philips.myremote.MRApplication;
import philips.myremote.utils.TLog;
import philips.oneremote.R;

/*This is the class for Nuance speech recog implementation*/
public class SpeechkitModel implements Recognizer.Listener, Handler.Callback {

    private static final String LOG = SpeechkitModel.class.getSimpleName();

    private static final String SpeechKitAppId = "NMDP_APP_ID_PLACEHOLDER";

    /**
     * Static, so the host chosen by initNuanceSpeech is shared by all instances and kept from one
     * initialization to the next.
     */
    private static String SpeechKitServer = null;
    private static final int SpeechKitPort = 443;

    private static final boolean SpeechKitSsl = false;
    // application key placeholder
    private static final byte[] SpeechKitApplicationKey = {
            (byte)0x00,
    };

    /**
     * Caps how many recognition alternatives onResults joins into the result string.
     */
    private static final int MAX_VOICE_SEARCH_RESULT_COUNT = 6;

    private SpeechKit m_SpeechKit = null;
    private final Context m_Context;
    private Recognizer m_currentRecognizer = null;

    private Dialog m_processingDialog;
    private Dialog m_retryDialog;

    /**
     * Created with this class as its callback, so every message code below is processed by
     * handleMessage on the constructing thread's looper.
     */
    private final Handler m_Handler;

    /**
     * SP_ERROR_RECOGNITION_FAIL and SP_CANCEL_CURRENT_RECOGNIZER_DIALOG carry their error text in
     * Message.obj.
     */
    private static final int SP_ERROR_RECOGNITION_FAIL = 1;
    private static final int SP_CANCEL_CURRENT_RECOGNIZER_DIALOG = 2;
    private static final int SP_CANCEL_CURRENT_RECOGNIZER = 3;
    private static final int SP_CANCEL_CURRENT_RECOGNIZER_DIALOG_AUTOREMOVE = 4;
    private static final int SP_AUDIO_LEVEL_POLLING = 5;

    private OnNuanceSearchResult m_SearchCallBack = null;

    /**
     * onVoiceSearchResult receives the comma-joined recognition texts; updateAudioLevel receives
     * the polled level while recording, and 0 once a result or an error arrives.
     */
    interface OnNuanceSearchResult {

        void onVoiceSearchResult(String resultTxt);

        void updateAudioLevel(int aLevel);
    }

    public void setOnNuanceSearchResult(OnNuanceSearchResult callback) {
        m_SearchCallBack = callback;
    }

    /**
     * SpeechKit is set up here and nowhere else; removeDialog releases it without clearing
     * m_SpeechKit.
     */
    public SpeechkitModel(Context aContext) {

        m_Context = aContext;
        m_Handler = new Handler(this);
        initNuanceSpeech();

    }

    /**
     * 
     * init Nuance speech kit with current language
     */
    private void initNuanceSpeech() {

        String sp_language_code;
        // Defaults to eng-GBR when no language was saved; codes not matched below leave
        // SpeechKitServer as it was before this call.
        sp_language_code = m_Context.getSharedPreferences("lastUsed", Context.MODE_PRIVATE).getString(
                "TV_GUIDE_LANGUAGE_CODE", "eng-GBR");
        if (sp_language_code.equals("eng-GBR")) {
            SpeechKitServer = "ei.nvc.engb.nuancemobility.net";
        } else if (sp_language_code.equals("fra-FRA")) {
            SpeechKitServer = "ei.nvc.frfr.nuancemobility.net";
        } else if (sp_language_code.equals("deu-DEU")) {
            SpeechKitServer = "ei.nvc.dede.nuancemobility.net";
        } else if (sp_language_code.equals("ita-ITA")) {
            SpeechKitServer = "ei.nvc.itit.nuancemobility.net";
        } else if (sp_language_code.equals("spa-ESP")) {
            SpeechKitServer = "ei.nvc.eses.nuancemobility.net";
        } else if (sp_language_code.equals("nld-NLD")) {
            SpeechKitServer = "ei.nvc.nlnl.nuancemobility.net";
        } else if (sp_language_code.equals("rus-RUS")) {
            SpeechKitServer = "ei.nvc.ruru.nuancemobility.net";
        }

        // Because of the null check, the server and prompts chosen at the first initialization
        // stay with this instance's SpeechKit.
        if (m_SpeechKit == null) {
            m_SpeechKit = SpeechKit.initialize(m_Context, SpeechKitAppId, SpeechKitServer, SpeechKitPort, SpeechKitSsl,
                    SpeechKitApplicationKey);

            Prompt beep = m_SpeechKit.defineAudioPrompt(R.raw.voicesearchbeep);
            // The beep fills the first three default prompt slots, and the last slot gets none.
            m_SpeechKit.setDefaultRecognizerPrompts(beep, beep, beep, null);

            m_SpeechKit.connect();
        }
    }

    /**
     * start recognition, choosing the recognizer type based on language
     */
    public void startNuanceRecognition() {

        // The language is read again here, so a code saved after construction picks the recognizer
        // type and language, while the server chosen at initialization stays.
        String sp_language_code;
        sp_language_code = m_Context.getSharedPreferences("lastUsed", Context.MODE_PRIVATE).getString(
                "TV_GUIDE_LANGUAGE_CODE", "eng-GBR");
        TLog.i(LOG, sp_language_code);
        // English, French and German use the DTV recognition type; every other code uses
        // websearch.
        if (sp_language_code.equals("eng-GBR") || sp_language_code.equals("fra-FRA")
                || sp_language_code.equals("deu-DEU")) {
            m_currentRecognizer = m_SpeechKit.createRecognizer("DTV", 2,
                    sp_language_code, this, m_Handler);
        } else {
            m_currentRecognizer = m_SpeechKit.createRecognizer("websearch", 2,
                    sp_language_code, this, m_Handler);
        }
        m_currentRecognizer.start();
    }

    @Override
    public void onRecordingBegin(Recognizer recognizer) {

        // Ignored once removeDialog or an earlier result or error has cleared the recognizer.
        if (m_currentRecognizer != null) {
            // Starts the audio level loop in handleMessage, which repeats every 200 ms until
            // m_currentRecognizer is null.
            m_Handler.sendEmptyMessage(SP_AUDIO_LEVEL_POLLING);
            // The hasMessages check keeps only one pending timeout, even if recording begins more
            // than once.
            if (!m_Handler.hasMessages(SP_CANCEL_CURRENT_RECOGNIZER)) {
                // No voice input automatic timeout occurs after 6 seconds, close speech
                m_Handler.sendEmptyMessageDelayed(SP_CANCEL_CURRENT_RECOGNIZER, 6000);
            }
        }
    }

    @Override
    public void onRecordingDone(Recognizer recognizer) {

        // cancel the rec 6s delayed message, recording is done
        m_Handler.removeMessages(SP_CANCEL_CURRENT_RECOGNIZER);

        // Shows a progress dialog that cannot be cancelled by the user; onResults, onError or
        // removeDialog dismisses it.
        if (m_currentRecognizer != null) {
            m_processingDialog = new Dialog(m_Context);
            m_processingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            m_processingDialog.setContentView(R.layout.voice_progress);

            TextView mTextViewMessage = (TextView)m_processingDialog.findViewById(R.id.TextViewMessage);
            mTextViewMessage.setText(m_Context.getString(R.string.VOICE_SEARCH_RECOGNITION));

            m_processingDialog.show();
            m_processingDialog.setCancelable(false);
        }
    }

    @Override
    public void onError(Recognizer recognizer, SpeechError error) {
        Message rec_error;

        // Only errors during an active recognition are reported; clearing m_currentRecognizer
        // stops audio polling and turns later callbacks into no-ops.
        if (m_currentRecognizer != null) {

            if (m_processingDialog != null) {
                m_processingDialog.dismiss();
            }
            m_currentRecognizer = null;

            String errormessage;
            int errorcode;
            errorcode = error.getErrorCode();

            // Error codes 1, 3 and 4 share the first retry text and 2 gets the second; 5 gets a
            // dialog that closes itself after 6 seconds, and any other code shows nothing.
            switch (errorcode) {

                case 1:
                case 3:
                case 4:
                    errormessage = m_Context.getString(R.string.VOICE_SEARCH_RETRY1);
                    rec_error = Message.obtain(m_Handler, SP_ERROR_RECOGNITION_FAIL, errormessage);
                    m_Handler.sendMessage(rec_error);
                    break;

                case 2:
                    errormessage = m_Context.getString(R.string.VOICE_SEARCH_RETRY2);
                    rec_error = Message.obtain(m_Handler, SP_ERROR_RECOGNITION_FAIL, errormessage);
                    m_Handler.sendMessage(rec_error);
                    break;

                case 5:
                    errormessage = m_Context.getString(R.string.VOICE_SEARCH_RETRY3);
                    rec_error = Message.obtain(m_Handler, SP_CANCEL_CURRENT_RECOGNIZER_DIALOG, errormessage);
                    m_Handler.sendMessage(rec_error);
                    break;

                default:
                    break;
            }
            // Resets the owner's level display to 0 for every active error, including codes that
            // show no dialog.
            if (m_SearchCallBack != null) {
                m_SearchCallBack.updateAudioLevel(0);
            }
        }
    }

    @Override
    public void onResults(Recognizer recognizer, Recognition results) {

        // Clearing the recognizer first stops audio polling and turns any repeated result callback
        // into a no-op.
        if (m_currentRecognizer != null) {
            m_currentRecognizer = null;

            if (m_processingDialog != null) {
                m_processingDialog.dismiss();
            }

            if (results != null) {
                int count = results.getResultCount();

                if (count > MAX_VOICE_SEARCH_RESULT_COUNT) {
                    count = MAX_VOICE_SEARCH_RESULT_COUNT;
                }

                // Joins at most six texts with commas in result order: with 8 results, count
                // becomes 6 and the string is "t0,t1,t2,t3,t4,t5"; with one result, it is just
                // that text.
                String result = results.getResult(0).getText();

                for (int i = 1; i < count; ++i) {
                    result = result + "," + results.getResult(i).getText();
                }

                TLog.i(LOG, "The result is:" + result.toString());

                if (m_SearchCallBack != null) {
                    m_SearchCallBack.updateAudioLevel(0);
                    m_SearchCallBack.onVoiceSearchResult(result);
                }

                // Success: log voice search success count
                EpgVoiceUsageLoggerService service = MRApplication.getEngine().getServiceManager()
                        .getVoiceUsageService();
                // Counted against the currently selected device whenever results are non-null,
                // whether or not a callback is registered.
                service.onVoiceSearchSuccess(MRApplication.getEngine().getSelectedDevice());
            }

        }
    }

    /**
     * Posts the cancel instead of calling it directly, so it runs on the handler's thread after
     * any messages already queued.
     */
    public void cancelRecognizer() {
        m_Handler.sendEmptyMessage(SP_CANCEL_CURRENT_RECOGNIZER);
    }

    /**
     * True from startNuanceRecognition until a result, an error or removeDialog clears the
     * recognizer.
     */
    public boolean getVoiceSelection() {
        if (m_currentRecognizer != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {

        // Returning false at the end lets Handler also run its own handleMessage, which does
        // nothing for a plain Handler.
        switch (msg.what) {

            // show a retry dialog with the error message
            case SP_ERROR_RECOGNITION_FAIL:
                String errormessage_1 = (String)msg.obj;
                // m_retryDialog keeps the latest dialog so the auto-remove message and
                // removeDialog can dismiss it.
                m_retryDialog = new AlertDialog.Builder(m_Context).create();
                m_retryDialog.setTitle(errormessage_1);
                ((AlertDialog)m_retryDialog).setButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                    }

                });

                if (m_retryDialog != null) {
                    m_retryDialog.show();
                }
                break;

            // show the error dialog and remove it automatically after 6 seconds
            case SP_CANCEL_CURRENT_RECOGNIZER_DIALOG:
                String errormessage_2 = (String)msg.obj;

                m_retryDialog = new AlertDialog.Builder(m_Context).create();
                m_retryDialog.setTitle(errormessage_2);
                ((AlertDialog)m_retryDialog).setButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Pressing Ok also drops the pending auto-remove message and every other
                        // queued message, including audio polling.
                        m_Handler.removeCallbacksAndMessages(null);

                    }

                });

                if (m_retryDialog != null) {
                    m_retryDialog.show();
                }

                // Dismisses the dialog after 6 seconds unless its Ok button has already emptied
                // the queue.
                m_Handler.sendEmptyMessageDelayed(SP_CANCEL_CURRENT_RECOGNIZER_DIALOG_AUTOREMOVE, 6000);
                break;

            // Cancel the current recognition
            case SP_CANCEL_CURRENT_RECOGNIZER:

                if (m_currentRecognizer != null) {
                    m_currentRecognizer.cancel();
                }
                break;

            case SP_CANCEL_CURRENT_RECOGNIZER_DIALOG_AUTOREMOVE:

                if (m_retryDialog != null) {
                    m_retryDialog.dismiss();
                }
                break;

            // polling of audio level
            case SP_AUDIO_LEVEL_POLLING:

                if (m_currentRecognizer != null) {
                    // The level is truncated to an int before it reaches the callback.
                    int speechaudiolevel = (int)m_currentRecognizer.getAudioLevel();
                    if (m_SearchCallBack != null) {
                        m_SearchCallBack.updateAudioLevel(speechaudiolevel);
                    }

                    TLog.d(LOG, "current audio level" + String.valueOf(speechaudiolevel));
                    // Reschedules itself every 200 ms; the loop ends when the recognizer is
                    // cleared or the queue is emptied.
                    m_Handler.sendEmptyMessageDelayed(SP_AUDIO_LEVEL_POLLING, 200);

                }
                break;

            default:
                break;
        }
        return false;
    }

    /**
     * Full teardown: removing all messages stops polling, timeouts and auto-removal, and clearing
     * the recognizer makes any later callback a no-op. SpeechKit is released, but m_SpeechKit
     * keeps its reference and is never set up again, since initialization runs only from the
     * constructor.
     */
    public void removeDialog() {
        m_Handler.removeCallbacksAndMessages(null);
        m_currentRecognizer = null;
        if (m_retryDialog != null) {
            m_retryDialog.dismiss();
        }
        if (m_processingDialog != null) {
            m_processingDialog.dismiss();
        }
        m_retryDialog = null;
        m_processingDialog = null;
        m_SpeechKit.release();
    }
}
