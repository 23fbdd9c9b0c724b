package com.ixdario.upnp.mediaserver;

/** Methods to be implemented to get notified of the UPnP Media Server events */
public interface IUPnPMediaServerCallbacks {
	/**Initialized by default*/
	void serverInitialized();
	/**notification when server is started*/
	void serverStarted();
	/**notification when server stopped*/
	void serverStopped();
	/**Notification that server trying to start when corresponding database is not available*/
	void serverIllegalState();
	/**internal change to the UPnP content system has occurred 
	 * @param UDN udn of UPnP Content Directory Service
	 * @param systemUpdateID changed value*/
	void internalSystemUpdateID(String UDN, long systemUpdateID);
	/**Folder scan started after media addded to it
	 * @param udn udn of UPnP content Directory Service
	 * @param folderName name of folder that is started scanning*/
	void folderScanStarted(String udn, String folderName);
}
