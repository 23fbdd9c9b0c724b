/*
 * Stand-in for the Google Analytics v2 library for Android, which no registry serves and whose
 * service is shut down. Nothing is sent: the trackers it hands out write each hit they would send
 * to the Android log (tag "GAV2"). Only the members that the app calls are here.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * Hands out the trackers. One instance per process.
 */
public class GoogleAnalytics {

	private static GoogleAnalytics m_instance;

	private Tracker m_defaultTracker;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (m_instance == null) {
			m_instance = new GoogleAnalytics();
		}
		return m_instance;
	}

	public Tracker getTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	/**
	 * The hits are always logged here, so there is nothing to switch.
	 */
	public void setDebug(boolean debug) {
	}

	public void setDefaultTracker(Tracker tracker) {
		m_defaultTracker = tracker;
	}
}
