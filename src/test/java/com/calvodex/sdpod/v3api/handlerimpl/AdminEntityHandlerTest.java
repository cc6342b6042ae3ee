/*
 * Checks the admin audit history written for entity_category through /api/v3 and read back through
 * its history endpoints. addEditDelete runs once before all tests: it adds, edits and deletes one
 * category and edits entity_category_config 1. The tests then only read the history rows and API
 * responses these calls produced, so they share that state and must not write it. The checks go
 * both to the AdminAuditHistory and AdminAuditHistoryDiff tables directly and to the history,
 * admin/history and custom history operations.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.testutil.WebAppServer.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.testutil.WebAppServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The admin audit history of entity_category through /api/v3. */
class AdminEntityHandlerTest {

	/**
	 * Set once in addEditDelete and read by every test. The category itself is already deleted by
	 * then.
	 */
	private static long categoryId;

	@BeforeAll
	static void addEditDelete() throws Exception {
		WebAppServer.start();
		categoryId = api("POST", "entity_categories", "{\"entity_category\":{\"name\":\"Printers\",\"description\":\"old\"}}")
				.getJSONObject("entity_category").getLong("id");
		api("PUT", "entity_categories/" + categoryId, "{\"entity_category\":{\"description\":\"new\"}}");
		api("DELETE", "entity_categories/" + categoryId, null);
		// Edits a second entity so admin/history has more than one entity to list.
		api("PUT", "entity_category_configs/1", "{\"entity_category_config\":{\"max_fields\":90}}");
	}

	/**
	 * Copies the rows of one table from the data object into a list, keeping the current sort
	 * order.
	 */
	private static List<Row> rows(DataObject dataObject, String table) throws Exception {
		List<Row> rows = new ArrayList<>();
		Iterator<Row> iterator = dataObject.getRows(table);
		iterator.forEachRemaining(rows::add);
		return rows;
	}

	@Test
	void historyAndDiffRowsAreWrittenOnAddEditAndDelete() throws Exception {
		// Fetches the history rows of this category together with their diff rows, filtered on
		// both entity id and entity name, because ids of different entities can collide.
		DataObject history = DataAccessUtil.getInstance().get(QueryConstructor.get(List.of("AdminAuditHistory", "AdminAuditHistoryDiff"), new boolean[] {false, true},
				new Criteria(Column.getColumn("AdminAuditHistory", "ENTITYID"), categoryId, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), "entity_category", QueryConstants.EQUAL))));
		// Sorting both tables by ascending id puts them in write order, which the list assertions
		// rely on.
		history.sortRows("AdminAuditHistory", new SortColumn(Column.getColumn("AdminAuditHistory", "HISTORYID"), true));
		history.sortRows("AdminAuditHistoryDiff", new SortColumn(Column.getColumn("AdminAuditHistoryDiff", "HISTORYDIFFID"), true));
		List<Row> entries = rows(history, "AdminAuditHistory");
		assertEquals(List.of("add", "edit", "delete"), entries.stream().map(row -> row.getString("OPERATION")).toList());
		// The owner is 1, the user the api helper calls as.
		assertEquals(1L, entries.get(0).getLong("OPERATIONOWNERID"));
		List<String> diffs = rows(history, "AdminAuditHistoryDiff").stream()
				.map(row -> row.getString("COLUMNNAME") + ":" + row.getString("PREV_VALUE") + ">" + row.getString("CURRENT_VALUE")).toList();
		// Each diff row reads column:previous>current. The add records name null>Printers, the
		// edit only the changed description old>new, and the delete Printers>null.
		assertEquals(List.of("name:null>Printers", "description:old>new", "name:Printers>null"), diffs);
	}

	@Test
	void historyListsTheEntityOwnRowsAndAdminListsAll() throws Exception {
		// The entity's history is listed newest first: the delete at index 0, with no diff, then
		// the edit.
		JSONArray own = api("GET", "entity_categories/" + categoryId + "/history", null).getJSONArray("history");
		assertEquals(3, own.length());
		assertEquals("delete", own.getJSONObject(0).getString("operation"));
		assertFalse(own.getJSONObject(0).has("diff"));
		JSONObject diff = own.getJSONObject(1).getJSONArray("diff").getJSONObject(0);
		assertEquals("description", diff.getJSONObject("field").getString("name"));
		assertEquals("new", diff.getString("current_value"));

		// A row_count of 50 is enough to include entries of both entities written in the setup.
		JSONArray all = api("GET", "admin/history", "{\"list_info\":{\"row_count\":50}}").getJSONArray("history");
		List<String> entities = new ArrayList<>();
		all.forEach(entry -> entities.add(((JSONObject) entry).getJSONObject("entity").getString("name")));
		assertTrue(entities.contains("entity_category") && entities.contains("entity_category_config"));
		JSONObject deleted = all.getJSONObject(entities.indexOf("entity_category"));
		// The deleted category's entry still carries its name, Printers.
		assertEquals("Printers", deleted.getJSONObject("entity_category").getString("name"));
	}

	@Test
	void customOperationsListRecordsAndPerformers() throws Exception {
		JSONArray records = api("GET", "entity_categories/get_records_for_history", null).getJSONArray("records_for_history");
		List<String> names = new ArrayList<>();
		// Deleted records get "(deleted)" appended, so Printers must appear deleted and Request
		// must appear live.
		records.forEach(record -> names.add(((JSONObject) record).getString("name") + (((JSONObject) record).getBoolean("deleted") ? "(deleted)" : "")));
		assertTrue(names.contains("Printers(deleted)") && names.contains("Request"), names.toString());

		// Every record returned for these two criteria must be flagged deleted, so the live
		// Request must not come back. An empty result would also pass.
		JSONArray both = api("GET", "entity_categories/get_records_for_history", "{\"list_info\":{\"search_criteria\":["
				+ "{\"field\":\"name\",\"condition\":\"contains\",\"value\":\"Print\"},{\"field\":\"name\",\"condition\":\"contains\",\"value\":\"Req\"}]}}")
				.getJSONArray("records_for_history");
		both.forEach(record -> assertTrue(((JSONObject) record).getBoolean("deleted"), record.toString()));

		JSONArray performers = api("GET", "entity_categories/get_performed_by_for_history", null).getJSONArray("performed_by");
		assertEquals("administrator", performers.getJSONObject(0).getString("name"));

		// The "greater than" condition is refused with 4001 in the first message.
		JSONObject refused = api("GET", "entity_categories/get_records_for_history",
				"{\"list_info\":{\"search_criteria\":{\"field\":\"name\",\"condition\":\"greater than\",\"value\":\"a\"}}}");
		assertEquals(4001, refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
	}
}
