/*
 * An exception carrying a V3 error code with an optional message, built directly, from an i18n key
 * or from a MessageFormat pattern.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

import java.text.MessageFormat;

import org.json.JSONObject;

/** A failed API call: its V3 error code and, where known, the message or the field at fault. */
public class SDPAPIException extends Exception {

	private final int errorCode;

	public SDPAPIException(int errorCode) {
		// With no message, getMessage returns null and only the error code describes the failure.
		this(errorCode, null);
	}

	public SDPAPIException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	/** A failure whose message is the text of the i18n key. */
	public SDPAPIException(String i18nKey, int errorCode) {
		this(errorCode, SDResourceBundle.getI18nMsg(i18nKey));
	}

	/** A failure whose message is the text with the arguments put in ({0}, {1}, ...). */
	public SDPAPIException(String message, Object[] args, int errorCode, JSONObject details) {
		// For example, the pattern "{0} is required" with args ["name"] gives "name is required".
		this(errorCode, MessageFormat.format(message, args));
	}

	public int getErrorCode() {
		return errorCode;
	}
}
