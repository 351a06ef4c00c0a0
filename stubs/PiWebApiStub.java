/*
 * STAND-IN for the PI Web API historian, not the real one: HTTPS (the JDK's HttpsServer) on 127.0.0.1 at
 * the port given as first argument, with a keystore made by keytool when it starts: pi-stub.p12 in the working
 * directory, password "changeit", which the RTU takes as its trust store
 * (-Djavax.net.ssl.trustStore=pi-stub.p12 -Djavax.net.ssl.trustStorePassword=changeit). Arguments: port,
 * element name, "user:password" that the Basic authorization must carry, and the attribute file (default
 * stubs/PiAttributes.txt, one attribute name a line).
 *   GET  /piwebapi/elements/{any root}/elements      lists the one element
 *   GET  /piwebapi/elements/{element}/attributes     lists the attributes of the file
 *   POST /piwebapi/streams/{attribute}/value         prints WebID, name, timestamp and value; answers 202
 * A wrong authorization answers 401, anything else 404.
 *
 *   mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.PiWebApiStub -Dexec.args="8443 RTU-2001 BIMG:secret"
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class PiWebApiStub {
    private final String elementName;
    private final String elementWebId;
    private final String authorization;
    private final List<String> attributes;
    private final HttpsServer server;
    /** Each post: WebID, attribute name, timestamp, value. */
    public final BlockingQueue<String[]> posts = new LinkedBlockingQueue<>();
    public final AtomicInteger lookups = new AtomicInteger();

    public PiWebApiStub(int port, String elementName, String userAndPassword, String attributeFile) throws Exception {
        this.elementName = elementName;
        // WebIDs here are built from the name's hash code and an index, unlike the opaque encoded
        // WebIDs that the real service issues.
        this.elementWebId = "E" + Integer.toHexString(elementName.hashCode());
        this.authorization = "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8));
        this.attributes = Files.readAllLines(Paths.get(attributeFile));
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 10);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/piwebapi/", this::handle);
        server.start();
    }

    public static final String KEYSTORE = "pi-stub.p12";

    private static SSLContext sslContext() throws Exception {
        File keystore = new File(KEYSTORE);
        keystore.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "pi",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit").inheritIO().start();
        if (keytool.waitFor() != 0)
            throw new IOException("keytool failed");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private static JSONObject item(String name, String webId) {
        return new JSONObject().put("Name", name).put("WebId", webId);
    }

    private String attributeWebId(int index) {
        return "A" + elementWebId + "x" + index;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/"); // "", piwebapi, collection, webid, what
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 404;
        String answer = "";
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else if (path.length == 5 && path[2].equals("elements") && exchange.getRequestMethod().equals("GET")) {
            // Any root WebID in the path gets the one element and is never checked, whereas the
            // real service resolves the given WebID and fails on an unknown one.
            if (path[4].equals("elements")) {
                lookups.incrementAndGet();
                status = 200;
                answer = new JSONObject().put("Items", new JSONArray().put(item(elementName, elementWebId))).toString();
            } else if (path[4].equals("attributes") && path[3].equals(elementWebId)) {
                lookups.incrementAndGet();
                JSONArray items = new JSONArray();
                for (int i = 0; i < attributes.size(); i++)
                    items.put(item(attributes.get(i), attributeWebId(i)));
                status = 200;
                answer = new JSONObject().put("Items", items).toString();
            }
        } else if (path.length == 5 && path[2].equals("streams") && path[4].equals("value") && exchange.getRequestMethod().equals("POST")) {
            for (int i = 0; i < attributes.size(); i++) {
                if (attributeWebId(i).equals(path[3])) {
                    try {
                        JSONObject value = new JSONObject(body);
                        String[] post = { path[3], attributes.get(i), value.getString("Timestamp"), value.get("Value").toString() };
                        System.out.println("PI value posted: " + String.join("  ", post));
                        posts.add(post);
                        status = 202;
                    } catch (JSONException e) {
                        status = 400;
                    }
                }
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new PiWebApiStub(Integer.parseInt(args[0]), args[1], args[2], args.length > 3 ? args[3] : "stubs/PiAttributes.txt");
        System.out.println("PI Web API stand-in on https://127.0.0.1:" + args[0] + "/piwebapi/ with element " + args[1]);
    }
}
