/*
 * Wraps one ResourceBundle chosen at construction, so every lookup through an instance uses the
 * same locale.
 */
package com.adventnet.servicedesk.utils;

import javax.servlet.http.HttpServletRequest;

/** The user-facing text of the request's locale. */
public class SDResourceBundle {

	private final java.util.ResourceBundle bundle;

	public SDResourceBundle(HttpServletRequest request) {
		this.bundle = ResourcesUtil.getInstance().getResourceBundle(request);
	}

	/** The user's text: users have no language of their own here, so it is the default one. */
	public SDResourceBundle(Long userId) {
		this.bundle = ResourcesUtil.getInstance().getResourceBundle(null);
	}

	public String getString(String key) {
		// A missing key throws MissingResourceException rather than returning null.
		return bundle.getString(key);
	}

	/** The text with {0}, {1}, ... replaced by the arguments. */
	public String getString(String key, Object[] args) {
		// MessageFormat treats a single quote as the start of quoted text. The stored text must
		// therefore write an apostrophe as two quotes, or the placeholders after it are left
		// unreplaced.
		return java.text.MessageFormat.format(bundle.getString(key), args);
	}
}
