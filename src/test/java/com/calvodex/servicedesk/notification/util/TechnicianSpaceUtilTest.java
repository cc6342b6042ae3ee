/*
 * Exercises the technicians' notification bell: counting, paging, marking as read, deleting,
 * fanning a notification out to technicians, and finding a user's pending approval. Helpers write
 * a notification row and its user link row in one add, read the unread count, and read each
 * notification's ISREAD flag straight from UserNotifications, which checks stored state without
 * relying on any cached count. Some tests set the signed-in user through AssociateCredential, and
 * an after-each hook clears it so later tests do not run as that user.
 */
package com.calvodex.servicedesk.notification.util;

import static com.calvodex.servicedesk.testutil.WebAppServer.api;
import static com.calvodex.servicedesk.testutil.WebAppServer.createUser;
import static com.calvodex.servicedesk.testutil.WebAppServer.newClient;
import static com.calvodex.servicedesk.testutil.WebAppServer.openSocket;
import static com.calvodex.servicedesk.testutil.WebAppServer.signIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.filter.AssociateCredential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The technicians' notification bell and the notifications made for them. */
class TechnicianSpaceUtilTest {

	@AfterEach
	void signOut() {
		// Tests that set a signed-in user must not leave it on the thread for the next test.
		AssociateCredential.setUserId(null);
	}

	private static Long newUser(String name) throws Exception {
		return ServiceDeskUtil.getInstance().getUserIdForLogin(createUser(name, false));
	}

	private static Long notify(Long userId, long time, Long moduleId, String type) throws Exception {
		DataObject write = DataAccessUtil.getInstance().constructDataObject();
		// Module id, time and type vary per call; the last argument is always 1L here.
		Row notification = TechnicianSpaceUtil.getDynamicNotificationRow(moduleId, "request", time, type, 1L);
		write.addRow(notification);
		write.addRow(TechnicianSpaceUtil.getUserNotificationRow(notification.get("DYNAMICNOTIFICATIONID"), userId, false));
		DataAccessUtil.getInstance().add(write);
		// The id is read back from the built row, so callers can mark, list or delete exactly this
		// notification.
		return (Long) notification.get("DYNAMICNOTIFICATIONID");
	}

	private static int count(Long userId) throws Exception {
		return TechnicianSpaceUtil.getInstance().getNotificationCount(userId).getInt("notifCount");
	}

	/** The read mark of each of the user's notifications, by its id. */
	private static Map<Long, Boolean> readMarks(Long userId) throws Exception {
		Map<Long, Boolean> marks = new TreeMap<>();
		// The criteria select only this user's rows; a TreeMap keeps the ids in ascending order.
		DataAccessUtil.getInstance().get("UserNotifications", new Criteria(Column.getColumn("UserNotifications", "USERID"), userId, QueryConstants.EQUAL))
				.getRows("UserNotifications").forEachRemaining(row -> marks.put(row.getLong("DYNAMICNOTIFICATIONID"), row.getBoolean("ISREAD")));
		return marks;
	}

	private static List<Object> ids(JSONArray notifications) {
		List<Object> ids = new ArrayList<>();
		// Only the dynamicNotifId of each listed entry is kept, so lists can be compared by order
		// of ids.
		notifications.forEach(notification -> ids.add(((org.json.JSONObject) notification).getLong("dynamicNotifId")));
		return ids;
	}

	@Test
	void theBellCountsListsMarksReadAndDeletes() throws Exception {
		Long userId = newUser("bell4");
		AssociateCredential.setUserId(userId);
		TechnicianSpaceUtil spaces = TechnicianSpaceUtil.getInstance();
		Long[] ids = new Long[7];
		for (int i = 0; i < ids.length; i++) {
			// Times run 1000 to 1006 and module ids 400 to 406, so ids[6] is the newest
			// notification.
			ids[i] = notify(userId, 1000L + i, 400L + i, "req-approval");
		}
		assertEquals(7, count(userId));
		spaces.markNotificationAsRead(ids[6], userId);
		// Marking the same notification twice lowers the count only once: 7 becomes 6, not 5.
		spaces.markNotificationAsRead(ids[6], userId);
		assertEquals(6, count(userId));

		// Page "1" yields the five newest entries by time, ids[6] down to ids[2]; ids[6] is the
		// only one already read.
		JSONArray newest = spaces.getNotificationList(new SDResourceBundle(userId), "1");
		assertEquals(List.of(ids[6], ids[5], ids[4], ids[3], ids[2]), ids(newest));
		assertEquals(List.of(true, false), List.of(newest.getJSONObject(0).get("isread"), newest.getJSONObject(1).get("isread")));
		// After the first page is shown the count is 0, although only ids[6] was marked read.
		assertEquals(0, count(userId), "seen when the first page was shown");
		// Page "6" starts at the sixth entry, leaving the two oldest, ids[1] and ids[0].
		assertEquals(List.of(ids[1], ids[0]), ids(spaces.getNotificationList(new SDResourceBundle(userId), "6")));

		SDPAPIForm form = new SDPAPIForm();
		assertTrue(spaces.deleteNotifications(new Long[] {ids[0], ids[1]}, userId, form));
		// Of the seven rows, the two deleted ones are gone, leaving five.
		assertEquals(5, readMarks(userId).size());
		// The form's operation status carries a message that lists the deleted ids in the order
		// given.
		assertEquals("The notifications [" + ids[0] + ", " + ids[1] + "] are deleted.", form.getOperationStatus().getJSONObject(0).getString("message"));
	}

	@Test
	void markingReadWorksWhetherOrNotTheUsersCountIsCached() throws Exception {
		Long userId = newUser("bell4read");
		AssociateCredential.setUserId(userId);
		HttpClient client = newClient();
		signIn(client, "bell4read", "bell4read");
		BlockingQueue<org.json.JSONObject> received = new LinkedBlockingQueue<>();
		WebSocket socket = openSocket(client, received);
		TechnicianSpaceUtil spaces = TechnicianSpaceUtil.getInstance();
		// The first notification is on module 500; the other two share module 501 but differ in
		// type.
		Long single = notify(userId, 1L, 500L, "req-approval");
		Long approval = notify(userId, 2L, 501L, "req-approval");
		Long mention = notify(userId, 3L, 501L, "request-notes-mention");
		// Emptying the count cache makes the marks below run with no cached count for the user.
		CacheUtil.removeFromCache("USER_NOTIFICATION_COUNT");

		// Only the mention on module 501 is marked: the call returns 1 and the approval on the
		// same module stays unread.
		assertEquals(1, spaces.markAllModeuleIdRead(501L, "request"));
		assertEquals(Map.of(single, false, approval, false, mention, true), readMarks(userId));
		// A count is read for user 1, not for this user, before the single notification is marked
		// read.
		count(1L);
		spaces.markNotificationAsRead(single, userId);
		assertEquals(true, readMarks(userId).get(single));

		// The list is shown once before and once after the two new mentions on module 502 are
		// written.
		spaces.getNotificationList(new SDResourceBundle(userId), "1");
		Long first = notify(userId, 4L, 502L, "request-notes-mention");
		Long second = notify(userId, 5L, 502L, "request-notes-mention");
		spaces.getNotificationList(new SDResourceBundle(userId), "1");
		// Earlier pushes are dropped, so the next message polled is the one caused by marking
		// module 502.
		received.clear();
		// Both mentions on module 502 are marked read, so the pushed count text is "0".
		assertEquals(2, spaces.markAllModeuleIdRead(502L, "request"));
		assertEquals(true, readMarks(userId).get(first) && readMarks(userId).get(second));
		assertEquals("0", received.poll(5, TimeUnit.SECONDS).get("text"));
		assertEquals(0, count(userId));
		socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
	}

	@Test
	void aNotificationGoesToEachTechnicianButItsOwnerAndIsReadForThoseSignedIn() throws Exception {
		Long owner = newUser("bell5owner");
		Long away = newUser("bell5away");
		Long signedIn = newUser("bell5in");
		// The owner of the request is also in the list of technicians, to show that the owner is
		// skipped.
		ArrayList<Long> technicians = new ArrayList<>(List.of(owner, away, signedIn));
		// Signed-in users are given as id strings, not as Longs.
		ArrayList<String> loggedIn = new ArrayList<>(List.of(signedIn.toString()));
		EntityBeanObject request = EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
		request.put("id", 55L);
		TechnicianSpaceUtil.addDynamicNotifEntries(technicians, loggedIn, request, owner, "req-approval", "request");
		// The owner gets no row at all, the absent technician counts one unread, and the signed-in
		// one counts none.
		assertEquals(List.of(Map.of(), 1, 0), List.of(readMarks(owner), count(away), count(signedIn)));
		assertEquals(List.of(false), new ArrayList<>(readMarks(away).values()));
		// The signed-in technician's row is stored already read.
		assertEquals(List.of(true), new ArrayList<>(readMarks(signedIn).values()));

		// A broadcast to the signed-in technicians only: the others get no row.
		request.put("type", "selected_technicians");
		TechnicianSpaceUtil.addDynamicNotifEntries(technicians, loggedIn, request, owner, "broadcast_message", "BROADCAST");
		// The absent technician still has one row, while the signed-in one now has two.
		assertEquals(List.of(1, 2), List.of(readMarks(away).size(), readMarks(signedIn).size()));
	}

	@Test
	void theUsersPendingApprovalOfARequestIsFound() throws Exception {
		long requestId = api("POST", "requests", "{\"request\": {\"subject\": \"A laptop\"}}").getJSONObject("request").getLong("id");
		String levels = "requests/" + requestId + "/approval_levels";
		long levelId = api("POST", levels, "{\"approval_level\": {\"stage\": {\"id\": 1}}}").getJSONObject("approval_level").getLong("id");
		// Approver id 2 gets the approval; its id is expected back when user 2 is signed in.
		long approvalId = api("POST", levels + "/" + levelId + "/approvals", "{\"approval\": {\"approver\": {\"id\": 2}}}").getJSONObject("approval").getLong("id");
		TechnicianSpaceUtil spaces = TechnicianSpaceUtil.getInstance();
		AssociateCredential.setUserId(2L);
		assertEquals(approvalId, spaces.getApprovalIdForUser(requestId));
		AssociateCredential.setUserId(1L);
		// User 1 has no approval on the request, so the lookup gives null.
		assertNull(spaces.getApprovalIdForUser(requestId));
		// The status named Approved has id 2.
		assertEquals(2L, spaces.getPOApprovalStatusID("Approved"));
	}
}
