package com.lanravo.vlink;

/**
 * Holds the VLM version as static constants. Every accessor is static, so callers never need an
 * instance, and the protected constructor means only subclasses or classes in this package can
 * create one.
 */
public class VLMVersion
{
    private static final int MAJOR_VERSION = 3;
    /**
     * This is a double, so its text form is what Double.toString gives: 7.5 prints as "7.5", but
     * 7.0 would print as "7.0".
     */
    private static final double MINOR_VERSION = 7.5;
    private static final int BUILD_VERSION = 303;
    /**
     * This is kept apart from VERSION_STRING, so getVersion() never includes it. Callers that want
     * it must append it themselves.
     */
    private static final String RELEASE_ADD_STR = "";
	
    /**
     * Built once from the constants above, so the current values give "3.7.5 Build 303". Changing
     * any one constant changes this string.
     */
    private static final String VERSION_STRING = 
        MAJOR_VERSION + "." + MINOR_VERSION + " Build " + BUILD_VERSION;

    /**
     * The <code>VLMVersion</code> constructor.
     */
    protected VLMVersion() 
    {
    }
    
    /**
     * Returns a <code>String</code> representation of this 
     * <code>VLMVersion</code>. 
     * @return a <code>String</code> representation of this 
     * <code>VLMVersion</code>
     */
    public String toString() 
    {
        // All instances return the same text as the static getVersion().
        return getVersion();
    }
    
    /**
     * Gets the <code>String</code> representation of this version 
     * of VLM. This string includes the major version, the minor version, 
     * and the build version.
     * @return the String representation of this version of VLM
     */
    public static String getVersion() 
    {
        return VERSION_STRING;
    }

    /**
     * Gets any string appended to the major version, the minor version, and  
     * the build version.
     * @return any string that is added to the major version, minor version, and 
     * the build version.
     */
    public static String getReleaseAdditionalString()
    {
        return RELEASE_ADD_STR;
    }   

    /**
     * Gets the major version of VLM.
     * @return the major version of VLM
     */
    public static int getMajorVersion() 
    {
        return MAJOR_VERSION; 
    }
    
    /**
     * Gets the minor version of VLM.
     * @return the minor version of VLM
     */
    public static double getMinorVersion() 
    {
        return MINOR_VERSION; 
    }
    
    /**
     * Gets the build version of VLM.
     * @return the build version of VLM
     */
    public static int getBuildVersion() 
    {
        return BUILD_VERSION; 
    }
}
