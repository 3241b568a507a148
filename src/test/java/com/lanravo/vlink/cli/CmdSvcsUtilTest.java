/*
 * Exercises CmdSvcsUtil against a local telnet CLI device that is started once for the class and
 * answers three commands from a scripted file, with fixed user and passwords. The tests cover
 * login and enable, parsing command output into key-value pairs, and the pairs kept per IP. They
 * also cover trap configuration and disconnect. Null results are checked for empty arguments, a
 * refused login and a closed port. Each test opens its own session, which is closed after it.
 */
package com.lanravo.vlink.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cisco.nm.lib.cmdsvc.CmdSvc;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.CliDeviceStandIn;

public class CmdSvcsUtilTest {
	private static final String IP = "127.0.0.1";
	private static final String MODEMS = "show cable modem";
	private static final String INTERFACES = "show ip interface brief";
	private static final String REFUSED_HOST = "snmp-server host 10.0.0.9 version 2c public udp-port 162";
	@ClassRule
	public static TemporaryFolder root = new TemporaryFolder();
	private static CliDeviceStandIn device;
	private final CmdSvcsUtil util = new CmdSvcsUtil();
	private CmdSvc cmdsvc;

	@BeforeClass
	public static void startDevice() throws Exception {
		root.newFolder("config");
		// Points vlink.codeRoot at the temporary folder, whose config folder is made first, before
		// any session is opened.
		System.setProperty("vlink.codeRoot", root.getRoot().getPath());
		File answers = root.newFile("answers.txt");
		Files.write(answers.toPath(), Arrays.asList(
				"command: " + MODEMS,
				"MAC Address    IP Address  I/F        MAC State  Prim Sid",
				"0010.1111.0001 10.1.1.11   C5/0/0/U0  online     1",
				"0010.1111.0002 10.1.1.12   C5/0/0/U1  online     2",
				"command: " + INTERFACES,
				"Interface   IP-Address  OK? Method Status Protocol",
				"Cable5/0/0  10.1.1.1    YES NVRAM  up     up",
				"command: " + REFUSED_HOST,
				"% Invalid input detected at '^' marker."));
		// Port 0 here, and the tests always connect to the port that getPort reports.
		device = new CliDeviceStandIn(0, "admin", "secret", "enpw", answers);
		device.start();
	}

	@AfterClass
	public static void stopDevice() throws Exception {
		device.stop();
	}

	@After
	public void closeSession() throws Exception {
		// connect stores the session even when it is null, and a test that never connects leaves
		// the field null, so there is nothing to close.
		if (cmdsvc != null) {
			cmdsvc.close();
		}
	}

	private CmdSvc connect(String password, String enablePassword) throws Exception {
		cmdsvc = util.ConnectDevice(IP, "admin", password, enablePassword, "telnet", device.getPort());
		return cmdsvc;
	}

	/**
	 * Builds the expected map from alternating keys and values; an odd count throws
	 * ArrayIndexOutOfBoundsException on the missing value.
	 */
	private static Map<String, String> pairs(String... keysAndValues) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	@Test
	public void connectsAndEnables() throws Exception {
		assertNotNull(connect("secret", "enpw"));
		assertTrue(util.isConnected());
	}

	@Test
	public void staticExecuteCLIParsesOnlyTheLineRange() throws Exception {
		connect("secret", "enpw");
		// Both modem lines start with 0010, yet only the first pair is expected, so the range
		// arguments must keep the second line out.
		assertEquals(pairs("0010.1111.0001", "10.1.1.11"),
				CmdSvcsUtil.executeCLI(cmdsvc, MODEMS, "0010", 1, 2, 0, 1));
	}

	@Test
	public void cachedPairsAreReadBackWithoutSessionAndClearStartsTheFileAgain() throws Exception {
		connect("secret", "enpw");
		// The instance method keeps the pairs of each call; asked later with a null session, it
		// gives back all three pairs from both commands.
		util.executeCLI(cmdsvc, MODEMS, "0010", 0, 1);
		util.executeCLI(cmdsvc, INTERFACES, "Cable", 0, 1);
		assertEquals(pairs("0010.1111.0001", "10.1.1.11", "0010.1111.0002", "10.1.1.12", "Cable5/0/0", "10.1.1.1"),
				util.executeCLI(null, MODEMS, "0010", 0, 1));
		// After clear, only pairs read since then are kept, so what is read back for the IP is the
		// interface pair alone.
		util.clear();
		util.executeCLI(cmdsvc, INTERFACES, "Cable", 0, 1);
		assertEquals(pairs("Cable5/0/0", "10.1.1.1"), util.readFile(IP));
	}

	@Test
	public void configuresSnmpServerForTraps() throws Exception {
		connect("secret", "enpw");
		assertTrue(util.snmpServerConfigurationForTraps(cmdsvc, "public", "10.0.0.5", 162));
	}

	@Test
	public void enablesTrapsAtInterfaceLevel() throws Exception {
		connect("secret", "enpw");
		assertTrue(util.enableTrapsAtInterfaceLevel(cmdsvc, "Cable5/0/0"));
	}

	@Test
	public void disconnectEndsTheSession() throws Exception {
		connect("secret", "enpw");
		util.disconnectDevice(cmdsvc);
		// On the closed session, the static call returns null instead of a table.
		assertNull(CmdSvcsUtil.executeCLI(cmdsvc, MODEMS, "0010", 0, 0, 0, 1));
	}

	// Within the timeout only if the refused login is not retried with the default 10 s waits.
	@Test(timeout = 5000)
	public void refusedLoginGivesNull() throws Exception {
		assertNull(connect("wrong", "enpw"));
		assertFalse(util.isConnected());
	}

	@Test
	public void emptyIpProtocolOrUserGivesNull() throws Exception {
		int port = device.getPort();
		// Each empty argument alone gives null, while the other two stay valid.
		assertNull(util.ConnectDevice("", "admin", "secret", "enpw", "telnet", port));
		assertNull(util.ConnectDevice(IP, "admin", "secret", "enpw", "", port));
		assertNull(util.ConnectDevice(IP, "", "secret", "enpw", "telnet", port));
	}

	@Test
	public void deviceDownGivesNullAfterRetries() throws Exception {
		int closedPort;
		// The port comes from a socket closed at once, so nothing listens there when the connect
		// is tried.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// Two attempts with a short access timeout keep the failing connect brief.
		util.setAttempts(2);
		util.setAccessTimeout(10);
		assertNull(util.ConnectDevice(IP, "admin", "secret", "enpw", "telnet", closedPort));
	}

	// Without enable the device refuses "conf t".
	@Test
	public void trapConfigurationRefusedByTheDeviceGivesFalse() throws Exception {
		// A null enable password leaves the session unprivileged.
		connect("secret", null);
		assertFalse(util.snmpServerConfigurationForTraps(cmdsvc, "public", "10.0.0.5", 162));
	}

	// The refused command must not leave the session in configuration mode, where "conf t" fails.
	@Test
	public void refusedTrapConfigurationLeavesConfigurationMode() throws Exception {
		connect("secret", "enpw");
		assertFalse(util.snmpServerConfigurationForTraps(cmdsvc, "public", "10.0.0.9", 162));
		assertTrue(util.snmpServerConfigurationForTraps(cmdsvc, "public", "10.0.0.5", 162));
	}

	@Test
	public void badCommandAfterGoodOneGivesEmptyTable() throws Exception {
		connect("secret", "enpw");
		// The good command gives two modems. The misspelled "modems" has no scripted answer, so it
		// gives an empty table rather than the previous output.
		assertEquals(2, CmdSvcsUtil.executeCLI(cmdsvc, MODEMS, "0010", 0, 0, 0, 1).size());
		assertTrue(CmdSvcsUtil.executeCLI(cmdsvc, "show cable modems", "0010", 0, 0, 0, 1).isEmpty());
	}
}
