/*
 * Tests RunnableCOM_SCPI over TCP against ScpiInstrumentStub. The runnable answers under key 0
 * when it starts, answers queued commands under their own key and answers refresh sets under key
 * -1.
 */
package BIMG;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

import stubs.ScpiInstrumentStub;

class RunnableCOM_SCPITest {

    static String text(ByteBuffer reply) {
        // The first 4 bytes of each reply hold the key, so the text runs from byte 4 up to the
        // limit.
        return new String(reply.array(), 4, reply.limit() - 4);
    }

    @Test
    void firstStartQueuedQueriesAndRefreshSetsAreAnswered() throws Exception {
        int port = MainBIMGTest.freePort();
        ScpiInstrumentStub instrument = new ScpiInstrumentStub(port, "127.0.0.1");
        DeviceReplies replies = new DeviceReplies();
        QueueDeviceCmdSending queue = new QueueDeviceCmdSending();
        RunnableCOM_SCPI scpi = new RunnableCOM_SCPI("127.0.0.1", port, 2000, replies.callBack, queue, false);
        scpi.setTimeDelayN(200);
        Thread thread = DeviceReplies.start(scpi);

        // Key 0 holds an identification that the runnable asks for on its own when it starts,
        // before anything is queued.
        assertTrue(text(replies.next(0)).startsWith("BIMG,SCPI-STAND-IN"));
        assertEquals("1", instrument.getSetting("*ESE"));
        // The set command gives no text. The query joined with ";" is answered as one reply,
        // "12.5;…", under key 5.
        queue.putSCPIcmdForSending(5, "SOUR:VOLT 12.5<<>>SOUR:VOLT?;*IDN?");
        assertEquals("12.5;BIMG,SCPI-STAND-IN,0,1.0", text(replies.next(5)));

        // Each "{{name}}" starts an entry. The query comes back as "12.5", and the set entry gives
        // a second -1 reply, which is consumed on the next line.
        scpi.settingRefresh("{{volt}}SOUR:VOLT?{{curr}}SOUR:CURR 0.5", -1);
        assertEquals("12.5", text(replies.next(-1)));
        replies.next(-1);
        assertEquals("0.5", instrument.getSetting("SOUR:CURR"));

        // an interrupt stops the worker; a new one goes on over the connection left open
        thread.interrupt();
        thread.join(2000);
        assertFalse(thread.isAlive());
        DeviceReplies again = new DeviceReplies();
        DeviceReplies.start(new RunnableCOM_SCPI("127.0.0.1", port, 2000, again.callBack, new QueueDeviceCmdSending(), false));
        assertTrue(text(again.next(0)).startsWith("BIMG,SCPI-STAND-IN"));
        instrument.close();
    }
}
