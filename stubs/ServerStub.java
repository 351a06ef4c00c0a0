/*
 * STAND-IN for the supervising server (master or standby), not the real one: a WebSocket server (Jetty's
 * javax.websocket server, bound to 127.0.0.1 alone) at path /rtu on the port given as first argument, with the server
 * UID and name given as second and third. It answers each 'I' with an 'i' frame (its UID, its time and its
 * name), answers each 'H' with an 'H' frame carrying its time, prints every frame it receives, and sends
 * to the connected RTUs each frame typed on standard input, one line a frame:
 *   D <serial> <command>     plain data: serial and command, text or 0x followed by hex (Modbus frames)
 *   P <IPv4> <root WebID>    historian setting; p <IPv6> <root WebID> the same with a 16-byte address
 *   "<text>                  a WebSocket text message (text messages received are printed too)
 *   <type> <long> ...        e.g. N 5000, E, T 1767225600000, H 0 5000 35000
 *   <type> <text>            e.g. X B1saved text, X B1, R ws://127.0.0.1:8026/rtu
 *
 *   mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.ServerStub -Dexec.args="8025 1001 MasterServer"
 */
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

public class ServerStub {
    private static final Map<Integer, ServerStub> SERVERS = new ConcurrentHashMap<>();

    final long uid;
    final String name;
    public final int port;
    private final Server server;
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private final BlockingQueue<ByteBuffer> received = new LinkedBlockingQueue<>();

    public ServerStub(int port, long uid, String name) throws Exception {
        this.uid = uid;
        this.name = name;
        this.port = port;
        SERVERS.put(port, this);
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        server.setHandler(context);
        WebSocketServerContainerInitializer.configure(context, (servletContext, container) -> container.addEndpoint(Endpoint.class));
        server.start();
    }

    @ServerEndpoint("/rtu")
    public static class Endpoint {
        @OnOpen
        public void onOpen(Session session) {
            of(session).sessions.add(session);
        }

        @OnClose
        public void onClose(Session session) {
            of(session).sessions.remove(session);
        }

        @OnMessage
        public void onMessage(ByteBuffer frame, Session session) {
            of(session).receive(frame, session);
        }

        @OnMessage
        public void onMessage(String text, Session session) {
            System.out.println(of(session).name + " received text: " + text);
        }

        private static ServerStub of(Session session) {
            return SERVERS.get(session.getRequestURI().getPort());
        }
    }

    private void receive(ByteBuffer frame, Session session) {
        byte[] bytes = new byte[frame.remaining()];
        frame.get(bytes);
        ByteBuffer copy = ByteBuffer.wrap(bytes);
        char type = (char) bytes[0];
        System.out.println(name + " received " + (type == 0 ? "data" : "'" + type + "'") + " from RTU "
                + (copy.getLong(0) & 0x00FF_FFFF_FFFF_FFFFL) + ": " + new String(bytes, 8, bytes.length - 8, StandardCharsets.ISO_8859_1).replaceAll("[^ -~]", ".")
                + " | " + HexFormat.of().formatHex(bytes, 8, bytes.length));
        if (type == 'I')
            send(session, ByteBuffer.allocate(16 + name.length()).putLong(uid | (long) 'i' << 56)
                    .putLong(System.currentTimeMillis()).put(name.getBytes()).flip());
        else if (type == 'H')
            send(session, ByteBuffer.allocate(16).putLong(uid | (long) 'H' << 56).putLong(System.currentTimeMillis()).flip());
        received.add(copy);
    }

    private static void send(Session session, Object frame) {
        synchronized (session) {
            try {
                if (frame instanceof String text)
                    session.getBasicRemote().sendText(text);
                else
                    session.getBasicRemote().sendBinary((ByteBuffer) frame);
            } catch (IOException e) {
                System.err.println("not sent: " + e.getMessage());
            }
        }
    }

    /** The frame a typed line stands for. */
    public ByteBuffer frame(String line) throws IOException {
        char type = line.charAt(0);
        String rest = line.length() > 2 ? line.substring(2).trim() : "";
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(payload);
        if (type == 'D') {
            String[] serialCommand = rest.split(" ", 2);
            out.writeInt(Integer.parseInt(serialCommand[0]));
            String command = serialCommand.length > 1 ? serialCommand[1] : "";
            out.write(command.startsWith("0x") ? HexFormat.of().parseHex(command.substring(2)) : command.getBytes());
        } else if ((type == 'P' || type == 'p') && !rest.isEmpty()) {
            String[] ipRoot = rest.split(" ", 2);
            out.write(InetAddress.getByName(ipRoot[0]).getAddress());
            out.write(ipRoot.length > 1 ? ipRoot[1].getBytes() : new byte[0]);
        } else if (rest.matches("-?\\d+( -?\\d+)*")) {
            for (String number : rest.split(" "))
                out.writeLong(Long.parseLong(number));
        } else {
            out.write(rest.getBytes());
        }
        return ByteBuffer.allocate(8 + payload.size()).putLong(type == 'D' ? uid : uid | (long) type << 56)
                .put(payload.toByteArray()).flip();
    }

    /** Sends the frame of a typed line (a text message when it starts with ") to every connected RTU. */
    public void sendLine(String line) throws IOException {
        Object frame = line.startsWith("\"") ? line.substring(1) : frame(line);
        for (Session session : sessions)
            send(session, frame instanceof ByteBuffer buffer ? buffer.duplicate() : frame);
    }

    /** The next received frame of this type (0 for plain data) within 10 s, or null. */
    public ByteBuffer next(char type) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        ByteBuffer frame;
        while ((frame = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (frame.get(0) == type)
                return frame;
        }
        return null;
    }

    public void clearReceived() {
        received.clear();
    }

    public int connections() {
        return sessions.size();
    }

    public void closeConnections() throws IOException {
        for (Session session : sessions)
            session.close(new CloseReason(CloseReason.CloseCodes.GOING_AWAY, "closed by the server stand-in"));
    }

    public void stop() throws Exception {
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        ServerStub stub = new ServerStub(Integer.parseInt(args[0]), Long.parseLong(args[1]), args[2]);
        System.out.println(stub.name + " (UID " + stub.uid + ") on ws://127.0.0.1:" + args[0] + "/rtu; type frames, one a line");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.isBlank())
                stub.sendLine(line);
        }
        Thread.currentThread().join();
    }
}
