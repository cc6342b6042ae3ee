package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.ResourcesUtil;

/** The user-facing text of the default locale. */
public class SDResourceBundle {

	private SDResourceBundle() {
	}

	public static String getI18nMsg(String key) {
		return ResourcesUtil.getInstance().getResourceBundle(null).getString(key);
	}
}
