/*
 * Collects response messages as JSON objects in the order added and tracks an overall status. The
 * status starts as success, turns failed once any failed message is added and never returns to
 * success. Every adder goes through one private method that keeps the list and the status in step.
 */
package com.calvodex.sdpod.v3api.message;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;

import org.json.JSONArray;
import org.json.JSONObject;

/** The messages of a response: each with its type (success or failure) and status code. */
public class EntityMessages {

	private final JSONArray messages = new JSONArray();
	private MessageType finalStatus = MessageType.SUCCESS;

	public void addMessageObject(MessageType type, int statusCode, JSONObject details) {
		// The details are copied into a new object through a map, so adding type and status_code
		// does not alter the caller's JSON.
		JSONObject message = details == null ? new JSONObject() : new JSONObject(details.toMap());
		message.put("type", type == MessageType.SUCCESS ? "success" : "failed");
		message.put("status_code", statusCode);
		add(type, message);
	}

	/** A message whose text is the i18n key's text. */
	public void addLocalizedMessage(MessageType type, String i18nKey) {
		JSONObject message = new JSONObject();
		message.put("type", type == MessageType.SUCCESS ? "success" : "failed");
		// Localized messages carry 2000 for success and 4000 for failure, and no other code.
		message.put("status_code", type == MessageType.SUCCESS ? 2000 : 4000);
		message.put("message", ResourcesUtil.getInstance().getResourceBundle(null).getString(i18nKey));
		add(type, message);
	}

	/** A failed message for the exception: its V3 code and message, else 4004. */
	public void addFailure(Exception exception) {
		JSONObject message = new JSONObject();
		message.put("type", "failed");
		if (exception instanceof SDPAPIException) {
			message.put("status_code", ((SDPAPIException) exception).getErrorCode());
			// A V3 exception without a message writes JSON null, whereas any other exception
			// writes the text "null" through String.valueOf.
			message.put("message", exception.getMessage() == null ? JSONObject.NULL : exception.getMessage());
		} else {
			message.put("status_code", 4004);
			message.put("message", String.valueOf(exception.getMessage()));
		}
		add(MessageType.FAILED, message);
	}

	/** A failed message of the status code about the field. */
	public void addFailure(int statusCode, String field) {
		JSONObject message = new JSONObject();
		message.put("type", "failed");
		message.put("status_code", statusCode);
		message.put("field", field);
		add(MessageType.FAILED, message);
	}

	private void add(MessageType type, JSONObject message) {
		messages.put(message);
		if (type == MessageType.FAILED) {
			finalStatus = MessageType.FAILED;
		}
	}

	public JSONArray getMessages() {
		return messages;
	}

	public MessageType getFinalStatus() {
		return finalStatus;
	}
}
