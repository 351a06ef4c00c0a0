/*
 * Polls a device over Modbus TCP from a worker thread, turning command strings into request frames
 * and gathering read results into one ByteBuffer per refresh. settingRefresh parses a markup
 * string into BE10_Data entries: writes (function 16) for positive addresses and reads (function
 * 3) for zero or negative ones. It either stores them as the periodic normal (-1) or energy (-2)
 * refresh, or returns them paired with a new buffer. run sends a queued command when one is
 * available; otherwise it sends the normal refresh every timeDelayN ms and the energy refresh
 * every timeDelayE ms. It writes each frame on one static socket shared by all instances, decodes
 * 4-byte read replies into each entry's slot and hands the buffer to the callback. A socket error
 * records a code above 10000 in stateProcessSocketModBUS, closes the socket and ends run.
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
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class RunnableModBUS_BE10 implements Runnable {
	/**
	 * Column headers for the display tables below; the first six fields of each dataProperty row
	 * follow this order.
	 */
	String[] item_Name = { "    Display Item Name    ", " Unit ", "  Value  ", "  Low Limit ", "  Up Limit ",
			" Offset " };

	/**
	 * Static, so every instance sees it: it is set while a run loop is active, and a second run
	 * that finds it set waits 10 s once and then starts anyway.
	 */
	public static boolean inuseFlag = false;


	/**
	 * Parses the same markup as settingRefresh, appends the frames to listRefresh and returns the
	 * buffer size from an optional 'N{{{' prefix, or 4 when there is none. Unlike the one-argument
	 * overload, it gives read entries no slot index and does not use operatingSerialNo.
	 */
	private int settingRequestList(String settingRefreshStr, List<BE10_Data> listRefresh, int operatingSerialNo) {
		// '{{{' must be replaced before '{{', or the three-brace size separator would turn into
		// '<<' plus a stray '{'.
		String tempStr = settingRefreshStr.replaceAll(Pattern.quote("{{{"), "<<<")
				.replaceAll(Pattern.quote("{{"), "<<").replaceAll(Pattern.quote("}}"), ">>");
		String[] commandSplitRefreshTmp = tempStr.split("<<<");
		int sizeByteBufferRefresh = 4;
		// Only a string with exactly one '<<<' carries a size; with none or several, the whole
		// string is parsed as entries and the size stays 4.
		if (commandSplitRefreshTmp.length == 2) {
			tempStr = commandSplitRefreshTmp[1];
			sizeByteBufferRefresh = Integer.valueOf(commandSplitRefreshTmp[0]);
		}
		String[] commandSubSplit = tempStr.split("<<");
		int size = commandSubSplit.length;
		// Piece 0 is the text before the first '<<' and is skipped; each later piece is one entry
		// 'tag>>address>>value'.
		for (int i = 1; i < size; i++) {
			String[] commandSubSplit1 = commandSubSplit[i].split(">>");
			short tmpRegAddr = 0;
			MethodCVT_BE10 mCVT = null;
			int tmpData = 0;
			// Entries with fewer than two fields are ignored; a write entry also needs a third
			// field holding the value.
			if (commandSubSplit1.length >= 2) {
				// For example, '{{ab1}}5}}1.5' writes FloatToIQ10(1.5) = 1536 to register 5, while
				// '{{ab2}}-7}}' reads register 7 as IQ21.
				tmpRegAddr = Short.valueOf(commandSubSplit1[1]);
				if (tmpRegAddr > 0) {
					// The third character of the tag picks the encoding: '1' for IQ10, '2' for
					// IQ21, anything else for a plain integer; a tag shorter than three characters
					// throws.
					switch (commandSubSplit1[0].charAt(2)) {
					case '1':
						tmpData = FloatToIQ10(Float.valueOf(commandSubSplit1[2]));
						break;
					case '2':
						tmpData = FloatToIQ21(Float.valueOf(commandSubSplit1[2]));
						break;
					default:
						tmpData = Integer.valueOf(commandSubSplit1[2]);
					}
					// Modbus TCP frame: bytes 0-1 transaction id, 2-3 protocol, 4-5 byte count
					// after the header (11), 6 unit id, 7 function code 16, 8-9 start register (1,64 =
					// 320), 10-11 register count (2), 12 data byte count (4), 13-16 data.
					ByteBuffer myRequest = ByteBuffer.wrap(new byte[] { 0, 3, 0, 0, 0, 11, 10, 16, 1, 64, 0, 2, 4, 0, 0, 0, 0 })
							.order(ByteOrder.BIG_ENDIAN);
					// Replaces the default start register 320 in bytes 8-9; the unit id in byte 6
					// stays 10 in frames built from markup.
					myRequest.putShort(8, tmpRegAddr); // offset
					myRequest.putInt(13, tmpData); // WRITE
					// mCVT stays null for writes, which is how run knows not to decode their
					// reply.
					listRefresh.add(new BE10_Data(myRequest.array(), mCVT));
				} else {
					switch (commandSubSplit1[0].charAt(2)) {
					case '1':
						mCVT = MethodCVT_BE10.IQ10;
						break;
					case '2':
						mCVT = MethodCVT_BE10.IQ21;
						break;
					default:
						mCVT = MethodCVT_BE10.PLAIN;
					}
					ByteBuffer myRequest = ByteBuffer.wrap(new byte[] { 0, 3, 0, 0, 0, 6, 10, 3, 1, 64, 0, 2 })
							.order(ByteOrder.BIG_ENDIAN);
					myRequest.putShort(8, (short) -tmpRegAddr); // set -offset to represent READ command
					listRefresh.add(new BE10_Data(myRequest.array(), mCVT));
				}
			}
		}
		return sizeByteBufferRefresh;
	}

	/**
	 * Expects a string that is already free of its size prefix and has its braces turned into '<<'
	 * and '>>', as settingRefresh passes it.
	 */
	private List<BE10_Data> settingRequestList(String settingRefreshStr) {
		List<BE10_Data> listRefresh = new LinkedList<BE10_Data>();
		// Each read gets its own 4-byte slot after the 4-byte serial, in entry order; the size
		// prefix must leave room for them all.
		int indexByteBuf = 4;
		// For example, a read, then a write, then another read get slots 4, none and 8, so their
		// buffer needs at least 12 bytes.
		String[] commandSubSplit = settingRefreshStr.split("<<");
		int size = commandSubSplit.length;
		for (int i = 1; i < size; i++) {
			String[] commandSubSplit1 = commandSubSplit[i].split(">>");
			short tmpRegAddr = 0;
			MethodCVT_BE10 mCVT = null;
			int tmpData = 0;
			if (commandSubSplit1.length >= 2) {
				// A positive address means write; zero or negative means read at the negated
				// address. The tag's third character picks IQ10 ('1'), IQ21 ('2') or plain.
				tmpRegAddr = Short.valueOf(commandSubSplit1[1]);
				if (tmpRegAddr > 0) {
					// write commands
					switch (commandSubSplit1[0].charAt(2)) {
					case '1':
						tmpData = FloatToIQ10(Float.valueOf(commandSubSplit1[2]));
						break;
					case '2':
						tmpData = FloatToIQ21(Float.valueOf(commandSubSplit1[2]));
						break;
					default:
						tmpData = Integer.valueOf(commandSubSplit1[2]);
					}
					// function code 16 is the WRITE command: 2 registers, 4 data bytes from byte 13
					ByteBuffer myRequest = ByteBuffer.wrap(new byte[] { 0, 3, 0, 0, 0, 11, 10, 16, 1, 64, 0, 2, 4, 0, 0, 0, 0 })
							.order(ByteOrder.BIG_ENDIAN);
					myRequest.putShort(8, tmpRegAddr); // offset
					myRequest.putInt(13, tmpData); // data
					// Writes carry a null mCVT and take no slot, so indexByteBuf advances only for
					// reads.
					listRefresh.add(new BE10_Data(myRequest.array(), mCVT));
				} else {
					// READ commands as negative addresses
					switch (commandSubSplit1[0].charAt(2)) {
					case '1':
						mCVT = MethodCVT_BE10.IQ10;
						break;
					case '2':
						mCVT = MethodCVT_BE10.IQ21;
						break;
					default:
						mCVT = MethodCVT_BE10.PLAIN;
					}
					ByteBuffer myRequest = ByteBuffer.wrap(new byte[] { 0, 3, 0, 0, 0, 6, 10, 3, 1, 64, 0, 2 })
							.order(ByteOrder.BIG_ENDIAN);
					myRequest.putShort(8, (short) -tmpRegAddr); // set -offset to represent READ command
					BE10_Data readData = new BE10_Data(myRequest.array(), mCVT);
					// run writes the decoded value at this absolute index, so slots do not depend
					// on the buffer's position.
					readData.indexByteBuf = indexByteBuf;
					indexByteBuf += 4;
					listRefresh.add(readData);
				}
			}
		}
		return listRefresh;
	}

	/**
	 * Example: '12{{{{{ab0}}-3}}{{ab2}}-4}}' gives a 12-byte buffer with a plain read of register
	 * 3 into slot 4 and an IQ21 read of register 4 into slot 8. Serials -1 and -2 replace the
	 * stored refresh and return null; any other serial gets a fresh list and buffer, returned as a
	 * PairBE10.
	 */
	public PairBE10 settingRefresh(String settingRefreshStr, int operatingSerialNo) {
		String tempStr = settingRefreshStr.replaceAll(Pattern.quote("{{{"), "<<<")
				.replaceAll(Pattern.quote("{{"), "<<").replaceAll(Pattern.quote("}}"), ">>");
		String[] commandSplitRefreshTmp = tempStr.split("<<<");
		int sizeByteBufferRefresh = 4;
		// Without a prefix the buffer is 4 bytes, room for the serial alone, so a string with read
		// entries needs a prefix.
		if (commandSplitRefreshTmp.length == 2) {
			tempStr = commandSplitRefreshTmp[1];
			sizeByteBufferRefresh = Integer.valueOf(commandSplitRefreshTmp[0]);
		}
		if (operatingSerialNo == -1) {
			// The stored buffers are reused every cycle: each refresh overwrites its slots, and
			// the callback receives the same object each time.
			listRefreshNormal = settingRequestList(tempStr);
			// -1 signals normal commands
			bufRefreshNormal = ByteBuffer.allocate(sizeByteBufferRefresh).order(ByteOrder.BIG_ENDIAN).putInt(-1);
			return null;
		} else if (operatingSerialNo == -2) {
			listRefreshEnergy = settingRequestList(tempStr);
			// -2 signals energy commands
			bufRefreshEnergy = ByteBuffer.allocate(sizeByteBufferRefresh).order(ByteOrder.BIG_ENDIAN).putInt(-2);
			return null;
		} else {
			listRefresh = settingRequestList(tempStr);
			return new PairBE10(ByteBuffer.allocate(sizeByteBufferRefresh).order(ByteOrder.BIG_ENDIAN)
					.putInt(operatingSerialNo), listRefresh);
		}
	}

	// function code 3 is the READ command
	ByteBuffer requestTimer = ByteBuffer.wrap(new byte[] { 0, 3, 0, 0, 0, 6, 10, 3, 1, 64, 0, 2 })
			.order(ByteOrder.BIG_ENDIAN);
	ByteBuffer bufRefreshNormal;
	List<BE10_Data> listRefreshNormal;

	ByteBuffer bufRefreshEnergy;
	List<BE10_Data> listRefreshEnergy;
	ByteBuffer bufResponse;
	List<BE10_Data> listRefresh;
	CallBackInterface myCallBack;

	/**
	 * Time in ms of the last timer-driven normal refresh.
	 */
	private long lastTime;
	/**
	 * Period in ms of the normal refresh.
	 */
	long timeDelayN;
	private boolean newRequestFlag;
	boolean requestTimerFlagE;
	long timeDelayE;
	/**
	 * Countdown in ms toward the next energy refresh, reduced by timeDelayN at each normal
	 * refresh.
	 */
	long ctTimeDelayE;

	ByteBuffer requestNew;
	ByteBuffer response;
	int operatingSerialNo;
	ByteBuffer requestMODE_DCDC_MT1;
	ByteBuffer responseMODE_DCDC_MT1;

	ByteBuffer requestMODE_DCDC_MT2;
	ByteBuffer responseMODE_DCDC_MT2;

	ByteBuffer requestMODE_DCDC_R;
	ByteBuffer responseMODE_DCDC_R;

	ByteBuffer requestAR;
	ByteBuffer responseAR;

	ByteBuffer requestDCDC;
	ByteBuffer responseDCDC;

	ByteBuffer requestAR_ERRORStoHOBBESSW;
	ByteBuffer commandAR_HOBBESCW;

	ByteBuffer requestDCDC_ERRORStoHOBBESSW;
	ByteBuffer commandDCDC_HOBBESCW;

	/**
	 * 0 until an error. run stores 10001 for a timeout, 10002 for a connect IOException, 10003 for
	 * a SocketException, 10004 for an unknown host and 10042 for other IOExceptions. It stores
	 * 10022 or 10032 when the close after a timeout or SocketException also fails.
	 */
	int stateProcessSocketModBUS;
	int HeartBeaning;

	/**
	 * Static: one connection shared by all instances, opened lazily by run and cleared by
	 * closeSocket.
	 */
	static Socket socketModBUS = null;
	static short serialNoSocketModBUS = 0;
	String mBE10_IP;
	InetAddress intetAddrModBusBE10;
	int portNumberModBusTCP_BE10;
	int timeoutSetting;
	byte ID;
	boolean enableDisplayFlag;

	/**
	 * Synchronized on the class; if close throws, it returns false and leaves socketModBUS set.
	 */
	public static synchronized boolean closeSocket() {
		try {

			if (socketModBUS != null) {
				if (!socketModBUS.isClosed()) {
					socketModBUS.close();
				}
				socketModBUS = null;
			}
			return true;

		} catch (IOException e) {
			System.err.println("socketModBUS.close IOException=" + e.getMessage());
			return false;
		}
	}

	QueueDeviceCmdSending myQueueComdSendingToDevice;

	public String[] getItem_Name() {
		return item_Name;
	}

	public void setItem_Name(String[] item_Name) {
		this.item_Name = item_Name;
	}

	public void setTimeDelayN(long timeDelayN) {
		this.timeDelayN = timeDelayN;
	}

	// forces the next normal refresh to be sent immediately
	public void setRequestTimerFlagN() {
		lastTime = 0;
	}

	/**
	 * The next loop pass sends the energy refresh instead of waiting, provided no queued command
	 * is returned first.
	 */
	public void setRequestTimerFlagE() {
		requestTimerFlagE = true;
	}

	public void setTimeDelayE(long timeDelayE) {
		this.timeDelayE = timeDelayE;
	}

	public void setRequest(ByteBuffer request) {
		requestNew = request;
	}

	public ByteBuffer getResponseMODE_DCDC_MT1() {
		return responseMODE_DCDC_MT1;
	}

	public ByteBuffer getResponseMODE_DCDC_MT2() {
		return responseMODE_DCDC_MT2;
	}

	public ByteBuffer getResponseMODE_DCDC_R() {
		return responseMODE_DCDC_R;
	}

	public ByteBuffer getResponseAR() {
		return responseAR;
	}

	public ByteBuffer getResponseDCDC() {
		return responseDCDC;
	}

	public int checkStateProcessSocketModBUS() {
		return stateProcessSocketModBUS;
	}

	/**
	 * Back at 0, getHeartBeaning returns 8 again; run itself never resets this value.
	 */
	public void resetStateProcessSocketModBUS() {
		stateProcessSocketModBUS = 0;
	}

	// 8 = not started, -1 = socket error, otherwise a counter cycling 0..7
	public int getHeartBeaning() {
		if (stateProcessSocketModBUS == 0) {
			return 8;
		}
		if (stateProcessSocketModBUS > 10000) {
			return -1;
		}
		// Masking with 7 keeps the result in 0..7 even after the counter wraps negative.
		return HeartBeaning++ & 7;
	}

	public Socket getSocketModBUS() {
		return socketModBUS;
	}

	public String getBE10_IP() {
		return mBE10_IP;
	}

	Object[][] dataPropertyAC_R = { { "AR_VRS", "V", " --- ", " 0", " 440.0", 0, 21 },
			{ "AR_VST", "V", " --- ", " 0", " 440.0", 1, 21 }, { "AR_VTR", "V", " --- ", " 0", " 440.0", 2, 21 },
			{ "AR_VRN", "V", " --- ", " 0", " 440.0", 4, 21 }, { "AR_VSN", "V", " --- ", " 0", " 440.0", 5, 21 },
			{ "AR_VTN", "V", " --- ", " 0", " 440.0", 6, 21 }, { "AR_IR", "A", " --- ", " -100.0", " 100.0", 8, 21 },
			{ "AR_IS", "A", " --- ", " -100.0", " 100.0", 9, 21 }, { "AR_IT", "A", " --- ", " -100.0", " 100.0", 10, 21 },
			{ "AR_FR", "Hz", " --- ", " -440.0", " 440.0", 12, 21 },
			{ "AR_FS", "Hz", " --- ", " -440.0", " 440.0", 13, 21 },
			{ "AR_FT", "Hz", " --- ", " -440.0", " 440.0", 14, 21 },
			{ "AR_VDC", "V", " --- ", " 0", " 850.0", 16, 21 },
			{ "AR_TEMPIN", "C", " --- ", " -10.0", " 175.0", 18, 21 },
			{ "AR_TEMPOUT", "C", " --- ", " -10.0", " 175.0", 19, 21 }, { "AR_ERRORS", "-", " --- ", " ---", " ---", 21, 0 },
			{ "AR_HOBBESCW", "-", " --- ", " ---", " ---", 22, 0 }, { "AR_HOBBESSW", "-", " --- ", " ---", " ---", 23, 0 },
			{ "AR_READP0", "W", " --- ", "-2000000", "2000000", 25, 10 },
			{ "AR_READPR", "W", " --- ", "-2000000", "2000000", 26, 10 },
			{ "AR_READPS", "W", " --- ", "-2000000", "2000000", 27, 10 },
			{ "AR_READPT", "W", " --- ", "-2000000", "2000000", 28, 10 },
			{ "AR_READQ0", "Var", " --- ", "-2000000", "2000000", 30, 10 },
			{ "AR_READQR", "Var", " --- ", "-2000000", "2000000", 31, 10 },
			{ "AR_READQS", "Var", " --- ", "-2000000", "2000000", 32, 10 },
			{ "AR_READQT", "Var", " --- ", "-2000000", "2000000", 33, 10 } };

	Object[][] dataPropertyDC_DC = { { "DCDC_VAN", "V", " --- ", " 0", " 440.0", 0, 21 },
			{ "DCDC_VBN", "V", " --- ", " 0", " 440.0", 1, 21 }, { "AR_VTR", "V", " --- ", " 0", " 440.0", 2, 21 },
			{ "DCDC_IA", "A", " --- ", " -100.0", " 100.0", 4, 21 },
			{ "DCDC_IB", "A", " --- ", " -100.0", " 100.0", 5, 21 },
			{ "DCDC_IC", "A", " --- ", " -100.0", " 100.0", 6, 21 },
			{ "DCDC_VDC", "V", " --- ", " 0", " 850.0", 7, 21 }, { "DCDC_ERRORS", "-", " --- ", " ---", " ---", 9, 0 },
			{ "DCDC_ERRORIRMS", "A", " --- ", " 0", " 80.0", 10, 21 },
			{ "DCDC_ERRORIPIC", "A", " --- ", " 0", " 100.0", 11, 21 },
			{ "DCDC_ERRORVAC", "V", " --- ", " 0", " 620.0", 12, 21 },
			{ "DCDC_ERRORVDC", "V", " --- ", " 0", " 800.0", 13, 21 },
			{ "DCDC_ALARMIRMS", "A", " --- ", " 0", " 70.0", 15, 21 },
			{ "DCDC_ALARMIPIC", "A", " --- ", " 0", " 70.0", 16, 21 },
			{ "DCDC_ALARMVAC", "V", " --- ", " 0", " 580.0", 17, 21 },
			{ "DCDC_ALARMVDC", "V", " --- ", " 0", " 800.0", 18, 21 }, { "DCDC_HOBBESCW", "-", " --- ", " ---", " ---", 20, 0 },
			{ "DCDC_HOBBESSW", "-", " --- ", " ---", " ---", 21, 0 },
			{ "DCDC_READP0", "W", " --- ", "-2000000", "2000000", 23, 10 },
			{ "DCDC_READPA", "W", " --- ", "-2000000", "2000000", 24, 10 },
			{ "DCDC_READPB", "W", " --- ", "-2000000", "2000000", 25, 10 },
			{ "DCDC_READPC", "W", " --- ", "-2000000", "2000000", 26, 10 },
			{ "DCDC_ALARMVDC", "V", " --- ", " 0", " 800.0", 18, 21 }, };
	Object[][] dataPropertyMODE = new Object[0][];

	/**
	 * Defaults are filled first, then the IP, unit id, timeout and display flag are overwritten
	 * from the arguments. The unit id goes into byte 6 of each frame prepared here; frames built
	 * from markup keep unit id 10.
	 */
	RunnableModBUS_BE10(String BE10_IP_Address, byte id, int timeoutSetting, CallBackInterface mainThread,
			QueueDeviceCmdSending myQueueComdSendingToDevice, boolean enableDisplayFlag) {
		lastTime = 0;
		timeDelayN = 3000;
		newRequestFlag = false;
		requestTimerFlagE = false;
		// With the default 3000 ms normal period, this is 25 normal periods.
		timeDelayE = 75000;
		ctTimeDelayE = 0;

		requestNew = null;
		operatingSerialNo = -100;

		// function code 3 is the READ command
		requestMODE_DCDC_MT1 = ByteBuffer.wrap(new byte[] { 0, 3, 0, 0, 0, 6, 10, 3, 1, 64, 0, 2 })
				.order(ByteOrder.BIG_ENDIAN);
		responseMODE_DCDC_MT1 = null;

		requestMODE_DCDC_MT2 = ByteBuffer.wrap(new byte[] { 0, 3, 0, 0, 0, 6, 10, 3, 1, 64, 0, 2 })
				.order(ByteOrder.BIG_ENDIAN);
		responseMODE_DCDC_MT2 = null;

		requestMODE_DCDC_R = ByteBuffer.wrap(new byte[] { 0, 4, 0, 0, 0, 6, 10, 3, 1, 60, 0, 4 })
				.order(ByteOrder.BIG_ENDIAN);
		responseMODE_DCDC_R = null;

		requestAR = ByteBuffer.wrap(new byte[] { 81, 80, 0, 0, 0, 6, 10, 3, 1, 64, 0, 2 })
				.order(ByteOrder.BIG_ENDIAN);
		responseAR = null;

		requestDCDC = ByteBuffer.wrap(new byte[] { 0, 2, 0, 0, 0, 6, 10, 3, 1, 62, 0, 4 })
				.order(ByteOrder.BIG_ENDIAN);
		responseDCDC = null;

		requestAR_ERRORStoHOBBESSW = ByteBuffer
				.wrap(new byte[] { 81, 80, 0, 0, 0, 6, 10, 3, 0, (byte) 194, 0, 6 })
				.order(ByteOrder.BIG_ENDIAN);
		// function code 16 is the WRITE command
		commandAR_HOBBESCW = ByteBuffer
				.wrap(new byte[] { 82, 80, 0, 0, 0, 10, 10, 16, 1, 62, 0, 2, 0, 0, 0, 0 })
				.order(ByteOrder.BIG_ENDIAN);

		requestDCDC_ERRORStoHOBBESSW = ByteBuffer
				.wrap(new byte[] { 84, 80, 0, 0, 0, 6, 10, 3, 1, 40, 0, 26 })
				.order(ByteOrder.BIG_ENDIAN);
		commandDCDC_HOBBESCW = ByteBuffer
				.wrap(new byte[] { 85, 80, 0, 0, 0, 10, 10, 16, 1, 62, 0, 2, 0, 0, 0, 0 })
				.order(ByteOrder.BIG_ENDIAN);

		stateProcessSocketModBUS = 0;
		HeartBeaning = 0;
		mBE10_IP = "192.168.55.3";
		portNumberModBusTCP_BE10 = 502;
		this.timeoutSetting = 15000;
		ID = 10;
		this.enableDisplayFlag = false;

		this.mBE10_IP = BE10_IP_Address;
		this.ID = id;
		requestMODE_DCDC_MT1.put(6, ID);
		requestMODE_DCDC_MT2.put(6, ID); // set ID
		requestMODE_DCDC_R.put(6, ID); // set ID
		requestAR.put(6, ID); // set ID
		requestDCDC.put(6, ID); // set ID
		requestAR_ERRORStoHOBBESSW.put(6, ID);
		commandAR_HOBBESCW.put(6, ID); // set ID
		requestDCDC_ERRORStoHOBBESSW.put(6, ID); // set ID
		commandDCDC_HOBBESCW.put(6, ID);

		this.timeoutSetting = timeoutSetting;
		myCallBack = mainThread;
		this.myQueueComdSendingToDevice = myQueueComdSendingToDevice;

		this.enableDisplayFlag = enableDisplayFlag;

	}

	/**
	 * Fixed point with 21 fraction bits: 3145728 / 2^21 = 1.5.
	 */
	public float IQ21toFloat(int value) {
		return value / 2097152.0f;
	}

	/**
	 * Scales by 2^21 and truncates toward zero through the long cast. Negatives get 2^32 added, so
	 * the int cast yields the two's-complement pattern: -1.0 becomes 4292870144 and then -2097152.
	 */
	public int FloatToIQ21(float value) {

		if (value < 0.0f) {
			value *= 2097152.0f;
			value += 4294967296.0f;
		} else {
			value *= 2097152.0f;
		}
		return (int) (long) value;
	}

	/**
	 * Fixed point with 10 fraction bits: 1536 / 1024 = 1.5.
	 */
	public float IQ10toFloat(int value) {
		return value / 1024.0f;
	}

	/**
	 * Same scheme as FloatToIQ21 with 2^10: 1.5 gives 1536, and -0.5 gives 4294966784, which
	 * becomes -512.
	 */
	public int FloatToIQ10(float value) {

		if (value < 0.0f) {
			value *= 1024.0f;
			value += 4294967296.0f;
		} else {
			value *= 1024.0f;
		}
		return (int) (long) value;
	}

	@Override
	public void run() {
		// Waits once for 10 s if another run is active. An interrupt during the wait is set again,
		// so the loop below exits at once.
		if (inuseFlag) {
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e3) {
				if (enableDisplayFlag) {
					System.out.print("Waiting for previous thread to be ended! ");
				}
				Thread.currentThread().interrupt();
			}
		}
		inuseFlag = true;

		System.out.println("BE10 Thread.run() is starting!");
		PairBE10 cmdForSending = null;

		// The first timer-driven normal refresh is due timeDelayN ms after start.
		lastTime = System.currentTimeMillis();
		long myTim;

		while (!Thread.currentThread().isInterrupted()) {
			ByteBuffer bufRefresh = null;
			List<BE10_Data> listRefresh = null;
			ByteBuffer requestData = null;

			// A command returned here takes precedence over both refresh kinds, since its buffer
			// and list replace theirs below.
			cmdForSending = myQueueComdSendingToDevice.takeCommandForSendingBE10();

			if (cmdForSending == null) {
				if (requestTimerFlagE) {
					bufRefresh = bufRefreshEnergy;
					listRefresh = listRefreshEnergy;

					requestTimerFlagE = false;
				} else {
					long tmp;

					myTim = System.currentTimeMillis();
					// The time left until the next normal refresh becomes the wait for a queued
					// command; for example, timeDelayN 3000, lastTime 10000 and now 11200 give
					// 1800.
					tmp = timeDelayN + lastTime - myTim;

					cmdForSending = myQueueComdSendingToDevice.takeCommandForSendingBE10(tmp);

					if (cmdForSending == null) {
						// serial number of a timer-driven refresh
						operatingSerialNo = -6;

						bufRefresh = bufRefreshNormal;
						listRefresh = listRefreshNormal;

						lastTime = myTim;
						// The countdown starts at 0, so the first normal refresh also raises the
						// energy flag (0 - 3000 < 0, then 72000). After that the count drops below
						// zero every 25th normal refresh, matching 75000 / 3000.
						ctTimeDelayE -= timeDelayN;
						if (ctTimeDelayE < 0) {
							ctTimeDelayE += timeDelayE;
							requestTimerFlagE = true;
						}
					}
				}
			}

			if (cmdForSending != null) {
				bufRefresh = cmdForSending.getRequestByteBuffer();
				listRefresh = cmdForSending.getBE10_DataRequestList();
			}

			// A refresh not yet set through settingRefresh leaves these null, and the pass sends
			// nothing.
			if (listRefresh != null && !listRefresh.isEmpty()) {
				for (BE10_Data eBE10_Data : listRefresh) {
					// Open socket & Take IP / PortNumber data for client
					// connection
					if (socketModBUS == null) {
						// The connection is opened on the first entry that finds no socket,
						// including after an error has closed it.
						try {
							intetAddrModBusBE10 = InetAddress.getByName(mBE10_IP);
							socketModBUS = new Socket(intetAddrModBusBE10, portNumberModBusTCP_BE10);
							if (enableDisplayFlag)
								System.out.println(intetAddrModBusBE10.getHostName());
							System.out.println(portNumberModBusTCP_BE10);
							System.out.println(socketModBUS);
						} catch (UnknownHostException e1) {
							System.err.println("UnknownHostException in socketModBUS");
							e1.printStackTrace();
							stateProcessSocketModBUS = 10004;
						} catch (IOException e2) {
							stateProcessSocketModBUS = 10002;
							System.err.println("IOException in socketModBUS");
							e2.printStackTrace();
						}
						// No connection: run ends, as on any other error code below.
						if (socketModBUS == null)
							return;
					}

					try {
						// The timeout bounds the blocking read below; when it expires, control
						// goes to the SocketTimeoutException handler.
						socketModBUS.setSoTimeout(timeoutSetting);

						OutputStream outToServer = socketModBUS.getOutputStream();
						DataOutputStream out = new DataOutputStream(outToServer);
						out.write(eBE10_Data.requestComd);

						byte[] buff = new byte[24];

						if (enableDisplayFlag)
							System.out.println("BE10 = " + Arrays.toString(buff));
						// A read of 2 registers is answered with a 13-byte frame; any other reply
						// (a write's echo, an exception) is not decoded, and that slot in
						// bufRefresh keeps its previous value. End of stream drops the socket.
						int num = socketModBUS.getInputStream().read(buff, 0, buff.length);
						if (num < 0) {
							throw new SocketException("BE10 closed the connection");
						}
						if (num != 13) {
							continue;
						}

						response = ByteBuffer.wrap(buff, 0, 13).order(ByteOrder.BIG_ENDIAN);
						// byte 8 holds the byte count of the register data
						int len = response.get(8);
						// Only replies whose byte count equals 4 are decoded, and only for reads: a
						// write has no conversion method and no slot.
						if (len != 4 || eBE10_Data.mCVT == null) {
							continue;
						}

						// Bytes 9-12 are the two registers, high register first; for example,
						// 0,0,6,0 is 1536, which is stored as 1.5 for IQ10.
						int data = response.getInt(9);
						switch (eBE10_Data.mCVT) {
						case PLAIN:
							bufRefresh.putInt(eBE10_Data.indexByteBuf, data);
							break;
						case IQ10:
							bufRefresh.putFloat(eBE10_Data.indexByteBuf, IQ10toFloat(data));
							break;
						case IQ21:
							bufRefresh.putFloat(eBE10_Data.indexByteBuf, IQ21toFloat(data));
							break;
						default:
						}
					} catch (SocketTimeoutException s) {
						// Each handler closes the shared socket and sets a code above 10000, which
						// the check below turns into an early return.
						s.printStackTrace();
						if (enableDisplayFlag)
							System.err.println("SocketTimeoutException in run() BE10!");
						stateProcessSocketModBUS = 10001;
						if (!closeSocket()) {
							stateProcessSocketModBUS = 10022;
						}
					} catch (SocketException e1) {
						e1.printStackTrace();
						stateProcessSocketModBUS = 10003;
						if (!closeSocket()) {
							stateProcessSocketModBUS = 10032;
						}
					} catch (IOException e2) {
						stateProcessSocketModBUS = 10042;
						closeSocket();
						System.err.println("IOException in socketModBUS");
						e2.printStackTrace();
					}
					// Ending here mid-list means a partly filled buffer is never passed to the
					// callback.
					if (stateProcessSocketModBUS > 10000)
						return;
				} // for (BE10_Data eBE10_Data : listRefresh)
				// Called once per refresh or command, after every entry has been sent.
				myCallBack.mainThreadCallbackBE10(bufRefresh);
			} // if (listRefresh != null && !listRefresh.isEmpty())
		} // while (!Thread.currentThread().isInterrupted())

		// Reached only when the loop sees an interrupt; the early returns above leave inuseFlag
		// set.
		inuseFlag = false;
		System.out.println(Thread.currentThread().getName() + " is quited  in run() BE10!");
	}
}
