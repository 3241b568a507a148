/*
 * Checked exception for a device that gives no answer; its message is the address that was asked.
 */
package com.lanravo.vlink.device;

public class DeviceNotRespondingException extends Exception
{
    public DeviceNotRespondingException(String message)
    {
        super(message);
    }
}
