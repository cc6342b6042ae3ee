/*
 * Checks how PlaceHolder resolves its tokens inside the test JVM: date ranges, the current user,
 * status values in the shape each field holds them, and tokens bound to one operation. The server
 * is started once before all tests. Tests that set a user through AssociateCredential have it
 * cleared after each test, because that user sits on the thread. The last test creates requests
 * through the V3 API as administrator, saves list view filters that name tokens, and then runs
 * each filter's criteria straight against the Request table.
 */
package com.calvodex.servicedesk.v3api.utils;

import static com.calvodex.servicedesk.testutil.WebAppServer.api;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.filter.AssociateCredential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.testutil.WebAppServer;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Placeholder tokens and their values, and a saved request filter that names them. */
class PlaceHolderTest {

	/**
	 * 86,400,000 ms. The date checks assume days of exactly this length.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
	}

	@AfterEach
	void signOut() {
		// The user is held per thread, so without this a user set by one test would still be there
		// for the next test run on the same thread.
		AssociateCredential.setUserId(null);
	}

	private static Field requestField(String name) {
		return Entity.getByName("request").getFieldByName(name);
	}

	@Test
	void dateRangeTokens() {
		// Today's local midnight in epoch milliseconds, the same start that the token's range is
		// computed from.
		long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		Long[] range = (Long[]) PlaceHolder.getHolder("last_7_days").getReplaceVal();
		// Seven calendar days including today. With midnight at T, the range runs from T minus
		// 518,400,000 to T plus 86,399,999, the last millisecond of today.
		assertArrayEquals(new Long[] {today - 6 * DAY, today + DAY - 1}, range);
		// The quarters pass the keys "current_quater" and "last_quater": the last one ends where this one starts.
		Long[] quarter = (Long[]) PlaceHolder.getHolder("this_quarter").getReplaceVal();
		Long[] lastQuarter = (Long[]) PlaceHolder.getHolder("last_quarter").getReplaceVal();
		assertTrue(quarter[0] <= System.currentTimeMillis() && System.currentTimeMillis() <= quarter[1]);
		// The previous quarter ends exactly one millisecond before this quarter begins, leaving no
		// gap and no overlap.
		assertEquals(quarter[0] - 1, (long) lastQuarter[1]);
	}

	@Test
	void userTokenIsTheCurrentUser() {
		AssociateCredential.setUserId(2L);
		// Asked with a request field, and with no operation named, the token gives the thread's
		// user id, here 2.
		assertEquals(2L, PlaceHolder.getHolder("current_user").getReplaceVal(null, requestField("technician")));
		assertEquals(2L, PlaceHolder.getHolder("logged_in_user").getReplaceVal());
	}

	@Test
	void statusTokensAsTheFieldHoldsThem() {
		assertEquals("Open", PlaceHolder.getHolder("open_status").getReplaceVal(null, requestField("status")));
		// A token with several values gives an array of the names the status field holds.
		assertArrayEquals(new Object[] {"Open", "Onhold"}, (Object[]) PlaceHolder.getHolder("is_pending").getReplaceVal(null, requestField("status")));
		assertNotNull(PlaceHolder.TO_BE_SENT.getReplaceVal(EntityOperation.ADD, null));
		// The same kind of token gives a JSONObject for the approval's status field, so the shape
		// of the value follows the field that is asked.
		assertEquals("Rejected", ((JSONObject) PlaceHolder.getHolder("rejected").getReplaceVal(null, Entity.getByName("approval").getFieldByName("status"))).getString("name"));
	}

	@Test
	void operationBoundTokenAskedForAnotherOperation() {
		PlaceHolder createdTime = PlaceHolder.getHolder("created_time");
		// created_time is bound to ADD: for UPDATE it gives null and says it has no value, and
		// with no operation named it gives null too.
		assertNull(createdTime.getReplaceVal(EntityOperation.UPDATE, null));
		assertFalse(createdTime.hasValueForOperation(EntityOperation.UPDATE));
		assertNotNull(createdTime.getReplaceVal(EntityOperation.ADD, null));
		assertNull(createdTime.getReplaceVal());
		// open_status, bound to ADD too, also answers when no operation is named, as a filter asks.
		assertNull(PlaceHolder.getHolder("open_status").getReplaceVal(EntityOperation.UPDATE, null));
		// Asked with no operation and no field, it gives the Long 1, not the name "Open" that it
		// gives for the status field.
		assertEquals(1L, PlaceHolder.getHolder("open_status").getReplaceVal());
	}

	@Test
	void unknownToken() {
		// A name that matches no token throws rather than returning null.
		assertThrows(IllegalArgumentException.class, () -> PlaceHolder.getHolder("next_fortnight"));
	}

	/** The ids of the requests the saved filter selects. */
	private static Map<Long, Long> select(JSONArray criteria) throws Exception {
		// System.nanoTime() gives each call a new filter name, so repeated calls in one run never
		// reuse a name.
		JSONObject filter = new JSONObject().put("name", "Placeholder " + System.nanoTime()).put("module", "request").put("criteria", criteria);
		long filterId = api("POST", "list_view_filters", new JSONObject().put("list_view_filter", filter).toString()).getJSONObject("list_view_filter").getLong("id");
		SelectQuery query = new SelectQueryImpl(Table.getTable("Request"));
		query.addSelectColumn(Column.getColumn("Request", "*"));
		// CustomFilterUtil builds criteria from the saved filter and the query, which selects
		// every Request column. The query is run against the store directly, not through the API.
		query.setCriteria(CustomFilterUtil.getInstance().getFilterCriteria(filterId, query));
		Map<Long, Long> selected = new HashMap<>();
		Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("Request");
		while (rows.hasNext()) {
			Row row = rows.next();
			// Each selected id is mapped to its created time, so the test can check the times
			// against the token's range.
			selected.put(row.getLong("REQUESTID"), row.getLong("CREATEDTIME"));
		}
		return selected;
	}

	private static long addRequest(String subject, long createdTime, String extra) throws Exception {
		// extra is pasted inside the request object as it is and must begin with a comma, e.g.
		// ",\"status\":\"Closed\"". The subject is not escaped, so it must contain no quotes.
		return api("POST", "requests", "{\"request\":{\"subject\":\"" + subject + "\",\"created_time\":" + createdTime + extra + "}}").getJSONObject("request").getLong("id");
	}

	@Test
	void savedFilterOfTheLastSevenDays() throws Exception {
		long now = System.currentTimeMillis();
		long recent = addRequest("Printer jammed", now, "");
		// Ten days back lies outside the seven-day range, which reaches back only six days before
		// today's midnight.
		long old = addRequest("Mail bounced", now - 10 * DAY, "");
		Map<Long, Long> selected = select(new JSONArray("[{\"field\": \"created_time\", \"condition\": \"is\", \"value\": \"last_7_days\"}]"));
		assertTrue(selected.containsKey(recent));
		assertFalse(selected.containsKey(old));
		Long[] range = (Long[]) PlaceHolder.LAST_7_DAYS.getReplaceVal();
		// Requests made by other tests may be selected too, so every selected time is checked
		// against the range rather than comparing the whole set.
		selected.values().forEach(time -> assertTrue(time >= range[0] && time <= range[1], String.valueOf(time)));

		// Outside the range, and a placeholder of several values: requests of no pending status.
		selected = select(new JSONArray("[{\"field\": \"created_time\", \"condition\": \"is not\", \"value\": {\"id\": \"last_7_days\"}}]"));
		assertTrue(selected.containsKey(old) && !selected.containsKey(recent));
		long closed = addRequest("Laptop returned", now, ",\"status\":\"Closed\"");
		selected = select(new JSONArray("[{\"field\": \"status\", \"condition\": \"is not\", \"value\": \"is_pending\"}]"));
		// "is not" with a token of several values leaves out every pending status, so the closed
		// request is selected and recent, created with no status, is not.
		assertTrue(selected.containsKey(closed) && !selected.containsKey(recent));
	}
}
