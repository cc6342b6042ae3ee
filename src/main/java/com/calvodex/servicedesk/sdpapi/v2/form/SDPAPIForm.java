/*
 * Collects one JSON status entry per operation of a version 2 call, in the order the entries are
 * added.
 */
package com.calvodex.servicedesk.sdpapi.v2.form;

import org.json.JSONArray;
import org.json.JSONObject;

/** The response of a call of the version 2 API: the status of each operation it ran. */
public class SDPAPIForm {

	private final JSONArray operationStatus = new JSONArray();

	/** The operation's status code ("0" for success) with its message form. */
	public void addOperationStatus(String statusCode, JSONObject messageForm) {
		// The message form is copied through toMap, so the caller's object is left unchanged, and
		// any status_code key it already has is replaced.
		operationStatus.put(new JSONObject(messageForm.toMap()).put("status_code", statusCode));
	}

	public JSONArray getOperationStatus() {
		return operationStatus;
	}
}
