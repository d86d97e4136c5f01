package com.evrozo.client;

import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;

/**
 * The phone's file system roots.
 */
final class FileRoots {

	private FileRoots() {
	}

	/**
	 * The first root the phone reports, as a folder path in the form normalizePath gives (such
	 * as "/root1/", the form of the other download folders), or null when the phone reports none.
	 */
	static String getRootPath() {
		Enumeration roots = FileSystemRegistry.listRoots();
		if (!roots.hasMoreElements()) {
			return null;
		}
		// A root named "root1/" comes back as "/root1/".
		return StringUtils.normalizePath((String) roots.nextElement());
	}
}
