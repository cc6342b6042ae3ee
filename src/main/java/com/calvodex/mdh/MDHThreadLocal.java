/*
 * Each thread has its own help desk id and its own map of further values, while the user comes
 * from the credential associated with the request. The web and directory checks below are derived
 * from these two.
 */
package com.calvodex.mdh;

import com.adventnet.authentication.filter.AssociateCredential;

import java.util.HashMap;
import java.util.Map;

/** The help desk, the user and further details that the current thread works with. */
public class MDHThreadLocal {

	private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<>();
	/**
	 * Each thread's map is created on first use and keeps its entries until they are removed one
	 * at a time.
	 */
	private static final ThreadLocal<Map<String, Object>> ADDITIONAL_INFO = ThreadLocal.withInitial(HashMap::new);

	private MDHThreadLocal() {
	}

	public static Long getHelpdesk() {
		return HELPDESK.get();
	}

	public static void setHelpdeskId(Long helpdeskId) {
		// Null removes the entry rather than storing null, so getHelpdesk then returns null, just
		// as on a thread that never set a desk.
		if (helpdeskId == null) {
			HELPDESK.remove();
		} else {
			HELPDESK.set(helpdeskId);
		}
	}

	/** The user whose credential is associated with the current request. */
	public static Long getUserId() {
		return AssociateCredential.getUserId();
	}

	public static Object getAdditionalInfo(String key) {
		return ADDITIONAL_INFO.get().get(key);
	}

	public static void setAdditionalInfo(String key, Object value) {
		ADDITIONAL_INFO.get().put(key, value);
	}

	public static void removeAdditionalInfo(String key) {
		ADDITIONAL_INFO.get().remove(key);
	}

	/** The thread serves a signed-in user's request, not a job. */
	public static boolean isRequestFromWeb() {
		return getUserId() != null;
	}

	/** The thread works in the enterprise-wide directory: on no single help desk. */
	public static boolean isESMDirectory() {
		return getHelpdesk() == null;
	}
}
