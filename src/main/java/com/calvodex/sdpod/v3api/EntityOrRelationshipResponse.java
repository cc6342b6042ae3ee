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
	protected MessageType finalStatus = MessageType.SUCCESS;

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

	public void addMessages(EntityMessages entityMessages) {
		for (Object message : entityMessages.getMessages()) {
			messages.put(message);
		}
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
		status.put("status_code", success ? 2000 : 4000);
		status.put("status", success ? "success" : "failed");
		if (messages.length() > 0) {
			status.put("messages", messages);
		}
		return status;
	}
}
