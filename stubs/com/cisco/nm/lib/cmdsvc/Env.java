/*
 * Stand-in for the command service library's settings, which are not available here. Only the error
 * log switch that CmdSvcsUtil turns off while connecting and then puts back. Nothing in these
 * stand-ins logs, so it only holds the value.
 */
package com.cisco.nm.lib.cmdsvc;

public class Env {
	public static boolean _err = true;
}
