package com.philips.upnp;

import android.media.MediaMetadataRetriever;

import com.philips.android.log.Alog;

/**
 * Java side of the native media server; native code calls the private on* methods below and they
 * are passed on to the single registered listener.
 */
public class UPnPMediaServer {
    protected IUPnPMediaServerEvents eventlistener;

    /**
     * Only one listener is kept, so a new listener replaces the previous one.
     */
    public void addUPnPEventListener(IUPnPMediaServerEvents listener) {
    	eventlistener = listener;
    }
    public void removeUPnPEventListener() {
    	eventlistener = null;
    }
    
    // callback functions from native
    private void onStartScanningFolder(String UDN, String folderName) {
    	// Native callbacks are dropped while no listener is registered.
    	if(eventlistener != null) {
    		eventlistener.onStartFolderScan(UDN, folderName);
    	}
    }
    
    private void onInternalSystemUpdate(String UDN, int sysUpdateID) {
    	if(eventlistener != null) {
    		eventlistener.onInternalSystemUpdate(UDN, sysUpdateID);
    	}
    }

	// Returns the media duration in seconds, 0 if it cannot be determined
	private int getDurationFromMediaMetaDataRetriever( String URI)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		int duration = 0;
		try
		{
			retriever.setDataSource(URI);
			// The metadata value is a millisecond string; a missing or non-numeric value makes
			// parseInt throw NumberFormatException, which the IllegalArgumentException catch
			// takes, so duration stays 0.
			duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		}
		catch(IllegalArgumentException ex)
		{
			// NOTHING
		}
		catch(RuntimeException ex)
		{
			// NOTHING
		}
		finally
		{
			// Release runs on every path; an exception from release is swallowed so the duration
			// is still returned.
			try { retriever.release(); } catch(Exception ex) {};
		}
		Alog.v(Alog.APP_TAG, "UPnPMediaServer", "getDurationFromMediaMetaDataRetriever::duration of " + URI + " is " + duration);
		// Integer division truncates to whole seconds, e.g. 185999 ms gives 185 and anything under
		// 1000 ms gives 0.
		duration = duration / 1000;
		return duration;
	}

	
    public void initialize() {
    	Initialize();
    }
    
    public void setWebDir(String dir) {
    	SetWebDir(dir);
    }
    
    /**
     * The native mount call runs with false before the folder is added; mountWatchFolder passes
     * true.
     */
    public void addWatchFolder(String folder) {
    	MountWatchFolder(folder, false);
    	AddWatchFolder(folder);
    }
    
    public void deleteWatchFolder(String folder) {
    	DeleteWatchFolder(folder);
    }

    /** 
     * Unmounts a watch folder temporarily.
     * 
     * @param watchFolderName , the folder path that needs to be unmounted
     * @return the result of the native unmount
     */
    public int unmountWatchFolder(String watchFolderName) {
    	return UnmountWatchFolder(watchFolderName);
    }
    
    /** 
     * Mounts a previously unmounted watch folder.
     * 
     * @param watchFolderName , the folder path that needs to be mounted.
     * @return the result of the native mount
     */
    public int mountWatchFolder(String watchFolderName) {
    	return MountWatchFolder(watchFolderName, true);
    }

    /** 
     * Returns a list of all watch folders paths.
     * 
     * @return the watch folder paths as returned by the native server
     */
    public String[] getWatchFolders() {
    	return GetWatchFolders();
    }
    public void setServerName(String name) {
    	SetServerName(name);
    }
    public String getServerName() {
    	return GetServerName();
    }
    public void scanWatchFolders() {
        ScanWatchFolders();
    }
    
    /** 
     * Scan watch folder to update the database.
     * 
     * @param folderName, the watch folder to scan.
     */
    public void scanWatchFolder(String folderName) {
    	ScanWatchFolder(folderName);
    }

    public boolean start(String serverName, String webDirPath, String databasePath, boolean isDLNA) {
		return Start(serverName, webDirPath, databasePath, isDLNA);
	}
    
    public void stop() {
    	Stop();
    }
    
    public void deinitialize() {
    	Deinitialize();
    }
    
    public boolean postData(byte[] data, int length) {
    	return PostData(data, length);
    }
    
    /** 
     * Enables watch along server.
     * 
     * @return mount point of the watch along folder, as returned by the native server
     */    
    public String enableWatchAlong() {
    	return EnableWatchAlong();
    }

	private native void Initialize();
	private native boolean AddWatchFolder(String folder);
	private native boolean DeleteWatchFolder(String folder);
	private native int UnmountWatchFolder(String watchFolderName);
	private native int MountWatchFolder(String watchFolderName, boolean doMount);
	private native String[] GetWatchFolders();
	private native void SetWebDir(String webdir);
	private native void SetServerName(String ServerName);
	private native String GetServerName();
	private native void ScanWatchFolders();
	private native void ScanWatchFolder(String folderName);
    private native boolean Start(String serverName, String webDirPath, String databasePath, boolean isDLNA);	
	private native void Stop();
	private native void Deinitialize();
	private native boolean PostData(byte[] data, int length);
	private native String EnableWatchAlong();
}
