/*
 * Drives a UPnPMediaServer through start and stop, either on the caller's thread or on a new
 * thread, and reports its state to registered callbacks. Notifications from state changes and from
 * server events all go through one Handler as messages, so callbacks run on that handler's thread
 * rather than on worker threads. Start and stop change the running flag and status under the
 * object lock. Shutdown waits out a start in progress before stopping.
 */
package com.ixdario.upnp.mediaserver;

import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.philips.android.log.Alog;
import com.philips.upnp.IUPnPMediaServerEvents;
import com.philips.upnp.UPnPInit;
import com.philips.upnp.UPnPMediaServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Binder that controls the lifecycle of the media server (starting and stopping it)
 * and notifies the registered callbacks of its state.
 *
 */
public class UPnPMediaServerBinder extends Binder{

	private final static String CLASSNAME = "UPnPMediaServerBinder";

	private String mWebDir  = null;
	private String mDbDir = null;
	private final String mDbName = "DMSDatabase";
	private UPnPMediaServer mMediaServer = null;
	private UPnPInit mUPnPInit = null;
	/**
	 * volatile because the getters, setName, PostData and registration read it without taking the
	 * lock that start and stop hold.
	 */
	private volatile boolean mIsMediaServerRunning = false;
	/**
	 * Set only when a database directory was given; without it each registration posts the
	 * illegal-state notice.
	 */
	private boolean mCanCreateDMSDatabase = false;

	private static final int NOTIFY_INITIALIZED 		 					= 0;
	private static final int NOTIFY_UPnP_MEDIA_SERVER_STARTED 		= 1;
	private static final int NOTIFY_UPnP_MEDIA_SERVER_STOPPED 		= 2;
	private static final int NOTIFY_ILLEGAL 								= 3;
	private static final int NOTIFY_INTERNAL_SYS_UPDATE_ID			= 4;	 					
	private static final int NOTIFY_INTERNAL_FOLDER_SCAN_STARTED	= 5;

	private static final int SERVER_STARTING = 6;
	private static final int SERVER_STARTED = 7;
	private static final int SERVER_STOPPED = 8;
	/**
	 * Only shutdown reads this status, to wait while a start is in progress.
	 */
	private volatile int mMediaServerStatus = SERVER_STOPPED;

	private final ArrayList<IUPnPMediaServerCallbacks> mCallbackList = new ArrayList<IUPnPMediaServerCallbacks>();

	/**
	 * Built with no explicit Looper, so it uses the looper of the thread that constructs the
	 * binder; msg.what selects which callback method runs.
	 */
	private final Handler mCallbackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// The list is copied once, before the dispatch loop, so callbacks may unregister.
			final ArrayList<IUPnPMediaServerCallbacks> callbacks = new ArrayList<IUPnPMediaServerCallbacks>(mCallbackList);
			final int N = callbacks.size();
			switch(msg.what) {
			case NOTIFY_INITIALIZED:
				for(int i = 0; i < N; i++) {
					callbacks.get(i).serverInitialized();
				}
				break;
			case NOTIFY_ILLEGAL:
				for(int i = 0; i < N; i++) {
					callbacks.get(i).serverIllegalState();
				}
				break;
			case NOTIFY_UPnP_MEDIA_SERVER_STARTED:
				for(int i = 0; i < N; i++) {
					callbacks.get(i).serverStarted();
				}
				break;
			case NOTIFY_UPnP_MEDIA_SERVER_STOPPED:
				for(int i = 0; i < N; i++) {
					callbacks.get(i).serverStopped();
				}
				break;
			case NOTIFY_INTERNAL_SYS_UPDATE_ID: {
				String UDN = msg.getData().getString("UDN");
				long systemUpdateID = msg.getData().getLong("UPDT_ID");
				for(int i = 0; i < N; i++) {
					callbacks.get(i).internalSystemUpdateID(UDN, systemUpdateID);
				}
				break;
			}
			case NOTIFY_INTERNAL_FOLDER_SCAN_STARTED: {
				String udn = msg.getData().getString("UDN");
				String folderName = msg.getData().getString("FOLDER_NAME");
				for(int i = 0; i < N; i++) {
					callbacks.get(i).folderScanStarted(udn,folderName);
				}
				break;
			}
			}
		}
	};

	/**
	 * With a null DbDir every field stays null, so start does nothing and shutdown has nothing to
	 * stop.
	 */
	UPnPMediaServerBinder(UPnPMediaServer mediaServerInstance, String WebDir, String DbDir, UPnPInit UPnPInitInstance ) {
		if(DbDir != null) {
			mMediaServer = mediaServerInstance;
			mUPnPInit = UPnPInitInstance;
			mWebDir = WebDir;
			mDbDir = DbDir;
			mCanCreateDMSDatabase = true;
		}
	}

	/**
	 * Polls every 500 ms until a start in progress has finished. It then stops the server without
	 * deinitialising the UPnP stack and drops the server reference, so this binder cannot start it
	 * again.
	 */
	public void shutdown() {
		while(mMediaServerStatus == SERVER_STARTING) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(mMediaServer != null) {
			stopMediaServer(false);
			mMediaServer = null;
			mUPnPInit = null;
		}
	}

	/**This call is sync call which may block for some time
	 * @param friendlyName Application specific friendly name*/
	private synchronized void startMediaServer(final String friendlyName) {

		if (!mIsMediaServerRunning && mMediaServer != null) {
			Alog.i(Alog.APP_TAG, CLASSNAME, "startMediaServer");
			mMediaServerStatus = SERVER_STARTING;

			// The database path is DbDir plus "/DMSDatabase", e.g. DbDir "/x/files" gives
			// "/x/files/DMSDatabase".
			if(mMediaServer.start(friendlyName, mWebDir, mDbDir + "/" + mDbName, true)) {
				Alog.i(Alog.APP_TAG, CLASSNAME, "media server started");
				// Server events are forwarded only from a successful start on.
				mMediaServer.addUPnPEventListener(mDMSEvents);
				mIsMediaServerRunning = true;
				mMediaServerStatus = SERVER_STARTED;
				mCallbackHandler.sendEmptyMessage(NOTIFY_UPnP_MEDIA_SERVER_STARTED);
				// Watch folders are added on their own thread, so this method returns without
				// waiting for them.
				addWatchFolders();
			} else {
				// A failed start resets the status so shutdown stops waiting, and reports illegal
				// state.
				mMediaServerStatus = SERVER_STOPPED;
				mCallbackHandler.sendEmptyMessage(NOTIFY_ILLEGAL);
				Alog.e(Alog.APP_TAG, CLASSNAME, "Could not start Media Server.");
			}
		}

	}

	private void startMediaServerAsync(final String friendlyName) {

		Thread startUPnPMediaServerThread = new Thread(){
			@Override
			public void run(){
				startMediaServer(friendlyName);
			}
		};
		// Runs at lowest priority; because startMediaServer is synchronized, a concurrent stop
		// waits for it to finish.
		startUPnPMediaServerThread.setPriority(Thread.MIN_PRIORITY);
		startUPnPMediaServerThread.start();
	}

	private synchronized void stopMediaServer(boolean deInitUPnPStack) {
		if (mIsMediaServerRunning) {
			mMediaServer.stop();
			// The stack is deinitialised only after the server has stopped.
			if(deInitUPnPStack)
				mUPnPInit.Deinit();
			mMediaServerStatus = SERVER_STOPPED;
			mIsMediaServerRunning = false;
			mCallbackHandler.sendEmptyMessage(NOTIFY_UPnP_MEDIA_SERVER_STOPPED);
		}
	}

	/** @param deInitUPnPStack flag to enable/disable uninitalizing upnp stack*/
	private void stopMediaServerAsync(final boolean deInitUPnPStack) {

		Thread stopUPnPMediaServerThread = new Thread("UPnPMediaServerBinder_2"){
			@Override
			public void run(){
				stopMediaServer(deInitUPnPStack);
			}
		};
		stopUPnPMediaServerThread.start();
	}

	/**
	 * Lists /mnt and, on a new thread, adds each entry by canonical path, skipping hidden names
	 * and asec, secure and obb; e.g. "/mnt/sdcard" is added, "/mnt/.x" is not. An entry whose
	 * canonical path fails is logged and skipped.
	 */
	private void addWatchFolders() {
		File watchDir = new File("/mnt");

		if(watchDir.exists() && watchDir.isDirectory()==true) {
			final String[] listDir = watchDir.list();
			Thread addWatchFolderTask = new Thread("UPnPMediaServerBinder_1") {
				@Override
				public void run() {
					if(listDir != null) {
						for(String name : listDir) {
							if(!name.startsWith(".") && !name.equals("asec") && !name.equals("secure") && !name.equals("obb")) {
								File addPath= new File("/mnt/" + name);
								if(mMediaServer != null) {
									try {
										mMediaServer.addWatchFolder(addPath.getCanonicalPath());
									} catch (IOException e) {
										Alog.e(Alog.APP_TAG, CLASSNAME, "Exception: Failed to Get Canonical Path");
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			};
			addWatchFolderTask.start();
		}
	}

	/**
	 * The message goes to every registered callback, not only the new one, so earlier callbacks
	 * hear the state again. The notice is illegal state when there is no database directory,
	 * started when running, otherwise initialized.
	 */
	public void registerMediaServerCallback(IUPnPMediaServerCallbacks callback) {
		Alog.i(Alog.APP_TAG, CLASSNAME, "registerMediaServerCallback");
		mCallbackList.add(callback);
		if(!mCanCreateDMSDatabase) {
			mCallbackHandler.sendEmptyMessage(NOTIFY_ILLEGAL);
		} else if(mIsMediaServerRunning) {
			mCallbackHandler.sendEmptyMessage(NOTIFY_UPnP_MEDIA_SERVER_STARTED);
		} else {
			mCallbackHandler.sendEmptyMessage(NOTIFY_INITIALIZED);
		}
	}

	public void unregisterMediaServerCallback(IUPnPMediaServerCallbacks callback) {
		Alog.i(Alog.APP_TAG, CLASSNAME, "registerMediaServerCallback");
		mCallbackList.remove(callback);
	}

	public void start(String name) {
		startMediaServer(name);
	}

	public void stop(boolean deInitUPnPStack) {
		stopMediaServer(deInitUPnPStack);
	}

	public void startAsync(String name) {
		startMediaServerAsync(name);
	}

	public void stopAsync(boolean deInitUPnPStack) {
		stopMediaServerAsync(deInitUPnPStack);
	}

	/**
	 * Ignored when the name is null or the server is not running.
	 */
	public void setName(String friendlyName) {
		if(friendlyName != null && mIsMediaServerRunning) {
			mMediaServer.setServerName(friendlyName);
		}
	}

	/**
	 * Null while the server is not running.
	 */
	public String getName() {
		String friendlyName = null;
		if(mIsMediaServerRunning) {
			friendlyName = mMediaServer.getServerName();
		}
		return friendlyName;
	}

	/**Does nothing*/
	public void EnableWatchAlong()
	{

	}

	/**Post data to the media server; only done while the server is running
	 * @return success or failure*/
	public boolean PostData(byte[] data, int size) {
		Alog.e(Alog.APP_TAG, CLASSNAME, "PostData");
		if(mIsMediaServerRunning == true) {
			return mMediaServer.postData(data, size);
		} else {
			return false;
		}
	}

	/**
	 * Returns 0 while running and 1 otherwise.
	 */
	public int getState() {
		if(mIsMediaServerRunning)
			return 0;
		else
			return 1;
	}


	/*******
	 * 
	 * Responses to UPnP Media Server Events
	 * 
	 *******/
	private final IUPnPMediaServerEvents mDMSEvents = new IUPnPMediaServerEvents() {

		// Copies the arguments into a Bundle under the keys the handler reads back, so the
		// callbacks run on the handler's thread.
		@Override
		public void onInternalSystemUpdate(String UDN, long SystUpdateID) {
			Alog.i(Alog.APP_TAG, CLASSNAME, "onInternalSystemUpdate: "+SystUpdateID);
			Message msg = Message.obtain(mCallbackHandler, NOTIFY_INTERNAL_SYS_UPDATE_ID);

			Bundle data = new Bundle();
			data.putString("UDN",UDN);
			data.putLong("UPDT_ID", SystUpdateID);
			msg.setData(data);
			mCallbackHandler.sendMessage(msg);
		}

		@Override
		public void onStartFolderScan(String UDN, String folderName) {
			Alog.i(Alog.APP_TAG, CLASSNAME, "onStartFolderScan: " + folderName);
			Message msg = Message.obtain(mCallbackHandler, NOTIFY_INTERNAL_FOLDER_SCAN_STARTED);

			Bundle data = new Bundle();
			data.putString("UDN",UDN);
			data.putString("FOLDER_NAME", folderName);
			msg.setData(data);
			mCallbackHandler.sendMessage(msg);
		}
	};

}
