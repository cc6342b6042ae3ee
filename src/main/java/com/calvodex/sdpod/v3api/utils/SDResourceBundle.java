/*
 * Each call fetches the bundle anew from ResourcesUtil and tests containsKey before getString,
 * since getString throws MissingResourceException for an absent key.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.ResourceBundle;

/** The user-facing text of the default locale. */
public class SDResourceBundle {

	private SDResourceBundle() {
	}

	/** The text of the key; a text that is no key (e.g. the name a user gave a filter) is shown as it is. */
	public static String getI18nMsg(String key) {
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(null);
		return bundle.containsKey(key) ? bundle.getString(key) : key;
	}
}
