/*
 * Stand-in for the management framework's checked InvocationException, which is not available here. Only what
 * VLinkApi's throws clauses need.
 */
package com.pcube.management.common;

public class InvocationException extends Exception
{
    public InvocationException(String message)
    {
        super(message);
    }
}
