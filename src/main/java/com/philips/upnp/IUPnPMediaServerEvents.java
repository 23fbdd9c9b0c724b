/*
 * Callbacks for the start of a folder scan and for a system update id, keyed by udn.
 */
package com.philips.upnp;

public interface IUPnPMediaServerEvents {
	    void onStartFolderScan(String udn, String objectID);
		void onInternalSystemUpdate(String udn, long systemUpdateID); 
}
