/*
 * Reads the proxy setting, the first NetworkProxyDetails row, into a map of strings for callers
 * that open outgoing connections, or gives null.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.HashMap;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The installation's proxy for outgoing connections (table NetworkProxyDetails). */
public class HttpClientUtil {

	private static final Logger LOGGER = Logger.getLogger(HttpClientUtil.class.getName());

	private HttpClientUtil() {
	}

	/**
	 * proxyHost, proxyPort, proxyUsername and proxyPassword (empty when the proxy needs none); null
	 * when no proxy is configured or it cannot be read.
	 */
	public static HashMap<String, String> fetchProxyDetails() {
		try {
			// A null criteria reads every row, and the containsTable check below covers a read
			// that found none.
			DataObject proxies = DataAccessUtil.getInstance().get("NetworkProxyDetails", null);
			if (!proxies.containsTable("NetworkProxyDetails")) {
				return null;
			}
			// Only the first row is used, and any other rows are ignored.
			Row proxy = proxies.getFirstRow("NetworkProxyDetails");
			HashMap<String, String> details = new HashMap<>();
			details.put("proxyHost", proxy.getString("PROXYHOST"));
			// PROXYPORT is read as an object and turned into text, so 8080 becomes "8080".
			details.put("proxyPort", String.valueOf(proxy.get("PROXYPORT")));
			details.put("proxyUsername", Objects.toString(proxy.getString("USERNAME"), ""));
			details.put("proxyPassword", Objects.toString(proxy.getString("PASSWORD"), ""));
			return details;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to read the proxy details", e);
			// A read failure is logged and reported as null, the same as having no proxy.
			return null;
		}
	}
}
