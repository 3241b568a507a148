package com.lanravo.vlink;

import com.lanravo.vlink.device.DeviceContainer;
import com.lanravo.vlink.device.DeviceData;
import com.lanravo.vlink.device.DeviceQueryObserver;
import com.lanravo.vlink.device.DeviceRepositoryData;

import org.apache.log4j.Logger;

/**
 * Brings the repository in line with what a completed device query observed.
 */
public class VLinkDataSynchMngr
{
    private static Logger logCat = Logger.getLogger(VLinkDataSynchMngr.class);
    private static final VLinkDataSynchMngr instance = new VLinkDataSynchMngr();

    public static VLinkDataSynchMngr getInstance()
    {
        return instance;
    }

    /**
     * Writes the observed device, its giaddr value being the observer's IPs joined by
     * DeviceQueryObserver.GIADDR_TOKEN. Only a completed query is written. Returns the changes, or
     * null when nothing was written.
     */
    public VLinkData synchronizeDeviceOperation(DeviceQueryObserver observer, String sceName)
    {
        DeviceData device = DeviceContainer.getInstance().getDevice(observer.getDeviceName());
        if (device == null || observer.getLastQueryStatusIdx() != DeviceQueryObserver.QUERY_COMPLETE)
            return null;
        String giaddrValue = String.join(DeviceQueryObserver.GIADDR_TOKEN, observer.getIpArray());
        DeviceRepositoryData repositoryData = new DeviceRepositoryData(logCat, device.getName()) {};
        try
        {
            VLinkData changes = repositoryData.UpdateDeviceInRepositoryAndReturnUpdated(device, sceName, observer,
                giaddrValue, new VLinkData(), device.getDeviceType());
            if (changes != null)
                logCat.info("Device " + device.getName() + " written to the repository:"
                    + VLinkMngrMBean.LINE_SEPARATOR + changes);
            return changes;
        }
        catch (Exception e)
        {
            logCat.error("Failed to write device " + device.getName() + " to the repository", e);
            return null;
        }
    }
}
