/*
 * Stand-in for the management framework's ArrayUtilities, which is not available here. Only the
 * member DeviceQueryObserver calls.
 */
package com.pcube.management.common;

public class ArrayUtilities
{
    /**
     * Joins the elements into one text for logging, e.g. {"a", "b"} gives "[a, b]"; null gives "null".
     */
    public static String appendToString(String[] array)
    {
        if (array == null)
            return "null";
        StringBuffer buf = new StringBuffer("[");
        for (int i = 0; i < array.length; i++)
        {
            if (i > 0)
                buf.append(", ");
            buf.append(array[i]);
        }
        return buf.append("]").toString();
    }
}
