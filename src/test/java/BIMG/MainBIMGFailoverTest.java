/*
 * Tests failover in a double-server system that starts with only server B running. The master
 * channel fails on A, swaps targets and lands on B. When A appears it takes the standby slot, and
 * an 'M' from A swaps the two channels. When A stops, the ready standby on B becomes master again
 * and meter data keeps arriving.
 */
package BIMG;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import stubs.ModbusDeviceStub;
import stubs.ServerStub;

/**
 * A double-server system: with the master server down the master channel tries the other server, 'M' swaps
 * master and standby, and a ready standby takes over a lost master.
 */
class MainBIMGFailoverTest {

    @Test
    void masterChannelTriesTheOtherServerThenStandbySwapsAndTakesOver() throws Exception {
        new ModbusDeviceStub("127.0.0.6", "1=float:230.5");
        int portA = MainBIMGTest.freePort(), portB = MainBIMGTest.freePort();
        // At first only B (UID 1002) runs; the master port is left free.
        ServerStub serverB = new ServerStub(portB, 1002, "ServerB");
        // A standby port above 0 turns on the double-server setting.
        MainBIMG mainBIMG = new MainBIMG(new Config(MainBIMGTest.settings("127.0.0.6", portA, portB, 0, "")));
        mainBIMG.start();
        // The first round fails on A and swaps the targets; the second round connects the master
        // to B.
        mainBIMG.keepGoing();
        mainBIMG.keepGoing();
        MainBIMGTest.waitFor(() -> WebSocketClientBIMG.getStateComm(NameChennalWS.MASTER), 2);
        assertEquals(1002, WebSocketClientBIMG.getCurrentServerUID(NameChennalWS.MASTER));

        ServerStub serverA = new ServerStub(portA, 1001, "ServerA");
        // The standby target is now A's URI, so this round connects the standby to server A, whose
        // UID is 1001.
        mainBIMG.keepGoing();
        MainBIMGTest.waitFor(() -> WebSocketClientBIMG.getStateComm(NameChennalWS.STANDBY), 2);
        assertEquals(1001, WebSocketClientBIMG.getCurrentServerUID(NameChennalWS.STANDBY));

        // The 'M' line makes the channels swap, so the master is then on 1001.
        serverA.sendLine("M");
        MainBIMGTest.waitFor(() -> (int) WebSocketClientBIMG.getCurrentServerUID(NameChennalWS.MASTER), 1001);

        serverA.stop();
        // Once the master is free and the standby on B is ready, one round promotes B. masterURI
        // then equals the configured standby URI.
        MainBIMGTest.waitFor(() -> MainBIMG.isFree(NameChennalWS.MASTER) ? 1 : 0, 1);
        mainBIMG.keepGoing();
        assertEquals(1002, WebSocketClientBIMG.getCurrentServerUID(NameChennalWS.MASTER));
        assertEquals(2, WebSocketClientBIMG.getStateComm(NameChennalWS.MASTER));
        assertEquals(mainBIMG.standbyServerURI, mainBIMG.masterURI);
        serverB.clearReceived();
        // After old frames are cleared, the next timed read with serial -1 still reaches B, with
        // the float at 13 bytes past the UID.
        assertEquals(230.5f, MainBIMGTest.nextData(serverB, -1).getFloat(8 + 13));
    }
}
