/*
 * Checked exception holding just a message; callers must catch or declare it.
 */
package com.lanravo.vlink.device;

public class DeviceIllegalNameException extends Exception
{
    public DeviceIllegalNameException(String message)
    {
        super(message);
    }
}
