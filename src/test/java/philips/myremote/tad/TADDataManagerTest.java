/*
 * Checks how TADDataManager works out the current channel's place in its list from that channel's
 * playable URL. Each case gives a fresh manager a current ChannelItem carrying the URL, then calls
 * the private getCurrentChannelIndex through reflection.
 */
package philips.myremote.tad;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import philips.myremote.services.MRADevice;
import philips.myremote.tad.ChannelItem.ItemType;

/** The current channel's place in its list, as the TV's stream URL gives it ("_Index<n>_"). */
@RunWith(RobolectricTestRunner.class)
public class TADDataManagerTest {

    private static int index(String playableUrl) {
        TADDataManager manager = new TADDataManager(new MRADevice("uuid:tv"));
        manager.getCurrentChannel().m_item = new ChannelItem(ItemType.WATCH_TV, "1001", "8468", "1001", "1", 1, "One",
                playableUrl, false);
        // The method is private, so it is reached through Robolectric's ReflectionHelpers.
        return ReflectionHelpers.callInstanceMethod(manager, "getCurrentChannelIndex");
    }

    @Test
    public void theIndexIsTheNumberOfTheLastIndexToken() {
        assertEquals(12, index("/tad/WatchTV_Index12_1001.ts"));
        assertEquals(3, index("/tad/WatchSatellite_Index3.ts"));
        // Both Index2 and Index7 are in this URL. The last token wins, giving 7.
        assertEquals(7, index("/tad/Index2_WatchTV_Index7_1001.ts"));
        // A URL with no Index token gives -1, and so does a null URL.
        assertEquals(-1, index("/tad/WatchTV_1001.ts"));
        assertEquals(-1, index(null));
    }
}
