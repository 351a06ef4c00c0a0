/*
 * STAND-IN for the SCPI instrument, not a real one: a TCP server on the port given as first argument
 * (address 127.0.0.1, or the second argument). Each line holds commands split on ';': "HEADER value"
 * stores a setting, "HEADER?" answers what is stored for HEADER (empty when nothing is), "*IDN?" answers
 * the stand-in's id; the answers of one line go back as one line, joined by ';'.
 *
 *   mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.ScpiInstrumentStub -Dexec.args="5025"
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

public class ScpiInstrumentStub {
    static final String IDN = "BIMG,SCPI-STAND-IN,0,1.0";
    private final Map<String, String> settings = new ConcurrentHashMap<>();
    private final ServerSocket serverSocket;

    public ScpiInstrumentStub(int port, String address) throws IOException {
        serverSocket = new ServerSocket(port, 10, InetAddress.getByName(address));
        ModbusDeviceStub.serveClients(serverSocket, this::serve);
    }

    public String getSetting(String header) {
        return settings.get(header.toUpperCase());
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket) {
        try (Socket s = socket;
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println("SCPI received: " + line);
                StringJoiner answers = new StringJoiner(";");
                for (String command : line.split(";")) {
                    command = command.trim();
                    if (command.endsWith("?")) {
                        String header = command.substring(0, command.length() - 1).toUpperCase();
                        String answer = header.equals("*IDN") ? IDN : settings.getOrDefault(header, "");
                        answers.add(answer);
                    } else if (command.contains(" ")) {
                        int space = command.indexOf(' ');
                        // Keys are the header as typed, upper-cased, so a short form such as FREQ
                        // and its long form FREQUENCY are two separate settings here, unlike SCPI,
                        // where both forms name one setting.
                        settings.put(command.substring(0, space).toUpperCase(), command.substring(space + 1).trim());
                    }
                }
                if (line.contains("?"))
                    out.println(answers);
            }
        } catch (IOException e) {
            // client gone
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String address = args.length > 1 ? args[1] : "127.0.0.1";
        new ScpiInstrumentStub(port, address);
        System.out.println("SCPI instrument stand-in on " + address + ":" + port);
        Thread.currentThread().join();
    }
}
