/*
 * Stand-in for the command service library's choice of how a session writes commands, which is not
 * available here. CmdSvc always writes a command as one whole line, which is what Block asks for.
 */
package com.cisco.nm.lib.cmdsvc;

public enum SessionWriter {
	Block
}
