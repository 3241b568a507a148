/*
 * Collects one device's vlinks, keyed by name in insertion order, with the device's index,
 * bandwidth factors, aliases and the alias changes, and hands them out as arrays. setDevice fills
 * the device part from a stored record. insertVlink adds each vlink with its status and registers
 * a MacLayerObject for the vlink's parent id. The nested types hold the pieces: DeviceVLinks owns
 * its channels by name, MacLayerObject can record the mac layer a vlink came from, DeviceIndices
 * holds one device record, and Giadder wraps one alias. toString renders the whole set for
 * logging, one line for each item.
 */
package com.lanravo.vlink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A set of vlinks of one device, as read from the repository or as a change set to write to it,
 * with the device's aliases (giaddr values), bandwidth factors and the changes of its aliases.
 * Vlink status codes: 1 added, 2 deleted, 3 modified.
 */
public class VLinkData
{
    /**
     * The same codes mark channels too: the DeviceVLinks copy constructor compares channel
     * statuses with STATUS_DELETED.
     */
    public static final short STATUS_ADDED = 1;
    public static final short STATUS_DELETED = 2;
    public static final short STATUS_MODIFIED = 3;

    /**
     * Taken from the management interface, so every toString line ends with the platform's line
     * separator.
     */
    private static final String LINE_SEPARATOR = VLinkMngrMBean.LINE_SEPARATOR;

    /**
     * Keyed by vlink name; the linked map keeps first-insertion order for getAllVlinks and
     * toString, and a name inserted again keeps its original slot.
     */
    private LinkedHashMap<String, DeviceVLinks> vlinks = new LinkedHashMap<String, DeviceVLinks>();
    /**
     * Aliases of the stored device, rebuilt by each setDevice call and emptied by clear.
     */
    private List<Giadder> giaddrs = new ArrayList<Giadder>();
    /**
     * Alias changes to write; values are appended as given, so duplicates stay.
     */
    private List<Giadder> addedGiaddrs = new ArrayList<Giadder>();
    private List<Giadder> removedGiaddrs = new ArrayList<Giadder>();
    /**
     * Keyed by the parent id of the inserted vlinks; as a plain HashMap it gives toString no fixed
     * order of mac layers.
     */
    private HashMap<Integer, MacLayerObject> macLayers = new HashMap<Integer, MacLayerObject>();
    /**
     * Stays -1 until setDevice is called; clear leaves it as it is.
     */
    private int deviceIndex = -1;
    /**
     * Factors in percent; a device not yet stored has the neutral 100.
     */
    private short upBwFactor = 100;
    private short downBwFactor = 100;

    public Giadder[] getAllGiaddr()
    {
        // Returns a new array each call, holding the same Giadder objects as the list.
        return giaddrs.toArray(new Giadder[giaddrs.size()]);
    }

    /**
     * Sets the device part read from the repository: index, factors and the aliases of its giaddr
     * string (tokens separated by ';').
     */
    public void setDevice(int deviceIndex, short upBwFactor, short downBwFactor, String giaddr)
    {
        this.deviceIndex = deviceIndex;
        this.upBwFactor = upBwFactor;
        this.downBwFactor = downBwFactor;
        // Clearing first makes a repeated call replace the aliases instead of adding to them.
        giaddrs.clear();
        // Empty tokens are dropped: "a;;b;" splits into "a", "", "b" and gives two aliases; giaddr
        // must not be null, since split is called on it.
        for (String value : giaddr.split(";"))
        {
            if (value.length() > 0)
                giaddrs.add(new Giadder(value));
        }
    }

    public short getUpBwFactor()
    {
        return upBwFactor;
    }

    public short getDownBwFactor()
    {
        return downBwFactor;
    }

    public int getDeviceIndex()
    {
        return deviceIndex;
    }

    /**
     * Null when no vlink of that name was inserted.
     */
    public DeviceVLinks getVlinkByName(String name)
    {
        return vlinks.get(name);
    }

    /**
     * Records the vlink with the given status; a vlink inserted again under the same name replaces
     * the earlier entry. The mac layer of its parent is recorded too.
     */
    public void insertVlink(DeviceVLinks vlink, short status)
    {
        // The status is written on the caller's object itself, not on a copy.
        vlink.setStatus(status);
        // A put on a name already held replaces the vlink but keeps its place in the order.
        vlinks.put(vlink.getName(), vlink);
        Integer parent = Integer.valueOf(vlink.getParentId());
        // The first vlink of a parent creates the mac layer; later ones keep it, so a prevIfIndex
        // already set on it survives.
        if (!macLayers.containsKey(parent))
            macLayers.put(parent, new MacLayerObject(vlink.getParentId()));
    }

    public DeviceVLinks[] getAllVlinks()
    {
        // The array follows first-insertion order and shares the stored vlink objects.
        return vlinks.values().toArray(new DeviceVLinks[vlinks.size()]);
    }

    public MacLayerObject getMacLayer(Integer ifIndex)
    {
        // Null when no inserted vlink had this parent id.
        return macLayers.get(ifIndex);
    }

    public void clear()
    {
        // Only the collections are emptied; deviceIndex and the two factors keep their values.
        vlinks.clear();
        giaddrs.clear();
        addedGiaddrs.clear();
        removedGiaddrs.clear();
        macLayers.clear();
    }

    public void addAddGiaddrChange(String value)
    {
        // The value is not checked against giaddrs, so an alias already held can be recorded as
        // added.
        addedGiaddrs.add(new Giadder(value));
    }

    public void addRemovedGiaddrChange(String value)
    {
        // Likewise unchecked: a value that is not among giaddrs is still recorded as removed.
        removedGiaddrs.add(new Giadder(value));
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("Device index=" + deviceIndex + ", up factor=" + upBwFactor + ", down factor="
            + downBwFactor + ", aliases=" + giaddrs + LINE_SEPARATOR);
        // The alias-change line appears only when at least one alias was added or removed.
        if (!addedGiaddrs.isEmpty() || !removedGiaddrs.isEmpty())
            buf.append("Added aliases=" + addedGiaddrs + ", removed aliases=" + removedGiaddrs + LINE_SEPARATOR);
        Iterator<MacLayerObject> iter = macLayers.values().iterator();
        while (iter.hasNext())
        {
            MacLayerObject macLayer = iter.next();
            // Only mac layers whose prevIfIndex was set to 0 or more are listed; the field is read
            // directly, as the nested class is inside this one.
            if (macLayer.prevIfIndex >= 0)
                buf.append(macLayer + LINE_SEPARATOR);
        }
        // Vlinks follow in insertion order, each through DeviceVLinks.toString with its channels.
        for (DeviceVLinks vlink : vlinks.values())
            buf.append(vlink.toString() + LINE_SEPARATOR);
        return buf.toString();
    }

    /**
     * The repository's view of a device: its SCE, names, aliases, bandwidth factors, type and IP.
     */
    public static class DeviceIndices
    {
        private String sceName;
        private String name;
        private String sysName;
        private String giaddr;
        private short upFactor;
        private short downFactor;
        private short type;
        private String deviceIP;
        private boolean logAll;

        /**
         * A plain holder: only sysName and giaddr can change after construction.
         */
        public DeviceIndices(String sceName, String name, String sysName, String giaddr, short upFactor,
                short downFactor, short type, String deviceIP, boolean logAll)
        {
            this.sceName = sceName;
            this.name = name;
            this.sysName = sysName;
            this.giaddr = giaddr;
            this.upFactor = upFactor;
            this.downFactor = downFactor;
            this.type = type;
            this.deviceIP = deviceIP;
            this.logAll = logAll;
        }

        public String getName()
        {
            return name;
        }

        public String getSysName()
        {
            return sysName;
        }

        public void setSysName(String sysName)
        {
            this.sysName = sysName;
        }

        public short getType()
        {
            return type;
        }

        public String getSceName()
        {
            return sceName;
        }

        public String getDeviceIP()
        {
            return deviceIP;
        }

        public String getGiaddr()
        {
            return giaddr;
        }

        public void setGiaddr(String giaddr)
        {
            this.giaddr = giaddr;
        }

        public short getUpFactor()
        {
            return upFactor;
        }

        public short getDownFactor()
        {
            return downFactor;
        }

        public boolean isLogAll()
        {
            return logAll;
        }

        public String toString()
        {
            return "name=" + name + ", sysName=" + sysName + ", sce=" + sceName + ", giaddr=" + giaddr + ", ip="
                + deviceIP + ", type=" + type + ", up factor=" + upFactor + ", down factor=" + downFactor;
        }
    }

    /**
     * One vlink: an interface of a mac layer in one direction (0 up, 1 down), with its channels.
     */
    public static class DeviceVLinks
    {
        private String name;
        /**
         * 0 means up; every other value is treated as down by isUpstreamDirection and the string
         * forms.
         */
        private short direction;
        private long ifSpeed;
        private int ifIndex;
        private int parentId;
        private int deviceIndex;
        private int vlinkId;
        /**
         * Stays 0 until insertVlink or setStatus sets it, and 0 is none of the three status codes.
         */
        private short status = 0;
        /**
         * One map for both channel types, keyed by name: adding a channel whose name is already
         * held replaces it, whatever its type.
         */
        private LinkedHashMap<String, DeviceChannel> channels = new LinkedHashMap<String, DeviceChannel>();
        /**
         * Set once a comparison reaches this vlink: it was seen again on the device.
         */
        private boolean dirty = false;
        /**
         * These two flags only feed toString and are never cleared here.
         */
        private boolean macLayerWasModified = false;
        private boolean channelSetModified = false;

        public DeviceVLinks(String name, short direction, long ifSpeed, int ifIndex, int parentId, int deviceIndex,
                int vlinkId)
        {
            this.name = name;
            this.direction = direction;
            this.ifSpeed = ifSpeed;
            this.ifIndex = ifIndex;
            this.parentId = parentId;
            this.deviceIndex = deviceIndex;
            this.vlinkId = vlinkId;
        }

        /**
         * The repository's copy: the channels are copied too, those marked deleted are left out,
         * and every status and flag starts anew.
         */
        public DeviceVLinks(DeviceVLinks other)
        {
            this(other.name, other.direction, other.ifSpeed, other.ifIndex, other.parentId, other.deviceIndex,
                other.vlinkId);
            for (DeviceChannel channel : other.channels.values())
            {
                if (channel.getStatus() == STATUS_DELETED)
                    continue;
                // Each kept channel goes through DeviceChannel's copy constructor, so the two
                // vlinks never share a channel object.
                channels.put(channel.getName(), new DeviceChannel(channel));
            }
        }

        public String getName()
        {
            return name;
        }

        public short getDirection()
        {
            return direction;
        }

        public boolean isUpstreamDirection()
        {
            return direction == 0;
        }

        public long getIfSpeed()
        {
            return ifSpeed;
        }

        public void setSpeed(long speed)
        {
            ifSpeed = speed;
        }

        public int getVlinkId()
        {
            return vlinkId;
        }

        public void setVlinkId(int vlinkId)
        {
            this.vlinkId = vlinkId;
        }

        public int getDeviceIndex()
        {
            return deviceIndex;
        }

        public void setDeviceIndex(int deviceIndex)
        {
            this.deviceIndex = deviceIndex;
        }

        public int getParentId()
        {
            return parentId;
        }

        public void setParentId(int parentId)
        {
            this.parentId = parentId;
        }

        public short getStatus()
        {
            return status;
        }

        public void setStatus(short status)
        {
            this.status = status;
        }

        public boolean isDirty()
        {
            // True only after setDirtyBit; nothing in this class clears it.
            return dirty;
        }

        public void setDirtyBit()
        {
            dirty = true;
        }

        public void setMacLayerWasModified()
        {
            macLayerWasModified = true;
        }

        public void setChannelSetModified()
        {
            channelSetModified = true;
        }

        public void addChannel(DeviceChannel channel)
        {
            // Keeps the caller's object, not a copy, unlike the copy constructor.
            channels.put(channel.getName(), channel);
        }

        public DeviceChannel[] getLegacyChannels()
        {
            List<DeviceChannel> list = channelsOfType(DeviceChannel.TYPE_LEGACY);
            return list.toArray(new DeviceChannel[list.size()]);
        }

        public DeviceChannel getLegacyChannel(String channelName)
        {
            DeviceChannel channel = channels.get(channelName);
            // Null both when the name is absent and when it names a wideband channel.
            return (channel != null && channel.getType() == DeviceChannel.TYPE_LEGACY) ? channel : null;
        }

        /**
         * The names of the legacy channels, in a new set the caller may change.
         */
        public Set<String> getLegacyChannelIndexes()
        {
            return namesOf(channelsOfType(DeviceChannel.TYPE_LEGACY));
        }

        /**
         * The names of the wideband channels, in a new set the caller may change.
         */
        public Set<String> getWBChannelIndexes()
        {
            return namesOf(channelsOfType(DeviceChannel.TYPE_WIDEBAND));
        }

        /**
         * The wideband channels by name, or null when the vlink has none.
         */
        public HashMap<String, DeviceChannel> getWideBandChannel()
        {
            // Built from a fresh scan; the HashMap result does not keep channel order, unlike the
            // name sets.
            List<DeviceChannel> list = channelsOfType(DeviceChannel.TYPE_WIDEBAND);
            if (list.isEmpty())
                return null;
            HashMap<String, DeviceChannel> map = new HashMap<String, DeviceChannel>();
            for (DeviceChannel channel : list)
                map.put(channel.getName(), channel);
            return map;
        }

        private List<DeviceChannel> channelsOfType(short type)
        {
            // Scans every channel on each call and returns a new list in insertion order, so
            // callers may change it freely.
            List<DeviceChannel> list = new ArrayList<DeviceChannel>();
            for (DeviceChannel channel : channels.values())
            {
                if (channel.getType() == type)
                    list.add(channel);
            }
            return list;
        }

        private static Set<String> namesOf(List<DeviceChannel> list)
        {
            // The LinkedHashSet keeps the channels' order; names are already unique, being map
            // keys.
            Set<String> names = new LinkedHashSet<String>();
            for (DeviceChannel channel : list)
                names.add(channel.getName());
            return names;
        }

        /**
         * One line for listings: name, id, direction, speed and channel count.
         */
        public String getFormatedInfo()
        {
            return name + " id=" + vlinkId + " " + (isUpstreamDirection() ? "up" : "down") + " speed=" + ifSpeed
                + " channels=" + channels.size();
        }

        public String toString()
        {
            // Channels print through DeviceChannel.toString, which shows the previous set only
            // when that channel's own mark is set.
            return "VLink " + name + ": id=" + vlinkId + ", direction=" + (isUpstreamDirection() ? "up" : "down")
                + ", speed=" + ifSpeed + ", ifIndex=" + ifIndex + ", mac layer=" + parentId + ", status=" + status
                + (macLayerWasModified ? ", mac layer modified" : "")
                + (channelSetModified ? ", channel set modified" : "") + ", channels=" + channels.values();
        }
    }

    /**
     * One alias (giaddr value) of a device.
     */
    public static class Giadder
    {
        private String value;

        public Giadder(String value)
        {
            // Kept as given; setDevice passes only non-empty tokens, while the change methods pass
            // any value.
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }

        public String toString()
        {
            return value;
        }
    }

    /**
     * A mac layer that vlinks of the change set belong to, with the index of the mac layer a moved
     * vlink came from (-1 when none moved).
     */
    public static class MacLayerObject
    {
        private int ifIndex;
        /**
         * Stays -1 until setPrevIfIndex is called with another value.
         */
        private int prevIfIndex = -1;

        public MacLayerObject(int ifIndex)
        {
            this.ifIndex = ifIndex;
        }

        public void setPrevIfIndex(int prevIfIndex)
        {
            this.prevIfIndex = prevIfIndex;
        }

        public String toString()
        {
            // Describes a move, so it only reads well once prevIfIndex was set.
            return "Mac layer " + ifIndex + " took vlinks from mac layer " + prevIfIndex;
        }
    }
}
