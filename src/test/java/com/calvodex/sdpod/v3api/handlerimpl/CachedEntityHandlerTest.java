/*
 * Checks that entity_category reads go through a cache. A GET returns the cached record until the
 * table is written through the API, and the same handler serves the category reference of
 * entity_category_config: its allowed values, search and paging, and resolving a reference by
 * name. The server is started once and categories accumulate across tests, which is why each test
 * uses distinct names.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.testutil.WebAppServer.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DBConnections;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.testutil.WebAppServer;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** entity_category read from its cache, as the allowed values of a reference and as its target. */
class CachedEntityHandlerTest {

	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
	}

	/**
	 * Posts a category with just a name and returns its id.
	 */
	private static long add(String name) throws Exception {
		return api("POST", "entity_categories", "{\"entity_category\":{\"name\":\"" + name + "\"}}").getJSONObject("entity_category").getLong("id");
	}

	@Test
	void getIsServedFromTheCacheUntilTheTableIsWritten() throws Exception {
		long id = add("Cached");
		assertEquals("Cached", api("GET", "entity_categories/" + id, null).getJSONObject("entity_category").getString("name"));
		// Writes the table over plain JDBC, outside the API, so the cache is not told and the next
		// GET still returns "Cached".
		try (Connection connection = DBConnections.getConnection(); Statement statement = connection.createStatement()) {
			statement.executeUpdate("UPDATE ENTITYCATEGORIES SET NAME = 'Changed behind' WHERE CATEGORY_ID = " + id);
		}
		assertEquals("Cached", api("GET", "entity_categories/" + id, null).getJSONObject("entity_category").getString("name"));
		// A PUT through the API writes the table, which drops the cached entry, so the next GET
		// reads "Changed behind" from the database.
		api("PUT", "entity_categories/" + id, "{\"entity_category\":{\"description\":\"written\"}}");
		assertEquals("Changed behind", api("GET", "entity_categories/" + id, null).getJSONObject("entity_category").getString("name"));
		// An id with no record gives 4001.
		assertEquals(4001, api("GET", "entity_categories/987654", null).getJSONObject("response_status").getInt("status_code"));
	}

	@Test
	void allowedValuesAreSearchedAndPaged() throws Exception {
		add("Zone A");
		add("Zone B");
		long inactive = add("Zone C");
		api("PUT", "entity_categories/" + inactive, "{\"entity_category\":{\"inactive\":true}}");
		// The prefix "zone" matches "Zone A" and "Zone B", so the search ignores case, and
		// inactive Zone C is left out, giving a total of 2. start_index 2 with row_count 1 returns
		// the second match, Zone B.
		JSONObject page = api("GET", "entity_category_configs/allowed_values",
				"{\"field\":\"category\",\"list_info\":{\"row_count\":1,\"start_index\":2,\"get_total_count\":true,"
						+ "\"search_criteria\":{\"field\":\"name\",\"condition\":\"starts with\",\"value\":\"zone\"}}}");
		JSONArray values = page.getJSONArray("category");
		assertEquals(1, values.length());
		assertEquals("Zone B", values.getJSONObject(0).getString("name"));
		assertEquals(2, page.getJSONObject("list_info").getInt("total_count"));

		// In a request without list info, every allowed record comes back.
		Entity config = Entity.getByName("entity_category_config");
		// Calling the handler directly needs an APIRequest in APIContext. It is cleared in finally
		// so the thread does not keep it.
		APIContext.setAPIRequest(APIRequest.getInstance(new InputData(config), null, false, EntityOperation.ADD, false, 1L));
		try {
			List<String> all = ((CachedEntityHandler) Entity.getByName("entity_category").getHandlerInstance())
					.getAllowedValues(config, config.getFieldByName("category"), null, null, null, null).get().stream().map(value -> (String) value.get("name")).toList();
			assertTrue(all.contains("Zone B") && !all.contains("Zone C"), all.toString());
		} finally {
			APIContext.setAPIRequest(null);
		}
	}

	@Test
	void referenceMustNameAnAllowedRecord() throws Exception {
		long id = add("Referred");
		// A reference given by name is resolved to the matching record's id.
		JSONObject config = api("POST", "entity_category_configs", "{\"entity_category_config\":{\"category\":{\"name\":\"Referred\"}}}");
		assertEquals(id, config.getJSONObject("entity_category_config").getJSONObject("category").getLong("id"));
		// An id that names no record is refused with 4001, and the message names the field,
		// category.
		JSONObject refused = api("POST", "entity_category_configs", "{\"entity_category_config\":{\"category\":{\"id\":424242}}}")
				.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		assertEquals(4001, refused.getInt("status_code"));
		assertEquals("category", refused.getString("message"));
	}
}
