package com.lanravo.vlink;

/**
 * The vlink manager's management interface; only its shared constant is held here.
 */
public interface VLinkMngrMBean
{
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
}
