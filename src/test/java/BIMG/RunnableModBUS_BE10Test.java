package BIMG;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

import stubs.ModbusDeviceStub;

class RunnableModBUS_BE10Test {

    @Test
    void refreshSetsDecodeIntoTheirSlotsAndWritesReachTheDevice() throws Exception {
        // -3145728 is -1.5 × 2^21 (IQ21) and 1536 is 1.5 × 2^10 (IQ10), which is why the reads
        // decode to -1.5f and 1.5f.
        ModbusDeviceStub converter = new ModbusDeviceStub("127.0.0.3", "320=int:-3145728", "322=int:1536", "324=int:42");
        DeviceReplies replies = new DeviceReplies();
        QueueDeviceCmdSending queue = new QueueDeviceCmdSending();
        RunnableModBUS_BE10 be10 = new RunnableModBUS_BE10("127.0.0.3", (byte) 10, 2000, replies.callBack, queue, false);
        be10.setTimeDelayN(200);
        // In these strings, a register after "-" is read, and "reg}}value" writes value to reg.
        // The leading 16 matches the reply size: a 4-byte key plus three 4-byte values.
        String readSet = "16{{{{{IQ21_VRS}}-320{{IQ10_P}}-322}}{{AR_HOBBESSW}}-324";
        // Key -1 installs the set as the timed refresh and returns null. The queued forms below,
        // with key 9 or 10, return a PairBE10 instead.
        assertNull(be10.settingRefresh(readSet, -1));
        DeviceReplies.start(be10);

        ByteBuffer normal = replies.next(-1);
        assertEquals(16, normal.limit());
        assertEquals(-1.5f, normal.getFloat(4));
        assertEquals(1.5f, normal.getFloat(8));
        assertEquals(42, normal.getInt(12));

        // The write of -7 to register 330 is done before the read of it, so the reply under key 9
        // carries -7 at offset 4.
        assertTrue(queue.putModbusCmdForSendingBE10(be10.settingRefresh("8{{{{{AR_HOBBESCW}}330}}-7{{AR_READ}}-330", 9)));
        assertEquals(-7, replies.next(9).getInt(4));
        assertEquals(-7, converter.getInt(330));
        // A set with no leading size only writes. Its reply under key 10 is waited for so that the
        // writes are complete before the registers are checked.
        queue.putModbusCmdForSendingBE10(be10.settingRefresh("{{IQ21_VDC}}332}}-2.5{{IQ10_Q}}334}}3.25", 10));
        replies.next(10);
        assertEquals(-2.5f, be10.IQ21toFloat(converter.getInt(332)));
        assertEquals(3.25f, be10.IQ10toFloat(converter.getInt(334)));
        converter.close();
    }

    @Test
    void iqConversionsKeepTheSign() {
        RunnableModBUS_BE10 be10 = new RunnableModBUS_BE10("127.0.0.3", (byte) 10, 2000, null, null, false);
        // -1.5 × 2^21 = -3145728. The sign is kept in both directions.
        assertEquals(-3145728, be10.FloatToIQ21(-1.5f));
        assertEquals(3145728, be10.FloatToIQ21(1.5f));
        assertEquals(-1536, be10.FloatToIQ10(-1.5f));
        assertEquals(-1.5f, be10.IQ21toFloat(-3145728));
        // 512 / 2^10 = 0.5.
        assertEquals(0.5f, be10.IQ10toFloat(512));
    }
}
