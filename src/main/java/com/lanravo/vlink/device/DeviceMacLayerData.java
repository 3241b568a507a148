package com.lanravo.vlink.device;

import com.lanravo.vlink.VLinkMngrMBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * One mac layer (mac domain) of a device: its upstream and downstream channel interfaces and its
 * wideband interfaces in each direction. Wideband interfaces over the same channel set form one
 * group, and each group becomes one vlink.
 */
public class DeviceMacLayerData
{
	private static Logger logCat = Logger.getLogger(DeviceMacLayerData.class);

	private int ifIndex;
	private String description;
	private List<DeviceIfData> upstreams = new ArrayList<DeviceIfData>();
	private List<DeviceIfData> downstreams = new ArrayList<DeviceIfData>();
	private Map<Integer, WbInterface> wbInterfaces = new HashMap<Integer, WbInterface>();
	private Map<Integer, WbInterface> upWbInterfaces = new HashMap<Integer, WbInterface>();
	private Map<String, List<DeviceWideBandData>> wbGroups = new LinkedHashMap<String, List<DeviceWideBandData>>();
	private Map<String, List<DeviceWideBandData>> upWbGroups = new LinkedHashMap<String, List<DeviceWideBandData>>();

	public DeviceMacLayerData(int ifIndex, String description)
	{
		this.ifIndex = ifIndex;
		this.description = description;
	}

	public int getIfIndex()
	{
		return ifIndex;
	}

	public String getDescription()
	{
		return description;
	}

	public void addUpStreamInterface(DeviceIfData ifData)
	{
		upstreams.add(ifData);
	}

	public void addDownStreamInterface(DeviceIfData ifData)
	{
		downstreams.add(ifData);
	}

	public Iterator getUpstreamIterator()
	{
		return upstreams.iterator();
	}

	public Iterator getDownstreamIterator()
	{
		return downstreams.iterator();
	}

	/**
	 * Files a wideband interface of one direction under its wideband index, and in the group of
	 * its channel set.
	 */
	public void addWideBand(DeviceWideBandData wbData, WbInterface wbInterface, boolean upstream)
	{
		(upstream ? upWbInterfaces : wbInterfaces).put(Integer.valueOf(wbData.getWbIndex()), wbInterface);
		Map<String, List<DeviceWideBandData>> groups = upstream ? upWbGroups : wbGroups;
		List<DeviceWideBandData> group = groups.get(wbData.getChannelSetIndex());
		if (group == null)
		{
			group = new ArrayList<DeviceWideBandData>();
			groups.put(wbData.getChannelSetIndex(), group);
		}
		group.add(wbData);
	}

	/**
	 * The groups of downstream wideband interfaces, one vlink a group; empty when there are none.
	 */
	public DeviceWideBandData[][] getWBChannels(int macIfIndex, String macDescription, Map channelMap)
	{
		return toGroups(wbGroups, macIfIndex, macDescription);
	}

	public DeviceWideBandData[][] getUpWBChannels(int macIfIndex, String macDescription, Map channelMap)
	{
		return toGroups(upWbGroups, macIfIndex, macDescription);
	}

	private DeviceWideBandData[][] toGroups(Map<String, List<DeviceWideBandData>> groups, int macIfIndex,
			String macDescription)
	{
		DeviceWideBandData[][] result = new DeviceWideBandData[groups.size()][];
		int i = 0;
		for (List<DeviceWideBandData> group : groups.values())
			result[i++] = group.toArray(new DeviceWideBandData[group.size()]);
		if (logCat.isDebugEnabled())
			logCat.debug("Mac layer " + macIfIndex + " " + macDescription + " has " + result.length + " wideband groups");
		return result;
	}

	public WbInterface getWBInterface(int wbIndex)
	{
		return wbInterfaces.get(Integer.valueOf(wbIndex));
	}

	public WbInterface getUpWBInterface(int wbIndex)
	{
		return upWbInterfaces.get(Integer.valueOf(wbIndex));
	}

	/**
	 * The distinct primary channels of all downstream wideband interfaces.
	 */
	public ChannelData[] getPrimaryChannels(Map channelMap, boolean isLogAll)
	{
		Set<ChannelData> channels = new LinkedHashSet<ChannelData>();
		for (WbInterface wbInterface : wbInterfaces.values())
			addAll(channels, wbInterface.getPrimaryChannelList(channelMap));
		if (isLogAll)
			logCat.info("Mac layer " + description + ": " + channels.size() + " primary channels");
		return channels.toArray(new ChannelData[channels.size()]);
	}

	/**
	 * The distinct primary channels of one group of wideband interfaces; direction 0 up, 1 down.
	 */
	public ChannelData[] getPrimaryChannels(DeviceWideBandData[] group, Map channelMap, boolean isLogAll,
			short direction)
	{
		Set<ChannelData> channels = new LinkedHashSet<ChannelData>();
		for (int i = 0; i < group.length; i++)
		{
			WbInterface wbInterface = direction == 0 ? getUpWBInterface(group[i].getWbIndex())
					: getWBInterface(group[i].getWbIndex());
			if (wbInterface != null)
				addAll(channels, wbInterface.getPrimaryChannelList(channelMap));
		}
		if (isLogAll)
			logCat.info("Mac layer " + description + ": " + channels.size() + " primary channels in wideband group");
		return channels.toArray(new ChannelData[channels.size()]);
	}

	private static void addAll(Set<ChannelData> channels, ChannelData[] list)
	{
		for (int i = 0; i < list.length; i++)
			channels.add(list[i]);
	}

	/**
	 * The bandwidth the group's wideband interfaces add beyond their primary channels.
	 */
	public long getSecondaryPir(DeviceWideBandData[] group)
	{
		long pir = 0;
		for (int i = 0; i < group.length; i++)
		{
			if (group[i] != null)
				pir += group[i].getPir();
		}
		return pir;
	}

	/**
	 * The channel set an upstream channel set maps to, or null when it is not mapped. The
	 * observer here gives each channel its own set id already, so no set is mapped.
	 */
	public String getUpChannelMapping(String channelSet)
	{
		return null;
	}

	public String toString()
	{
		String separator = VLinkMngrMBean.LINE_SEPARATOR;
		StringBuffer buf = new StringBuffer();
		buf.append("Mac layer " + ifIndex + ": " + description + separator);
		for (DeviceIfData ifData : upstreams)
			buf.append("  up: " + ifData + separator);
		for (DeviceIfData ifData : downstreams)
			buf.append("  down: " + ifData + separator);
		for (WbInterface wbInterface : wbInterfaces.values())
			buf.append("  down " + wbInterface + separator);
		for (WbInterface wbInterface : upWbInterfaces.values())
			buf.append("  up " + wbInterface + separator);
		return buf.toString();
	}
}
