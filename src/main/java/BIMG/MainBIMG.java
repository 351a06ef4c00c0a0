/*
 * Starts the RTU program and keeps it running. It reads the settings and builds one device
 * runnable, picked by the Device setting, which runs on a thread named "device". When a historian
 * URL is set it also starts the historian client, then opens the master WebSocket channel, plus a
 * standby channel in a double-server system. The main loop calls keepGoing once a second. Each
 * round reconnects freed channels, promotes a ready standby, steers the master back to its
 * configured server through the search channel, and restarts a dead device thread. Device replies
 * reach the server with the client UID in front, and server commands go to the device queue.
 */
package BIMG;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The start: reads the settings (args[0], default BIMG_Config.xml), joins the server link, the device
 * thread and the historian, then about once a second keeps the link and the device going.
 */
public class MainBIMG implements CallBackInterface {
    /**
     * Kept so that start and the WiFi callback can read further settings after construction.
     */
    final Config config;
    /**
     * The first 8 bytes of every data frame sent to the server; defaults to 1.
     */
    final long clientUID;
    final boolean doubleServerSystem;
    final boolean enableDisplayFlag;
    final URI masterServerURI, standbyServerURI; // as configured
    /**
     * These are swapped on failover or on an 'M' exchange, set by redirects, and reset to the
     * configured URIs by the default-server search.
     */
    URI masterURI, standbyURI; // where each channel connects now

    /**
     * Device reply frames wait here for the WebSocket sending thread; the pool holds at most 100
     * frames.
     */
    final WS_MsgForSendingPool myWS_MsgForSendingPool = new WS_MsgForSendingPool();
    /**
     * Server commands wait here for the device thread, in the form the chosen device expects.
     */
    final QueueDeviceCmdSending myQueueComdSendingToDevice = new QueueDeviceCmdSending();
    WebSocketClientBIMG myWebSocketClient;
    /**
     * After start exactly one of these three is non-null. Every callback tests pac3200, then be10,
     * and takes scpi when both are null.
     */
    RunnableModBUS_PAC3200 pac3200;
    RunnableModBUS_BE10 be10;
    RunnableCOM_SCPI scpi;
    /**
     * The same object as the non-null device field; the same runnable is reused each time the
     * device thread is restarted.
     */
    Runnable deviceRunnable;
    Thread deviceThread;
    /**
     * These two stay null unless the Pi-System_URL setting is non-empty, and the callbacks check
     * for that.
     */
    PiS_DataForSendingPool myPiS_DataForSendingPool;
    PiSystemClientBIMG myPiSystemClient;

    public MainBIMG(Config config) {
        this.config = config;
        // Long.parseLong throws NumberFormatException on a malformed UID, so the program stops at
        // construction.
        clientUID = Long.parseLong(config.getStringProperty("Client UID", "1"));
        // Boolean.parseBoolean yields true only for "true" in any letter case; anything else, a
        // typo included, means a single-server setup.
        doubleServerSystem = Boolean.parseBoolean(config.getStringProperty("Double Server System", "false"));
        enableDisplayFlag = Boolean.parseBoolean(config.getStringProperty("Enable Display", "false"));
        // The current target starts equal to the configured one; a malformed URI makes URI.create
        // throw IllegalArgumentException.
        masterURI = masterServerURI = URI.create(config.getStringProperty("Master Server URI", "ws://127.0.0.1:8025/rtu"));
        standbyURI = standbyServerURI = URI.create(config.getStringProperty("Standby Server URI", "ws://127.0.0.1:8026/rtu"));
    }

    /**
     * Runs forever; the settings file comes from the first argument when one is given.
     */
    public static void main(String[] args) throws InterruptedException {
        MainBIMG mainBIMG = new MainBIMG(new Config(args.length > 0 ? args[0] : "BIMG_Config.xml"));
        mainBIMG.start();
        while (true) {
            Thread.sleep(1000);
            // Upkeep runs on this thread while device callbacks arrive from the device thread, so
            // the methods that change the server URIs are synchronized with keepGoing.
            mainBIMG.keepGoing();
        }
    }

    public void start() {
        String deviceIP = config.getStringProperty("Device IP", "127.0.0.1");
        int timeout = Integer.parseInt(config.getStringProperty("Device Timeout", "10000"));
        // Any value other than BE10 or SCPI, an absent setting included, selects the PAC3200
        // runnable.
        switch (config.getStringProperty("Device", "PAC3200")) {
        case "BE10":
            // The Device ID is parsed as a signed byte, so values above 127 throw
            // NumberFormatException.
            deviceRunnable = be10 = new RunnableModBUS_BE10(deviceIP, Byte.parseByte(config.getStringProperty("Device ID", "10")),
                    timeout, this, myQueueComdSendingToDevice, enableDisplayFlag);
            break;
        case "SCPI":
            deviceRunnable = scpi = new RunnableCOM_SCPI(deviceIP, Integer.parseInt(config.getStringProperty("Device Port", "5025")),
                    timeout, this, myQueueComdSendingToDevice, enableDisplayFlag);
            break;
        default:
            deviceRunnable = pac3200 = new RunnableModBUS_PAC3200(deviceIP, timeout, this, myQueueComdSendingToDevice, enableDisplayFlag);
        }
        // The device thread starts before any server channel exists. Replies it hands over early
        // are queued in the sending pool, which drops them once 100 frames are waiting.
        startDeviceThread();

        // The historian pool and client exist only when a historian URL is configured.
        if (!config.getStringProperty("Pi-System_URL", "").isEmpty()) {
            myPiS_DataForSendingPool = new PiS_DataForSendingPool();
            myPiSystemClient = new PiSystemClientBIMG(Integer.parseInt(config.getStringProperty("TYPE_RTU", "4")), config,
                    myPiS_DataForSendingPool, enableDisplayFlag);
            myPiSystemClient.startPiDataSendingThread();
        }

        myWebSocketClient = new WebSocketClientBIMG(clientUID, config.getStringProperty("Client Name", "RTU"), this,
                myWS_MsgForSendingPool, true, enableDisplayFlag, doubleServerSystem);
        if (!doubleServerSystem) // keeps the unused standby slot taken, so onOpen hands new sessions to master or auto search
            WebSocketClientBIMG.setStateComm(NameChennalWS.STANDBY, 1);
        // The master channel is tried once here. If it fails, the first keepGoing round retries
        // it, and in a double-server system that round also swaps the targets.
        connect(NameChennalWS.MASTER, masterURI);
        if (doubleServerSystem && !isFree(NameChennalWS.MASTER)) // else onOpen would give it the master slot
            connect(NameChennalWS.STANDBY, standbyURI);
        // Starts the search timer at zero, so the first search for the default server waits a full
        // threshold after startup.
        WebSocketClientBIMG.resetAutoSearchDefaultServerTimer();
        WebSocketClientBIMG.startMsgSendingThread();
    }

    /**
     * A channel counts as free when its state is 0 or 1000 and above, for example 1018 or 1020 as
     * seen in the tests. States such as 1 (the standby placeholder) or 2 (ready) mark it taken.
     */
    static boolean isFree(NameChennalWS chennal) {
        int stateComm = WebSocketClientBIMG.getStateComm(chennal);
        return stateComm == 0 || stateComm >= 1000;
    }

    /** Returns 0 when the session opened, as connectToServer does. */
    static int connect(NameChennalWS chennal, URI serverPoint) {
        // Any session the slot still holds is closed before a new one is opened, so the slot never
        // ends up with two.
        WebSocketClientBIMG.closeChennalWS(chennal);
        return WebSocketClientBIMG.connectToServer(chennal, serverPoint);
    }

    /** One round of upkeep: server channels, the search for the default server, the device thread. */
    public synchronized void keepGoing() {
        // Case one: the master slot is free.
        if (isFree(NameChennalWS.MASTER)) {
            // A ready standby (state 2) takes over the master slot. The URIs are then swapped so
            // that masterURI names the server that session is really on. In the failover test,
            // stopping server A leaves the master on B with masterURI equal to the configured
            // standby URI.
            if (doubleServerSystem && WebSocketClientBIMG.getStateComm(NameChennalWS.STANDBY) == 2) {
                WebSocketClientBIMG.closeChennalWS(NameChennalWS.MASTER);
                WebSocketClientBIMG.moveStandbyToMasterSessionWSC();
                swapServerURIs();
            } else if (connect(NameChennalWS.MASTER, masterURI) != 0 && doubleServerSystem)
                swapServerURIs(); // the next round tries the other server; the auto search brings the master back
        } else if (doubleServerSystem && isFree(NameChennalWS.STANDBY))
            connect(NameChennalWS.STANDBY, standbyURI);

        // The search runs only when all of these hold: the timer has expired, the master is off
        // its configured server, the master is ready, and the standby slot is taken. In a
        // single-server system the standby slot is always held by the placeholder state 1.
        if (WebSocketClientBIMG.checkAutoSearchDefaultServerTimer() && !masterURI.equals(masterServerURI)
                && WebSocketClientBIMG.getStateComm(NameChennalWS.MASTER) == 2 && !isFree(NameChennalWS.STANDBY)) {
            // A ready search session replaces the master session. The target goes back to the
            // configured master and the timer restarts.
            if (WebSocketClientBIMG.getStateComm(NameChennalWS.AUTODEFAULTSEARCH) == 2) {
                WebSocketClientBIMG.moveAutoDefaultSearchToDefaultSessionWSC(NameChennalWS.MASTER);
                masterURI = masterServerURI;
                WebSocketClientBIMG.resetAutoSearchDefaultServerTimer();
                // In a double-server system a standby that had been moved off its configured
                // server is closed, and its target is reset to the configured standby URI.
                if (doubleServerSystem && !standbyURI.equals(standbyServerURI)) {
                    standbyURI = standbyServerURI;
                    WebSocketClientBIMG.closeChennalWS(NameChennalWS.STANDBY);
                }
            } else if (isFree(NameChennalWS.AUTODEFAULTSEARCH))
                connect(NameChennalWS.AUTODEFAULTSEARCH, masterServerURI);
        }

        // A device runnable that has ended, for example a BE10 after a timeout, has its state
        // reset and then runs again on a new thread.
        if (!deviceThread.isAlive()) {
            if (pac3200 != null)
                pac3200.resetStateProcessSocketModBUS();
            else if (be10 != null)
                be10.resetStateProcessSocketModBUS();
            else
                scpi.resetStateProcessSocketCOM();
            startDeviceThread();
        }
    }

    void startDeviceThread() {
        // A new Thread is needed on every restart, because a Java Thread cannot be started twice.
        deviceThread = new Thread(deviceRunnable, "device");
        deviceThread.start();
    }

    /** A data frame to the server: this client's UID as header, then the reply as handed over. */
    void sendToServer(byte[] reply) {
        // For example, a 13-byte reply becomes a 21-byte frame with the UID in bytes 0 to 7 and
        // the reply's serial at byte 8. The position is left at the end, since the pool's sender
        // uses the whole array.
        ByteBuffer frame = ByteBuffer.allocate(8 + reply.length).putLong(clientUID).put(reply);
        // If 100 frames are already waiting, the frame is dropped rather than blocking the device
        // thread.
        if (!myWS_MsgForSendingPool.putMsgForSending(frame))
            System.err.println("WS sending pool full: device reply dropped");
    }

    @Override
    public void mainThreadCallbackPAC3200(ByteBuffer response) {
        sendToServer(response.array());
        // An absolute read of the serial that leads the reply; the buffer's position is left
        // unchanged.
        int serial = response.getInt(0);
        // Serials -1 and -2 come from the timed normal and energy reads. Negating a serial gives
        // tag map index 1 or 2, so -1 goes to index 1.
        if (myPiS_DataForSendingPool != null && (serial == -1 || serial == -2)) {
            try {
                // Waits at most 100 ms for room in the historian pool.
                myPiS_DataForSendingPool.putDataForSending(-serial, response.array());
            } catch (InterruptedException e) {
                System.err.println("InterruptedException in putDataForSending(PiS)");
            }
        }
    }

    @Override
    public void mainThreadCallbackBE10(ByteBuffer response) {
        sendToServer(response.array());
    }

    @Override
    public void mainThreadCallbackSCPI(ByteBuffer response) {
        sendToServer(response.array());
    }

    @Override
    public void mainThreadCallbackWS(ByteBuffer byteMessage) {
        // A relative read: the serial is taken from the current position, and everything after it
        // is the command.
        int serial = byteMessage.getInt();
        byte[] command = new byte[byteMessage.remaining()];
        byteMessage.get(command);
        if (pac3200 != null)
            myQueueComdSendingToDevice.putModbusCmdForSending(serial, command);
        else if (be10 != null) {
            // A BE10 command is text that settingRefresh turns into a set of requests; nothing is
            // queued when it returns null.
            PairBE10 request = be10.settingRefresh(new String(command), serial);
            if (request != null)
                myQueueComdSendingToDevice.putModbusCmdForSendingBE10(request);
        } else if (serial == -1 || serial == -2)
            scpi.settingRefresh(new String(command), serial);
        else
            myQueueComdSendingToDevice.putSCPIcmdForSending(serial, new String(command));
    }

    @Override
    public void mainThreadCallbackWS_NormalRefreshSetting(ByteBuffer byteMessage) {
        // A payload of 8 bytes or more carries a new period as a long. A shorter one asks for an
        // immediate read, which only PAC3200 and BE10 handle here. In the tests "N 250" sets
        // timeDelayN to 250.
        if (byteMessage.remaining() >= 8) {
            long timeDelayN = byteMessage.getLong();
            if (pac3200 != null)
                pac3200.setTimeDelayN(timeDelayN);
            else if (be10 != null)
                be10.setTimeDelayN(timeDelayN);
            else
                scpi.setTimeDelayN(timeDelayN);
        } else if (pac3200 != null)
            pac3200.setRequestTimerFlag();
        else if (be10 != null)
            be10.setRequestTimerFlagN();
    }

    @Override
    public void mainThreadCallbackWS_EnergyRefreshSetting(ByteBuffer byteMessage) {
        // Same split as the normal refresh. In the tests a bare "E" triggers a PAC3200 energy read
        // that arrives within 2 s.
        if (byteMessage.remaining() >= 8) {
            long timeDelayE = byteMessage.getLong();
            if (pac3200 != null)
                pac3200.setTimeDelayE(timeDelayE);
            else if (be10 != null)
                be10.setTimeDelayE(timeDelayE);
            else
                scpi.setTimeDelayE(timeDelayE);
        } else if (pac3200 != null)
            pac3200.setRequestAccTimerFlag();
        else if (be10 != null)
            be10.setRequestTimerFlagE();
    }

    /** The historian's timestamps follow the server's clock; the machine's own clock is never set. */
    @Override
    public void mainThreadCallbackWS_ServerSettingTime(String serverTime) {
        try {
            // The pattern matches the text form of Date.toString, read with US day and month
            // names. In the test, a server clock one hour ahead gives an offset near 3,600,000 ms.
            long serverMillis = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(serverTime).getTime();
            if (myPiSystemClient != null)
                myPiSystemClient.localTimeOffset = (int) (serverMillis - System.currentTimeMillis());
        } catch (ParseException e) {
            System.err.println("Server time not understood: " + serverTime);
        }
    }

    @Override
    public synchronized void mainThreadCallbackWS_ExchangeServerWS() {
        // The sessions swap slots first and the URIs follow. Because both methods are synchronized
        // with keepGoing, a round never sees one swapped without the other.
        WebSocketClientBIMG.exchangeSessionWSC();
        swapServerURIs();
    }

    /** The channels' sessions changed slots, so their servers do too. */
    void swapServerURIs() {
        URI tmpURI = masterURI;
        masterURI = standbyURI;
        standbyURI = tmpURI;
    }

    /** The channel (already marked 1020) reconnects at the next upkeep, to the named server or the configured one. */
    @Override
    public synchronized void mainThreadCallbackWS_ServerRedirecting(boolean masterFlag, String assignedServerName) {
        // A null name sends the channel back to its configured server. The 1020 state makes the
        // slot free, so the next keepGoing reconnects it to this URI.
        if (masterFlag)
            masterURI = assignedServerName == null ? masterServerURI : URI.create(assignedServerName);
        else
            standbyURI = assignedServerName == null ? standbyServerURI : URI.create(assignedServerName);
    }

    @Override
    public void mainThreadCallbackWS_PiSystemSetting(byte[] ipBuf, String rootElementWebID) {
        // The call is ignored when there is no historian client or no address buffer.
        if (myPiSystemClient != null && ipBuf != null)
            myPiSystemClient.setPiSystemToInitialization(1, ipBuf, rootElementWebID);
    }

    static String settingFileName(boolean bootFlag, char index) {
        // For example, true with '3' gives "BootSetting3.txt", and false with '9' gives
        // "Setting9.txt". Both are relative to the working directory.
        return (bootFlag ? "BootSetting" : "Setting") + index + ".txt";
    }

    @Override
    public void mainThreadCallbackWS_SavingToFile(boolean bootFlag, char index, String setting) {
        try {
            // Creates the file or overwrites it, and writes it as UTF-8.
            Files.writeString(Paths.get(settingFileName(bootFlag, index)), setting);
        } catch (IOException e) {
            System.err.println("Setting not saved: " + e.getMessage());
        }
    }

    @Override
    public String mainThreadCallbackWS_LoadingFromFile(boolean bootFlag, char index) {
        try {
            // A missing file loads as an empty string without a message. Other read errors are
            // reported and also give "".
            return Files.readString(Paths.get(settingFileName(bootFlag, index)));
        } catch (NoSuchFileException e) {
            return "";
        } catch (IOException e) {
            System.err.println("Setting not loaded: " + e.getMessage());
            return "";
        }
    }

    @Override
    public String mainThreadCallbackWS_CurrentWiFiRouter() {
        // The name comes only from the settings; the status test expects "TEST-WIFI" from it.
        return config.getStringProperty("WiFi Router", "");
    }

    @Override
    public int mainThreadCallbackWS_DeviceCommState() {
        // Checks the device fields in the same order as the other callbacks.
        if (pac3200 != null)
            return pac3200.checkStateProcessSocketModBUS();
        if (be10 != null)
            return be10.checkStateProcessSocketModBUS();
        return scpi.checkStateProcessSocketCOM();
    }

    @Override
    public int mainThreadCallbackWS_PiSystemState() {
        // Reports 0 when no historian client was started.
        return myPiSystemClient == null ? 0 : myPiSystemClient.checkStatePiS();
    }
}
