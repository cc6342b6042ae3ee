/*
 * A shared instance that formats record ids for display.
 */
package com.calvodex.servicedesk.setup.util;

/** The ids of records as users see them. */
public class DelimiterUtil {

	private static final DelimiterUtil INSTANCE = new DelimiterUtil();

	private DelimiterUtil() {
	}

	public static DelimiterUtil getInstance() {
		return INSTANCE;
	}

	/** The record's id as shown: the records of every module show their plain id here. */
	public String getModifiedModuleID(String module, Long id) {
		// The module is not read, and a null id becomes the text "null".
		return String.valueOf(id);
	}
}
