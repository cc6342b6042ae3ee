/*
 * Keeps one instance, made when the class loads behind a private constructor and reached through
 * getInstance; it adds nothing, so all work is done by inherited methods.
 */
package com.calvodex.sdpod.v3api.utils;

/** The V3 API's handle on the data-access layer; it reads and writes as the program's one does. */
public class DataAccessUtil extends com.adventnet.servicedesk.utils.DataAccessUtil {

	private static final DataAccessUtil INSTANCE = new DataAccessUtil();

	private DataAccessUtil() {
	}

	public static DataAccessUtil getInstance() {
		return INSTANCE;
	}
}
