package com.lanravo.vlink.cli;

/**
 * Constants shared by the CLI helpers.
 */
public class Constants {
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
}
