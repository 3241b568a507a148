package com.lanravo.vlink.device;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Starts device queries, each on its own thread, keeps the running ones, and tells them when to
 * stop.
 */
public class DeviceQueryMngr
{
	private static Logger logCat = Logger.getLogger(DeviceQueryMngr.class);
	private static final DeviceQueryMngr instance = new DeviceQueryMngr();

	private final Map<String, DeviceQueryObserver> runningQueries = new HashMap<String, DeviceQueryObserver>();
	private volatile boolean toStop = false;

	public static DeviceQueryMngr getInstance()
	{
		return instance;
	}

	/**
	 * Creates the observer of the named device and starts its query thread; in debug mode the
	 * query keeps away from the repository. A debug query never reports its completion, so it is
	 * not kept among the running ones. Returns null when the device is not held or a query of it is
	 * running.
	 */
	public synchronized DeviceQueryObserver startQuery(String deviceName, boolean debugMode)
	{
		DeviceData device = DeviceContainer.getInstance().getDevice(deviceName);
		if (device == null || runningQueries.containsKey(deviceName))
		{
			logCat.warn("Query not started on device " + deviceName);
			return null;
		}
		DeviceQueryObserver observer = new SnmpDeviceQueryObserver(device);
		if (debugMode)
			observer.setDebugMode();
		else
			runningQueries.put(deviceName, observer);
		device.setQueryState(DeviceQueryObserver.QUERY_WAITING_FOR_PROCESS, null);
		observer.startQuery(new Thread(observer, "query-" + deviceName));
		return observer;
	}

	/**
	 * Records the observer's final status on its device and wakes those waiting for it. The stop
	 * request ends with the last running query.
	 */
	public synchronized void queryCompleted(String deviceName)
	{
		DeviceQueryObserver observer = runningQueries.remove(deviceName);
		DeviceData device = DeviceContainer.getInstance().getDevice(deviceName);
		if (observer != null && device != null)
			device.setQueryState(observer.getLastQueryStatusIdx(), observer.getLastQueryFailureDesc());
		if (runningQueries.isEmpty())
			toStop = false;
		notifyAll();
	}

	/**
	 * Asks the running queries to stop at their next check.
	 */
	public synchronized void stopQueries()
	{
		toStop = !runningQueries.isEmpty();
	}

	public boolean isToStop()
	{
		return toStop;
	}

	/**
	 * Waits until the named device has no running query, at most timeoutMillis; true when it has
	 * none.
	 */
	public synchronized boolean waitForQuery(String deviceName, long timeoutMillis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		while (runningQueries.containsKey(deviceName))
		{
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return false;
			wait(left);
		}
		return true;
	}
}
