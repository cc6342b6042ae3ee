package com.calvodex.mdh;

/** The help desk that the current thread works on. */
public class MDHThreadLocal {

	private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<>();

	private MDHThreadLocal() {
	}

	public static Long getHelpdesk() {
		return HELPDESK.get();
	}

	public static void setHelpdeskId(Long helpdeskId) {
		if (helpdeskId == null) {
			HELPDESK.remove();
		} else {
			HELPDESK.set(helpdeskId);
		}
	}
}
