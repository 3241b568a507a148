/*
 * Stand-in for the subscriber manager's database, which is not available here: an in-memory store
 * of devices, their vlinks and channels, and of subscribers tied to vlinks by giaddr value. Only
 * the members the vlink component calls, and addSubscriber, through which examples and tests enter
 * the subscribers that another component owns.
 */
package com.pcube.management.smm.database;

import com.lanravo.vlink.VLinkData;
import com.lanravo.vlink.VLinkData.DeviceIndices;
import com.lanravo.vlink.VLinkData.DeviceVLinks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class DataRepository
{
    private static Logger logCat = Logger.getLogger(DataRepository.class);

    private static class Device
    {
        DeviceIndices indices;
        int index;
        LinkedHashMap<String, DeviceVLinks> vlinks = new LinkedHashMap<String, DeviceVLinks>();
    }

    private static class Subscriber
    {
        String name;
        long giaddr;
        int[] vlinkIds;
    }

    private final LinkedHashMap<String, Device> devices = new LinkedHashMap<String, Device>();
    private final Map<String, int[]> sceRanges = new HashMap<String, int[]>();
    private final List<Subscriber> subscribers = new ArrayList<Subscriber>();
    private int nextDeviceIndex = 1;

    /**
     * Enters a subscriber of another component: its giaddr value and its up and down vlink ids.
     */
    public synchronized void addSubscriber(String name, long giaddrValue, int upVlinkId, int downVlinkId)
    {
        Subscriber subscriber = new Subscriber();
        subscriber.name = name;
        subscriber.giaddr = giaddrValue;
        subscriber.vlinkIds = new int[] {upVlinkId, downVlinkId};
        subscribers.add(subscriber);
    }

    public synchronized HashMap getAllDevices()
    {
        HashMap result = new HashMap();
        for (Device device : devices.values())
            result.put(device.indices.getName(), device.indices);
        return result;
    }

    public synchronized DeviceIndices getDevice(String name)
    {
        Device device = devices.get(name);
        return device == null ? null : device.indices;
    }

    public synchronized boolean setDeviceHostName(String name, String hostName)
    {
        Device device = devices.get(name);
        if (device == null)
            return false;
        device.indices.setSysName(hostName);
        return true;
    }

    /**
     * Takes the alias from the other device and gives it to the named one, which is created from
     * the given indices when it is not stored yet.
     */
    public synchronized boolean moveGiaddrValueFromDevice(String giaddr, String otherDeviceName, String name,
            DeviceIndices indices, VLinkData changedVlinks)
    {
        Device other = devices.get(otherDeviceName);
        Device device = devices.get(name);
        Set<String> otherAliases = other == null ? new HashSet<String>() : aliases(other.indices.getGiaddr());
        if (!otherAliases.remove(giaddr) || (device == null && indices == null))
            return false;
        other.indices.setGiaddr(String.join(";", otherAliases));
        if (device == null)
        {
            device = newDevice(indices);
            device.indices.setGiaddr(giaddr);
            devices.put(name, device);
        }
        else
        {
            Set<String> deviceAliases = aliases(device.indices.getGiaddr());
            deviceAliases.add(giaddr);
            device.indices.setGiaddr(String.join(";", deviceAliases));
        }
        changedVlinks.addAddGiaddrChange(giaddr);
        return true;
    }

    /**
     * Removes the dynamic device, its vlinks reported deleted in changedVlinks, and stores the
     * static device without vlinks.
     */
    public synchronized boolean createStaticInsteadOfDynamicDevice(DeviceIndices staticDevice,
            String dynamicDeviceName, VLinkData changedVlinks)
    {
        Device dynamic = devices.remove(dynamicDeviceName);
        if (dynamic == null)
            return false;
        for (DeviceVLinks vlink : dynamic.vlinks.values())
            changedVlinks.insertVlink(new DeviceVLinks(vlink), VLinkData.STATUS_DELETED);
        devices.put(staticDevice.getName(), newDevice(staticDevice));
        return true;
    }

    /**
     * Fills out with copies of the device's vlinks, its index, factors and aliases; false when the
     * device is not stored.
     */
    public synchronized boolean getAllVlinksRelateToDevice(String name, VLinkData out)
    {
        Device device = devices.get(name);
        if (device == null)
            return false;
        out.setDevice(device.index, device.indices.getUpFactor(), device.indices.getDownFactor(),
            device.indices.getGiaddr());
        for (DeviceVLinks vlink : device.vlinks.values())
            out.insertVlink(new DeviceVLinks(vlink), (short) 0);
        return true;
    }

    /**
     * Writes the device and the change set: deleted vlinks go, modified ones replace the stored
     * ones, and each added vlink gets a free id inside [min, max] of its SCE and direction. Returns
     * the device's vlink count, or -1, with nothing written, when no id is free.
     */
    public synchronized int updateDeviceAndVlinks(DeviceIndices indices, VLinkData changed, int min, int max)
    {
        Device device = devices.get(indices.getName());
        LinkedHashMap<String, DeviceVLinks> vlinks = new LinkedHashMap<String, DeviceVLinks>();
        if (device != null)
            vlinks.putAll(device.vlinks);
        List<DeviceVLinks> added = new ArrayList<DeviceVLinks>();
        for (DeviceVLinks vlink : changed.getAllVlinks())
        {
            if (vlink.getStatus() == VLinkData.STATUS_DELETED)
                vlinks.remove(vlink.getName());
            else if (vlink.getStatus() == VLinkData.STATUS_MODIFIED)
                vlinks.put(vlink.getName(), new DeviceVLinks(vlink));
            else if (vlink.getStatus() == VLinkData.STATUS_ADDED)
                added.add(vlink);
        }
        List<Set<Integer>> used = usedIds(indices.getSceName(), indices.getName());
        for (DeviceVLinks vlink : vlinks.values())
            used.get(vlink.getDirection()).add(Integer.valueOf(vlink.getVlinkId()));
        int[] ids = new int[added.size()];
        for (int i = 0; i < ids.length; i++)
        {
            Set<Integer> usedInDirection = used.get(added.get(i).getDirection());
            ids[i] = min;
            while (ids[i] <= max && usedInDirection.contains(Integer.valueOf(ids[i])))
                ids[i]++;
            if (ids[i] > max)
            {
                logCat.error("No free vlink id in [" + min + ", " + max + "] of SCE " + indices.getSceName());
                return -1;
            }
            usedInDirection.add(Integer.valueOf(ids[i]));
        }
        if (device == null)
            device = newDevice(indices);
        device.indices = indices;
        for (int i = 0; i < ids.length; i++)
        {
            DeviceVLinks vlink = added.get(i);
            vlink.setVlinkId(ids[i]);
            vlink.setDeviceIndex(device.index);
            vlinks.put(vlink.getName(), new DeviceVLinks(vlink));
        }
        device.vlinks = vlinks;
        devices.put(indices.getName(), device);
        sceRanges.put(indices.getSceName(), new int[] {min, max});
        return vlinks.size();
    }

    public synchronized int getNumOfVlinksRelateToDevice(String name, short direction)
    {
        return getDeviceVlinkList(name, direction).size();
    }

    /**
     * One {vlink id, mac layer index} pair a vlink of the device in the direction.
     */
    public synchronized ArrayList getDeviceVlinkList(String name, short direction)
    {
        ArrayList list = new ArrayList();
        Device device = devices.get(name);
        if (device != null)
        {
            for (DeviceVLinks vlink : device.vlinks.values())
            {
                if (vlink.getDirection() == direction)
                    list.add(new Integer[] {Integer.valueOf(vlink.getVlinkId()), Integer.valueOf(vlink.getParentId())});
            }
        }
        return list;
    }

    /**
     * Removes the device; the result holds its vlinks marked deleted and its aliases as removed.
     */
    public synchronized VLinkData removeDevice(String name, boolean isLogAll)
    {
        VLinkData removed = new VLinkData();
        Device device = devices.remove(name);
        if (device == null)
            return removed;
        for (DeviceVLinks vlink : device.vlinks.values())
            removed.insertVlink(new DeviceVLinks(vlink), VLinkData.STATUS_DELETED);
        for (String alias : aliases(device.indices.getGiaddr()))
            removed.addRemovedGiaddrChange(alias);
        if (isLogAll)
            logCat.info("Device " + name + " removed with " + device.vlinks.size() + " vlinks");
        return removed;
    }

    /**
     * Unties the removed vlinks from the subscribers of the giaddr value; returns their names.
     */
    public synchronized List removeVlinksFromSubs(DeviceVLinks[] removedVlinks, long giaddrValue)
    {
        List names = new ArrayList();
        for (Subscriber subscriber : subscribers)
        {
            if (subscriber.giaddr != giaddrValue)
                continue;
            for (int i = 0; i < removedVlinks.length; i++)
            {
                int direction = removedVlinks[i].getDirection();
                if (subscriber.vlinkIds[direction] == removedVlinks[i].getVlinkId())
                {
                    subscriber.vlinkIds[direction] = -1;
                    if (!names.contains(subscriber.name))
                        names.add(subscriber.name);
                }
            }
        }
        return names;
    }

    public synchronized List removeVlinksFromSubsAssignedToGiaddr(long giaddrValue)
    {
        List names = new ArrayList();
        for (Subscriber subscriber : subscribers)
        {
            if (subscriber.giaddr == giaddrValue)
            {
                subscriber.vlinkIds = new int[] {-1, -1};
                names.add(subscriber.name);
            }
        }
        return names;
    }

    public synchronized void updateSubsGiaddrValue(long[] oldGiaddrValues, long newGiaddrValue)
    {
        for (Subscriber subscriber : subscribers)
        {
            for (int i = 0; i < oldGiaddrValues.length; i++)
            {
                if (subscriber.giaddr == oldGiaddrValues[i])
                    subscriber.giaddr = newGiaddrValue;
            }
        }
    }

    /**
     * Clears the giaddr value (to 0) of the subscribers whose giaddr is the given device IP.
     */
    public synchronized void clearGiaddrPropertiesFromDB(String deviceIp)
    {
        long value = 0;
        for (String octet : deviceIp.split("\\."))
            value = value * 256 + Long.parseLong(octet);
        for (Subscriber subscriber : subscribers)
        {
            if (subscriber.giaddr == value)
                subscriber.giaddr = 0;
        }
    }

    /**
     * Adds to out one vlink a direction and id in [min, max] that no vlink of the SCE uses, named
     * by direction and id ("up5", "down5").
     */
    public synchronized void getAllFreeVlinksRelatedToSce(String sceName, VLinkData out, int min, int max,
            boolean isLogAll)
    {
        List<Set<Integer>> used = usedIds(sceName, null);
        for (short direction = 0; direction < 2; direction++)
        {
            for (int id = min; id <= max; id++)
            {
                if (used.get(direction).contains(Integer.valueOf(id)))
                    continue;
                out.insertVlink(new DeviceVLinks((direction == 0 ? "up" : "down") + id, direction, 0, -1, -1, -1, id),
                    (short) 0);
                if (isLogAll)
                    logCat.info("Free vlink " + id + " in direction " + direction + " of SCE " + sceName);
            }
        }
    }

    public synchronized DeviceVLinks[] getVlinksInRange(String sceName, String lastBulkIndex, int bulkNumOfVlinks)
    {
        return getVlinksPrefix(sceName, lastBulkIndex, bulkNumOfVlinks, "");
    }

    /**
     * The SCE's vlinks whose names start with the prefix, sorted by name, after lastBulkIndex (from
     * the start when null or empty), at most bulkNumOfVlinks of them.
     */
    public synchronized DeviceVLinks[] getVlinksPrefix(String sceName, String lastBulkIndex, int bulkNumOfVlinks,
            String prefix)
    {
        TreeMap<String, DeviceVLinks> sorted = new TreeMap<String, DeviceVLinks>();
        for (Device device : devices.values())
        {
            if (!device.indices.getSceName().equals(sceName))
                continue;
            for (DeviceVLinks vlink : device.vlinks.values())
                sorted.put(vlink.getName(), vlink);
        }
        List<DeviceVLinks> result = new ArrayList<DeviceVLinks>();
        for (DeviceVLinks vlink : afterLast(sorted, lastBulkIndex).values())
        {
            if (result.size() >= bulkNumOfVlinks)
                break;
            if (vlink.getName().startsWith(prefix))
                result.add(new DeviceVLinks(vlink));
        }
        return result.toArray(new DeviceVLinks[result.size()]);
    }

    /**
     * Names of the subscribers of the giaddr value (customProperty) on the vlink id in the direction
     * ("upVlinkId" is up, anything else down), paged and filtered as getVlinksPrefix.
     */
    public synchronized String[] getSubscribersRelatedToVlinks(int vlinkId, String direction, long customProperty,
            String lastBulkIndex, int bulkNumOfVlinks, String prefix)
    {
        int directionIndex = "upVlinkId".equals(direction) ? 0 : 1;
        TreeMap<String, String> sorted = new TreeMap<String, String>();
        for (Subscriber subscriber : subscribers)
        {
            if (subscriber.giaddr == customProperty && subscriber.vlinkIds[directionIndex] == vlinkId
                    && subscriber.name.startsWith(prefix == null ? "" : prefix))
                sorted.put(subscriber.name, subscriber.name);
        }
        List<String> result = new ArrayList<String>();
        for (String name : afterLast(sorted, lastBulkIndex).keySet())
        {
            if (result.size() >= bulkNumOfVlinks)
                break;
            result.add(name);
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Removes every device of the SCE; one result a device, as removeDevice gives it.
     */
    public synchronized VLinkData[] removeSceFromVLM(String sceName)
    {
        List<VLinkData> removed = new ArrayList<VLinkData>();
        for (Device device : new ArrayList<Device>(devices.values()))
        {
            if (device.indices.getSceName().equals(sceName))
                removed.add(removeDevice(device.indices.getName(), false));
        }
        sceRanges.remove(sceName);
        return removed.toArray(new VLinkData[removed.size()]);
    }

    /**
     * The number of vlink ids in the SCE's range a direction, or 0 when no device of it was written.
     */
    public synchronized int getSceMaxPossibleVlinks(String sceName)
    {
        int[] range = sceRanges.get(sceName);
        return range == null ? 0 : range[1] - range[0] + 1;
    }

    private Device newDevice(DeviceIndices indices)
    {
        Device device = new Device();
        device.indices = indices;
        device.index = nextDeviceIndex++;
        return device;
    }

    /**
     * The ids used a direction by the SCE's devices, leaving out the named device.
     */
    private List<Set<Integer>> usedIds(String sceName, String exceptDevice)
    {
        List<Set<Integer>> used = new ArrayList<Set<Integer>>();
        used.add(new HashSet<Integer>());
        used.add(new HashSet<Integer>());
        for (Device device : devices.values())
        {
            if (!device.indices.getSceName().equals(sceName) || device.indices.getName().equals(exceptDevice))
                continue;
            for (DeviceVLinks vlink : device.vlinks.values())
                used.get(vlink.getDirection()).add(Integer.valueOf(vlink.getVlinkId()));
        }
        return used;
    }

    private static Set<String> aliases(String giaddr)
    {
        Set<String> aliases = new LinkedHashSet<String>();
        for (String alias : giaddr.split(";"))
        {
            if (alias.length() > 0)
                aliases.add(alias);
        }
        return aliases;
    }

    private static <V> Map<String, V> afterLast(TreeMap<String, V> sorted, String lastBulkIndex)
    {
        if (lastBulkIndex == null || lastBulkIndex.length() == 0)
            return sorted;
        return sorted.tailMap(lastBulkIndex, false);
    }
}
