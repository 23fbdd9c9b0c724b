package com.philips.android.icon;

import android.graphics.Bitmap;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Downloads icons on a fixed thread pool, keyed by URL; a URL already in the map is not queued
 * again.
 */
public class IconDownloadManager {
	// Class name for debug logging
	final static String CLASSNAME = IconDownloadManager.class.toString();
	// Custom thread factory which should be used for all thread pools
	// To be used with the ExecutorService thread pools
	private static final ThreadFactory mThreadFactory = new NamedThreadFactory();
	// Easy tracking of queued URL
	private final Map<String, Future<DownloadTaskData>> mUrlList = new ConcurrentHashMap<String, Future<DownloadTaskData>>();
	// Threadpool for downloading tasks
	private final ExecutorService pool;

	// Return value for the download task (DownloadTask)
	private class DownloadTaskData {
		Bitmap bitmap;

		public DownloadTaskData(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
	}

	// DownloadTask is the actual download task, instantiated for every URL the
	// DownloadManager wants to download
	private class DownloadTask implements Callable<DownloadTaskData> {
		String mUrl;
		int mMaxTime;

		public DownloadTask(String Url, int MaxTime) {
			mUrl = Url;
			mMaxTime = MaxTime;
		}

		// For the actual download task we use the simple IconDownloader class
		public DownloadTaskData call() {
			// maxTime is split evenly between connect and read timeouts: 10000 ms gives 5000 +
			// 5000. A maxTime below 2 gives 0, which HttpURLConnection treats as no timeout.
			Bitmap bitmap = IconDownloader.download(mUrl, mMaxTime / 2, mMaxTime / 2, null);
			// download() catches its own exceptions, so a failed download completes normally with
			// a null bitmap.
			return new DownloadTaskData(bitmap);
		}
	}

	public IconDownloadManager(int Poolsize) {
		// Initialise thread pool for download tasks
		pool = Executors.newFixedThreadPool(Poolsize, mThreadFactory);
	}

	/**
	 * Stops all icon download tasks.
	 */
	public void shutdownThreadPool() {
		// shutdownNow interrupts running downloads and drops queued ones; later queueIconUrl calls
		// are rejected and return null.
		if (pool != null)
			pool.shutdownNow();
	}

	/**
	 * Adds a URL to the execution queue for download. This operation is exclusive. It will only add the URL to the download queue when the URL is unknown. Needed to track what has been already added to the queue.
	 * 
	 * @param Url
	 *            the URL for which we want to download the icon
	 * @param maxTime
	 *            the max duration for the download
	 * @return the queued download task, or null when the URL was already known or could not be queued
	 */
	public synchronized Future<DownloadTaskData> queueIconUrl(String Url, int maxTime) {
		Future<DownloadTaskData> future = null;
		if (!mUrlList.containsKey(Url))
			try {
				future = pool.submit(new DownloadTask(Url, maxTime));
			} catch (RejectedExecutionException e) {
				// Do nothing, future is set to null.
			} catch (NullPointerException e) {
				// Do nothing, future is set to null.
			} finally {
				// The map cannot hold null values
				if (future != null)
					mUrlList.put(Url, future);
			}
		return future;
	}

	/**
	 * Returns the icon for a certain URL. Returns null if the icon could not be downloaded or has not finished download.
	 * 
	 * @return the Bitmap image. Null (NULL) when no image has been find or not downloaded.
	 */
	public Bitmap getIcon(String Url) {
		Bitmap bitmap = null;

		// Check if the Url was queued
		if (isIconDownloadDone(Url) == true) {
			Future<DownloadTaskData> future = mUrlList.get(Url);
			if (future != null)
				try {
					// Reached only after the future is done, so get() does not block here.
					DownloadTaskData result = future.get();
					bitmap = result.bitmap;
				} catch (InterruptedException e) {
				} catch (ExecutionException e) {
				} catch (CancellationException e) {
				}
		}
		return bitmap;
	}

	/**
	 * Returns if an icon download is done. Download might have been successful or not but it is done. The icon might always be obtained using getIcon().
	 * 
	 * @return True when done, False while working on the download or when never queued.
	 */
	public Boolean isIconDownloadDone(String Url) {
		Boolean performed = false;

		Future<DownloadTaskData> future = mUrlList.get(Url);
		if (future != null)
			if (future.isDone() == true || future.isCancelled() == true)
				performed = true;

		return performed;
	}

	/**
	 * Returns the icon when available. Will wait until the image is available. Returns null if the icon could not be downloaded. Do not use when you work on the main programmer thread (not INCLUDING the IconDownloader thread!) as it might block your program.
	 * <p>
	 * Warning: if the URL was not queued this function returns immediately with null (NULL). In addition, when not getting any response from the server this might be blocked forever.
	 * 
	 * @return the Bitmap image. Null (NULL) when no image has been find or cannot be downloaded.
	 */
	public Bitmap getIconWait(String Url) {
		Bitmap bitmap = null;

		// Check if the Url was queued
		Future<DownloadTaskData> future = mUrlList.get(Url);
		if (future != null)
			try {
				DownloadTaskData result = future.get();
				bitmap = result.bitmap;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (ExecutionException e) {
			} catch (CancellationException e) {
			}
		return bitmap;
	}

	/**
	 * Returns the icon when available with timeout. Will wait until the image is available. Returns null if the icon could not be downloaded.
	 * <p>
	 * Warning: if the URL was not queued this function returns immediately with null (NULL).
	 * 
	 * @return the Bitmap image. Null (NULL) when no image has been find or not downloaded.
	 * @throws TimeoutException
	 *             when the wait timed out
	 */
	public Bitmap getIconWaitTimeOut(String Url, int TimeOut, TimeUnit Unit) throws TimeoutException {
		Bitmap bitmap = null;

		// Check if the Url was queued
		Future<DownloadTaskData> future = mUrlList.get(Url);
		if (future != null)
			try {
				// TimeoutException is not caught here and reaches the caller; the other failures
				// yield null.
				DownloadTaskData result = future.get((long) TimeOut, Unit);
				bitmap = result.bitmap;
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
			} catch (CancellationException e) {
			}
		return bitmap;
	}
}
