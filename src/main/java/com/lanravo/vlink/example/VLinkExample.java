/*
 * Runs one device end to end on loopback. It serves SNMP data and CLI answers from two files,
 * taken from args or else the sample files, and registers an SCE and a device at 127.0.0.1. It
 * then queries the device through DeviceQueryMngr and prints the repository's aliases and vlinks.
 * Last, it runs one CLI command and prints the MAC-to-IP table. The agent's port reaches the query
 * only through the vlink.snmp.port property, and both local servers are stopped in finally.
 */
package com.lanravo.vlink.example;

import com.cisco.nm.lib.cmdsvc.CmdSvc;
import com.lanravo.vlink.VLMVersion;
import com.lanravo.vlink.cli.CmdSvcsUtil;
import com.lanravo.vlink.device.DeviceContainer;
import com.lanravo.vlink.device.DeviceData;
import com.lanravo.vlink.device.DeviceQueryMngr;
import com.lanravo.vlink.device.DeviceRepositoryData;
import com.lanravo.vlink.sce.SceContainer;
import com.lanravo.vlink.sce.SceObject;

import java.io.File;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;

import standin.CliDeviceStandIn;
import standin.SnmpAgentStandIn;

/**
 * Example: starts the SNMP agent and CLI device stand-ins on loopback ports with the given data
 * files (args: SNMP data file, CLI answers file; the sample files by default), queries the device
 * into the repository, prints its vlinks, and runs one command on its CLI.
 */
public class VLinkExample
{
	private static final String DEVICE_NAME = "cmts1";
	private static final String SCE_NAME = "sce1";
	private static final String USER = "admin";
	private static final String PASSWORD = "cisco";
	private static final String ENABLE_PASSWORD = "enable";

	public static void main(String[] args) throws Exception
	{
		File snmpFile = new File(args.length > 0 ? args[0] : "src/main/resources/example/device-snmp.txt");
		File cliFile = new File(args.length > 1 ? args[1] : "src/main/resources/example/device-cli.txt");
		System.out.println("VLM version " + VLMVersion.getVersion());

		SnmpAgentStandIn agent = new SnmpAgentStandIn(0, snmpFile.toPath()).start();
		CliDeviceStandIn cli = new CliDeviceStandIn(0, USER, PASSWORD, ENABLE_PASSWORD, cliFile);
		cli.start();
		// SnmpDeviceQueryObserver reads this property when it is made, which happens in
		// startQuery, so it must be set before the query starts; only the port differs from the
		// standard one.
		System.setProperty("vlink.snmp.port", Integer.toString(agent.getPort()));
		try
		{
			SceContainer.getInstance().addSce(new SceObject(SCE_NAME, 1, 100));
			DeviceData device = new DeviceData(DEVICE_NAME, DEVICE_NAME, (short) 1, false);
			// Ties the device to the SCE registered just above, looked up again by name.
			device.setSce(SCE_NAME, SceContainer.getInstance().getSceObject(SCE_NAME));
			device.setDeviceIp("127.0.0.1");
			DeviceContainer.getInstance().addDevice(device);

			// startQuery returns null and starts nothing if the device is not held or is already
			// being queried. waitForQuery gives false after 30 s, and that result is ignored here,
			// so a slow query prints whatever state the device has reached by then.
			DeviceQueryMngr.getInstance().startQuery(DEVICE_NAME, false);
			DeviceQueryMngr.getInstance().waitForQuery(DEVICE_NAME, 30000);
			System.out.println("Query: " + device);

			DeviceRepositoryData repository = new DeviceRepositoryData(Logger.getLogger(VLinkExample.class),
					DEVICE_NAME) {};
			Object[] info = repository.getFormatedInfo(true);
			System.out.println("Aliases: " + info[DeviceRepositoryData.REPOSITORY_DATA_GIADDR_POS]);
			// The count entry holds two Integers, printed as up then down.
			Integer[] counts = (Integer[]) info[DeviceRepositoryData.REPOSITORY_DATA_VLINK_COUNT_POS];
			System.out.println("Vlinks: " + counts[0] + " up, " + counts[1] + " down");
			for (Object vlink : (List) info[DeviceRepositoryData.REPOSITORY_DATA_VLINK_DATA_POS])
				System.out.println("  " + vlink);

			CmdSvcsUtil cmdSvcsUtil = new CmdSvcsUtil();
			// Telnet to the CLI server's own port, with the same user and passwords it was started
			// with.
			CmdSvc session = cmdSvcsUtil.ConnectDevice("127.0.0.1", USER, PASSWORD, ENABLE_PASSWORD, "telnet",
					cli.getPort());
			Hashtable<String, String> modems = CmdSvcsUtil.executeCLI(session, "show cable modem", "0", 1, 0, 0, 1);
			System.out.println("Cable modems (MAC = IP): " + modems);
			cmdSvcsUtil.disconnectDevice(session);
		}
		finally
		{
			// Stopped even when a step above throws, so neither server outlives main.
			cli.stop();
			agent.stop();
		}
	}
}
