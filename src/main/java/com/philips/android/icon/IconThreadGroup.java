/*
 * Groups the icon download threads from NamedThreadFactory and only logs any exception that
 * escapes one of them, without printing a stack trace.
 */
package com.philips.android.icon;

import com.philips.android.log.Alog;

class IconThreadGroup extends ThreadGroup {
	final NamedThreadFactory factory;

	IconThreadGroup(NamedThreadFactory factory, String name) {
		super(name);
		this.factory = factory;
	}

	public void uncaughtException(Thread t, Throwable e) {
	    // Logs the thread name, message and cause through the debug log.
	    Alog.d(Alog.APP_TAG, IconDownloadManager.CLASSNAME, "Thread exception occured for " + t.getName() + ", details : " + e.getMessage() + " " + e.getCause());
	}
}
