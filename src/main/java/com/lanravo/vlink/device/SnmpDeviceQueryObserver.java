package com.lanravo.vlink.device;

import com.pcube.management.common.CompleteConfFile;

/**
 * Queries a cable head-end device over SNMP. (Skeleton: startQueryProcess is not written yet.)
 */
public class SnmpDeviceQueryObserver extends DeviceQueryObserver
{
	public SnmpDeviceQueryObserver(DeviceData data)
	{
		super(data);
	}

	public String getDeviceName()
	{
		return deviceName;
	}

	public void clearData()
	{
	}

	public String getDeviceNameByIp(CompleteConfFile.Section ruleList, CompleteConfFile.Section hostnameRuleList,
			String ip) throws DeviceNotRespondingException
	{
		throw new DeviceNotRespondingException(ip);
	}

	protected short startQueryProcess() throws Exception
	{
		return QUERY_FAILURE;
	}

	protected void close()
	{
	}
}
