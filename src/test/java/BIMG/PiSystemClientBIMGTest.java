/*
 * Tests that meter readings handed to MainBIMG.mainThreadCallbackPAC3200 reach an HTTPS historian
 * (a PiWebApiStub on a free local port) as one POST per tag, and how the client's state follows
 * refused logins, host changes and tag-map files. The tests run in @Order sequence and share
 * state: the static historian, its posts queue, its lookups counter and the tag-map XML files in
 * the working directory. Test 2 relies on the maps that test 1 writes, while tests 5 and 6 delete
 * them first. startHistorian clears PiSystemClientBIMG's static thread fields, builds a client
 * over a pool shared with MainBIMG, and starts its sending thread before any reply is fed in.
 */
package BIMG;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.PiWebApiStub;

/** The historian against its stand-in, fed through MainBIMG's meter callback. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PiSystemClientBIMGTest {
    static PiWebApiStub historian;
    static int piPort;

    @BeforeAll
    static void startStandIn() throws Exception {
        // With no tag-map files present, the first test's client has to build its maps by looking
        // them up on the historian.
        MainBIMGTest.deleteTagMaps();
        // The port is picked once and kept for all tests, because every client built later is
        // configured with it.
        piPort = MainBIMGTest.freePort();
        historian = MainBIMGTest.startHistorianStandIn(piPort);
    }

    /** A historian joined to MainBIMG as its start joins it; each gets a thread of its own. */
    static MainBIMG startHistorian(String userAndPassword) throws Exception {
        return startHistorian(new Config(MainBIMGTest.settings("127.0.0.7", 1, 0, piPort, userAndPassword)));
    }

    static MainBIMG startHistorian(Config config) {
        // myThread and inuseFlag are static, so each test clears whatever the previous test's
        // client left in them before a new client is built.
        PiSystemClientBIMG.myThread = null;
        PiSystemClientBIMG.inuseFlag = false;
        MainBIMG mainBIMG = new MainBIMG(config);
        // MainBIMG and the client get the same pool, so data that the callback puts in is what the
        // sending thread takes out.
        mainBIMG.myPiS_DataForSendingPool = new PiS_DataForSendingPool();
        mainBIMG.myPiSystemClient = new PiSystemClientBIMG(4, config, mainBIMG.myPiS_DataForSendingPool, false);
        mainBIMG.myPiSystemClient.startPiDataSendingThread();
        return mainBIMG;
    }

    /** A normal-block meter reply as the PAC3200 runnable hands it over: register 2i+1 holds i + 0.5. */
    static ByteBuffer meterReply() {
        // The bytes follow a Modbus TCP frame: two id bytes, protocol 0, length 143 (unit,
        // function 3, byte count 140 and the 140 data bytes), then 35 floats. The leading int -1
        // is the key that marks the normal block.
        ByteBuffer reply = ByteBuffer.allocate(4 + 9 + 140).putInt(-1).put(new byte[] { 'V', 'P', 0, 0, 0, (byte) 143, -1, 3, (byte) 140 });
        for (int i = 0; i < 35; i++)
            reply.putFloat(i + 0.5f);
        return reply;
    }

    @Test
    @Order(1)
    void missingMapIsBuiltWrittenAndUsedForEachValue() throws Exception {
        MainBIMG mainBIMG = startHistorian("BIMG:secret");
        // The time is taken before the callback, so a timestamp that the client builds from its
        // own clock must land within 2 s of it.
        long sent = System.currentTimeMillis();
        mainBIMG.mainThreadCallbackPAC3200(meterReply());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The posted timestamp is parsed as UTC, so a client that stamped local time would fail
        // the 2 s check.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Row 1 gives the tags in posting order: tag i must arrive carrying the i-th float of the
        // reply, i + 0.5.
        String[] tagNames = mainBIMG.myPiSystemClient.AttrTagName[1];
        String timestamp = null;
        for (int i = 0; i < tagNames.length; i++) {
            // A post missing after 10 s leaves post null, and the test then fails on the next
            // line.
            String[] post = historian.posts.poll(10, TimeUnit.SECONDS);
            assertArrayEquals(new String[] { tagNames[i], String.valueOf(i + 0.5f) }, new String[] { post[1], post[3] });
            // The first post fixes the timestamp, and every later post from the same reply must
            // carry exactly the same one.
            timestamp = timestamp == null ? post[2] : timestamp;
            assertEquals(timestamp, post[2]);
        }
        assertTrue(Math.abs(format.parse(timestamp).getTime() - sent) < 2000);
        assertTrue(timestamp.matches("[-0-9]{10} [:0-9]{8}\\.[0-9]{3}"), timestamp); // milliseconds
        // Four lookups means two maps (N and E) with two requests each, one for the element list
        // and one for its attributes.
        assertEquals(4, historian.lookups.get());
        assertTrue(Files.readString(Paths.get("MapTagPiSforAC_MeterN.xml")).contains("<TagName>PFsum</TagName>"));
        assertTrue(Files.exists(Paths.get("MapTagPiSforAC_MeterE.xml")));
    }

    @Test
    @Order(2)
    void presentMapLoadsWithoutLookups() throws Exception {
        MainBIMG mainBIMG = startHistorian("BIMG:secret");
        // Posts left over from test 1 are dropped, so that the first poll sees a post from this
        // test.
        historian.posts.clear();
        mainBIMG.mainThreadCallbackPAC3200(meterReply());
        mainBIMG.mainThreadCallbackPAC3200(meterReply());
        String[] post = historian.posts.poll(10, TimeUnit.SECONDS);
        assertArrayEquals(new String[] { "Van", "0.5" }, new String[] { post[1], post[3] });
        // The counter is still at 4 from test 1, so the maps were loaded from the files that test
        // wrote.
        assertEquals(4, historian.lookups.get());
        MainBIMGTest.waitFor(mainBIMG.myPiSystemClient::checkStatePiS, 2);
    }

    @Test
    @Order(3)
    void refusedPostLeavesTheStateAt401() throws Exception {
        // The wrong password makes the historian answer 401, and checkStatePiS is expected to
        // report that HTTP status.
        MainBIMG mainBIMG = startHistorian("BIMG:wrong");
        mainBIMG.mainThreadCallbackPAC3200(meterReply());
        mainBIMG.mainThreadCallbackPAC3200(meterReply());
        MainBIMGTest.waitFor(mainBIMG.myPiSystemClient::checkStatePiS, 401);
    }

    @Test
    @Order(4)
    void historianSettingMovesThePostsToTheNamedHost() throws Exception {
        MainBIMG mainBIMG = startHistorian("BIMG:secret");
        mainBIMG.mainThreadCallbackWS_PiSystemSetting(new byte[] { 127, 0, 0, 9 }, "ROOT");
        mainBIMG.mainThreadCallbackPAC3200(meterReply());
        mainBIMG.mainThreadCallbackPAC3200(meterReply());
        MainBIMGTest.waitFor(mainBIMG.myPiSystemClient::checkStatePiS, 1000); // nothing listens there
        // Switching back at run time, without building a new client, must send the following posts
        // to the historian again.
        mainBIMG.mainThreadCallbackWS_PiSystemSetting(new byte[] { 127, 0, 0, 1 }, "ROOT");
        historian.posts.clear();
        mainBIMG.mainThreadCallbackPAC3200(meterReply());
        mainBIMG.mainThreadCallbackPAC3200(meterReply());
        assertNotNull(historian.posts.poll(10, TimeUnit.SECONDS));
    }

    @Test
    @Order(5)
    void refusedLookupLeavesTheThreadRunning() throws Exception {
        // With the maps deleted, the client has to look them up, and the wrong password makes that
        // lookup fail with 401.
        MainBIMGTest.deleteTagMaps();
        MainBIMG mainBIMG = startHistorian("BIMG:wrong");
        MainBIMGTest.waitFor(mainBIMG.myPiSystemClient::checkStatePiS, 401);
        assertTrue(PiSystemClientBIMG.myThread.isAlive());
    }

    @Test
    @Order(6)
    void withoutAnElementNameTheDefaultOneIsLookedUp() throws Exception {
        MainBIMGTest.deleteTagMaps();
        // The settings file is read, changed and written back, so that Config loads it without the
        // element-name key.
        Properties settings = new Properties();
        String fileName = MainBIMGTest.settings("127.0.0.7", 1, 0, piPort, "BIMG:secret");
        try (FileInputStream in = new FileInputStream(fileName)) {
            settings.loadFromXML(in);
        }
        settings.remove("Pi-System Element Name");
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            settings.storeToXML(out, null);
        }
        // lookups is shared across tests, so the count is read before this client starts and only
        // the increase is checked.
        int lookups = historian.lookups.get();
        startHistorian(new Config(fileName));
        MainBIMGTest.waitFor(historian.lookups::get, lookups + 2); // the element list for each map
    }
}
