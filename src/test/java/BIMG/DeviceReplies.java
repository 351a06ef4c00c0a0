package BIMG;

import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A callback for a device runnable in tests: keeps a copy of each reply it is handed. */
final class DeviceReplies {
    private final BlockingQueue<ByteBuffer> replies = new LinkedBlockingQueue<>();

    final CallBackInterface callBack = (CallBackInterface) Proxy.newProxyInstance(
            CallBackInterface.class.getClassLoader(), new Class<?>[] { CallBackInterface.class },
            (proxy, method, args) -> {
                // Every interface method lands here. Only device callbacks, whose first argument
                // is a ByteBuffer, are expected. The array is copied so later writes to it leave
                // the kept reply unchanged.
                replies.add(ByteBuffer.wrap(((ByteBuffer) args[0]).array().clone()));
                return null;
            });

    /** The next reply whose first int is the serial, within 10 s. */
    ByteBuffer next(int serial) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        ByteBuffer reply;
        // Waits only for the time left. Replies with other serials are discarded, and running out
        // of time ends in fail.
        while ((reply = replies.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (reply.getInt(0) == serial)
                return reply;
        }
        fail("no reply with serial " + serial);
        return null;
    }

    static Thread start(Runnable device) {
        Thread thread = new Thread(device);
        // Daemon, so a worker that never ends does not keep the test JVM running.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
