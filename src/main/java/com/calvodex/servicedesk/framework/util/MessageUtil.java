/*
 * Builds the status-and-message object of an API response from a translated key, through one
 * shared instance.
 */
package com.calvodex.servicedesk.framework.util;

import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.util.List;

import org.json.JSONObject;

/** The status messages of the API's responses. */
public class MessageUtil {

	private static final MessageUtil INSTANCE = new MessageUtil();

	private MessageUtil() {
	}

	public static MessageUtil getInstance() {
		return INSTANCE;
	}

	/** {"status", "message"}: the i18n text of the key, with {0}, {1}, ... replaced by the parameters. */
	public JSONObject constructMSGForm(String status, String i18nKey, List params) {
		// The bundle is made without a request. The parameters must all be strings, since toArray
		// into a String array rejects other elements.
		String message = new SDResourceBundle((javax.servlet.http.HttpServletRequest) null).getString(i18nKey, (String[]) params.toArray(new String[0]));
		return new JSONObject().put("status", status).put("message", message);
	}
}
