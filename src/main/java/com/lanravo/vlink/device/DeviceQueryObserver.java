/*
 * Queries a network device over SNMP on its own thread and reports the outcome upward. run() marks
 * the device in-query, leaves the device-specific work to startQueryProcess() in a subclass, and
 * passes the returned status (or a stop or failure status) to queryCompleted(). queryCompleted()
 * calls close() and, outside debug mode, records the completion time and notifies the data
 * synchronizer and the query manager. Subclasses fill the collections that toString() and the
 * getters expose. The SNMP helpers need the snmp field set first, and get() hands its result back
 * through responseArrayString.
 */
package com.lanravo.vlink.device;

import com.pcube.management.common.ArrayUtilities;
import com.pcube.management.common.CompleteConfFile;
import com.lanravo.vlink.VLinkDataSynchMngr;
import com.lanravo.vlink.VLinkMngrMBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

public abstract class DeviceQueryObserver implements Runnable
{
	/*
	 * Device statuses.
	 */
	public static final short QUERY_NOT_STARTED = 0;

	/**
	 * Each status value is an index into QUERY_STATUS, so these constants 0 to 7 must stay in step
	 * with that array's order; QUERY_COMPLETE (1) maps to "Completed".
	 */
	public static final short QUERY_COMPLETE = 1;

	public static final short QUERY_STOPPED = 2;

	public static final short QUERY_FAILURE = 3;

	public static final short QUERY_WAITING_FOR_PROCESS = 4;

	public static final short QUERY_IN_PROCESS = 5;

	public static final short QUERY_NEED_TO_BE_DELETED = 6;

	public static final short QUERY_STOPPED_FOR_CMTS_REBOOT = 7;

	/**
	 * These reason codes are a separate numbering from the query statuses and start again at 0.
	 */
	protected static final short NEW_IP_WAS_FOUND = 0;

	protected static final short DEVICE_DISCONNECTION = 1;

	protected static final short DEVICE_NOT_EXISTS = 2;

	
	/**
	 * The name is used to look up this device's DeviceData in DeviceContainer when the query state
	 * changes, and in log lines.
	 */
	public abstract String getDeviceName();

	public abstract void clearData();
	
	public abstract String getDeviceNameByIp(CompleteConfFile.Section ruleList, CompleteConfFile.Section hostnameRuleList, String ip) throws DeviceNotRespondingException;
	
	public final String getDeviceHostName()
	{
		return sysName;
	}

	public final String getDeviceUsedIp()
	{
		return usedDeviceIp;
	}

	/**
	 * Builds a multi-line report. It lists sysName, then the main IPs and the full IP list, each
	 * numbered from 0 or replaced by a "Could not find" line when empty. Then come every MAC-layer
	 * entry and every wideband entry, in HashMap iteration order, which is unspecified.
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		String separator = VLinkMngrMBean.LINE_SEPARATOR;
		
		buf.append("SysName=" + sysName + separator);
		
		int ipSize = mainIpCollection.size();
		
		if(ipSize > 0)
		{
			buf.append("main ip addresses:" + separator);
			buf.append("-----------------" + separator);
			
			for(int i = 0; i < ipSize; i++) 
			{
				buf.append("ip[" + i +"]=" + mainIpCollection.get(i) + separator);
			}
		}
		else
		{
			buf.append("Could not find main ip address" + separator);
		}
			
		ipSize = ipCollection.size();
		if( ipSize > 0)
		{
			buf.append("ip list:" + separator);
			buf.append("-------" + separator);
			
			for(int i = 0; i < ipSize; i++)
				buf.append("ip[" + i +"]=" + ipCollection.get(i) + separator );
		}
		else
		{
			buf.append("Could not find ips "+ separator);
		}
		buf.append(separator);
		buf.append("MAC Layer Detailed Interface List:" + separator);
		buf.append("----------------------------------" + separator);
		// Values are cast, so macLayerCollectionByName must hold only DeviceMacLayerData and
		// wbIndexToWbObjectMap only WbInterface, or a ClassCastException is thrown here.
		Iterator iter = macLayerCollectionByName.values().iterator() ;
		
		while(iter.hasNext())
			buf.append(((DeviceMacLayerData)iter.next()).toString() + separator);
			
		buf.append(separator);
		
		buf.append("Wideband Detailed Interface List:" + separator);
		buf.append("----------------------------------" + separator);
		iter = wbIndexToWbObjectMap.values().iterator();
		while(iter.hasNext())
			buf.append(((WbInterface)iter.next()).toString() + separator);
		
		return buf.toString();
	}
	
	
	/**
	 * Copies the IP list into a new String array; a non-String element would make toArray throw
	 * ArrayStoreException.
	 */
	public String[] getIpArray()
	{
		return (String[]) ipCollection.toArray(new String[ipCollection.size()]);
	}
	
	/**
	 * These getters return the live collections, not copies, so callers see and can alter the
	 * query's own state.
	 */
	public final ArrayList getMainIpCollection()
	{
		return mainIpCollection;
	}

	public final HashMap getMacLayerCollection()
	{
		return macLayerCollectionByName;
	}

	public final HashMap getWideBandCollection()
	{
		return wbIndexToWbObjectMap;
	}

	public final HashMap getChannelList()
	{
		return channelIndexToChannelData;
	}

	public final boolean isToStop()
	{
		return toStop;
	}

	public final long getSynchCompletionTime()
	{
		return queryCompletionTime;
	}

	/**
	 * Maps the numeric status to its text through QUERY_STATUS; for example, a stored 3 gives
	 * "Failure".
	 */
	public final String getLastQueryStatus()
	{
		return QUERY_STATUS[lastQueryStatus];
	}

	public final short getLastQueryStatusIdx()
	{
		return lastQueryStatus;
		
	}
	
	public final String getLastQueryFailureDesc()
	{
		return queryFailureReason;
	}

	/**
	 * Only starts the given thread; run() executes only if the caller built that thread around
	 * this object.
	 */
	public void startQuery(Thread queryThread)
	{
		queryThread.start();	
	}

	/**
	 * The mode is read on each call, so switching it changes the behaviour of later
	 * checkIfToStop() and queryCompleted() calls.
	 */
	public void setDebugMode()
	{
		operationMode = MODE_DEBUG;
	}

	public void setOperationalMode()
	{
		operationMode = MODE_OPERATIONAL;
	}
	
	/**
	 * Walks the upstream channel-set table and maps each row's key to a normalised channel-set
	 * value. The key is the last two OID components joined by '_', so an OID ending in .17.5 gives
	 * "17_5". A value not in hex form is first converted with stringToHex. A value of at most two
	 * hex digits becomes its decimal text ("0A" gives "10"). Longer values only lose their colons
	 * ("01:02:03" gives "010203"). When the table cannot be read, the map is empty.
	 */
	public Map<String, String> getUpChannelsMapping(CommunityTarget target)
	{
		Map<String, String>upChannelsMapping = new HashMap<String, String>();
		// Table rows come back as {value, OID}, the reverse of get()'s {OID, value} order.
		String[][] s = snmpGetTableWithOID(target,new String[]{UP_CHANNEL_SET_OID});
		if(s!=null)
			logCat.debug(" SNMP output for upchannelSet"+UP_CHANNEL_SET_OID+"\n******"+Arrays.toString(s)+"\n*****");
		else
		{
			logCat.debug(" SNMP output for upchannelSet"+UP_CHANNEL_SET_OID+" NULL");
			return upChannelsMapping;
		}
		
		for(int i=0;i<s.length;i++)
		{
			String []sd = s[i][1].split("\\.");//OID
			String channelSet = s[i][0];//value
			// Null or empty values skip conversion and are stored unchanged under their key.
			if(channelSet!=null && channelSet.length()>0){
				if(!isHexDigit(channelSet)){
					channelSet = stringToHex(channelSet);
				}
				if(channelSet.length()<=2){
					try {
					channelSet = Integer.toString(Integer.parseInt(channelSet,16));
					}catch(NumberFormatException e){
						logCat.error("Error in converting Up channelset :"+Arrays.toString(s[i]));
						// A row whose short value fails to parse is logged and left out of the
						// map.
						continue;
					}
				}
				channelSet = channelSet.replaceAll(":", "");
			}
			upChannelsMapping.put((sd[sd.length-2]+"_"+sd[sd.length-1]), channelSet);
		}
		return upChannelsMapping;
	}

	/**
	 * Same conversion as the upstream version, applied to the downstream channel-set table; here
	 * the colon removal sits after the null/empty check rather than inside it.
	 */
	public Map<String, String> getDownChannelsMapping(CommunityTarget target)
	{
		Map<String, String> downChannelsMapping = new HashMap<String, String>();
		String[][] s = snmpGetTableWithOID(target,new String[]{DOWN_CHANNEL_SET_OID});
		if(s!=null)
			logCat.debug(" SNMP output for downchannelSet"+DOWN_CHANNEL_SET_OID+"\n******"+Arrays.toString(s)+"\n*****");
		else
		{
			logCat.debug(" SNMP output for downchannelSet"+DOWN_CHANNEL_SET_OID+" NULL");
			return downChannelsMapping;
		}
		for(int i=0;i<s.length;i++)
		{
			String []sd = s[i][1].split("\\.");//OID
			String channelSet = s[i][0];//value
			if(channelSet!=null && channelSet.length()>0){
				if(!isHexDigit(channelSet)){
					channelSet = stringToHex(channelSet);
				}
				if(channelSet.length()<=2){
					try {
					channelSet = Integer.toString(Integer.parseInt(channelSet,16));
					}catch(NumberFormatException e){
						logCat.error("Error in converting Down channelset :"+Arrays.toString(s[i]));
						continue;	
					}
				}
			}
			channelSet = channelSet.replaceAll(":", "");
			downChannelsMapping.put((sd[sd.length-2]+"_"+sd[sd.length-1]), channelSet);
		}
		return downChannelsMapping;
	}

	/**
	 * Accepts text of at least two characters made only of hex digits, where a colon is also
	 * allowed at index 2, 5, 8 and so on, as long as it is not the last character. "AB:CD" and
	 * "ABCD" pass. "A:BC" fails (colon at index 1), "AB:" fails (trailing colon), and any single
	 * character fails.
	 */
	public static boolean isHexDigit(String hexDigit)
	{
		if(hexDigit.length()<2)
			return false;
		char[] hexDigitArray = hexDigit.toCharArray();
		int hexDigitLength = hexDigitArray.length;
	    for (int i = 0; i < hexDigitLength; i++)
	    {
	       boolean isNotHex = (Character.digit(hexDigitArray[i], 16) == -1);
	       if(isNotHex)
	       {
	    	   if((i+1)%3==0 && i!=hexDigit.length()-1 && hexDigitArray[i]==':')
	    		  continue;
	    	   else
	    	   	  return false;
	       }
	    }
	    return true;
	}

	/**
	 * Writes each character's code as lower-case hex, padding codes below 16 with a leading zero:
	 * "A" gives "41" and a character with code 5 gives "05". Codes of 256 or more give more than
	 * two digits.
	 */
	public static String stringToHex(String  str)
	{
		char[] chars = str.toCharArray();
		StringBuffer strBuffer = new StringBuffer();
		int intvalue=0;
		for(int i = 0; i < chars.length; i++)
		{
			intvalue=chars[i];
			if (intvalue<16)
				strBuffer.append("0");
		    strBuffer.append(Integer.toHexString(intvalue));
		}
		return strBuffer.toString();
	}
	
	/**
	 * Reads whole table columns with TableUtils over the full index range (both bounds null). Each
	 * row holds the value at [0] and the OID at [1]; this layout fits a single column, as the
	 * channel-set callers request. If any row comes back without columns, the whole result is
	 * null. Exceptions are logged, and the array built so far, or null, is returned.
	 */
	private String [][] snmpGetTableWithOID( CommunityTarget target, String []oid)
	{
		String[][] responseArray=null;
		try {
					
			try {
				// A failed listen is only logged; the table walk is still attempted.
				snmp.listen();
			} catch (IOException e) {
				logCat.error("Failed to get snmp table for OID " + ArrayUtilities.appendToString(oid) + ", SnmpTarget = " + target.toString(), e);
			}	
			
			TableUtils utils = new TableUtils(snmp, new DefaultPDUFactory());
			OID lowerIndex = null;
			OID upperIndex = null;
			OID[] arr = new OID[oid.length];
			for(int i =0; i< oid.length; i++) {
				arr[i] = new OID(oid[i]);
			}
			List list = utils.getTable(target, arr, lowerIndex, upperIndex);
			responseArray = new String[list.size()][2];
		
			Object[] listObject  = list.toArray();
			int listSize = listObject.length;
			TableEvent tableEvent = null;
			VariableBinding[]  variableBindingArray = null;
			for(int listCount= 0; listCount < listSize; listCount++) {
				tableEvent = (TableEvent)(listObject[listCount]);
				variableBindingArray = tableEvent.getColumns();
				if( variableBindingArray == null)
				{
					responseArray = null;
					return responseArray;		
				}
				int variableBindingArrayLength = variableBindingArray.length;
				for(int j = 0; j < variableBindingArrayLength; j++){
					responseArray[listCount][j] = variableBindingArray[j].getVariable().toString();
					responseArray[listCount][j+1] = variableBindingArray[j].getOid().toString();
				}
			}
			
			
			} catch (Exception e) {
				logCat.error("Failed to get snmp table for OID " + ArrayUtilities.appendToString(oid) + ", SnmpTarget = " + target.toString(), e);
			}
			return responseArray;
	}
	
	
	/**
	 * Reads sysUpTime and returns true once the uptime is past the threshold. Any day count or
	 * hour above zero gives true; otherwise the minutes must exceed deviceUpTime. An all-zero
	 * time, minutes within the threshold, a zero day count or a missing reply give false. Example:
	 * "0:12:30.00" splits into hours 0 and minutes 12, so with deviceUpTime 10 the result is true
	 * and with 15 it is false.
	 */
	public boolean isDeviceJustUp(CommunityTarget target)
	{
		boolean deviceUp = false;
		// The prefix drops the leading dot because get() compares it with the text of the OID
		// returned by the agent.
		String [][]result = snmpGet(target,SYS_UP_TIME_OID,SYS_UP_TIME_OID.substring(1));
		if(result!=null && result[0][0]!=null)
		{
			// With a comma, the part before it is checked for a day count; if one is present, only
			// that leading number decides the result.
			if(result[0][1].contains(COMMA_SEPARATOR))
			{
				String [] strArray = result[0][1].split(COMMA_SEPARATOR);
				String oidVal = strArray[0] ;
				if(oidVal.contains("day"))
				{
					String []noOfDays = oidVal.split(EMPTY_SEPARATOR);
					if(Integer.parseInt(noOfDays[0])>0)
						deviceUp = true;
				}
				else
				{
					// Without a day count, the text after the comma is parsed as
					// hours:minutes:seconds.hundredths.
					oidVal = strArray[1];
					if(oidVal.contains(COLON_SEPARATOR))
					{
						String []time = oidVal.split(COLON_SEPARATOR);
						String []secArray = time[2].split("\\.");
						if(Integer.parseInt(time[0])==0 && Integer.parseInt(time[1])==0
								&& Integer.parseInt(secArray[0])==0 && Integer.parseInt(secArray[1])==0)
							deviceUp = false;
						else if(Integer.parseInt(time[0])>0)
							deviceUp=true;
						else if(Integer.parseInt(time[1])>deviceUpTime)
							deviceUp = true;
						else deviceUp = false;
			
					}
				}
			}
			else
			{
				// Without a comma, the whole value is the hours:minutes:seconds.hundredths time.
				String oidVal = result[0][1];
				if(oidVal.contains(COLON_SEPARATOR))
				{
					String []time = oidVal.split(COLON_SEPARATOR);
					String []secArray = time[2].split("\\.");
					if(Integer.parseInt(time[0])==0 && Integer.parseInt(time[1])==0
							&& Integer.parseInt(secArray[0])==0 && Integer.parseInt(secArray[1])==0)
						deviceUp = false;
					else if(Integer.parseInt(time[0])>0)
						deviceUp=true;
					else if(Integer.parseInt(time[1])>deviceUpTime)
						deviceUp = true;
					else deviceUp = false;
				}
			}
		}
		return deviceUp;
	}
	
	/**
	 * Sends one request and leaves the result in responseArrayString as rows of {OID, value}. With
	 * no response, or one with an error status, the field is set to null.
	 */
	protected void get(CommunityTarget target, String oid, int pduType, String oidPrefix)
	{
			
		// The request is kept in requestPDU, so it remains available for the warning log below and
		// to subclasses after the call.
		requestPDU = new PDU();
		requestPDU.add(new VariableBinding(new OID(oid)));
		requestPDU.setType(pduType);
		ResponseEvent response = null;
		PDU responsePdu;
		
		try
		{
			// A failure to listen is only logged; the request is still sent.
			snmp.listen();
		}
		catch (IOException e)
		{
			logCat.error("Failed to list for snmp " + snmp, e);
		}
		try
		{
			response = snmp.send(requestPDU, target);
		}
		catch (IOException e)
		{
			logCat.error("Failed to list for snmp " + snmp, e);
		}
		
		responsePdu = response.getResponse();
		
		if(responsePdu == null)
		{
			logCat.warn("Failed to get response on snmp " + target.getAddress()
					+" for request " + requestPDU + ", problem may be in agent communication, timeouts or retries");
			responseArrayString  = null;
			return;	
		}
			
		if(responsePdu.getErrorStatus() == PDU.noError)
		{
			//get only values after the requested oid activity..
			int pduSize = responsePdu.size();
			responseArrayString = new String[pduSize][2];
			
			OID retrieveOid = null;
			for(int i = 0; i < pduSize; i++) 
			{
				retrieveOid = responsePdu.get(i).getOid();
				// Only the first binding is checked against oidPrefix; if it falls outside, the
				// whole result becomes null.
				if( i == 0 && (!retrieveOid.toString().startsWith(oidPrefix))) 
				{
					responseArrayString = null;
					return;
				}
		
				responseArrayString[i][BINDING_INDEX] = responsePdu.get(i).getVariable().toString();
				responseArrayString[i][OID_INDEX] = responsePdu.get(i).getOid().toString();
				
			}
		}
		else
		{
			logCat.error("Failed to get response from " + snmp+", pdu result = " + responsePdu.toString());
			responseArrayString = null;
		}
	}
	
	/**
	 * Returns whatever get() just left in responseArrayString; because the slot is shared, another
	 * get() between the two steps would replace it.
	 */
	protected String[][] snmpGet(CommunityTarget target, String oid, String oidPrefix)
	{
		get(target,oid,PDU.GET,oidPrefix);
		return responseArrayString;
	}
	
	/**
	 * Each run ends in queryCompleted. It passes the status startQueryProcess returns, the stop
	 * reason of a QueryStoppedException, or QUERY_FAILURE with a recorded reason for anything else
	 * thrown.
	 */
	public void run()
	{
		try
		{
			
			logCat.debug(getDeviceHostName() + " query started");
			setQueryState(QUERY_IN_PROCESS, null);
			short queryResult;
			
			queryResult = startQueryProcess();
			queryCompleted(queryResult);
		}
		catch(QueryStoppedException e)
		{
			queryCompleted(e.getStopReason());
		}
		catch (Throwable e)
		{
			logCat.error(getDeviceName() + " Unexpected error in query operation", e);
			queryFailureReason = "Unexpected Error when quering the Device" +  e.getMessage();
			queryCompleted(QUERY_FAILURE);
		}
	}

	/**
	 * Rejects states at or above QUERY_STATUS.length (8), then stores the state. It copies the
	 * state and reason onto the device's DeviceData only when DeviceContainer knows this device
	 * name; otherwise only the local status changes.
	 */
	protected void setQueryState(short state, String reason)
	{
		if (state >= QUERY_STATUS.length)
			throw new IllegalArgumentException(state + " is unknown device query state");
		
		lastQueryStatus = state;
		DeviceData device = DeviceContainer.getInstance().getDevice(getDeviceName());
		if (device != null)
			device.setQueryState(lastQueryStatus, reason);
	}

	/*
	 * Common protected constructor.
	 */
	protected DeviceQueryObserver(DeviceData data)
	{
		// With null data, only isAvailableForQuery is set (to false); deviceData, deviceQueryMngr,
		// sysName and mainIpCollection keep their defaults.
		if (data != null)
		{
			deviceData = data;
			deviceName = deviceData.getName();
			deviceQueryMngr = DeviceQueryMngr.getInstance();
			isAvailableForQuery = true;
			sysName = data.getSysName();
			mainIpCollection = data.getMainIpCollection();
		}
		else
			isAvailableForQuery = false;
	}

	/**
	 * Runs the device specific query.
	 * @return the resulting query status
	 * @throws Exception
	 */
	protected	abstract short startQueryProcess() throws Exception;

	protected abstract void close();
	
	/**
	 * close() runs before the debug check, so the subclass's close() is called in both modes. The
	 * completion time and the two notifications happen only in operational mode.
	 */
	protected void queryCompleted(short queryStatus)
	{
		lastQueryStatus = queryStatus;
		close();

		if (logCat.isDebugEnabled())
			logCat.debug("Finish query on device " + deviceData.getName() + "; queryStatus:" + QUERY_STATUS[queryStatus]);
		
		/*
		 * In debug mode the query does not communicate with the upper tier.
		 */
		if (isInDebug())
			return;

		/*
		 * Keep completion time for the synch monitor.
		 */
		queryCompletionTime = System.currentTimeMillis();
		/*
		 * In case of operational mode - synchronize with VLink buisness logic.
		 */
		VLinkDataSynchMngr.getInstance().synchronizeDeviceOperation(this, deviceData.getSceName());
		/*
		 * Inform query manager about completion.
		 */
		DeviceQueryMngr.getInstance().queryCompleted(deviceData.getName());
	}

	/**
	 * Asks the query manager to start a query for each entry, using the entry's toString() as the
	 * device name and false as the second argument.
	 */
	protected void startQueryOnDevices(HashSet deviceList)
	{
		DeviceQueryMngr queryMngr = DeviceQueryMngr.getInstance();

		Iterator iter = deviceList.iterator();
		while(iter.hasNext())
			queryMngr.startQuery(iter.next().toString(), false);
	}

	protected boolean isInDebug()
	{
		if(operationMode == MODE_DEBUG)
			return true;
		else
			return false;
	}
	
	/**
	 * Subclasses can call this between query steps. Outside debug mode, a stop request from
	 * DeviceQueryMngr records "Stop request" as the failure reason and throws. run() then
	 * completes the query with the exception's stop reason.
	 */
	protected void checkIfToStop() throws QueryStoppedException
	{
		if(operationMode == MODE_DEBUG)
			return;
		
		if (deviceQueryMngr.isToStop()) 
		{
			queryFailureReason = "Stop request";
			throw new QueryStoppedException(QUERY_STOPPED, queryFailureReason);
		}
	}
	
	/*
	 * Query statuses strings in order of declaration.
	 */
	public static final String[] QUERY_STATUS = {
		"Not started",
		"Completed",
		"Stopped",
		"Failure",
		"Waiting for query",
		"In-query",
		"Waiting For Deletion",
		"Query postponed due to CMTS just got rebooted"};

	/*
	 * Operation mode constants.
	 */
	public static final short MODE_OPERATIONAL = 0;
	
	/**
	 * In debug mode, stop requests are ignored and queryCompleted skips the completion time and
	 * notifications.
	 */
	public static final short MODE_DEBUG = 1;
	
	private short operationMode = MODE_OPERATIONAL;
	
	protected String usedDeviceIp = null;
	protected String sysName = null;
	
	/**
	 * Collections are created empty per instance and filled by subclasses; toString() reads
	 * macLayerCollectionByName, wbIndexToWbObjectMap and both IP lists.
	 */
	protected HashMap macLayerCollectionByName = new HashMap();
	protected HashMap macLayerCollectionByIndex = new HashMap();
	protected HashMap wbIdxToMacLayerIdx = new HashMap();
	protected HashMap wbIndexToWbObjectMap = new HashMap();
	protected HashMap<String, DeviceWideBandData> wbIndexToWB = new HashMap<String, DeviceWideBandData>();
	protected HashMap channelIndexToChannelData = new HashMap();
	protected HashSet primaryInterface = new HashSet();
	protected ArrayList ipCollection = new ArrayList();
	protected ArrayList mainIpCollection = new ArrayList();
	/**
	 * Returned by isToStop(); checkIfToStop() consults DeviceQueryMngr instead of this flag.
	 */
	protected boolean toStop = false;
	protected DeviceData deviceData = null;
	protected String deviceName = null;
	/**
	 * Result slot written by get() and read back by snmpGet(); it is null after no response, an
	 * error status or an off-prefix reply.
	 */
	protected String[][] responseArrayString  = null;
	protected PDU requestPDU = null;
	
	protected static Logger logCat = Logger.getLogger(DeviceQueryObserver.class);
	/**
	 * Stays 0 until the first completion in operational mode.
	 */
	private long queryCompletionTime = 0;

	public static final String SYS_UP_TIME_OID = ".1.3.6.1.2.1.1.3.0";
	private short lastQueryStatus = DeviceQueryObserver.QUERY_NOT_STARTED;
	protected String queryFailureReason = null;
	protected boolean isAvailableForQuery = false;
	public static final String GIADDR_TOKEN = ";";
	public final String COMMA_SEPARATOR = ",";
	public final String COLON_SEPARATOR = ":";
	public final String EMPTY_SEPARATOR = " ";
	/**
	 * Threshold compared with the minutes field of sysUpTime in isDeviceJustUp(); it is not set in
	 * this class, so it is 0 unless changed elsewhere.
	 */
	public int deviceUpTime;
	public static final double CONST_100_PERCENTAGE = 100;
	/**
	 * Set only when the constructor gets non-null data; checkIfToStop() reads it outside debug
	 * mode.
	 */
	private DeviceQueryMngr deviceQueryMngr = null;
	private static final String UP_CHANNEL_SET_OID = "1.3.6.1.4.1.4491.2.1.20.1.22.1.2";
	private static final String DOWN_CHANNEL_SET_OID = "1.3.6.1.4.1.4491.2.1.20.1.23.1.2";
	/**
	 * Column positions in get()'s rows: the OID at 0 and the value at 1.
	 */
	public static final int OID_INDEX = 0;
	public static final int BINDING_INDEX = 1;

	/**
	 * Never assigned here; it must be set before any SNMP helper runs, since each calls listen()
	 * and then send or getTable on it.
	 */
	protected Snmp snmp = null;

}
