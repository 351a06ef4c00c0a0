/*
 * Tests the command queue and the two sending pools directly in memory, with no device or server.
 */
package BIMG;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class QueuesAndPoolsTest {

    @Test
    void scpiCommandsSplitOnSeparatorAndEndWithOneNewline() {
        QueueDeviceCmdSending queue = new QueueDeviceCmdSending();
        // "<<>>" splits the string into two commands. Each ends with exactly one newline, so "CURR
        // 2\n" keeps its own newline and gets no second one.
        assertTrue(queue.putSCPIcmdForSending(7, "VOLT?<<>>CURR 2\n"));
        Pair first = queue.takeCommandForSending();
        assertEquals(7, first.getKey());
        assertEquals("VOLT?\n", first.getValueStr());
        assertEquals("CURR 2\n", queue.takeCommandForSending().getValueStr());
        // An untimed take on an empty queue returns null and does not block.
        assertNull(queue.takeCommandForSending());
        assertFalse(queue.putSCPIcmdForSending(8, (String) null));
    }

    @Test
    void queuesRefuseNewEntriesAtHundred() {
        QueueDeviceCmdSending queue = new QueueDeviceCmdSending();
        // 100 Modbus commands and 100 BE10 pairs are put, one of each per pass, to fill both
        // stores.
        for (int i = 0; i < 100; i++) {
            assertTrue(queue.putModbusCmdForSending(i, new byte[] { 1 }));
            assertTrue(queue.putModbusCmdForSendingBE10(new PairBE10(ByteBuffer.allocate(4), null)));
        }
        assertFalse(queue.putModbusCmdForSending(100, new byte[] { 1 }));
        // The SCPI put is refused too, so SCPI and plain Modbus commands share the store that the
        // 100 Modbus commands filled.
        assertFalse(queue.putSCPIcmdForSending(100, "X?"));
        assertFalse(queue.putModbusCmdForSendingBE10(new PairBE10(ByteBuffer.allocate(4), null)));
        // Entries come out oldest first: the first key put, 0, is the first one taken.
        assertEquals(0, queue.takeCommandForSending(50).getKey());
    }

    @Test
    void timedTakesWaitThenReturnNull() {
        QueueDeviceCmdSending queue = new QueueDeviceCmdSending();
        long start = System.currentTimeMillis();
        assertNull(queue.takeCommandForSending(60));
        assertNull(queue.takeCommandForSendingBE10(60));
        // Both timed takes wait for about their timeout before returning null, 60 + 60 = 120 ms,
        // which is at least 100.
        assertTrue(System.currentTimeMillis() - start >= 100);
        assertNull(queue.takeCommandForSending(-5));
    }

    @Test
    void historianPoolLaysOutTimeIndexThenData() throws InterruptedException {
        PiS_DataForSendingPool pool = new PiS_DataForSendingPool();
        long before = System.currentTimeMillis();
        pool.putDataForSending(2, new byte[] { 9, 8, 7 });
        ByteBuffer buf = pool.takeDataForSending();
        // Each pool entry is laid out as an 8-byte put time in milliseconds, a 4-byte index and
        // then the data bytes, read from position 0.
        long time = buf.getLong();
        assertTrue(time >= before && time <= System.currentTimeMillis());
        assertEquals(2, buf.getInt());
        assertEquals(3, buf.remaining());
        assertEquals(9, buf.get());
        pool.putDataForSending(1, new byte[1]);
        // resetQueue drops the entry with index 1, so the next take returns index 3. Its index
        // sits at absolute offset 8, right after the long.
        pool.resetQueue();
        pool.putDataForSending(3, new byte[0]);
        assertEquals(3, pool.takeDataForSending().getInt(8));
    }

    @Test
    void sendingPoolTakeReturnsNullWhenEmpty() throws InterruptedException {
        WS_MsgForSendingPool pool = new WS_MsgForSendingPool();
        assertNull(pool.takeMsgForSending());
        ByteBuffer frame = ByteBuffer.allocate(12);
        assertTrue(pool.putMsgForSending(frame));
        // The pool returns the very frame object that was put in, not a copy.
        assertSame(frame, pool.takeMsgForSending());
    }
}
