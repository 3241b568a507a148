/*
 * Runs SnmpDeviceQueryObserver, mostly through DeviceQueryMngr, against a local SNMP agent. Before
 * each test the agent is loaded with the sample data, or with lines written to temporary files.
 * The tests check the state each query ends in and what reaches the repository. A bound UDP socket
 * that never reads serves as a device that does not answer, and a short timeout with no retries
 * keeps failing requests brief. Observers read the SNMP properties when they are made, so the port
 * must be set before each query; tests that point it at the silent socket rely on the next @Before
 * to put it back.
 */
package com.lanravo.vlink.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanravo.vlink.sce.SceContainer;
import com.lanravo.vlink.sce.SceObject;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import standin.SnmpAgentStandIn;

/**
 * Device queries against the SNMP agent stand-in serving the sample device, or data written here.
 * Each test has its own device name, as the repository is one for the whole process.
 */
public class DeviceQueryTest
{
	private static final Path SAMPLE = Paths.get("src/main/resources/example/device-snmp.txt");
	private static final String SCE = "sce-query-test";
	/**
	 * Prefix of a sysUpTime data line; each test appends a tick count, in hundredths of a second.
	 */
	private static final String UP_TIME = "1.3.6.1.2.1.1.3.0 t ";
	private static SnmpAgentStandIn agent;
	/** Bound but never read: a device that does not answer. */
	private static DatagramSocket silentDevice;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startAgent() throws Exception
	{
		agent = new SnmpAgentStandIn(0, SAMPLE).start();
		silentDevice = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// With 300 ms and no retries, a silent device fails after about 0.3 s, well inside the 5 s
		// waits.
		System.setProperty("vlink.snmp.timeout", "300");
		System.setProperty("vlink.snmp.retries", "0");
		SceContainer.getInstance().addSce(new SceObject(SCE, 1, 100));
	}

	@AfterClass
	public static void stopAgent() throws IOException
	{
		agent.stop();
		silentDevice.close();
		// Cleared so that later test classes get the default settings.
		System.clearProperty("vlink.snmp.port");
		System.clearProperty("vlink.snmp.timeout");
		System.clearProperty("vlink.snmp.retries");
	}

	@Before
	public void serveSample() throws Exception
	{
		// Restores the sample data and the agent's port, which an earlier test may have replaced
		// or pointed at the silent socket.
		agent.load(SAMPLE);
		System.setProperty("vlink.snmp.port", Integer.toString(agent.getPort()));
	}

	private static DeviceData device(String name)
	{
		DeviceData device = new DeviceData(name, name, (short) 1, false);
		device.setSce(SCE, SceContainer.getInstance().getSceObject(SCE));
		device.setDeviceIp("127.0.0.1");
		// startQuery finds devices in this process-wide container, so each device is registered
		// here.
		DeviceContainer.getInstance().addDevice(device);
		return device;
	}

	/**
	 * Queries the named device through the manager; returns the state it ended in.
	 */
	private static short query(String name) throws InterruptedException
	{
		DeviceData device = DeviceContainer.getInstance().getDevice(name);
		// The state is read only after waitForQuery, because queryCompleted records the final
		// status on the device before it wakes the waiters.
		DeviceQueryMngr.getInstance().startQuery(name, false);
		assertTrue(DeviceQueryMngr.getInstance().waitForQuery(name, 5000));
		return device.getQueryState();
	}

	private static DeviceRepositoryData repository(String name)
	{
		return new DeviceRepositoryData(Logger.getLogger(DeviceQueryTest.class), name);
	}

	/**
	 * The device's vlinks as listed by the repository, sorted by name, without their ids (given
	 * out over the whole SCE, so depending on the other tests).
	 */
	private static List<String> vlinks(String name)
	{
		List<String> vlinks = new ArrayList<String>();
		for (Object info : (List) repository(name).getFormatedInfo(true)[DeviceRepositoryData.REPOSITORY_DATA_VLINK_DATA_POS])
			vlinks.add(info.toString().replaceFirst(" id=\\d+", ""));
		return vlinks;
	}

	private Path data(String... lines) throws IOException
	{
		// A fresh temporary file on each call, removed by the rule after the test.
		return Files.write(folder.newFile().toPath(), Arrays.asList(lines));
	}

	@Test
	public void queryWritesMacLayersChannelsAndWidebandAsVlinks() throws Exception
	{
		device("cmts-write");
		assertEquals(DeviceQueryObserver.QUERY_COMPLETE, query("cmts-write"));
		// The upstream wideband's primary upstreams are its legacy channels, not vlinks of their own.
		assertEquals(Arrays.asList("cmts-write_Cable1/0/0-downstream0:1 down speed=100000000 channels=3",
				"cmts-write_Cable1/0/0-upstream:3 up speed=20000000 channels=3",
				"cmts-write_Cable1/0/1-downstream0:2 down speed=50000000 channels=2",
				"cmts-write_Cable1/0/1-upstream0 up speed=10000000 channels=1"), vlinks("cmts-write"));
		// The stored text lists the aliases and each channel with its kind, set and PIR. A
		// wideband's PIR is its ifSpeed less its primary channels' speeds, floored at 0, and its
		// cir is always 0, as addWideBand sets them.
		String stored = repository("cmts-write").toString();
		for (String channel : new String[] {"aliases=[10.1.0.1, 10.2.0.1]",
				"cmts-write_Wideband-Cable1/0/0:1-W1 [wideband, set=3, pir=16000000, cir=0",
				"cmts-write_Cable1/0/0-downstream1-L2 [legacy, set=2, pir=42000000",
				"cmts-write_Wideband-Cable1/0/1:2-W2 [wideband, set=1, pir=8000000, cir=0",
				"cmts-write_Cable1/0/0-upstream1-L2 [legacy, set=2, pir=10000000",
				"cmts-write_Cable1/0/1-upstream0 [legacy, set=1, pir=10000000"})
			assertTrue(stored, stored.contains(channel));
	}

	@Test
	public void secondQueryRecordsChangedSpeed() throws Exception
	{
		device("cmts-change");
		assertEquals(DeviceQueryObserver.QUERY_COMPLETE, query("cmts-change"));
		String sample = new String(Files.readAllBytes(SAMPLE));
		// Only the ifSpeed of ifIndex 22 changes, from 10 to 20 Mbit/s. The second query must
		// replace the stored speed, which shows on the fourth vlink in sorted order,
		// Cable1/0/1-upstream0.
		agent.load(data(sample.replace("1.3.6.1.2.1.2.2.1.5.22 u 10000000", "1.3.6.1.2.1.2.2.1.5.22 u 20000000")));
		assertEquals(DeviceQueryObserver.QUERY_COMPLETE, query("cmts-change"));
		assertEquals("cmts-change_Cable1/0/1-upstream0 up speed=20000000 channels=1", vlinks("cmts-change").get(3));
	}

	@Test
	public void stopRequestEndsQueryStopped() throws Exception
	{
		// The first request waits for its timeout, long after the stop request.
		System.setProperty("vlink.snmp.port", Integer.toString(silentDevice.getLocalPort()));
		DeviceData device = device("cmts-stop");
		// stopQueries sets the flag only while some query is running, so it must follow
		// startQuery. The flag is raised while the first GET waits on the silent socket, and the
		// check right after that GET wins over the no-answer failure.
		DeviceQueryMngr.getInstance().startQuery("cmts-stop", false);
		DeviceQueryMngr.getInstance().stopQueries();
		assertTrue(DeviceQueryMngr.getInstance().waitForQuery("cmts-stop", 5000));
		assertEquals(DeviceQueryObserver.QUERY_STOPPED, device.getQueryState());
	}

	@Test
	public void justRebootedDeviceIsPostponed() throws Exception
	{
		// 18000 ticks are 180 s, that is 3 minutes, within the 10-minute threshold. So after
		// sysName answers, the query is postponed with QUERY_STOPPED_FOR_CMTS_REBOOT.
		agent.load(data(UP_TIME + 18000, "1.3.6.1.2.1.1.5.0 s rebooted"));
		device("cmts-reboot");
		assertEquals(DeviceQueryObserver.QUERY_STOPPED_FOR_CMTS_REBOOT, query("cmts-reboot"));
	}

	@Test
	public void silentDeviceEndsQueryFailed() throws Exception
	{
		System.setProperty("vlink.snmp.port", Integer.toString(silentDevice.getLocalPort()));
		device("cmts-silent");
		// With no answer to the first GET, startQueryProcess returns QUERY_FAILURE rather than
		// throwing.
		assertEquals(DeviceQueryObserver.QUERY_FAILURE, query("cmts-silent"));
	}

	@Test
	public void debugQueryLeavesRepositoryAlone() throws Exception
	{
		device("cmts-debug");
		DeviceQueryObserver observer = DeviceQueryMngr.getInstance().startQuery("cmts-debug", true);
		// The manager does not keep a debug query, so waitForQuery would return at once. The loop
		// polls the observer's own status instead, up to 500 times 10 ms, about 5 s.
		for (int i = 0; i < 500 && (observer.getLastQueryStatusIdx() == DeviceQueryObserver.QUERY_NOT_STARTED
				|| observer.getLastQueryStatusIdx() == DeviceQueryObserver.QUERY_IN_PROCESS); i++)
			Thread.sleep(10);
		assertEquals(DeviceQueryObserver.QUERY_COMPLETE, observer.getLastQueryStatusIdx());
		assertEquals(2, observer.getMacLayerCollection().size());
		// An empty alias field shows that nothing reached the repository.
		assertEquals("", repository("cmts-debug").getFormatedInfo(false)[DeviceRepositoryData.REPOSITORY_DATA_GIADDR_POS]);
	}

	@Test
	public void toStringReportsWhatWasFound() throws Exception
	{
		// The observer runs on the test thread without the manager; close releases its SNMP
		// session.
		SnmpDeviceQueryObserver observer = new SnmpDeviceQueryObserver(device("cmts-report"));
		try
		{
			assertEquals(DeviceQueryObserver.QUERY_COMPLETE, observer.startQueryProcess());
			String report = observer.toString();
			for (String found : new String[] {"SysName=cmts1.example.net", "ip[1]=10.2.0.1",
					"up: If 13 Cable1/0/0-upstream0 type=129 speed=10000000 channel set=1",
					"Wideband 30 Wideband-Cable1/0/0:1 primary channels=[11, 12]"})
				assertTrue(report, report.contains(found));
		}
		finally
		{
			observer.close();
		}
	}

	@Test
	public void channelSetValuesAreConverted() throws Exception
	{
		// Row suffix 5.<set> becomes the key 5_<set>, that is, mac ifIndex 5 with set ids 1 to 3.
		String up = "1.3.6.1.4.1.4491.2.1.20.1.22.1.2.5.";
		String down = "1.3.6.1.4.1.4491.2.1.20.1.23.1.2.5.";
		agent.load(data(up + "1 x 0b", up + "2 x 0e:0f", up + "3 x 0b:0c", down + "1 x 0b", down + "2 x 0e:0f",
				down + "3 x 0b:0c"));
		// One octet gives decimal; several give hex text, from the octets as snmp4j shows them
		// (0e:0f) or from their characters (0b and 0c count as printable).
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("5_1", "11");
		expected.put("5_2", "0e0f");
		expected.put("5_3", "0b0c");
		SnmpDeviceQueryObserver observer = new SnmpDeviceQueryObserver(device("cmts-sets"));
		try
		{
			assertEquals(expected, observer.getUpChannelsMapping(observer.target));
			assertEquals(expected, observer.getDownChannelsMapping(observer.target));
		}
		finally
		{
			observer.close();
		}
	}

	@Test
	public void deviceIsUpAfterADayAnHourOrMoreMinutesThanTheThreshold() throws Exception
	{
		// 2 days; 1 hour; 12.5 minutes; 5 minutes; zero, with the threshold of 10 minutes.
		long[] ticks = {17280100, 360000, 75000, 30000, 0};
		// 12.5 minutes is 75000 ticks divided by 100 and then by 60, above the 10-minute
		// threshold. 17280100 is two days plus one second. 5 minutes and 0 fall within the
		// threshold.
		boolean[] up = {true, true, true, false, false};
		SnmpDeviceQueryObserver observer = new SnmpDeviceQueryObserver(device("cmts-uptime"));
		try
		{
			for (int i = 0; i < ticks.length; i++)
			{
				agent.load(data(UP_TIME + ticks[i]));
				assertEquals("ticks " + ticks[i], up[i], observer.isDeviceJustUp(observer.target));
			}
		}
		finally
		{
			observer.close();
		}
	}

	@Test
	public void uptimeAnsweredWithAnErrorStatusIsNoUptime() throws Exception
	{
		// An SNMP responder on a free loopback port that answers every request with genErr and
		// error index 1.
		Snmp failingDevice = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0")));
		failingDevice.addCommandResponder(new CommandResponder()
		{
			public <A extends Address> void processPdu(CommandResponderEvent<A> event)
			{
				PDU answer = (PDU) event.getPDU().clone();
				answer.setType(PDU.RESPONSE);
				answer.setErrorStatus(PDU.genErr);
				answer.setErrorIndex(1);
				try
				{
					event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
							event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), answer,
							event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
				}
				catch (MessageException e)
				{
					throw new IllegalStateException(e);
				}
			}
		});
		failingDevice.listen();
		// Addressed at the port the responder actually bound.
		CommunityTarget<UdpAddress> failing = new CommunityTarget<UdpAddress>(
				(UdpAddress) failingDevice.getMessageDispatcher().getTransportMappings().iterator().next()
						.getListenAddress(), new OctetString("public"));
		failing.setVersion(SnmpConstants.version2c);
		// A real two-day uptime lets the first call succeed before the failing target is asked.
		agent.load(data(UP_TIME + 17280100));
		SnmpDeviceQueryObserver observer = new SnmpDeviceQueryObserver(device("cmts-error"));
		try
		{
			assertTrue(observer.isDeviceJustUp(observer.target));
			// Not the previous answer's two days.
			assertFalse(observer.isDeviceJustUp(failing));
		}
		finally
		{
			observer.close();
			// Closed in finally so the responder's socket is released even when an assertion
			// fails.
			failingDevice.close();
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownQueryStateIsRefused()
	{
		SnmpDeviceQueryObserver observer = new SnmpDeviceQueryObserver(device("cmts-state"));
		try
		{
			// QUERY_STATUS.length is one past its last index, so setQueryState must refuse it with
			// IllegalArgumentException.
			observer.setQueryState((short) DeviceQueryObserver.QUERY_STATUS.length, null);
		}
		finally
		{
			observer.close();
		}
	}
}
