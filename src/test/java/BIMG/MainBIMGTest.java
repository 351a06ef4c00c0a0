/*
 * Runs the program against a single server, a Modbus meter and a historian, then walks it through
 * identity, data, commands, refresh timing, status, setting files, errors, clock offset,
 * reconnect, redirect and timeout. The tests share one MainBIMG and one server and run in @Order
 * sequence. Each later test relies on the state left by the earlier ones.
 */
package BIMG;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.ModbusDeviceStub;
import stubs.PiWebApiStub;
import stubs.ServerStub;

/** The program as started: MainBIMG against the server, meter and historian stand-ins. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainBIMGTest {
    static ServerStub server;
    static PiWebApiStub historian;
    static MainBIMG mainBIMG;

    static int freePort() throws IOException {
        // Port 0 lets the system choose a port, which is released again before it is used.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Writes a settings file for the stand-ins and returns its name. */
    static String settings(String deviceIP, int masterPort, int standbyPort, int piPort, String piUserAndPassword) throws IOException {
        Properties settings = new Properties();
        settings.setProperty("TYPE_RTU", "4");
        settings.setProperty("Device", "PAC3200");
        settings.setProperty("Device IP", deviceIP);
        settings.setProperty("Device Timeout", "2000");
        settings.setProperty("Client UID", "2001");
        settings.setProperty("Client Name", "RTU-2001");
        settings.setProperty("Master Server URI", "ws://127.0.0.1:" + masterPort + "/rtu");
        settings.setProperty("Standby Server URI", "ws://127.0.0.1:" + standbyPort + "/rtu");
        // The double-server setting is true exactly when a standby port above 0 is given.
        settings.setProperty("Double Server System", String.valueOf(standbyPort > 0));
        settings.setProperty("WiFi Router", "TEST-WIFI");
        // An empty URL keeps the historian client from starting at all.
        settings.setProperty("Pi-System_URL", piPort > 0 ? "https://127.0.0.1:" + piPort + "/piwebapi/" : "");
        settings.setProperty("Pi-System Element Name", "RTU-2001");
        settings.setProperty("Pi-System User ID and Password", piUserAndPassword);
        settings.setProperty("Pi-System AC Branches Root_Element WebID", "ROOT");
        // The file name combines the master port with the hash of the credentials, so different
        // setups write separate files.
        String fileName = "Test_Config_" + masterPort + piUserAndPassword.hashCode() + ".xml";
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            settings.storeToXML(out, null);
        }
        return fileName;
    }

    static void waitFor(IntSupplier state, int expected) throws InterruptedException {
        // Polls up to 100 times, 100 ms apart, for about 10 s. The final assertEquals then reports
        // the last value seen.
        for (int i = 0; i < 100 && state.getAsInt() != expected; i++)
            Thread.sleep(100);
        assertEquals(expected, state.getAsInt());
    }

    /** The next data frame from the RTU that carries this serial. */
    static ByteBuffer nextData(ServerStub server, int serial) throws InterruptedException {
        ByteBuffer data;
        // Frames with another serial are skipped; the serial sits at byte 8, right after the
        // 8-byte UID header.
        do
            data = server.next((char) 0);
        while (data.getInt(8) != serial);
        return data;
    }

    /** Tag maps left by an earlier run name that run's historian URL. */
    static void deleteTagMaps() throws IOException {
        for (String name : new String[] { "MapTagPiSforAC_MeterN.xml", "MapTagPiSforAC_MeterE.xml" })
            Files.deleteIfExists(Paths.get(name));
    }

    /** The historian stand-in, whose certificate the RTU then trusts as the README's start does. */
    static PiWebApiStub startHistorianStandIn(int piPort) throws Exception {
        // The base directory comes from the basedir property, with ".." as the fallback.
        PiWebApiStub historian = new PiWebApiStub(piPort, "RTU-2001", "BIMG:secret", System.getProperty("basedir", "..") + "/stubs/PiAttributes.txt");
        System.setProperty("javax.net.ssl.trustStore", PiWebApiStub.KEYSTORE);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        return historian;
    }

    @BeforeAll
    static void start() throws Exception {
        deleteTagMaps();
        // Register 1 holds 230.5 as a float and register 805 holds 12345.5 as a double.
        new ModbusDeviceStub("127.0.0.5", "1=float:230.5", "805=double:12345.5");
        int port = freePort(), piPort = freePort();
        server = new ServerStub(port, 1001, "MasterServer");
        historian = startHistorianStandIn(piPort);
        // Passing 0 for the standby port gives a single-server setup, and the historian port turns
        // the historian on.
        mainBIMG = new MainBIMG(new Config(settings("127.0.0.5", port, 0, piPort, "BIMG:secret")));
        mainBIMG.start();
    }

    @Test
    @Order(1)
    void identityMakesTheChannelReadyAndMeterReadsReachServerAndHistorian() throws Exception {
        ByteBuffer identity = server.next('I');
        // Only the low 7 bytes of the identity header are compared with the UID.
        assertEquals(2001, identity.getLong(0) & 0x00FF_FFFF_FFFF_FFFFL);
        assertEquals("RTU-2001", new String(identity.array(), 8, identity.limit() - 8));
        waitFor(() -> WebSocketClientBIMG.getStateComm(NameChennalWS.MASTER), 2);
        assertEquals(1001, WebSocketClientBIMG.getCurrentServerUID(NameChennalWS.MASTER));

        ByteBuffer data = nextData(server, -1);
        assertEquals(2001, data.getLong(0));
        // The voltage float sits 13 bytes into the reply, after the 8-byte UID.
        assertEquals(230.5f, data.getFloat(8 + 13));
        String[] post = historian.posts.poll(10, TimeUnit.SECONDS);
        // Fields 1 and 3 of the historian post carry the tag name and the value.
        assertArrayEquals(new String[] { "Van", "230.5" }, new String[] { post[1], post[3] });

        ByteBuffer heartbeat = server.next('H');
        // The heartbeat carries a timestamp at byte 8, which must be within 10 s of now, and the
        // client name from byte 16.
        assertTrue(Math.abs(heartbeat.getLong(8) - System.currentTimeMillis()) < 10000);
        assertEquals("RTU-2001", new String(heartbeat.array(), 16, heartbeat.limit() - 16));
    }

    @Test
    @Order(2)
    void serverCommandReachesTheMeterAndItsReplyComesBack() throws Exception {
        // A raw Modbus command under serial 7 must come back as a reply carrying serial 7.
        server.sendLine("D 7 0x000900000006ff0300010002");
        assertEquals(230.5f, nextData(server, 7).getFloat(8 + 13));
    }

    @Test
    @Order(3)
    void refreshTimingAndRefreshNow() throws Exception {
        server.sendLine("N 250");
        server.sendLine("E 600000");
        waitFor(() -> (int) mainBIMG.pac3200.timeDelayN, 250);
        waitFor(() -> (int) mainBIMG.pac3200.timeDelayE, 600000);
        // Pushing the counter forward stops any timed energy read, so the frame with serial -2 can
        // only come from the bare "E".
        mainBIMG.pac3200.ctTimeDelayE = 600000; // no timed energy read for the next 10 minutes
        Thread.sleep(3500);
        // Frames sent before this point are discarded.
        server.clearReceived();
        server.sendLine("E");
        long asked = System.currentTimeMillis();
        // The energy double follows 8 bytes after the voltage position, and it must arrive within
        // 2 s of the request.
        assertEquals(12345.5, nextData(server, -2).getDouble(8 + 13 + 8));
        assertTrue(System.currentTimeMillis() - asked < 2000);
    }

    @Test
    @Order(4)
    void statusReplyCarriesTheStates() throws Exception {
        server.sendLine("S");
        ByteBuffer status = server.next('S');
        assertEquals(2001, status.getLong(0) & 0x00FF_FFFF_FFFF_FFFFL);
        // Three state ints at bytes 8, 12 and 16 must all be 2, followed by the WiFi name from
        // byte 20.
        assertEquals(2, status.getInt(8));
        assertEquals(2, status.getInt(12));
        assertEquals(2, status.getInt(16));
        assertEquals("TEST-WIFI", new String(status.array(), 20, status.limit() - 20));
    }

    @Test
    @Order(5)
    void settingsSavedThenLoaded() throws Exception {
        // The first line saves "boot text" and the second loads it; the reply echoes "B3" followed
        // by the content, and the file is BootSetting3.txt.
        server.sendLine("X B3boot text");
        server.sendLine("X B3");
        ByteBuffer loaded = server.next('X');
        assertEquals("B3boot text", new String(loaded.array(), 8, loaded.limit() - 8));
        assertEquals("boot text", Files.readString(Paths.get("BootSetting3.txt")));
        // Nothing was saved for "s9", so the load returns an empty string and the reply holds only
        // "s9".
        server.sendLine("X s9");
        loaded = server.next('X');
        assertEquals("s9", new String(loaded.array(), 8, loaded.limit() - 8));
    }

    @Test
    @Order(6)
    void unknownTypeIsAnsweredWithAnErrorFrame() throws Exception {
        server.sendLine("Q");
        // An unknown type 'Q' is answered with an 'E' frame carrying 256 at byte 8.
        assertEquals(256, server.next('E').getInt(8));
    }

    @Test
    @Order(7)
    void historianTimestampsFollowTheServerClock() throws Exception {
        server.sendLine("T " + (System.currentTimeMillis() + 3600000));
        // The server clock is one hour ahead. Dividing the offset by 10,000 and rounding must give
        // 360, which allows about 5 s of slack.
        waitFor(() -> Math.round(mainBIMG.myPiSystemClient.localTimeOffset / 10000f), 360);
    }

    @Test
    @Order(8)
    void channelClosedByTheServerIsReconnected() throws Exception {
        server.closeConnections();
        // After the server closes the channel the master slot must become free, and one round then
        // reconnects it.
        waitFor(() -> MainBIMG.isFree(NameChennalWS.MASTER) ? 1 : 0, 1);
        mainBIMG.keepGoing();
        assertNotNull(server.next('I'));
        waitFor(() -> WebSocketClientBIMG.getStateComm(NameChennalWS.MASTER), 2);
        // The fresh identity frame is followed by exactly one open connection on the server.
        assertEquals(1, server.connections());
    }

    @Test
    @Order(9)
    void redirectedMasterComesBackToTheDefaultServer() throws Exception {
        ServerStub other = new ServerStub(freePort(), 1003, "OtherServer");
        server.sendLine("R ws://127.0.0.1:" + other.port + "/rtu");
        // The redirect marks the master 1020, and the next round connects it to the other server,
        // UID 1003.
        waitFor(() -> WebSocketClientBIMG.getStateComm(NameChennalWS.MASTER), 1020);
        mainBIMG.keepGoing();
        waitFor(() -> (int) WebSocketClientBIMG.getCurrentServerUID(NameChennalWS.MASTER), 1003);

        // A threshold of 0 makes the search timer expire at once. The first round opens the search
        // channel and the second moves it into the master slot.
        WebSocketClientBIMG.autoSearchDefaultServerTimeThresholdSetting = 0; // no 'A' came in time
        mainBIMG.keepGoing();
        waitFor(() -> WebSocketClientBIMG.getStateComm(NameChennalWS.AUTODEFAULTSEARCH), 2);
        mainBIMG.keepGoing();
        assertEquals(1001, WebSocketClientBIMG.getCurrentServerUID(NameChennalWS.MASTER));
        assertEquals(mainBIMG.masterServerURI, mainBIMG.masterURI);
        // The other server's connection has to close, and the threshold is then restored for the
        // tests that follow.
        waitFor(other::connections, 0);
        WebSocketClientBIMG.autoSearchDefaultServerTimeThresholdSetting = 600000;
    }

    @Test
    @Order(10)
    void silentServerTimesTheChannelOut() throws Exception {
        // heartbeat every 60 s, and a server frame expected every 300 ms
        server.sendLine("H 0 60000 300");
        // With no frame from the server within 300 ms, the master state must reach 1018.
        waitFor(() -> WebSocketClientBIMG.getStateComm(NameChennalWS.MASTER), 1018);
    }

    @Test
    @Order(11)
    void autoSearchChannelTakesASlotThatNeverConnected() {
        // After the move, the search slot must hold no session and report state 1018.
        WebSocketClientBIMG.moveAutoDefaultSearchToDefaultSessionWSC(NameChennalWS.STANDBY);
        assertNull(WebSocketClientBIMG.getSessionWSC(NameChennalWS.AUTODEFAULTSEARCH));
        assertEquals(1018, WebSocketClientBIMG.getStateComm(NameChennalWS.AUTODEFAULTSEARCH));
    }
}
