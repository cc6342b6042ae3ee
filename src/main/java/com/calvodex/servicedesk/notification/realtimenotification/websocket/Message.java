/*
 * Builds the JSON that a websocket client receives; fields fixed at construction are final, while
 * the chat fields techList, toUserId and chatType can be set afterwards.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import java.util.ArrayList;

import org.json.JSONObject;
import org.json.JSONString;

/**
 * One message to a user's websocket: its text, sender, module, type and the id of its record. A
 * chat request also names the technicians it is offered to, and a transfer the user it goes to.
 */
public class Message implements JSONString {

	private final String text;
	private final long expiry;
	private final String from;
	private final String module;
	private final String type;
	private final String id;
	/**
	 * Starts empty so the JSON always carries a techList array.
	 */
	private ArrayList techList = new ArrayList();
	private String toUserId;
	private String chatType;

	/** timeToLive in milliseconds; 0 means the message never expires. */
	public Message(String text, long timeToLive, String from, String module, String type, String id) {
		this.text = text;
		// E.g. a time to live of 5000 at clock time T gives T + 5000; 0 stays 0.
		this.expiry = timeToLive == 0L ? 0L : System.currentTimeMillis() + timeToLive;
		this.from = from;
		this.module = module;
		this.type = type;
		this.id = id;
	}

	/** When the message expires, in epoch milliseconds, or 0 for never. */
	public long getExpiry() {
		return expiry;
	}

	public String getFrom() {
		return from;
	}

	public String getModule() {
		return module;
	}

	public String getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public ArrayList getTechList() {
		return techList;
	}

	public void setTechList(ArrayList techList) {
		this.techList = techList;
	}

	public String getToUserId() {
		return toUserId;
	}

	public void setToUserId(String toUserId) {
		this.toUserId = toUserId;
	}

	public String getChatType() {
		return chatType;
	}

	public void setChatType(String chatType) {
		this.chatType = chatType;
	}

	@Override
	public String toJSONString() {
		// putOpt leaves out toUserId and chatType while they are null; put with a null value also
		// leaves that key out of the object.
		return new JSONObject().put("text", text).put("expiry", expiry).put("from", from).put("module", module).put("type", type).put("id", id)
				.put("techList", techList).putOpt("toUserId", toUserId).putOpt("chatType", chatType).toString();
	}
}
