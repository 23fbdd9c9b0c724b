/*
 * Wraps a native media renderer. Lowercase public methods pass commands to private native methods,
 * and event methods hand incoming renderer events to one registered IUPnPMediaRendererEvents
 * listener. A static started flag, shared by all instances, gates only startMR, stopMR and
 * pollRenderer. play, pause, setName and the other commands call native code whether or not the
 * renderer was started. The class also implements the listener interface itself, but its
 * on-prefixed overrides at the end have empty bodies.
 */
package com.philips.upnp;

import com.philips.android.log.Alog;

public class UPnPMediaRenderer implements IUPnPMediaRendererEvents {

	private static String TAG = UPnPMediaRenderer.class.getName();

	private native void Initialize();

	private native void Deinitialize();

	private native boolean StartMR(String ipadress, String friendlyname);

	private native void StopMR();

	private native String PollRenderer(int changesonly, int prefercomparison);

	private native int Play();

	private native int Stop();

	private native int Pause();

	private native int SetName(String mediaRendername);

	private native String GetName();

	private native int SetProgress(long time, long duration, long readbytes,
			long totalbytes);

	private native int SetAVTransportURI(String streamName);

	private native int SetCurrentContent(UPnPAVObject avObject);

	private native int SetVolume(int volume);

	private native int SetHotelIPCheck(int bCheckAllowed);

	private native int GetHotelIPCheck(int unused);

	/**
	 * Static, so one instance's startMR makes pollRenderer and stopMR act on every instance.
	 */
	protected static boolean started = false;

	protected IUPnPMediaRendererEvents eventlistener;

	public void initialize() {
		Initialize();
	}

	public void deinitialize() {
		Deinitialize();
	}

	/**
	 * The native start runs only while not started. Once started, this returns true without
	 * calling native code again, so new arguments are ignored until stopMR runs.
	 */
	public boolean startMR(String renderType, String MacAdress) {
		if (!started)
			started = StartMR(renderType, MacAdress);
		return started;
	}

	public void stopMR() {
		if (started) {
			StopMR();
			started = false;
		}
	}

	/**
	 * Returns null instead of calling native code while the renderer is not started.
	 */
	public String pollRenderer(int changesonly, int prefercomparison) {
		if (started)
			return PollRenderer(changesonly, prefercomparison);
		else
			return null;
	}

	public int play() {
		return Play();
	}

	public int stop() {
		return Stop();
	}

	public int pause() {
		return Pause();
	}

	public int setName(String mediaRendername) {
		return SetName(mediaRendername);
	}

	public String getName() {
		return GetName();
	}

	/**
	 * Keeps a single listener, so a second call replaces the first instead of adding to it.
	 */
	public void addUPnPEventListener(IUPnPMediaRendererEvents Listener) {
		eventlistener = Listener;
	}

	public void removeUPnPEventListener() {
		eventlistener = null;
	}

	public int setProgress(long timeoffset, long duration, long readbytes,
			long totalbytes) {
		Alog.v(TAG, "UPnPMediaRenderer", "setProgress, duration: " + duration);

		return SetProgress(timeoffset, duration, readbytes, totalbytes);
	}

	public int setAVTransportURI(String streamURI) {
		return SetAVTransportURI(streamURI);
	}

	public int setCurrentContent(UPnPAVObject avObject) {
		Alog.v(TAG, "UPnPMediaRenderer", "setCurrentContent");
		return SetCurrentContent(avObject);
	}

	/**
	 * The int the native call returns is dropped, unlike the other setters, which return it.
	 */
	public void setVolume(int value) {
		Alog.v(TAG, "UPnPMediaRenderer", "setVolume, value: " + value);
		SetVolume(value);
	}
	
	public int setHotelIPCheck(int allowed)
	{
		return SetHotelIPCheck(allowed);
	}
	
	/**
	 * The native method takes an int that this wrapper always passes as 0.
	 */
	public int getHotelIPCheck()
	{
		return GetHotelIPCheck(0);
	}

	/**
	 * This and the event methods below it forward to the listener only when one is set. With no
	 * listener, the event is dropped without error.
	 */
	public void onStateUpdate(int state) {
		if (eventlistener != null)
			eventlistener.onStateUpdate(state);
	}

	public void onURLUpdate(UPnPAVObject object) {
		if (eventlistener != null)
			eventlistener.onURLUpdate(object);
	}

	public void onNewTransform(String type, float value) {
		if (eventlistener != null)
			eventlistener.onNewTransform(type, value);
	}

	public void PlayTextCB(String languageISO, String Text, String Type) {
		Alog.v(TAG, "UPnPMediaRenderer", "PlayTextCB triggered");

		if (eventlistener != null)
			eventlistener.PlayTextCB(languageISO, Text, Type);
	}

	public void PlayTimedTextCB(String languageISO, String TimedText,
			String duration, String next_TimedText, String Type) {
		Alog.v(TAG, "UPnPMediaRenderer", "PlayTimedTextCB triggered");

		if (eventlistener != null)
			eventlistener.PlayTimedTextCB(languageISO, TimedText, duration,
					next_TimedText, Type);
	}

	public void GetPlayTextQueueIDsCB(String TextQueueIDs) {
		Alog.v(TAG, "UPnPMediaRenderer", "GetPlayTextQueueIDsCB triggered");

		if (eventlistener != null)
			eventlistener.GetPlayTextQueueIDsCB(TextQueueIDs);
	}

	public void GetTimedTextQueueIDsCB(String TextQueueIDs) {
		Alog.v(TAG, "UPnPMediaRenderer", "GetTimedTextQueueIDsCB triggered");

		if (eventlistener != null)
			eventlistener.GetTimedTextQueueIDsCB(TextQueueIDs);
	}

	public void DeletePlayTextCB(String DeleteTextID) {
		Alog.v(TAG, "UPnPMediaRenderer", "DeletePlayTextCB triggered");

		if (eventlistener != null)
			eventlistener.DeletePlayTextCB(DeleteTextID);
	}

	public void DeleteTimedTextCB(String DeleteTextID) {
		Alog.v(TAG, "UPnPMediaRenderer", "DeleteTimedTextCB triggered");

		if (eventlistener != null)
			eventlistener.DeleteTimedTextCB(DeleteTextID);
	}

	public void VolumeUpdated(int volume) {
		if (eventlistener != null) {
			eventlistener.onVolumeChanged(volume);
		}
	}

	/**
	 * The argument order flips here: the native-facing (timeOffset, instanceID) becomes the
	 * listener's (instanceID, timeOffset).
	 */
	public void ProgressUpdated(String timeOffset, int instanceID) {
		if (eventlistener != null) {
			eventlistener.onProgressChanged(instanceID, timeOffset);
		}
	}

	/**
	 * playlistObjectsItemCount and playlistName are not passed on. The listener gets only the
	 * objects array and the start title and folder IDs.
	 */
	public void StaticPlaylistSet(UPnPAVObject[] playlistObjects,
			int playlistObjectsItemCount, String playlistName,
			String startTitleId, String startFolderId) {
		Alog.v(TAG, "UPnPMediaRenderer", "StaticPlaylistSet");
		if (eventlistener != null) {
			eventlistener.onStaticPlaylistSet(playlistObjects, startTitleId,
					startFolderId);
		}
	}

	/**
	 * As with StaticPlaylistSet, the item count and playlist name stop here. Only the objects and
	 * the media URL reach the listener.
	 */
	public void StreamingPlaylistSet(UPnPAVObject[] playlistObjects,
			int playlistObjectsItemCount, String playlistName, String mediaURL) {
		Alog.v(TAG, "UPnPMediaRenderer", "StreamingPlaylistSet");
		if (eventlistener != null) {
			eventlistener.onStreamingPlaylistSet(playlistObjects, mediaURL);
		}
	}

	public void NextCommandReceived() {
		Alog.v(TAG, "UPnPMediaRenderer", "NextCommandReceived");
		if (eventlistener != null) {
			eventlistener.onNextCommand();
		}
	}

	public void PreviousCommandReceived() {
		Alog.v(TAG, "UPnPMediaRenderer", "PreviousCommandReceived");
		if (eventlistener != null) {
			eventlistener.onPreviousCommand();
		}
	}

	/**
	 * These six interface methods do nothing in this class. Progress, volume, playlist and next or
	 * previous events reach a listener only through ProgressUpdated, VolumeUpdated and the other
	 * capitalized forwarding methods above.
	 */
	@Override
	public void onProgressChanged(int instanceID, String format) {
		
	}

	@Override
	public void onVolumeChanged(int newVolume) {
		
	}

	@Override
	public void onStaticPlaylistSet(UPnPAVObject[] playlistobjects,
			String startTitleID, String startFolderID) {
		
	}

	@Override
	public void onStreamingPlaylistSet(UPnPAVObject[] playlistobjects,
			String MediaURL) {
		
	}

	@Override
	public void onNextCommand() {
		
	}

	@Override
	public void onPreviousCommand() {
		
	}

}
