/*
 * Stand-in for the management framework's file manager, which is not available here. Only the code
 * root, the folder under which CmdSvcsUtil keeps config/<device IP>.csv.
 */
package com.pcube.management.framework.fsmanager;

import java.io.File;

public class FileManagerMBean {
	/**
	 * The folder named by the system property vlink.codeRoot, or else the working directory, always
	 * ending in a file separator.
	 */
	public static String getCodeRoot() {
		String root = System.getProperty("vlink.codeRoot", System.getProperty("user.dir"));
		return root.endsWith(File.separator) ? root : root + File.separator;
	}
}
