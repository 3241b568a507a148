package com.lanravo.vlink.device;

/**
 * The values of one channel to compare with a stored channel: PIR, CIR, description and channel
 * set. The longer form also carries the wideband description number.
 */
public class DeviceChannelData
{
	private int channelIndex;
	private long pir;
	private long cir;
	private String ifDescription;
	private int descNum = -1;
	private String channelSetIndex;

	public DeviceChannelData(int channelIndex, long pir, long cir, String ifDescription, String channelSetIndex)
	{
		this.channelIndex = channelIndex;
		this.pir = pir;
		this.cir = cir;
		this.ifDescription = ifDescription;
		this.channelSetIndex = channelSetIndex;
	}

	public DeviceChannelData(int channelIndex, long pir, long cir, String ifDescription, int descNum,
			String channelSetIndex)
	{
		this(channelIndex, pir, cir, ifDescription, channelSetIndex);
		this.descNum = descNum;
	}

	public long getPir()
	{
		return pir;
	}

	public long getCir()
	{
		return cir;
	}

	public String getIfDescription()
	{
		return ifDescription;
	}

	public String getChannelSetIndex()
	{
		return channelSetIndex;
	}

	public String toString()
	{
		return "channel " + channelIndex + " " + ifDescription + (descNum >= 0 ? " #" + descNum : "") + " set="
				+ channelSetIndex + " pir=" + pir + " cir=" + cir;
	}
}
