package com.lanravo.vlink.device;

import com.lanravo.vlink.sce.SceObject;

import java.util.ArrayList;

/**
 * A managed device: its names, type, SCE, IP addresses, configuration and the state of its last
 * query.
 */
public class DeviceData
{
    private String name;
    private String sysName;
    private short deviceType;
    private boolean logAll;
    private String sceName = null;
    private String deviceIp = null;
    private DeviceConfig deviceConfig;
    private ArrayList mainIpCollection = new ArrayList();
    private short queryState = DeviceQueryObserver.QUERY_NOT_STARTED;
    private String queryStateReason = null;

    /**
     * The configuration starts with factors of 100 percent and the given log flag.
     */
    public DeviceData(String name, String sysName, short deviceType, boolean logAll)
    {
        this.name = name;
        this.sysName = sysName;
        this.deviceType = deviceType;
        this.logAll = logAll;
        this.deviceConfig = new DeviceConfig((short) 100, (short) 100, logAll);
    }

    public String getName()
    {
        return name;
    }

    public String getSysName()
    {
        return sysName;
    }

    public short getDeviceType()
    {
        return deviceType;
    }

    public boolean isLogAll()
    {
        return logAll;
    }

    public String getSceName()
    {
        return sceName;
    }

    /**
     * Only the name is kept; the SCE itself is looked up by name in SceContainer.
     */
    public void setSce(String sceName, SceObject sceObject)
    {
        this.sceName = sceName;
    }

    public String getDeviceIp()
    {
        return deviceIp;
    }

    public void setDeviceIp(String deviceIp)
    {
        this.deviceIp = deviceIp;
    }

    public DeviceConfig getDeviceConfig()
    {
        return deviceConfig;
    }

    public void setDeviceConfig(DeviceConfig deviceConfig)
    {
        this.deviceConfig = deviceConfig;
    }

    /**
     * The device's main IP addresses; the live list.
     */
    public ArrayList getMainIpCollection()
    {
        return mainIpCollection;
    }

    public void setQueryState(short state, String reason)
    {
        queryState = state;
        queryStateReason = reason;
    }

    public short getQueryState()
    {
        return queryState;
    }

    public String toString()
    {
        return name + " (" + sysName + "), sce=" + sceName + ", ip=" + deviceIp + ", query state="
            + DeviceQueryObserver.QUERY_STATUS[queryState] + (queryStateReason != null ? ": " + queryStateReason : "");
    }
}
