/*
 * Stand-in for the command service library's checked exception, which is not available here: a
 * device session failed (no connection, no prompt in time, a closed session, an unknown protocol).
 */
package com.cisco.nm.lib.cmdsvc;

public class CmdSvcException extends Exception {
	public CmdSvcException(String message) {
		super(message);
	}
}
