/*
 * Stand-in for the command service library's answer to one command, which is not available here.
 */
package com.cisco.nm.lib.cmdsvc;

public class Response {
	/**
	 * What the device printed up to the next prompt, without the echoed command, if any, and
	 * without the prompt.
	 */
	public String data;

	Response(String data) {
		this.data = data;
	}
}
