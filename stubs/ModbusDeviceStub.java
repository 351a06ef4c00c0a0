/*
 * STAND-IN for the field device on Modbus TCP (the PAC3200 meter or the BE10 converter), not the real
 * device: it listens on port 502 of the loopback address given as first argument and serves function 3
 * (read holding registers) and function 16 (write multiple registers) on one table of 65536 registers.
 * Other function codes get exception 1. Starting values come from the further arguments, each
 * REGISTER=TYPE:VALUE with TYPE float, double or int (int32), stored big-endian from that register on.
 *
 *   mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.ModbusDeviceStub -Dexec.args="127.0.0.1 1=float:230.5"
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

public class ModbusDeviceStub {
    private final short[] registers = new short[65536];
    private final ServerSocket serverSocket;

    public ModbusDeviceStub(String address, String... values) throws IOException {
        for (String value : values) {
            String[] regTypeValue = value.split("[=:]");
            int reg = Integer.parseInt(regTypeValue[0]);
            ByteBuffer buf = ByteBuffer.allocate(8);
            switch (regTypeValue[1]) {
            case "float":
                buf.putFloat(Float.parseFloat(regTypeValue[2]));
                break;
            case "double":
                buf.putDouble(Double.parseDouble(regTypeValue[2]));
                break;
            default:
                buf.putInt(Integer.parseInt(regTypeValue[2]));
            }
            for (int i = 0; i < buf.position() / 2; i++)
                registers[reg + i] = buf.getShort(2 * i);
        }
        serverSocket = new ServerSocket(502, 10, InetAddress.getByName(address));
        serveClients(serverSocket, this::serve);
    }

    /** Serves each client that connects on a thread of its own, until the server socket closes. */
    static void serveClients(ServerSocket serverSocket, Consumer<Socket> serve) {
        Thread acceptThread = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread client = new Thread(() -> serve.accept(socket), "stand-in client");
                    client.setDaemon(true);
                    client.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stand-in");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /** Two registers from reg on, as an int32 (also the IQ10/IQ21 forms). */
    public synchronized int getInt(int reg) {
        return (registers[reg] << 16) | (registers[reg + 1] & 0xffff);
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] header = new byte[7];
                in.readFully(header);
                int length = ((header[4] & 0xff) << 8) | (header[5] & 0xff);
                byte[] pdu = new byte[length - 1];
                in.readFully(pdu);
                byte[] reply = answer(ByteBuffer.wrap(pdu));
                System.out.println("Modbus request function " + pdu[0] + ", reply " + reply.length + " bytes");
                ByteBuffer frame = ByteBuffer.allocate(7 + reply.length);
                frame.put(header, 0, 4).putShort((short) (reply.length + 1)).put(header[6]).put(reply);
                out.write(frame.array());
            }
        } catch (IOException e) {
            // client gone
        }
    }

    private synchronized byte[] answer(ByteBuffer pdu) {
        byte function = pdu.get();
        int start = pdu.getShort() & 0xffff;
        // Any count is served here, even above 125. A Modbus device answers a count outside 1 to
        // 125 with exception 3.
        int count = pdu.getShort() & 0xffff;
        if (function == 3) {
            ByteBuffer reply = ByteBuffer.allocate(2 + 2 * count).put(function).put((byte) (2 * count));
            for (int i = 0; i < count; i++)
                reply.putShort(registers[start + i]);
            return reply.array();
        }
        if (function == 16) {
            // The byte count is skipped unchecked. Under Modbus, a byte count not equal to twice
            // the count gets exception 3.
            pdu.get();
            for (int i = 0; i < count; i++)
                registers[start + i] = pdu.getShort();
            return ByteBuffer.allocate(5).put(function).putShort((short) start).putShort((short) count).array();
        }
        return new byte[] { (byte) (function | 0x80), 1 };
    }

    public static void main(String[] args) throws Exception {
        String[] values = new String[args.length - 1];
        System.arraycopy(args, 1, values, 0, values.length);
        new ModbusDeviceStub(args[0], values);
        System.out.println("Modbus TCP device stand-in on " + args[0] + ":502");
        Thread.currentThread().join();
    }
}
