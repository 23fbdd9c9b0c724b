/*
 * Stand-in for the Nuance SpeechKit (NMDP) library, which no registry serves. The stand-in
 * recognizer gives one result: the text of the setting "speechkit.text".
 */
package com.nuance.nmdp.speechkit;

/**
 * The results of a recognition, best first.
 */
public class Recognition {

	/**
	 * One recognized text.
	 */
	public static class Result {

		private final String m_text;

		Result(String text) {
			m_text = text;
		}

		public String getText() {
			return m_text;
		}
	}

	private final Result[] m_results;

	Recognition(Result... results) {
		m_results = results;
	}

	public int getResultCount() {
		return m_results.length;
	}

	public Result getResult(int index) {
		return m_results[index];
	}
}
