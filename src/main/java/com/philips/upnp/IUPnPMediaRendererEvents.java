/*
 * Callbacks for a media renderer: adding and deleting text and timed-text entries by id and
 * reporting their queue ids, receiving static or streaming playlists of UPnPAVObject with a
 * starting object, and updates to progress, volume, previous and next, transforms, transport state
 * and URL.
 */
package com.philips.upnp;

public interface IUPnPMediaRendererEvents {
	public void PlayTextCB(String mimetype, String tagline, String id);
	public void DeletePlayTextCB(String id);
	public void PlayTimedTextCB(String tagline, String mimetype, String id, String ptimestart, String pduration);
	public void DeleteTimedTextCB(String id);
	public void GetPlayTextQueueIDsCB(String q);
	public void GetTimedTextQueueIDsCB(String q);
	public void onStaticPlaylistSet(UPnPAVObject[] playlistObjects, String startingObject, String StartingGroup);
	public void onStreamingPlaylistSet(UPnPAVObject[] playlistObjects, String startingObject);
	public void onProgressChanged(int progress, String rendererUDN);
	public void onVolumeChanged(int volume);
	public void onPreviousCommand();
	public void onNextCommand();
	public void onNewTransform(String transform, float version);
	public void onStateUpdate(int rendererTransportState);
	public void onURLUpdate(UPnPAVObject avObject);
	
}
