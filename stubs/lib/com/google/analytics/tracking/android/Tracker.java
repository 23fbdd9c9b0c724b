/*
 * Stand-in for the Google Analytics v2 library for Android, which no registry serves and whose
 * service is shut down. This tracker sends nothing: it writes each hit it would send to the
 * Android log (tag "GAV2").
 */
package com.google.analytics.tracking.android;

import android.util.Log;

/**
 * Sends screen views, events and crashes for one tracking id.
 */
public class Tracker {

	static final String LOG = "GAV2";

	private final String m_trackingId;
	private boolean m_anonymizeIp;
	private String m_appName;
	private String m_appVersion;

	Tracker(String trackingId) {
		m_trackingId = trackingId;
	}

	public void setAnonymizeIp(boolean anonymize) {
		m_anonymizeIp = anonymize;
	}

	public void setAppName(String appName) {
		m_appName = appName;
	}

	public void setAppVersion(String appVersion) {
		m_appVersion = appVersion;
	}

	public void sendView(String screenName) {
		send("view=" + screenName);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		send("event=" + category + "/" + action + "/" + label + "/" + value);
	}

	void sendException(String description, boolean fatal) {
		send("exception=" + description + " fatal=" + fatal);
	}

	private void send(String hit) {
		Log.d(LOG, "not sent (stand-in): " + m_trackingId + " " + m_appName + " " + m_appVersion
				+ " anonymizeIp=" + m_anonymizeIp + " " + hit);
	}
}
