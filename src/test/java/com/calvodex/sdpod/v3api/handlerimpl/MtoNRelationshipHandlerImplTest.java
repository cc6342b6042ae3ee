/*
 * Exercises the priority_matrix relationship, whose rows pair an impact id and an urgency id with
 * an optional priority id. Most calls go through the running web app's REST API via the api
 * helper. Bulk and per-user calls go in process through CommonAPIUtil.invokeBulkOperation, and
 * their result is read from the request's er. The tests share one server and one table, so each
 * test deletes the rows it adds or is refused before storing any, which keeps the row counts in
 * the first test valid.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.testutil.WebAppServer.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.common.util.CommonAPIUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.testutil.WebAppServer;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Rows of the priority_matrix relationship (impact × urgency → priority). */
class MtoNRelationshipHandlerImplTest {

	/**
	 * Runs once for the class, because both the api helper and the in-process calls need the
	 * server up.
	 */
	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
	}

	/**
	 * The impact and urgency pair identifies a row, so a null priority simply drops the key:
	 * row(2, 2, null) gives {"impact":{"id":2},"urgency":{"id":2}}, which serves both for an add
	 * without a priority and for a delete.
	 */
	private static String row(int impact, int urgency, Integer priority) {
		return "{\"impact\":{\"id\":" + impact + "},\"urgency\":{\"id\":" + urgency + "}" + (priority == null ? "" : ",\"priority\":{\"id\":" + priority + "}") + "}";
	}

	private static JSONObject list(String listInfo) throws Exception {
		return api("GET", "priority_matrices", "{\"list_info\":" + listInfo + "}");
	}

	/** An in-process call as the user: a JSONArray is a bulk call. */
	private static JSONObject call(String entity, EntityOperation operation, Object data, String operationName, Long userId) throws Exception {
		// Only the entity, operation, data, operation name and user id vary here; the result JSON
		// is read back for that same operation.
		APIRequest request = CommonAPIUtil.invokeBulkOperation(entity, null, operation, data, (NavigationInfo) null, null, null, false, false, operationName, null,
				userId, false, false, null, false, false);
		return request.er.getResultJSON(operation);
	}

	private static int failure(JSONObject result, int index) {
		// In a bulk result only the failed records leave messages, so index 0 is the first
		// failure, not the first record.
		return result.getJSONObject("response_status").getJSONArray("messages").getJSONObject(index).getInt("status_code");
	}

	@Test
	void rowsAreAddedListedSearchedEditedAndDeleted() throws Exception {
		assertEquals(1, api("POST", "priority_matrices", "{\"priority_matrix\":" + row(1, 1, 1) + "}").getJSONObject("priority_matrix")
				.getJSONObject("priority").getInt("id"));
		// A row may be added without a priority, and the response still echoes its reference
		// fields.
		assertEquals(2, api("POST", "priority_matrices", "{\"priority_matrix\":" + row(2, 2, null) + "}").getJSONObject("priority_matrix")
				.getJSONObject("urgency").getInt("id"));
		// With two rows stored and row_count 1, one row comes back, has_more_rows is true, and
		// total_count is present only because get_total_count asks for it.
		JSONObject page = list("{\"row_count\":1,\"get_total_count\":true}");
		assertEquals(1, page.getJSONArray("priority_matrices").length());
		assertTrue(page.getJSONObject("list_info").getBoolean("has_more_rows"));
		assertEquals(2, page.getJSONObject("list_info").getInt("total_count"));

		// The PUT uses the same (1, 1) pair, so it changes that row's priority to 3 rather than
		// adding a row.
		api("PUT", "priority_matrices", "{\"priority_matrix\":" + row(1, 1, 3) + "}");
		// The partial name "Lo" matches only the row now holding priority 3, and that row's impact
		// reads back with its name "High".
		JSONArray low = list("{\"search_fields\":{\"priority\":{\"name\":\"Lo\"}}}").getJSONArray("priority_matrices");
		assertEquals(1, low.length());
		assertEquals("High", low.getJSONObject(0).getJSONObject("impact").getString("name"));
		// A null search value selects rows with no priority, which is the (2, 2) row.
		JSONArray empty = list("{\"search_fields\":{\"priority\":null}}").getJSONArray("priority_matrices");
		assertEquals(1, empty.length());
		assertTrue(empty.getJSONObject(0).isNull("priority"));
		assertEquals("Medium", empty.getJSONObject(0).getJSONObject("impact").getString("name"));

		api("DELETE", "priority_matrices", "{\"priority_matrix\":" + row(2, 2, null) + "}");
		api("DELETE", "priority_matrices", "{\"priority_matrix\":" + row(1, 1, null) + "}");
		// Both deletes are done by key pair alone, and the empty list shows the test leaves the
		// table as it found it.
		assertEquals(0, list("{}").getJSONArray("priority_matrices").length());
	}

	@Test
	void bulkCallsRecordAMissingRowAndGoOn() throws Exception {
		JSONObject added = api("POST", "priority_matrices", "{\"priority_matrices\":[" + row(3, 1, 1) + "," + row(3, 2, 2) + "]}");
		assertEquals("success", added.getJSONObject("response_status").getString("status"));
		assertEquals(2, added.getJSONArray("priority_matrices").getJSONObject(1).getJSONObject("urgency").getInt("id"));
		// Row (3, 3) does not exist, so it fails with 4001, but the bulk call goes on and still
		// sets (3, 1) to priority 3.
		JSONObject edited = call("priority_matrix", EntityOperation.UPDATE, new JSONArray("[" + row(3, 3, 1) + "," + row(3, 1, 3) + "]"), null, 1L);
		assertEquals(4001, failure(edited, 0));
		JSONArray rows = list("{\"search_fields\":{\"impact\":3,\"urgency\":1}}").getJSONArray("priority_matrices");
		assertEquals(3, rows.getJSONObject(0).getJSONObject("priority").getInt("id"));
		// Of the three rows only (3, 3) is missing, so there is exactly one message, and the other
		// two are deleted, leaving no impact-3 rows.
		JSONObject deleted = call("priority_matrix", EntityOperation.DELETE, new JSONArray("[" + row(3, 3, null) + "," + row(3, 1, null) + "," + row(3, 2, null) + "]"),
				null, 1L);
		assertEquals(4001, failure(deleted, 0));
		assertEquals(1, deleted.getJSONObject("response_status").getJSONArray("messages").length());
		assertEquals(0, list("{\"search_fields\":{\"impact\":3}}").getJSONArray("priority_matrices").length());
	}

	@Test
	void callerWithoutTheRoleIsRefused() throws Exception {
		// User id 2 is refused with 4002 where user 1 is accepted in the other tests, and the
		// search confirms no row was stored.
		assertEquals(4002, failure(call("priority_matrix", EntityOperation.ADD, new JSONObject().put("priority_matrix", new JSONObject(row(1, 2, 1))), null, 2L), 0));
		assertEquals(0, list("{\"search_fields\":{\"impact\":1,\"urgency\":2}}").getJSONArray("priority_matrices").length());
	}

	@Test
	void allowedValuesOfEachReferenceField() throws Exception {
		JSONObject values = api("GET", "priority_matrices/allowed_values_for_fields", null).getJSONObject("priority_matrix");
		for (String field : new String[] {"impact", "urgency", "priority"}) {
			assertEquals(3, values.getJSONArray(field).length());
		}
	}

	@Test
	void metainfoDescribesTheFieldsWithAnEntityTag() throws Exception {
		// The metainfo operation name on a GET returns field descriptions keyed by field name, and
		// the call also sets an ETag.
		APIRequest request = CommonAPIUtil.invokeBulkOperation("priority_matrix", null, EntityOperation.GET, null, (NavigationInfo) null, null, null, false, false,
				"metainfo", null, 1L, false, false, null, false, false);
		JSONObject fields = request.er.getResultJSON(EntityOperation.GET).getJSONObject("metainfo").getJSONObject("fields");
		assertEquals("priority", fields.getJSONObject("priority").getString("ref_entity"));
		assertFalse(fields.getJSONObject("priority").getBoolean("mandatory"));
		assertNotNull(request.er.getETag());
	}

	@Test
	void relationshipOfAnEntityBehindTheLicenceIsRefused() throws Exception {
		assertTrue(SDPAPIUtil.validateLicenseForEntity("priority"));
		assertFalse(SDPAPIUtil.validateLicenseForEntity("custom_module"));
		// Defines an entity "gated" with a license_module and a relationship "gated_matrix" that
		// references it and uses the handler under test; after loading these definitions, a GET on
		// the relationship is expected to fail with 7001.
		Path definitions = Files.createTempFile("gated", ".json");
		Files.writeString(definitions, "{\"gated\": {\"license_module\": \"gated_module\", \"tables\": [\"Priority\"], \"fields\": {"
				+ "\"id\": {\"table\": \"Priority\", \"column\": \"PRIORITYID\", \"type\": \"long\", \"identifier\": true}}},"
				+ "\"gated_matrix\": {\"relationship\": true, \"handler\": \"" + MtoNRelationshipHandlerImpl.class.getName() + "\", \"tables\": [\"PriorityMatrix\"],"
				+ "\"fields\": {\"gated\": {\"table\": \"PriorityMatrix\", \"column\": \"PRIORITYID\", \"type\": \"long\", \"ref_entity\": \"gated\"}}}}");
		Entity.loadDefinitions(definitions.toFile());
		assertEquals(7001, failure(call("gated_matrix", EntityOperation.GET, null, null, 1L), 0));
	}
}
