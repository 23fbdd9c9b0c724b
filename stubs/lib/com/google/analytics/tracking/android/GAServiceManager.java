/*
 * Stand-in for the Google Analytics v2 library for Android, which no registry serves and whose
 * service is shut down. There is no queue of hits to dispatch here: the trackers only log.
 */
package com.google.analytics.tracking.android;

/**
 * The dispatcher of the hits. One instance per process.
 */
public class GAServiceManager {

	private static final GAServiceManager INSTANCE = new GAServiceManager();

	private GAServiceManager() {
	}

	public static GAServiceManager getInstance() {
		return INSTANCE;
	}
}
