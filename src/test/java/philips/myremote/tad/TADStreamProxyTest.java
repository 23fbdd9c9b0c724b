package philips.myremote.tad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import philips.myremote.StandIns;
import standin.dlna.ChannelServer;
import standin.tv.TvChannels;

/**
 * The proxy between the TV and the media player: what it asks the TV, and how it answers the
 * player's Range and User-Agent.
 */
@RunWith(RobolectricTestRunner.class)
public class TADStreamProxyTest {

    @Rule
    public final StandIns standIns = new StandIns();

    private TvChannels channels;
    private TADStreamProxy proxy;

    @Before
    public void streamChannelTwo() throws Exception {
        channels = standIns.tadTv();
        proxy = new TADStreamProxy();
        proxy.start();
        // Index 1 is the list's second channel, number 1002, named Two.
        proxy.setDataSource(channels.list(ChannelServer.WATCH_TV).get(1).streamUrl);
        // This value reaches the TV multiplied by 1024: 2048 × 1024 = 2097152 in the User-Agent.
        proxy.setVideoBitRate(2048);
        proxy.startStreaming();
    }

    @After
    public void stop() {
        proxy.stop();
    }

    /** The proxy's answer to a request of the player: its header, then the first bytes of the body. */
    private String ask(String path, String... headers) throws IOException {
        int port = Integer.parseInt(proxy.getLocalSource().replaceFirst("^http://127.0.0.1:(\\d+)/.*$", "$1"));
        try (Socket player = new Socket("127.0.0.1", port)) {
            // A proxy that never answers makes the read fail after 15 s instead of hanging the
            // test.
            player.setSoTimeout(15000);
            StringBuilder request = new StringBuilder("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n");
            for (String header : headers)
                request.append(header).append("\r\n");
            // ISO-8859-1 turns each character into exactly one byte, so the request goes out as
            // written.
            player.getOutputStream().write(request.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            InputStream in = player.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                answer.write(b);
                String text = answer.toString(StandardCharsets.ISO_8859_1);
                // The header ends at the first blank line. The body is read only after that.
                if (text.endsWith("\r\n\r\n")) {
                    // One 188-byte TS packet is read. Its text is taken only when it is whole and
                    // starts with the sync byte 0x47. The payload after the 4-byte packet header
                    // is 184 bytes, with its 0xFF filler removed.
                    byte[] packet = in.readNBytes(188);
                    return text + (packet.length == 188 && packet[0] == 0x47
                            ? new String(packet, 4, 184, StandardCharsets.ISO_8859_1).replaceAll("\u00ff", "") : "");
                }
            }
            // The stream closed before a header ended: whatever arrived is returned, or "" if
            // nothing did.
            return answer.toString(StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    public void theTvIsAskedForTheChannelWithTheBitRateInTheUserAgent() throws Exception {
        // Two is the channel set up before each test, so the packet's text names 1002 Two.
        assertTrue(ask("/0/tadstream.ts").endsWith("StandInTv channel 1002 Two"));
        List<TvChannels.StreamRequest> requests = channels.getStreamRequests();
        assertEquals("/tad/WatchTV_Index2_1002.ts", requests.get(0).path);
        // 2048 × 1024 = 2097152 is the value that must appear in the User-Agent sent to the TV.
        assertTrue(requests.get(0).userAgent, requests.get(0).userAgent.matches("MyRemoteApp/.* \\(TAD_VIDEO_BITRATE=2097152\\)"));
    }

    @Test
    public void aRangeGets206WithTheRangeAndAPlainRequestAnEndlessStream() throws Exception {
        String ranged = ask("/0/tadstream.ts", "Range: bytes=0-1023");
        assertTrue(ranged, ranged.startsWith("HTTP/1.1 206 Partial Content\r\n"));
        // For bytes=0-1023, the length is 1023 − 0 + 1 = 1024, and the range is echoed against the
        // fixed total.
        assertTrue(ranged, ranged.contains("Content-Range: bytes 0-1023/4294967160\r\n"));
        assertTrue(ranged, ranged.contains("Content-Length: 1024\r\n"));
        assertTrue(ranged, ranged.contains("Accept-Ranges: none\r\n"));
        assertTrue(ranged, ranged.endsWith("StandInTv channel 1002 Two"));

        String open = ask("/0/tadstream.ts", "Range: bytes=100-");
        // An open range "100-" ends one byte before the total: 4294967160 − 1 = 4294967159.
        assertTrue(open, open.contains("Content-Range: bytes 100-4294967159/4294967160\r\n"));

        // A range counted from the end is served as a plain request, and the next player too.
        String fromTheEnd = ask("/0/tadstream.ts", "Range: bytes=-500");
        assertTrue(fromTheEnd, fromTheEnd.startsWith("HTTP/1.1 200 OK\r\n"));

        String plain = ask("/0/tadstream.ts", "User-Agent: stagefright/1.2 (Linux;Android 4.4)");
        assertTrue(plain, plain.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(plain, plain.contains("Content-Type: video/mpeg\r\n"));
        // A plain request gets 200 with no Content-Length: the body is an endless stream.
        assertFalse(plain, plain.contains("Content-Length"));
        assertTrue(plain, plain.endsWith("StandInTv channel 1002 Two"));
    }

    @Test
    public void nexPlayerAndLgPlayerAreToldALength() throws Exception {
        // These two User-Agents get the fixed total as a Content-Length even without a Range.
        assertTrue(ask("/0/tadstream.ts", "User-Agent: NexPlayer 5.1").contains("Content-Length: 4294967160\r\n"));
        assertTrue(ask("/0/tadstream.ts", "User-Agent: LG Player 1.0").contains("Content-Length: 4294967160\r\n"));
    }

    @Test
    public void theRequestOfAnEarlierPlayerGetsNoAnswer() throws Exception {
        // After onPlayrequestCompleted, a request under /0/ gets its connection closed with no
        // bytes, so ask returns "". A request under /1/ is still answered.
        proxy.onPlayrequestCompleted();
        assertEquals("", ask("/0/tadstream.ts"));
        assertTrue(ask("/1/tadstream.ts").startsWith("HTTP/1.1 200 OK\r\n"));
    }
}
