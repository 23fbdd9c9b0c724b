package philips.myremote.tad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The proxy's ring buffer: whole 188-byte packets out, in order, across the ring's end. */
@RunWith(RobolectricTestRunner.class)
public class TADStreamBufferTest {

    private static final int P = 188;

    /** Packets numbered from..to-1: sync byte, then the number in every other byte. */
    private static byte[] packets(int from, int to) {
        byte[] bytes = new byte[(to - from) * P];
        for (int n = from; n < to; n++) {
            Arrays.fill(bytes, (n - from) * P, (n - from + 1) * P, (byte) n);
            bytes[(n - from) * P] = 0x47;
        }
        return bytes;
    }

    /** Everything the reader gets now, and the sizes of its writes. */
    private static byte[] read(TADStreamBuffer buffer, List<Integer> writes) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            @Override
            public synchronized void write(byte[] b, int off, int len) {
                writes.add(len);
                super.write(b, off, len);
            }
        };
        buffer.readToOutputStream(out, 0);
        return out.toByteArray();
    }

    /** What the call gives, failing when it has not returned within five seconds. */
    private static <T> T inTime(Callable<T> call) throws Exception {
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            return thread.submit(call).get(5, TimeUnit.SECONDS);
        } finally {
            thread.shutdownNow();
        }
    }

    @Test
    public void theReaderGetsWholePacketsInOrderAcrossTheRingsEnd() throws Exception {
        // Ten packets of room; the reader takes at most three at a time.
        TADStreamBuffer buffer = new TADStreamBuffer(10 * P, 1, 3 * P + 100, P);
        buffer.startOperations();
        buffer.setReading(true);
        buffer.writeFromInputStream(new ByteArrayInputStream(packets(0, 4)), 0);
        List<Integer> writes = new ArrayList<Integer>();
        assertArrayEquals(packets(0, 4), read(buffer, writes));
        assertEquals("[564, 188]", writes.toString());

        // Eight more: they wrap over the end of the ring.
        buffer.writeFromInputStream(new ByteArrayInputStream(packets(4, 12)), 0);
        writes.clear();
        assertArrayEquals(packets(4, 12), read(buffer, writes));
        for (int size : writes)
            assertEquals(0, size % P);

        // Half a packet waits for its other half.
        byte[] next = packets(12, 14);
        buffer.writeFromInputStream(new ByteArrayInputStream(next, 0, P + P / 2), 0);
        assertArrayEquals(packets(12, 13), read(buffer, writes));
        buffer.writeFromInputStream(new ByteArrayInputStream(next, P + P / 2, P / 2), 0);
        assertArrayEquals(packets(13, 14), read(buffer, writes));
    }

    @Test
    public void aPacketWithoutItsSyncByteIsSkippedTwoStopTheStream() throws Exception {
        TADStreamBuffer buffer = new TADStreamBuffer(10 * P, 1, 10 * P, P);
        buffer.startOperations();
        byte[] oneBad = packets(0, 3);
        oneBad[0] = 0;
        buffer.writeFromInputStream(new ByteArrayInputStream(oneBad), 0);
        assertArrayEquals(packets(1, 3), read(buffer, new ArrayList<Integer>()));

        byte[] twoBad = packets(3, 6);
        twoBad[0] = 0;
        twoBad[P] = 0;
        buffer.writeFromInputStream(new ByteArrayInputStream(twoBad), 0);
        assertEquals(TADStreamBuffer.STREAM_DATA_ERROR, buffer.readToOutputStream(new ByteArrayOutputStream(), 0));

        // A seek for the player skips it too, and goes on after what it sent before.
        TADStreamBuffer seek = new TADStreamBuffer(10 * P, 1, 10 * P, P);
        seek.startOperations();
        seek.writeFromInputStream(new ByteArrayInputStream(packets(0, 2)), 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(2 * P, seek.seekToOutputStream(out, 0));
        byte[] nextBad = packets(2, 4);
        nextBad[0] = 0;
        seek.writeFromInputStream(new ByteArrayInputStream(nextBad), 0);
        out.reset();
        assertEquals(P, seek.seekToOutputStream(out, 0));
        assertArrayEquals(packets(3, 4), out.toByteArray());
    }

    @Test
    public void aFullRingWaitsForItsReaderOrWithoutOneTakesAllTheInput() throws Exception {
        TADStreamBuffer read = new TADStreamBuffer(10 * P, 1, 10 * P, P);
        read.startOperations();
        read.setReading(true);
        InputStream input = new ByteArrayInputStream(packets(0, 15));
        // One byte of the ring always stays free.
        assertEquals(10 * P - 1, read.writeFromInputStream(input, 50));
        assertEquals(5 * P + 1, input.available());

        TADStreamBuffer unread = new TADStreamBuffer(10 * P, 1, 10 * P, P);
        unread.startOperations();
        unread.setReading(false);
        input = new ByteArrayInputStream(packets(0, 15));
        assertEquals(-1, unread.writeFromInputStream(input, 50));
        assertEquals(0, input.available());
    }

    @Test
    public void theProxyStartsSendingOnceEnoughIsBufferedAndStopsWhenTheStreamStops() throws Exception {
        TADStreamBuffer buffer = new TADStreamBuffer(10 * P, 1, 10 * P, P);
        buffer.completetOperations();
        assertEquals(-3, buffer.waitForStartOperations(50, 2 * P));
        buffer.startOperations();
        // A stream that stalls short of the start size ends the wait too.
        buffer.writeFromInputStream(new ByteArrayInputStream(packets(0, 1)), 0);
        assertEquals(-3, (int) inTime(() -> buffer.waitForStartOperations(50, 2 * P)));
        buffer.writeFromInputStream(new ByteArrayInputStream(packets(1, 2)), 0);
        assertEquals(0, buffer.waitForStartOperations(50, 2 * P));
        buffer.stopOperations();
        assertEquals(-2, buffer.waitForStartOperations(50, 2 * P));
    }
}
