/*
 * Tracks where browsing stands on one UPnP content server, identified by its UDN, and fetches
 * container listings page by page through ControlPointManager. Each visited container is recorded
 * by depth in a list of cache keys (the UDN followed by the object ID), with a parallel title
 * list, and currentLevel selects the active entry. browseToRoot, browseDown and browseUp can leave
 * a freshly fetched first page in browseResultList. loadDataToCache then wraps that page in a
 * ContentProviderNavigation and stores it in NavigationCache, and readers such as
 * getNumberOfItemInList and getPageItem see the current container only once it is cached.
 * browseForMoreItems adds later pages to an already cached container, and the invalidate methods
 * drop cache entries so those containers are fetched again.
 */
package philips.myremote.services;

import com.philips.upnp.UPnPAVObject;

import java.util.ArrayList;

import philips.myremote.simplyshare.ContentProviderNavigation;
import philips.myremote.simplyshare.ControlPointManager;
import philips.myremote.simplyshare.NavigationCache;
import philips.myremote.utils.MessagePumpEngine;
import philips.myremote.utils.TLog;

public class ContentProviderService extends DeviceService {
	/**
	 * DIDL-Lite properties requested with every browse: IDs, title, resource and protocol info,
	 * child count, resolution, duration, album art and track metadata.
	 */
	public static final String CPCP_NAV_BROWSE_FILTER = "@id,@parentID,dc:title,res,res@protocolInfo,container@childCount,res@resolution,res@duration,upnp:albumArtURI,upnp:artist,upnp:album,upnp:originalTrackNumber";
	
	/**
	 * Page size for every browse request; it is static, so changing it affects all instances. Page
	 * p starts at item p times this value, e.g. page 2 starts at item 100.
	 */
	public static int mNrItemsToBrowseAtOnce = 50;

	public static final String CPCP_BROWSE_INDEX = "@id";
	public static final int CPCP_BROWSE_CHILDREN = 1;
	/**
	 * Cache key of the container that browseUp moved to; set only there.
	 */
	public String clickedItemIndex;
	/**
	 * Depth index into both path lists, where 0 is the server root.
	 */
	private int currentLevel;

	/**
	 * Final and set false in the constructor, so every !mIsBrowsing guard passes.
	 */
	private final boolean mIsBrowsing;
	private boolean m_isBrowsable = true;
	private String mUDN = null;
	/**
	 * Keys of the containers on the current path, indexed by depth; each key is mUDN plus the
	 * object ID and doubles as the NavigationCache key. Entries deeper than currentLevel can
	 * remain after moving up.
	 */
	private ArrayList<String> mObjectIDPathList = null;
	private ArrayList<String> m_currentTitleList = null;
	/**
	 * Most recent first page fetched by a browse call, held until loadDataToCache moves it into
	 * the cache; null once consumed or when nothing was fetched.
	 */
	private UPnPAVObject[] browseResultList = null;
	private ArrayList<UPnPAVObject> mUPnPAVOBject_List = null;

	public ContentProviderService(String udn) {
		setCapability(ServiceCapability.CONTENT_PROVIDER);
		mUDN = udn;
		mIsBrowsing = false;
		mObjectIDPathList = new ArrayList<String>();
		m_currentTitleList = new ArrayList<String>();
	}
	
	public String getCurrentID(){
		return (mObjectIDPathList != null && mObjectIDPathList.size() > currentLevel)? mObjectIDPathList.get(currentLevel):null;
	}
	
	public String getParentTitle(){
		// Needs currentLevel of at least 2, so at level 1 this returns null rather than the root's
		// title slot.
		return (m_currentTitleList != null && m_currentTitleList.size() > currentLevel-1 && currentLevel-1>0)? m_currentTitleList.get(currentLevel-1):null;
	}
	
	
	public String getCurrentTitle(){
		// Level 0 is excluded because the root's title slot holds null.
		return (m_currentTitleList != null && m_currentTitleList.size() > currentLevel && currentLevel>0)? m_currentTitleList.get(currentLevel):null;
	}


	@Override
	public void freeViews() {

	}

	@Override
	public void setViewManager(int resourceID) {

	}

	@Override
	public void closeLibraryList() {

	}

	public void setBrowsable( boolean isBrowsable) {
		 m_isBrowsable = isBrowsable;
	}
	
	public boolean isBrowsable() {
		 return m_isBrowsable;
	}
	@Override
	public int browseUp() { // find out what the next node to show
		if(!mIsBrowsing){
			if (currentLevel > 0 && mObjectIDPathList.size() > currentLevel-1 ) {
				if(NavigationCache.getInstance().get(mObjectIDPathList.get(currentLevel-1))== null){
					try {
						// Strips the UDN out of the stored key to recover the server's object ID,
						// e.g. the key made of the UDN plus 12 becomes 12.
						String ObjectID = mObjectIDPathList.get(currentLevel - 1).replace(mUDN.subSequence(0,  mUDN.length()), "");
						TLog.d("CP", "DLNA: browseing UP id = " + ObjectID);
						browseResultList = ControlPointManager.getInstance().browse(mUDN, ObjectID, CPCP_BROWSE_CHILDREN, CPCP_NAV_BROWSE_FILTER, 0,
								mNrItemsToBrowseAtOnce, "");
						clickedItemIndex = mObjectIDPathList.get(currentLevel - 1);
						currentLevel--;
						return 0;
			        } catch (NullPointerException npe) {
			           TLog.e("CP", "DLNA: NullPointerException = " + npe.getMessage());
			        } catch (Exception ex){
			        	TLog.e("CP", "DLNA: Exception = " + ex.getMessage());
			        }
				} else{
					// parent level is already in the cache
					clickedItemIndex = mObjectIDPathList.get(currentLevel - 1);
					currentLevel--;
					return 1;
				}
			}
		}
		return -1;
	}

	
	public int browseToRoot() {
		int res = -1;
		TLog.d("CP","DLNA: browse to root");
		// mUDN + 0 is string concatenation, giving the root's cache key: the UDN followed by the
		// character 0.
		if(NavigationCache.getInstance().get(mUDN + 0) == null){
			currentLevel = 0;
			if (!mIsBrowsing) {
				browseResultList = ControlPointManager.getInstance().browse(mUDN, "", CPCP_BROWSE_CHILDREN, CPCP_NAV_BROWSE_FILTER, 0,
						mNrItemsToBrowseAtOnce, "");
				// A non-null result must have at least one element. A nonzero browse error code on
				// the first object clears the path and asks the app to check whether the device
				// should be removed.
				if (browseResultList != null && browseResultList[0].getIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_BROWSE_ERROR) != 0) {
					TLog.d("CP", "DLNA: browse error = " + browseResultList[0].getIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_BROWSE_ERROR));
					browseResultList = null;
					mObjectIDPathList.clear();
					m_currentTitleList.clear();
					MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.CHECK_AND_REMOVE_DEVICE, mUDN);
					return res;
				} else if (browseResultList != null) {
					res = 0;
					mObjectIDPathList.clear();
					mObjectIDPathList.add(mUDN + 0);
					m_currentTitleList.add(null);
					currentLevel = 0;
				}
			}
		}else{
			// For a cached root only the level is reset; both path lists are kept.
			currentLevel = 0;	
			res = 0;
		}
		
		return res;
	}
	public int getNumberOfItemInList(){
		// Total match count of the current container, or 0 until that container is cached.
		return (mObjectIDPathList != null && mObjectIDPathList.size() > currentLevel && mObjectIDPathList.get(currentLevel)!=null&& NavigationCache.getInstance().get(mObjectIDPathList.get(currentLevel)) != null)? NavigationCache.getInstance().get(mObjectIDPathList.get(currentLevel)).getListSize():0;
	}

	
	public UPnPAVObject getPageItem(int position){
		// position is passed to the cached navigation object; the result is null until the current
		// container is cached.
		return (mObjectIDPathList != null && mObjectIDPathList.size() > currentLevel && mObjectIDPathList.get(currentLevel)!=null&& NavigationCache.getInstance().get(mObjectIDPathList.get(currentLevel)) != null)? NavigationCache.getInstance().get(mObjectIDPathList.get(currentLevel)).getCurrentUpObject(position):null;
	}
	/**
	 * Fetches the pages covering items startIndex to startIndex+noOfItemRequired-1 of a cached
	 * container and stores any page not yet stored. Returns false if the container is not cached,
	 * nothing was stored, or a fetch fails. objectId is the raw server ID, and the cache key is
	 * mUDN plus it.
	 */
	public Boolean browseForMoreItems(String objectId, int startIndex, int noOfItemRequired){
		Boolean res = false;
		UPnPAVObject[] currentBrowseResultList = null;
		if(NavigationCache.getInstance().get(mUDN+objectId) != null){
			TLog.d("CP","DLNA: browseForMoreItems");
			int startPageRequired =NavigationCache.getInstance().get(mUDN+objectId).getPageforIndex(startIndex);
			int stopPageRequired =NavigationCache.getInstance().get(mUDN+objectId).getPageforIndex(startIndex+noOfItemRequired-1);
			// A range spanning several pages is fetched page by page; with the default page size,
			// pages 0 and 1 are requested from items 0 and 50.
			if(startPageRequired != stopPageRequired){
				for(int index = startPageRequired; index<= stopPageRequired; index++){
					TLog.d("CP","DLNA: browseForMoreItems from = " + ( index * mNrItemsToBrowseAtOnce));
					currentBrowseResultList = ControlPointManager.getInstance().browse(mUDN, objectId, CPCP_BROWSE_CHILDREN, CPCP_NAV_BROWSE_FILTER, index * mNrItemsToBrowseAtOnce,
																						 mNrItemsToBrowseAtOnce, "");
					// A single result without an ID stops the loop and reports false, even if
					// earlier pages were already stored.
					if(currentBrowseResultList!=null && currentBrowseResultList.length == 1 && currentBrowseResultList[0].getStringValue(UPnPAVObject.UPnP_AV_OBJECT_ID)== null){
						res = false;
						return res;
					} else if(currentBrowseResultList!=null ){
						res = true;
						if(NavigationCache.getInstance().get(mUDN+objectId).getsParseStorage(index) == null){
							NavigationCache.getInstance().get(mUDN+objectId).setsParseStorage(currentBrowseResultList, index);
						}
					}						
				}
			} else {
				TLog.d("CP","DLNA: browseForMoreItems from " + ( startPageRequired * mNrItemsToBrowseAtOnce));
				if(!mIsBrowsing) {
					
					// The single-page case writes to browseResultList, so a later loadDataToCache
					// call may take this page as a new first page.
					browseResultList = ControlPointManager.getInstance().browse(mUDN, objectId, CPCP_BROWSE_CHILDREN, CPCP_NAV_BROWSE_FILTER, startPageRequired * mNrItemsToBrowseAtOnce,
							 mNrItemsToBrowseAtOnce, "");
					if (browseResultList != null && browseResultList[0].getIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_BROWSE_ERROR) != 0) {
						TLog.d("CP", "DLNA: browse error = " + browseResultList[0].getIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_BROWSE_ERROR));
						
						MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.CHECK_AND_REMOVE_DEVICE, mUDN);
						return res;
					} else if (browseResultList != null) {
						res = true;
						// A page that is already stored is never overwritten.
						if(NavigationCache.getInstance().get(mUDN+objectId).getsParseStorage(startPageRequired) == null){
							NavigationCache.getInstance().get(mUDN+objectId).setsParseStorage(browseResultList, startPageRequired);
						}
					}	
				}
			}
		} 
		TLog.d("CP","DLNA: browseForMoreItems noting in cache");
		return res;
	}
	@Override
	public int browseDown(String objectId, String titlrRef, Boolean directChildren) {
		// Cleared first, so a cached container leaves nothing for loadDataToCache to store.
		browseResultList = null;
		if(!mIsBrowsing){
			if ( NavigationCache.getInstance().get(mUDN+objectId) == null ){
				String localserver = ControlPointManager.getInstance().getLocalServerUDN();
				browseResultList = ControlPointManager.getInstance().browse(mUDN, objectId, CPCP_BROWSE_CHILDREN, CPCP_NAV_BROWSE_FILTER, 0,
						mNrItemsToBrowseAtOnce, "");
				if ( ( browseResultList == null ) && (mUDN.equals(localserver)) && ControlPointManager.getInstance().getScanningStatus()){
					TLog.d("CP", "DLNA: sccaning going on");
					return 10000;
				}
				if (browseResultList != null && browseResultList[0].getIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_BROWSE_ERROR) != 0) {
					TLog.d("CP", "DLNA: browse error = " + browseResultList[0].getIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_BROWSE_ERROR));
					browseResultList = null;
					MessagePumpEngine.sendAppMessage(MessagePumpEngine.MessageID.CHECK_AND_REMOVE_DEVICE, mUDN);
					return -1;
				} else if (browseResultList == null) {
					if( directChildren){
						TLog.d("CP", "DLNA: browse down, was null");
						return -1;
					} else {
						// An empty folder gets a one-item placeholder list with total matches 1,
						// so the level still advances and the cached list shows one entry.
						UPnPAVObject obj = new UPnPAVObject();
						obj.setStringValue(UPnPAVObject.UPnP_AV_OBJECT_TITLE, "No items in folder");
						obj.setIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_TYPE, 1);
						obj.setStringValue(UPnPAVObject.UPnP_AV_OBJECT_ID, "No content");
						obj.setIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_TOTAL_MATCHES, 1);
						browseResultList = new UPnPAVObject[1];
						browseResultList[0] = obj;
					}
				}
			}
			if(!directChildren){
				currentLevel++;
				//Store the current ObjectID List
				if(mObjectIDPathList.size() > currentLevel){
					mObjectIDPathList.set(currentLevel, mUDN+objectId);
				}else{
					mObjectIDPathList.add(currentLevel, mUDN+objectId);
				}
				//Store the current Title List
				if(m_currentTitleList.size() > currentLevel){
					m_currentTitleList.set(currentLevel, titlrRef);
				} else{
					m_currentTitleList.add(currentLevel, titlrRef);
				}
			}
		}
		return 0;
	}
	
	
	/**
	 * Wraps browseResultList as page 0 of a new ContentProviderNavigation whose size is the
	 * server's total match count. It is stored under the root key for blockToCreate 0, under
	 * objectID as given for 1, or under the current path key for 2, and an existing entry is never
	 * replaced. For any other value the condition holds but nothing is stored, though
	 * browseResultList is still cleared.
	 */
	public void loadDataToCache(int blockToCreate, String objectID){
		if(browseResultList!=null){
			if((blockToCreate == 0 && NavigationCache.getInstance().get(mUDN+0) == null) || (blockToCreate == 1 && NavigationCache.getInstance().get(objectID) == null) || (blockToCreate != 0 && blockToCreate != 1 && (blockToCreate != 2 || (mObjectIDPathList.size() > currentLevel && NavigationCache.getInstance().get(mObjectIDPathList.get(currentLevel)) == null)))){
				ContentProviderNavigation CPNavInstance = new ContentProviderNavigation();
				CPNavInstance.setsParseStorage(browseResultList, 0);	
				CPNavInstance.setListSize(browseResultList[0].getIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_TOTAL_MATCHES));
				if(blockToCreate == 1)
					NavigationCache.getInstance().put(objectID, CPNavInstance);	
				else if(blockToCreate == 0)
					NavigationCache.getInstance().put(mUDN+0, CPNavInstance);	
				else if(blockToCreate == 2)
					NavigationCache.getInstance().put(mObjectIDPathList.get(currentLevel), CPNavInstance);					
				// Clearing marks the page as consumed, so a repeated call stores nothing.
				browseResultList = null;
			}
		}
	}

	
	public int getCurrentLevel(){
		return currentLevel;
	}
	public void refreshList() {

	}
	public void clearIDList(){
		// Resets to an empty path; cached entries stay in NavigationCache.
		mObjectIDPathList.clear();
		m_currentTitleList.clear();
		currentLevel = 0;
	}
	
	public String getClickedItemIndex() {
		return clickedItemIndex;
	}

	public int nowPlayingTrackIndex(UPnPAVObject entry1) {
		// Requires setContentList to have been called with a non-null list; returns -1 when the
		// entry is absent.
		return mUPnPAVOBject_List.indexOf(entry1);
	}

	public String getUdn() {
		return mUDN;
	}
	
	 public int getObjectType(){
		 // Uses the pending page's first object first, then the first cached object of the current
		 // container, and otherwise returns -1.
		 return (browseResultList != null)?browseResultList[0].getIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_TYPE):((mObjectIDPathList != null && mObjectIDPathList.size() > currentLevel)?((NavigationCache.getInstance().get(mObjectIDPathList.get(currentLevel)) != null)?NavigationCache.getInstance().get(mObjectIDPathList.get(currentLevel)).getCurrentUpObject(0).getIntegerValue(UPnPAVObject.UPnP_AV_OBJECT_TYPE):-1):-1);
	 }

	public ArrayList<UPnPAVObject> getContentList() {
		return mUPnPAVOBject_List;
	}

	public void setContentList(ArrayList<UPnPAVObject> itemList) {
		mUPnPAVOBject_List = itemList;
	}
	
	public boolean invalidateContainer(String containerID) {
		// containerID must be a full cache key. Removes it and every deeper path entry, e.g. for
		// path [root, A, B] and A, both A and B are dropped. The path itself is kept, so those
		// levels are fetched again.
		if ( mObjectIDPathList != null &&  mObjectIDPathList.contains(containerID)) {
			int index = mObjectIDPathList.indexOf(containerID);
			if (index != -1) {
				TLog.d("CP", "DLNA: invalidateContainer index = " + index);
				int size = mObjectIDPathList.size();
				for (int containerIndex = index; containerIndex < size; containerIndex++) {
					NavigationCache.getInstance().remove(mObjectIDPathList.get(containerIndex));
				}
				return true;
			}
		}

		return false;
	}

	public boolean invalidateLocalServerCache() {
		// Drops every path entry from the cache, whichever server this is, and returns true
		// whenever the path list exists.
		if (mObjectIDPathList != null) {
			for (int containerIndex = 0; containerIndex < mObjectIDPathList.size(); containerIndex++) {
				NavigationCache.getInstance().remove(mObjectIDPathList.get(containerIndex));
			}
			return true;
		}
		return false;
	}
	
}
