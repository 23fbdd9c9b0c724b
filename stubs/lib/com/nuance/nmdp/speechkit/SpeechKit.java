/*
 * Stand-in for the Nuance SpeechKit (NMDP) library, which no registry serves and whose speech
 * servers can't be reached. Nothing is recorded and no server is called: a recognition
 * recognizes the text of the Java system property "speechkit.text" (read when the recognition
 * starts; see Recognizer), and reports a recognizer error when it is unset or empty.
 * Only the members the app calls are here.
 */
package com.nuance.nmdp.speechkit;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

/**
 * The speech session: prompts and the recognizers.
 */
public class SpeechKit {

	static final String LOG = "SpeechKit";

	private SpeechKit() {
	}

	public static SpeechKit initialize(Context context, String appId, String host, int port,
			boolean ssl, byte[] applicationKey) {
		Log.i(LOG, "stand-in for " + host + ":" + port + ", no server is used");
		return new SpeechKit();
	}

	public Prompt defineAudioPrompt(int resourceId) {
		return new Prompt();
	}

	/**
	 * Nothing is played here, so the prompts are not kept.
	 */
	public void setDefaultRecognizerPrompts(Prompt recordingStart, Prompt recordingStop,
			Prompt result, Prompt error) {
	}

	public void connect() {
	}

	/**
	 * @param listener gets the callbacks of the recognition
	 * @param handler the callbacks are posted to it; null posts them to the main thread
	 */
	public Recognizer createRecognizer(String type, int endOfSpeechDetection, String language,
			Recognizer.Listener listener, Handler handler) {
		return new Recognizer(type, language, listener, handler);
	}

	public void release() {
	}
}
