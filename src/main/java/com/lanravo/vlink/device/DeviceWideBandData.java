/*
 * Holds one wideband interface's data: indexes, description, PIR and CIR rates, channel-set index
 * and secondary channel list, with accessors and a text dump; no value is validated.
 */
package com.lanravo.vlink.device;

import java.util.ArrayList;
import java.util.List;

public class DeviceWideBandData
{
	/**
	 * -1 is only the field default; the constructor always overwrites it with the given index.
	 */
	private int wideBandIfIndex = -1;
	private String wideBandDesc = null;
	private int wideBandDescNum = 0;
	private int wbIndex = 0;
	/**
	 * PIR and CIR start at 0 and change only through setPir and setCir, since the constructor does
	 * not take them.
	 */
	private long pirValue = 0;
	private long cirValue = 0;
	private String channelSetIndex = null;
	private List<String> secChannels = new ArrayList<String>();

	
	public DeviceWideBandData(int wbindex, int ifIdx, String ifDescription, int ifDecNum, String chSetIndex)
	{
		wbIndex = wbindex;
		wideBandIfIndex = ifIdx;
		wideBandDesc = ifDescription;
		wideBandDescNum = ifDecNum;
		channelSetIndex = chSetIndex;
	}
	
	public final void setPir(long _pir)
	{
		pirValue = _pir;
	}

	public final void setCir(long _cir)
	{
		cirValue = _cir;
	}


	public int getWideBandDescNum() {
		return wideBandDescNum;
	}

	public void setWideBandDescNum(int wideBandDescNum) {
		this.wideBandDescNum = wideBandDescNum;
	}
	
	public final String getDescription()
	{
		return wideBandDesc;
	}
	
	/**
	 * The dump lists interface index, description, PIR, wideband index and description number;
	 * CIR, channel set and secondary channels are not shown.
	 */
	public String toString()
	{
		StringBuffer strBuff = new StringBuffer();
		strBuff.append("Wideband Interface: " + wideBandIfIndex + lineSeparator);
		strBuff.append("Wideband Description: " + wideBandDesc + lineSeparator);
		strBuff.append("Wideband PIR: " + pirValue + lineSeparator);
		strBuff.append("Wideband WB Index: " + wbIndex + lineSeparator);
		strBuff.append("Wideband Desc num: " + wideBandDescNum + lineSeparator);
		strBuff.append("  ---------------------" + lineSeparator);
		strBuff.append(lineSeparator);
		return strBuff.toString();
	}
	public final int getIfIndex() {
		return wideBandIfIndex;
	}

	public final long getPir() {
		return pirValue;
	}

	public final long getCir() {
		return cirValue;
	}

	public int getWbIndex() {
		return wbIndex;
	}

	public void setWbIndex(int wbIndex) {
		this.wbIndex = wbIndex;
	}

	/**
	 * A missing channel set is reported as "000" instead of null.
	 */
	public String getChannelSetIndex() {
		if (channelSetIndex == null)
			return "000";
		return channelSetIndex;
	}

	public void setChannelSetIndex(String channelSetIndex) {
		this.channelSetIndex = channelSetIndex;
	}

	/**
	 * The list itself is returned and stored, so changes made through either reference affect this
	 * object.
	 */
	public List<String> getSecChannels() {
		return secChannels;
	}

	public void setSecChannels(List<String> secChannels) {
		this.secChannels = secChannels;
	}

	/**
	 * Read per instance from the line.separator system property and used to end each line of
	 * toString().
	 */
	protected final String lineSeparator = System.getProperty("line.separator");
}
