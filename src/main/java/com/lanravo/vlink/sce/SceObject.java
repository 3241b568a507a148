package com.lanravo.vlink.sce;

/**
 * An SCE that vlinks are given to, with the range of vlink indexes valid in it.
 */
public class SceObject
{
    private String sceName;
    private int minValidVlinkIndex;
    private int maxValidVlinkIndex;

    public SceObject(String sceName, int minValidVlinkIndex, int maxValidVlinkIndex)
    {
        this.sceName = sceName;
        this.minValidVlinkIndex = minValidVlinkIndex;
        this.maxValidVlinkIndex = maxValidVlinkIndex;
    }

    public String getSceName()
    {
        return sceName;
    }

    public int getMinValidVlinkIndexInSce()
    {
        return minValidVlinkIndex;
    }

    public int getMaxValidVlinkIndexInSce()
    {
        return maxValidVlinkIndex;
    }
}
