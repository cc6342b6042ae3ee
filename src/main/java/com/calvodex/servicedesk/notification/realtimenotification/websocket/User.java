/*
 * Keeps one connected user's websocket sessions in the order they opened, each mapped to the
 * mobile device id it came from, or to null when none.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/** A connected user: his open websocket sessions, each with the mobile device it came from, if any. */
public class User {

	private String id;
	private String sessionId;
	private final Map<String, String> sessionDevices = new LinkedHashMap<>();

	public User(String userId, String sessionId) {
		this.id = userId;
		this.sessionId = sessionId;
	}

	public void addUserSession(String sessionId, String mobileDeviceId) {
		// A session already present keeps its place but takes the new device id.
		sessionDevices.put(sessionId, mobileDeviceId);
	}

	public boolean isUserSessionExists(String sessionId) {
		return sessionDevices.containsKey(sessionId);
	}

	public void setId(String id) {
		this.id = id;
	}

	/** The session seen last. */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void removeSessionId(String sessionId) {
		sessionDevices.remove(sessionId);
	}

	public List<String> getUserSessions() {
		// A copy, so callers can remove sessions while iterating over it.
		return new ArrayList<>(sessionDevices.keySet());
	}

	/** The mobile devices that have a websocket open. */
	public JSONArray getUserWebSocketOpenedMobileDevices() {
		JSONArray devices = new JSONArray();
		for (String device : sessionDevices.values()) {
			// Sessions without a device are skipped; two sessions from one device list it twice.
			if (device != null) {
				devices.put(device);
			}
		}
		return devices;
	}
}
