package philips.myremote.tad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import philips.myremote.StandIns;
import philips.myremote.services.MRADevice;
import standin.epg.StandInEpgServer;

/**
 * The rule of the now-and-next download (GetNowNext): per channel asked, the programme on now and
 * the next one, with their times read as UTC.
 */
@RunWith(RobolectricTestRunner.class)
public class NowNextDownloaderTest {

    @Rule
    public final StandIns standIns = new StandIns();

    /**
     * Written only by the completion callback. A failed download leaves it as it was, which is why
     * the test sets it back to null before its second download.
     */
    private ArrayList<NowNextInfo> m_result;
    private boolean m_failed;

    /**
     * The device's first two ids, "js-0001" and "EPG-1", are the same pair the test registers its
     * guide under with addTv.
     */
    private void download(String channelIds) {
        MRADevice tv = new MRADevice("js-0001", "EPG-1", "true", "AC0", new ArrayList<String>(Arrays.asList("AC0")));
        // run() is called directly rather than on another thread, so the test can read m_result
        // and m_failed as soon as download returns.
        new NowNextDownloader(ChannelItem.ItemType.WATCH_TV, 0, 2, 2, channelIds, tv,
                new NowNextDownloader.NowNextDownloaderCallback() {
                    public void onNowNextDownloadCompleted(NowNextDownloader downloader, ChannelItem.ItemType itemType,
                            int start, int end, ArrayList<NowNextInfo> chItem) {
                        m_result = chItem;
                    }

                    public void onNowNextDownloadFailedOrCancelled(NowNextDownloader downloader) {
                        m_failed = true;
                    }
                }).run();
    }

    @Test
    public void eachChannelGetsItsProgrammeOnNowAndTheNextInUtc() throws Exception {
        StandInEpgServer epg = standIns.epg();
        StandInEpgServer.Tv guide = epg.addTv("js-0001", "EPG-1");
        // Truncated to whole seconds so that Dates built from it can equal the times read back
        // from the guide.
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        StandInEpgServer.Channel one = guide.addChannel("c1", "C1", "One");
        // For c1, Earlier ended an hour ago and Late starts only after Film. Neither is the now or
        // the next programme. News (now−600 s to now+1200 s) is on now, and Film, starting as News
        // ends, is next.
        one.addProgramme("Earlier", now.minusSeconds(7200), now.minusSeconds(3600), false);
        one.addProgramme("News", now.minusSeconds(600), now.plusSeconds(1200), false);
        one.addProgramme("Film", now.plusSeconds(1200), now.plusSeconds(7200), true);
        one.addProgramme("Late", now.plusSeconds(7200), now.plusSeconds(9000), false);
        // c2's only programme is Quiz, so it has a programme on now but none next. c3 gets no
        // programmes at all.
        guide.addChannel("c2", "C2", "Two").addProgramme("Quiz", now.minusSeconds(60), now.plusSeconds(60), false);
        guide.addChannel("c3", "C3", "Three");

        download("c1,c2,c3");
        // Three channels were asked for but only two records come back: c3, with nothing on,
        // yields none.
        assertEquals(2, m_result.size());
        NowNextInfo first = m_result.get(0);
        assertEquals("c1", first.m_channelId);
        assertEquals(ChannelItem.ItemType.WATCH_TV, first.m_channelListType);
        assertEquals("News", first.m_nowProgramTitle);
        assertEquals(Date.from(now.minusSeconds(600)), first.m_nowStartTime);
        assertEquals(Date.from(now.plusSeconds(1200)), first.m_nowEndTime);
        assertEquals("false", first.m_nowIsMovie);
        assertEquals("Film", first.m_nextprogramTitle);
        // Film runs from now+1200 s to now+7200 s, so the next end is now+7200 s.
        assertEquals(Date.from(now.plusSeconds(7200)), first.m_nextEndTime);
        assertEquals("true", first.m_nextIsMovie);
        NowNextInfo second = m_result.get(1);
        assertEquals("Quiz", second.m_nowProgramTitle);
        // Quiz has no programme after it, so the next start stays null.
        assertNull(second.m_nextStartTime);

        // Nothing on for any channel asked: the download fails.
        m_result = null;
        // Only the empty channel c3 is asked for this time.
        download("c3");
        assertNull(m_result);
        assertTrue(m_failed);
    }
}
