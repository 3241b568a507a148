/*
 * Turns device CLI output into key/value pairs. Output containing either error marker is rejected.
 * Otherwise it is split into lines, and each line that starts with the given prefix after trimming
 * is split on whitespace. The tokens at index_number and index_id become the key and value. Every
 * result goes into one static Hashtable that each parse clears first, so all callers get the same
 * table, and any later parse empties and refills it.
 */
package com.lanravo.vlink.cli;

import java.util.Hashtable;

public class ParseUtil {
	private static Hashtable<String, String> ht = new Hashtable<String, String>();
	private static final String STARTS_WITH_RFCHANNEL = "rf-channel";
	private static final String STARTS_WITH_CABLE_RFCHANNEL = "cable rf-channel";

	public static Hashtable<String, String> parseCLIOutput(String output,
														   String line_string_startsWith,
														   int line_startswith,
														   int line_endswith,
														   int index_number,
														   int index_id) {
		clearHashtable();
		if (-1 == output.indexOf("Bad command") && -1 == output.indexOf("Invalid input detected")) {
			String[] splitlines = output.split("\\n");
			// Start equal to the line count just leaves the loop empty; greater returns the
			// cleared table.
			if(line_startswith>splitlines.length)
				return ht;
			if(splitlines.length<=line_endswith || 0 == line_endswith)
				line_endswith = splitlines.length;
			for (int i = line_startswith; i < line_endswith; i++) {
				String line = splitlines[i];
				if (line != null && line.length() > 0) {
					processLine(line, line_string_startsWith, index_number, index_id);
				}
			}
		}
		return ht;
	}
	
	public static Hashtable<String, String> parseCLIOutput(String output,
			   String line_string_startsWith,
			   int index_number,
			   int index_id) {
		clearHashtable();
		if (-1 == output.indexOf("Bad command") && -1 == output.indexOf("Invalid input detected")) {
			String[] splitlines = output.split("\\n");
			for (int i = 0; i < splitlines.length; i++) {
				String line = splitlines[i];
				if (line != null && line.length() > 0) {
						processLine(line, line_string_startsWith, index_number, index_id);
				}
			}
		}
		return ht;
	}
	
	public static void processLine(String line, String line_string_startsWith, 
			int index_number,
			int index_id){
		// The "-1" defaults are never stored; only lines with the prefix add an entry.
		String key = "-1";
		String value = "-1";
		line = line.trim();
		if (line.startsWith(line_string_startsWith)) {
			String[] splitstring = line.split("\\s+");	
			// Example: "rf-channel 3 frequency 555000000" with index_number 1 and index_id 3
			// stores key "3", value "555000000". An index past the token count throws
			// ArrayIndexOutOfBoundsException to the caller.
			key =  splitstring[index_number];
			value = splitstring[index_id];
			ht.put(key, value);
		}
	}

	// Getters

	public Hashtable<String, String> getHashtable() {
		return ht;
	}

	public static void clearHashtable() {
		ht.clear();
	}

	public static void println(Object o) {
		System.out.println(o);
	}

	public static void println() {
		System.out.println();
	}

	public static void print(Object o) {
		System.out.print(o);
	}

	public static void printerr(Object o) {
		System.err.println("ERROR: " + o);
	}

}
