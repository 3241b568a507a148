/*
 * Stand-in for the device access attribute kinds, which are not available here. Only the three
 * credentials CmdSvcsUtil stores.
 */
package com.cisco.nm.dice.daa;

public enum DAAType {
	PRIMARY_USERNAME,
	PRIMARY_PASSWORD,
	ENABLE_PASSWORD
}
