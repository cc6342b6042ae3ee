/*
 * Checks that adding notification rows through the data access layer raises the recipient's unread
 * count by one and pushes one message on the recipient's web socket. Handing the same rows to the
 * push invoker a second time must neither count nor push them again. The user signs in over HTTP
 * and opens the socket before anything is written, and every socket message is collected in a
 * queue so the test can wait for it. The notification row is built first, and the user's link row
 * takes its id from that row.
 */
package com.calvodex.servicedesk.notification.util;

import static com.calvodex.servicedesk.testutil.WebAppServer.createUser;
import static com.calvodex.servicedesk.testutil.WebAppServer.newClient;
import static com.calvodex.servicedesk.testutil.WebAppServer.openSocket;
import static com.calvodex.servicedesk.testutil.WebAppServer.signIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;

import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Every database write reaches the interceptor, which brings its notification rows to their recipients. */
class NotificationsHandleInterceptorTest {

	@Test
	void aWriteOfNotificationRowsReachesTheRecipientsCountAndSocketOnce() throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserIdForLogin(createUser("bell3", false));
		HttpClient client = newClient();
		signIn(client, "bell3", "bell3");
		BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
		// The socket is opened before the write so that the push caused by the write is caught in
		// the queue.
		WebSocket socket = openSocket(client, received);
		TechnicianSpaceUtil spaces = TechnicianSpaceUtil.getInstance();
		// A new user starts at zero, so the later count of 1 can only come from this write.
		assertEquals(0, spaces.getNotificationCount(userId).getInt("notifCount"));

		DataObject write = DataAccessUtil.getInstance().constructDataObject();
		Row notification = TechnicianSpaceUtil.getDynamicNotificationRow(77L, "request", System.currentTimeMillis(), "req-approved", null);
		write.addRow(notification);
		// The link row reads DYNAMICNOTIFICATIONID from the notification row, so that row must be
		// built before it; the false marks the notification as unread.
		write.addRow(TechnicianSpaceUtil.getUserNotificationRow(notification.get("DYNAMICNOTIFICATIONID"), userId, false));
		DataAccessUtil.getInstance().add(write);

		assertEquals(1, spaces.getNotificationCount(userId).getInt("notifCount"));
		// The poll waits up to five seconds for the push; if nothing arrives it returns null and
		// the next line throws.
		JSONObject pushed = received.poll(5, TimeUnit.SECONDS);
		// Type and text are joined into one string so one assertion checks both, for example
		// "notifCount 1".
		assertEquals("notifCount 1", pushed.get("type") + " " + pushed.get("text"));
		// The writer hands the same rows on again: they were counted and pushed already.
		NotificationActionInvoker.getInstance().pushNotification(write);
		// The count stays at 1, so the repeated rows were recognised as already counted.
		assertEquals(1, spaces.getNotificationCount(userId).getInt("notifCount"));
		// One second with nothing in the queue shows that no second message was pushed.
		assertNull(received.poll(1, TimeUnit.SECONDS));
		socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
	}
}
