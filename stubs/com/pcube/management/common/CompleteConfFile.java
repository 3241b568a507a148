/*
 * Stand-in for the management framework's configuration file reader, which is not available here.
 * Only the type of its Section, a named group of key=value entries, is used: it is a parameter of
 * DeviceQueryObserver.getDeviceNameByIp.
 */
package com.pcube.management.common;

public class CompleteConfFile
{
    public static class Section
    {
    }
}
