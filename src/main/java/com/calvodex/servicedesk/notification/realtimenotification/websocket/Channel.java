/*
 * Tracks who views one record's page, keyed by user id, each user with the list of websocket
 * session ids he views it in.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import java.util.ArrayList;
import java.util.HashMap;

/** The page of one record: the users viewing it, each with the sessions he views it in. */
public class Channel {

	private final String module;
	private final String id;
	private final HashMap<String, ArrayList<String>> pageUsers = new HashMap<>();

	public Channel(String module, String id) {
		this.module = module;
		this.id = id;
	}

	public void addListener(String userId, String sessionId) {
		// A session already listed is not added twice, so registering the same tab again changes
		// nothing.
		ArrayList<String> sessions = pageUsers.computeIfAbsent(userId, user -> new ArrayList<>());
		if (!sessions.contains(sessionId)) {
			sessions.add(sessionId);
		}
	}

	/** The number of sessions the user still views the page in; a user with none left leaves the page. */
	public int removeListener(String userId, String sessionId) {
		ArrayList<String> sessions = pageUsers.get(userId);
		if (sessions == null) {
			return 0;
		}
		// E.g. with sessions [a, b], removing a returns 1; removing b then empties the list, drops
		// the user and returns 0, as does a user not on the page.
		sessions.remove(sessionId);
		if (sessions.isEmpty()) {
			pageUsers.remove(userId);
		}
		return sessions.size();
	}

	/** A copy of the user's sessions on the page, or null when he is not on it. */
	public ArrayList getUsersList(String userId) {
		ArrayList<String> sessions = pageUsers.get(userId);
		return sessions == null ? null : new ArrayList<>(sessions);
	}

	public int getChannelUsersCount() {
		return pageUsers.size();
	}

	public Object[] getUsers() {
		return pageUsers.keySet().toArray();
	}

	public HashMap getPageUsersMap() {
		// The live map, not a copy: changes made through it change the channel.
		return pageUsers;
	}
}
