/*
 * Stand-in for the management framework's checked WrapperException, which is not available here. Only what
 * VLinkApi's throws clauses need.
 */
package com.pcube.management.common;

public class WrapperException extends Exception
{
    public WrapperException(String message)
    {
        super(message);
    }
}
