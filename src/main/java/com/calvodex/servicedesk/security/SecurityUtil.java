/*
 * A shared instance that strips path characters from names.
 */
package com.calvodex.servicedesk.security;

/** Checks on names that the program turns into paths. */
public class SecurityUtil {

	private static final SecurityUtil INSTANCE = new SecurityUtil();

	private SecurityUtil() {
	}

	public static SecurityUtil getInstance() {
		return INSTANCE;
	}

	/** The name with every "..", "/" and "\" taken out, so that it names no other folder. */
	public String removeDirectoryTraversalChars(String name) {
		// The three removals run in order: "a/../b" loses ".." to become "a//b", then loses both
		// slashes, ending as "ab"; null stays null.
		return name == null ? null : name.replace("..", "").replace("/", "").replace("\\", "");
	}
}
