package com.lanravo.vlink;

import com.pcube.management.common.InvocationException;
import com.pcube.management.common.WrapperException;
import com.lanravo.vlink.device.DeviceDoesNotExistException;
import com.lanravo.vlink.device.DeviceIllegalNameException;

import javax.management.ObjectName;

public interface VLinkApi 
{
    /**
     * Tells if VLM is running.
     * 
     * @return a <code>boolean</code>, true if the VLM is started, false
     * otherwise
     * @throws WrapperException if there was an exception while executing the 
     * request
     */
    public boolean isVlmRunning()  throws WrapperException;
    
    /**
     * Tells if an SCE is supported. If it is, the SCE name should be added to 
     * the list of SCE categories when adding a vlink, for example.
     * 
     * @param sceName the name of the SCE that we want to verify if it is 
     * supported.
     * @return true if the SCE is supported, false otherwise.
     * @throws WrapperException if there was an exception while executing the 
     * request
     */
    public boolean isSceExist(String sceName) throws WrapperException;
    
    /**
     * Returns the partial channel name (i.e.: shelfX/slotY/PortZ) of this 
     * physical interface based on its mapping as configured when adding an 
     * SM to VLM. If, for example, a physical interface is mapped to 
     * <code>network/0/ShelfY/slotX/PortZ</code>, then it will return 
     * <code>shelfY/slotX/PortZ</code>.
     * @param shelf the number of the shelf containing the slot where this 
     * physical interface resides
     * @param slot the number of the slot where this physical interface resides
     * @param interfaceName the name of the physical interface
     * @return the partial name of the channel
     * @throws WrapperException if there was an exception while executing the 
     * request
     */
    public String getChannelName(int shelf, short slot, String interfaceName) 
    throws WrapperException;
    
    /**
     * Gets the data of a VLink.
     *
     * @param vlinkName the name of the VLink.
     * @return an <code>Object</code> array containing data on the VLinks.
     * @throws WrapperException if there was an exception while executing the 
     * request
     */    
    public Object[] getVlinkDataByName(String vlinkName) throws WrapperException;

    /**
     * Gets the data of a VLink.
     *
     * @param channel the name of the channel that match the 
     * VLink we are looking for.
     * @return an <code>Object</code> array containing data on the VLinks.
     * @throws WrapperException if there was an exception while executing
     * the request
     */
     public Object[] getVlinkDataByChannelName(String channel) 
     throws WrapperException;
    
    /**
     * Gets the device's "alias", which is the left-hand string related to the 
     * device (left of the first colon (:))in a managed device name
     * (i.e.: aGivenAlias:aGivenHostName). It enables to identify the devices 
     * (e.g., devices with different names, but same alias).
     *
     * @param deviceName the name of the managed device.
     * @return device's alias
     * @throws WrapperException if there was an exception while executing 
     * the request
     */    
    public String getDeviceSceName(String deviceName) throws WrapperException;


    /**
     * Gets the data of a VLink.
     *
     * @param shelfId the id of the shelf of the channel that match the 
     * VLink we are looking for. 
     * @param slotId the id of the slot of the channel that match the 
     * VLink we are looking for. 
     * @param interfaceId the name of the interface of the channel that match the 
     * VLink we are looking for. 
     * @return an <code>Object</code> array containing data on the VLinks. 
     * @throws WrapperException if there was an exception while executing 
     * the request
     */
     public Object[] getVlinkDataByIndex(int shelfId, short slotId, String interfaceId) 
     throws WrapperException;

    /**
     * Gets the list of the VLink IDs based on a list of VLink names.
     *
     * @param vlinksToIgnore an array containing the names of the VLinks we want
     * to be ignored.
     * @return an array containing the IDs of the VLinks.
     * @throws WrapperException if there was an exception while executing the 
     * request
     */     
    public int[] getVlinkIDs(String[] vlinksToIgnore) throws WrapperException;

    /**
     * Gets the information on all VLMs in the formatted form.
     *
     * @throws InvocationException if an exception occurred while trying to invoke
     * a method on the MBean server
     * @throws WrapperException if there was an exception while executing the 
     * request
     */
    public Object[] getFormattedInfo() throws InvocationException, WrapperException;

    /**
     * Gets the information on one VLM in the formatted form
     *
     * @param deviceName the name of the managed device.
     * @param returnOnlyVlinkName whether only the VLink names are returned.
     * @return a <code>Object</code>array containing information on this VLM in 
     * the formatted form
     * @throws DeviceDoesNotExistException if the device does not exist in the
     * VLM
     * @throws DeviceIllegalNameException if the name of the device contains
     * illegal characters
     * @throws WrapperException if there was an exception while executing the 
     * request
     */
    public Object[] getFormattedDevice(String deviceName, Boolean returnOnlyVlinkName) 
    throws DeviceDoesNotExistException, DeviceIllegalNameException, WrapperException;

    /**
     * Gets the list of VLink names located in a range given by start and end 
     * VLink names and organized by their device. This method retrieves the full 
     * VLink names. To shut this feature off, set the maximum per device to zero. 
     * In this case, no VLink names will be returned here.
     *
     * @param start first VLink in the range.
     * @param end last VLink in the range.
     * @param max maximum number of VLinks per device.
     * @return An array of <code>DeviceVLinks<code> objects containing VLink names 
     * organized by device.
     * @throws WrapperException if there was an exception while executing the 
     * request
     */
    public VLinkData.DeviceVLinks[] getVLinksNamesInRange(String start, String end, int max) 
    throws WrapperException;

    /**
     * Gets VLink names containing a given prefix and within a range given by the 
     * first and last VLink names and organized by device. This method retrieves 
     * the full VLink names. To shut this feature off, set the maximum per device 
     * to zero. In this case, no VLink names will be returned here.
     *
     * @param prefix prefix used to filter out VLinks.
     * @param start first VLink in the range.
     * @param end last VLink in the range.
     * @param max maximum number of VLinks per device.
     * @return an array of <code>DeviceVLinks</code> objects containing VLink names 
     * organized by device.
     * @throws WrapperException if there was an exception while executing the 
     * request
     */
    public VLinkData.DeviceVLinks[] getVlinkNamesWithPrefix(String prefix, String start, int max, String end) 
    throws WrapperException;

    /**
     * Synchronizes the content of the VLM with the contents of the devices 
     * specified.
     *
     * @param devicesToSynch the managed devices' names.
     * @return an array of synchronized devices with messages.
     * @throws InvocationException if an exception occurred while trying to invoke
     * a method on the MBean server
     * @throws WrapperException if there was an exception while executing the 
     * request
     */
    public Object[] synchVLMWithVLink(String[] devicesToSynch) 
    throws InvocationException, WrapperException;

    /**
     * Starts the query on the devices specified.
     *
     * @param devicesToQuery the managed devices' names.
     * @return an array containing processing results for the devices.
     * @throws InvocationException if an exception occurred while trying to invoke
     * a method on the MBean server
     * @throws WrapperException if there was an exception while executing the 
     * request
     */    
    public Object[] startQueryOnDevice(String[] devicesToQuery) 
    throws InvocationException, WrapperException;
    
    /**
     * Enables the logging on the devices specified.
     *
     * @param devicesLoggingtoEnable the managed devices' names.
     * @return an array containing the result of the enable for each of the 
     * devices.
     * @throws InvocationException if an exception occurred while trying to invoke
     * a method on the MBean server
     * @throws WrapperException if there was an exception while executing the 
     * request
     */    
    public Object[] enableLoggingOnDevice(String[] devicesLoggingtoEnable) 
    throws InvocationException, WrapperException;

    /**
     * Disables the logging on the device specified.
     *
     * @param devicesLoggingToDisable the managed devices' names.
     * @return an array containing the result of the disable for each of the 
     * devices.
     * @throws InvocationException if an exception occurred while trying to invoke
     * a method on the MBean server
     * @throws WrapperException if there was an exception while executing the 
     * request
     */    
    public Object[] disableLoggingOnDevice(String[] devicesLoggingToDisable) 
    throws InvocationException, WrapperException;

    /**
     * Sets the host name and (optionally) the IP address of a given 
     * device.
     *
     * @param deviceName the name of the managed device.
     * @param hostName the host name to set.
     * @return a message in case an error occurs.
     * @throws InvocationException if an exception occurred while trying to invoke
     * a method on the MBean server
     * @throws WrapperException if there was an exception while executing the 
     * request
     */    
    public Object[] setDeviceHostName(String deviceName, String hostName) 
    throws InvocationException, WrapperException;

    /**
     * Gets an array of device aliases of a given a device.
     *
     * @param deviceName the name of the device.
     * @return the array of aliases and messages from the Data Collector.
     * @throws DeviceDoesNotExistException if the device does not exist in the
     * VLM
     * @throws DeviceIllegalNameException if the name of the device contains
     * illegal characters
     * @throws WrapperException if there was an exception while executing the 
     * request
     */
    public String[] getDeviceAliases(String deviceName) 
    throws DeviceDoesNotExistException, DeviceIllegalNameException, WrapperException;

    /**
     * Gets an array of VLinks with their service substitutions and health status 
     * related to a device.
     *
     * @param deviceName the name of the device
     * @return the array of VLinks and messages from the VLM
     * @throws DeviceDoesNotExistException if the device does not exist in the
     * VLM
     * @throws DeviceIllegalNameException if the name of the device contains
     * illegal characters
     * @throws WrapperException if there was an exception while executing the 
     * request
     */
    public Integer[][] getDeviceVlinks(String deviceName, String deviceHostName) 
    throws DeviceDoesNotExistException, DeviceIllegalNameException, WrapperException;

    /**
     * Gets the subscribers that are on both sides of a VLink. The VLMApi will 
     * validate subscribers by their session ID (if the VLink is provisioned) or 
     * by their home VLR and home VLink if the VLink is not provisioned.
     * 
     * @param vlinkHomeVlrId the home VLR ID of the subscriber side of the VLink
     * @param vlinkID the VLink ID
     * @param subscriberIDside1 the first side of subscriber to be checked 
     * @param homeVLinkIfNotProvisioned VLink side 1 "natural" (home) VLink
     * ID of the subscriber on the VLink if it is not provisioned. 
     * @param vlinkHomeDeviceIndex VLink side 1 "natural" home device index of 
     * the subscriber on the VLink if it is not provisioned.  
     * @param subscriberIDside2 the second side of the subscriber to be checked
     * @return A concatenation of all subscriber IDs if they can all 
     * be mapped to the VLink, otherwise null. Each subscriber name in the 
     * is separated by a | . 
     * @throws WrapperException if there was an exception while executing the 
     * request
     */
    public String[] getSubscribersRelatedToVlink(
    		int vlinkHomeVlrId,   
		    long vlinkID,
		    String subscriberIDside1,
			int homeVLinkIfNotProvisioned,
			String vlinkHomeDeviceIndex,
		    String subscriberIDside2) throws WrapperException;
    /**
     * Verifies, for given devices, if it is possible to remove their associated
     * VLinks.
     *
     * @param devicesToRemove the names of the devices to be removed.
     * @return an array of strings describing the result of the verification.
     * @throws InvocationException if an exception occurred while trying to invoke
     * a method on the MBean server
     * @throws WrapperException if there was an exception while executing the 
     * request
     */    
    public String[] verifyDeviceRemoval(String[] devicesToRemove) 
    throws InvocationException, WrapperException;

    /**
     * Removes the devices specified.
     *
     * @param devicesToRemove the names of the devices to be removed.
     * @throws InvocationException if an exception occurred while trying to invoke
     * a method on the MBean server
     * @throws WrapperException if there was an exception while executing the 
     * request
     */    
    public void removeDevices(String[] devicesToRemove) throws InvocationException, WrapperException;

    /**
     * Gets the usage for the getDeviceInfoSupport() method of the VLM API MBean.
     *
     * @param deviceName the name of the managed device.
     * @return the usage of the getDeviceInfoSupport() method
     * @throws InvocationException if an exception occurred while trying to invoke
     * a method on the MBean server
     * @throws WrapperException if there was an exception while executing the 
     * request
     */    
    public String getDeviceInfoSupportUsage(String deviceName) throws InvocationException, WrapperException;

    /**
     * Resets the internal counter of the resetDeviceInfoSupport.
     *
     * @param deviceName the name of the managed device.
     * @throws InvocationException if an exception occurred while trying to invoke
     * a method on the MBean server
     * @throws WrapperException if there was an exception while executing the 
     * request
     */    
    public void resetDeviceInternalCounterDevelopperUsage(String deviceName) throws InvocationException, WrapperException;

    /**
     * Imports an export CSV file or exports VLinks to CSV file.
     *
     * @param fileName the name of the CSV file.
     * @param flag the flag to be either IMPORT or EXPORT.
     * @return Feedback string related to the import or export.
     * @throws InvocationException if an exception occurred while trying to invoke
     * a method on the MBean server
     * @throws WrapperException if there was an exception while executing the 
     * request
     */
    public String importexportcsvfile(String fileName, String flag) 
    throws InvocationException, WrapperException;

    /**
     * Tells if the VLM is started.
     *
     * @param vlmObject the object identifying the VLM.
     * @return <code>true</code> if the VLM is started. <code>false</code> 
     * otherwise.
     * @throws WrapperException if there was an exception while executing the 
     * request
     */
    public boolean isStarted(ObjectName vlmObject) throws WrapperException;

    /**
     * Shows IPDR VLink mappings.
     *
     * @param filterCriteria the filter criteria.
     * @return strings array of IPDR VLink mappings.
     * @throws InvocationException if an exception occurred while trying to invoke
     * a method on the MBean server
     * @throws WrapperException if there was an exception while executing the 
     * request
     */
    public Object showipdrvlinkmappings(String filterCriteria) 
    throws InvocationException, WrapperException;

    /**
     * Shows DHCP VLink mappings.
     *
     * @param filterCriteria the filter criteria.
     * @return strings array of DHCP VLink mappings.
     * @throws InvocationException if an exception occurred while trying to invoke
     * a method on the MBean server
     * @throws WrapperException if there was an exception while executing the 
     * request
     */
    public Object showdhcpvlinkmappings(String filterCriteria) 
    throws InvocationException, WrapperException;

}
