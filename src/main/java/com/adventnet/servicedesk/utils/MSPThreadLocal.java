/*
 * Holds a per-thread map, created empty on first access, that callers read and write directly.
 * Values put on one thread are never seen by another thread.
 */
package com.adventnet.servicedesk.utils;

import java.util.HashMap;
import java.util.Map;

/** The customer context of the current thread in the MSP edition; key "1" holds the account id ("0": all accounts). */
public class MSPThreadLocal {

	private static final ThreadLocal<Map<String, Object>> CONTEXT = ThreadLocal.withInitial(HashMap::new);

	private MSPThreadLocal() {
	}

	public static Map<String, Object> get() {
		return CONTEXT.get();
	}
}
