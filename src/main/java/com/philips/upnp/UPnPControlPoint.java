/*
 * Wraps a native UPnP control point. It starts and stops the native side and forwards renderer
 * transport, volume, playlist, text-queue and URL commands to matching private native methods,
 * along with content browse and search, resource transfer and device discovery calls. It also
 * relays device events to one listener. A static started flag, set by startCP and cleared by
 * stopCP, gates the renderer commands, which skip native code and return -1, null or false while
 * the flag is false. Discovery, list, browse, query and transfer calls have no such check. The
 * IUPnPControlPointEvents methods pass each event to the listener set by addUPnPEventListener.
 */
package com.philips.upnp;

import com.philips.android.log.Alog;

public class UPnPControlPoint 
	implements IUPnPControlPointEvents,IUPnPControlPointRUIPM{
	
	/**
	 * Does no setup; the native side starts only in startCP, and since started is static a new
	 * instance sees whatever state an earlier one left.
	 */
	public UPnPControlPoint(){
	}
	
	/**
	 * Calls StartCP only while started is false and stores its result. A repeat call after success
	 * returns true without restarting, and a failed start leaves the flag false so it can be
	 * retried.
	 */
	public boolean startCP(String WebDirectory){
		if(!started)
			started=StartCP(WebDirectory);
		return started;
	}
	
	public boolean isStarted(){
		return started;
	}
	
	/**
	 * Does nothing when not started. Otherwise StopCP runs before the flag is cleared, after which
	 * gated commands return their not-started values and startCP can start again.
	 */
	public void stopCP(){
		if(started){
			StopCP();
			started=false;
		}
	}
	
	/**
	 * These conversions and isLocalDMS go straight to native code with no started check.
	 */
	public String createMIMEType(String ext){
		return CreateMIMEType(ext);
	}
	
	public String mimetypeToExt(String MimeType){
		return MIMETypeToExt(MimeType);
	}
	
	public int isLocalDMS(String udn){
		return IsLocalDMS(udn);
	}
	
	/**
	 * Gated commands from here on share one rule: while not started they return -1 without calling
	 * native code, and otherwise they return the native int unchanged.
	 */
	public int play(String udn){
		if(started)
			return Play(udn);
		else
			return -1;
	}
	
	/**
	 * instanceId and speed are passed unchecked to the three-argument native Play.
	 */
	public int play(String udn, int instanceId, int speed){
		if(started)
			return Play(udn,instanceId,speed);
		else
			return -1;
	}
	
	/**
	 * String-returning commands give null rather than -1 when not started, so callers must
	 * null-check the result.
	 */
	public String playText(String udn,String mimetype,String tagline){
		if(started)
			return PlayText(udn, mimetype, tagline);
		else
			return null;
	}
	
	public String playTimedText(String udn,String mimetype,String tagline,String ptimestart,String pduration){
		if(started)
			return PlayTimedText(udn,mimetype,tagline,ptimestart,pduration);
		else
			return null;
	}
	
	public String getPlayTextQueueIDs(String udn){
		if(started)
			return GetPlayTextQueueIDs(udn);
		else
			return null;
	}
	
	public String getTimedTextQueueIDs(String udn){
		if(started)
			return GetTimedTextQueueIDs(udn);
		else
			return null;
	}
	
	/**
	 * id and q go to the native call as given; the text and timed-text delete methods differ only
	 * in which native method they reach.
	 */
	public int deletePlayText(String udn,String id, String q){
		if(started)
			return DeletePlayText(udn,id,q);
		else
			return -1;
	}
	
	public int deleteTimedText(String udn,String id, String q){
		if(started)
			return DeleteTimedText(udn,id,q);
		else
			return -1;
	}
	
	/**
	 * Transport commands come in a udn-only form and an instanceId form, and each reaches the
	 * native overload with the same argument list.
	 */
	public int stop(String udn){
		if(started)
			return Stop(udn);
		else
			return -1;
	}
	
	public int stop(String udn,int instanceId){
		if(started)
			return Stop(udn,instanceId);
		else
			return -1;
	}
	
	public int pause(String udn){
		if(started)
			return Pause(udn);
		else
			return -1;
	}
	
	public int pause(String udn,int instanceId){
		if(started)
			return Pause(udn,instanceId);
		else
			return -1;
	}
	
	public int next(String udn){
		if(started)
			return Next(udn);
		else
			return -1;
	}
	
	public int next(String udn,int instanceId){
		if(started)
			return Next(udn,instanceId);
		else
			return -1;
	}
	
	public int previous(String udn){
		if(started)
			return Previous(udn);
		else
			return -1;
	}
	
	public int previous(String udn,int instanceId){
		if(started)
			return Previous(udn,instanceId);
		else
			return -1;
	}
	
	/**
	 * Fixes the mode to REL_TIME, so seekByTime(udn, 90) calls Seek(udn, "REL_TIME", 90).
	 */
	public int seekByTime(String udn,int seconds){
		if(started)
			return Seek(udn,"REL_TIME",seconds);
		else
			return -1;
	}
	/**
	 * mode and target go to native code unchecked; getSeekMode returns the native
	 * GetValidSeekModes string, or null when not started.
	 */
	public int seek(String udn,String mode, int target){
		if(started)
			return Seek(udn,mode,target);
		else
			return -1;
	}
	
	public int seek(String udn,int instanceId,String mode, int target){
		if(started)
			return Seek(udn,instanceId,mode,target);
		else
			return -1;
	}
	
	public UPnPPlaylist getPlaylistInfo(String rendererUDN, int type) {
		UPnPPlaylist plist=null;
		if (started) {
			// Only STATIC_PLAYLIST maps to "Static", and any other type, such as an unknown int,
			// maps to "Streaming". When not started, plist stays null.
			String value = "Static";
			if (type != UPnPPlaylist.STATIC_PLAYLIST) {
				value = "Streaming";
			}
			plist = GetPlaylistInfo(rendererUDN, value);
		}
		return plist;
	}
	
	public int getRendererItemInfo(String udn, String q, String result){
		if(started)
			return GetRendererItemInfo(udn,q,result);
		else
			return -1;		
	}
	public String getSeekMode(String udn){
		if(started)
			return GetValidSeekModes(udn);
		else
			return null;
	}
	
	/**
	 * Reads the mode and value strings from settings and sends them as separate arguments.
	 * settings is read only when started, so a null settings throws only then.
	 */
	public int setTransform(String udn,UPnPTransformSetting settings){
		if(started)
			return SetTransform(udn,settings.getStringValue(UPnPTransformSetting.TRANSFORM_SETTING_MODE),settings.getStringValue(UPnPTransformSetting.TRANSFORM_SETTING_VALUE));
		else
			return -1;
	}
	
	/**
	 * Returns null when not started, and otherwise the native array as returned.
	 */
	public UPnPTransform[] getAllowedTransforms(String udn){
		if(started)
			return GetAllowedTransforms(udn);
		else
			return null;
	}
	
	public int setStaticPlaylist(String udn,UPnPAVObject[] objects,String startingObject, String startingGroup){
		// objects.length is read before the started check, so objects must be non-null even when
		// not started.
		for(int i=0;i<objects.length;i++);
		if(started)
			return SetStaticPlaylist(udn,objects,startingObject,startingGroup);
		else
			return -1;
	}
	
	/**
	 * index is passed as a String, with no parsing or bounds check here.
	 */
	public int setStreamingPlaylist(String udn,UPnPAVObject[] objects, String index){
		if(started)
			return SetStreamingPlaylist(udn,objects,index);
		else
			return -1;
	}
	
	/**
	 * v is passed with no range check in Java.
	 */
	public int setVolume(String udn,int v){
		if(started)
			return SetVolume(udn,v);
		else
			return -1;
	}
	
	public int getVolume(String udn){
		if(started)
			return GetVolume(udn);
		else
			return -1;
	}
	
	/**
	 * Returns false when not started, which can't be told apart from a native false.
	 */
	public boolean getMute(String udn){
		if(started)
			return GetMute(udn);
		else
			return false;
	}
	
	public int setMute(String udn, boolean state){
		if(started)
			return SetMute(udn,state);
		else
			return -1;
	}
	
	/**
	 * Four setUrl overloads take metadata as a String or a UPnPAVObject, with or without
	 * instanceId, and all of them are gated by started.
	 */
	public int setUrl(String udn,String url, String metaData){

		if(started)
			return SetUrl(udn,url,metaData);
		else
			return -1;
	}
	
	public int setUrl(String udn,int instanceId,String url, String metaData){
		if(started)
			return SetUrl(udn, instanceId,url,metaData);
		else
			return -1;
	}
	
	public int setUrl(String udn,int instanceId,String url, UPnPAVObject info){
		if(started)
			return SetUrl(udn,instanceId,url,info);
		else
			return -1;
	}
	
	/**
	 * The feature and renderer list calls are not gated, so they reach native code even before
	 * startCP.
	 */
	public UPnPFeature[] getFeatureList(String udn){
		return GetFeatureList(udn);
	}
	
	public UPnPDeviceInfo[] getRendererList(){
		return GetRendererList();
	}
	
	public UPnPDeviceInfo[] getRendererListWithProtocolInfo(){
		return GetRendererListWithProtocolInfo();
	}
	
	/**
	 * Unlike the list calls just above, this overload is gated by started.
	 */
	public int setUrl(String udn,UPnPAVObject info){
		if(started)
			return SetUrl(udn,info);
		else
			return -1;
	}
	
	/**
	 * From here through getTransferProgress, and for the hotel code, remote UI and extended
	 * presentation calls, each method forwards straight to native code with no started check.
	 */
	public String[] pollRenderer(String udn){

		return PollRenderer(udn);

	}
	
	public UPnPDeviceInfo[] getMediaServerList(){
		return GetMediaServerList();
	}
	
	public String getProtocolInfo(String udn){
		return GetProtocolInfo(udn);
	}
	
	public int getTransportState(String udn){
		return GetTransportState(udn);
	}
	
	public boolean searchAllDevices() {
		return SearchAllDevices();
	}

	/**
	 * Both rescan calls log their name through Alog.e with APP_TAG before delegating.
	 */
	public int prepareToRemoveAndScan()	{
		Alog.e(Alog.APP_TAG,"UPnPControlPoint", "prepareToRemoveAndScan");
		return PrepareToRemoveAndScan();
	}
	
	/**
	 * searchIntervalSecs is passed on with no range check.
	 */
	public int removeAllDevicesAndRescan(int searchIntervalSecs)	{
		Alog.e(Alog.APP_TAG,"UPnPControlPoint", "removeAllDevicesAndRescan");
		return RemoveAllDevicesAndRescan(searchIntervalSecs);
	}
	
	public int searchDevice(String udn){
		return SearchDevice(udn);
	}
	
	/**
	 * subscribe and unSubscribe return nothing, so isSubscribed is the only call here that reports
	 * subscription state.
	 */
	public boolean isSubscribed(String udn){
		return IsSubscribed(udn);
	}
	
	public void subscribe(String udn){
		Subscribe(udn);
	}
	
	public void unSubscribe(String udn){
		UnSubscribe(udn);
	}
	
	public String[] getMediaInfo(String udn){
		return GetMediaInfo(udn);
	}
	
	public UPnPAVObject getAVObject(String udn){
		return GetAVObject(udn);
	}
	
	public String[] getPositionInfo(String udn){
		return GetPositionInfo(udn);
	}
	
	/**
	 * index is passed as the native instanceId argument.
	 */
	public String[] getPositionInfo(String udn, int index){
		return GetPositionInfo(udn,index);
	}
	
	public UPnPServiceInfo[] getServicesList(){
		return GetServicesList();
	}
	
	public UPnPDeviceInfo[] getDeviceList(){
		return GetDeviceList();
	}
	
	public UPnPIcon[] getIconList(String udn){
		return GetIconList(udn);
	}
	
	public String[] getTransportInfo(String udn,int instanceId){
		return GetTransportInfo(udn,instanceId);
	}
	
	public String[] getDeviceCapabilities(String udn){
		return GetDeviceCapabilities(udn);
	}
	
	public String[] getTransportSettings(String udn,int instanceId){
		return GetTransportSettings(udn,instanceId);
	}
	/**
	 * No paging state is kept between calls. startingindex and requestedcount go to native code
	 * unchanged, so the caller moves startingindex on for each page.
	 */
	public UPnPAVObject[] browse(String udn, String obid, int flag,String filter,int startingindex, int requestedcount,String sortcriteria ){
		return Browse( udn,  obid,  flag, filter, startingindex, requestedcount, sortcriteria );
	}
	/**
	 * Takes a String startingletter where browse takes an int startingindex; the other arguments
	 * match.
	 */
	public UPnPAVObject[] browseByLetter(String udn, String obid, int flag,String filter,String startingletter, int requestedcount,String sortcriteria ){
		return BrowseByLetter(udn, obid, flag,filter,startingletter, requestedcount,sortcriteria );
	}
	/**
	 * The searchcriteria and sortcriteria strings are passed through unparsed, and
	 * getSearchCapabilities and getSortCapabilities return the native strings as they are.
	 */
	public UPnPAVObject[] search(String udn, String obid, String filter,String searchcriteria,int startingindex,int requestedcount,String sortcriteria){
		return Search(udn, obid, filter, searchcriteria, startingindex, requestedcount, sortcriteria);
	}
	public String getSearchCapabilities(String udn){
		return GetSearchCapabilities(udn);
	}
	public String getSortCapabilities(String udn){
		return GetSortCapabilities(udn);
	}
	public int getSystemUpdateID(String udn){
		return GetSystemUpdateID(udn);
	}
	public String getServiceResetToken(String udn){
		return GetServiceResetToken(udn);
	}
	public int deleteResource(String udn,String uri){
		return DeleteResource(udn,uri);
	}
	public int destroyObject(String udn,String obid){
		return DestroyObject(udn,obid);
	}
	public String x_GetDLNAUploadProfiles(String udn,String o){
		return X_GetDLNAUploadProfiles(udn,o);
	}
	public int importResource(String udn,String sourceURI,String destinationURI){
		return ImportResource(udn,sourceURI,destinationURI);
	}

	/**
	 * stopTransferResource and getTransferProgress both take a udn and an int id and hand them to
	 * native code unchanged.
	 */
	public int stopTransferResource(String udn, int id){
		return StopTransferResource(udn,id);
	}
	public String[] getTransferProgress(String udn, int id){
		return GetTransferProgress(udn,id);
	}
	
	/**
	 * Only one listener is held: adding one replaces any earlier one, and removing sets it to null
	 * so later events are dropped.
	 */
	public void addUPnPEventListener(IUPnPControlPointEvents listener){
		eventlistener=listener;
	}
	public void removeUPnPEventListener(){
		eventlistener=null;
	}
	
	public int setHotelSecretCode(String udn,String code){
		return SetHotelSecretCode(udn,code);
	}
	
	public String getRemoteUIUrl(String udn){
		return GetRemoteUIUrl(udn);
	}

	/**
	 * Protected so subclasses can read or replace it; each event method checks it for null before
	 * use.
	 */
	protected IUPnPControlPointEvents eventlistener;
	
	/**
	 * Private natives behind the public wrappers. Several share a name, so each wrapper's argument
	 * types pick the native overload.
	 */
	private native boolean StartCP(String WebDirectory);
	private native void StopCP();	 
	private native String CreateMIMEType(String ext);
	private native String MIMETypeToExt(String MimeType);
	private native int IsLocalDMS(String udn);
	/**
	 * Static, so it is shared by every instance; within this class only startCP sets it and stopCP
	 * clears it.
	 */
	protected static boolean started=false;
	private native int Play(String udn);
	private native int Play(String udn,int instanceId, int speed);
	private native String[] PollRenderer(String udn);
	private native int Stop(String udn);
	private native int Stop(String udn, int instanceId);
	private native int Pause(String udn);
	private native int Pause(String udn, int instanceId);
	private native int Next(String udn);
	private native int Next(String udn,int instanceID);
	private native int Previous(String udn);
	private native int Previous(String udn, int instanceID);
	private native UPnPPlaylist GetPlaylistInfo(String udn,String type);
	private native int Seek(String udn,String mode, int target);
	private native int Seek(String udn,int instanceId,String mode, int target);
	private native String GetValidSeekModes(String udn);
	private native int SetTransform(String udn, String mode, String setting);
	private native UPnPTransform[] GetAllowedTransforms(String udn);
	private native int SetStaticPlaylist(String udn,UPnPAVObject[] array,String startingObject, String startingGroup);
	private native int SetStreamingPlaylist(String udn,UPnPAVObject[] array,String index);
	private native int SetVolume(String udn,int volume);
	private native int GetVolume(String udn);
	private native boolean GetMute(String udn);
	private native int SetMute(String udn,boolean mute);
	private native int SetUrl(String udn, String Url,String metaData);
	private native int SetUrl(String udn,int instanceId, String Url,String metaData);
	private native int SetUrl(String udn,int instanceId, String Url,UPnPAVObject info);
	private native UPnPDeviceInfo[] GetRendererList();
	private native UPnPDeviceInfo[] GetRendererListWithProtocolInfo();
	private native UPnPFeature[] GetFeatureList(String Udn);
	private native int GetRendererItemInfo(String udn,String qs, String result);
	private native UPnPDeviceInfo[] GetMediaServerList();
	private native String GetProtocolInfo(String Udn);
	private native int GetTransportState(String Udn);
	private native boolean SearchAllDevices();
	private native int SearchDevice(String UDN);
	private native boolean IsSubscribed(String udn);
	private native void Subscribe(String udn);
	private native void UnSubscribe(String udn);
	private native String[] GetMediaInfo(String udn);
	private native String[] GetPositionInfo(String UDN);
	private native String[] GetPositionInfo(String UDN, int instanceId);
	private native UPnPAVObject GetAVObject(String UDN);
	private native int SetUrl(String udn, UPnPAVObject Object);
	private native UPnPServiceInfo[] GetServicesList();
	private native UPnPDeviceInfo[] GetDeviceList();
	private native UPnPIcon[] GetIconList(String udn);
	private native String[] GetTransportInfo(String udn, int instanceId);
	private native String[] GetDeviceCapabilities(String udn);
	private native String[] GetTransportSettings(String udn, int instanceId);
	private native UPnPAVObject[] Browse(String udn,String obid, int flag,String filter,int startingindex, int requestedcount,String sortcriteria );
	private native UPnPAVObject[] BrowseByLetter(String udn, String obid, int flag,String filter,String startingletter, int requestedcount,String sortcriteria );
	private native UPnPAVObject[] Search(String udn, String obid, String filter,String searchcriteria,int startingindex,int requestedcount,String sortcriteria);
	private native String GetSearchCapabilities(String udn);
	private native String GetSortCapabilities(String udn);
	private native int GetSystemUpdateID(String udn);
	private native String GetServiceResetToken(String udn);
	private native int DeleteResource(String udn,String uri);
	private native int DestroyObject(String udn,String obid);
	private native String X_GetDLNAUploadProfiles(String udn,String o);
	private native int ImportResource(String udn,String sourceURI,String destinationURI);
	private native int StopTransferResource(String udn, int id);
	private native String[] GetTransferProgress(String udn, int id);
	private native int PrepareToRemoveAndScan();
	private native int RemoveAllDevicesAndRescan(int searchIntervalSecs);
	private native int SetHotelSecretCode(String Udn,String code);
	private native String GetRemoteUIUrl(String udn);
	private native String PlayText(String udn, String mimetype, String tagline);
	private native String PlayTimedText(String udn, String mimetype, String tagline,String ptimestart,String pduration);
	private native String GetPlayTextQueueIDs(String udn);
	private native String GetTimedTextQueueIDs(String udn);
	private native int DeletePlayText(String udn, String id, String q );
	private native int DeleteTimedText(String udn, String id, String q );
	
	/**
	 * Each event method forwards to eventlistener only when it is set; with no listener the event
	 * is dropped.
	 */
	public void deviceArriving(UPnPDeviceInfo arrivingDevice) {
		if(eventlistener!=null){
			eventlistener.deviceArriving(arrivingDevice);
		}
	}

	public void deviceLeaving(UPnPDeviceInfo leavingDevice) {
		if(eventlistener!=null){
			eventlistener.deviceLeaving(leavingDevice);
		}
		
	}

	public void avtDeviceUpdate(UPnPEventInfo updatedDevices) {
		if(eventlistener!=null){
			eventlistener.avtDeviceUpdate(updatedDevices);
		}
		
	}

	public void cdsDeviceUpdate(UPnPEventInfo updatedDevices) {
		if(eventlistener!=null){
			eventlistener.cdsDeviceUpdate(updatedDevices);
		}
		
	}
	
	/**
	 * Server and renderer arrivals and departures have callbacks of their own, separate from
	 * deviceArriving and deviceLeaving.
	 */
	public void mediaServerDeviceArriving(UPnPDeviceInfo arrivingDevice){
		if(eventlistener!=null){
			eventlistener.mediaServerDeviceArriving(arrivingDevice);
		}
	}
	public void mediaServerDeviceLeaving(UPnPDeviceInfo leavingDevice){
		if(eventlistener!=null){
			eventlistener.mediaServerDeviceLeaving(leavingDevice);
		}
	}
	
	public void mediaRendererDeviceArriving(UPnPDeviceInfo arrivingDevice){
		if(eventlistener!=null){
			eventlistener.mediaRendererDeviceArriving(arrivingDevice);
		}
	}
	public void mediaRendererDeviceLeaving(UPnPDeviceInfo leavingDevice){
		if(eventlistener!=null){
			eventlistener.mediaRendererDeviceLeaving(leavingDevice);
		}
	}

	private native boolean SupportsExtendedPresentationURL(String udn);
	private native String GetExtendedPresentationURL(String udn,String ScreenType);

	/**
	 * ScreenType is passed through unchecked, so strings other than the interface's Small, Medium
	 * and Large constants reach native code as given.
	 */
	@Override
	public String getExtendedPresentationURL(String Udn, String ScreenType) {
		return GetExtendedPresentationURL(Udn, ScreenType);
	}

	/**
	 * Returns the native answer directly; like the URL lookup, it has no started check.
	 */
	@Override
	public boolean supportsExtendedPresentationURL(String Udn) {
		return SupportsExtendedPresentationURL(Udn);
	}
}
