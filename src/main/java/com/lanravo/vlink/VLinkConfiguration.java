package com.lanravo.vlink;

/**
 * The component's global settings. Logging of every detail is chosen by the system property
 * vlink.logAll (false by default).
 */
public class VLinkConfiguration
{
    private static final VLinkConfiguration instance = new VLinkConfiguration();

    public static VLinkConfiguration getInstance()
    {
        return instance;
    }

    public boolean isLogAll()
    {
        return Boolean.getBoolean("vlink.logAll");
    }
}
