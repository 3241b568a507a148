/*
 * Tests DeviceRepositoryData against the process-wide device repository, SceContainer and
 * subscriber database, with no device query behind them. Each test registers an SceObject with a
 * vlink id range, fills an Observed device by hand and passes both through write, which calls
 * UpdateDeviceInRepositoryAndReturnUpdated. The test then reads the result back through a fresh
 * DeviceRepositoryData or SceRepositoryData for the same names. A fresh instance sees what an
 * earlier one wrote, so state lives outside the instances. The SCE must be registered before
 * write, because only its name is passed on.
 */
package com.lanravo.vlink.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.lanravo.vlink.DeviceChannel;
import com.lanravo.vlink.VLinkData;
import com.lanravo.vlink.VLinkData.DeviceVLinks;
import com.lanravo.vlink.device.DeviceRepositoryData.SceRepositoryData;
import com.lanravo.vlink.sce.SceContainer;
import com.lanravo.vlink.sce.SceObject;
import com.pcube.management.common.CompleteConfFile;
import com.pcube.management.smm.database.DBFactory;
import com.pcube.management.smm.database.DataRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.Test;

/** The repository is one per process: each test has its own device, SCE and subscriber names. */
public class DeviceRepositoryDataTest {
	/**
	 * Passed to every DeviceRepositoryData built here.
	 */
	private static final Logger LOG = Logger.getLogger(DeviceRepositoryDataTest.class);

	/** An observed device whose collections the test fills directly (no SNMP). */
	private static class Observed extends DeviceQueryObserver {
		/**
		 * The super constructor gets null. sysName and usedDeviceIp are set directly, and
		 * usedDeviceIp is what the stored device later reports as its IP.
		 */
		Observed(String usedIp) {
			super(null);
			sysName = "host";
			usedDeviceIp = usedIp;
		}

		/**
		 * Filed under its description, which is the key the last test uses to fetch it again
		 * through getMacLayerCollection.
		 */
		DeviceMacLayerData mac(int ifIndex, String description) {
			DeviceMacLayerData mac = new DeviceMacLayerData(ifIndex, description);
			macLayerCollectionByName.put(description, mac);
			return mac;
		}

		/** Downstream wideband 3 of the mac layer, PIR 50, set 7, over primary channel 61 (300). */
		void addWideband(DeviceMacLayerData mac) {
			// The expected wideband vlink speed of 350 is primary channel 61's 300 plus this PIR
			// of 50.
			DeviceWideBandData wb = new DeviceWideBandData(3, 80, "Wideband-Cable1/0/0", 0, "7");
			wb.setPir(50);
			WbInterface wbInterface = new WbInterface(80, "Wideband-Cable1/0/0");
			wbInterface.addPrimaryChannel(61);
			mac.addWideBand(wb, wbInterface, false);
			// Without this entry, primary 61 would have no channel data; with it, the test expects
			// a legacy channel named "devW_Cable5/0-downstream/1-L7" with set "7".
			channelIndexToChannelData.put(61, new ChannelData(61, "Cable5/0-downstream/1", "7", 300, 300));
		}

		/**
		 * These overrides give the observer no device name and no query work; startQueryProcess
		 * reports QUERY_COMPLETE at once.
		 */
		public String getDeviceName() { return null; }
		public void clearData() { }
		public String getDeviceNameByIp(CompleteConfFile.Section r, CompleteConfFile.Section h, String ip) { return null; }
		protected short startQueryProcess() { return QUERY_COMPLETE; }
		protected void close() { }
	}

	/**
	 * Sets the channel set index as a string after construction, since the constructor does not
	 * take it.
	 */
	private static DeviceIfData ifData(int ifIndex, long speed, String description, String channelSet) {
		DeviceIfData ifData = new DeviceIfData(ifIndex, speed, "129", description);
		ifData.setChannelSetIndex(channelSet);
		return ifData;
	}

	/** Mac layer 1 "Cable1/0" with upstreams "Cable1/0-upstream<i>" (1000) and one downstream (2000). */
	private static Observed plain(int upstreams) {
		// Every plain device reports IP 10.9.9.9. Upstream i gets ifIndex 10+i and set "i", so
		// plain(2) yields ifIndex 10 and 11 with sets "0" and "1".
		Observed observed = new Observed("10.9.9.9");
		DeviceMacLayerData mac = observed.mac(1, "Cable1/0");
		for (int i = 0; i < upstreams; i++)
			mac.addUpStreamInterface(ifData(10 + i, 1000, "Cable1/0-upstream" + i, "" + i));
		mac.addDownStreamInterface(ifData(20, 2000, "Cable1/0-downstream", "9"));
		return observed;
	}

	/**
	 * Adds the SCE to the shared SceContainer; min and max bound the vlink ids handed out, as the
	 * 10..19 check below shows.
	 */
	private static SceObject sce(String name, int min, int max) {
		SceObject sce = new SceObject(name, min, max);
		SceContainer.getInstance().addSce(sce);
		return sce;
	}

	/**
	 * Each call builds a new DeviceRepositoryData for the device. The giaddr text lists aliases
	 * split on ';'. stored receives the written vlinks, and the returned VLinkData holds only the
	 * changes, or null when nothing was written.
	 */
	private static VLinkData write(String device, SceObject sce, String giaddr, Observed observed, VLinkData stored)
			throws Exception {
		return new DeviceRepositoryData(LOG, device).UpdateDeviceInRepositoryAndReturnUpdated(
				new DeviceData(device, "host", (short) 1, false), sce.getSceName(), observed, giaddr, stored, (short) 1);
	}

	/**
	 * Keeps array order, so comparing the text also checks the order vlinks come back in.
	 */
	private static String names(DeviceVLinks[] vlinks) {
		List<String> names = new ArrayList<String>();
		for (DeviceVLinks vlink : vlinks)
			names.add(vlink.getName());
		return names.toString();
	}

	/**
	 * Uses each vlink's name as the failure message, so a failing status points at its vlink.
	 */
	private static void assertAllStatus(int status, DeviceVLinks[] vlinks) {
		for (DeviceVLinks vlink : vlinks)
			assertEquals(vlink.getName(), status, vlink.getStatus());
	}

	@Test
	public void writesObservedVlinksThenRecordsTheirChanges() throws Exception {
		// Ids 10 to 19: ten ids for the five vlinks written here.
		SceObject sce = sce("sceW", 10, 19);
		Observed first = new Observed("10.0.0.1");
		DeviceMacLayerData mac5 = first.mac(5, "Cable5/0");
		for (int i = 0; i < 3; i++)
			mac5.addUpStreamInterface(ifData(50 + i, 1000, "Cable5/0-upstream" + i, "" + i));
		mac5.addDownStreamInterface(ifData(60, 2000, "Cable5/0-downstream", "2"));
		first.addWideband(mac5);
		VLinkData stored = new VLinkData();
		VLinkData added = write("devW", sce, "10.1.1.1;10.1.1.2", first, stored);

		// Upstream pass first; downstream: the wideband name (":" + wideband index) before the plain one.
		assertEquals("[devW_Cable5/0-upstream0, devW_Cable5/0-upstream1, devW_Cable5/0-upstream2, "
				+ "devW_Cable5/0-downstream:3, devW_Cable5/0-downstream]", names(added.getAllVlinks()));
		assertAllStatus(VLinkData.STATUS_ADDED, added.getAllVlinks());
		assertTrue(added.toString().contains("Added aliases=[10.1.1.1, 10.1.1.2], removed aliases=[]"));
		// Checks the stored copy rather than the returned one, since the ids must come from the
		// SCE range.
		for (DeviceVLinks vlink : stored.getAllVlinks())
			assertTrue(vlink.getName(), vlink.getVlinkId() >= 10 && vlink.getVlinkId() <= 19);
		// Wideband vlink: primaries plus the secondary PIR, its primary channel as a legacy channel.
		DeviceVLinks wideband = stored.getVlinkByName("devW_Cable5/0-downstream:3");
		// 300 from channel 61 plus PIR 50.
		assertEquals(350, wideband.getIfSpeed());
		DeviceChannel[] legacy = wideband.getLegacyChannels();
		assertEquals(1, legacy.length);
		assertEquals("devW_Cable5/0-downstream/1-L7", legacy[0].getName());
		assertEquals("7", legacy[0].getChannelSetIndex());
		// The wideband channel name carries the wideband index as "-W3".
		assertEquals("[devW_Wideband-Cable1/0/0-W3]", wideband.getWideBandChannel().keySet().toString());
		// A new instance reads the aliases, so they are held in the shared repository and not in
		// the writing instance.
		assertArrayEquals(new String[] {"10.1.1.1", "10.1.1.2"}, new DeviceRepositoryData(LOG, "devW").GetDeviceAliases());

		// Second query: upstream0 faster, the downstream on set 4, upstream1 under mac layer 6,
		// upstream2 gone, a new downstream on mac layer 6, the wideband vlink unchanged.
		Observed second = new Observed("10.0.0.1");
		// Same IP and mac layer 5 as before, so the update is compared against the first write.
		mac5 = second.mac(5, "Cable5/0");
		mac5.addUpStreamInterface(ifData(50, 2000, "Cable5/0-upstream0", "0"));
		mac5.addDownStreamInterface(ifData(60, 2000, "Cable5/0-downstream", "4"));
		second.addWideband(mac5);
		DeviceMacLayerData mac6 = second.mac(6, "Cable6/0");
		mac6.addUpStreamInterface(ifData(51, 1000, "Cable5/0-upstream1", "1"));
		mac6.addDownStreamInterface(ifData(70, 500, "Cable6/0-downstream", "5"));
		// A fresh stored object; only the returned changes are checked from here on.
		VLinkData changed = write("devW", sce, "10.1.1.2;10.1.1.3", second, new VLinkData());

		DeviceVLinks faster = changed.getVlinkByName("devW_Cable5/0-upstream0");
		assertEquals(VLinkData.STATUS_MODIFIED, faster.getStatus());
		assertEquals(2000, faster.getIfSpeed());
		DeviceVLinks newSet = changed.getVlinkByName("devW_Cable5/0-downstream");
		assertEquals(VLinkData.STATUS_MODIFIED, newSet.getStatus());
		// The change text shows the new set 4 next to the previous set 2.
		assertTrue(newSet.toString().contains("set=4, prev set=2"));
		DeviceVLinks moved = changed.getVlinkByName("devW_Cable5/0-upstream1");
		assertEquals(VLinkData.STATUS_MODIFIED, moved.getStatus());
		// The parent id follows the mac layer's ifIndex, 6, after the upstream moved there.
		assertEquals(6, moved.getParentId());
		assertTrue(changed.toString().contains("Mac layer 6 took vlinks from mac layer 5"));
		assertEquals(VLinkData.STATUS_DELETED, changed.getVlinkByName("devW_Cable5/0-upstream2").getStatus());
		assertEquals(VLinkData.STATUS_ADDED, changed.getVlinkByName("devW_Cable6/0-downstream").getStatus());
		// The unchanged wideband vlink is left out of the changes, rather than reported with a
		// status.
		assertNull(changed.getVlinkByName("devW_Cable5/0-downstream:3"));
		assertTrue(changed.toString().contains("Added aliases=[10.1.1.3], removed aliases=[10.1.1.1]"));
		assertArrayEquals(new String[] {"10.1.1.2", "10.1.1.3"}, new DeviceRepositoryData(LOG, "devW").GetDeviceAliases());
	}

	@Test
	public void readsAStoredDeviceBack() throws Exception {
		SceObject sce = sce("sceR", 1, 9);
		// The empty entry between ";;" gives no alias: two aliases result, while the raw text is
		// kept as the giaddr.
		write("devR", sce, "10.2.0.1;;10.2.0.2", plain(2), new VLinkData());
		DeviceRepositoryData repo = new DeviceRepositoryData(LOG, "devR");

		assertTrue(DeviceRepositoryData.getAllDevices().containsKey("devR"));
		DeviceData listed = null;
		for (DeviceData device : DeviceRepositoryData.getDeviceDataList())
			if (device.getName().equals("devR"))
				listed = device;
		// The listed device takes sysName from the observer, the SCE from the write and the IP
		// from usedDeviceIp.
		assertEquals("host sceR 10.9.9.9", listed.getSysName() + " " + listed.getSceName() + " " + listed.getDeviceIp());

		Object[] info = repo.getFormatedInfo(true);
		// The giaddr is returned as written, empty entry included.
		assertEquals("10.2.0.1;;10.2.0.2", info[DeviceRepositoryData.REPOSITORY_DATA_GIADDR_POS]);
		// The lines are sorted by name. Ids are counted per direction, so the downstream and the
		// first upstream both have id 1.
		assertEquals(Arrays.asList("devR_Cable1/0-downstream id=1 down speed=2000 channels=1",
				"devR_Cable1/0-upstream0 id=1 up speed=1000 channels=1",
				"devR_Cable1/0-upstream1 id=2 up speed=1000 channels=1"),
				info[DeviceRepositoryData.REPOSITORY_DATA_VLINK_DATA_POS]);
		// Counts are {up, down}: two upstreams, one downstream.
		assertArrayEquals(new Integer[] {2, 1}, (Integer[]) info[DeviceRepositoryData.REPOSITORY_DATA_VLINK_COUNT_POS]);
		// With false, the per-vlink lines are left out.
		assertNull(repo.getFormatedInfo(false)[DeviceRepositoryData.REPOSITORY_DATA_VLINK_DATA_POS]);
		assertArrayEquals(new String[] {"10.2.0.1", "10.2.0.2"}, repo.GetDeviceAliases());

		// {vlink id, mac layer}: "upVlinkId" is up, anything else down.
		assertEquals("[[1, 1], [2, 1]]", Arrays.deepToString(repo.getDeviceVlinks("upVlinkId")));
		// The single downstream, id 1, on mac layer 1.
		assertEquals("[[1, 1]]", Arrays.deepToString(repo.getDeviceVlinks("downVlinkId")));

		// Synchronising to the SCE presents every stored vlink as ADDED: 2 up plus 1 down.
		DeviceVLinks[] toSynch = repo.getAllRepositoryInfoToSynch(sce).getAllVlinks();
		assertEquals(3, toSynch.length);
		assertAllStatus(VLinkData.STATUS_ADDED, toSynch);

		String text = repo.toString();
		assertTrue(text, text.startsWith("DeviceIndicesData: name=devR, sysName=host, sce=sceR, giaddr=10.2.0.1;;10.2.0.2"));
		assertTrue(text, text.contains("VLink devR_Cable1/0-upstream1: id=2, direction=up, speed=1000"));

		// A name never written gives an empty giaddr, no aliases and a toString without the device
		// header.
		DeviceRepositoryData missing = new DeviceRepositoryData(LOG, "devR-missing");
		assertEquals("", missing.getFormatedInfo(false)[DeviceRepositoryData.REPOSITORY_DATA_GIADDR_POS]);
		assertEquals(0, missing.GetDeviceAliases().length);
		assertFalse(missing.toString().contains("DeviceIndicesData"));
	}

	@Test
	public void renamesMovesAliasesReplacesAndClearsDevices() throws Exception {
		SceObject sce = sce("sceD", 1, 9);
		// Both devices share SCE sceD, so their vlinks draw ids from the same range 1..9.
		write("devDyn", sce, "10.3.0.1;10.3.0.2", plain(1), new VLinkData());
		write("devOther", sce, "10.3.0.9", plain(1), new VLinkData());
		DeviceRepositoryData other = new DeviceRepositoryData(LOG, "devOther");

		// Returns true only for a device that exists, and the new host name shows in toString.
		assertTrue(other.setDeviceHostName("devOther", "other-host"));
		assertTrue(other.toString().contains("sysName=other-host"));
		assertFalse(other.setDeviceHostName("devD-missing", "x"));

		VLinkData moved = new VLinkData();
		assertTrue(other.takeGiaddrValueFromDevice("10.3.0.2", "devOther", null, "devDyn", moved));
		assertTrue(moved.toString().contains("Added aliases=[10.3.0.2]"));
		assertArrayEquals(new String[] {"10.3.0.9", "10.3.0.2"}, other.GetDeviceAliases());
		assertArrayEquals(new String[] {"10.3.0.1"}, new DeviceRepositoryData(LOG, "devDyn").GetDeviceAliases());

		DeviceData staticDevice = new DeviceData("devStatic", "static-host", (short) 2, false);
		staticDevice.setSce(sce.getSceName(), sce);
		DeviceRepositoryData stat = new DeviceRepositoryData(LOG, "devStatic");
		VLinkData replaced = new VLinkData();
		assertTrue(stat.createStaticInsteadOfDynamicDevice(staticDevice, "10.3.0.1", "devDyn", replaced));
		assertEquals("[devDyn_Cable1/0-upstream0, devDyn_Cable1/0-downstream]", names(replaced.getAllVlinks()));
		assertAllStatus(VLinkData.STATUS_DELETED, replaced.getAllVlinks());
		assertFalse(DeviceRepositoryData.getAllDevices().containsKey("devDyn"));
		assertArrayEquals(new String[] {"10.3.0.1"}, stat.GetDeviceAliases());
		assertFalse("the dynamic device is gone",
				stat.createStaticInsteadOfDynamicDevice(staticDevice, "10.3.0.1", "devDyn", new VLinkData()));

		// Clears devOther: its two vlinks are DELETED and both aliases, including the one taken
		// from devDyn, are removed.
		VLinkData cleared = other.clearRepository(false);
		assertEquals(2, cleared.getAllVlinks().length);
		assertAllStatus(VLinkData.STATUS_DELETED, cleared.getAllVlinks());
		assertTrue(cleared.toString().contains("removed aliases=[10.3.0.9, 10.3.0.2]"));
		assertFalse(DeviceRepositoryData.getAllDevices().containsKey("devOther"));
	}

	/** Subscribers named "s4-..." of the giaddr value on the vlink, after last, at most bulk of them. */
	private static String subs(int vlinkId, String direction, long giaddr, String last, int bulk) {
		// The "s4-" prefix keeps the query to this test's subscribers in the shared database.
		return Arrays.toString(new SceRepositoryData().getSubscribersRelatedToVlink(vlinkId, direction, giaddr, last,
				bulk, "s4-"));
	}

	@Test
	public void untiesAndRetargetsSubscribers() {
		DataRepository db = DBFactory.getDataRepository();
		long giaddr = 4001, assigned = 4002, renumbered = 4003, deviceIp = (10L << 24) + (4 << 16) + 9;
		db.addSubscriber("s4-a", giaddr, 1, 1);
		db.addSubscriber("s4-b", giaddr, 2, 1);
		db.addSubscriber("s4-c", assigned, 1, 1);
		db.addSubscriber("s4-d", deviceIp, 3, 3);
		DeviceRepositoryData repo = new DeviceRepositoryData(LOG, "devS");

		DeviceVLinks up1 = new DeviceVLinks("devS_up", (short) 0, 0, 0, 1, 0, 1);
		// Only s4-a is returned. The down query below still lists both s4-a and s4-b, so the up
		// vlink removal leaves their down value in place.
		assertEquals(Arrays.asList("s4-a"), repo.removeVlinksFromSubs(new DeviceVLinks[] {up1}, giaddr));
		assertEquals("[]", subs(1, "upVlinkId", giaddr, null, 10));
		// Name-sorted, after the last index, at most the bulk size; "upVlinkId" is up, anything else down.
		assertEquals("[s4-a, s4-b]", subs(1, "down", giaddr, null, 10));
		assertEquals("[s4-b]", subs(1, "down", giaddr, "s4-a", 10));
		assertEquals("[s4-a]", subs(1, "down", giaddr, null, 1));

		// Works on every subscriber with that giaddr value and returns their names; s4-c then no
		// longer matches down vlink 1.
		assertEquals(Arrays.asList("s4-c"), repo.removeVlinksFromSubsAssignedToGiaddr(assigned));
		assertEquals("[]", subs(1, "down", assigned, null, 10));

		// Every subscriber on the old value moves to the new one, so the two subscribers are found
		// only under 4003.
		repo.updateSubsGiaddrValue(new long[] {giaddr}, renumbered);
		assertEquals("[]", subs(1, "down", giaddr, null, 10));
		assertEquals("[s4-a, s4-b]", subs(1, "down", renumbered, null, 10));

		// The dotted IP is matched against the packed value; s4-d keeps its vlink but is then
		// found under giaddr 0.
		repo.clearGiaddrPropertiesFromDB("10.4.0.9");
		assertEquals("[]", subs(3, "upVlinkId", deviceIp, null, 10));
		assertEquals("[s4-d]", subs(3, "upVlinkId", 0, null, 10));
	}

	@Test
	public void sceViewsListFreeAndUsedVlinksAndRemoveTheSce() throws Exception {
		// Ids 1..4, so the SCE can hold at most four vlinks per direction.
		SceObject sceObject = sce("sceV", 1, 4);
		String sce = sceObject.getSceName();
		write("devV", sceObject, "10.5.0.1", plain(3), new VLinkData());
		write("devV2", sceObject, "10.5.0.2", plain(1), new VLinkData());
		SceRepositoryData data = new SceRepositoryData();

		// The range size, 4 - 1 + 1.
		assertEquals(4, data.getSceMaxPossibleVlinks(sce));
		// Up ids 1-4 and down ids 1-2 are used.
		assertEquals("[down3, down4]", names(data.getNonExistingVlinks(sceObject).getAllVlinks()));
		// Sorted by name across devices, from the start when last is null and capped at 3;
		// "devV2_" sorts before "devV_" because '2' comes before '_'.
		assertEquals("[devV2_Cable1/0-downstream, devV2_Cable1/0-upstream0, devV_Cable1/0-downstream]",
				names(data.getVLinksInRange(sce, null, 3)));
		// Starts after the given name, keeps only the prefix and returns at most 2.
		assertEquals("[devV_Cable1/0-upstream0, devV_Cable1/0-upstream1]",
				names(data.getVLinksInRangeWithPrefix(sce, "devV_Cable1/0-downstream", 2, "devV_")));
		assertEquals("[devV2_Cable1/0-downstream, devV2_Cable1/0-upstream0]",
				names(data.getVLinksInRangeWithPrefix(sce, null, 10, "devV2_")));

		// One VLinkData per device on the SCE. removed[0] holds devV's four vlinks, three up and
		// one down.
		VLinkData[] removed = data.removeSceFromVLM(sce);
		assertEquals(2, removed.length);
		assertEquals(4, removed[0].getAllVlinks().length);
		assertAllStatus(VLinkData.STATUS_DELETED, removed[0].getAllVlinks());
		assertFalse(DeviceRepositoryData.getAllDevices().containsKey("devV"));
		assertEquals(0, data.getVLinksInRange(sce, null, 10).length);
		// Once removed, the SCE reports no capacity and no vlinks.
		assertEquals(0, data.getSceMaxPossibleVlinks(sce));
	}

	@Test
	public void aTooSmallSceRangeWritesNothing() throws Exception {
		VLinkData stored = new VLinkData();
		// Two upstream vlinks need two up ids; the range holds one.
		assertNull(write("devTiny", sce("sceTiny", 1, 1), "10.6.0.1", plain(2), stored));
		assertEquals(0, stored.getAllVlinks().length);
		assertFalse(DeviceRepositoryData.getAllDevices().containsKey("devTiny"));
	}

	@Test
	public void aWidebandInterfaceWithoutPrimaryChannelWritesNothing() throws Exception {
		Observed observed = plain(1);
		// The collection is read back under the description key given to mac().
		DeviceMacLayerData mac = (DeviceMacLayerData) observed.getMacLayerCollection().get("Cable1/0");
		mac.addWideBand(new DeviceWideBandData(3, 80, "Wideband-Cable1/0/0", 0, "7"),
				new WbInterface(80, "Wideband-Cable1/0/0"), false);
		// The wideband interface has no primary channel, so the write throws and the device is not
		// created.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> write("devNoPrimary", sce("sceE", 1, 9), "10.7.0.1", observed, new VLinkData()));
		assertEquals("No primary channel for mac layer Cable1/0", e.getMessage());
		assertFalse(DeviceRepositoryData.getAllDevices().containsKey("devNoPrimary"));
	}
}
