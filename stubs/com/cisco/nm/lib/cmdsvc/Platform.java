/*
 * Stand-in for the command service library's list of device command-line dialects, which is not
 * available here. The one dialect here has prompts that end in '>' or '#'.
 */
package com.cisco.nm.lib.cmdsvc;

public enum Platform {
	IOS
}
