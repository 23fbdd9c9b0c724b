/*
 * Stand-in for the Nuance SpeechKit (NMDP) library, which no registry serves. The stand-in
 * recognizer reports only RECOGNIZER_ERROR (no text set) and CANCELED.
 */
package com.nuance.nmdp.speechkit;

/**
 * Why a recognition failed.
 */
public class SpeechError {

	/** Nothing was recognized: the setting "speechkit.text" is unset or empty. */
	static final int RECOGNIZER_ERROR = 3;
	/** The recognition was cancelled before it ended. */
	static final int CANCELED = 5;

	private final int m_errorCode;

	SpeechError(int errorCode) {
		m_errorCode = errorCode;
	}

	public int getErrorCode() {
		return m_errorCode;
	}
}
