package BIMG;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Data waiting for the historian thread. Each buffer: 8-byte time of queueing (ms), 4-byte tag map
 * index, then the data as handed over.
 */
public class PiS_DataForSendingPool {
    /**
     * Bounded at 1000 entries. When full, putDataForSending waits before dropping.
     */
    private final LinkedBlockingQueue<ByteBuffer> queueData = new LinkedBlockingQueue<>(1000);

    /** Waits at most 100 ms for room, then drops the data and returns false. */
    public boolean putDataForSending(int index, byte[] data) throws InterruptedException {
        // A 12-byte header plus the data. For example, 40 data bytes give a 52-byte buffer.
        ByteBuffer buf = ByteBuffer.allocate(12 + data.length).order(ByteOrder.BIG_ENDIAN);
        buf.putLong(System.currentTimeMillis()).putInt(index).put(data);
        // rewind sets the position back to 0, so the taker reads from the header.
        return queueData.offer(buf.rewind(), 100, TimeUnit.MILLISECONDS);
    }

    public ByteBuffer takeDataForSending() throws InterruptedException {
        return queueData.take();
    }

    public void resetQueue() {
        queueData.clear();
    }
}
