package com.lanravo.vlink.device;

import com.pcube.management.common.CompleteConfFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Queries a cable head-end device over SNMP v2c with the helpers of the base class.
 * <p>
 * What is read: sysName and sysUpTime; ipAdEntAddr, the device's aliases; the ifDescr, ifType and
 * ifSpeed columns, where ifType 127 is a mac layer, 128 a downstream and 129 an upstream channel,
 * and a downstream or upstream whose description holds "Wideband" is a wideband interface of that
 * direction; ifStackStatus, whose rows &lt;higher&gt;.&lt;lower&gt; put a mac layer over its
 * channels and wideband interfaces, and a wideband interface over its primary channels; and the
 * two channel-set tables of the base class. Interfaces under no mac layer are left out.
 * <p>
 * Design rule, kept simple on purpose: a channel's channel set index is the set id of its mac
 * layer whose value is the channel's ifIndex in decimal (a single-channel set; channel ifIndexes
 * are kept at most 255). A wideband interface's is the set id whose value lists exactly its
 * primary channels' ifIndexes, two hex digits each, ascending ("0b0c" for 11 and 12), or, over
 * one primary channel, that channel's ifIndex in decimal, as for a channel. Null when there is
 * none. The wideband index is the number after the last ':' of the description (-1 when there is
 * none); the wideband PIR is its ifSpeed less its primary channels' ifSpeed, not below 0, and its
 * CIR is 0.
 * <p>
 * Settings, as system properties: vlink.snmp.port (161), vlink.snmp.community (public),
 * vlink.snmp.timeout in milliseconds (1000), vlink.snmp.retries (1), and vlink.deviceUpTime in
 * minutes (10): a device up for no longer is taken as just rebooted, and its query is postponed.
 */
public class SnmpDeviceQueryObserver extends DeviceQueryObserver
{
	public static final String SYS_NAME_OID = "1.3.6.1.2.1.1.5.0";
	public static final String IP_AD_ENT_ADDR_OID = "1.3.6.1.2.1.4.20.1.1";
	public static final String IF_DESCR_OID = "1.3.6.1.2.1.2.2.1.2";
	public static final String IF_TYPE_OID = "1.3.6.1.2.1.2.2.1.3";
	public static final String IF_SPEED_OID = "1.3.6.1.2.1.2.2.1.5";
	public static final String IF_STACK_STATUS_OID = "1.3.6.1.2.1.31.1.2.1.3";

	private static final String IF_TYPE_MAC_LAYER = "127";
	private static final String IF_TYPE_DOWNSTREAM = "128";
	private static final String IF_TYPE_UPSTREAM = "129";
	private static final String WIDEBAND = "Wideband";

	/**
	 * The device's address, with the settings read when the observer was made.
	 */
	protected CommunityTarget<UdpAddress> target;

	public SnmpDeviceQueryObserver(DeviceData data)
	{
		super(data);
		deviceUpTime = Integer.getInteger("vlink.deviceUpTime", 10).intValue();
		target = createTarget(data.getDeviceIp());
		try
		{
			snmp = new Snmp(new DefaultUdpTransportMapping());
		}
		catch (IOException e)
		{
			throw new UncheckedIOException("Failed to open SNMP for device " + deviceName, e);
		}
	}

	private static CommunityTarget<UdpAddress> createTarget(String ip)
	{
		CommunityTarget<UdpAddress> newTarget = new CommunityTarget<UdpAddress>(
				new UdpAddress(ip + "/" + Integer.getInteger("vlink.snmp.port", 161)),
				new OctetString(System.getProperty("vlink.snmp.community", "public")));
		newTarget.setVersion(SnmpConstants.version2c);
		newTarget.setTimeout(Long.getLong("vlink.snmp.timeout", 1000).longValue());
		newTarget.setRetries(Integer.getInteger("vlink.snmp.retries", 1).intValue());
		return newTarget;
	}

	public String getDeviceName()
	{
		return deviceName;
	}

	public void clearData()
	{
		ipCollection.clear();
		macLayerCollectionByName.clear();
		macLayerCollectionByIndex.clear();
		wbIndexToWbObjectMap.clear();
		wbIndexToWB.clear();
		channelIndexToChannelData.clear();
	}

	/**
	 * Returns the sysName of the device at ip. The naming rules the two sections would carry are
	 * defined nowhere in this component, so they are ignored.
	 */
	public String getDeviceNameByIp(CompleteConfFile.Section ruleList, CompleteConfFile.Section hostnameRuleList,
			String ip) throws DeviceNotRespondingException
	{
		String[][] response = snmpGet(createTarget(ip), SYS_NAME_OID, SYS_NAME_OID);
		if (response == null)
			throw new DeviceNotRespondingException(ip);
		return response[0][BINDING_INDEX];
	}

	/**
	 * A device that does not answer ends the query as a failure, and a stop request asked for
	 * meanwhile wins over it.
	 */
	protected short startQueryProcess() throws Exception
	{
		String[][] response = snmpGet(target, SYS_NAME_OID, SYS_NAME_OID);
		checkIfToStop();
		if (response == null)
		{
			queryFailureReason = "No answer from device " + deviceName + " at " + target.getAddress();
			return QUERY_FAILURE;
		}
		sysName = response[0][BINDING_INDEX];
		usedDeviceIp = deviceData.getDeviceIp();
		if (!isDeviceJustUp(target))
		{
			queryFailureReason = "Device " + deviceName + " is up for " + deviceUpTime + " minutes or less";
			throw new QueryStoppedException(QUERY_STOPPED_FOR_CMTS_REBOOT, queryFailureReason);
		}
		checkIfToStop();
		ipCollection.addAll(walk(IP_AD_ENT_ADDR_OID).values());
		checkIfToStop();
		Map<String, String> descriptions = walk(IF_DESCR_OID);
		checkIfToStop();
		Map<String, String> types = walk(IF_TYPE_OID);
		checkIfToStop();
		Map<String, String> speeds = walk(IF_SPEED_OID);
		checkIfToStop();
		Map<String, String> stack = walk(IF_STACK_STATUS_OID);
		checkIfToStop();
		Map<String, String> upSets = getUpChannelsMapping(target);
		checkIfToStop();
		Map<String, String> downSets = getDownChannelsMapping(target);
		checkIfToStop();

		for (Map.Entry<String, String> type : types.entrySet())
		{
			if (!IF_TYPE_MAC_LAYER.equals(type.getValue()))
				continue;
			DeviceMacLayerData macLayer = new DeviceMacLayerData(Integer.parseInt(type.getKey()),
					descriptions.get(type.getKey()));
			macLayerCollectionByName.put(macLayer.getDescription(), macLayer);
			macLayerCollectionByIndex.put(Integer.valueOf(macLayer.getIfIndex()), macLayer);
		}

		// Rows <higher>.<lower>, in OID order, so the lower layers of each come ascending.
		Map<String, DeviceMacLayerData> macLayerOf = new HashMap<String, DeviceMacLayerData>();
		Map<String, List<Integer>> lowerLayers = new HashMap<String, List<Integer>>();
		for (String index : stack.keySet())
		{
			String higher = index.substring(0, index.indexOf('.'));
			String lower = index.substring(index.indexOf('.') + 1);
			DeviceMacLayerData macLayer = (DeviceMacLayerData) macLayerCollectionByIndex.get(Integer.valueOf(higher));
			if (macLayer != null)
				macLayerOf.put(lower, macLayer);
			lowerLayers.computeIfAbsent(higher, k -> new ArrayList<Integer>()).add(Integer.valueOf(lower));
		}

		for (Map.Entry<String, String> type : types.entrySet())
		{
			String key = type.getKey();
			boolean upstream = IF_TYPE_UPSTREAM.equals(type.getValue());
			DeviceMacLayerData macLayer = macLayerOf.get(key);
			if (macLayer == null || !(upstream || IF_TYPE_DOWNSTREAM.equals(type.getValue())))
				continue;
			int ifIndex = Integer.parseInt(key);
			String description = descriptions.get(key);
			long speed = Long.parseLong(speeds.get(key));
			Map<String, String> macSets = setsOf(upstream ? upSets : downSets, macLayer);
			if (description.contains(WIDEBAND))
			{
				addWideBand(ifIndex, description, speed, upstream, macLayer, macSets,
						lowerLayers.getOrDefault(key, new ArrayList<Integer>()), speeds);
				continue;
			}
			String setIndex = setIndexOf(macSets, Integer.toString(ifIndex));
			channelIndexToChannelData.put(Integer.valueOf(ifIndex),
					new ChannelData(ifIndex, description, setIndex, speed, speed));
			DeviceIfData ifData = new DeviceIfData(ifIndex, speed, type.getValue(), description);
			ifData.setChannelSetIndex(setIndex);
			if (upstream)
				macLayer.addUpStreamInterface(ifData);
			else
				macLayer.addDownStreamInterface(ifData);
		}
		if (logCat.isDebugEnabled())
			logCat.debug("Device " + deviceName + " read:" + toString());
		return QUERY_COMPLETE;
	}

	private void addWideBand(int ifIndex, String description, long speed, boolean upstream,
			DeviceMacLayerData macLayer, Map<String, String> macSets, List<Integer> primaries,
			Map<String, String> speeds)
	{
		WbInterface wbInterface = new WbInterface(ifIndex, description);
		StringBuilder setValue = new StringBuilder();
		long pir = speed;
		for (Integer primary : primaries)
		{
			wbInterface.addPrimaryChannel(primary.intValue());
			setValue.append(String.format("%02x", primary));
			pir -= Long.parseLong(speeds.get(primary.toString()));
		}
		int colon = description.lastIndexOf(':');
		int wbIndex = colon < 0 ? -1 : Integer.parseInt(description.substring(colon + 1));
		DeviceWideBandData wbData = new DeviceWideBandData(wbIndex, ifIndex, description, wbIndex,
				setIndexOf(macSets, primaries.size() == 1 ? primaries.get(0).toString() : setValue.toString()));
		wbData.setPir(Math.max(pir, 0));
		wbData.setCir(0);
		macLayer.addWideBand(wbData, wbInterface, upstream);
		wbIndexToWbObjectMap.put(Integer.valueOf(ifIndex), wbInterface);
		wbIndexToWB.put(Integer.toString(ifIndex), wbData);
	}

	/**
	 * The entries "<mac ifIndex>_<set id>" of a channel-set mapping that belong to the mac layer,
	 * keyed by set id.
	 */
	private static Map<String, String> setsOf(Map<String, String> mapping, DeviceMacLayerData macLayer)
	{
		String prefix = macLayer.getIfIndex() + "_";
		Map<String, String> sets = new HashMap<String, String>();
		for (Map.Entry<String, String> set : mapping.entrySet())
		{
			if (set.getKey().startsWith(prefix))
				sets.put(set.getKey().substring(prefix.length()), set.getValue());
		}
		return sets;
	}

	private static String setIndexOf(Map<String, String> sets, String value)
	{
		for (Map.Entry<String, String> set : sets.entrySet())
		{
			if (value.equals(set.getValue()))
				return set.getKey();
		}
		return null;
	}

	/**
	 * Walks one column with GETNEXT until the first OID outside it (or an answer that does not
	 * move on, as endOfMibView); maps the index part of each OID to its value, in OID order.
	 */
	private Map<String, String> walk(String column)
	{
		Map<String, String> values = new LinkedHashMap<String, String>();
		String prefix = column + ".";
		String oid = column;
		get(target, oid, PDU.GETNEXT, prefix);
		while (responseArrayString != null && !responseArrayString[0][OID_INDEX].equals(oid))
		{
			oid = responseArrayString[0][OID_INDEX];
			values.put(oid.substring(prefix.length()), responseArrayString[0][BINDING_INDEX]);
			get(target, oid, PDU.GETNEXT, prefix);
		}
		return values;
	}

	protected void close()
	{
		try
		{
			snmp.close();
		}
		catch (IOException e)
		{
			logCat.error("Failed to close SNMP of device " + deviceName, e);
		}
	}
}
