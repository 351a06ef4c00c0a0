/*
 * Runs the device runnables against a device that reads one request and closes the connection, and
 * against an address where nothing listens. The test checks the state code each runnable records
 * and that no thread dies with an uncaught exception. A second test splits an SCPI reply across
 * two writes and then drops the connection.
 */
package BIMG;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** Devices that close the connection, answer in pieces or cannot be reached: no worker crashes. */
class DeviceDisconnectTest {

    /** A Modbus device on port 502 of the address that reads each request and then closes the connection. */
    static ServerSocket closingModbusDevice(String address) throws IOException {
        // Binds port 502 on its own loopback address, so it does not clash with the devices that
        // other tests bind on other 127.0.0.x addresses.
        ServerSocket device = new ServerSocket(502, 10, InetAddress.getByName(address));
        DeviceReplies.start(() -> {
            // The accept loop ends only when accept throws, which happens once the caller closes
            // the server socket.
            while (true) {
                try (Socket socket = device.accept()) {
                    // One read takes one request; leaving the try block then closes the connection
                    // without any reply.
                    socket.getInputStream().read(new byte[64]);
                } catch (IOException e) {
                    return;
                }
            }
        });
        return device;
    }

    @Test
    void modbusDevicesThatCloseOrCannotBeReachedAreDropped() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // Exceptions that escape any thread are collected here, and the test ends by asserting the
        // list is empty.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try (ServerSocket device = closingModbusDevice("127.0.0.8")) {
            RunnableModBUS_PAC3200 pac3200 = new RunnableModBUS_PAC3200("127.0.0.8", 2000, new DeviceReplies().callBack, new QueueDeviceCmdSending(), false);
            Thread pac3200Thread = DeviceReplies.start(pac3200);
            // Polls for up to about 10 s until the PAC3200 runnable reports 10042, and then its
            // thread must still be running.
            MainBIMGTest.waitFor(pac3200::checkStateProcessSocketModBUS, 10042);
            assertTrue(pac3200Thread.isAlive());

            // no callback: a stale reply handed on would crash the worker
            RunnableModBUS_BE10 be10 = new RunnableModBUS_BE10("127.0.0.8", (byte) 10, 2000, null, new QueueDeviceCmdSending(), false);
            be10.setTimeDelayN(50);
            be10.settingRefresh("8{{{{{AR_VRS}}-320", -1);
            // Waits up to 5 s for the BE10 runnable to finish; it ends with 10003 against the
            // closing device.
            DeviceReplies.start(be10).join(5000);
            assertEquals(10003, be10.checkStateProcessSocketModBUS());
        }
        // inuseFlag is static and shared by all BE10 runnables, so it is cleared before the second
        // one is built.
        RunnableModBUS_BE10.inuseFlag = false;
        RunnableModBUS_BE10 absent = new RunnableModBUS_BE10("127.0.0.11", (byte) 10, 2000, null, new QueueDeviceCmdSending(), false);
        absent.setTimeDelayN(50);
        absent.settingRefresh("8{{{{{AR_VRS}}-320", -1);
        DeviceReplies.start(absent).join(5000);
        assertEquals(10002, absent.checkStateProcessSocketModBUS());
        assertEquals(List.of(), crashes);
    }

    @Test
    void scpiReplyInTwoPiecesIsWholeAndClosedConnectionIsDropped() throws Exception {
        try (ServerSocket device = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            DeviceReplies replies = new DeviceReplies();
            QueueDeviceCmdSending queue = new QueueDeviceCmdSending();
            RunnableCOM_SCPI scpi = new RunnableCOM_SCPI("127.0.0.1", device.getLocalPort(), 2000, replies.callBack, queue, false);
            DeviceReplies.start(scpi);
            try (Socket socket = device.accept()) {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                // Reads the first-start commands; the test then sends "BIMG," and "SCPI\n" 300 ms
                // apart.
                in.read(new byte[100]); // the first-start commands
                out.write("BIMG,".getBytes());
                out.flush();
                Thread.sleep(300);
                out.write("SCPI\n".getBytes());
                // Both pieces must arrive as one reply, "BIMG,SCPI", with serial 0.
                assertEquals("BIMG,SCPI", RunnableCOM_SCPITest.text(replies.next(0)));
                // A queued command is read by the device, and the socket is then closed when the
                // try block ends.
                queue.putSCPIcmdForSending(5, "MEAS:VOLT?");
                in.read(new byte[100]);
            }
            // The closed connection should give 10003, the same code the BE10 runnable records
            // against the closing Modbus device.
            MainBIMGTest.waitFor(scpi::checkStateProcessSocketCOM, 10003);
        }
    }
}
