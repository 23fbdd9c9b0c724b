/*
 * Stand-in for the Nuance SpeechKit (NMDP) library, which no registry serves and whose speech
 * servers can't be reached. Nothing is recorded. start() reads the Java system property
 * "speechkit.text" (TEXT_PROPERTY) and posts to the listener, in order:
 * onRecordingBegin, onRecordingDone, then onResults with that text as the only result, or
 * onError with SpeechError code 3 (recognizer error) when the property is unset or empty.
 * cancel() before the end drops the callbacks still pending and posts onError with code 5
 * (canceled).
 */
package com.nuance.nmdp.speechkit;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * One recognition. The listener's callbacks run on the handler given to
 * SpeechKit.createRecognizer (the main thread when none was given).
 */
public class Recognizer {

	/** The Java system property whose text is recognized. */
	public static final String TEXT_PROPERTY = "speechkit.text";

	/**
	 * Gets the progress and the end of a recognition.
	 */
	public interface Listener {

		void onRecordingBegin(Recognizer recognizer);

		void onRecordingDone(Recognizer recognizer);

		void onError(Recognizer recognizer, SpeechError error);

		void onResults(Recognizer recognizer, Recognition results);
	}

	private final String m_type;
	private final String m_language;
	private final Listener m_listener;
	private final Handler m_handler;
	/** From start until the last callback runs or cancel; pending callbacks run only while set. */
	private volatile boolean m_running;

	Recognizer(String type, String language, Listener listener, Handler handler) {
		m_type = type;
		m_language = language;
		m_listener = listener;
		m_handler = (handler != null) ? handler : new Handler(Looper.getMainLooper());
	}

	public void start() {
		final String text = System.getProperty(TEXT_PROPERTY);
		Log.i(SpeechKit.LOG, "recognizing (" + m_type + ", " + m_language + ") " + TEXT_PROPERTY
				+ "=" + text);
		m_running = true;
		m_handler.post(new Runnable() {
			public void run() {
				if (m_running) {
					m_listener.onRecordingBegin(Recognizer.this);
				}
			}
		});
		m_handler.post(new Runnable() {
			public void run() {
				if (m_running) {
					m_listener.onRecordingDone(Recognizer.this);
				}
			}
		});
		m_handler.post(new Runnable() {
			public void run() {
				if (!m_running) {
					return;
				}
				m_running = false;
				if (text == null || text.length() == 0) {
					m_listener.onError(Recognizer.this, new SpeechError(SpeechError.RECOGNIZER_ERROR));
				} else {
					m_listener.onResults(Recognizer.this, new Recognition(new Recognition.Result(text)));
				}
			}
		});
	}

	/**
	 * Before the end, the callbacks still pending are dropped and onError (canceled) is posted.
	 * After the end it does nothing.
	 */
	public void cancel() {
		if (m_running) {
			m_running = false;
			m_handler.post(new Runnable() {
				public void run() {
					m_listener.onError(Recognizer.this, new SpeechError(SpeechError.CANCELED));
				}
			});
		}
	}

	/**
	 * Nothing is recorded, so the level is always 0.
	 */
	public float getAudioLevel() {
		return 0f;
	}
}
