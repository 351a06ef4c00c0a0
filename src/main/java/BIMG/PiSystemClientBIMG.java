/*
 * Forwards measurement messages from a shared queue to a PI Web API server as timestamped values,
 * and looks up which server stream each value belongs to. The constructor loads one tag-to-WebID
 * mapping per message type (indexes 1 to 6) from XML files in the working directory. For each type
 * with no file, it queues a placeholder message so the sending thread discovers that type first.
 * The single sending thread takes each buffer, reads its timestamp and type index, and either
 * posts one value per mapped tag or runs discovery, which finds the element under a root element
 * and then its attributes. initialFlag, mapData, ElementWebID, strTimestamp and statePiS are
 * shared between the constructor, the thread and the request methods, and each request records its
 * outcome in statePiS.
 */
package BIMG;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PiSystemClientBIMG {
		int testCT = 0;		

    /**
     * Stream and element URL prefixes; the constructor and setPiSystemToInitialization rebuild
     * both from Base_PiS_URL by appending "streams/" and "elements/", so Base_PiS_URL must end
     * with a slash.
     */
    private static String BASE_PiS_URI_POST = "https://10.25.187.105/piwebapi/streams/";
    private static String BASE_PiS_URI_GET_ELEMENT = "https://10.25.187.52/piwebapi/elements/"; 
    /**
     * Basic-auth token built once in the constructor from the configured "user:password" string
     * and sent with every request.
     */
    String base64encodedUserIDandPassword;
    private SimpleDateFormat simpleDateFormat;
    private Calendar calendar;
    /**
     * Last formatted UTC timestamp; the sending loop sets it just before calling
     * FormHTTPRequestPost, which puts it in the JSON body.
     */
    private String strTimestamp;

    private String Base_PiS_URL = null;
    private String RootElementWebID = null;
    /**
     * WebID of the element named ElementName; while it is null, the next discovery pass queries
     * the root element's children to find it.
     */
    private String ElementWebID = null;
    private String ElementName = "SG.CR11.BIMG.AC_BRANCH_001_001";
    int localTimeOffset = 0;
    
    int connectTimeoutSetting = 10000; //10 seconds
      
    /**
     * One mapping per message type, indexed 0 to 6 like initialFlag, tagFileName and AttrTagName;
     * slot 0 is never loaded because its file name is null.
     */
    MapData[] mapData;
       
    int[] initialFlag = {1,1,1,1,1,1,1}; // 1 initialization; 0 no initialization; -1 no configuration file
       
    String[] tagFileName = {null, "MapTagPiSforAC_MeterN.xml", "MapTagPiSforAC_MeterE.xml","MapTagPiSforDC_MeterN.xml","MapTagPiSforDC_MeterE.xml","MapTagPiSforRelay.xml","MapTagPiSforSwitch.xml"};
 
    /**
     * Default tag names per type, used when no mapping file exists; their order is the order in
     * which the sending loop reads values from a buffer of that type.
     */
    String[][] AttrTagName = {new String[0], {"Van", "Vbn", "Vcn", "Vab", "Vbc", "Vca", "Ia", "Ib", "Ic", "APa", "APb", "APc", "Pa", "Pb", "Pc", "RPa", "RPb", "RPc", "PFa", "PFb", "PFc", "THD_R_Va", "THD_R_Vb", "THD_R_Vc", "THD_R_Ia", "THD_R_Ib", "THD_R_Ic", "Freq", "AveVn", "AveVph", "AveIn", "APsum", "Psum", "RPsum", "PFsum"}, {"E1_P", "E2_P", "E1_N", "E2_N", "RE1_P", "RE2_P", "RE1_N", "RE2_N", "AE1", "AE2"}, {"V", "I", "P"}, {"E_P", "E_N", "TotalE", "NetE"}, {"RELAY1", "RELAY2"}, {"SW1", "SW2"}};
    String  thisPiS_URL = null;
    
    boolean enableDisplayFlag = false;
    
    PiS_DataForSendingPool myPiS_DataForSendingPool;
    
    /**
     * Outcome of the last request: 2 after an accepted post, the HTTP status after a rejected one,
     * 1000 for I/O or URL errors, 1001 for a timeout and 1005 for unparsable JSON.
     */
    int statePiS = 0;
    
    public String bytesToInetAddressString(byte[] ipBuf) {
        try {
        	String mystr =  InetAddress.getByAddress(ipBuf).getHostAddress();
            System.out.println("============LongToInetAddressString=====IP="+mystr);
            return mystr;
        } catch (UnknownHostException e) {
        		System.err.println("UnknownHostException in PiS");
            return null;
        }
    }
    
    /**
     * Points the client at a new host and sets every type's initialFlag to myInitialFlag. A value
     * of -1 makes the next message of each type trigger rediscovery and rewrite its mapping file,
     * and 1 makes the next message of a loaded type be dropped while the type is marked ready.
     */
    public void setPiSystemToInitialization(int myInitialFlag, byte[] base_PiS_URL, String RootElementWebID){

    	if(RootElementWebID!=null)
    		this.RootElementWebID = RootElementWebID;
			System.out.println("============setPiSystemToInitialization========================================");

    	if(base_PiS_URL.length!=-1){
				System.out.println("1============setPiSystemToInitialization========================================");

    		// the named host takes the place of the current one; scheme, port and path stay
    		try {
    			URL currentURL = new URL(this.Base_PiS_URL);
    			this.Base_PiS_URL = new URL(currentURL.getProtocol(), bytesToInetAddressString(base_PiS_URL), currentURL.getPort(), currentURL.getPath()).toString();
    		} catch (MalformedURLException e) {
    			System.err.println("MalformedURLException in setPiSystemToInitialization()");
    		}
    		// Derived prefixes must follow the new base, or posts would still go to the old host.
    		BASE_PiS_URI_POST = Base_PiS_URL+"streams/";
    		BASE_PiS_URI_GET_ELEMENT = Base_PiS_URL+"elements/";
      	if(enableDisplayFlag)
      		System.out.println("Base_PiS_URL= "+this.Base_PiS_URL);
    	}
			System.out.println("2============setPiSystemToInitialization========================================");

    	// Arrays.fill also overwrites slot 0, which no message type uses.
    	Arrays.fill(this.initialFlag, myInitialFlag);
    }
    
	public int checkStatePiS(){
		return statePiS;
	}

	public void resetStatePiS(){
		statePiS = 0;		
	}

    /**
     * Static, and never cleared here, so the sending thread is created at most once per process
     * even if several clients call startPiDataSendingThread.
     */
    static Thread  myThread = null;
    public static boolean inuseFlag = false;

    public void startPiDataSendingThread(){
    	if(myThread == null){
    		myThread = new Thread(new Runnable(){
    			@Override
    			public void run(){
    				if(enableDisplayFlag)	System.out.println("Run of start Pi Data Sending Thread");
    				
        		// If another sending thread is still marked in use, wait once for 10 seconds and
        		// then take over regardless; the flag is cleared only when the loop exits.
        		if(inuseFlag){    
        			try{Thread.sleep(10000);} catch(InterruptedException ex){
            		if(enableDisplayFlag)	System.out.print("Waiting for previous thread to be ended! ");
        			}
        		}
        		inuseFlag = true;
        		// Install the trust managers that validate certificate chains against the trust store
        		// (the JDK's, or the one named by javax.net.ssl.trustStore); host names are checked by
        		// HttpsURLConnection's own verifier
        		try {
        		    // A null KeyStore makes the factory use the default trust store; the resulting
        		    // socket factory becomes the process-wide default for every later
        		    // HttpsURLConnection.
        		    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        		    trustManagerFactory.init((KeyStore) null);
        		    SSLContext sc = SSLContext.getInstance("SSL");
        		    sc.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
        		    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        		} catch (KeyManagementException ex) {
        		    ex.printStackTrace();
        		} catch (NoSuchAlgorithmException ex) {
        		    ex.printStackTrace();
        		} catch (KeyStoreException ex) {
        		    ex.printStackTrace();
        		}

        		TimeZone tz = Calendar.getInstance().getTimeZone();
        		if(tz.getDisplayName().equals("Singapore Time")){
            	if(enableDisplayFlag)	System.out.println("TimeZone: "+tz.getDisplayName());
        		}
        		// Timestamps are rendered in UTC with millisecond precision, for example an
        		// mTimestamp of 0 with no offset becomes "1970-01-01 00:00:00.000".
        		TimeZone TZ_UTC = TimeZone.getTimeZone("UTC");        		
        		calendar = Calendar.getInstance( TZ_UTC );
        		simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        		simpleDateFormat.setTimeZone(TZ_UTC);
        		
      			ByteBuffer sendMsgBuffer = null; 
      			long mTimestamp;
      			int indexPiSRef;
      			MapData myMapData;
      			
						while (!Thread.currentThread().isInterrupted()) {
							sendMsgBuffer = null;
								try {
									// Blocks until a message arrives; an interrupt is re-asserted
									// so the while condition ends the loop on the next check.
									sendMsgBuffer = myPiS_DataForSendingPool.takeDataForSending();
								} catch (InterruptedException e) {
									if(enableDisplayFlag)	System.err.println("InterruptedException in takeDataForSending(PiS)");									
									Thread.currentThread().interrupt();
								}
								if (sendMsgBuffer == null){
									if(enableDisplayFlag)	System.out.println("sendMsgBuffer == null");
									continue;
								}
							if(enableDisplayFlag)	System.out.println("sendMsgBuffer != null");
							
							// Each buffer starts with an 8-byte timestamp and a 4-byte type index,
							// both big-endian, read from position 0 after the rewind.
							sendMsgBuffer.rewind();
							mTimestamp = sendMsgBuffer.getLong();
							indexPiSRef = sendMsgBuffer.getInt();
							// The index must be 0 to 6 because all per-type arrays have 7 slots. A
							// type is posted only once its flag is 0; otherwise the message drives
							// initialisation instead of being sent.
							if(initialFlag[indexPiSRef] == 0){
		            // localTimeOffset is 0 unless changed elsewhere, so the timestamp is used as
		            // epoch milliseconds in UTC.
		            calendar.setTimeInMillis( localTimeOffset + mTimestamp);
		            strTimestamp = simpleDateFormat.format(calendar.getTime());
								
								myMapData = mapData[indexPiSRef];
								if(myMapData==null)   continue;
								
	            	if(enableDisplayFlag)	System.out.println(String.valueOf(indexPiSRef)+">>>>>>PiSystem sendMsgBuffer.length "+String.valueOf(sendMsgBuffer.limit())+Arrays.toString(sendMsgBuffer.array()));

	            	// After the 12-byte prefix, payload values start at byte 25 for types 1 and 2
	            	// and at byte 19 for the others; the bytes in between are skipped.
	            	if(indexPiSRef<3)//default big endian
		            	sendMsgBuffer.position(25);
							else
		            	sendMsgBuffer.position(19);
		            boolean firstTime = true;
		            String valueStr;
		            // Tags without a WebID, meaning no matching attribute was found on the server,
		            // are not posted and do not consume a value from the buffer.
		            for(int i=0; i < myMapData.MapWebIDs.size();i++){
		            	if(myMapData.MapWebIDs.get(i).WebID!= null){
			            	valueStr = "";
			            	switch(indexPiSRef){
							    	case 1://3F4CF5C3 = 0.80
							      	valueStr = String.valueOf( sendMsgBuffer.getFloat() );
							      	break;
							    	case 2://3FED6E978D4FDF3B = 0.92
							      	valueStr = String.valueOf( sendMsgBuffer.getDouble() );
							      	break;
							    	case 3://3FCCCCCD = 1.60
							      	valueStr = String.valueOf( sendMsgBuffer.getFloat() );
							      	break;
							    	case 4://63 = 99
							      	valueStr = String.valueOf( sendMsgBuffer.getInt() );
							      	break;
							    	case 5:
							    	case 6:
							      	// Relay and switch types carry both states in byte 19, read by
							      	// absolute index so the position does not move. For example, a
							      	// byte of 0x02 posts false for the first tag and true for the
							      	// second.
							      	if(firstTime){
							      		firstTime = false;
							      		//bit0 ON == 1 is ON
							      		if((sendMsgBuffer.get(19)&0x01)==0) valueStr = "false";
							      		else valueStr = "true";
							      	}
							      	else{
							      		//bit1 ON == 2 is ON
							      		if((sendMsgBuffer.get(19)&0x02)==0) valueStr = "false";
							      		else valueStr = "true";
							      	}
							      	break;							    												    	
			            	}
			          	 	// Each value goes as its own POST. For a boolean the text true or
			          	 	// false is inserted unquoted, so it reaches the server as a JSON
			          	 	// boolean.
			          	 	FormHTTPRequestPost(myMapData.MapWebIDs.get(i).WebID, valueStr);
		            		// Only drives the log line: 0, or any code of 205 and above (which
		            		// includes the 1000-series codes), is reported as a failure.
		            		if (statePiS >=205 || statePiS == 0){
			            		if(enableDisplayFlag)	System.out.println("PiSystem is failed in receiving this data >>> "+myMapData.MapWebIDs.get(i).TagName+"   PiSystem State = "+String.valueOf(statePiS));
		            		}
		            		else{
			            		if(enableDisplayFlag)	System.out.println("PiSystem is successful in receiving this data >>> "+myMapData.MapWebIDs.get(i).TagName+"   PiSystem State = "+String.valueOf(statePiS));
		            		}
		           		}
		            
		          }
							continue;
		        }
						else if(initialFlag[indexPiSRef] > 0 && mapData[indexPiSRef] != null){
	       			// A positive flag with a mapping already loaded, set by
	       			// setPiSystemToInitialization, marks the type ready and drops this message
	       			// without sending it.
	       			initialFlag[indexPiSRef] = 0;
		          continue;
		        }

						// no mapping file for this index: build the tag list from the attribute names
						if(mapData[indexPiSRef] == null){
							// With no mapping, one is built from the default tag names with no
							// WebIDs, and the flag is forced to -1 so the result is saved to file
							// afterwards.
							initialFlag[indexPiSRef] = -1; 
							mapData[indexPiSRef] = new MapData(RootElementWebID);
							int size = AttrTagName[indexPiSRef].length;
							for(int i = 0; i< size; i++){
							 mapData[indexPiSRef].MapWebIDs.add(new MapWebID(AttrTagName[indexPiSRef][i]));
							}
						}
						// Types being rediscovered take the current server URL and root element,
						// and clearing ElementWebID forces the element lookup to run again.
						if(initialFlag[indexPiSRef] < 0){
							mapData[indexPiSRef].PiSystemURL = Base_PiS_URL;
							mapData[indexPiSRef].RootElementWebID = RootElementWebID;
		        	ElementWebID = null;
		        	if(enableDisplayFlag) 	System.out.println(String.valueOf(initialFlag[indexPiSRef]) +" >>>>>>>>"+"Base_PiS_URL= "+Base_PiS_URL+"!!!! RootElementWebID="+RootElementWebID);
		        }
		
		        if(ElementWebID == null){
		        	// The root element stored in the mapping is preferred over the configured one.
		        	if(mapData[indexPiSRef].RootElementWebID != null)
		        		FormHTTPRequestGetElement(mapData[indexPiSRef].RootElementWebID);
		        	else
		        		FormHTTPRequestGetElement(RootElementWebID);
		        }
		        
		        // Attribute WebIDs are fetched only when the element was found, and the mapping
		        // file is written only for types that were flagged -1.
		        if(ElementWebID != null && FormHTTPRequestGetAttribute(indexPiSRef, ElementWebID) && initialFlag[indexPiSRef] < 0){
		    			File file = new File(System.getProperty("user.dir")+"/"+tagFileName[indexPiSRef]);
		        	mapDataToXML(mapData[indexPiSRef], file);
							}
						// The type is marked ready even if discovery failed. Later messages are
						// then posted, and any tag still without a WebID is skipped.
						initialFlag[indexPiSRef] = 0; 
		          
       		}
       		// Reached only after an interrupt ends the loop, so a later thread no longer waits.
       		inuseFlag = false;
      	if(enableDisplayFlag)	System.err.println( Thread.currentThread().getName()+" is quited "+ " in run() Pi-System");
    		}
    	});
    	
    	myThread.start();
    	}
		}
		
    /**
     * TYPE_RTU selects which message types this client handles and which configured root element
     * is used.
     */
    public PiSystemClientBIMG(int TYPE_RTU, Config myConfiguration, PiS_DataForSendingPool myPiS_DataForSendingPool, boolean enableDisplayFlag ){
    		
    		mapData = new MapData[7];
    		
        ElementName = myConfiguration.getStringProperty("Pi-System Element Name", ElementName);
        ElementWebID = myConfiguration.getStringProperty("Pi-System Element WebID", null);
        
        String UserIDandPassword = myConfiguration.getStringProperty("Pi-System User ID and Password", "DOMAIN\\USER:PASSWORD");
				
        try {
        	// The credentials are encoded as UTF-8 bytes before Base64, for example "u:p" becomes
        	// "dTpw".
        	base64encodedUserIDandPassword = Base64.getEncoder().encodeToString(UserIDandPassword.getBytes("utf-8"));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
        this.myPiS_DataForSendingPool = myPiS_DataForSendingPool;
        
    		this.enableDisplayFlag = enableDisplayFlag;  
				// Loads every type's mapping regardless of TYPE_RTU; types whose file is missing
				// or unreadable stay null.
				for(int i=1; i <= 6 ;i++){
					mapData[i] = getMapData(tagFileName[i]);
				}
				// Clearing the queue before adding placeholders makes the placeholders the first
				// messages the sending thread sees.
				myPiS_DataForSendingPool.resetQueue();
				try{
						// Case 0 falls through into case 1 and case 3 into case 4, so 0 covers
						// types 5, 6, 3 and 4, and 3 covers types 5, 6, 1 and 2. The base URL is
						// taken from the first loaded mapping checked, in that order.
						switch(TYPE_RTU){
						case 0:
			      	if(mapData[5] == null){
			      		initialFlag[5] = -1; 
			      		// Queues a one-byte message tagged with this type so that, with the flag
			      		// at -1, the sending thread builds and saves the mapping before any real
			      		// data arrives.
			      		myPiS_DataForSendingPool.putDataForSending(5, new byte[1]);
			      	}
			      	else if(Base_PiS_URL == null){
			      		Base_PiS_URL = mapData[5].PiSystemURL;
			      	}		        
			      	if(mapData[6] == null){
			      		initialFlag[6] = -1;
			      		myPiS_DataForSendingPool.putDataForSending(6, new byte[1]);
			      	}
			      	else if(Base_PiS_URL == null){
			      		Base_PiS_URL = mapData[6].PiSystemURL;
			      	}		        
			      case 1:
			      	if(mapData[3] == null){
			      		initialFlag[3] = -1;
			      		myPiS_DataForSendingPool.putDataForSending(3, new byte[1]);
			      	}
			      	else if(Base_PiS_URL == null){
			      		Base_PiS_URL = mapData[3].PiSystemURL;
			      	}
			      	if(mapData[4] == null){
			      		initialFlag[4] = -1;
			      		myPiS_DataForSendingPool.putDataForSending(4, new byte[1]);
			      	}
			      	else if(Base_PiS_URL == null){
			      		Base_PiS_URL = mapData[4].PiSystemURL;
			      	}
							break;
						case 2:
			      	if(mapData[5] == null){
			      		initialFlag[5] = -1; 
			      		myPiS_DataForSendingPool.putDataForSending(5, new byte[1]);
			      	}
			      	else if(Base_PiS_URL == null){
			      		Base_PiS_URL = mapData[5].PiSystemURL;
			      	}		        
			      	if(mapData[6] == null){
			      		initialFlag[6] = -1;
			      		myPiS_DataForSendingPool.putDataForSending(6, new byte[1]);
			      	}
			      	else if(Base_PiS_URL == null){
			      		Base_PiS_URL = mapData[6].PiSystemURL;
			      	}
							break;
						case 3:
			      	if(mapData[5] == null){
			      		initialFlag[5] = -1; 
			      		myPiS_DataForSendingPool.putDataForSending(5, new byte[1]);
			      	}
			      	else if(Base_PiS_URL == null){
			      		Base_PiS_URL = mapData[5].PiSystemURL;
			      	}		        
			      	if(mapData[6] == null){
			      		initialFlag[6] = -1;
			      		myPiS_DataForSendingPool.putDataForSending(6, new byte[1]);
			      	}
			      	else if(Base_PiS_URL == null){
			      		Base_PiS_URL = mapData[6].PiSystemURL;
			      	}		        
			      case 4:
			      	if(mapData[1] == null){
			      		initialFlag[1] = -1;
			      		myPiS_DataForSendingPool.putDataForSending(1, new byte[1]);
			      	}
			      	else if(Base_PiS_URL == null){
			      		Base_PiS_URL = mapData[1].PiSystemURL;
			      	}
			      	if(mapData[2] == null){
			      		initialFlag[2] = -1;
			      		myPiS_DataForSendingPool.putDataForSending(2, new byte[1]);
			      	}
			      	else if(Base_PiS_URL == null){
			      		Base_PiS_URL = mapData[2].PiSystemURL;
			      	}
			        break;
						}
				}catch(InterruptedException  e){
            	if(enableDisplayFlag)	System.err.println("InterruptedException in (PiS)");						
				}
      
				// The configured URL is used only when no loaded mapping supplied one.
				if(Base_PiS_URL == null)
					Base_PiS_URL = myConfiguration.getStringProperty("Pi-System_URL", null);
		
				BASE_PiS_URI_POST = Base_PiS_URL+"streams/";
				BASE_PiS_URI_GET_ELEMENT = Base_PiS_URL+"elements/";
				
				// Types 5 to 10 set only the root element; they queue no placeholders above.
				switch(TYPE_RTU){
		      case 0:
		      case 1:
		        RootElementWebID = myConfiguration.getStringProperty("Pi-System DC Branches Root_Element WebID", null);
		        break;
					case 2:
		        RootElementWebID = myConfiguration.getStringProperty("Pi-System Switches Root_Element WebID", null);
		        break;
		      case 3:
		      case 4:
		        RootElementWebID = myConfiguration.getStringProperty("Pi-System AC Branches Root_Element WebID", null);
		        break;		        
		      case 5:
		        RootElementWebID = myConfiguration.getStringProperty("Pi-System AC DC CVT Root_Element WebID", null);
		        break;
		      case 6:
		        RootElementWebID = myConfiguration.getStringProperty("Pi-System DC Load Root_Element WebID", null);
		        break;
		      case 7:
		        RootElementWebID = myConfiguration.getStringProperty("Pi-System AC Load Root_Element WebID", null);
		        break;
		      case 8:
		        RootElementWebID = myConfiguration.getStringProperty("Pi-System AC Source Root_Element WebID", null);
		        break;
		      case 9:
		        RootElementWebID = myConfiguration.getStringProperty("Pi-System PV AC_DC Source Root_Element WebID", null);
		        break;
		      case 10:
		      	RootElementWebID = myConfiguration.getStringProperty("Pi-System BE10 Root_Element WebID", null);
		      	break;
				}
    }


    /**
     * Reads an XStream-serialised MapData from the working directory. It returns null for a null
     * name (type 0), a missing file, or a read or parse failure, and the reader is closed in every
     * case.
     */
    MapData getMapData(String fileName){
    	XStream xstream = new XStream(); 
    	// Registers the annotations on MapWebID before parsing so its XML form matches what
    	// mapDataToXML produces.
    	xstream.processAnnotations(MapWebID.class);
			FileReader reader=null;
    	if(fileName != null){
				File file = new File(System.getProperty("user.dir")+"/"+fileName);
				if(file.exists() == false)	return null;
				try {
					reader=new FileReader(file);
					MapData myMapData = (MapData) xstream.fromXML(reader);
					return myMapData;
				}catch (FileNotFoundException e) {
		           	if(enableDisplayFlag)	System.err.println("MapData file not exist");
					}catch (IOException e1) {
          	if(enableDisplayFlag)	System.err.println("IOException in getMapData");
				}catch (XStreamException e1) {
          	if(enableDisplayFlag)	System.err.println("XStreamException in getMapData");
				}finally{
					try {
						if(reader != null) reader.close();
					} catch (IOException e) {
						if(enableDisplayFlag)	System.err.println("IOException in getMapData");
					}
				}
      }
    	return null;
    }

    /**
     * Serialises a mapping to the given file with XStream's default settings and reports whether
     * the write went through; any exception during the write returns false, and the streams are
     * closed afterwards.
     */
    public static boolean mapDataToXML(MapData object,File file) {
    	XStream xStream = new XStream();
        OutputStream outputStream=null;
        Writer writer=null;
        try {
            outputStream = new FileOutputStream(file);
            writer=new OutputStreamWriter(outputStream, Charset.forName("UTF-8"));
            xStream.toXML(object, outputStream);
        }catch (Exception exp) {
        		return false;
        }finally{
          try {
					if(writer != null) writer.close();
					if(outputStream != null) outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
          writer=null;
          outputStream=null;
        }
        return true;
    }
    
    /**
     * Posts one value to a stream's /value endpoint. It returns true only for status 202 or 204,
     * and statePiS records the outcome in every path.
     */
    boolean FormHTTPRequestPost(String webid, String myValueStr)
    {
      URL url = null;
      try {
          url = new URL(BASE_PiS_URI_POST + webid+"/value");
      } catch (MalformedURLException e) {
          System.err.println("MalformedURLException in FormHTTPRequestPost()");
          statePiS = 1000;
          return false;
      }
      try {
          HttpsURLConnection  conn = (HttpsURLConnection) url.openConnection();
          conn.setRequestMethod("POST");
          conn.setRequestProperty("Content-Type", "text/json");
          conn.setRequestProperty("Authorization", "Basic "+base64encodedUserIDandPassword);
          // Builds, for example, {"Timestamp":"2020-01-01 00:00:00.000","Value":0.8} from
          // strTimestamp, so the caller must format the timestamp first.
          String jsonTagPiS = "{\"Timestamp\":\"" + strTimestamp + "\"," + "\"Value\":"+ myValueStr +"}";
					conn.setDoOutput(true);
					OutputStreamWriter wr = new OutputStreamWriter( conn.getOutputStream());
					wr.write( jsonTagPiS );
					wr.flush();
					wr.close();
          conn.setConnectTimeout(connectTimeoutSetting);
          conn.connect();
          // A 202 or 204 status counts as accepted; any other status, including 200, is stored in
          // statePiS and returns false.
          if (conn.getResponseCode() != 202 && conn.getResponseCode() != 204) {
			    	statePiS = conn.getResponseCode();
              conn.disconnect();
              return false;
          }
          else
          {
			    	statePiS = 2;
              conn.disconnect();
              return true;
          }
      }
      catch(SocketTimeoutException e1){
        	statePiS = 1001; 
			if(enableDisplayFlag)	System.err.println("SocketTimeoutException in FormHTTPRequestPost()!");
          return false;
      }
      catch(IOException e){
        statePiS = 1000;
        	if(enableDisplayFlag)	System.err.println("IOException in FormHTTPRequestPost()!");
          return false;
      }
    }

    /**
     * Lists the child elements of the given root and stores in ElementWebID the WebId of the child
     * whose Name matches ElementName, ignoring case. If several match, the last one wins, and if
     * none match, ElementWebID keeps its earlier value.
     */
    boolean FormHTTPRequestGetElement(String rootElementWebID)
    {
      URL url = null;
      try {
          url = new URL(BASE_PiS_URI_GET_ELEMENT + rootElementWebID+"/elements");
      } catch (MalformedURLException e) {
          System.err.println("MalformedURLException in FormHTTPRequestGetElement()");
          statePiS = 1000;
          return false;
      }
      try {
          HttpsURLConnection  conn = (HttpsURLConnection) url.openConnection();
          conn.setRequestMethod("GET");
          conn.setRequestProperty("Accept", "application/json");
          conn.setRequestProperty("Authorization", "Basic "+base64encodedUserIDandPassword);
          conn.connect();

          if (conn.getResponseCode() != 200) {
              statePiS = conn.getResponseCode();
              conn.disconnect();
              return false;
          }

          BufferedReader br = new BufferedReader(new InputStreamReader(
                  (conn.getInputStream())));

          // Only the first line of the body is parsed, so the whole JSON response is expected on
          // one line.
          String stringOutput = br.readLine();
        
          conn.setConnectTimeout(connectTimeoutSetting);
					
          conn.disconnect();
	        if(enableDisplayFlag)	System.out.println("================================getElement   "+ElementName);
	        if(enableDisplayFlag)	System.out.println(stringOutput);


          JSONArray jArrayItems;
          try {
              JSONObject json = new JSONObject(stringOutput);
              jArrayItems = json.getJSONArray("Items");

              JSONObject jObj;
              for (int ii = 0; ii < jArrayItems.length(); ii++) {

                  jObj = jArrayItems.getJSONObject(ii);
 
                  if (ElementName.equalsIgnoreCase( jObj.getString("Name"))) {
                      ElementWebID = jObj.getString("WebId");
                		if(enableDisplayFlag)	System.out.println("ElementName : "+ElementName+"  ElementWebID : "+ElementWebID);
                  }
                          
              }
              // Returns true whether or not a matching child was found; the caller checks
              // ElementWebID instead.
              return true;
          } catch (JSONException e) {
              // A parse failure marks every type for rediscovery and sets statePiS to 1005, but
              // still returns true.
              Arrays.fill(initialFlag, -1);  //for InitializationFlag
              statePiS = 1005;
        		if(enableDisplayFlag)	System.err.println("JSONException in FormHTTPRequestGetElement(String rootElementWebID)");
              return true;
          }
      }
      catch(SocketTimeoutException e1){
      	statePiS = 1001; 
			if(enableDisplayFlag)	System.err.println("SocketTimeoutException in FormHTTPRequestGetElement(String rootElementWebID)");
          return false;
      }
      catch(IOException e){
      	statePiS = 1000;
       	if(enableDisplayFlag)	System.err.println("IOException in FormHTTPRequestGetElement(String rootElementWebID)");
          return false;
      }
  }
    
    /**
     * Lists the attributes of the element webid and copies each attribute's WebId into every tag
     * of this type's mapping whose TagName matches the attribute Name, ignoring case. Tags with no
     * match keep their current WebID.
     */
    boolean FormHTTPRequestGetAttribute(int indexPiSRef, String webid)
    {
      URL url = null;
      try {
          url = new URL(BASE_PiS_URI_GET_ELEMENT + webid+"/attributes");
      } catch (MalformedURLException e) {
          System.err.println("MalformedURLException in FormHTTPRequestGetAttribute()");
          statePiS = 1000;
          return false;
      }
      try {
          HttpsURLConnection  conn = (HttpsURLConnection) url.openConnection();
          conn.setRequestMethod("GET");
          conn.setRequestProperty("Accept", "application/json");
          conn.setRequestProperty("Authorization", "Basic "+base64encodedUserIDandPassword);
          conn.setConnectTimeout(connectTimeoutSetting);
          conn.connect();

          if (conn.getResponseCode() != 200) {
              statePiS = conn.getResponseCode();
              conn.disconnect();
              return false;
          }

          BufferedReader br = new BufferedReader(new InputStreamReader(
                  (conn.getInputStream())));

          // As with the element lookup, only the first line of the response is parsed.
          String stringOutput = br.readLine();

          conn.disconnect();

	        if(enableDisplayFlag)	System.out.println("=====================================================get Attributes");
	        if(enableDisplayFlag)	System.out.println(stringOutput);


          JSONArray jArrayItems;
          try {
              JSONObject json = new JSONObject(stringOutput);
              jArrayItems = json.getJSONArray("Items");

              for (int ii = 0; ii < jArrayItems.length(); ii++) {
                  JSONObject jObj = jArrayItems.getJSONObject(ii);
                  // Each attribute is checked against every tag, so repeated tag names all receive
                  // the same WebID.
                  for (MapWebID e: mapData[indexPiSRef].MapWebIDs){
                          if ( e.TagName.equalsIgnoreCase( jObj.getString("Name") ) ) {
                          		e.WebID = jObj.getString("WebId");
                    		if(enableDisplayFlag)	System.out.println("TagName : "+e.TagName+" WebID : "+e.WebID);
                          
                          }
                  }
              }
              // true means the attribute list was parsed and the caller may save the mapping; it
              // does not mean every tag was matched.
              return true;
          } catch (JSONException e) {
              // Unlike the element lookup, a parse failure here returns false, so the mapping is
              // not saved, and every type is flagged for rediscovery.
              Arrays.fill(initialFlag, -1); //for InitializationFlag 
              statePiS = 1005;
        		if(enableDisplayFlag)	System.err.println("JSONException in FormHTTPRequestGetAttribute()");
              return false;
          }
      }
      catch(SocketTimeoutException e1){
        	statePiS = 1001; 
			if(enableDisplayFlag)	System.err.println("SocketTimeoutException in FormHTTPRequestGetAttribute()");
          return false;
      }
      catch(IOException e){
      	statePiS = 1000;
       	if(enableDisplayFlag)	System.err.println("IOException in FormHTTPRequestGetAttribute()");
          return false;
      }
  }


}
