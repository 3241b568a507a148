package com.lanravo.vlink.device;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A wideband interface with the interface indexes of its primary channels.
 */
public class WbInterface
{
	private int ifIndex;
	private String description;
	private List<Integer> primaryChannels = new ArrayList<Integer>();

	public WbInterface(int ifIndex, String description)
	{
		this.ifIndex = ifIndex;
		this.description = description;
	}

	public void addPrimaryChannel(int channelIfIndex)
	{
		primaryChannels.add(Integer.valueOf(channelIfIndex));
	}

	/**
	 * The primary channels found in the given map of interface index to ChannelData; indexes the
	 * map does not hold are left out.
	 */
	public ChannelData[] getPrimaryChannelList(Map channelMap)
	{
		List<ChannelData> list = new ArrayList<ChannelData>();
		for (Integer channelIfIndex : primaryChannels)
		{
			ChannelData channel = (ChannelData) channelMap.get(channelIfIndex);
			if (channel != null)
				list.add(channel);
		}
		return list.toArray(new ChannelData[list.size()]);
	}

	public String toString()
	{
		return "Wideband " + ifIndex + " " + description + " primary channels=" + primaryChannels;
	}
}
