/*
 * Reads and updates one device's repository entries (its giaddr aliases, vlinks and their wideband
 * and legacy channels) through a DataRepository taken from DBFactory. The main path is
 * UpdateDeviceInRepositoryAndReturnUpdated. It loads the stored vlinks, diffs the stored aliases
 * against the observed ones, then walks every mac layer's upstream and downstream interfaces in
 * compareAndMarkUpdatesVLinksData. That step names vlinks, builds or updates their channels and
 * sets status codes 1 added, 2 deleted, 3 modified. Each vlink it reaches gets a dirty bit, which
 * findRemovedVlinks reads afterwards to queue unreached vlinks for deletion. The whole change set
 * then goes to the repository in one call. The nested SceRepositoryData runs SCE-wide queries on
 * the same factory repository.
 */
package com.lanravo.vlink.device;

import com.pcube.management.smm.database.DBFactory;
import com.pcube.management.smm.database.DataRepository;
import com.lanravo.vlink.DeviceChannel;
import com.lanravo.vlink.VLinkConfiguration;
import com.lanravo.vlink.VLinkData;
import com.lanravo.vlink.VLinkMngrMBean;
import com.lanravo.vlink.sce.SceContainer;
import com.lanravo.vlink.sce.SceObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Repository access for a single device: its giaddr values, vlinks and
 * channels.
 */
@SuppressWarnings("unchecked")
public class DeviceRepositoryData {
	/**
	 * Divisor that turns the percentage bandwidth factors into speeds. For example, an interface
	 * speed of 1000 with factor 85 gives 1000 * 85 / 100 = 850. Integer division truncates, so 999
	 * * 85 / 100 gives 849.
	 */
	private static final int INT_VAL_100 = 100;

	/**
	 * Length of the array returned by getFormatedInfo. The three POS constants below are the slots
	 * of that array.
	 */
	public static final int REPOSITORY_DATA_SIZE = 3;
	/**
	 * Slot for the device's stored giaddr string, or "" when the device is not in the repository.
	 */
	public static final int REPOSITORY_DATA_GIADDR_POS = 0;
	/**
	 * Slot for the list of formatted vlink info sorted by vlink name. It is filled only when
	 * getFormatedInfo is called with detail set.
	 */
	public static final int REPOSITORY_DATA_VLINK_DATA_POS = 1;
	/**
	 * Slot for an Integer pair holding the upstream and downstream vlink counts, in that order.
	 */
	public static final int REPOSITORY_DATA_VLINK_COUNT_POS = 2;

	/**
	 * DeviceRepositoryData constructor
	 * 
	 * @param category
	 *            a logger
	 * @param name
	 *            the device name
	 */
	protected DeviceRepositoryData(Logger category, String name) {
		super();
		this.logcat = category;
		this.deviceName = name;
		// Every instance method below works on this repository handle and the stored deviceName.
		// No other state is kept between calls.
		this.db = DBFactory.getDataRepository();
	}

	/**
	 * Returns the repository's device map. getDeviceDataList reads its values as
	 * VLinkData.DeviceIndices.
	 */
	public static HashMap getAllDevices() {
		return (DBFactory.getDataRepository().getAllDevices());
	}

	/**
	 * Builds one DeviceData per stored device and copies its SCE name and IP onto it. An empty map
	 * yields an empty array. A map value of any other type would fail the cast with
	 * ClassCastException.
	 */
	public static DeviceData[] getDeviceDataList() {
		HashMap deviceMap = getAllDevices();
		ArrayList devices = new ArrayList();
		Iterator iter = deviceMap.values().iterator();
		DeviceData tmpDeviceData = null;
		VLinkData.DeviceIndices tmpIndices = null;
		while (iter.hasNext()) {
			tmpIndices = (VLinkData.DeviceIndices) iter.next();
			tmpDeviceData = new DeviceData(tmpIndices.getName(), tmpIndices
					.getSysName(), tmpIndices.getType(), false);
			tmpDeviceData.setSce(tmpIndices.getSceName(), null);
			tmpDeviceData.setDeviceIp(tmpIndices.getDeviceIP());
			devices.add(tmpDeviceData);
		}
		return ((DeviceData[]) devices.toArray(new DeviceData[devices.size()]));
	}

	/**
	 * Moves a giaddr value from another device in the repository.
	 * 
	 * @param giaddr
	 *            the giaddr value to move
	 * @param name
	 *            the device name
	 * @param device
	 *            the device data, may be null
	 * @param otherDeviceName
	 *            the device the giaddr value is taken from
	 */
	public boolean takeGiaddrValueFromDevice(String giaddr, String name,
			DeviceData device, String otherDeviceName,
			VLinkData changedVlinks) {
		// When device is null, indices is passed on as null. Only a non-null device gives the
		// repository a new DeviceIndices, built from the device's config together with the giaddr
		// being moved rather than its current one.
		VLinkData.DeviceIndices indices = null;
		if (device != null) {
			DeviceConfig config = device.getDeviceConfig();
			indices = new VLinkData.DeviceIndices(device.getSceName(), device
					.getName(), device.getSysName(), giaddr, config
					.getUpstreamFactor(), config.getDownstreamFactor(), device
					.getDeviceType(), device.getDeviceIp(), config.isLogAll());
		}
		// The boolean result comes straight from the repository. This method adds nothing to
		// changedVlinks itself.
		return (db.moveGiaddrValueFromDevice(giaddr, otherDeviceName,
				name, indices, changedVlinks));

	}

	/**
	 * Inserts a static device into the repository in place of a dynamic
	 * device.
	 * 
	 * @param giaddrValue
	 *            the giaddr value of the static device
	 * @param dynamicDeviceName
	 *            the dynamic device to remove
	 */
	public boolean createStaticInsteadOfDynamicDevice(
			DeviceData staticDevice, String giaddrValue,
			String dynamicDeviceName, VLinkData changedVlinks) {
		DeviceConfig config = staticDevice.getDeviceConfig();
		// The indices carry giaddrValue as the static device's giaddr, together with the bandwidth
		// factors and log flag taken from its config.
		VLinkData.DeviceIndices deviceIndices = new VLinkData.DeviceIndices(
				staticDevice.getSceName(), staticDevice.getName(),
				staticDevice.getSysName(), giaddrValue, config
						.getUpstreamFactor(), config.getDownstreamFactor(),
				staticDevice.getDeviceType(), staticDevice.getDeviceIp(),
				config.isLogAll());

		// On success, returns true without logging. On failure, logs both the static and the
		// dynamic device name before returning false.
		if (db.createStaticInsteadOfDynamicDevice(deviceIndices,
				dynamicDeviceName, changedVlinks)) {
			return true;
		}
		logcat.error("createStaticInsteadOfDynamicDevice"
				+ ": Failed to insert device to repository: "
				+ staticDevice.getName() + ", and to remove dynamic device "
				+ dynamicDeviceName);
		return false;
	}

	/**
	 * Returns the collected change set, or null when the repository update fails.
	 * newRepositoryData_out is filled with the re-read vlinks only on success. The steps must run
	 * in this order: alias diff, per-mac-layer comparison, removed-vlink detection, then the
	 * single repository update, because removal relies on dirty bits set during comparison.
	 */
	public VLinkData UpdateDeviceInRepositoryAndReturnUpdated(
			DeviceData deviceData, String sceName,
			DeviceQueryObserver deviceObserver, String obsGiaddrValue,
			VLinkData newRepositoryData_out, short deviceType)
			throws ReducedNumberOfVlinksInSceException {
		SceObject sceObject = SceContainer.getInstance().getSceObject(sceName);
		// The SCE's valid vlink index range is passed to updateDeviceAndVlinks, which uses it when
		// saving the vlinks.
		int maxNumOflinks = sceObject.getMaxValidVlinkIndexInSce();
		int minNumOflinks = sceObject.getMinValidVlinkIndexInSce();

		DeviceConfig deviceConfig = deviceData.getDeviceConfig();
		// Prefers the IP the observer actually used and falls back to the stored device IP. The
		// chosen IP is written back to deviceData only after a successful update.
		String deviceUsedIp = deviceObserver.getDeviceUsedIp();
		if (deviceUsedIp == null) {
			deviceUsedIp = deviceData.getDeviceIp();
		}

		// The indices use this instance's deviceName, the observer's host name and the observed
		// giaddr string, not values stored on deviceData.
		VLinkData.DeviceIndices deviceIndices = new VLinkData.DeviceIndices(
				sceName, deviceName, deviceObserver.getDeviceHostName(),
				obsGiaddrValue, deviceConfig.getUpstreamFactor(), deviceConfig
						.getDownstreamFactor(), deviceType, deviceUsedIp,
				deviceConfig.isLogAll());

		// vlinksInDB holds the stored vlinks. The comparison below marks the ones it matches as
		// dirty, and findRemovedVlinks later reads those marks from this same object.
		VLinkData vlinksInDB = new VLinkData();
		db.getAllVlinksRelateToDevice(deviceName, vlinksInDB);
		VLinkData.Giadder[] deviceAliases = vlinksInDB.getAllGiaddr();
		// Accumulates giaddr add and remove changes and every vlink marked added, modified or
		// deleted during this update.
		VLinkData vlinkChangedData = new VLinkData();

		/* Compare device alias - if something was changed on device */
		compareAndMarkDeviceGiaddr(deviceAliases, obsGiaddrValue,
				vlinkChangedData);

		/* Compare vlink's in repository and vlink that were received */
		Object[] macLayerArray = deviceObserver.getMacLayerCollection().values()
				.toArray();
		// There is one array element per mac layer in the observer's collection. Each one is
		// compared in both directions.
		int numberOfCard = macLayerArray.length;
		DeviceMacLayerData macLayerData = null;

		// Vlink names are this prefix plus an interface description. For example, device "cm1"
		// gives prefix "cm1_".
		String deviceNamePrefix = deviceName + VLINK_NAME_SEPARATOR;
		short upstreamFactor = deviceConfig.getUpstreamFactor();
		short downstreamFactor = deviceConfig.getDownstreamFactor();

		// Direction codes are 0 for up and 1 for down. getFormatedInfo and
		// translateDirectionStrToShort use the same codes.
		short lclDirectionUp = 0;
		short lclDirectionDown = 1;

		for (int i = 0; i < numberOfCard; i++) {
			// Upstream is compared before downstream for each mac layer. The downstream call may
			// add a placeholder interface to a mac layer that has none.
			macLayerData = (DeviceMacLayerData) macLayerArray[i];
			// Upstream interfaces of the mac layer
			compareAndMarkUpdatesVLinksData(upstreamFactor, macLayerData
					.getUpstreamIterator(), vlinksInDB, sceObject,
					lclDirectionUp, deviceNamePrefix, macLayerData,
					deviceObserver, vlinkChangedData, deviceData.isLogAll());

			// Downstream interfaces of the mac layer
			compareAndMarkUpdatesVLinksData(downstreamFactor, macLayerData
					.getDownstreamIterator(), vlinksInDB, sceObject,
					lclDirectionDown, deviceNamePrefix, macLayerData,
					deviceObserver, vlinkChangedData, deviceData.isLogAll());
		}

		// Search for 'not updated' which were removed.
		findRemovedVlinks(vlinksInDB, vlinkChangedData);
		// Update device in pDB
		if (db.updateDeviceAndVlinks(deviceIndices, vlinkChangedData,
				minNumOflinks, maxNumOflinks) == -1) {
			// Only a -1 result is treated as failure. Any other value counts as success.
			logcat
					.error("DeviceRepositoryData: Failed to insert device to repository: "
							+ sceName);
			// The change set is emptied and null is returned, so callers must expect null here.
			// newRepositoryData_out is left as the caller passed it.
			vlinkChangedData.clear();
			vlinkChangedData = null;
		} else {
			// The re-read picks up the indices the repository assigned to newly inserted vlinks,
			// which the in-memory change set does not carry.
			deviceData.setDeviceIp(deviceUsedIp);
			// Get all saved vlinks from db - to get automatically updated index
			db
					.getAllVlinksRelateToDevice(deviceName,
							newRepositoryData_out);
		}
		return vlinkChangedData;
	}

	/**
	 * Returns desc unchanged when the last occurrence of '/' comes after the last
	 * "upstream" (compared in lower case). Otherwise it cuts desc at the last occurrence of
	 * '-' and appends "-upstream". That character must then be present, or substring
	 * throws.
	 */
	private String getUpIfDescription(String desc) {
		// Worked example: "Cable1/0-upstream" has its '/' at 6 and "upstream" at 9, so it is cut
		// at the last '-' and rebuilt as "Cable1/0-upstream". "Cable1/0-upstream/2" has its last
		// '/' after "upstream", so it is returned unchanged.
		if (desc.lastIndexOf('/') > desc.toLowerCase().lastIndexOf("upstream"))
			return desc;
		return desc.substring(0, desc.lastIndexOf('-')) + "-upstream";
	}

	/**
	 * Direct pass-through. The device name is given by the caller, not taken from this instance.
	 */
	public boolean setDeviceHostName(String _deviceName, String hostName) {
		return db.setDeviceHostName(_deviceName, hostName);
	}

	/**
	 * Direct pass-through that replaces each of the old giaddr values on subscribers with the new
	 * one.
	 */
	public void updateSubsGiaddrValue(long[] oldGiaddValue, long newGiaddValue) {
		db.updateSubsGiaddrValue(oldGiaddValue, newGiaddValue);
	}

	/**
	 * Fills the slots named by the REPOSITORY_DATA constants. The vlink slot stays null when
	 * detail is false. Vlinks are ordered by name through a TreeMap, so if two vlinks share a
	 * name, only the later one's info is kept.
	 */
	public Object[] getFormatedInfo(boolean detail) {
		Object[] retObject = new Object[REPOSITORY_DATA_SIZE];

		VLinkData.DeviceIndices deviceIndices = db.getDevice(deviceName);
		if (deviceIndices != null) {
			retObject[REPOSITORY_DATA_GIADDR_POS] = deviceIndices.getGiaddr();
		} else {
			retObject[REPOSITORY_DATA_GIADDR_POS] = "";
		}

		if (detail) {
			VLinkData vlinkData = new VLinkData();
			db.getAllVlinksRelateToDevice(deviceName, vlinkData);
			VLinkData.DeviceVLinks[] deviceVlinks = vlinkData.getAllVlinks();

			TreeMap sortedVlinks = new TreeMap();
			for (int i = 0; i < deviceVlinks.length; i++) {
				sortedVlinks.put(deviceVlinks[i].getName(), deviceVlinks[i]
						.getFormatedInfo());
			}
			retObject[REPOSITORY_DATA_VLINK_DATA_POS] = new ArrayList(
					sortedVlinks.values());
		}

		// Counts are read separately for direction 0 (up) and 1 (down). They are returned as a
		// two-element Integer array in that order.
		int upCount = db.getNumOfVlinksRelateToDevice(deviceName,
				(short) 0);
		int downCount = db.getNumOfVlinksRelateToDevice(deviceName,
				(short) 1);
		retObject[REPOSITORY_DATA_VLINK_COUNT_POS] = new Integer[] {
				new Integer(upCount), new Integer(downCount) };
		return retObject;
	}

	/**
	 * Splits the stored giaddr string on ';'. StringTokenizer skips empty tokens, so "a;;b" gives
	 * two aliases. An unknown device gives an empty array.
	 */
	public String[] GetDeviceAliases() {
		VLinkData.DeviceIndices deviceIndices = db.getDevice(deviceName);
		if (deviceIndices != null) {
			String alias = deviceIndices.getGiaddr();
			StringTokenizer strToken = new StringTokenizer(alias, ";");
			ArrayList list = new ArrayList();
			while (strToken.hasMoreTokens()) {
				list.add(strToken.nextToken());
			}
			return ((String[]) list.toArray(new String[list.size()]));
		}
		return new String[0];
	}

	public Integer[][] getDeviceVlinks(String direction) {
		// The repository list is expected to hold Integer[] entries. Because the target array is
		// sized to the list, toArray copies the entries into it and replaces the pre-built inner
		// arrays. An entry of another type would throw ArrayStoreException.
		ArrayList vlinkArrayList = db.getDeviceVlinkList(deviceName,
				translateDirectionStrToShort(direction));
		return (Integer[][]) vlinkArrayList
				.toArray(new Integer[vlinkArrayList.size()][2]);
	}

	/**
	 * Only the exact string "upVlinkId" maps to 0 (up). Every other non-null string, including
	 * misspellings, maps to 1 (down). A null direction throws NullPointerException from equals.
	 */
	private static short translateDirectionStrToShort(String direction) {
		return (direction.equals("upVlinkId")
				? (short) 0
				: (short) 1);
	}

	/**
	 * Marks every stored vlink with status 1 (added) so the caller can resend the device's full
	 * state. A device missing from the repository is logged at debug level only, and whatever
	 * vlinks getAllVlinks yields are still returned.
	 */
	public VLinkData getAllRepositoryInfoToSynch(SceObject sceObj) {
		VLinkData vlinkData = new VLinkData();
		if (!db.getAllVlinksRelateToDevice(deviceName, vlinkData)) {
			logcat
					.debug("getAllRepositoryInfoToSynch: device was not found in DB "
							+ deviceName);
		}
		VLinkData.DeviceVLinks[] vlinks = vlinkData.getAllVlinks();
		short addedVlink = 1;
		for (int i = 0; i < vlinks.length; i++) {
			vlinks[i].setStatus(addedVlink);
		}
		return vlinkData;
	}

	public List removeVlinksFromSubs(
			VLinkData.DeviceVLinks[] removedVlinks, long giaddrValue) {
		// Direct pass-through for the given vlinks and giaddr value. The returned list comes from
		// the repository.
		return db.removeVlinksFromSubs(removedVlinks, giaddrValue);
	}

	public List removeVlinksFromSubsAssignedToGiaddr(long giaddrValue) {
		// Same as above, but covers every vlink assigned to the giaddr value instead of a given
		// set.
		return db.removeVlinksFromSubsAssignedToGiaddr(giaddrValue);
	}

	public VLinkData clearRepository(boolean isLogAll) {
		// Removes this instance's device. The VLinkData that is returned comes straight from the
		// repository.
		return (db.removeDevice(deviceName, isLogAll));
	}

	/**
	 * Clears the giaddr properties of the given device ip from the repository
	 */
	public void clearGiaddrPropertiesFromDB(String deviceIp) {
		// Works by device IP, not by this instance's device name.
		db.clearGiaddrPropertiesFromDB(deviceIp);
	}

	@Override
	public String toString() {
		// Reads the repository twice, once for the device indices and once for the vlinks. The
		// indices line is added only when the device is found.
		StringBuffer strBuff = new StringBuffer();
		VLinkData.DeviceIndices deviceIndices = db.getDevice(deviceName);
		if (deviceIndices != null) {
			strBuff.append("DeviceIndicesData: " + deviceIndices.toString()
					+ VLinkMngrMBean.LINE_SEPARATOR);
		}
		VLinkData vlinks = new VLinkData();
		db.getAllVlinksRelateToDevice(deviceName, vlinks);
		strBuff.append(vlinks.toString());
		return (strBuff.toString());
	}

	/**
	 * Stored vlinks the comparison did not reach (isDirty() false) are queued with status 2
	 * (deleted).
	 */
	private void findRemovedVlinks(VLinkData vlinksInDB,
			VLinkData vlinkChangedData) {
		VLinkData.DeviceVLinks[] vlinkList = vlinksInDB.getAllVlinks();
		short deleteVlink = 2;
		// Must run after every mac layer has been compared, because the dirty bits set in
		// compareAndMarkUpdatesVLinksData are what keep a stored vlink from being deleted here.
		for (int i = 0; i < vlinkList.length; i++) {
			if (!vlinkList[i].isDirty()) {
				vlinkChangedData.insertVlink(vlinkList[i], deleteVlink);
			}
		}
	}

	/**
	 * Handles one direction of one mac layer. It builds vlink names from the interfaces and their
	 * wideband groups, matches them by name against the stored vlinks, and inserts new ones as
	 * added (1) and changed ones as modified (3). Every vlink it reaches gets its dirty bit set.
	 * New channel values are scaled with bwFactor, while stored values are scaled with the
	 * repository's up and down factors.
	 */
	private void compareAndMarkUpdatesVLinksData(short bwFactor,
			Iterator obsInterfaceIter, VLinkData vlinkInRepository,
			SceObject sceObject, short direction, String deviceNamePrefix,
			DeviceMacLayerData macLayerData,
			DeviceQueryObserver deviceObserver, VLinkData out_vlinkChangedData,
			boolean isLogAll) {
		// The mac layer's ifIndex becomes the parent id of every vlink built here. A stored vlink
		// with a different parent is reported as a mac layer move further down.
		int parentID = macLayerData.getIfIndex();
		boolean debugEnabled = logcat.isDebugEnabled();
		DeviceIfData ifData = null;
		VLinkData.DeviceVLinks vlinkObjInDb = null;
		DeviceChannel legacyChannel = null;
		DeviceChannel wbChannel = null;
		long currentPirSpeed = 0;
		long newVlinkIfSpeed = 0;
		long newVlinkPir = 0;
		// The stored up and down factors are used to recompute the PIR currently saved for a
		// vlink, so that it can be compared with the new one.
		short upFactor = vlinkInRepository.getUpBwFactor();
		short downFactor = vlinkInRepository.getDownBwFactor();
		List<String> vlinkNameList = new ArrayList<String>();
		HashMap<String, DeviceChannel> wbChannels = new HashMap<String, DeviceChannel>();

		DeviceWideBandData[][] tmpDeviceWideBandsDatalist = null;
		DeviceWideBandData[] tmpDeviceWBDatalist = null;
		DeviceWideBandData tmpDeviceWideBandData = null;
		Map<String, DeviceWideBandData[]> vlinkWB = null;
		boolean isWBInterface = false;
		boolean isNoDownStreaminMac = false;
		DeviceChannelData[] tmpDevicePrimaryChannels = null;

		DeviceChannelData tmpDeviceChannelData = null;
		String ifDescription = null;
		short lclDirectionDown = 1;
		short lclChannelTypeWb = 1;
		short lclChannelTypeLegacy = 0;
		short lcllinkStatusDeleted = 2;
		short lcllinkStatusAdded = 1;
		short lcllinkStatusModified = 3;
		// If type used for a mac domain that has no downstream interface
		String lclDirectionDownIfType = "128";
		// Becomes true once any vlink name has been processed. From then on, later interfaces skip
		// the wideband lookup, so it normally runs only for the first interface.
		boolean isCheckedforWB = false;
		String vlinkName = null;
		// addedChannels holds the legacy channel descriptions already added for the current vlink
		// name and is cleared per name. addedIfIdx holds "ifIndex_channelSet" keys for the whole
		// call, and getPrimaryChannels fills it.
		List<String> addedChannels = new ArrayList<String>();
		List<String> addedIfIdx = new ArrayList<String>();

		if (direction == lclDirectionDown) {
			// A downstream mac layer without interfaces gets a placeholder with ifIndex 0 and
			// speed 0, named after the mac layer plus "-downstream". The iterator is fetched again
			// because the old one is already exhausted.
			if (!obsInterfaceIter.hasNext()) {
				ifData = new DeviceIfData(0, 0L, lclDirectionDownIfType,
						macLayerData.getDescription() + "-downstream");
				macLayerData.addDownStreamInterface(ifData);
				obsInterfaceIter = macLayerData.getDownstreamIterator();
				// Keeps the placeholder's own name out of the vlink name list, so only
				// wideband-derived names can come from it.
				isNoDownStreaminMac = true;
				logcat.error("ERROR: Mac Domain "
						+ macLayerData.getDescription()
						+ " found with no downstream.");
			}
		}

		while (obsInterfaceIter.hasNext()) {
			ifData = (DeviceIfData) obsInterfaceIter.next();
			vlinkNameList.clear();

			// The key joins the mac layer ifIndex and the channel set. For example, mac ifIndex 5
			// with channel set "3" gives "5_3". A matching key means an earlier wideband vlink
			// already took this interface as a legacy channel.
			if (addedIfIdx.contains(macLayerData.getIfIndex() + "_"
					+ ifData.getChannelSetIndex())) {
				logcat.warn("If "
						+ ifData.getIfDescription()
						+ " channel set "
						+ ifData.getChannelSetIndex()
						+ " ia already part of WB legacy channel");
				continue;
			}
			tmpDeviceWideBandsDatalist = null;
			// Maps wideband vlink names to their groups for this interface only. A plain interface
			// name never has an entry, which is how the loop below tells the two kinds apart.
			vlinkWB = new HashMap<String, DeviceWideBandData[]>();
			if (direction == lclDirectionDown) {
				if (!isCheckedforWB) {
					// Each non-null wideband group found for the mac layer becomes its own vlink
					// name through getVlinkName.
					tmpDeviceWideBandsDatalist = macLayerData.getWBChannels(
							macLayerData.getIfIndex(), macLayerData
									.getDescription(),
							deviceObserver.channelIndexToChannelData);
					if (tmpDeviceWideBandsDatalist != null
							&& tmpDeviceWideBandsDatalist.length > 0) {
						isWBInterface = true;
						getVlinkName(deviceNamePrefix, ifData
								.getIfDescription(),
								tmpDeviceWideBandsDatalist, vlinkNameList,
								vlinkWB);
						logcat.info("Getting VLink name :"
								+ vlinkNameList.toString());
					}
				}
				if (!isNoDownStreaminMac) {
					// The plain name is appended after the wideband names. Processing the wideband
					// vlinks first fills addedIfIdx, so the check in the loop below can skip the
					// plain vlink of an interface a wideband vlink has absorbed.
					vlinkNameList.add(deviceNamePrefix
							+ ifData.getIfDescription());
				}
			} else {
				if (!isCheckedforWB) {
					tmpDeviceWideBandsDatalist = macLayerData.getUpWBChannels(
							macLayerData.getIfIndex(), macLayerData
									.getDescription(),
							deviceObserver.channelIndexToChannelData);
					if (tmpDeviceWideBandsDatalist != null
							&& tmpDeviceWideBandsDatalist.length > 0) {
						isWBInterface = true;
						// Upstream wideband names are built from the description normalised by
						// getUpIfDescription, while the plain upstream name below keeps the raw
						// description.
						getVlinkName(deviceNamePrefix, getUpIfDescription(ifData
								.getIfDescription()),
								tmpDeviceWideBandsDatalist, vlinkNameList,
								vlinkWB);
						logcat.info("Getting VLink name :"
								+ vlinkNameList.toString());
					}
				}
				vlinkNameList.add(deviceNamePrefix + ifData.getIfDescription());
			}

			for (int vlinkNo = 0; vlinkNo < vlinkNameList.size(); vlinkNo++) {

				// Repeats the key check, because getPrimaryChannels may have added this
				// interface's key while handling its wideband names. Only the plain name is
				// skipped here; wideband names still go through.
				if (addedIfIdx.contains(macLayerData.getIfIndex() + "_"
						+ ifData.getChannelSetIndex())
						&& vlinkNameList.get(vlinkNo).equals(
								deviceNamePrefix + ifData.getIfDescription())) {
					logcat.warn("If "
							+ ifData.getIfDescription()
							+ " channel set "
							+ ifData.getChannelSetIndex()
							+ " ia already part of WB legacy channel");
					continue;
				} else {
					boolean isVlinkModified = false;
					long newVlinkPirValue = 0;
					vlinkName = vlinkNameList.get(vlinkNo);
					addedChannels.clear();
					// Null for a plain interface name, which selects the legacy-only branches
					// below.
					tmpDeviceWBDatalist = vlinkWB.get(vlinkName);
					vlinkObjInDb = vlinkInRepository.getVlinkByName(vlinkName);
					ifDescription = vlinkName;
					int deviceIdx = vlinkInRepository.getDeviceIndex();

					// The vlink is not stored yet, so a new one is built with the interface speed,
					// ifIndex, parent and device index.
					if (vlinkObjInDb == null) {
						vlinkObjInDb = new VLinkData.DeviceVLinks(vlinkName, direction,
								ifData.getIfSpeed(), // vlink speed from IfSpeed()
								ifData.getIfIndex(), parentID, vlinkInRepository
										.getDeviceIndex(), -1);

						// Adding legacy channels with empty WB data
						if (tmpDeviceWBDatalist == null) {
							tmpDeviceChannelData = null;
							String legacyDescription = ifDescription;
							// A plain vlink gets a single legacy channel named after the vlink.
							// Its PIR is the interface speed and its CIR is 0.
							legacyChannel = new DeviceChannel(deviceIdx,
									legacyDescription, lclChannelTypeLegacy,
									ifData.getChannelSetIndex(), ifData
											.getIfSpeed(), 0L);
							legacyChannel.setStatus(lcllinkStatusAdded);
							vlinkObjInDb.addChannel(legacyChannel);
							wbChannel = null;
						} else {
							// Adding WB channels data
							for (int i = 0; i < tmpDeviceWBDatalist.length; i++) {
								// Null entries in a wideband group are skipped.
								if (tmpDeviceWBDatalist[i] != null) {
									// Channel name example: vlink "cm1_Cable1/0-downstream:12"
									// with a description that does not contain "wideband" becomes
									// "cm1_Cable1/0-downstream" after changeWBVlinkname. With
									// wbIndex 1, the channel name is "cm1_Cable1/0-downstream-W1".
									ifDescription = changeWBVlinkname(
											vlinkName,
											deviceNamePrefix
													+ tmpDeviceWBDatalist[i]
															.getDescription());
									ifDescription = ifDescription
											+ "-W"
											+ tmpDeviceWBDatalist[i]
													.getWbIndex();
									tmpDeviceChannelData = new DeviceChannelData(
											-1, tmpDeviceWBDatalist[i].getPir(),
											tmpDeviceWBDatalist[i].getCir(),
											tmpDeviceWBDatalist[i]
													.getDescription(),
											tmpDeviceWBDatalist[i]
													.getWideBandDescNum(),
											tmpDeviceWBDatalist[i]
													.getChannelSetIndex());
									wbChannel = new DeviceChannel(deviceIdx,
											ifDescription, lclChannelTypeWb,
											tmpDeviceChannelData
													.getChannelSetIndex(),
											tmpDeviceChannelData.getPir(),
											tmpDeviceChannelData.getCir());
									wbChannel.setStatus(lcllinkStatusAdded);
									vlinkObjInDb.addChannel(wbChannel);
									// The primary channels of this wideband entry become legacy
									// channels of the vlink. getPrimaryChannels drops any already
									// recorded in addedChannels or addedIfIdx, so a shared primary
									// channel is added once.
									tmpDevicePrimaryChannels = getPrimaryChannels(
											deviceObserver, macLayerData,
											ifData, tmpDeviceWBDatalist[i],
											isLogAll, addedChannels,
											addedIfIdx, direction);
									for (int channelInd = 0; channelInd < tmpDevicePrimaryChannels.length; ++channelInd) {
										String legacyDescription = deviceNamePrefix
												+ tmpDevicePrimaryChannels[channelInd]
														.getIfDescription();
										currentPirSpeed = tmpDevicePrimaryChannels[channelInd]
												.getPir();
										legacyChannel = new DeviceChannel(
												deviceIdx,
												legacyDescription,
												lclChannelTypeLegacy,
												tmpDevicePrimaryChannels[channelInd]
														.getChannelSetIndex(),
												currentPirSpeed,
												tmpDevicePrimaryChannels[channelInd]
														.getCir());
										legacyChannel
												.setStatus(lcllinkStatusAdded);
										vlinkObjInDb.addChannel(legacyChannel);
									}
								}
							}
							ChannelData[] tmp = null;
							// Which overload is used depends on whether a wideband group was found
							// for this mac layer direction earlier in the call.
							if (!isWBInterface) {
								tmp = macLayerData.getPrimaryChannels(
										deviceObserver.getChannelList(), false);
							} else {
								tmp = macLayerData.getPrimaryChannels(
										tmpDeviceWBDatalist, deviceObserver
												.getChannelList(), false,
										direction);
							}
							// The new vlink's speed becomes the sum of its primary channel
							// bandwidths, plus the secondary PIR for downstream. With no primary
							// channels it keeps the interface speed.
							if (tmp.length > 0) {
								for (int index = 0; index < tmp.length; ++index) {
									newVlinkPirValue += tmp[index].getBw();
								}
								if (direction == lclDirectionDown) {
									newVlinkPirValue += macLayerData
											.getSecondaryPir(tmpDeviceWBDatalist);
								}
								vlinkObjInDb.setSpeed(newVlinkPirValue);
							}
						}
						// Insert the vlink to update - insert with an ID
						out_vlinkChangedData.insertVlink(vlinkObjInDb,
								lcllinkStatusAdded);
					} else {
						// The stored PIR is derived, not read. For example, a stored speed of 2000
						// with an up factor of 50 gives 2000 * 50 / 100 = 1000.
						long vlinkIfSpeedValueInDb = vlinkObjInDb.getIfSpeed();
						long vlinkPirValueInDb = vlinkIfSpeedValueInDb
								* (vlinkObjInDb.isUpstreamDirection()
										? upFactor
										: downFactor)
								/ INT_VAL_100;
						if (tmpDeviceWBDatalist == null) {
							newVlinkIfSpeed = ifData.getIfSpeed();
							newVlinkPir = newVlinkIfSpeed
									* (vlinkObjInDb.isUpstreamDirection()
											? upFactor
											: downFactor) / INT_VAL_100;
							// The vlink's first legacy channel is treated as its own channel for
							// speed and channel set updates.
							legacyChannel = vlinkObjInDb.getLegacyChannels()[0];
							// A change writes the raw interface speed to both the vlink speed and
							// the legacy channel's PIR. The scaled value is used only for the
							// comparison and the debug message.
							if (newVlinkIfSpeed != vlinkIfSpeedValueInDb
									|| newVlinkPir != vlinkPirValueInDb) {
								printVlinkDataChangedMessage(debugEnabled,
										vlinkObjInDb.getName(),
										vlinkIfSpeedValueInDb, newVlinkIfSpeed,
										vlinkPirValueInDb, newVlinkPir);
								isVlinkModified = true;
								vlinkObjInDb.setSpeed(newVlinkIfSpeed);
								legacyChannel.setPir(newVlinkIfSpeed);
							}
							// The previous channel set is stored before it is overwritten, and
							// both the channel and the vlink are flagged, so the repository can
							// tell what changed.
							if (!ifData.getChannelSetIndex().equals(
									legacyChannel.getChannelSetIndex())) {
								legacyChannel.setPrevChannelSet(legacyChannel
										.getChannelSetIndex());
								legacyChannel.setChannelSetIndex(ifData
										.getChannelSetIndex());
								legacyChannel.setChannelsetModified();
								vlinkObjInDb.setChannelSetModified();
								isVlinkModified = true;
							}
							// Any wideband channels stored for a vlink that now has no wideband
							// group are marked deleted (2).
							wbChannels = vlinkObjInDb.getWideBandChannel();
							if (wbChannels != null) {
								Object[] keys = wbChannels.keySet().toArray();
								for (int i = 0; i < keys.length; i++) {
									wbChannel = wbChannels
											.get(keys[i].toString());
									wbChannel
											.setStatus(lcllinkStatusDeleted);
								}
							}
						} else {
							// These sets start with the names of every stored legacy and wideband
							// channel. Names matched below are removed, and whatever is left
							// afterwards is marked deleted.
							Set channelIndexExistsInDb = vlinkObjInDb
									.getLegacyChannelIndexes();
							Set<String> wbToRemove = vlinkObjInDb
									.getWBChannelIndexes();
							wbChannels = vlinkObjInDb.getWideBandChannel();
							int ifDescnum = -1;
							boolean isPrimaryNeeded = true;
							for (int i = 0; i < tmpDeviceWBDatalist.length; i++) {
								if (tmpDeviceWBDatalist[i] != null) {
									tmpDeviceWideBandData = tmpDeviceWBDatalist[i];
									ifDescnum = tmpDeviceWideBandData
											.getWbIndex();
									tmpDeviceChannelData = new DeviceChannelData(
											-1, tmpDeviceWideBandData.getPir(),
											tmpDeviceWideBandData.getCir(),
											tmpDeviceWideBandData
													.getDescription(),
											tmpDeviceWideBandData
													.getWideBandDescNum(),
											tmpDeviceWideBandData
													.getChannelSetIndex());
									wbChannel = null;
									if (wbChannels != null) {
										ifDescription = changeWBVlinkname(
												vlinkName,
												deviceNamePrefix
														+ tmpDeviceWBDatalist[i]
																.getDescription());
										// The lookup key is the changeWBVlinkname result plus "-W"
										// and the wbIndex, or just "-W" when the index is
										// negative. For example, index 2 gives a key ending in
										// "-W2".
										wbChannel = wbChannels.get(ifDescription
												+ "-W"
												+ (ifDescnum < 0 ? "" : Integer
														.valueOf(ifDescnum)));
									}
									if (wbChannel != null) {
										if (checkChannelChanged(debugEnabled,
												tmpDeviceChannelData,
												wbChannel, ifData, vlinkObjInDb,
												bwFactor, upFactor, downFactor)) {
											isVlinkModified = true;
										}
										tmpDevicePrimaryChannels = getPrimaryChannels(
												deviceObserver, macLayerData,
												ifData, tmpDeviceWideBandData,
												isLogAll, addedChannels,
												addedIfIdx, direction);
										// A wideband interface whose only group returns no legacy
										// channels cannot form a valid vlink. The exception leaves
										// this whole update call.
										if (tmpDevicePrimaryChannels.length == 0
												&& tmpDeviceWBDatalist.length < 2
												&& isWBInterface) {
											logcat
													.warn(vlinkObjInDb
															+ " does not have a legacy channel");
											throw new IllegalArgumentException(
													vlinkObjInDb
															+ " does not have a legacy channel");
										}
										for (int channelIdx = 0; channelIdx < tmpDevicePrimaryChannels.length; ++channelIdx) {
											String legacyDescription = deviceNamePrefix
													+ tmpDevicePrimaryChannels[channelIdx]
															.getIfDescription();
											legacyChannel = vlinkObjInDb
													.getLegacyChannel(legacyDescription);
											// A primary channel that is not yet stored becomes a
											// new legacy channel with status 1, and the vlink
											// counts as modified.
											if (legacyChannel == null) {
												legacyChannel = new DeviceChannel(
														deviceIdx,
														legacyDescription,
														lclChannelTypeLegacy,
														tmpDevicePrimaryChannels[channelIdx]
																.getChannelSetIndex(),
														tmpDevicePrimaryChannels[channelIdx]
																.getPir(),
														tmpDevicePrimaryChannels[channelIdx]
																.getCir());
												legacyChannel
														.setStatus(lcllinkStatusAdded);
												vlinkObjInDb
														.addChannel(legacyChannel);
												isVlinkModified = true;

											} else {
												// A stored legacy channel whose values changed gets
												// status 3. Either way it is removed from the
												// leftover set below, so it is not deleted.
												if (checkChannelChanged(
														debugEnabled,
														tmpDevicePrimaryChannels[channelIdx],
														legacyChannel, ifData,
														vlinkObjInDb, bwFactor,
														upFactor, downFactor)) {
													legacyChannel
															.setStatus(lcllinkStatusModified);
													isVlinkModified = true;
												}
												channelIndexExistsInDb
														.remove(legacyDescription);
											}
										}
									} else {
										ifDescription = changeWBVlinkname(
												vlinkName,
												deviceNamePrefix
														+ tmpDeviceWBDatalist[i]
																.getDescription());
										ifDescription = ifDescription
												+ "-W"
												+ tmpDeviceWBDatalist[i]
														.getWbIndex();
										// A wideband group that is new on an existing vlink: its
										// channel and its primary legacy channels are all added
										// with status 1.
										wbChannel = new DeviceChannel(
												vlinkObjInDb.getDeviceIndex(),
												ifDescription,
												lclChannelTypeWb,
												tmpDeviceChannelData
														.getChannelSetIndex(),
												tmpDeviceChannelData.getPir(),
												tmpDeviceChannelData.getCir());
										vlinkObjInDb.addChannel(wbChannel);
										wbChannel.setStatus(lcllinkStatusAdded);
										isVlinkModified = true;
										tmpDevicePrimaryChannels = getPrimaryChannels(
												deviceObserver, macLayerData,
												ifData, tmpDeviceWideBandData,
												isLogAll, addedChannels,
												addedIfIdx, direction);
										for (int channelInd = 0; channelInd < tmpDevicePrimaryChannels.length; ++channelInd) {
											String legacyDescription = deviceNamePrefix
													+ tmpDevicePrimaryChannels[channelInd]
															.getIfDescription();
											currentPirSpeed = tmpDevicePrimaryChannels[channelInd]
													.getPir();
											legacyChannel = new DeviceChannel(
													deviceIdx,
													legacyDescription,
													lclChannelTypeLegacy,
													tmpDevicePrimaryChannels[channelInd]
															.getChannelSetIndex(),
													currentPirSpeed,
													tmpDevicePrimaryChannels[channelInd]
															.getCir());
											legacyChannel
													.setStatus(lcllinkStatusAdded);
											vlinkObjInDb
													.addChannel(legacyChannel);
										}
									}
									if (wbChannels != null) {
										ifDescription = changeWBVlinkname(
												vlinkName,
												deviceNamePrefix
														+ tmpDeviceWBDatalist[i]
																.getDescription());
										// The wideband channel just matched or added is taken off
										// the deletion list. The key uses the wbIndex of this same
										// group.
										wbToRemove
												.remove(ifDescription
														+ "-W"
														+ (ifDescnum < 0
																? ""
																: Integer
																		.valueOf(ifDescnum)));
									}
								}
							}

							// mark for delete left legacy channel
							Iterator iter = channelIndexExistsInDb.iterator();
							// Legacy channels no longer matched by any wideband group are marked
							// deleted (2), and the vlink itself is marked modified (3).
							while (iter.hasNext()) {
								String channelName = (String) iter.next();
								vlinkObjInDb.getLegacyChannel(channelName)
										.setStatus(lcllinkStatusDeleted);
								vlinkObjInDb.setStatus(lcllinkStatusModified);
								isVlinkModified = true;
							}
							if (wbChannels != null) {
								// Wideband channels whose group no longer appears are marked
								// deleted (2).
								Object[] deletedWB = wbToRemove.toArray();
								for (int i = 0; i < deletedWB.length; i++) {
									wbChannels.get(deletedWB[i].toString())
											.setStatus(lcllinkStatusDeleted);
								}
							}

							ChannelData[] tmp = null;
							// The vlink speed is recomputed as in the new-vlink branch. It stays 0
							// when no primary channels are returned.
							if (!isWBInterface) {
								tmp = macLayerData.getPrimaryChannels(
										deviceObserver.getChannelList(), false);
							} else {
								tmp = macLayerData.getPrimaryChannels(
										tmpDeviceWBDatalist, deviceObserver
												.getChannelList(), false,
										direction);
							}
							if (tmp.length > 0) {
								for (int index = 0; index < tmp.length; ++index) {
									newVlinkPirValue += tmp[index].getBw();
								}
								if (direction == lclDirectionDown) {
									newVlinkPirValue += macLayerData
											.getSecondaryPir(tmpDeviceWBDatalist);
								}
							}

							// Both PIRs use the vlink's own direction factor. For example, a sum
							// of 3000 with factor 80 gives a new PIR of 2400.
							long newVlinkPirSpeed = (newVlinkPirValue
									* (vlinkObjInDb.isUpstreamDirection()
											? upFactor
											: downFactor) / INT_VAL_100);
							currentPirSpeed = (vlinkObjInDb.getIfSpeed()
									* (vlinkObjInDb.isUpstreamDirection()
											? upFactor
											: downFactor) / INT_VAL_100);
							// Check whether the vlink speed was changed
							if (vlinkObjInDb.getIfSpeed() != newVlinkPirValue
									|| currentPirSpeed != newVlinkPirSpeed) {
								printVlinkDataChangedMessage(debugEnabled,
										vlinkObjInDb.getName(), vlinkObjInDb
												.getIfSpeed(),
										newVlinkPirValue, currentPirSpeed,
										newVlinkPirSpeed);
								// update vlink speed in vlinkObj
								vlinkObjInDb.setSpeed(newVlinkPirValue);
								// update legacy channel if there are no
								// primary channels.
								if (tmpDeviceWBDatalist == null) {
									printChannelDataChangedMessage(debugEnabled,
											legacyChannel.getName(),
											vlinkObjInDb.getIfSpeed(),
											newVlinkPirValue, currentPirSpeed,
											newVlinkPirSpeed,
											legacyChannel.getCir(),
											legacyChannel.getCir());
									legacyChannel.setPir(newVlinkPirValue);
									legacyChannel
											.setStatus(lcllinkStatusModified);
								}
								isVlinkModified = true;
							}
						}
						// The vlink is inserted once as modified (3) if any channel or speed
						// changed.
						if (isVlinkModified) {
							out_vlinkChangedData.insertVlink(vlinkObjInDb,
									lcllinkStatusModified);
						}
						int prevParentId = vlinkObjInDb.getParentId();
						// A vlink now seen under a different mac layer is inserted as modified.
						// The change set's entry for the new parent then records the previous
						// ifIndex.
						if (prevParentId != parentID) {
							printVlinkMacLayerChangedMessage(debugEnabled,
									vlinkObjInDb.getName(), vlinkObjInDb
											.getParentId(), parentID);
							vlinkObjInDb.setParentId(parentID);
							vlinkObjInDb.setMacLayerWasModified();
							out_vlinkChangedData.insertVlink(vlinkObjInDb,
									lcllinkStatusModified);
							VLinkData.MacLayerObject tmpMacLayerObject = out_vlinkChangedData
									.getMacLayer(new Integer(parentID));
							tmpMacLayerObject.setPrevIfIndex(prevParentId);
						}
					}
					// New and existing vlinks alike are marked as seen, so findRemovedVlinks keeps
					// any stored vlink reached here.
					vlinkObjInDb.setDirtyBit(); // update ended - the vlink
												// exists.
					isCheckedforWB = true;
				}
			}
		}
	}

	/**
	 * Returns wbIfName as is when it contains "wideband" in any case. Otherwise it cuts vlinkname
	 * at its first ':' (when that is past position 0) and then drops a trailing "/..." that
	 * follows the last "downstream". Example: "cm1_Cable1/0-downstream/3:12" becomes
	 * "cm1_Cable1/0-downstream/3", then "cm1_Cable1/0-downstream".
	 */
	private String changeWBVlinkname(String vlinkname, String wbIfName) {
		if (wbIfName != null
				&& (wbIfName.indexOf("Wideband") >= 0 || wbIfName
						.toLowerCase().indexOf("wideband") >= 0)) {
			return wbIfName;
		}
		// Check for the Id - if found remove it to append wide band id
		if (vlinkname.indexOf(':') > 0) {
			vlinkname = vlinkname.substring(0, vlinkname.indexOf(':'));
		}
		// Check for the downstream part
		if (vlinkname.toLowerCase().lastIndexOf("downstream") > 0
				&& (vlinkname.lastIndexOf('/') > vlinkname.toLowerCase()
						.lastIndexOf("downstream"))) {
			vlinkname = vlinkname.substring(0, vlinkname.lastIndexOf('/'));
		}
		return vlinkname;
	}

	/**
	 * For each non-null group, the name is prefix + ifDescription + ":" + the group's distinct
	 * wbIndex values, sorted and joined with no separator. Only entries with a non-negative
	 * WideBandDescNum count. For example, indices 2 and 1 give ":12". A group with no such entries
	 * ends in ":". Two groups with the same index set add the name twice but keep only the later
	 * group in vlinkWB.
	 */
	private void getVlinkName(String deviceNamePrefix, String ifDescription,
			DeviceWideBandData[][] tmpDeviceWideBandDatalist,
			List<String> vlinkName, Map<String, DeviceWideBandData[]> vlinkWB) {
		StringBuilder _vlinkname = null;
		Set<Integer> wbdescnum = new TreeSet<Integer>();
		DeviceWideBandData[] deviceWideBandDatalist = null;
		for (int i = 0; i < tmpDeviceWideBandDatalist.length; i++) {
			deviceWideBandDatalist = tmpDeviceWideBandDatalist[i];
			wbdescnum.clear();
			if (deviceWideBandDatalist != null) {
				for (int j = 0; j < deviceWideBandDatalist.length; ++j) {
					if (deviceWideBandDatalist[j] != null
							&& (deviceWideBandDatalist[j].getWideBandDescNum() >= 0)) {
						wbdescnum.add(deviceWideBandDatalist[j].getWbIndex());
					}
				}
				_vlinkname = new StringBuilder(deviceNamePrefix);
				_vlinkname.append(ifDescription);
				_vlinkname.append(":");
				Iterator<Integer> wbDescNumIter = wbdescnum.iterator();
				while (wbDescNumIter.hasNext()) {
					_vlinkname.append(wbDescNumIter.next());
				}
				vlinkName.add(_vlinkname.toString());
				vlinkWB.put(_vlinkname.toString(), deviceWideBandDatalist);
				if (logcat.isDebugEnabled()) {
					logcat.debug("Getting vlink name for MAC :" + ifDescription
							+ " with vlink name :" + _vlinkname.toString()
							+ "WB data :"
							+ Arrays.toString(deviceWideBandDatalist));
				}
			}
		}
	}

	/**
	 * Turns the primary channels of one wideband entry into DeviceChannelData for legacy channels.
	 * An entry with a negative wbIndex yields an empty array. Direction 1 uses the downstream
	 * wideband interface and 0 the upstream one; any other direction, or no primary channels,
	 * throws IllegalArgumentException. The two caller-owned lists are updated so later calls skip
	 * channels already returned.
	 */
	private DeviceChannelData[] getPrimaryChannels(
			DeviceQueryObserver observer, DeviceMacLayerData macLayerData,
			DeviceIfData ifData, DeviceWideBandData wbInterface,
			boolean isLogAll, List<String> addedChannels, List<String> addedIfIdx, short direction) {
		String ifDesc = ifData.getIfDescription();
		if (wbInterface.getWbIndex() < 0) {
			return new DeviceChannelData[0];
		}
		ChannelData[] primaryChannelsRelatedToWB = null;

		if (1 == direction) {
			primaryChannelsRelatedToWB = macLayerData
					.getWBInterface(wbInterface.getWbIndex())
					.getPrimaryChannelList(observer.getChannelList());
		} else if (0 == direction) {
			primaryChannelsRelatedToWB = macLayerData
					.getUpWBInterface(wbInterface.getWbIndex())
					.getPrimaryChannelList(observer.getChannelList());
		}
		if (primaryChannelsRelatedToWB == null
				|| primaryChannelsRelatedToWB.length == 0) {
			logcat.error("No primary channel for mac layer "
					+ macLayerData.getDescription());
			throw new IllegalArgumentException(
					"No primary channel for mac layer "
							+ macLayerData.getDescription());
		}
		Set<String> channelSetIndexAdded = new HashSet<String>();
		String channelSetIndex = null;
		boolean isUpstream = true;
		ArrayList deviceChannelResult = new ArrayList();
		for (int i = 0; i < primaryChannelsRelatedToWB.length; ++i) {
			ifDesc = ifData.getIfDescription();
			int channelNum = primaryChannelsRelatedToWB[i].getChannelIndex();
			// Naming examples with channel set "5": a downstream interface whose primary channel
			// has a description "Cable1/0/0" gives "Cable1/0/0-L5". "Cable1/0-downstream/2" with
			// an empty primary description gives "Cable1/0-downstream/5-L5". The fallback branch
			// leaves isUpstream as it was on the previous element, or true on the first.
			if (ifDesc.toLowerCase().lastIndexOf("downstream") > 0
					&& primaryChannelsRelatedToWB[i].getIfDescription() != null
					&& primaryChannelsRelatedToWB[i].getIfDescription()
							.length() > 0) {
				isUpstream = false;
				ifDesc = primaryChannelsRelatedToWB[i].getIfDescription() + "-L"
						+ primaryChannelsRelatedToWB[i].getChannelSetIndex();
			} else if (ifDesc.toLowerCase().lastIndexOf("downstream") > 0
					&& ifDesc.lastIndexOf('/') > ifDesc.toLowerCase()
							.lastIndexOf("downstream")) {
				isUpstream = false;
				ifDesc = ifDesc.substring(0, ifDesc.lastIndexOf('/') + 1)
						+ primaryChannelsRelatedToWB[i].getChannelSetIndex()
						+ "-L"
						+ primaryChannelsRelatedToWB[i].getChannelSetIndex();
			} else if (ifDesc.toLowerCase().lastIndexOf("upstream") > 0
					&& ifDesc.lastIndexOf('/') > ifDesc.toLowerCase()
							.lastIndexOf("upstream")) {
				isUpstream = true;
				ifDesc = primaryChannelsRelatedToWB[i].getIfDescription() + "-L"
						+ primaryChannelsRelatedToWB[i].getChannelSetIndex();
			} else if (ifDesc.toLowerCase().lastIndexOf("upstream") > 0) {
				isUpstream = true;
				ifDesc = primaryChannelsRelatedToWB[i].getIfDescription() + "-L"
						+ primaryChannelsRelatedToWB[i].getChannelSetIndex();
			} else {
				// Fallback: append the channel set index to the interface
				// description
				ifDesc += "-L"
						+ primaryChannelsRelatedToWB[i].getChannelSetIndex();
			}
			// An upstream channel set that has a mapping on the mac layer is replaced by the
			// mapped value. Downstream sets are kept as given.
			if (isUpstream
					&& macLayerData.getUpChannelMapping(primaryChannelsRelatedToWB[i]
							.getChannelSetIndex()) != null) {
				channelSetIndex = macLayerData
						.getUpChannelMapping(primaryChannelsRelatedToWB[i]
								.getChannelSetIndex());
			} else {
				channelSetIndex = primaryChannelsRelatedToWB[i]
						.getChannelSetIndex();
			}
			DeviceChannelData tmp = new DeviceChannelData(
					primaryChannelsRelatedToWB[i].getChannelIndex(),
					primaryChannelsRelatedToWB[i].getBw(),
					primaryChannelsRelatedToWB[i].getPrimaryBw(), ifDesc,
					channelSetIndex);
			if (isLogAll) {
				logcat.info("New primary channel was found with data '"
						+ tmp.toString() + "' for mac layer "
						+ macLayerData.getDescription());
			}
			// The first occurrence wins. A channel is dropped if its description or its
			// "ifIndex_channelSet" key was already recorded, whether in this call or an earlier
			// one sharing the same lists.
			if (!(addedChannels.contains(tmp.getIfDescription()) || addedIfIdx
					.contains(macLayerData.getIfIndex() + "_"
							+ channelSetIndex))) {
				addedIfIdx.add(macLayerData.getIfIndex() + "_"
						+ channelSetIndex);
				addedChannels.add(tmp.getIfDescription());
				deviceChannelResult.add(tmp);
			}

		}
		return ((DeviceChannelData[]) deviceChannelResult
				.toArray(new DeviceChannelData[deviceChannelResult.size()]));
	}

	/**
	 * New speeds are scaled by bwFactor and stored ones by the vlink's direction factor. For
	 * example, new PIR 1000 with bwFactor 80 and stored PIR 1000 with factor 80 both give 800, so
	 * there is no change. Changed values are written onto the stored channel in place, and the
	 * method returns true if rates or channel set changed.
	 */
	private boolean checkChannelChanged(boolean
			debugEnabled, DeviceChannelData tmpDeviceChannelData,
			DeviceChannel legacyChannelInDb,
			DeviceIfData ifData,
			VLinkData.DeviceVLinks vlinkObjInDb,
			short bwFactor, short upFactor,
			short downFactor) {

		boolean channel_changed = false;
		long newPir = tmpDeviceChannelData.getPir();
		long newPirSpeed = (newPir * bwFactor) / INT_VAL_100;
		long newCir = tmpDeviceChannelData.getCir();
		long newCirSpeed = (newCir * bwFactor) / INT_VAL_100;
		long currentPir = legacyChannelInDb.getPir();
		long currentPirSpeed = (currentPir * (vlinkObjInDb.isUpstreamDirection()
				? upFactor
				: downFactor))
				/ INT_VAL_100;
		long currentCir = legacyChannelInDb.getCir();
		long currentCirSpeed = (currentCir * (vlinkObjInDb.isUpstreamDirection()
				? upFactor
				: downFactor))
				/ INT_VAL_100;
		String newChannelSetIndex = tmpDeviceChannelData.getChannelSetIndex();
		String currChannelSetIndex = legacyChannelInDb.getChannelSetIndex();
		// Put the new values instead of the old ones
		if ((newPir != currentPir)
				|| (newPirSpeed != currentPirSpeed)
				|| (newCir != currentCir)
				|| (newCirSpeed != currentCirSpeed)) {
			printChannelDataChangedMessage(debugEnabled,
					legacyChannelInDb.getName(), currentPir, newPir,
					currentPirSpeed, newPirSpeed, legacyChannelInDb.getCir(),
					newCir, newChannelSetIndex, currChannelSetIndex);
			legacyChannelInDb.setPir(newPir);
			legacyChannelInDb.setCir(newCir);
			channel_changed = true;
		}
		// Check if the channel set index was changed.
		if (!currChannelSetIndex.equals(newChannelSetIndex)) {

			printChannelDataChangedMessage(debugEnabled, legacyChannelInDb
					.getName(), currentPir, newPir, currentPirSpeed, newPirSpeed,
					legacyChannelInDb.getCir(), newCir, newChannelSetIndex,
					currChannelSetIndex);
			// currChannelSetIndex must be non-null, or the equals check above throws. The old
			// value was captured before it is overwritten, so the order of these two setters does
			// not matter.
			legacyChannelInDb.setChannelSetIndex(newChannelSetIndex);
			legacyChannelInDb.setPrevChannelSet(currChannelSetIndex);
			legacyChannelInDb.setChannelsetModified();
			vlinkObjInDb.setChannelSetModified();
			channel_changed = true;
		}
		return channel_changed;
	}

	private void printVlinkDataChangedMessage(boolean isDebugEnabled,
			String vlinkName, long currentIfSpeed, long newIfSpeed,
			long currentPir, long newPir) {
		// The message is built only when debug is enabled. Callers read the flag once and pass it
		// in.
		if (isDebugEnabled) {
			StringBuffer logStrBuff = new StringBuffer();
			logStrBuff.append(vlinkName);
			logStrBuff.append(" VlinkData speed was changed!!!");
			logStrBuff.append(" currentIfSpeed=");
			logStrBuff.append(currentIfSpeed);
			logStrBuff.append(", new ifSpeed=");
			logStrBuff.append(newIfSpeed);
			logStrBuff.append(", current PIR=");
			logStrBuff.append(currentPir);
			logStrBuff.append(", new PIR=");
			logStrBuff.append(newPir);
			logcat.debug(logStrBuff.toString());
		}
	}

	/**
	 * The new channel set is passed before the current one, matching how checkChannelChanged calls
	 * it, even though the text prints the current value first.
	 */
	private void printChannelDataChangedMessage(boolean isDebugEnabled,
			String vlinkName, long currentIfSpeed, long newIfSpeed,
			long currentPir, long newPir, long currentCir, long newCir,
			String newChSet, String curChSet) {
		if (isDebugEnabled) {
			StringBuffer logStrBuff = new StringBuffer();
			logStrBuff.append(vlinkName);
			logStrBuff
					.append(" Channel speed/ChSetIndex was changed!!! currentIfSpeed=");
			logStrBuff.append(currentIfSpeed);
			logStrBuff.append(", new ifSpeed=");
			logStrBuff.append(newIfSpeed);
			logStrBuff.append(", current PIR=");
			logStrBuff.append(currentPir);
			logStrBuff.append(", new PIR=");
			logStrBuff.append(newPir);
			logStrBuff.append(", current CIR=");
			logStrBuff.append(currentCir);
			logStrBuff.append(", new CIR=");
			logStrBuff.append(newCir);
			logStrBuff.append(", current ChSetIndex=");
			logStrBuff.append(curChSet);
			logStrBuff.append(", new ChSetIndex=");
			logStrBuff.append(newChSet);
			logcat.debug(logStrBuff.toString());
		}
	}

	/**
	 * Same message without channel set values. It is used where only rates are reported.
	 */
	private void printChannelDataChangedMessage(boolean isDebugEnabled,
			String vlinkName, long currentIfSpeed, long newIfSpeed,
			long currentPir, long newPir, long currentCir, long newCir) {
		if (isDebugEnabled) {
			StringBuffer logStrBuff = new StringBuffer();
			logStrBuff.append(vlinkName);
			logStrBuff
					.append(" Channel speed/ChSetIndex was changed!!! currentIfSpeed=");
			logStrBuff.append(currentIfSpeed);
			logStrBuff.append(", new ifSpeed=");
			logStrBuff.append(newIfSpeed);
			logStrBuff.append(", current PIR=");
			logStrBuff.append(currentPir);
			logStrBuff.append(", new PIR=");
			logStrBuff.append(newPir);
			logStrBuff.append(", current CIR=");
			logStrBuff.append(currentCir);
			logStrBuff.append(", new CIR=");
			logStrBuff.append(newCir);
			logcat.debug(logStrBuff.toString());
		}
	}

	private void printVlinkMacLayerChangedMessage(boolean isDebugEnabled,
			String vlinkName, int currentIf, int newIf) {
		// Logs the vlink's old and new parent mac layer ifIndex when debug is enabled.
		if (isDebugEnabled) {
			StringBuffer logStrBuff = new StringBuffer();
			logStrBuff.append(vlinkName);
			logStrBuff
					.append(" VlinkData mac layer IF id was changed!!! current mac if=");
			logStrBuff.append(currentIf);
			logStrBuff.append(", new if id=");
			logStrBuff.append(newIf);
			logcat.debug(logStrBuff.toString());
		}
	}

	/**
	 * A set difference between stored aliases and the ';'-separated observed string. For example,
	 * stored {a, b} and observed "b;c" give one added change (c) and one removed change (a). A
	 * token repeated in the observed string matches a stored alias only once; later repeats are
	 * reported as added.
	 */
	public void compareAndMarkDeviceGiaddr(VLinkData.Giadder[] deviceAlias,
			String obsGiaddrValue, VLinkData vlinkData) {
		HashMap deviceMap = new HashMap();
		String aliasVal = null;
		for (int i = 0; i < deviceAlias.length; i++) {
			deviceMap.put(deviceAlias[i].getValue(), deviceAlias[i].getValue());
		}
		// Compare the aliases received from the device with the stored ones
		StringTokenizer strToken = new StringTokenizer(obsGiaddrValue, ";");
		while (strToken.hasMoreTokens()) {
			aliasVal = strToken.nextToken();
			if (deviceMap.get(aliasVal) != null) {
				deviceMap.remove(aliasVal);
			} else {
				vlinkData.addAddGiaddrChange(aliasVal);
			}
		}

		Iterator iter = deviceMap.values().iterator();
		while (iter.hasNext()) {
			vlinkData.addRemovedGiaddrChange(iter.next().toString());
		}
	}

	private Logger logcat = null;
	/**
	 * Set once in the constructor. It is used for every per-device repository query and to build
	 * vlink names.
	 */
	String deviceName = null;
	String sysNameDeviceName = null;

	/**
	 * Obtained from DBFactory in the constructor and shared by all instance methods.
	 */
	DataRepository db = null;

	// Separates the device name from the interface description in vlink names
	private static final char VLINK_NAME_SEPARATOR = '_';
	/**
	 * Index 0 is "up" and 1 is "down", matching the direction codes used in this class.
	 */
	public static final String DIRECTION_DESCRIPTION[] = {"up", "down"};

	/**
	 * Repository access for data related to an SCE.
	 * 
	 */
	public static class SceRepositoryData {
		/**
		 * Holds no state. Each method fetches the repository from DBFactory on every call.
		 */
		public SceRepositoryData() {
			super();
		}

		@Override
		public String toString() {
			return (super.toString());
		}

		/**
		 * Returns all free vlinks of the SCE from DB
		 */
		public VLinkData getNonExistingVlinks(SceObject sceObj) {
			// Fetches free vlinks within the SCE's valid index range. The log flag comes from the
			// global VLinkConfiguration, not from a device.
			VLinkData vlinkData = new VLinkData();
			DBFactory.getDataRepository().getAllFreeVlinksRelatedToSce(
					sceObj.getSceName(), vlinkData,
					sceObj.getMinValidVlinkIndexInSce(),
					sceObj.getMaxValidVlinkIndexInSce(),
					VLinkConfiguration.getInstance().isLogAll());
			return vlinkData;
		}

		/**
		 * Return all vlink's in the range last index and bulkNumOfVlinks
		 */
		public VLinkData.DeviceVLinks[] getVLinksInRange(String sceName,
				String lastBulkIndex, int bulkNumOfVlinks) {
			// Paging: lastBulkIndex marks where the previous page ended, and bulkNumOfVlinks
			// bounds the page size, both as interpreted by the repository.
			VLinkData.DeviceVLinks[] vlinkResult = DBFactory.getDataRepository()
					.getVlinksInRange(sceName, lastBulkIndex, bulkNumOfVlinks);
			return vlinkResult;
		}

		/**
		 * Return all vlink's with the given prefix in the range last index and
		 * bulkNumOfVlinks
		 */
		public VLinkData.DeviceVLinks[] getVLinksInRangeWithPrefix(
				String sceName, String lastBulkIndex, int bulkNumOfVlinks,
				String prefix) {
			VLinkData.DeviceVLinks[] vlinkResult = DBFactory.getDataRepository()
					.getVlinksPrefix(sceName, lastBulkIndex, bulkNumOfVlinks,
							prefix);
			return vlinkResult;
		}

		public String[] getSubscribersRelatedToVlink(int vlinkId,
				String direction, long customProperty, String lastBulkIndex,
				int bulkNumOfVlinks, String prefix) {
			// Direct pass-through that pages subscribers of one vlink using the same last-index
			// and bulk-size scheme.
			String[] subs = DBFactory.getDataRepository()
					.getSubscribersRelatedToVlinks(vlinkId, direction,
							customProperty, lastBulkIndex, bulkNumOfVlinks,
							prefix);
			return subs;
		}

		public VLinkData[] removeSceFromVLM(String sceName) {
			// Returns whatever the repository yields for the removed SCE.
			return DBFactory.getDataRepository().removeSceFromVLM(sceName);
		}

		public int getSceMaxPossibleVlinks(String sceName) {
			// Direct pass-through for the SCE's maximum possible vlink count.
			return DBFactory.getDataRepository().getSceMaxPossibleVlinks(sceName);
		}
	}

}
