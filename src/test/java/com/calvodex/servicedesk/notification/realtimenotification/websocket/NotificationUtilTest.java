/*
 * Tests two parts of NotificationUtil: who is viewing which record page, as reported to signed-in
 * users over their websockets, and the in-memory store of chat messages. Each user gets its own
 * HTTP client, sign-in and socket, with replies put on a queue the test drains through next. Pages
 * are joined by sending a registerNewPageUser message through enter. Every reply the server sends
 * must be consumed in order, or the next assertion reads the wrong one.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import static com.calvodex.servicedesk.testutil.WebAppServer.newClient;
import static com.calvodex.servicedesk.testutil.WebAppServer.openSocket;
import static com.calvodex.servicedesk.testutil.WebAppServer.signIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Who views a record's page, over the websocket, and the store of chat messages. */
class NotificationUtilTest {

	private static JSONObject next(BlockingQueue<JSONObject> received) throws InterruptedException {
		// Waits at most five seconds, so a missing message fails the test instead of hanging it.
		JSONObject message = received.poll(5, TimeUnit.SECONDS);
		assertNotNull(message, "no message arrived");
		return message;
	}

	private static WebSocket enter(WebSocket socket, String module, String id) {
		// join waits until the frame is sent, so messages go out in the order written.
		return socket.sendText(new JSONObject().put("type", "registerNewPageUser").put("module", module).put("id", id).toString(), true).join();
	}

	@Test
	void viewersOfAPageAreToldOfEachOtherAndOfWhoLeaves() throws Exception {
		BlockingQueue<JSONObject> toAdmin = new LinkedBlockingQueue<>();
		BlockingQueue<JSONObject> toTechnician = new LinkedBlockingQueue<>();
		HttpClient admin = newClient();
		HttpClient technician = newClient();
		signIn(admin, "administrator", "admin");
		signIn(technician, "technician", "technician");
		WebSocket adminSocket = openSocket(admin, toAdmin);
		WebSocket technicianSocket = openSocket(technician, toTechnician);

		enter(adminSocket, "request", "5");
		// The first viewer of a page is sent an empty users list; the second gets the first in its
		// list, and the first is told of the newcomer.
		assertEquals(0, next(toAdmin).getJSONArray("users").length());
		enter(technicianSocket, "request", "5");
		assertEquals("[{\"name\":\"administrator\",\"id\":\"1\"}]", next(toTechnician).getJSONArray("users").toString());
		JSONObject told = next(toAdmin);
		assertEquals(List.of("newPageUser", "2", "technician"), List.of(told.get("type"), told.get("from"), told.get("text")));

		// A page of another module, left when the socket closes.
		// A message of another type changes nothing.
		technicianSocket.sendText(new JSONObject().put("type", "hello").put("module", "request").put("id", "5").toString(), true).join();
		// The change module is subscribed before any change page is entered.
		NotificationUtil.getInstance().subscribePageModule("change");
		enter(technicianSocket, "change", "7");
		next(toTechnician);
		assertEquals(Set.of("1", "2"), NotificationUtil.getInstance().getPageUsersMap("request", "5").keySet());
		enter(adminSocket, "change", "7");
		// The technician is already on change 7, so the administrator's list holds one user.
		assertEquals(1, next(toAdmin).getJSONArray("users").length());
		technicianSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
		// Closing the socket removes the technician from both pages; the two removal messages may
		// come in either order, so they are compared as a set.
		JSONObject first = next(toAdmin);
		JSONObject second = next(toAdmin);
		assertEquals(Set.of("removePageUser request 5", "removePageUser change 7"),
				Set.of(first.get("type") + " " + first.get("module") + " " + first.get("id"), second.get("type") + " " + second.get("module") + " " + second.get("id")));
		assertEquals(Set.of("1"), NotificationUtil.getInstance().getPageUsersMap("change", "7").keySet());
		adminSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
	}

	@Test
	void chatMessagesReachTheirUsersUntilTheyExpire() throws Exception {
		NotificationUtil util = NotificationUtil.getInstance();
		// Requester 31 asks techs 41 and 42; a second request goes to 41 with 1 as its second
		// argument, and a transfer from 43 goes straight to 42.
		Message request = new Message("help", 0L, "31", "chat", "new_chat_request", "901");
		request.setTechList(new ArrayList<>(List.of("41", "42")));
		Message expired = new Message("help", 1L, "31", "chat", "new_chat_request", "902");
		expired.setTechList(new ArrayList<>(List.of("41")));
		Message transfer = new Message("over to you", 60000L, "43", "chat", "new_transfer_chat", "903");
		transfer.setToUserId("42");
		List<Message> messages = List.of(request, expired, transfer);
		messages.forEach(util::addChatMemoryMessage);
		// After 5 ms the message with 1 no longer reaches tech 41, while those with 0 and 60000
		// still reach their users.
		Thread.sleep(5);

		assertEquals(List.of(request), util.getUserChatMemoryMessages("41"));
		// User 42 gets the request through the tech list and the transfer through setToUserId.
		assertEquals(List.of(request, transfer), util.getUserChatMemoryMessages("42"));
		// The requester lookup still returns the expired request, so expiry does not apply to it.
		assertEquals(List.of(request, expired), util.getRequesterChatMemoryMessages("31"));
		util.removeChatMemoryMessage("902", "new_chat_request");
		assertEquals(List.of(request, transfer), util.getChatMemoryMessages());
		// All three messages are removed so the shared store is left as it was found.
		util.removeChatMemoryMessages(messages);
	}
}
