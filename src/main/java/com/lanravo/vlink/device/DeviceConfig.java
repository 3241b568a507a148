package com.lanravo.vlink.device;

/**
 * A device's settings: the bandwidth factors in percent applied to its up and down vlinks, and
 * whether every detail of it is logged.
 */
public class DeviceConfig
{
    private short upstreamFactor;
    private short downstreamFactor;
    private boolean logAll;

    public DeviceConfig(short upstreamFactor, short downstreamFactor, boolean logAll)
    {
        this.upstreamFactor = upstreamFactor;
        this.downstreamFactor = downstreamFactor;
        this.logAll = logAll;
    }

    public short getUpstreamFactor()
    {
        return upstreamFactor;
    }

    public short getDownstreamFactor()
    {
        return downstreamFactor;
    }

    public boolean isLogAll()
    {
        return logAll;
    }
}
