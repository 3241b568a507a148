/*
 * Stand-in for the command service library's exception for a refused login or enable, which is not
 * available here. A refused login says "Authentication failed" in its message.
 */
package com.cisco.nm.lib.cmdsvc;

public class AuthException extends CmdSvcException {
	public AuthException(String message) {
		super(message);
	}
}
