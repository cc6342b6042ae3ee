/*
 * A shared instance that logs each reported database write at INFO level, naming the thread that
 * made it.
 */
package com.calvodex.servicedesk.utils;

import java.util.List;
import java.util.logging.Logger;

/** Records each database write with the request thread that made it, so that a request that should only read can be seen to write. */
public class CSRFDetectionUtil {

	private static final CSRFDetectionUtil INSTANCE = new CSRFDetectionUtil();
	private static final Logger LOGGER = Logger.getLogger(CSRFDetectionUtil.class.getName());

	private CSRFDetectionUtil() {
	}

	public static CSRFDetectionUtil getInstance() {
		return INSTANCE;
	}

	/** The written tables, the operation (DataObject.INSERT, UPDATE or DELETE) and the caller's flag. */
	public void recordDBModification(List<String> tableNames, int operation, boolean flag) {
		// The log line is the only record kept, and the thread name is taken from the calling
		// thread, so this must be called on the thread that wrote.
		LOGGER.info("Thread " + Thread.currentThread().getName() + " wrote (operation " + operation + ", " + flag + ") to " + tableNames);
	}
}
