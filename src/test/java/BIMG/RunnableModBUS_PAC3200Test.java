/*
 * Tests RunnableModBUS_PAC3200 against a ModbusDeviceStub at 127.0.0.2. Timed reads arrive under
 * keys -1 and -2, and a raw Modbus frame that is queued comes back under its own key.
 */
package BIMG;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

import stubs.ModbusDeviceStub;

class RunnableModBUS_PAC3200Test {

    @Test
    void timedReadsAndQueuedCommandReachTheCallback() throws Exception {
        // Floats take two registers and the double takes four, starting at the given register.
        ModbusDeviceStub meter = new ModbusDeviceStub("127.0.0.2", "1=float:230.5", "13=float:5.25", "69=float:0.98",
                "805=double:12345.5");
        DeviceReplies replies = new DeviceReplies();
        QueueDeviceCmdSending queue = new QueueDeviceCmdSending();
        RunnableModBUS_PAC3200 pac3200 = new RunnableModBUS_PAC3200("127.0.0.2", 2000, replies.callBack, queue, false);
        pac3200.setTimeDelayN(200);
        DeviceReplies.start(pac3200);

        // Offset 4 is the first byte after the key, which is the first byte of the Modbus header.
        ByteBuffer normal = replies.next(-1);
        assertEquals('V', normal.get(4));
        // Index 0 is register 1, formatted with three decimals and its unit.
        assertEquals("230.500V", pac3200.getDataString(0, true));
        assertEquals(5.25f, pac3200.getfData(13));
        assertEquals(0.98f, pac3200.getfData(69));
        // Index 6 is register 2·6+1 = 13, the 5.25 A value.
        pac3200.setIndexSelected(6);
        assertEquals("5.250 A", pac3200.getSelectedDataString());
        assertEquals(5.25f, pac3200.getfData());
        replies.next(-2);
        assertEquals(12345.5, pac3200.getdData(805));
        // The normal block holds indexes 0 to 34, so index 35 formats as "".
        assertEquals("", pac3200.getDataString(35, true));

        // The frame reads as id 0,9, protocol 0, length 6, unit 1, function 3, start 13, count 2.
        queue.putModbusCmdForSending(42, new byte[] { 0, 9, 0, 0, 0, 6, 1, 3, 0, 13, 0, 2 });
        ByteBuffer reply = replies.next(42);
        // 4 key bytes, the 9-byte Modbus reply header and 4 data bytes make 17, so the float sits
        // at offset 13.
        assertEquals(4 + 13, reply.limit());
        assertEquals(5.25f, reply.getFloat(13));
        assertEquals(2, pac3200.checkStateProcessSocketModBUS());
        meter.close();
    }
}
