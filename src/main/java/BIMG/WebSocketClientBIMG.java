/*
 * Keeps up to three WebSocket client channels, master, standby and auto-search, and runs a binary
 * protocol over them in which the top byte of an 8-byte big-endian header names the frame type and
 * the lower 56 bits carry a UID. All channel state lives in static fields, so the configuring
 * constructor must run first, and the endpoint instances Tyrus creates for each connection share
 * that state. onOpen claims a free slot and sends an identity frame. onByteBufferMessage checks
 * each reply against the server UID it learned, passes data and commands to the CallBackInterface,
 * and refreshes the channel's timers. One background thread takes outgoing buffers from the pool
 * and broadcasts them to usable channels; when it gets no usable buffer, it sends heartbeats and
 * marks expired channels with a state of 1000 or more.
 */
package BIMG;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.CloseReason.CloseCodes;
import javax.websocket.DeploymentException;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;

import org.glassfish.tyrus.client.ClientManager;

@ClientEndpoint
public class WebSocketClientBIMG {
	/**
	 * Name appended to the identity, heartbeat and error frames. Those frames are sized from its
	 * getBytes() length, so the full constructor must set it before any connection opens or the
	 * thread runs.
	 */
	static String thisClientName = null;
	/**
	 * Gates every console dump of frames and timers; it has no effect on what is sent.
	 */
	static boolean enableDisplayFlag = false;
	/**
	 * When false, the sending thread always sets the standby bit, so outgoing messages and
	 * heartbeats use only the master channel.
	 */
	static boolean doubleServerSystem = false;
	/**
	 * Window in milliseconds for checkAutoSearchDefaultServerTimer; 600000 ms is ten minutes after
	 * the last reset or 'A' frame.
	 */
	static long autoSearchDefaultServerTimeThresholdSetting = 600000;
	// Shared: Tyrus makes a new endpoint with the no-argument constructor for every connection.
	private static Calendar calendar;

	/**
	 * Although called on an instance, this writes the static flag, so the change applies to every
	 * channel; an incoming 'H' or 'h' frame overwrites it.
	 */
	public void setHeartbeatReplaceMode(boolean mHeartbeatReplaceMode) {
		this.heartbeatReplaceMode = mHeartbeatReplaceMode;
	}

	/**
	 * When true, ordinary traffic counts as heartbeat. Each send through sendMessage refreshes the
	 * send timer and each data frame from the server refreshes both timers, which delays the next
	 * heartbeat frame.
	 */
	static boolean heartbeatReplaceMode = false;
	/**
	 * Per instance, unlike the static fields around it; the 'H' handler sets it from the sign of
	 * the received sending period.
	 */
	boolean heartbeatEnable = true;
	/**
	 * Channel slots. The exchange and move methods swap these references, so a ChennalWSC changes
	 * role as a whole, together with its timers, state and server UID.
	 */
	static ChennalWSC masterChennalWSC;
	static ChennalWSC standbyChennalWSC;
	static ChennalWSC autoDefaultSearchChennalWSC;
	/**
	 * Time of the last reset in epoch milliseconds; while it is 0 the check returns true at once.
	 */
	static long autoSearchDefaultServerTimer = 0;

	/**
	 * Holds one connection's session, state code, server identity and heartbeat timers. stateComm
	 * is 0 when unused, 1 after the identity frame is sent, 2 once the server's identity reply
	 * arrives and 256 after an unknown frame type. It is 1000 or more when the channel is closed,
	 * failed, timed out or redirected, and the sending thread treats that range as unusable.
	 */
	public class ChennalWSC {
		/**
		 * Each channel has its own ClientManager; connectToServer uses the one belonging to the
		 * named slot.
		 */
		ClientManager client;
		Session session;
		int stateComm;
		Exception errorWebsocket;
		/**
		 * Server UID with its type byte cleared, copied from the identity reply. It stays 0 until
		 * then, and every typed frame except identity must match it in its low 56 bits.
		 */
		long currentServerUID;
		String currentServerName;

		public long selfMaintenanceTimerSend;// 上次发送时间
		public long selfMaintenanceTimerReceive;// 上次接收时间
		/**
		 * Longest gap allowed since the last refresh of the receive timer before the thread marks
		 * the channel 1018.
		 */
		long heartbeatReceivingTimeThreshold;
		/**
		 * Configured heartbeat period. heartbeatSendingTimeThreshold holds the value in force,
		 * which onOpen raises to 15000 and the identity reply resets to this setting.
		 */
		long heartbeatSendingTimeThresholdSetting;
		long heartbeatSendingTimeThreshold;

		/**
		 * With the 5000 ms period, the receive limit is 7 × 5000 = 35000 ms.
		 */
		ChennalWSC() {
			client = ClientManager.createClient();

			session = null;
			stateComm = 0;
			errorWebsocket = null;
			currentServerUID = 0;
			currentServerName = null;

			heartbeatSendingTimeThresholdSetting = 5 * 1000;

			heartbeatReceivingTimeThreshold = 7 * heartbeatSendingTimeThresholdSetting;
			heartbeatSendingTimeThreshold = heartbeatSendingTimeThresholdSetting;
		}
	}

	/**
	 * Fills the low bits of every outgoing header, with the frame type ORed into the top byte; for
	 * example, UID 7 with 'I' gives 0x4900_0000_0000_0007.
	 */
	static long thisClientUID = 0;
	/**
	 * Source of outgoing messages for the sending thread; only the full constructor sets it.
	 */
	static WS_MsgForSendingPool myWS_MsgForSendingPool;
	static Thread myThread = null;
	/**
	 * Receives every payload and server command; only the full constructor sets it.
	 */
	static CallBackInterface myCallBack = null;

	/**
	 * Opens a connection through the named slot's ClientManager, passing this class as the
	 * endpoint so that Tyrus builds a fresh instance that runs onOpen. The returned session is
	 * then stored in that slot. The master and standby slots must exist, while a missing
	 * auto-search slot yields 3.
	 */
	public static synchronized int connectToServer(NameChennalWS chennal, URI serverPoint) {
		try {
			switch (chennal) {
			case MASTER:
				masterChennalWSC.session = masterChennalWSC.client.connectToServer(WebSocketClientBIMG.class,
						serverPoint);
				return 0;// "OK"
			case STANDBY:
				standbyChennalWSC.session = standbyChennalWSC.client.connectToServer(WebSocketClientBIMG.class,
						serverPoint);
				return 0;// "OK"
			case AUTODEFAULTSEARCH:
				if (autoDefaultSearchChennalWSC != null) {
					autoDefaultSearchChennalWSC.session = autoDefaultSearchChennalWSC.client
							.connectToServer(WebSocketClientBIMG.class, serverPoint);
					return 0;// 0:"OK"
				}
				break;
			default:
				break;
			}

			// Reached only for a missing auto-search slot or an enum value without a case.
			System.err.println("connectToServer undefine");
			return 3;// 3:"undefine"
		} catch (DeploymentException e1) {
			System.err.println("connectToServer DeploymentException=" + e1.getMessage());
			return 1;// 1:"DeploymentException"

		} catch (IOException e2) {
			System.err.println("connectToServer IOException=" + e2.getMessage());
			return 2;// 2:"IOException"
		}
	}

	/**
	 * Closes the named channel's session, but only when it exists and is open, using close code
	 * CANNOT_ACCEPT (1003). For master or standby, onClose then stores 1003 as stateComm, which
	 * the sending thread treats as unusable. An IOException is logged and swallowed.
	 */
	public static synchronized void closeChennalWS(NameChennalWS chennal) {
		try {
			switch (chennal) {
			case MASTER:
				if ((masterChennalWSC.session != null) && masterChennalWSC.session.isOpen()) {
					masterChennalWSC.session.close(new CloseReason(CloseCodes.CANNOT_ACCEPT, "No response connection."));
				}
				break;
			case STANDBY:
				if ((standbyChennalWSC.session != null) && standbyChennalWSC.session.isOpen()) {
					standbyChennalWSC.session
							.close(new CloseReason(CloseCodes.CANNOT_ACCEPT, "No response connection."));
				}
				break;
			case AUTODEFAULTSEARCH:
				if ((autoDefaultSearchChennalWSC != null) && (autoDefaultSearchChennalWSC.session != null)
						&& autoDefaultSearchChennalWSC.session.isOpen()) {
					autoDefaultSearchChennalWSC.session.close(
							new CloseReason(CloseCodes.CANNOT_ACCEPT, "No response connection."));
				}
				break;
			default:
				break;
			}
		} catch (IOException e) {
			System.err.println("closeChennalWS IOException=" + e.getMessage());
		}
	}

	/**
	 * True only when the slot and its session exist and the session reports open; every other
	 * case, including an enum value without a case, gives false.
	 */
	public static synchronized boolean checkChennalOpenWS(NameChennalWS chennal) {
		boolean ret = false;
		switch (chennal) {
		case MASTER:
			if ((masterChennalWSC != null) && (masterChennalWSC.session != null)) {
				ret = masterChennalWSC.session.isOpen();
			}
			break;
		case STANDBY:
			if ((standbyChennalWSC != null) && (standbyChennalWSC.session != null)) {
				ret = standbyChennalWSC.session.isOpen();
			}
			break;
		case AUTODEFAULTSEARCH:
			if ((autoDefaultSearchChennalWSC != null) && (autoDefaultSearchChennalWSC.session != null)) {
				ret = autoDefaultSearchChennalWSC.session.isOpen();
			}
			break;
		default:
			break;
		}
		return ret;
	}

	// returns the channel's stateComm, or 2000 if the channel does not exist
	public static synchronized int getStateComm(NameChennalWS chennal) {
		// The 2000 returned for a missing channel lies in the unusable range of 1000 and above; an
		// enum value without a case gives 0.
		switch (chennal) {
		case MASTER:
			if (masterChennalWSC == null) {
				return 2000;
			}
			return masterChennalWSC.stateComm;
		case STANDBY:
			if (standbyChennalWSC == null) {
				return 2000;
			}
			return standbyChennalWSC.stateComm;

		case AUTODEFAULTSEARCH:
			if (autoDefaultSearchChennalWSC == null) {
				return 2000;
			}
			return autoDefaultSearchChennalWSC.stateComm;

		default:
			return 0;
		}
	}

	// updates the stateComm of the master or standby channel
	public static synchronized void setStateComm(NameChennalWS chennal, int stateComm) {
		// AUTODEFAULTSEARCH and other values are ignored; a missing master or standby slot throws
		// NullPointerException.
		switch (chennal) {
		case MASTER:
			masterChennalWSC.stateComm = stateComm;
			break;
		case STANDBY:
			standbyChennalWSC.stateComm = stateComm;
			break;
		default:
			break;
		}
	}

	//set both masterChennalWSC and standbyChennalWSC the same state comments
	public static synchronized void setStateComm(int stateComm) {
		// Both slots must exist, or this throws NullPointerException.
		masterChennalWSC.stateComm = stateComm;
		standbyChennalWSC.stateComm = stateComm;
	}

	/**
	 * Zero marks the slot free, so the next onOpen can claim it.
	 */
	public static synchronized void resetStateComm(NameChennalWS chennal) {
		switch (chennal) {
		case MASTER:
			masterChennalWSC.stateComm = 0;
			break;
		case STANDBY:
			standbyChennalWSC.stateComm = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * Starts a new search window from now.
	 */
	public static synchronized void resetAutoSearchDefaultServerTimer() {
		autoSearchDefaultServerTimer = System.currentTimeMillis();
	}

	public static synchronized boolean checkAutoSearchDefaultServerTimer() {
		// True once more than the window has passed. For example, a reset at 1000000 and a check
		// at 1600001 gives 600001 > 600000, so true; at exactly 600000 it is still false.
		if ((System.currentTimeMillis() - autoSearchDefaultServerTimer) > autoSearchDefaultServerTimeThresholdSetting) {
			return true;
		}
		return false;
	}

	/**
	 * Returns 0 for a slot that has had no identity reply, for a missing auto-search slot and for
	 * other enum values; master and standby must exist.
	 */
	public static synchronized long getCurrentServerUID(NameChennalWS chennal) {
		switch (chennal) {
		case MASTER:
			return masterChennalWSC.currentServerUID;
		case STANDBY:
			return standbyChennalWSC.currentServerUID;
		case AUTODEFAULTSEARCH:
			if (autoDefaultSearchChennalWSC != null) {
				return autoDefaultSearchChennalWSC.currentServerUID;
			}
			break;
		default:
			break;
		}
		return 0;
	}

	/**
	 * Null when the slot is missing, when it has no session yet, or for an enum value without a
	 * case; the sending thread reads null as "channel unavailable".
	 */
	public static synchronized Session getSessionWSC(NameChennalWS chennal) {
		switch (chennal) {
		case MASTER:
			if (masterChennalWSC == null) {
				return null;
			}
			return masterChennalWSC.session;
		case STANDBY:
			if (standbyChennalWSC == null) {
				return null;
			}
			return standbyChennalWSC.session;
		case AUTODEFAULTSEARCH:
			if (autoDefaultSearchChennalWSC == null) {
				return null;
			}
			return autoDefaultSearchChennalWSC.session;
		default:
			break;
		}
		return null;
	}

	/**
	 * Only master and standby can be set; a missing slot or any other value, including
	 * AUTODEFAULTSEARCH, gives false.
	 */
	public static synchronized boolean setSessionWSC(NameChennalWS chennal, Session session) {
		switch (chennal) {
		case MASTER:
			if (masterChennalWSC == null) {
				return false;
			} else {
				masterChennalWSC.session = session;
				return true;// "OK";
			}
		case STANDBY:
			if (standbyChennalWSC == null) {
				return false;
			} else {
				standbyChennalWSC.session = session;
				return true;// "OK";
			}
		default:
			break;
		}
		return false;// "failed";
	}

	public static synchronized void exchangeSessionWSC() {
		// Swaps the two slot objects whole, so sessions, states, server UIDs and timers trade
		// places together.
		ChennalWSC tempWSC = masterChennalWSC;
		masterChennalWSC = standbyChennalWSC;
		standbyChennalWSC = tempWSC;
	}

	/**
	 * Does the same swap as exchangeSessionWSC. The former master, now standby, then loses its
	 * session reference without a close and gets state 1018, which keeps the thread off it and
	 * lets the next onOpen claim the slot.
	 */
	public static synchronized void moveStandbyToMasterSessionWSC() {
		ChennalWSC tempWSC = masterChennalWSC;
		masterChennalWSC = standbyChennalWSC;
		standbyChennalWSC = tempWSC;

		standbyChennalWSC.session = null;
		standbyChennalWSC.stateComm = 1000 + 18;
	}

	public static synchronized void moveAutoDefaultSearchToDefaultSessionWSC(NameChennalWS chennal) {
		// The auto-search channel takes the named slot, and the channel it displaces becomes the
		// new auto-search slot. For any other value, tempWSC stays the auto-search channel itself,
		// so only that channel's own session is closed and cleared.
		ChennalWSC tempWSC = autoDefaultSearchChennalWSC;
		switch (chennal) {
		case MASTER:
			tempWSC = masterChennalWSC;
			masterChennalWSC = autoDefaultSearchChennalWSC;
			break;
		case STANDBY:
			tempWSC = standbyChennalWSC;
			standbyChennalWSC = autoDefaultSearchChennalWSC;
			break;
		default:
			break;
		}

		autoDefaultSearchChennalWSC = tempWSC;
		// The displaced session is closed with TRY_AGAIN_LATER only if it is open. Afterwards its
		// reference is dropped and its state is set to 1018; an IOException from close is printed
		// and otherwise ignored.
		if ((tempWSC.session != null) && tempWSC.session.isOpen()) {
			try {
				tempWSC.session.close(new CloseReason(CloseCodes.TRY_AGAIN_LATER, "Default Server in active."));
			} catch (IOException e) {
				System.err.println("IOException in close()");
				e.printStackTrace();
			}
		}
		autoDefaultSearchChennalWSC.session = null;
		autoDefaultSearchChennalWSC.stateComm = 1000 + 18;
	}

	/**
	 * Master and standby must exist; other values give 0.
	 */
	public long getHeartbeatReceivingTimeThreshold(NameChennalWS chennal) {
		switch (chennal) {
		case MASTER:
			return masterChennalWSC.heartbeatReceivingTimeThreshold;
		case STANDBY:
			return standbyChennalWSC.heartbeatReceivingTimeThreshold;
		default:
			return 0;
		}
	}

	public void setHeartbeatReceivingTimeThreshold(NameChennalWS chennal, long heartbeatReceivingTimeThreshold) {
		switch (chennal) {
		case MASTER:
			masterChennalWSC.heartbeatReceivingTimeThreshold = heartbeatReceivingTimeThreshold;
			break;
		case STANDBY:
			standbyChennalWSC.heartbeatReceivingTimeThreshold = heartbeatReceivingTimeThreshold;
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the configured period, not the in-force value that onOpen may have raised to 15000.
	 */
	public long getHeartbeatSendingTimeThreshold(NameChennalWS chennal) {
		switch (chennal) {
		case MASTER:
			return masterChennalWSC.heartbeatSendingTimeThresholdSetting;
		case STANDBY:
			return standbyChennalWSC.heartbeatSendingTimeThresholdSetting;
		default:
			return 0;
		}
	}

	/**
	 * Writes both the setting and the in-force value, so the new period applies on the thread's
	 * next pass instead of waiting for an identity reply.
	 */
	public void setHeartbeatSendingTimeThreshold(NameChennalWS chennal, long heartbeatSendingTimeThreshold) {
		switch (chennal) {
		case MASTER:
			masterChennalWSC.heartbeatSendingTimeThresholdSetting = heartbeatSendingTimeThreshold;
			masterChennalWSC.heartbeatSendingTimeThreshold = heartbeatSendingTimeThreshold;
			break;
		case STANDBY:
			standbyChennalWSC.heartbeatSendingTimeThresholdSetting = heartbeatSendingTimeThreshold;
			standbyChennalWSC.heartbeatSendingTimeThreshold = heartbeatSendingTimeThreshold;
			break;
		default:
			break;
		}
	}

	/**
	 * Starts the one sending and maintenance thread on the first call; later calls see myThread
	 * set and do nothing. The thread loops forever and needs the pool, the channels and the client
	 * name from the full constructor.
	 */
	public static void startMsgSendingThread() {
		if (myThread == null) {
			myThread = new Thread(new Runnable() {
				public void run() {
					System.out.println("Running the Websocket Msg Sending Thread. ");
					while (true) {
						ByteBuffer sendMsgBuffer = null;
						try {
							// A null result, including one after an interrupt, or a buffer under 8
							// bytes, sends this pass into the heartbeat and timeout branch below
							// instead of a broadcast.
							sendMsgBuffer = myWS_MsgForSendingPool.takeMsgForSending();
						} catch (InterruptedException e2) {
							System.err.println("InterruptedException in takeMsgForSending()");
						}

						// One timestamp serves every comparison in this pass, so master and
						// standby are judged against the same instant.
						long tmpMaintenanceTimer = System.currentTimeMillis();
						// bit 0x01: master channel unavailable, bit 0x02: standby channel unavailable
						int stateCommFlag = 0x00;

						if (getSessionWSC(NameChennalWS.MASTER) == null) {
							stateCommFlag |= 0x01;
						} else {
							// A channel still waiting for the server's identity reply (state 0 or
							// 1) times out once the in-force period passes after the identity
							// frame. With onOpen's 15000 ms, a channel opened at t=0 that gets no
							// reply is marked 1018 from t=15001.
							if ((getStateComm(NameChennalWS.MASTER) < 2) &&
									(tmpMaintenanceTimer > (masterChennalWSC.selfMaintenanceTimerSend + masterChennalWSC.heartbeatSendingTimeThreshold))) {
								stateCommFlag |= 0x01;
								setStateComm(NameChennalWS.MASTER, 1018);// timeout
							}
							// Catches states set elsewhere, such as close codes, error codes 1016
							// and 1017, or a redirect's 1020.
							if (getStateComm(NameChennalWS.MASTER) >= 1000) {
								stateCommFlag |= 0x01;
							}
						}

						// Standby gets the same identity-timeout and unusable checks, but only in
						// double-server mode.
						if (doubleServerSystem) {
							if (getSessionWSC(NameChennalWS.STANDBY) == null) {
								stateCommFlag |= 0x02;
							} else {
								if ((getStateComm(NameChennalWS.STANDBY) < 2) &&
										(tmpMaintenanceTimer > (standbyChennalWSC.selfMaintenanceTimerSend
												+ standbyChennalWSC.heartbeatSendingTimeThreshold))) {
									stateCommFlag |= 0x02;
									setStateComm(NameChennalWS.STANDBY, 1018);// timeout
								}
								if (getStateComm(NameChennalWS.STANDBY) >= 1000) {
									stateCommFlag |= 0x02;
								}
							}
						} 
						else {
							// In single-server mode, standby is always excluded.
							stateCommFlag |= 0x02;
						}

						// Any buffer of 8 or more bytes is taken as a complete frame with its
						// header and goes to every channel whose bit is clear; heartbeats are
						// skipped on such passes.
						if ((sendMsgBuffer != null) && (sendMsgBuffer.limit() >= 8)) {
							// The wrap covers the pooled buffer's whole backing array from index 0
							// and sets big-endian order for the send.
							sendMessage(ByteBuffer.wrap(sendMsgBuffer.array()).order(ByteOrder.BIG_ENDIAN),
									stateCommFlag);
						}
						else {
							// Master maintenance runs only when the master passed the checks
							// above, meaning it has a session and a state below 1000.
							if ((stateCommFlag & 0x01) == 0) {
								// The state is lowered by 1000 before it is written into the
								// frame, so the server receives the reduced value, for example
								// 1005 from 2005. Once below 2000, the same state does not take
								// this branch again.
								if (getStateComm(NameChennalWS.MASTER) >= 2000) {
									setStateComm(NameChennalWS.MASTER, getStateComm(NameChennalWS.MASTER) - 1000);
									// Error frame layout: 8-byte header with 'E' in the top byte,
									// a 4-byte state, then the client name's bytes, e.g. 12 + 5 =
									// 17 bytes for a 5-character ASCII name.
									ByteBuffer myWriteBufferE = ByteBuffer
											.allocate(12 + thisClientName.getBytes().length);
									myWriteBufferE.order(ByteOrder.BIG_ENDIAN);
									myWriteBufferE
											.putLong(thisClientUID | 0x4500_0000_0000_0000L);// 0x45='E'
																								// ERROR
									myWriteBufferE.putInt(masterChennalWSC.stateComm);
									myWriteBufferE.put(thisClientName.getBytes());
									sendByteBuffer(masterChennalWSC.session,
											ByteBuffer.wrap(myWriteBufferE.array()).order(ByteOrder.BIG_ENDIAN));
								} else {
									// The receive limit is checked before the send period, so a
									// channel silent past heartbeatReceivingTimeThreshold is
									// marked 1018 instead of getting another heartbeat. With 5000
									// and 35000, a server last heard from at t=0 gets heartbeats
									// at least 5000 ms apart until it is marked at t=35001.
									if (tmpMaintenanceTimer > (masterChennalWSC.selfMaintenanceTimerReceive + masterChennalWSC.heartbeatReceivingTimeThreshold)) {
										// timer-thread for checking receive
										// heartbeat
										setStateComm(NameChennalWS.MASTER, 1000 + 18);// timeout
									} else if (tmpMaintenanceTimer > (masterChennalWSC.selfMaintenanceTimerSend
											+ masterChennalWSC.heartbeatSendingTimeThreshold)) {
										// timer-thread for sending heartbeat
										masterChennalWSC.selfMaintenanceTimerSend = tmpMaintenanceTimer;
										// Heartbeat frame: 8-byte header with 'H' in the top byte,
										// the send time at offset 8, then the name from offset 16
										// onward.
										ByteBuffer myWriteBufferH = ByteBuffer
												.allocate(16 + thisClientName.getBytes().length);
										myWriteBufferH.order(ByteOrder.BIG_ENDIAN);
										myWriteBufferH
												.putLong(thisClientUID | 0x4800_0000_0000_0000L);//0x48='H' heartbeat
										myWriteBufferH.putLong(tmpMaintenanceTimer);
										myWriteBufferH.put(thisClientName.getBytes());
										// The send timer was set just above, so the next heartbeat
										// on this channel is due one period after this one; in
										// replace mode, sendMessage sets the timer again to the
										// same moment or later.
										sendMessage(ByteBuffer.wrap(myWriteBufferH.array()).order(ByteOrder.BIG_ENDIAN),0x02);// master channel only

										if (enableDisplayFlag) {
											System.err.println(
													"Master\u002dChennal>> sendHeartBeatMessage Timer: "
															+ String
																	.valueOf(tmpMaintenanceTimer
																			- (masterChennalWSC.selfMaintenanceTimerSend
																					+ masterChennalWSC.heartbeatSendingTimeThreshold))
															+ "  "

															+ "ReceiveHeartBeatResponse Timer: "
															+ String.valueOf(tmpMaintenanceTimer
																	- (masterChennalWSC.selfMaintenanceTimerReceive
																			+ masterChennalWSC.heartbeatReceivingTimeThreshold)));
											System.err.println(Arrays.toString(myWriteBufferH.array()));
										}
									}
								}
							}

							if ( doubleServerSystem && (stateCommFlag & 0x02) == 0) {
									if (getStateComm(NameChennalWS.STANDBY) >= 2000) {
										// Reported once, as for the master, on the standby session.
										setStateComm(NameChennalWS.STANDBY,
												getStateComm(NameChennalWS.STANDBY) - 1000);
										ByteBuffer myWriteBufferE = ByteBuffer
												.allocate(12 + thisClientName.getBytes().length);
										myWriteBufferE.order(ByteOrder.BIG_ENDIAN);
										myWriteBufferE.putLong(thisClientUID | 0x4500_0000_0000_0000L);// 0x45='E'
																											// ERROR
										myWriteBufferE.putInt(standbyChennalWSC.stateComm);
										myWriteBufferE.put(thisClientName.getBytes());
										sendByteBuffer(standbyChennalWSC.session,
												ByteBuffer.wrap(myWriteBufferE.array()).order(ByteOrder.BIG_ENDIAN));
									} 
									else {
										// Uses the same receive-before-send order as the master,
										// against the standby channel's own timers and thresholds.
										if (tmpMaintenanceTimer > (standbyChennalWSC.selfMaintenanceTimerReceive
												+ standbyChennalWSC.heartbeatReceivingTimeThreshold)) {
											// timer-thread for checking receive
											// heartbeat
											setStateComm(NameChennalWS.STANDBY, 1000 + 18);// timeout
										} else if (tmpMaintenanceTimer > (standbyChennalWSC.selfMaintenanceTimerSend
												+ standbyChennalWSC.heartbeatSendingTimeThreshold)) {
											// timer-thread for sending heartbeat
											if (enableDisplayFlag) {
												System.err.println("Standby-Chennal>> sendHeartBeatMessage: "
														+ String.valueOf(tmpMaintenanceTimer
																- (standbyChennalWSC.selfMaintenanceTimerSend
																		+ standbyChennalWSC.heartbeatSendingTimeThreshold))
														+ "  " + "ReceiveHeartBeatResponse: "
														+ String.valueOf(tmpMaintenanceTimer
																- (standbyChennalWSC.selfMaintenanceTimerReceive
																		+ standbyChennalWSC.heartbeatReceivingTimeThreshold)));
											}
											// Unlike the master branch, the debug print above runs
											// before the timer update, so it shows how far past
											// due the heartbeat was.
											standbyChennalWSC.selfMaintenanceTimerSend = tmpMaintenanceTimer;
											ByteBuffer myWriteBufferH = ByteBuffer
													.allocate(16 + thisClientName.getBytes().length);
											myWriteBufferH.order(ByteOrder.BIG_ENDIAN);
											myWriteBufferH
													.putLong(thisClientUID | 0x4800_0000_0000_0000L);// 0x48='H' heartbeat
											myWriteBufferH.putLong(tmpMaintenanceTimer);
											myWriteBufferH.put(thisClientName.getBytes());
											sendMessage(ByteBuffer.wrap(myWriteBufferH.array()).order(ByteOrder.BIG_ENDIAN),0x01);// standby channel only
										}
									}
							}
						} 
					}
				}
			});

			myThread.start();
		}
	}

	/**
	 * Used by Tyrus for each connection. It sets nothing, so it depends on the static state from
	 * the full constructor.
	 */
	public WebSocketClientBIMG() {
	}

	/**
	 * Stores everything in static fields and builds three new channel objects, replacing any
	 * earlier ones along with their sessions. It must run before connectToServer and
	 * startMsgSendingThread, which both dereference these fields.
	 */
	public WebSocketClientBIMG(long clientUID, String clientName, CallBackInterface mainThread,
			WS_MsgForSendingPool mWS_MsgForSendingPool, boolean heartbeatEnable, boolean mEnableDisplayFlag,
			boolean mDoubleServerSystem) {
		thisClientUID = clientUID;
		thisClientName = clientName;
		this.heartbeatEnable = heartbeatEnable;
		this.myCallBack = mainThread;
		this.myWS_MsgForSendingPool = mWS_MsgForSendingPool;
		this.enableDisplayFlag = mEnableDisplayFlag;
		this.doubleServerSystem = mDoubleServerSystem;

		this.masterChennalWSC = new ChennalWSC();
		this.standbyChennalWSC = new ChennalWSC();
		this.autoDefaultSearchChennalWSC = new ChennalWSC();

		TimeZone timeZone = TimeZone.getTimeZone("SGT");
		this.calendar = Calendar.getInstance(timeZone);
	}

	/**
	 * Claims the first slot whose state is 0 or at least 1000, checking master and then standby,
	 * and otherwise falls back to the auto-search slot whatever its state. It then sends an
	 * identity frame on the new session. State 1 with the 15000 ms in-force period arms the
	 * thread's identity timeout until the server answers with 'I' or 'i'.
	 */
	@OnOpen

	public void onOpen(Session session) {
		// The identity frame is the header with 'I' in the top byte and the client UID below it,
		// followed by the client name; for example, 8 + 5 = 13 bytes for a five-character ASCII
		// name.
		ByteBuffer myWriteBuffer = ByteBuffer.allocate(8 + thisClientName.getBytes().length);// the
																					// size
																					// of
																					// header=8
		myWriteBuffer.order(ByteOrder.BIG_ENDIAN);
		myWriteBuffer.putLong(thisClientUID | 0x4900_0000_0000_0000L);// 0x49='I'
																		// identity'I'
		myWriteBuffer.put(thisClientName.getBytes());

		if (masterChennalWSC.stateComm == 0 || masterChennalWSC.stateComm >= 1000) {
			masterChennalWSC.session = session;
			masterChennalWSC.stateComm = 1;
			masterChennalWSC.heartbeatSendingTimeThreshold = 15000;//3 times 5000 heartbeat sending period
			// Both timers start now, so a slot reused after an earlier session does not time out
			// immediately.
			masterChennalWSC.selfMaintenanceTimerReceive = masterChennalWSC.selfMaintenanceTimerSend = System
					.currentTimeMillis();
			sendByteBuffer(session, ByteBuffer.wrap(myWriteBuffer.array()).order(ByteOrder.BIG_ENDIAN));
		} else if (standbyChennalWSC.stateComm == 0 || standbyChennalWSC.stateComm >= 1000) {
			standbyChennalWSC.session = session;
			standbyChennalWSC.stateComm = 1;
			standbyChennalWSC.heartbeatSendingTimeThreshold = 15000;//3 times 5000 heartbeat sending period
			standbyChennalWSC.selfMaintenanceTimerReceive = standbyChennalWSC.selfMaintenanceTimerSend = System
					.currentTimeMillis();
			sendByteBuffer(session, ByteBuffer.wrap(myWriteBuffer.array()).order(ByteOrder.BIG_ENDIAN));
		} else {
			autoDefaultSearchChennalWSC.session = session;
			autoDefaultSearchChennalWSC.stateComm = 1;
			autoDefaultSearchChennalWSC.heartbeatSendingTimeThreshold = 15000;//3 times 5000 heartbeat sending period
			autoDefaultSearchChennalWSC.selfMaintenanceTimerReceive = autoDefaultSearchChennalWSC.selfMaintenanceTimerSend = System
					.currentTimeMillis();
			sendByteBuffer(session, ByteBuffer.wrap(myWriteBuffer.array()).order(ByteOrder.BIG_ENDIAN));
		}

	}

	/**
	 * Classifies a failure on the master or standby session by its message text: exactly
	 * "Connection refused: connect" gives 1016 and any other message gives 1017, both in the
	 * unusable range. A null throwable or message, or an error on the auto-search session, leaves
	 * the state unchanged.
	 */
	@OnError
	public void onError(Session session, Throwable t) {

		if (session.equals(masterChennalWSC.session)) {
			if ((t != null) && (t.getMessage() != null)) {
				if (t.getMessage().equals("Connection refused: connect")) {
					masterChennalWSC.stateComm = 1000 + 16;
				} 
				else {
					masterChennalWSC.stateComm = 1000 + 17;
				}
				System.err.println(
						"Master Chennal: session = " + session.getId() + " WS Error = " + t.getMessage());
			}
		} 
		else if (session.equals(standbyChennalWSC.session)) {
			if ((t != null) && (t.getMessage() != null)) {
				if (t.getMessage().equals("Connection refused: connect")) {
					standbyChennalWSC.stateComm = 1000 + 16;
				} else {
					standbyChennalWSC.stateComm = 1000 + 17;
				}
				System.err.println(
						"Standby Chennal: session = " + session.getId() + " WS Error = " + t.getMessage());
			}
		}
	}

	/**
	 * Stores the close code as the state, for example 1003 after closeChennalWS. Standard close
	 * codes are 1000 or above, so the thread stops using the channel; the auto-search session is
	 * not tracked here.
	 */
	@OnClose
	public void onClose(Session session, CloseReason reason) {
		if (session.equals(masterChennalWSC.session)) {
			System.out.println("Master Chennal WS Closing: session = " + session.getId() + " due to "
					+ reason.getReasonPhrase());
			masterChennalWSC.stateComm = reason.getCloseCode().getCode();
		} 
		else if (session.equals(standbyChennalWSC.session)) {
			System.err.println("Standby Chennal WS Closing: session = " + session.getId() + " due to "
					+ reason.getReasonPhrase());
			standbyChennalWSC.stateComm = reason.getCloseCode().getCode();
		} 
	}

	/**
	 * Text frames change no state. They are logged and answered with a text acknowledgement on the
	 * same session, and an IOException on the reply is logged.
	 */
	@OnMessage
	public void onStringMessage(String message, Session session) {
		System.out.println("Server received message from " + session.getRequestURI().toString() + ": " + message);

		try {
			session.getBasicRemote()
					.sendText("Server received message at " + (new Date()) + " Message = " + message);
		} catch (IOException e) {
			System.err.println("IOException in onStringMessage()");
		}

	}

	/**
	 * Finds which slot the session belongs to and drops frames from unknown sessions, then splits
	 * traffic by the 8-byte header. A header equal to the stored server UID is application data
	 * for the callback; any other header is a typed command whose top byte picks the case. Most
	 * typed cases act only when the low 56 bits match the server UID, and most refresh both
	 * heartbeat timers.
	 */
	@OnMessage
	public void onByteBufferMessage(ByteBuffer byteMessage, Session session) {
		boolean masterFlag;
		ChennalWSC chennalWSC;
		if (enableDisplayFlag) {
			if (session.equals(masterChennalWSC.session)) {
				System.out.print(">>>>>Master Chennal WS : session = " + session.getId() + "");
			} 
			else if (session.equals(standbyChennalWSC.session)) {
				System.out.print(">>>>Standby Chennal WS : session = " + session.getId() + "");
			} 
			else if (session.equals(autoDefaultSearchChennalWSC.session)) {
				System.out.print(">>>>auto Default Server Search Chennal WS : session = " + session.getId() + "");
			}
		}

		// masterFlag is true only for the master slot; it is passed to the redirect callback and
		// makes 'M' a no-op on the master.
		if (session.equals(masterChennalWSC.session)) {
			masterFlag = true;
			chennalWSC = masterChennalWSC;
		} else if (session.equals(standbyChennalWSC.session)) {
			masterFlag = false;
			chennalWSC = standbyChennalWSC;
		} else if (session.equals(autoDefaultSearchChennalWSC.session)) {
			masterFlag = false;
			chennalWSC = autoDefaultSearchChennalWSC;
		} else {
			return;
		}

		// Size is judged by capacity(), the size of the whole buffer. Frames of 2048 bytes or
		// more, or of 0 or 1 byte, are dropped without a reply or a timer refresh.
		if (byteMessage.capacity() >= 2048) {
			if (enableDisplayFlag) {
				System.out.println("the received message is too large!!!");
			}
			return;
		}
		if (byteMessage.capacity() <= 1) {
			if (enableDisplayFlag) {
				System.out.println("the received message is empty!!!");
			}
			return;
		}
		if (enableDisplayFlag) {
			System.out.println(" <<<<<received message: " + Arrays.toString(byteMessage.array()));
		}
		// After this read the position is 8, so every later relative get reads the payload.
		byteMessage.order(ByteOrder.BIG_ENDIAN);
		long tempUID = byteMessage.getLong();

		// The stored server UID has its top byte cleared, so only a header with a zero top byte
		// and matching low bits counts as data. For server UID 7, header 0x0000_0000_0000_0007 is
		// data, while 0x4E00_0000_0000_0007 reaches the switch as 'N'.
		if (chennalWSC.currentServerUID == tempUID) {
			if (heartbeatReplaceMode) {
				chennalWSC.selfMaintenanceTimerReceive = chennalWSC.selfMaintenanceTimerSend = System
						.currentTimeMillis();
			}
			System.out.println("myCallBack.mainThreadCallbackWS(byteMessage): " + Arrays.toString(byteMessage.array()));
			// The callback gets the buffer positioned at the payload, after the 8 header bytes.
			myCallBack.mainThreadCallbackWS(byteMessage);

		} else {
			// the highest byte of the header carries the packet type
			byte myPDT = byteMessage.get(0);

			// get(0) is an absolute read, so the position stays at 8 for the cases below.
			switch (myPDT) {
			case 'E':// 0x45
			case 'e':
				// Only frames whose low 56 bits equal the known server UID are acted on; before
				// any identity reply that UID is 0.
				if (chennalWSC.currentServerUID == (tempUID & 0x00FF_FFFF_FFFF_FFFFL)) {// =='E'
																						// ||
																						// =='e'
					chennalWSC.selfMaintenanceTimerReceive = chennalWSC.selfMaintenanceTimerSend = System
							.currentTimeMillis();
					myCallBack.mainThreadCallbackWS_EnergyRefreshSetting(byteMessage);
				}
				break;
			case 'i':// 0x69
			case 'I':// 0x49
				// Identity replies are taken from any server without a UID check. The UID they
				// carry, with its top byte cleared, becomes the one every later typed frame must
				// match.
				chennalWSC.currentServerUID = tempUID & 0x00FF_FFFF_FFFF_FFFFL;
				// State 2 ends the identity timeout, which applies only below 2, and the line
				// below drops the in-force period from 15000 back to the configured value.
				chennalWSC.stateComm = 2;// ready

				chennalWSC.heartbeatSendingTimeThreshold = chennalWSC.heartbeatSendingTimeThresholdSetting;

				chennalWSC.selfMaintenanceTimerSend = System.currentTimeMillis();
				chennalWSC.selfMaintenanceTimerReceive = chennalWSC.selfMaintenanceTimerSend;

				// An 'i' reply with more than 8 bytes left carries the server time in epoch
				// milliseconds followed by the server name; the later block then finds nothing left
				// to read.
				if ((myPDT == 'i') && (byteMessage.remaining() > 8)) {
					calendar.setTimeInMillis(byteMessage.getLong());
					byte[] dst = new byte[byteMessage.remaining()];
					byteMessage.get(dst, 0, byteMessage.remaining());// remaining()
																		// can
																		// be
																		// changed
																		// after
																		// get
					chennalWSC.currentServerName = new String(dst);
					if (enableDisplayFlag) {
						System.out.println("!!!!ServerTime Setting = " + calendar.getTime().toString());
					}
					myCallBack.mainThreadCallbackWS_ServerSettingTime(calendar.getTime().toString());// external
																										// API
																										// for
																										// main
																										// user
																										// thread
				}

				// For an 'I' reply, and for an 'i' reply with 8 or fewer bytes left, all remaining
				// bytes are the server name.
				if ((byteMessage.remaining() > 0)) {
					byte[] dst = new byte[byteMessage.remaining()];
					byteMessage.get(dst, 0, byteMessage.remaining());
					chennalWSC.currentServerName = new String(dst);
					if (enableDisplayFlag) {
						System.out.println("chennalWSC.currentServerName = " + chennalWSC.currentServerName);
					}
				}

				break;
			case 'M':// 0x4D
			case 'm':// 0x6D
				// 'M' refreshes no timers. It is ignored on the master slot; on the standby or
				// auto-search slot it asks the main thread to swap channels.
				if (chennalWSC.currentServerUID == (tempUID & 0x00FF_FFFF_FFFF_FFFFL)) {// =='M'
																						// ||
																						// =='m'
					if (masterFlag)// this chennel is the current master chennel
					{
						return;
					}
					myCallBack.mainThreadCallbackWS_ExchangeServerWS();// external
																		// API
																		// for
																		// main
																		// user
																		// thread
				}
				break;
			case 'N':// 0x4E
			case 'n':// 0x6E
				if (chennalWSC.currentServerUID == (tempUID & 0x00FF_FFFF_FFFF_FFFFL)) {// =='N'
																						// ||
																						// =='n'
					chennalWSC.selfMaintenanceTimerReceive = chennalWSC.selfMaintenanceTimerSend = System
							.currentTimeMillis();
					// A payload over 8 bytes is a new server name; 8 bytes or fewer go to the
					// refresh callback with the buffer positioned at the payload.
					if (byteMessage.remaining() > 8) {
						byte[] dstS = new byte[byteMessage.remaining()];
						byteMessage.get(dstS, 0, byteMessage.remaining());
						chennalWSC.currentServerName = new String(dstS);
					} else {
						myCallBack.mainThreadCallbackWS_NormalRefreshSetting(byteMessage);// external
																							// API
																							// for
																							// main
																							// user
																							// thread
					}
				}
				break;
			case 'S':// 0x53
			case 's':// 0x73
				if (chennalWSC.currentServerUID == (tempUID & 0x00FF_FFFF_FFFF_FFFFL)) {// =='S'
																						// ||
																						// =='s'
					chennalWSC.selfMaintenanceTimerReceive = chennalWSC.selfMaintenanceTimerSend = System
							.currentTimeMillis();
					String currentWifiRouter = myCallBack.mainThreadCallbackWS_CurrentWiFiRouter();
					// Status reply layout: header with 'S' in the top byte, then at offsets 8, 12
					// and 16 the channel state, the device state and the system state, each 4
					// bytes, then the router text from offset 20.
					ByteBuffer myWriteBufferS = ByteBuffer.allocate(20 + currentWifiRouter.getBytes().length);
					myWriteBufferS.order(ByteOrder.BIG_ENDIAN);
					myWriteBufferS.putLong(thisClientUID | 0x5300_0000_0000_0000L);
					myWriteBufferS.position(8);
					myWriteBufferS.putInt(chennalWSC.stateComm);
					myWriteBufferS.putInt(myCallBack.mainThreadCallbackWS_DeviceCommState());// device
																								// communication
																								// state
					myWriteBufferS.putInt(myCallBack.mainThreadCallbackWS_PiSystemState());// Raspberry
																							// Pi
																							// System
																							// State
					myWriteBufferS.put(currentWifiRouter.getBytes());

					sendByteBuffer(session, ByteBuffer.wrap(myWriteBufferS.array()).order(ByteOrder.BIG_ENDIAN));
				}
				break;
			case 'T':// 0x54
			case 't':// 0x74
				if (chennalWSC.currentServerUID == (tempUID & 0x00FF_FFFF_FFFF_FFFFL)) {// =='T'
																						// ||
																						// =='t'
					if (byteMessage.remaining() == 8) {
						// Only a payload of exactly 8 bytes is taken as server time in epoch
						// milliseconds; any other length just refreshes the timers.
						calendar.setTimeInMillis(byteMessage.getLong());
						myCallBack.mainThreadCallbackWS_ServerSettingTime(calendar.getTime().toString());// external
																											// API
																											// for
																											// main
																											// user
																											// thread
					}
					chennalWSC.selfMaintenanceTimerReceive = chennalWSC.selfMaintenanceTimerSend = System
							.currentTimeMillis();
				}
				break;
			case 'P':// 0x50
			case 'p':// 0x70
				if (chennalWSC.currentServerUID == (tempUID & 0x00FF_FFFF_FFFF_FFFFL)) {// =='P'
																						// ||
																						// =='p'
					chennalWSC.selfMaintenanceTimerReceive = chennalWSC.selfMaintenanceTimerSend = System
							.currentTimeMillis();
					// An empty payload passes null for both arguments. Otherwise 'p' reads a
					// 16-byte block and 'P' a 4-byte block, and the rest is read as text.
					if (byteMessage.remaining() == 0) {
						myCallBack.mainThreadCallbackWS_PiSystemSetting(null, null);// external
																					// API
																					// for
																					// main
																					// user
																					// thread
					} else {
						byte[] ipBuf;
						if (myPDT == 'p') {
							ipBuf = new byte[16];
							byteMessage.get(ipBuf, 0, 16);
						} else {
							ipBuf = new byte[4];
							byteMessage.get(ipBuf, 0, 4);
						}
						byte[] dst = new byte[byteMessage.remaining()];
						byteMessage.get(dst, 0, byteMessage.remaining());
						myCallBack.mainThreadCallbackWS_PiSystemSetting(ipBuf, new String(dst));// external
																								// API
																								// for
																								// main
																								// user
																								// thread
					}
				}
				break;
			case 'R':// 0x52
			case 'r':// 0x72
				if (chennalWSC.currentServerUID == (tempUID & 0x00FF_FFFF_FFFF_FFFFL)) {// =='R'
																						// ||
																						// =='r'
					chennalWSC.stateComm = 1020;
					if (byteMessage.remaining() > 0) {
						byte[] dstS = new byte[byteMessage.remaining()];
						byteMessage.get(dstS, 0, byteMessage.remaining());
						String assignedServerName = new String(dstS);
						myCallBack.mainThreadCallbackWS_ServerRedirecting(masterFlag, assignedServerName);// external
																											// API
																											// for
																											// main
																											// user
																											// thread
					} else {
						myCallBack.mainThreadCallbackWS_ServerRedirecting(masterFlag, null);// external
																							// API
																							// for
																							// main
																							// user
																							// thread
					}
				}
				break;
			case 'X':// 0x58
			case 'x':// 0x78
				if (chennalWSC.currentServerUID == (tempUID & 0x00FF_FFFF_FFFF_FFFFL)) {// =='X'
																						// ||
																						// =='x'
					chennalWSC.selfMaintenanceTimerReceive = chennalWSC.selfMaintenanceTimerSend = System
							.currentTimeMillis();
					// The first two payload bytes are a flag and an index, and 'B' or 'b' as the
					// flag passes true. Any further bytes are text to save; with exactly two
					// bytes, the loaded text is sent back instead.
					if (byteMessage.remaining() >= 2) {
						char bootFlag = (char) byteMessage.get();
						char index = (char) byteMessage.get();
						int remain = byteMessage.remaining();
						if (remain != 0) {
							byte[] dst = new byte[remain];
							byteMessage.get(dst, 0, remain);
							if (bootFlag == 'B' || bootFlag == 'b') {
								myCallBack.mainThreadCallbackWS_SavingToFile(true, index, new String(dst));
							} else {
								myCallBack.mainThreadCallbackWS_SavingToFile(false, index, new String(dst));
							}
						} else {
							String src;
							if (bootFlag == 'B' || bootFlag == 'b') {
								src = myCallBack.mainThreadCallbackWS_LoadingFromFile(true, index);
							} else {
								src = myCallBack.mainThreadCallbackWS_LoadingFromFile(false, index);
							}
							// The reply is 10 + text length bytes, for example 15 for a 5-byte
							// text. It holds the client UID with its top byte overwritten by the
							// received type byte, then the flag, the index and the text.
							ByteBuffer myWriteBufferS = ByteBuffer.allocate(10 + src.getBytes().length);
							myWriteBufferS.order(ByteOrder.BIG_ENDIAN);
							myWriteBufferS.putLong(thisClientUID);
							myWriteBufferS.put(0, myPDT);
							myWriteBufferS.position(8);
							myWriteBufferS.put((byte) bootFlag);
							myWriteBufferS.put((byte) index);
							myWriteBufferS.put(src.getBytes());

							sendByteBuffer(session,
									ByteBuffer.wrap(myWriteBufferS.array()).order(ByteOrder.BIG_ENDIAN));
						}
					}
				}
				break;
			case 'H':// 0x48
			case 'h':// 0x68
				if (chennalWSC.currentServerUID == (tempUID & 0x00FF_FFFF_FFFF_FFFFL)) {// =='H'
																						// ||
																						// =='h'
					if (enableDisplayFlag) {
						System.out.println("Receive HeartBeat Message !!!!");
					}

					// The flag is static, so an 'H' or 'h' on any channel switches replace mode
					// for all channels.
					if (myPDT == 'H') {
						heartbeatReplaceMode = false;
					} else {
						heartbeatReplaceMode = true;
					}

					// Up to three longs may follow, each read only when 8 bytes remain: server
					// time, sending period and receiving limit. A server time of 0 is skipped, and
					// any other is passed on only beyond 30 s of drift; for example, server
					// 1000000 against device 1040000 differs by 40000 and is passed on.
					if (byteMessage.remaining() >= 8) {
						long currentSeverTime = byteMessage.getLong();
						if (currentSeverTime != 0) {// ServerTime if it is not equal 0
							long currentDeviceTime = System.currentTimeMillis();
							if (Math.abs(currentSeverTime - currentDeviceTime) > 30 * 1000) {// more
																								// than
																								// 30s
																								// different
								calendar.setTimeInMillis(currentSeverTime);
								if (enableDisplayFlag) {
									System.out.println("Receive HeartBeat Message Setting Time!!!!");
								}
								myCallBack.mainThreadCallbackWS_ServerSettingTime(calendar.getTime().toString());// external
																													// API
																													// for
																													// main
																													// user
																													// thread
							}
						}
					}

					if (byteMessage.remaining() >= 8) {
						// The received period replaces both the setting and the in-force value, so
						// it also survives the next identity reply.
						chennalWSC.heartbeatSendingTimeThresholdSetting = chennalWSC.heartbeatSendingTimeThreshold = byteMessage
								.getLong();// heartbeat timer
						// heartbeatEnable follows the sign: a negative period sets it true, and
						// zero or positive sets it false.
						if (chennalWSC.heartbeatSendingTimeThreshold < 0) {
							heartbeatEnable = true;
						} else {
							heartbeatEnable = false;
						}
					}

					if (byteMessage.remaining() >= 8) {
						chennalWSC.heartbeatReceivingTimeThreshold = byteMessage.getLong();
					}

					// Timers are refreshed last, after any new thresholds are stored.
					chennalWSC.selfMaintenanceTimerReceive = chennalWSC.selfMaintenanceTimerSend = System
							.currentTimeMillis();
				}
				break;
			case 'A':// 0x41
			case 'a':// 0x61
				// Postpones the auto-search window, so checkAutoSearchDefaultServerTimer stays
				// false for another 600000 ms.
				if (chennalWSC.currentServerUID == (tempUID & 0x00FF_FFFF_FFFF_FFFFL)) {// =='A'
																						// ||
																						// =='a'
					autoSearchDefaultServerTimer = System.currentTimeMillis();
				}
				break;

			default:
				// Any unlisted type byte, including a zero top byte whose low bits do not match
				// the server UID, sets state 256 and reports it in an error frame. 256 is below
				// 1000, so the channel stays usable, and because it is at least 2 it also ends the
				// identity timeout.
				chennalWSC.stateComm = 256;
				ByteBuffer myWriteBufferE = ByteBuffer.allocate(12 + thisClientName.getBytes().length);
				myWriteBufferE.order(ByteOrder.BIG_ENDIAN);
				myWriteBufferE.putLong(thisClientUID | 0x4500_0000_0000_0000L);// 0x45='E'
																				// ERROR
				myWriteBufferE.putInt(chennalWSC.stateComm);
				myWriteBufferE.put(thisClientName.getBytes());

				sendByteBuffer(session, ByteBuffer.wrap(myWriteBufferE.array()).order(ByteOrder.BIG_ENDIAN));
				break;
			}

		}
	}

	/**
	 * Sends one binary frame through the blocking remote. A null session is a no-op, and an
	 * IOException is logged but not rethrown, so callers get no sign of failure.
	 */
	public static void sendByteBuffer(Session session, ByteBuffer msg) {
		if (session != null) {
			try {
				session.getBasicRemote().sendBinary(msg);
			} catch (IOException e) {
				System.err.println("IOException in session.getBasicRemote().sendBinary(msg)");
			}
		}
	}

	/**
	 * Sends to one channel, first counting the send as heartbeat activity when replace mode is on.
	 * The debug print rewinds the buffer to 0 and shows at most its first 50 bytes.
	 */
	private synchronized void sendMessage(ChennalWSC chennalWSC, ByteBuffer msg) {
		if (heartbeatReplaceMode) {
			chennalWSC.selfMaintenanceTimerSend = System.currentTimeMillis();
		}
		
		sendByteBuffer(chennalWSC.session,msg);
		
		if (enableDisplayFlag) {
			msg.position(0);
			byte[] tmp = new byte[Math.min(50, msg.remaining())];// only display
																	// the first
																	// 50 bytes
			msg.get(tmp);

			if (enableDisplayFlag) {
				System.out.println("Time:" + (new Date()) + " sendMessage = " + Arrays.toString(tmp));
			}
		}
	}

	// controlBits: 0x01 skips the master channel, 0x02 skips the standby channel
	private synchronized static void sendMessage(ByteBuffer msg, int controlBits) {

		// Bit 0x01 clear sends to master and bit 0x02 clear sends to standby, each only if it has
		// a session; so 0x00 reaches both, 0x02 only master and 0x03 neither. The same buffer goes
		// to both channels.
		if (((controlBits & 0x01) == 0) && (masterChennalWSC.session != null)) {
			if (heartbeatReplaceMode) {
				masterChennalWSC.selfMaintenanceTimerSend = System.currentTimeMillis();
			}
			if (enableDisplayFlag) {
				System.out.println("RTU time at " + (new Date()) + ": masterChennalWSC.session = "
						+ masterChennalWSC.session.getId() + ">> Message= " + Arrays.toString(msg.array()));
			}

			sendByteBuffer(masterChennalWSC.session,msg);
		}
		if (((controlBits & 0x02) == 0) && (standbyChennalWSC.session != null)) {
			if (heartbeatReplaceMode) {
				standbyChennalWSC.selfMaintenanceTimerSend = System.currentTimeMillis();
			}
			if (enableDisplayFlag) {
				System.out.println("RTU time at " + (new Date()) + ": standbyChennalWSC.session = "
						+ standbyChennalWSC.session.getId() + ">> Message= " + Arrays.toString(msg.array()));
			}
			sendByteBuffer(standbyChennalWSC.session,msg);
		}
	}
}
