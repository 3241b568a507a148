/*
 * Checked exception that carries only a message, passed straight to Exception.
 */
package com.lanravo.vlink.device;

public class ReducedNumberOfVlinksInSceException extends Exception
{
    public ReducedNumberOfVlinksInSceException(String message)
    {
        super(message);
    }
}
