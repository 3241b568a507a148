/*
 * Stand-in for the command service library's session factory, which is not available here. Both
 * "telnet" and "ssh2" give a CmdSvc that runs plain text lines over TCP.
 */
package com.cisco.nm.lib.cmdsvc;

import java.net.InetAddress;

public class CmdSvcFactory {
	/**
	 * The platform is not looked at: there is one dialect here.
	 */
	public static CmdSvc create(String protocol, InetAddress address, int port, Platform platform)
			throws CmdSvcException {
		if (!"telnet".equals(protocol) && !"ssh2".equals(protocol)) {
			throw new CmdSvcException("Unknown protocol: " + protocol);
		}
		return new CmdSvc(address, port);
	}
}
