/*
 * Exercises CustomFilterUtil against the running web app. Filters are saved through the V3 API as
 * a given user, and requests through the REST api helper. The criteria a filter yields are run as
 * a plain select on Request to see which rows match. Permission checks are called with beans that
 * are never stored. Lookups that read the current user depend on AssociateCredential, which each
 * test may set and the @AfterEach clears. Filters and requests added by one test stay in the
 * database, so assertions check only for the ids a test created itself.
 */
package com.calvodex.servicedesk.customfilter.util;

import static com.calvodex.servicedesk.testutil.WebAppServer.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.filter.AssociateCredential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.testutil.WebAppServer;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The list view filters of the request module (administrator 1, technician 2, requester guest 3). */
class CustomFilterUtilTest {

	/**
	 * One criterion, status is Open, shared by saved filters and by the dynamic-criteria call, so
	 * both paths can be compared on the same rows.
	 */
	private static final String OPEN = "[{\"field\": \"status\", \"condition\": \"is\", \"value\": \"Open\"}]";
	/**
	 * Taken once from getInstance and shared by every test, so the filter DataObject cache it
	 * holds spans tests.
	 */
	private static final CustomFilterUtil UTIL = CustomFilterUtil.getInstance();

	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
	}

	@AfterEach
	void signOut() {
		// Clears the user set by a test, so later tests on the same thread start with no current
		// user.
		AssociateCredential.setUserId(null);
	}

	/** Saves a filter of the request module through the V3 API as the user; its id. */
	private static long addFilter(Long userId, String name, boolean isPublic) throws Exception {
		// Builds the list_view_filter body with the module fixed to request and the OPEN criteria.
		JSONObject filter = new JSONObject().put("name", name).put("module", "request").put("is_public", isPublic).put("criteria", new JSONArray(OPEN));
		// Runs the ADD through SDPAPIUtil as userId, so the API's own permission checks apply. The
		// new filter's id is read back from the add result, and a refusal surfaces as
		// SDPAPIException.
		return SDPAPIUtil.invokeAPICall("list_view_filter", null, EntityOperation.ADD, new JSONObject().put("list_view_filter", filter), null, false, userId)
				.result.er.getResultJSON(EntityOperation.ADD).getJSONObject("list_view_filter").getLong("id");
	}

	private static long addRequest(String subject, String status) throws Exception {
		// Builds the JSON by concatenation, so subject and status must not contain quotes.
		return api("POST", "requests", "{\"request\":{\"subject\":\"" + subject + "\",\"status\":\"" + status + "\"}}").getJSONObject("request").getLong("id");
	}

	private static SelectQuery requestQuery() {
		// Selects every Request column; the criteria are added later by the caller.
		SelectQuery query = new SelectQueryImpl(Table.getTable("Request"));
		query.addSelectColumn(Column.getColumn("Request", "*"));
		return query;
	}

	/** The status of each request the criteria select, by id. */
	private static Map<Long, String> select(Criteria criteria) throws Exception {
		// Runs the query and keys each row's STATUS by REQUESTID. A null criteria would select
		// every request.
		SelectQuery query = requestQuery();
		query.setCriteria(criteria);
		Map<Long, String> selected = new HashMap<>();
		Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("Request");
		while (rows.hasNext()) {
			Row row = rows.next();
			selected.put(row.getLong("REQUESTID"), row.getString("STATUS"));
		}
		return selected;
	}

	private static EntityBeanObject filter(Long createdBy, boolean isPublic) {
		// A bean holding only created_by and is_public, enough for the permission checks that
		// compare the acting user with the creator. Nothing is saved.
		return EntityBeanObject.fromJSON(Entity.getByName("list_view_filter"), new JSONObject().put("created_by", createdBy).put("is_public", isPublic));
	}

	@Test
	void permissionsFollowTheRolesAndTheFilterCreator() throws Exception {
		// Users 2 and 3 are the technician and requester of the class comment. The boolean asks
		// about a public filter. The change module is refused even for a private filter of the
		// technician.
		assertTrue(UTIL.isAllowedToAddFilter(2L, "request", false));
		assertFalse(UTIL.isAllowedToAddFilter(3L, "request", false));
		assertFalse(UTIL.isAllowedToAddFilter(2L, "change", true));
		assertTrue(UTIL.isAllowedToCreatePublicFilter(1L, "request"));
		EntityBeanObject technicians = filter(2L, false);
		EntityBeanObject administrators = filter(1L, true);
		// The technician may update his own private filter, but not make it public, and may not
		// touch the administrator's filter.
		assertTrue(UTIL.isAllowedToUpdateFilter(2L, "request", technicians, false));
		assertFalse(UTIL.isAllowedToUpdateFilter(2L, "request", technicians, true));
		assertFalse(UTIL.isAllowedToUpdateFilter(2L, "request", administrators, false));
		// Deleting follows the role too: the administrator may delete the technician's filter but
		// not the other way round.
		assertTrue(UTIL.isAllowedToDeleteFilter(1L, "request", technicians));
		assertFalse(UTIL.isAllowedToDeleteFilter(2L, "request", administrators));
		// The requester sees the administrator's public filter, but not the technician's private
		// one.
		assertTrue(UTIL.isAllowedToViewFilter(3L, "request", administrators));
		assertFalse(UTIL.isAllowedToViewFilter(3L, "request", technicians));
		// the V3 API asks the same checks: a technician may not save a public filter
		assertEquals(4002, assertThrows(SDPAPIException.class, () -> addFilter(2L, "Refused", true)).getErrorCode());
	}

	@Test
	void savedFilterOrCriteriaArraySelectsTheOpenRequests() throws Exception {
		// Two requests with different statuses, so the filter's criteria must drop one of them.
		long open = addRequest("Printer broken", "Open");
		long closed = addRequest("Mail fixed", "Closed");
		// The filter is saved by the administrator, its criteria are built against a fresh request
		// query, and the result is run as a select.
		Map<Long, String> selected = select(UTIL.getFilterCriteria(addFilter(1L, "Open ones", false), requestQuery()));
		assertTrue(selected.containsKey(open));
		assertFalse(selected.containsKey(closed));
		assertTrue(selected.values().stream().allMatch("Open"::equals));
		// The same OPEN array handed over as dynamic criteria must select exactly the same
		// id-to-status map as the saved filter.
		assertEquals(selected, select((Criteria) UTIL.getDynamicFilterCriteria(new JSONObject().put("criteria", new JSONArray(OPEN)), "request")));
		// An empty criteria array yields no criteria at all.
		assertNull(UTIL.getFilterCriteria("request", new JSONArray(), requestQuery()));
		// A field the request module does not know fails with error code 4001, and the field name
		// is the message.
		SDPAPIException unknown = assertThrows(SDPAPIException.class,
				() -> UTIL.getFilterCriteria("request", new JSONArray("[{\"field\": \"colour\", \"value\": \"red\"}]"), requestQuery()));
		assertEquals(4001, unknown.getErrorCode());
		assertEquals("colour", unknown.getMessage());
	}

	@Test
	void usersSeeThePublicFiltersAndTheirOwn() throws Exception {
		// Each user saves one private filter. The ids are compared as strings, because
		// getFilterAsMap keys its map by string id.
		String technicians = String.valueOf(addFilter(2L, "Technician's own", false));
		String administrators = String.valueOf(addFilter(1L, "Administrator's own", false));
		// getFilterAsMap takes no user argument; it reads the current user set here.
		AssociateCredential.setUserId(2L);
		Map<String, String> technician = UTIL.getFilterAsMap("request");
		// Ids 1, 2 and 3 are the module's built-in filters, which every user sees besides his own.
		assertTrue(technician.keySet().containsAll(List.of("1", "2", "3", technicians)));
		assertFalse(technician.containsKey(administrators));
		// The V3 list with row_count 100 must agree with the util: the technician's filter is
		// listed and the administrator's private one is not.
		List<String> listed = SDPAPIUtil.invokeAPICall("list_view_filter", null, EntityOperation.GET, new JSONObject("{\"list_info\":{\"row_count\":100}}"), null, false, 2L)
				.result.er.getResultJSON(EntityOperation.GET).getJSONArray("list_view_filters").toList().stream().map(f -> String.valueOf(((Map<?, ?>) f).get("id"))).toList();
		assertTrue(listed.contains(technicians) && !listed.contains(administrators), listed.toString());
		// Entry 0 of the custom filter list is the built-in All_Pending_Requester with its display
		// name resolved.
		JSONObject first = UTIL.getCustomFilterList("request", 2L).getJSONObject(0);
		assertEquals("All_Pending_Requester", first.getString("name"));
		assertEquals("All Pending Requests", first.getString("display_name"));
		// a requester sees the administrator's filters only
		AssociateCredential.setUserId(3L);
		// With the true flag, the value for id 2 joins two parts with "##", the second being the
		// internal name Open_System.
		Map<String, String> requester = UTIL.getFilterAsMap("request", true);
		assertEquals("sdp.requests.filter.opensystem##Open_System", requester.get("2"));
		assertTrue(requester.containsKey(administrators));
		assertFalse(requester.containsKey(technicians));
	}

	@Test
	void lookUpsByNameAndIdReadTheCacheDroppedOnWrite() throws Exception {
		// Two reads with no write between them return the very same DataObject instance.
		DataObject cached = UTIL.getFilterDO();
		assertSame(cached, UTIL.getFilterDO());
		// Saving a filter drops the cache, so the next read is a new instance that includes the
		// filter.
		long id = addFilter(1L, "Looked up", false);
		assertNotSame(cached, UTIL.getFilterDO());
		assertEquals(String.valueOf(id), UTIL.getFilterIDFromName("request", "Looked up"));
		// The name all_requests resolves to id "0". An unknown name gives null, as does an id
		// asked for under the wrong module.
		assertEquals("0", UTIL.getFilterIDFromName("request", "all_requests"));
		assertNull(UTIL.getFilterIDFromName("request", "Nothing"));
		assertEquals("Looked up", UTIL.getInternalNameForFilterID("request", id));
		assertNull(UTIL.getInternalNameForFilterID("change", id));
		assertEquals("Open_System", UTIL.getFilterNameFromID(2));
		JSONObject base = UTIL.getBaseFiltersForModule("request").getJSONObject("baseFilter");
		// The request module's base filters name the technician default 2, the requester default 1
		// and trash 3. The change module has none, so its baseFilter is empty.
		assertEquals("{\"defaultFilterTechnician\":\"2\",\"defaultFilterRequester\":\"1\",\"trash\":\"3\"}", base.toString());
		assertTrue(UTIL.getBaseFiltersForModule("change").getJSONObject("baseFilter").isEmpty());
	}

	@Test
	void allowedValuesDescribeTheRequestFields() throws Exception {
		// Adds a single-line additional field, so the allowed values must list a
		// udf_fields.udf_sline_ field under its display name.
		api("POST", "udf_fields", "{\"udf_field\":{\"display_name\":\"Filter location\",\"field_type\":\"Single Line\",\"module\":{\"name\":\"request\"}}}");
		JSONObject allowed = UTIL.getAllowedValues("request", 2L);
		Map<String, JSONObject> fields = new HashMap<>();
		// Indexes the field details by display_value. A repeated display name would keep only the
		// last entry.
		allowed.getJSONArray("criteria_field_details").forEach(field -> fields.put(((JSONObject) field).getString("display_value"), (JSONObject) field));
		assertEquals("text", fields.get("Subject").getString("field_type"));
		assertTrue(fields.get("Filter location").getString("field").startsWith("udf_fields.udf_sline_"));
		JSONObject status = fields.get("Status");
		assertEquals("select", status.getString("field_type"));
		// Collects just the ids of the status values, in order: is_pending, then is_completed.
		assertEquals("[\"is_pending\",\"is_completed\"]", new JSONArray(status.getJSONArray("values").toList().stream().map(value -> ((Map<?, ?>) value).get("id")).toList()).toString());
		assertFalse(fields.containsKey("id"));
		// can_create_public follows the user: false for technician 2, true for administrator 1.
		assertFalse(allowed.getBoolean("can_create_public"));
		assertTrue(UTIL.getAllowedValues("request", 1L).getBoolean("can_create_public"));
	}
}
