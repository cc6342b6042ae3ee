/*
 * Serves the notification websocket: a handshake configurator copies the signed-in user's id into
 * the session, onOpen registers the socket, onMessage keeps the record pages' viewers up to date,
 * and onClose undoes the registration. SESSIONS maps websocket session ids to open sockets, so the
 * ids that NotificationUtil keeps per user and per page resolve to something that can be written
 * to. Every change to NotificationUtil's users and pages happens under its instance's lock, so the
 * handlers of different sockets do not interleave.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.HandshakeResponse;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpoint;
import javax.websocket.server.ServerEndpointConfig;

import org.json.JSONObject;

/**
 * The notifications' websocket, which signed-in users connect to. A client enters or leaves a
 * record's page with {"type": "registerNewPageUser" or "removePageUser", "module": "request",
 * "id": "5"}; on entering it is answered {"type": "pageUsers", "module", "id", "users": [{"id",
 * "name"}]} with the page's other viewers, and they are sent a "newPageUser" message. A user who
 * leaves a page in all his sessions, or whose socket closes, is sent to the page's other viewers as
 * a "removePageUser" message. Messages go out as the JSON of a Message.
 */
@ServerEndpoint(value = "/servlet/NotificationServlet", configurator = NotificationServlet.SignedInUser.class)
public class NotificationServlet {

	private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

	static {
		// Runs once when the class loads, so the request module's pages are subscribed before the
		// first socket opens.
		NotificationUtil.getInstance().subscribePageModule("request");
	}

	/** Hands the signed-in user of the HTTP session (its USER_ID) on to the websocket session. */
	public static class SignedInUser extends ServerEndpointConfig.Configurator {
		@Override
		public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response) {
			HttpSession session = (HttpSession) request.getHttpSession();
			if (session != null && session.getAttribute("USER_ID") != null) {
				config.getUserProperties().put("USER_ID", session.getAttribute("USER_ID").toString());
			}
		}
	}

	@OnOpen
	public void onOpen(Session session) throws IOException {
		String userId = (String) session.getUserProperties().get("USER_ID");
		// A socket without a signed-in user is closed with a policy violation and never enters
		// SESSIONS.
		if (userId == null) {
			session.close(new CloseReason(CloseReason.CloseCodes.VIOLATED_POLICY, "Not signed in"));
			return;
		}
		SESSIONS.put(session.getId(), session);
		synchronized (NotificationUtil.getInstance()) {
			NotificationUtil.getInstance().getCurrentUser(userId, session.getId(), null);
		}
	}

	@OnMessage
	public void onMessage(String text, Session session) throws Exception {
		JSONObject request = new JSONObject(text);
		String userId = (String) session.getUserProperties().get("USER_ID");
		String module = request.getString("module");
		// getString throws JSONException when module, id or type is missing, and the exception
		// leaves the handler.
		String id = request.getString("id");
		NotificationUtil util = NotificationUtil.getInstance();
		synchronized (util) {
			if ("registerNewPageUser".equals(request.getString("type"))) {
				// The joining session is answered first, then the page's other viewers are told of
				// the newcomer.
				send(session, new JSONObject().put("type", "pageUsers").put("module", module).put("id", id)
						.put("users", util.registerNewPageUser(id, module, userId, session.getId())).toString());
				sendUserPageMessage(userId, pageMessage(userId, module, "newPageUser", id), module, id);
			} else if ("removePageUser".equals(request.getString("type")) && util.removePageUser(userId, session.getId(), module, id) == 0) {
				sendUserPageMessage(userId, pageMessage(userId, module, "removePageUser", id), module, id);
			}
		}
	}

	@OnClose
	public void onClose(Session session) throws Exception {
		// Removed first, so no send made during the cleanup below reaches this socket.
		SESSIONS.remove(session.getId());
		String userId = (String) session.getUserProperties().get("USER_ID");
		NotificationUtil util = NotificationUtil.getInstance();
		synchronized (util) {
			if (util.getUser(userId) != null) {
				util.removeUserChannelInfo(session.getId(), userId);
				util.removeUserSessionId(userId, session.getId());
				// The user is dropped from memory only after his last session closes.
				if (util.getUser(userId).getUserSessions().isEmpty()) {
					util.removeUserFromMemory(userId);
				}
			}
		}
	}

	private static Message pageMessage(String userId, String module, String type, String id) throws Exception {
		// The text is the user's name, and the message expires 5000 ms after it is made.
		return new Message(ServiceDeskUtil.getInstance().getUserName(Long.valueOf(userId)), 5000L, userId, module, type, id);
	}

	/** To each open session of the user. */
	public static void sendUserMessage(String userId, Message message) throws IOException {
		User user = NotificationUtil.getInstance().getUser(userId);
		if (user != null) {
			for (String sessionId : user.getUserSessions()) {
				send(SESSIONS.get(sessionId), message.toJSONString());
			}
		}
	}

	/** To the sessions in which the other users view the record's page. */
	public static void sendUserPageMessage(String userId, Message message, String module, String id) throws IOException {
		Map<String, List<String>> pageUsers = NotificationUtil.getInstance().getPageUsersMap(module, id);
		if (pageUsers != null) {
			for (Map.Entry<String, List<String>> pageUser : pageUsers.entrySet()) {
				// The sending user's own sessions are skipped, even those open on the same page.
				if (!pageUser.getKey().equals(userId)) {
					for (String sessionId : pageUser.getValue()) {
						send(SESSIONS.get(sessionId), message.toJSONString());
					}
				}
			}
		}
	}

	private static void send(Session session, String text) throws IOException {
		if (session != null && session.isOpen()) {
			// Sends on one session are serialized because its basic remote allows one blocking
			// send at a time; a null or closed session is skipped.
			synchronized (session) {
				session.getBasicRemote().sendText(text);
			}
		}
	}
}
