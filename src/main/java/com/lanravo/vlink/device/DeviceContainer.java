package com.lanravo.vlink.device;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the managed devices by name.
 */
public class DeviceContainer
{
	private static final DeviceContainer instance = new DeviceContainer();

	private final ConcurrentHashMap<String, DeviceData> devices = new ConcurrentHashMap<String, DeviceData>();

	public static DeviceContainer getInstance()
	{
		return instance;
	}

	public void addDevice(DeviceData device)
	{
		devices.put(device.getName(), device);
	}

	/**
	 * Returns null for a name that is not held, as DeviceQueryObserver.setQueryState expects.
	 */
	public DeviceData getDevice(String name)
	{
		return name == null ? null : devices.get(name);
	}
}
