/*
 * Stand-in for the Google Analytics v2 library for Android, which no registry serves and whose
 * service is shut down. The crash is logged through the tracker instead of being sent.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * An uncaught exception handler that reports the crash to the tracker and then passes it on to
 * the handler it wraps (when there is one).
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

	private final Tracker m_tracker;
	private final Thread.UncaughtExceptionHandler m_originalHandler;

	public ExceptionReporter(Tracker tracker, GAServiceManager serviceManager,
			Thread.UncaughtExceptionHandler originalHandler, Context context) {
		m_tracker = tracker;
		m_originalHandler = originalHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		m_tracker.sendException(throwable + " in thread " + thread.getName(), true);
		if (m_originalHandler != null) {
			m_originalHandler.uncaughtException(thread, throwable);
		}
	}
}
