/*
 * Builds the response of one call. Handlers set or add to the data and add messages, and any
 * failure among the messages sticks to the final status. getResultJSON then puts out the data
 * under the response's name, along with a response_status. Subclasses can reach the fields
 * directly.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;

import org.json.JSONArray;
import org.json.JSONObject;

/** The response of an API call on a record: its data under the response's name, and the messages. */
public class EntityOrRelationshipResponse {

	protected final String name;
	protected Object data;
	protected final JSONArray messages = new JSONArray();
	/**
	 * Starts as success; only addMessages changes it, and only to FAILED.
	 */
	protected MessageType finalStatus = MessageType.SUCCESS;
	private String eTag;

	public EntityOrRelationshipResponse(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	/** Puts the field's allowed values into the data, under the field's group when it has one. */
	public void addAllowedValues(String fieldName, AllowedValues allowedValues, String group) {
		// Data that is null or not a JSON object, such as an array, is replaced by an empty
		// object.
		if (!(data instanceof JSONObject)) {
			data = new JSONObject();
		}
		JSONObject target = (JSONObject) data;
		if (group != null) {
			// The group object is put back every time, so a group created here is stored. Example:
			// field status with group g gives {"g": {"status": [...]}}.
			target = target.has(group) ? target.getJSONObject(group) : new JSONObject();
			((JSONObject) data).put(group, target);
		}
		JSONArray values = new JSONArray();
		// Each allowed value's map becomes one JSON object in the array, in the order the values
		// were added.
		allowedValues.get().forEach(value -> values.put(new JSONObject(value)));
		target.put(fieldName, values);
	}

	/** The entity tag of the data, sent as the response's ETag header; null for none. */
	public String getETag() {
		return eTag;
	}

	public void setETag(String eTag) {
		this.eTag = eTag;
	}

	public void addMessages(EntityMessages entityMessages) {
		for (Object message : entityMessages.getMessages()) {
			messages.put(message);
		}
		// A later success never clears an earlier failure.
		if (entityMessages.getFinalStatus() == MessageType.FAILED) {
			finalStatus = MessageType.FAILED;
		}
	}

	public MessageType getFinalStatus() {
		return finalStatus;
	}

	/** The response JSON: the data (none for a delete) and response_status. */
	public JSONObject getResultJSON(EntityOperation operation) {
		JSONObject result = new JSONObject();
		if (data != null && operation != EntityOperation.DELETE) {
			result.put(name, data);
		}
		result.put("response_status", getResponseStatus());
		return result;
	}

	protected JSONObject getResponseStatus() {
		JSONObject status = new JSONObject();
		boolean success = finalStatus == MessageType.SUCCESS;
		// The code is 2000 for success and 4000 otherwise; messages appear only when there are
		// some.
		status.put("status_code", success ? 2000 : 4000);
		status.put("status", success ? "success" : "failed");
		if (messages.length() > 0) {
			status.put("messages", messages);
		}
		return status;
	}
}
