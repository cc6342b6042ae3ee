/*
 * Calls the V3 handlers in-process through CommonAPIUtil against a web application started once
 * for the class. It covers a single add and get, the difference between a validation failure
 * reported in the result and an authorisation failure thrown as an exception, and bulk calls that
 * record a per-record failure and continue. Records are created through the API and checked
 * through the API or DataAccessUtil.
 */
package com.calvodex.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.testutil.WebAppServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** In-process calls into the V3 handlers. */
class CommonAPIUtilTest {

	@BeforeAll
	static void start() throws Exception {
		// Starts the server before any test, so later calls find the entity definitions and tables
		// in place.
		WebAppServer.start();
	}

	private static Long add(String name) throws Exception {
		APIRequest request = CommonAPIUtil.invokeAPICall("entity_category", null, EntityOperation.ADD,
				new JSONObject().put("entity_category", new JSONObject().put("name", name)), null, null, null, false, false, false, 1L, true, null, false);
		// The added record comes back under its singular key, with its new id.
		return request.result.er.getResultJSON(EntityOperation.ADD).getJSONObject("entity_category").getLong("id");
	}

	@Test
	void singleCallServesTheRecordAndReportsFailures() throws Exception {
		Long id = add("Network");
		APIRequest get = CommonAPIUtil.invokeAPICall("entity_category", id, EntityOperation.GET, null, null, null, null, false, false, true, 1L, true, null, false);
		assertEquals("Network", get.result.er.getResultJSON(EntityOperation.GET).getJSONObject("entity_category").getString("name"));
		// A record without its name is not thrown. The failure is returned in er with status
		// "failed" and a messages entry of 4012.
		APIRequest missing = CommonAPIUtil.invokeAPICall("entity_category", null, EntityOperation.ADD,
				new JSONObject().put("entity_category", new JSONObject()), null, null, null, false, false, false, 1L, true, null, false);
		JSONObject status = missing.er.getResultJSON(EntityOperation.ADD).getJSONObject("response_status");
		assertEquals("failed", status.getString("status"));
		assertEquals(4012, status.getJSONArray("messages").getJSONObject(0).getInt("status_code"));
		// a user without the role is refused before anything is written
		assertEquals(4002, assertThrows(SDPAPIException.class, () -> add2(2L)).getErrorCode());
	}

	private static void add2(Long userId) throws Exception {
		// A separate helper so that assertThrows can run the same add as user 2L, who lacks the
		// role.
		CommonAPIUtil.invokeAPICall("entity_category", null, EntityOperation.ADD, new JSONObject().put("entity_category", new JSONObject().put("name", "Refused")),
				null, null, null, false, false, false, userId, true, null, false);
	}

	@Test
	void bulkCallRecordsTheBadIdAndGoesOn() throws Exception {
		Long id = add("Storage");
		// The unknown id 99999 is listed first, so the asserts show that it is recorded as 4007
		// while the real id still gets 2000.
		APIRequest bulk = CommonAPIUtil.invokeBulkOperation("entity_category", new Long[] {99999L, id}, EntityOperation.DELETE, null, (NavigationInfo) null,
				null, null, false, false, null, null, 1L, true, false, null, false, false);
		JSONArray messages = bulk.er.getResultJSON(EntityOperation.DELETE).getJSONObject("response_status").getJSONArray("messages");
		assertEquals(4007, messages.getJSONObject(0).getInt("status_code"));
		assertEquals(2000, messages.getJSONObject(1).getInt("status_code"));
		// Confirms through DataAccessUtil that the deleted row is really gone from
		// EntityCategories.
		assertEquals(false, DataAccessUtil.getInstance().get("EntityCategories",
				new Criteria(Column.getColumn("EntityCategories", "CATEGORY_ID"), id, QueryConstants.EQUAL)).containsTable("EntityCategories"));

		// a JSONArray adds each record; the one without its mandatory name is recorded
		APIRequest bulkAdd = CommonAPIUtil.invokeBulkOperation("entity_category", null, EntityOperation.ADD,
				new JSONArray().put(new JSONObject().put("name", "Archive")).put(new JSONObject()), (NavigationInfo) null,
				null, null, false, false, null, null, 1L, true, false, null, false, false);
		JSONObject added = bulkAdd.er.getResultJSON(EntityOperation.ADD);
		// The successful records appear under the plural key "entity_categories".
		assertEquals("Archive", added.getJSONArray("entity_categories").getJSONObject(0).getString("name"));
		assertEquals(4012, added.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
	}
}
