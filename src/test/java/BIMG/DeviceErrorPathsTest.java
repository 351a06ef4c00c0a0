/*
 * Points each device runnable at a peer that never answers, using 300 ms timeouts, and waits for
 * the failure code it records.
 */
package BIMG;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

/** Devices that do not answer: each runnable records its failure code. */
class DeviceErrorPathsTest {

    @Test
    void silentModbusDevicesTimeOutAndAbsentInstrumentIsRefused() throws Exception {
        // This socket is bound but never accepted or read, so Modbus requests get no reply; both
        // the PAC3200 and BE10 runnables should reach 10001.
        try (ServerSocket silent = new ServerSocket(502, 10, InetAddress.getByName("127.0.0.4"))) {
            QueueDeviceCmdSending queue = new QueueDeviceCmdSending();
            RunnableModBUS_PAC3200 pac3200 = new RunnableModBUS_PAC3200("127.0.0.4", 300, null, queue, false);
            DeviceReplies.start(pac3200);
            MainBIMGTest.waitFor(pac3200::checkStateProcessSocketModBUS, 10001);

            RunnableModBUS_BE10 be10 = new RunnableModBUS_BE10("127.0.0.4", (byte) 10, 300, null, new QueueDeviceCmdSending(), false);
            be10.setTimeDelayN(50);
            be10.settingRefresh("8{{{{{AR_VRS}}-320", -1);
            Thread be10Thread = DeviceReplies.start(be10);
            MainBIMGTest.waitFor(be10::checkStateProcessSocketModBUS, 10001);
            // The BE10 runnable must end within 2 s of timing out.
            be10Thread.join(2000);
            assertFalse(be10Thread.isAlive());
        }
        // freePort has already closed this port, so the SCPI connection has no listener and should
        // record 10002.
        RunnableCOM_SCPI scpi = new RunnableCOM_SCPI("127.0.0.1", MainBIMGTest.freePort(), 300, null, new QueueDeviceCmdSending(), false);
        DeviceReplies.start(scpi);
        MainBIMGTest.waitFor(scpi::checkStateProcessSocketCOM, 10002);
    }
}
