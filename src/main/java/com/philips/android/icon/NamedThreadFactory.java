package com.philips.android.icon;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

class NamedThreadFactory implements ThreadFactory {
	private final AtomicInteger mCount = new AtomicInteger(1);   // Atomic integer containing the next thread ID to be assigned
	ThreadGroup threadGroup;

	NamedThreadFactory() {
		threadGroup = new IconThreadGroup(this, "IconDownload");
	}

	public Thread newThread(Runnable r) {
		// Names run IconDownloadTask_1, IconDownloadTask_2 and so on; every thread joins the
		// shared IconDownload group.
		return new Thread(threadGroup, r, "IconDownloadTask_" + mCount.getAndIncrement());
	}
}
