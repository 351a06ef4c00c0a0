package BIMG;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Whole frames waiting for the WebSocket sending thread; each buffer's array is exactly one frame.
 */
public class WS_MsgForSendingPool {
    /**
     * Bounded at 100 frames. offer never blocks, so a slow link does not hold up device or
     * callback threads.
     */
    private final BlockingQueue<ByteBuffer> queueMsg = new ArrayBlockingQueue<>(100);

    /** Returns false, dropping the frame, when 100 frames are already waiting. */
    public boolean putMsgForSending(ByteBuffer msg) {
        return queueMsg.offer(msg);
    }

    /** Waits at most 100 ms, then returns null, so the sending loop keeps its heartbeat upkeep going. */
    public ByteBuffer takeMsgForSending() throws InterruptedException {
        return queueMsg.poll(100, TimeUnit.MILLISECONDS);
    }
}
