package philips.myremote.simplyshare;

import com.philips.upnp.UPnPEventInfo;

/**
 * Callbacks for content directory change events. A system update drops every cache, while a
 * container update drops only the affected subtree.
 */
public interface InvalidateCache {

    /**
     * SystemUpdateID has changed must invalidate all caches
     * 
     * @param upnpEvent description about the varriable that has changed its value
     * Has to invalidate all the caches no matter what folder
     */
    public void cdsSystemUpdate(UPnPEventInfo upnpEvent);
    
    /**
     * @param upnpEvent description about the varriable that has changed its value
     * Must invalidate the cache from the parent of contianerId folder and all the
     * folders below it (level n+1);
     */
    public void cdsContainerUpdate(UPnPEventInfo upnpEvent);
}
