/*
 * Browses the sample media server through the app's content provider to check paging, the shared
 * navigation cache and invalidation. The calls follow the app's order. browseToRoot or browseDown
 * sets the current container. loadDataToCache fills its page. getPageItem then reads only what has
 * been loaded and returns null past it.
 */
package philips.myremote.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import philips.myremote.AppRun;
import philips.myremote.StandIns;
import philips.myremote.simplyshare.NavigationCache;
import philips.myremote.simplyshare.Share;

@RunWith(RobolectricTestRunner.class)
public class ContentProviderServiceTest {

    @Rule
    public final StandIns standIns = new StandIns();

    private static String title(ContentProviderService content, int position) {
        // Column 0 of an item holds its title.
        return content.getPageItem(position).getStringValue(0);
    }

    @Test
    public void foldersArePagedInFiftiesAndKeptInTheNavigationCache() throws Exception {
        standIns.dlna(standIns.tv());
        standIns.mediaServer(standIns.sampleMedia());
        AppRun.phone();
        Share.launch();
        // Polls for up to 15 seconds until the media server named "My PC" has been discovered.
        Share.await("My PC", new Callable<Boolean>() {
            public Boolean call() {
                return Share.server("My PC") != null;
            }
        }, 15000);
        ContentProviderService content = (ContentProviderService) Share.server("My PC").getService(ServiceCapability.CONTENT_PROVIDER);
        String udn = content.getUdn();

        // A fresh browse returns 0; a level served from the cache returns 1, as shown further
        // down.
        assertEquals(0, content.browseToRoot());
        content.loadDataToCache(0, null);
        assertEquals(4, content.getNumberOfItemInList());
        assertEquals("Many", title(content, 0));

        // A folder's first page; the rest comes page by page as it is needed.
        assertEquals(0, content.browseDown("0/Many", "Many", false));
        // The current id is the server's UDN followed by the object id, as the next assertion
        // shows with udn + "0/Many".
        content.loadDataToCache(1, content.getCurrentID());
        assertEquals(udn + "0/Many", content.getCurrentID());
        assertEquals(1, content.getCurrentLevel());
        // The count is the folder's total of 55 while only the first 50 are loaded, so index 50
        // reads as null.
        assertEquals(55, content.getNumberOfItemInList());
        assertEquals("Track 50", title(content, 49));
        assertNull(content.getPageItem(50));
        // Asks for ten items from offset 45; the overlap with the loaded 50 still brings in items
        // 51 to 55, and index 55 stays null because the folder ends at index 54.
        assertTrue(content.browseForMoreItems("0/Many", 45, 10));
        assertEquals("Track 55", title(content, 54));
        assertNull(content.getPageItem(55));

        // Going up and down again comes from the cache (browseUp says so with 1).
        assertEquals(1, content.browseUp());
        assertEquals(0, content.getCurrentLevel());
        assertEquals("Many", title(content, 0));
        assertEquals(0, content.browseDown("0/Many", "Many", false));
        assertEquals("Track 55", title(content, 54));

        // A changed container on the way leaves the cache with the levels below it, and is
        // browsed again; one off the way changes nothing.
        assertFalse(content.invalidateContainer(udn + "0/Music"));
        assertNotNull(NavigationCache.getInstance().get(udn + "0/Many"));
        // "0" is the root, on the path to "0/Many", so both levels leave the cache.
        assertTrue(content.invalidateContainer(udn + "0"));
        assertNull(NavigationCache.getInstance().get(udn + "0"));
        assertNull(NavigationCache.getInstance().get(udn + "0/Many"));
        // After invalidation, browseUp reports a fresh browse (0) and the root has to be loaded
        // again.
        assertEquals(0, content.browseUp());
        content.loadDataToCache(2, null);
        assertEquals(4, content.getNumberOfItemInList());
    }
}
