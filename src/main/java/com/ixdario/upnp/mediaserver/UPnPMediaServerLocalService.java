/*
 * Android service that, when created, copies the bundled "web" assets to internal storage, picks a
 * database directory only if internal storage has room, and builds the media server and its
 * UPnPMediaServerBinder from them. Binding returns that binder and registers a receiver for media
 * mount, unmount and scanner-finished broadcasts. Each broadcast starts a low-priority thread that
 * mounts, unmounts or rescans the matching watch folder. Unbinding unregisters the receiver and
 * shuts the binder down.
 */
package com.ixdario.upnp.mediaserver;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;

import com.philips.android.asset.AssetCopier;
import com.philips.android.log.Alog;
import com.philips.upnp.UPnPInit;
import com.philips.upnp.UPnPMediaServer;

import java.io.IOException;

/**
 * 
 * Local service that creates the media server, prepares its web and database directories
 * and keeps its watch folders in line with media mount events.
 *
 */
public class UPnPMediaServerLocalService extends Service  {

	private final static String CLASSNAME = "UPnPMediaServerLocalService";

	private static final String ASSET_WEBSITE_DIR = "web";
	private static final String FILESYSTEM_WEBSITE_DIR = "web";

	private UPnPMediaServerBinder mBinder = null;
	private UPnPMediaServer mMediaServer = null;
	private final UPnPInit mUPnPInit = new UPnPInit();
	/**
	 * Path of the latest unmount, cleared when that path is mounted again; while it matches,
	 * scanner-finished broadcasts for that path are ignored. volatile because the worker threads
	 * read it.
	 */
	private volatile String mLastFolderUnMounted = "";

	private String mWebDir  = null;
	private String mDbDir = null;

	/**
	 * In megabytes; internal storage must have strictly more than this free.
	 */
	private final int mMininumSpaceRequiredForDB = (5);

	@Override
	public void onCreate() {
		super.onCreate();
		Alog.i(Alog.APP_TAG, CLASSNAME, "Starting Media Server Local Service");

		mWebDir = CopyAssetsToInternalStorage(ASSET_WEBSITE_DIR, FILESYSTEM_WEBSITE_DIR);
		mDbDir = InitDatabaseDirectory();

		mMediaServer = new UPnPMediaServer();
		mBinder = new UPnPMediaServerBinder(mMediaServer,mWebDir, mDbDir, mUPnPInit);
	}

	private String InitDatabaseDirectory() {
		String dbDirPath = null;
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath()); 
		// Free space in whole megabytes, truncated. For example, 4096-byte blocks with 2560
		// available give 10485760 bytes, so 10, which exceeds 5 and selects the files directory;
		// 5.9 MB truncates to 5 and fails.
		long megAvailable = (((long)stat.getBlockSize() * (long)stat.getAvailableBlocks()) / (1024 * 1024));                        
		boolean mInternalStorageHasEnoughSpace = (megAvailable > mMininumSpaceRequiredForDB) ? true : false;
		Alog.e(Alog.APP_TAG, "LocalServer, internal storage", "Megs :" + megAvailable);

		// A null result makes the binder report illegal state and never start the server.
		if(mInternalStorageHasEnoughSpace == true) {
			dbDirPath = getFilesDir().getAbsolutePath();
		} else {
			Alog.e(Alog.APP_TAG, "LocalServer, internal storage", "Not enough space: clean up needed!!!");
		}

		if(null!=dbDirPath)
			Alog.e(Alog.APP_TAG, "LocalServer", dbDirPath);

		return dbDirPath;
	}

	/**
	 * Returns the destination path from the copier, or null when copying fails, in which case the
	 * server gets a null web directory.
	 */
	private String CopyAssetsToInternalStorage(String Src, String InternalDest) {
		AssetCopier assetCopier = new AssetCopier();
		String intDir = null;
		try {
			intDir = assetCopier.copyToInternalStorage(getApplicationContext(), Src, InternalDest);
			Alog.w(Alog.APP_TAG, CLASSNAME, "copied asset files to " + intDir);
		} catch (IOException ioe) {
			Alog.e(Alog.APP_TAG, CLASSNAME, "Fatal error : Could not copy asset files to " + intDir);
		}
		return intDir;
	}

	/**
	 * The receiver is registered at most once, since it is created only while the field is null.
	 */
	@Override
	public IBinder onBind(Intent in) {
		registerMediaScannerListener();
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if(mBinder != null) {
			// Guarded by mBinder, so a second onUnbind does not unregister again.
			unregisterReceiver(mMediaScannerReceiver);
			mMediaScannerReceiver = null;
			mBinder.shutdown();
			mBinder = null;
		}
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	BroadcastReceiver mMediaScannerReceiver = null;

	public void registerMediaScannerListener( ) {
		if (mMediaScannerReceiver == null) {
			mMediaScannerReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					Uri data = intent.getData();

					// Scanner-finished only rescans; mounted mounts and then scans; unmounted
					// records the path before unmounting so a later scanner-finished for it is
					// skipped.
					if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
						Alog.e(Alog.APP_TAG, CLASSNAME, "folder " + intent.getDataString() + " MEDIA_SCANNER_FINISHED");
						Alog.e(Alog.APP_TAG, "MS", "DLNA: ACTION_MEDIA_SCANNER_FINISHED");
						scanWatchFolder(data.getPath());
					}
					else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
						Alog.e(Alog.APP_TAG, CLASSNAME, "folder " + intent.getDataString() + " mounted");
						mountWatchFolder(data.getPath());
					}
					else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
						Alog.e(Alog.APP_TAG, CLASSNAME, "folder " + intent.getDataString() + " removed");
						mLastFolderUnMounted = data.getPath();
						unmountWatchFolder(data.getPath());
					}
				}
			};

			IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_FINISHED);
			// With a data scheme set, only intents whose data is a file URI match, so getData here
			// is not null and its path names the mount point.
			intentFilter.addDataScheme("file");
			intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			this.registerReceiver(mMediaScannerReceiver, intentFilter);
		}
	}

	private void unmountWatchFolder(final String folderName) {
		Thread startUnMountWatchFloder = new Thread(CLASSNAME) {
			@Override
			public void run() {
				Alog.e(Alog.APP_TAG, "MS", "DLNA: in ACTION_MEDIA_REMOVED");
				if(mMediaServer != null) {
					int res = mMediaServer.unmountWatchFolder(folderName);
					Alog.e(Alog.APP_TAG, "MS", "DLNA: unmountWatchFolder returned " + res);
				}
			}
		};
		startUnMountWatchFloder.setPriority(Thread.MIN_PRIORITY);
		startUnMountWatchFloder.start();
	}

	private void mountWatchFolder(final String folderName) {
		// Remounting a path clears the unmount marker so scanner-finished broadcasts for it are
		// honoured again.
		if(mLastFolderUnMounted.equals(folderName))
			mLastFolderUnMounted = "";
		Thread startMountWatchFloder = new Thread(CLASSNAME) {
			@Override
			public void run() {
				Alog.e(Alog.APP_TAG, "MS", "DLNA: in ACTION_MEDIA_MOUNTED");
				if(mMediaServer != null) {
					int res = mMediaServer.mountWatchFolder(folderName);
					Alog.e(Alog.APP_TAG, "MS", "DLNA: mountWatchFolder returned " + res);
					mMediaServer.scanWatchFolder(folderName);
				}
			}
		};
		startMountWatchFloder.setPriority(Thread.MIN_PRIORITY);
		startMountWatchFloder.start();
	}

	private void scanWatchFolder(final String folderName) {
		Thread startScanWatchFloder = new Thread(CLASSNAME) {
			@Override
			public void run() {
				Alog.e(Alog.APP_TAG, "MS", "DLNA: in ACTION_MEDIA_SCANNER_FINISHED");
				if(mMediaServer != null) {
					// Skips the scan when the path is the last one unmounted and has not been
					// remounted.
					if(!mLastFolderUnMounted.equals(folderName)) {
						mMediaServer.scanWatchFolder(folderName);
					}
				}
			}
		};
		startScanWatchFloder.setPriority(Thread.MIN_PRIORITY);
		startScanWatchFloder.start();
	}
}
