/*
 * Polls a Modbus TCP meter on a worker thread and keeps its latest readings for display. The run
 * loop sends queued commands first. When none arrives within timeDelayN, it sends a fixed read
 * from register 1, and roughly once per timeDelayE it sends a second read from address 801. Each
 * reply gets a 4-byte key in front: the command key, or -1 and -2 for the two polls. The poll
 * replies are kept in responseTimerN and responseTimerE, which the getters read through each table
 * row's register number. Callers hand in requests through a synchronized flag with wait and
 * notify, and one static socket is opened on demand and dropped on any I/O failure.
 */
package BIMG;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class RunnableModBUS_PAC3200 implements Runnable{

	/**
	 * Source of commands for the run loop; each taken command's key becomes operatingSerialNo and
	 * its bytes are sent unchanged.
	 */
	QueueDeviceCmdSending myQueueComdSendingToDevice=null;
    /**
     * Column headers, one for each of the six columns of a dataProperty row.
     */
    String[] item_Name={"    Display Item Name    "," Unit ","  Value  ","  Low Limit ","  Up Limit "," Offset "};
    /**
	 * @return the item_Name
	 */
	public String[] getItem_Name() {
		return item_Name;
	}	
	
	/**
	 * @param item_Name the item_Name to set
	 */
	public void setItem_Name(String[] item_Name) {
		this.item_Name = item_Name;
	}
	
	/**
	 * @return the dataProperty
	 */
	public Object[][] getDataProperty() {
		return dataProperty;
	}

	/**
	 * @param dataProperty the dataProperty to set
	 */
	public void setDataProperty(Object[][] dataProperty) {
		this.dataProperty = dataProperty;
	}

	/**
	 * Column 5 is a register number. Rows up to Total Power Factor are floats of two registers
	 * each, hence the odd numbers 1 to 69. The " --- " row is a separator, and the rest are
	 * doubles of four registers each, starting at 801.
	 */
	Object[][] dataProperty = {//item name, unit, value, low limit, up limit, offset
            {"     Voltage Van","V"," --- "," --- "," --- ", "1"},
            {"     Voltage Vbn","V"," --- "," --- "," --- ", "3"},
            {"     Voltage Vcn","V"," --- "," --- "," --- ", "5"},
            {"     Voltage Vab","V"," --- "," --- "," --- ", "7"},
            {"     Voltage Vbc","V"," --- "," --- "," --- ", "9"},
            {"     Voltage Vca","V"," --- "," --- "," --- ", "11"},
            
            {"      Current Ia","A"," --- "," --- "," --- ", "13"},
            {"      Current Ib","A"," --- "," --- "," --- ", "15"},
            {"      Current Ic","A"," --- "," --- "," --- ", "17"},
    		
            {"  Apparent Power a","VA"," --- "," --- "," --- ", "19"},
            {"  Apparent Power b","VA"," --- "," --- "," --- ", "21"},
            {"  Apparent Power c","VA"," --- "," --- "," --- ", "23"},
            
            {"  Active Power a","W"," --- "," --- "," --- ", "25"},
            {"  Active Power b","W"," --- "," --- "," --- ", "27"},
            {"  Active Power c","W"," --- "," --- "," --- ", "29"},
            
            {"  Reactive Power a","Var"," --- "," --- "," --- ", "31"},
            {"  Reactive Power b","Var"," --- "," --- "," --- ", "33"},
            {"  Reactive Power c","Var"," --- "," --- "," --- ", "35"},
            
		    {"   Power Factor a",""," --- "," --- "," --- ", "37"},
		    {"   Power Factor b",""," --- "," --- "," --- ", "39"},
		    {"   Power Factor c",""," --- "," --- "," --- ", "41"},

            {"   THD-R Voltage a","%"," --- "," --- "," --- ", "43"},
            {"   THD-R Voltage b","%"," --- "," --- "," --- ", "45"},
            {"   THD-R Voltage c","%"," --- "," --- "," --- ", "47"},

            {"   THD-R Current a","%"," --- "," --- "," --- ", "49"},
            {"   THD-R Current b","%"," --- "," --- "," --- ", "51"},
            {"   THD-R Current c","%"," --- "," --- "," --- ", "53"},

            {"   Frequency  ","Hz"," --- "," --- "," --- ", "55"},
            
            {" Average Voltage ph-n","V"," --- "," --- "," --- ", "57"},
            {" Average Voltage ph-ph","V"," --- "," --- "," --- ", "59"},
            {"    Average Current ","A"," --- "," --- "," --- ", "61"},

            {" Total Apparent Power","VA"," --- "," --- "," --- ", "63"},
            {"    Total Active Power","W"," --- "," --- "," --- ", "65"},
            {" Total Reactive Power","VAR"," --- "," --- "," --- ", "67"},
            {"   Total Power Factor",""," --- "," --- "," --- ", "69"},

            {"   ---                "," --"," --- "," --- "," --- "," --- "},
            
            {" + Active Energy (Rate1)","Wh"," --- "," --- "," --- ", "801"},
            {" + Active Energy (Rate2)","Wh"," --- "," --- "," --- ", "805"},
            {" - Active Energy (Rate1)","Wh"," --- "," --- "," --- ", "809"},
            {" - Active Energy (Rate2)","Wh"," --- "," --- "," --- ", "813"},

            {"+ Reactive Energy (Rate1)","Varh"," --- "," --- "," --- ", "817"},
            {"+ Reactive Energy (Rate2)","Varh"," --- "," --- "," --- ", "821"},
            {"- Reactive Energy (Rate1)","Varh"," --- "," --- "," --- ", "825"},
            {"- Reactive Energy (Rate2)","Varh"," --- "," --- "," --- ", "829"},
            
            {" Apparent Energy (Rate1)","VAh"," --- "," --- "," --- ", "833"},
            {" Apparent Energy (Rate2)","VAh"," --- "," --- "," --- ", "837"},
            };
	
	CallBackInterface myCallBack;

    /**
     * Time of the last normal poll in milliseconds; it drives the wait for the next one.
     */
    private long lastTime=0;
	long timeDelayN=3000;
	/**
	 * @param timeDelayN the timeDelayN to set
	 */
	public void setTimeDelayN(long timeDelayN) {
		this.timeDelayN = timeDelayN;
	}

	/**
	 * ctTimeDelayE counts down by timeDelayN at each normal poll, and the energy poll is flagged
	 * when it goes below zero.
	 */
	long timeDelayE=15000,ctTimeDelayE=0;
	/**
	 * @param timeDelayE the timeDelayE to set
	 */
	public void setTimeDelayE(long timeDelayE) {
		this.timeDelayE = timeDelayE;
	}

	ByteBuffer requestTimerN=ByteBuffer.allocate(12);
	ByteBuffer requestTimerE=ByteBuffer.allocate(12);

	/**
	 * Each array is an MBAP header followed by the request. The header has a two-char transaction
	 * id, protocol 0, length 6 and unit 0xFF, and the request is function 3 (read holding
	 * registers) with a start address and a count. N reads 0x46 = 70 registers from address 1, and
	 * E reads 0x28 = 40 registers from 0x0321 = 801. The reply echoes the first byte, 'V' or 'W',
	 * and run uses it to tell the two apart.
	 */
	byte[] requestTimerArrayN={'V','P',0x00,0x00,0x00,0x06,(byte) 0xFF,0x03,0,0x01,0,0x46},
			requestTimerArrayE={'W','W',0x00,0x00,0x00,0x06,(byte) 0xFF,0x03,0x03,0x21,0,0x28};
	
	ByteBuffer request;
	int operatingSerialNo=-1;
	ByteBuffer response;
	/**
	 * A normal reply is 4 key bytes, 9 header bytes and 140 data bytes, 153 in all, which fits in
	 * 300; an energy reply is 4+9+80 = 93, which fits in 200. Until the first poll reply arrives,
	 * the getters read zeros from these zero-filled buffers.
	 */
	ByteBuffer responseTimerN=ByteBuffer.allocate(300),responseTimerE=ByteBuffer.allocate(200);

	/**
	 * Seven slots each, null until set; getLowLimit and getUpLimit unbox, so they throw
	 * NullPointerException for a slot that was never set.
	 */
	Float[] mLowLimit = new Float[7],mUpLimit = new Float[7];
	/**
	 * offsetSelected is a byte offset into responseTimerN when positive, the negated offset into
	 * responseTimerE when negative, and 0 for no value.
	 */
	int offsetSelected=9,indexSelected=0;

    /**
	 * @return the requestTimerArrayN
	 */
	public byte[] getRequestTimerArray() {
		return requestTimerArrayN;
	}

	/**
	 * @param requestTimerArray the requestTimerArrayN to set
	 */
	public void setRequestTimerArrayN(byte[] requestTimerArray) {
		// Replaces only the array. The constructor already copied the bytes into requestTimerN, so
		// the poll that is sent does not change.
		this.requestTimerArrayN = requestTimerArray;
	}

	/**
	 * @param requestTimerArrayE the requestTimerArrayE to set
	 */
	public void setRequestTimerArrayE(byte[] requestTimerArrayE) {
		// As with the N array, requestTimerE keeps the bytes copied in the constructor.
		this.requestTimerArrayE = requestTimerArrayE;
	}
	
	/**
	 * @return the requestTimerArrayE
	 */
	public byte[] getRequestTimerArrayE() {
		return requestTimerArrayE;
	}

	/**
	 * @param requestTimer the requestTimer to set
	 */
	public void setRequestTimer(ByteBuffer requestTimer) {
		// Replaces the buffer used for the normal poll; run writes its whole backing array.
		this.requestTimerN = requestTimer;
	}

	/**
	 * @param request the request to set
	 */
	public void setRequest(ByteBuffer request) {
		this.request = request;
	}
	
	/**
	 * @return the mLowLimit[index]
	 */
	public float getLowLimit(int index) {
		return mLowLimit[index];
	}

	/**
	 * @param lowLimit the mLowLimit[index] to set
	 */
	public void setLowLimit(float lowLimit,int index) {
		this.mLowLimit[index] = lowLimit;
	}

	/**
	 * @return the mUpLimit[index]
	 */
	public float getUpLimit(int index) {
		return mUpLimit[index];
	}

	/**
	 * @param upLimit the mUpLimit[index] to set
	 */
	public void setUpLimit(float upLimit,int index) {
		this.mUpLimit[index] = upLimit;
	}

	/**
	 * @return the indexSelected
	 */
	public int getIndexSelected() {
		return indexSelected;
	}

	/**
	 * @param index set the indexSelected to set
	 */
	public void setIndexSelected(int index) {
		// Maps a table row to a byte offset in a stored reply. A float at register off sits at
		// 2*off+11: 4 marker bytes, 7 header bytes, function code and byte count, and 2 bytes per
		// register, less 2*1 because the block starts at register 1. For example off 13 gives 37.
		// Doubles start at 801, so off 805 gives 2*4+13 = 21. The negative sign marks the double
		// block for getSelectedDataString. Row indexes above the table length throw here.
		if(index<0||index>69) return;
		int off=0;
		try {
			off = Integer.valueOf((String) dataProperty[index][5]);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// The separator row cannot be parsed: off stays 0, and offset 0 shows no value.
		if(off==0)
			offsetSelected=0;
		else if(off<800)
			offsetSelected=2*off+11;
		else offsetSelected=-(2*(off-801)+13);
		indexSelected = index;
	}

	public float getfData() {
		// The selected row's value, found by its register number as getSelectedDataString does.
		if(offsetSelected==0)
			return 0;
		// For a negative offset the sign is dropped, so -21 reads the double at byte 21 of the
		// energy reply and narrows it to float.
		return offsetSelected>0 ? responseTimerN.getFloat(offsetSelected) : (float) responseTimerE.getDouble(-offsetSelected);
	}
	
	public String getSelectedDataString() {
		if(offsetSelected==0)
			return "";
		if(offsetSelected>0)
			return String.format("%4.3f ",responseTimerN.getFloat(offsetSelected))+dataProperty[indexSelected][1];
		else
			return String.format("% ,.2f ",responseTimerE.getDouble(-offsetSelected))+dataProperty[indexSelected][1];
	}

	public String getDataString(int index,boolean withUnit) {
		if(index<0||index>69) return "";
		// Trimming lets the separator row " --- " match "---" and return empty instead of failing
		// to parse. For example, Current Ia has register 13 and reads the float at byte 37, while
		// register 801 reads the double at byte 13.
		String tmp =  ((String) dataProperty[index][5]).trim();
		if(tmp.startsWith("---")) return "";
		int off = Integer.valueOf(tmp);
		if(withUnit)
			{if(off<800)
				return String.format("%4.3f",responseTimerN.getFloat(2*off+11))+dataProperty[index][1];
			else
				return String.format("% ,.2f",responseTimerE.getDouble(2*(off-801)+13))+dataProperty[index][1];
			}
		else{
			if(off<800)
				return String.format("%4.3f",responseTimerN.getFloat(2*off+11));
			else
				return String.format("% ,.2f",responseTimerE.getDouble(2*(off-801)+13));
		}
		
	}
	
	/**
	 * Here index is a register number, not a table row: 13 reads byte 37, the same value as the
	 * Current Ia row.
	 */
	public float getfData(int index) {
		if(index<0||index>69) return 0;
		return responseTimerN.getFloat(2*index+11);
	}
	
	/**
	 * Takes a register number from 801 to 837. For example, 837 gives 2*36+13 = 85, the last 8
	 * bytes of the 93-byte energy reply.
	 */
	public double getdData(int index) {
		if(index<801||index>837) return 0;
		return responseTimerE.getDouble(2*(index-801)+13);
	}

	boolean testingFlag=false;
	/**
	 * Set by waitingToSetNewRequestTest; run clears it after a successful exchange.
	 */
	public void setTestingFlag() {
		testingFlag=true;
	 }

	/**
	 * @return the stateProcessSocketModBUS
	 */
	public int checkStateProcessSocketModBUS() {
		return stateProcessSocketModBUS;
	}

	public void resetStateProcessSocketModBUS() {
		stateProcessSocketModBUS = 0;
	}
	
	int stateProcessSocketModBUS=0,HeartBeaning=0;
	/**
	 * @return 8 before any activity, -1 on error, otherwise a counter cycling 0..7
	 */
	public int getHeartBeaning() {
		// Each call advances the counter, so a display that calls it once per refresh cycles
		// through eight steps while the link works.
		if(stateProcessSocketModBUS==0)
			return 8;
		else if(stateProcessSocketModBUS>10000)
			return -1;
		else
			return (HeartBeaning++) & 7;
	}

	boolean requestTimerFlag=false,requestAccTimerFlag=false;
	public void setRequestTimerFlag() {
		// With lastTime at 0, the wait timeDelayN + 0 - now is negative, so the normal poll
		// interval counts as already elapsed at the next loop.
		lastTime = 0l;
	 }
	
	public void setRequestAccTimerFlag() {
		// The energy poll goes out at the next loop in which the untimed queue take returns null.
		requestAccTimerFlag=true;
	 }
	


	/**
	 * One connection shared by every instance and by closeSocket; run opens it when null and it is
	 * cleared after each failure.
	 */
	static Socket socketModBUS = null;
	
	String nameSM = "10.25.188.131";
	InetAddress intetAddrModBusSM ;
	int portNumberModBusTCP_SM = 502;
	int timeoutSetting = 10*1000;
	boolean enableDisplayFlag=false;	
	/**
	 * @return the nameSM
	 */
	public String getNameSM() {
		return nameSM;
	}
	
	/**
	 * The arrays are copied into the poll buffers here, so the setters for the arrays do not
	 * affect buffers built earlier.
	 */
	RunnableModBUS_PAC3200(String nameSM,int timeoutSetting,CallBackInterface mainThread,QueueDeviceCmdSending myQueueComdSendingToDevice,boolean enableDisplay) {
        this.nameSM=nameSM;
        this.timeoutSetting = timeoutSetting;
        requestTimerN.put(requestTimerArrayN);
        requestTimerE.put(requestTimerArrayE);

		this.myQueueComdSendingToDevice = myQueueComdSendingToDevice;
		this.enableDisplayFlag= enableDisplay;
		myCallBack = mainThread;

	}

    /**
     * Like waitingToSetNewRequest, but with a 10 s wait, no buffer stored, and testingFlag set.
     */
    public synchronized boolean waitingToSetNewRequestTest() {
    	if(newRequestFlag)
    	{
    		try {
				wait(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    	setTestingFlag();
    	boolean tmp = newRequestFlag;
    	if(!tmp)setNewRequestFlag();
        return tmp;		
	}

    private boolean newRequestFlag=false;
    /**
     * A single wait of up to 20 s if a request is pending; it may end early on any notify. The
     * buffer is stored either way. Returning true means a request was still pending and the flag
     * was left as it was; returning false means the flag is now set.
     */
    public synchronized  boolean waitingToSetNewRequest(ByteBuffer request) {
    	if(newRequestFlag)
    	{
    		try {
				wait(20000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    	this.request=request;
    	boolean tmp = newRequestFlag;
    	if(!tmp)setNewRequestFlag();
        return tmp;
	}

	/**
	 * Waits the full time unless notified. If no request is pending afterwards, it passes the
	 * wakeup to one other waiter before returning the flag.
	 */
	public synchronized  boolean waitingNewRequestFlag(long waitingTime)
    {//waits up to waitingTime, then returns the current newRequestFlag
	    try {
				wait(waitingTime);
		    } catch (InterruptedException e) {
				e.printStackTrace();
			   }
		if(!newRequestFlag) notify(); 
		return newRequestFlag;
	}
	public synchronized  void setNewRequestFlag() {
		newRequestFlag = true;
		// notify wakes only one thread waiting on this instance's monitor.
		notify();
	}
	public synchronized  void clearNewRequestFlag() {
		// Called by run after a successful exchange, so one caller blocked in
		// waitingToSetNewRequest can go on.
		newRequestFlag = false;
		notify();
	}	
	
	/**
	 * Synchronized on the class, not on an instance. It returns true when there is no socket. If
	 * close throws, the field keeps the old socket and the method returns false.
	 */
	public static synchronized  boolean  closeSocket()
	{
		try {
			if(socketModBUS!=null) {
				if(!socketModBUS.isClosed()) socketModBUS.close();
					socketModBUS=null;				
			}
			return true;
		} catch (IOException e) {
            System.err.println("socketModBUS.close IOException="+e.getMessage());
            return false;
		}
	}
	
	public static boolean inuseFlag=false;
	@Override
	public void run() {
	    if(enableDisplayFlag)
	    	System.out.print( "Starting the run() in RunnableModBUS_PAC3200!");
	    
		// If another run has set the static flag, it sleeps 10 s once before claiming it. An
		// interrupt during the sleep restores the interrupt status, so the loop below never runs.
		if(inuseFlag) {
			try {
				Thread.sleep(10000L);//waiting for previous thread to be ended
				} catch (InterruptedException e3) {
			    if(enableDisplayFlag)
			    	System.out.print("Waiting for previous thread to be ended! ");
			    Thread.currentThread().interrupt();
				}
		}
		inuseFlag=true;	
		while(!Thread.currentThread().isInterrupted()) {
			if(enableDisplayFlag)
				System.err.println(Thread.currentThread().getName()+" at beginning while loop in run() PAC3200!");
			ByteBuffer requestData=null;
			// A command taken here goes out before either poll.
			Pair cmdForSending = myQueueComdSendingToDevice.takeCommandForSending();
			if(cmdForSending==null) {
				if(requestAccTimerFlag) {
					requestData = requestTimerE; 
			    	requestAccTimerFlag=false;
			    	requestTimerFlag=true;
				}
				else {
					long myTim = System.currentTimeMillis();
					// Remaining time to the next normal poll. For example, lastTime 10000, now
					// 11200 and timeDelayN 3000 give a wait of up to 1800 ms for a command.
					long tmp = timeDelayN + lastTime - myTim;
					cmdForSending = myQueueComdSendingToDevice.takeCommandForSending(tmp);
					if(cmdForSending==null) {
						requestData = requestTimerN;
						lastTime=myTim;
						requestTimerFlag=true;    		
						// With the defaults, the countdown goes 0 → -3000 → 12000 (energy
						// flagged), then 9000, 6000, 3000, 0, -3000 → 12000 (flagged again), so
						// one energy poll follows every fifth normal poll.
						ctTimeDelayE-=timeDelayN;
						if(ctTimeDelayE<0) {
							ctTimeDelayE+=timeDelayE;
					    	requestAccTimerFlag=true;
						}
					}
				}
			}
			
			if(cmdForSending!=null) {
                operatingSerialNo=cmdForSending.getKey();
                requestData=ByteBuffer.wrap(cmdForSending.getValueBytes());
			}
	        
			if(requestData==null)
				continue;

				// A failed lookup, ping or connect ends this round. The request taken this round
				// is not sent and is not put back.
				if(socketModBUS==null) 
				{		        
					try {
						intetAddrModBusSM=InetAddress.getByName(nameSM);
				      // Waits up to 8 s for a reachability check before opening the connection.
				      if((!intetAddrModBusSM.isReachable(8*1000)))
				        { stateProcessSocketModBUS = 10007; //7 is not isReachable(8*1000)
				        if(enableDisplayFlag)
				        	System.out.println(Thread.currentThread().getName()+": "+ intetAddrModBusSM+" is not isReachable(8000)!");
				          continue;
				        }
				        if (Thread.currentThread().isInterrupted()) {
				        	break;
	    				}
						socketModBUS = new Socket( intetAddrModBusSM, portNumberModBusTCP_SM);

					} catch (UnknownHostException e1) {
						stateProcessSocketModBUS = 10004;//4 is UnknownHostException
					      if(enableDisplayFlag)
						    System.err.println(Thread.currentThread().getName()+" UnknownHostException in run() PAC3200!");
						continue;
					} catch (IOException e1) {
						stateProcessSocketModBUS = 10002;//2 is IOException
					      if(enableDisplayFlag)
						    System.err.println(Thread.currentThread().getName()+" IOException in run() PAC3200!");
						continue;
					}
				}
	    			if (Thread.currentThread().isInterrupted()) {
	    				break;
	    				}
	
					try {
				    try {
						// The same timeout governs every read below; when it expires the socket is
						// dropped with state 10001.
						socketModBUS.setSoTimeout(timeoutSetting);
				    }
				    catch(NullPointerException n)
				    {
				    	if(enableDisplayFlag)
				    		System.err.println("java.lang.NullPointerException"+ String.valueOf(socketModBUS==null));
				    }
						int len=0;
				    	requestData.rewind();
				    	// The stream wrapper is not closed, since closing a socket's output stream
				    	// closes the socket.
				    	OutputStream outToServer = socketModBUS.getOutputStream();
						DataOutputStream out = new DataOutputStream(outToServer);
						
					    	byte[] tmp = requestData.array();
					    	len = tmp.length;
					if(enableDisplayFlag) {
					    System.out.print(String.format("len=%d request = ", len));
					    for(int i=0;i<len;++i)
					    System.out.print(String.format(" %02x", tmp[i]));
						System.out.print(" \n");
	                } 
			        // The whole backing array is written whatever the buffer's position, so a
			        // wrapped command must fill its array exactly.
			        out.write(requestData.array());

				    		byte buff[] = new byte[1024];

			    		int k = -1,total=0,frameLen=-1;
	
					// Reads until the MBAP length field is known and the whole frame has arrived,
					// or the 1024-byte buffer is full.
					while((k=socketModBUS.getInputStream().read(buff, total, buff.length-total))>-1){//waiting the 1st packet
				        total+=k;
				        if(frameLen<0 && total>=6) {
				        	// The length counts the bytes after byte 5. A normal poll reply has
				        	// 1+1+1+140 = 143, so frameLen is 149.
				        	len = ((buff[4]&0xff)<<8)|(buff[5]&0xff);//slaveResponseDataLen
				        	frameLen = len+6;
				        	if(frameLen>buff.length)
				        		throw new IOException("Modbus response length "+len+" exceeds buffer size");
				        }
				        if(frameLen>=0 && total>=frameLen)
				        	break;
				        if(total>=buff.length)
				        	break;
				    }
				    // End of stream before the whole frame arrived: no reply, and the socket is dropped.
				    if(k<0)
				    	throw new IOException("Modbus device closed the connection");
				    // Prefix with the command key so callers can match the reply.
				    if(total>0) {
				        // Layout: 4-byte key, then the raw frame, so the Modbus data starts at
				        // byte 13.
				        response = ByteBuffer.allocate(total+4);
				        response.order(ByteOrder.BIG_ENDIAN);	    
				        response.putInt(operatingSerialNo);
				        response.put(buff, 0, total);
				    }
				    if(enableDisplayFlag)
				        System.out.println("response = "+Arrays.toString(response.array()));
				    
				    if(requestTimerFlag) {
				    	requestTimerFlag=false;
						response.order(ByteOrder.BIG_ENDIAN);	    
						response.rewind();		    
			        	response.position(4);
				 		// Reads the echoed high byte of the transaction id. A poll reply with any
				 		// other byte is neither stored nor passed to the callback.
				 		byte tmpTransactionID_H = response.get();
				 	if(tmpTransactionID_H=='V')
				 	{
						response.position(0);
				        response.putInt(-1);
				        // The stored buffer and the one given to the callback are the same object;
				        // the getters use absolute reads, so its position does not matter to them.
				        responseTimerN = response;
							    myCallBack.mainThreadCallbackPAC3200(response);
				 	}
				 	else if(tmpTransactionID_H=='W')
				 	{
						response.position(0);    		    			    
				        response.putInt(-2);
				        responseTimerE = response;
							    myCallBack.mainThreadCallbackPAC3200(response);
				 	}
				    }
				    else {
				    	testingFlag=false;
				    	// A command reply keeps its command key, and its position is left after
				    	// the last byte.
				    	myCallBack.mainThreadCallbackPAC3200(response);
				    }
				// State 2 marks success; state 0 means nothing has finished yet, and values above
				// 10000 are error codes.
				stateProcessSocketModBUS=2;//2 is request done
					
			} catch (SocketTimeoutException s) {
				// Print out details of the exception here
				if(enableDisplayFlag) {
					System.err.println("SocketTimeoutException in run() PAC3200!");
				}
				stateProcessSocketModBUS=10001;//1 is SocketTimeoutException
				if(!closeSocket()) //socketModBUS.close IOException
					stateProcessSocketModBUS=10022;//22 is socketModBUS.close IOException
			} catch (SocketException e) {
				// SocketTimeoutException and SocketException are both IOException subclasses, so
				// these catches must stay before the general one.
				stateProcessSocketModBUS=10003;//3 is SocketException
				if(!closeSocket()) //socketModBUS.close IOException
					stateProcessSocketModBUS=10032;//32 is socketModBUS.close IOException
				} catch (IOException e) {
					closeSocket();
					stateProcessSocketModBUS=10042;//42 is IOException
	         }
		    // Only success clears the request flag. After an error it stays set, so a caller in
		    // waitingToSetNewRequest waits until its timeout.
		    if(stateProcessSocketModBUS==2){
			  clearNewRequestFlag();
		      testingFlag=false; }
		}
      	// Reached only after an interrupt; it releases the static flag for the next run.
      	inuseFlag=false;
      	if(enableDisplayFlag)
      		System.err.println(Thread.currentThread().getName()+" is quited  in run() PAC3200!");		          
	}
}
