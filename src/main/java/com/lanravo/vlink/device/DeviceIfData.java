package com.lanravo.vlink.device;

/**
 * One channel interface of a mac layer as read from the device: index, speed, type and
 * description, with the channel set it belongs to.
 */
public class DeviceIfData
{
	private int ifIndex;
	private long ifSpeed;
	private String ifType;
	private String ifDescription;
	private String channelSetIndex = null;

	public DeviceIfData(int ifIndex, long ifSpeed, String ifType, String ifDescription)
	{
		this.ifIndex = ifIndex;
		this.ifSpeed = ifSpeed;
		this.ifType = ifType;
		this.ifDescription = ifDescription;
	}

	public int getIfIndex()
	{
		return ifIndex;
	}

	public long getIfSpeed()
	{
		return ifSpeed;
	}

	public String getIfType()
	{
		return ifType;
	}

	public String getIfDescription()
	{
		return ifDescription;
	}

	/**
	 * An interface in no channel set is reported as "000", as DeviceWideBandData does, so callers
	 * never get null.
	 */
	public String getChannelSetIndex()
	{
		if (channelSetIndex == null)
			return "000";
		return channelSetIndex;
	}

	public void setChannelSetIndex(String channelSetIndex)
	{
		this.channelSetIndex = channelSetIndex;
	}

	public String toString()
	{
		return "If " + ifIndex + " " + ifDescription + " type=" + ifType + " speed=" + ifSpeed + " channel set="
				+ getChannelSetIndex();
	}
}
