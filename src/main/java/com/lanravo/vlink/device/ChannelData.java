package com.lanravo.vlink.device;

/**
 * One channel as the device reports it: interface index, description, channel set, bandwidth and
 * the bandwidth it gives as a primary channel.
 */
public class ChannelData
{
	private int channelIndex;
	private String ifDescription;
	private String channelSetIndex;
	private long bw;
	private long primaryBw;

	public ChannelData(int channelIndex, String ifDescription, String channelSetIndex, long bw, long primaryBw)
	{
		this.channelIndex = channelIndex;
		this.ifDescription = ifDescription;
		this.channelSetIndex = channelSetIndex;
		this.bw = bw;
		this.primaryBw = primaryBw;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public String getIfDescription()
	{
		return ifDescription;
	}

	public String getChannelSetIndex()
	{
		return channelSetIndex;
	}

	public long getBw()
	{
		return bw;
	}

	public long getPrimaryBw()
	{
		return primaryBw;
	}
}
