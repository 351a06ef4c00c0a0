/*
 * Runs one connection loop to an SCPI instrument over TCP. The socket and its reader and writer
 * are static, so all instances share them. run() connects when no socket is open, then takes
 * commands from the shared QueueDeviceCmdSending and sends each one. For a query it reads a
 * one-line reply and passes it to the callback, prefixed with the command's serial. settingRefresh
 * turns a refresh specification into command strings, which run() queues again on a timer under
 * serials -1 and -2. Failures are recorded as numeric codes in stateProcessSocketCOM, which
 * callers poll and reset.
 */
package BIMG;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.regex.Pattern;

public class RunnableCOM_SCPI implements Runnable {

    /**
     * Receives each query reply as a ByteBuffer.
     */
    CallBackInterface myCallBack;
    /**
     * Set by the constructor and cleared when commandFirstStarting has been sent.
     */
    boolean firstStartingCOM_SCPI = false;

    /**
     * Milliseconds between enqueues of commandRefreshNormal.
     */
    long timeDelayN=3000;
    public void setTimeDelayN(long timeDelayN) { this.timeDelayN = timeDelayN;  }

    /**
     * Milliseconds between enqueues of commandRefreshEnergy.
     */
    long timeDelayE=75000;
    public void setTimeDelayE(long timeDelayE){ this.timeDelayE = timeDelayE; }
    /**
     * Both start at 0, so each refresh set is queued on the first polling pass after it is
     * configured.
     */
    long lastTimeN=0, lastTimeE=0;


    /**
     * Sent as one write; it ends in "?\n", so it is treated as a query and one reply is read under
     * serial 0.
     */
    String commandFirstStarting = "*CLS;*ESE 1;*SRE 32\n*IDN?\n";

    /**
     * Each buffer holds its serial as a big-endian int at position 0 inside a buffer of the size
     * parsed by settingRefresh.
     */
    ByteBuffer bufRefreshNormal;
    String commandRefreshNormal;
    ByteBuffer bufRefreshEnergy;
    String commandRefreshEnergy;
    ByteBuffer bufResponse ;
    String commandRefresh;



    public String settingRefresh(String settingRefreshStr, int operatingSerialNo) {

        // Braces become angle markers. For example, "8{{{{{a}}X?" becomes "8<<<<<a>>X?", which
        // splits on "<<<" into "8" and "<<a>>X?". The part before "<<<" gives the buffer size; it
        // must parse as an int and be at least 4 for putInt.
        String tempStr = settingRefreshStr.replaceAll(Pattern.quote("{{{"),"<<<").replaceAll(Pattern.quote("{{"), "<<").replaceAll(Pattern.quote("}}"), ">>");
        String[] commandSplitRefreshTmp = tempStr.split("<<<");
        int sizeByteBufferRefresh=4;
        // With no "<<<" or with more than one, the whole string is used and the size stays at 4.
        if (commandSplitRefreshTmp.length==2) {
            tempStr = commandSplitRefreshTmp[1];
            sizeByteBufferRefresh = Integer.valueOf(commandSplitRefreshTmp[0]) ;
        }

        // Serial -1 sets the normal refresh and serial -2 the energy refresh, which run() queues.
        // Any other serial sets commandRefresh.
        if (operatingSerialNo==-1) {
            commandRefreshNormal = settingRequestCommand(tempStr);
            bufRefreshNormal = ByteBuffer.allocate(sizeByteBufferRefresh).order(ByteOrder.BIG_ENDIAN).putInt(-1);
        } else if (operatingSerialNo==-2){
            commandRefreshEnergy = settingRequestCommand(tempStr);
            bufRefreshEnergy = ByteBuffer.allocate(sizeByteBufferRefresh).order(ByteOrder.BIG_ENDIAN).putInt(-2);
        } else {
            commandRefresh = settingRequestCommand(tempStr);
            bufResponse = ByteBuffer.allocate(sizeByteBufferRefresh).order(ByteOrder.BIG_ENDIAN).putInt(operatingSerialNo);
        }
        return null;
    }

    // Entries "<<name>>command" become their commands joined by "<<>>", the form
    // putSCPIcmdForSending splits.
    private String settingRequestCommand(String settingRefreshStr){
        StringBuilder commands = new StringBuilder();
        // Text before the first "<<" is ignored. "<<a>>X?<<b>>Y?" splits into "", "a>>X?" and
        // "b>>Y?", which gives "X?<<>>Y?". An entry with no ">>" or an empty command is skipped,
        // because split drops trailing empty strings.
        String[] commandSubSplit = settingRefreshStr.split("<<");
        for (int i = 1; i < commandSubSplit.length; i++) {
            String[] commandSubSplit1 = commandSubSplit[i].split(">>");
            if (commandSubSplit1.length >= 2)
                commands.append(commands.length() == 0 ? "" : "<<>>").append(commandSubSplit1[1]);
        }
        return commands.toString();
    }



    //-----------------------------------------------------------

   public static synchronized boolean closeSocket(){

        // The method is static synchronized, so it locks the class and not an instance. Setting
        // socketCOM to null makes run() reconnect on its next pass. If close throws, the socket
        // stays set and false is returned.
        try {
             if (socketCOM != null) {
                if (! socketCOM.isClosed())
                    socketCOM.close();
                socketCOM = null;
            }
            return true;
        }
        catch (IOException e) {
            System.err.println("socketCOM.close IOException=" + e.getMessage());
            return false;
        }
    }


    //-----------------------------------------------------------

    //来自SCPI设备命令的响应
    boolean responseFlag = false;
    public void setResponseFlag(boolean responseFlag) {
        this.responseFlag = responseFlag;
    }

    //-----------------------------------------------------------

    boolean enableDisplayFlag = false;
    boolean commandTimerFlag = false;
    /**
     * Static, so every instance and closeSocket act on the same connection.
     */
    static Socket socketCOM = null;
    static PrintWriter socketCOM_Out = null;
    static BufferedReader socketCOM_in = null;
    int OperatingSerialNo;
    InetAddress intetAddSCPI;
    public Socket getSocketCOM(){ return socketCOM;  }
    String hostName	= "10.0.0.2";
    int    portNumber = 4944;
    /**
     * Read timeout in milliseconds, applied only while a query reply is read.
     */
    int    timeoutSetting = 300000;
    /**
     * Last failure code: 10007 host unreachable, 10004 unknown host, 10002 connect I/O error,
     * 10010 no socket, 10001 read timeout, 10003 socket error, and 10042 other read I/O error.
     * 10022 and 10032 mean closing the socket also failed. A successful send does not clear the
     * code; only resetStateProcessSocketCOM does.
     */
    private int stateProcessSocketCOM ;
    public int checkStateProcessSocketCOM() { return stateProcessSocketCOM;  }
    public void resetStateProcessSocketCOM() { stateProcessSocketCOM = 0;  }
    QueueDeviceCmdSending myQueueComdSendingToDevice;




    //----------------------------------------------------------------------------------------------


    RunnableCOM_SCPI(String hostName,int portNumber,int timeoutSetting,
                     CallBackInterface mainThread,QueueDeviceCmdSending myQueueComdSendingToDevice,boolean enableDisplayFlag){
        this.hostName = hostName;
        this.portNumber = portNumber;
        this.timeoutSetting = timeoutSetting;
        firstStartingCOM_SCPI = true;
        this.myQueueComdSendingToDevice = myQueueComdSendingToDevice;
        myCallBack = mainThread;
        this.enableDisplayFlag = enableDisplayFlag;
    }

    /**
     * Static and true while some run() is inside its loop. A new run() that finds it set waits 10
     * s once and then goes on whether or not the flag has cleared.
     */
    public static  boolean inuseFlag=false;

    @Override
    public void run(){
        if (enableDisplayFlag)
            System.out.print("Starting the run() in RunnableCOM_SCPI!");

        if (inuseFlag) {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException sleepEx) {
                if (enableDisplayFlag)
                    System.out.print("Waiting for previous thread to be ended! ");
                Thread.currentThread().interrupt();
            }
        }

        inuseFlag = true;

        // Runs until the thread is interrupted. Each pass makes sure there is a connection and
        // then handles one command.
        while (!Thread.currentThread().isInterrupted()) {

            if (socketCOM == null) {

                if (enableDisplayFlag)
                    System.out.println("Socket SCPI run() " + hostName + "  " + String.valueOf(portNumber) + " " + String.valueOf(stateProcessSocketCOM));

                try {
                    intetAddSCPI = InetAddress.getByName(hostName);
                    // Waits up to 8 s for a reply. On failure, continue goes straight to the next
                    // attempt, so the retry rate is set by this wait.
                    if (!intetAddSCPI.isReachable(8000)) {
                        stateProcessSocketCOM = 10007;
                        if (enableDisplayFlag)
                            System.out.println(intetAddSCPI +" is not isReachable(8000)!");
                        continue;
                    }
                    if (Thread.currentThread().isInterrupted())
                        break;

                    // The PrintWriter is created with autoflush on, so each println is sent at
                    // once.
                    socketCOM = new Socket(hostName, portNumber);
                    socketCOM_Out = new PrintWriter(socketCOM.getOutputStream(), true);
                    socketCOM_in = new BufferedReader(new InputStreamReader(socketCOM.getInputStream()));

                } catch (UnknownHostException unknownHostEx) {
                    stateProcessSocketCOM = 10004;
                    continue;
                } catch (IOException ioEx) {
                    stateProcessSocketCOM = 10002;
                    if (enableDisplayFlag)
                        System.err.println(Thread.currentThread().getName() + " IOException in run() IP SCPI!");
                    continue;
                }
            }
            if (Thread.currentThread().isInterrupted())
                break;

            // closeSocket is public and static, so the socket can be null here. The loop pauses 1
            // s before trying again.
            if (socketCOM == null) {
                stateProcessSocketCOM = 10010;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException sleepEx) {
                    Thread.currentThread().interrupt();
                    continue;
                }
                continue;
            }

            //是否有新的命令需要发送，先发送命令
            Pair cmdForSending = null ;
            // The first command after the first connect is commandFirstStarting, serial 0.
            if (firstStartingCOM_SCPI) {
                firstStartingCOM_SCPI = false;
                cmdForSending = new Pair(0, commandFirstStarting);
            }

            // Spins in 100 ms sleeps until a command arrives, queueing each refresh set that is
            // due (serial -1 every timeDelayN, -2 every timeDelayE); an interrupt ends the thread.
            while (cmdForSending==null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
                long myTim = System.currentTimeMillis();
                // The timers are checked about every 100 ms. For example, with timeDelayN 3000 and
                // the last enqueue at t, the next one happens on the first pass at or after
                // t+3000. If the queue is full, the put is refused and the set is skipped until
                // the next period.
                if (commandRefreshNormal != null && myTim - lastTimeN >= timeDelayN) {
                    lastTimeN = myTim;
                    myQueueComdSendingToDevice.putSCPIcmdForSending(-1, commandRefreshNormal);
                }
                if (commandRefreshEnergy != null && myTim - lastTimeE >= timeDelayE) {
                    lastTimeE = myTim;
                    myQueueComdSendingToDevice.putSCPIcmdForSending(-2, commandRefreshEnergy);
                }
                cmdForSending = myQueueComdSendingToDevice.takeCommandForSending();
            }
            // Null here only after the sleep was interrupted, so the thread ends.
            if (cmdForSending == null)
                break;

            boolean responseFlag = false;
            String tmpCmdStr = cmdForSending.getValueStr();
            if (enableDisplayFlag)
                System.out.println("Socket SCPI run() " + String.valueOf(cmdForSending.getKey()) + "  " + (int) tmpCmdStr.charAt(tmpCmdStr.length()-1) + tmpCmdStr + Arrays.toString(tmpCmdStr.toCharArray()));

            // 查询命令（以?结尾）需要读取设备的响应
            if ( tmpCmdStr.endsWith("?") || tmpCmdStr.endsWith("?\n") || tmpCmdStr.endsWith("?\r\n")  ){
                if (enableDisplayFlag)
                    System.out.println("Socket SCPI run() 111" + String.valueOf(cmdForSending.getKey()) + "  " + tmpCmdStr + Arrays.toString(tmpCmdStr.toCharArray()));
                responseFlag = true;
            }

            // 发送命令
            socketCOM_Out.println(tmpCmdStr);
            // println adds the platform line separator after the command, even when the command
            // already ends in "\n".
            if (responseFlag) {
                try {
                    int operatingSerialNo = cmdForSending.getKey();
                    // The timeout applies only to this read and is set back to 0, which means no
                    // timeout, at the end.
                    socketCOM.setSoTimeout(timeoutSetting);//单位是毫秒
                    if (enableDisplayFlag)
                        System.out.println("Socket SCPI run() 5555 !!!!!!!!!!!" );
                    //此处应缓存全部的返回字串
                    char[] myReadBuffer = new char[400];
                    int num, ssizeget=0;
                    String responseStr;
                    do {
                        // Reads accumulate into a fixed 400-char buffer until the reply ends in a
                        // line break; a reply longer than that is cut, and end of stream drops the
                        // socket.
                        num =  socketCOM_in.read(myReadBuffer, ssizeget, myReadBuffer.length-ssizeget);
                        // read returns -1 at end of stream; this is thrown as a SocketException
                        // and ends up in the 10003 handler below.
                        if (num < 0)
                            throw new SocketException("SCPI device closed the connection");
                        ssizeget +=num;
                        responseStr = new String(myReadBuffer, 0, ssizeget);
                    }
                    while (!responseStr.endsWith("\n") && ssizeget < myReadBuffer.length);
                    // trim removes the final line break and any surrounding spaces before the
                    // reply is measured and sent on.
                    responseStr = responseStr.trim();
                    if (enableDisplayFlag)
                        System.out.println(responseStr + " length =" + String.valueOf(responseStr.length()));

                    socketCOM.setSoTimeout(0);
                    // Callback payload is the 4-byte big-endian serial followed by the reply
                    // bytes.
                    byte[] responseBytes = responseStr.getBytes();
                    ByteBuffer response = ByteBuffer.allocate(4+responseBytes.length);
                    response.order(ByteOrder.BIG_ENDIAN);
                    response.putInt(operatingSerialNo);
                    response.put(responseBytes);
                    myCallBack.mainThreadCallbackSCPI(response);

                } catch (SocketTimeoutException s) {
                    if (enableDisplayFlag)
                        System.err.println("SocketTimeoutException in run() COM_SCPI!");
                    stateProcessSocketCOM = 10001;
                    if (!closeSocket())
                        stateProcessSocketCOM = 10022;
                }catch (SocketException e) {
                    stateProcessSocketCOM = 10003;
                    if (!closeSocket())
                        stateProcessSocketCOM = 10032;
                }catch (IOException e) {
                    closeSocket();
                    stateProcessSocketCOM = 10042;
                }
            }
        }

        // Cleared only when the loop ends normally, so a later run() no longer waits.
        inuseFlag = false;
        if (enableDisplayFlag)
            System.out.println(Thread.currentThread().getName() + " is quited  in run() SCPI!");
    }

}
