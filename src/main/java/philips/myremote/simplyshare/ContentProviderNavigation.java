/*
 * Keeps one browsed folder's state: a thumbnail bitmap, the item count, and the folder's items
 * split into pages stored by page number in a SparseArray. A flat item index is mapped to a page
 * with getPageforIndex, and to a slot in that page with the remainder by
 * ContentProviderService.mNrItemsToBrowseAtOnce. For example, with a page size of 50, index 120 is
 * page 2, slot 20.
 */
package philips.myremote.simplyshare;

import android.graphics.Bitmap;
import android.util.SparseArray;

import com.philips.upnp.UPnPAVObject;

import philips.myremote.services.ContentProviderService;

public class ContentProviderNavigation {
    // "heavier" data vars

    /**
     * thumbnail used when queueing the folder
     */
    private Bitmap bitmap;

    // "lighter" data vars

    /**
     * size of this list, 0 if it has not been yet populated
     */
    private int listSize;

    /**
     * Pages containing large amounts of data of a directory
     */
    private final SparseArray<UPnPAVObject[]> sParseStorage = new SparseArray<UPnPAVObject[]>();

    public Bitmap getBitmap()
    {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }

    public int getListSize()
    {
        return listSize;
    }

    public void setListSize(int listSize)
    {
        this.listSize = listSize;
    }

    public SparseArray<UPnPAVObject[]> getsParseStorage()
    {
        return sParseStorage;
    }

    public void setsParseStorage(UPnPAVObject[] UPnPValue, int pos)
    {
        sParseStorage.put(pos, UPnPValue);
    }

    public UPnPAVObject[] getsParseStorage(int pos)
    {
        return sParseStorage.get(pos);
    }

    /**
     * Returns null when the page has not been stored yet or the slot is past the end of a short
     * page.
     */
    public UPnPAVObject getCurrentUpObject(int pos)
    {
        UPnPAVObject[] list = getsParseStorage(getPageforIndex(pos));
        if (list != null && (pos % ContentProviderService.mNrItemsToBrowseAtOnce) < list.length)
        {
            int temp = pos % ContentProviderService.mNrItemsToBrowseAtOnce;

            // A negative pos gives a negative remainder in Java, so this check rejects it instead
            // of indexing the array.
            if (temp >= 0 && temp < list.length)
            {
                return list[pos % ContentProviderService.mNrItemsToBrowseAtOnce];
            }
        }

        return null;
    }

    public int getPageforIndex(int pos)
    {
        return (pos / ContentProviderService.mNrItemsToBrowseAtOnce);
    }
}
