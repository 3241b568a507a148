package com.lanravo.vlink.device;

/**
 * Ends a device query early; the reason is the query status the query ends with.
 */
public class QueryStoppedException extends Exception
{
    private short stopReason;

    public QueryStoppedException(short stopReason, String text)
    {
        super(text);
        this.stopReason = stopReason;
    }

    public short getStopReason()
    {
        return stopReason;
    }
}
