/*
 * Checked exception that carries only a message, passed to Exception.
 */
package com.lanravo.vlink.device;

public class DeviceDoesNotExistException extends Exception
{
    public DeviceDoesNotExistException(String message)
    {
        super(message);
    }
}
