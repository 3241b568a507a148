package com.lanravo.vlink;

/**
 * One channel of a vlink: a legacy channel (type 0) or a wideband channel (type 1), with its
 * channel set and rates. The status follows the vlink codes: 1 added, 2 deleted, 3 modified.
 */
public class DeviceChannel
{
    public static final short TYPE_LEGACY = 0;
    public static final short TYPE_WIDEBAND = 1;

    private int deviceIndex;
    private String name;
    private short type;
    private String channelSetIndex;
    private String prevChannelSet = null;
    private boolean channelsetModified = false;
    private long pir;
    private long cir;
    private short status = 0;

    public DeviceChannel(int deviceIndex, String name, short type, String channelSetIndex, long pir, long cir)
    {
        this.deviceIndex = deviceIndex;
        this.name = name;
        this.type = type;
        this.channelSetIndex = channelSetIndex;
        this.pir = pir;
        this.cir = cir;
    }

    /**
     * A copy with the same values, used by the repository so that stored channels are never shared;
     * its status and change marks start anew.
     */
    public DeviceChannel(DeviceChannel other)
    {
        this(other.deviceIndex, other.name, other.type, other.channelSetIndex, other.pir, other.cir);
    }

    public String getName()
    {
        return name;
    }

    public short getType()
    {
        return type;
    }

    public long getPir()
    {
        return pir;
    }

    public void setPir(long pir)
    {
        this.pir = pir;
    }

    public long getCir()
    {
        return cir;
    }

    public void setCir(long cir)
    {
        this.cir = cir;
    }

    public String getChannelSetIndex()
    {
        return channelSetIndex;
    }

    public void setChannelSetIndex(String channelSetIndex)
    {
        this.channelSetIndex = channelSetIndex;
    }

    public void setPrevChannelSet(String prevChannelSet)
    {
        this.prevChannelSet = prevChannelSet;
    }

    public void setChannelsetModified()
    {
        channelsetModified = true;
    }

    public short getStatus()
    {
        return status;
    }

    public void setStatus(short status)
    {
        this.status = status;
    }

    public String toString()
    {
        return name + (type == TYPE_WIDEBAND ? " [wideband" : " [legacy") + ", set=" + channelSetIndex
            + (channelsetModified ? ", prev set=" + prevChannelSet : "") + ", pir=" + pir + ", cir=" + cir
            + ", status=" + status + "]";
    }
}
