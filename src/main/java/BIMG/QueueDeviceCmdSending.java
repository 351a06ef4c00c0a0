/*
 * Holds two outgoing command queues for devices: one of PairBE10 items and one of Pair items that
 * carry an operating serial number and a command. Every method except the two isEmpty checks locks
 * this object's monitor, so producer threads and a sending thread can share one instance. Each put
 * refuses to add when its queue already holds 100 or more items. Each take returns the oldest item
 * or null; the versions with a delay poll in 10 ms waits until an item arrives or the delay runs
 * out. SCPI strings are split on "<<>>" into separate newline-terminated commands.
 */
package BIMG;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class QueueDeviceCmdSending {


    /**
     * FIFO of BE10 requests; only putModbusCmdForSendingBE10 adds to it, and the two
     * takeCommandForSendingBE10 methods remove from it.
     */
    private Queue<PairBE10> queueBE10 = new LinkedList<>();

    /**
     * Each pass takes 10 from delay and waits up to 10 ms. For example, delay 25 gives passes at
     * 25, 15 and 5, so about 30 ms in all. A delay of 0 or less checks once without waiting, and
     * null means the queue was still empty.
     */
    public synchronized PairBE10 takeCommandForSendingBE10(long delay) {

            while (queueBE10.isEmpty() && delay>0) {

                delay -= 10;
                try {
                    // wait releases this monitor, so producers can add meanwhile; an interrupt is
                    // printed, kept for the caller, and ends the wait.
                    wait(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (queueBE10.isEmpty()) {
                return null;
            } else
                return queueBE10.remove();
     }

    /**
     * Returns at once: the head of the queue, or null if the queue is empty.
     */
    public synchronized PairBE10 takeCommandForSendingBE10() {
             if (queueBE10.isEmpty()) {
                return null;
            } else
                return queueBE10.remove();
   }


    public boolean isEmptyCommandForSendingQueueBE10(){
        return queueBE10.isEmpty();
    }

    public synchronized boolean putModbusCmdForSendingBE10(PairBE10 request) {

        // Once the queue is full the request is dropped and false is returned, so the caller must
        // keep or retry it.
        if(queueBE10.size() >= 100)
            return false;
        else {
            //向队列中加入数据
            queueBE10.add(request);

            return true;
        }
    }

    /**
     * Shared FIFO of serial/command pairs; both Modbus byte commands and SCPI strings go into it,
     * and the sender takes them in insertion order.
     */
    private  Queue<Pair> queueWS = new LinkedList<>();

    public synchronized boolean putModbusCmdForSending(int OperatingSerialNo , byte[] bytesCmd) {
        if(queueWS.size() >= 100)
            return false;
        else {
            queueWS.add(new Pair(OperatingSerialNo, bytesCmd));
            return true;
        }
    }

    /**
     * The size limit is checked once before the loop, so every part of one string is added
     * together. For example, "A<<>>B?\n" adds "A\n" and "B?\n", both with the same serial.
     */
    public synchronized boolean putSCPIcmdForSending(int OperatingSerialNo ,String strCmd) {

        if(queueWS.size() >= 100)
            return false;
        else {
            // A null string adds nothing and reports false, the same as a full queue.
            if (strCmd==null)
                return false;

            String[] commandSplit = strCmd.split("<<>>");

            for(int i=0;i<commandSplit.length;i++) {
                if (commandSplit[i].endsWith("\n"))
                    queueWS.add(new Pair(OperatingSerialNo, commandSplit[i]));
                else
                    queueWS.add(new Pair(OperatingSerialNo, commandSplit[i]+"\n"));
            }
            return true;
        }
    }


    /**
     * Adds the list as it stands, with no splitting and no newline added.
     */
    public synchronized boolean putSCPIcmdForSending(List<Pair> listRefresh) {
        if(queueWS.size() >= 100) {
            return false;
        }
        queueWS.addAll(listRefresh);
        return true;
    }

    /**
     * Works the same way as the BE10 version above, with the same 10 ms steps and the same null
     * result when nothing arrives in time.
     */
    public synchronized Pair takeCommandForSending(long delay) {
        while (queueWS.isEmpty() && delay>0) {
            delay -= 10;
            try {
                wait(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (queueWS.isEmpty()) {
            return null;
        } else
            return queueWS.remove();
    }

    public synchronized Pair takeCommandForSending() {
        if (queueWS.isEmpty()) {
            return null;
        } else
            return queueWS.remove();
    }


    public boolean isEmptyCommandForSendingQueue(){
        return queueWS.isEmpty();
    }


}
