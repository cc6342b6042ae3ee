/*
 * Drives the additional-field endpoints under /api/v3 through WebAppServer.api against a running
 * web app, then checks both the JSON answers and the database underneath: table columns through
 * MetaDataUtil, and rows through DBUtilities and DataAccessUtil. Each test creates its own
 * request-module fields with add, so the tests share the server and its database but not their
 * fields. Failures are read with code and message, which prefer the first entry of
 * response_status.messages over the top-level status. start must run before any test, since every
 * call needs the server up.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.testutil.WebAppServer.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.testutil.WebAppServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Additional fields (udf_field) of the module request through /api/v3. */
class UDFHandlerTest {

	/**
	 * Input that limits a listing or history lookup to the request module; several GET calls reuse
	 * it.
	 */
	private static final String MODULE = "{\"module\":{\"name\":\"request\"}}";

	/**
	 * Starts the web app once for the whole class, so every test sees rows and columns left by the
	 * others and must read counts relative to what is already there.
	 */
	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
	}

	private static JSONObject add(String displayName, String fieldType) throws Exception {
		// The JSON is built by concatenation, so displayName and fieldType must hold no quotes or
		// backslashes; the field always goes to the request module.
		return api("POST", "udf_fields", "{\"udf_field\":{\"display_name\":\"" + displayName + "\",\"field_type\":\"" + fieldType + "\",\"module\":{\"name\":\"request\"}}}");
	}

	/** The status code of a failure: its first message's, else the response's. */
	private static int code(JSONObject response) {
		JSONObject status = response.getJSONObject("response_status");
		// A failure may carry several messages and only the first one's status_code counts, e.g.
		// {"messages":[{"status_code":4001}]} gives 4001; without messages the top-level
		// status_code is returned.
		return status.has("messages") ? status.getJSONArray("messages").getJSONObject(0).getInt("status_code") : status.getInt("status_code");
	}

	private static String message(JSONObject response) {
		JSONObject status = response.getJSONObject("response_status");
		// Reads the text from the same place as code; optString avoids an exception when a message
		// has no text.
		return status.has("messages") ? status.getJSONArray("messages").getJSONObject(0).optString("message") : status.optString("message");
	}

	private static List<String> names(JSONArray records) {
		List<String> names = new ArrayList<>();
		// Every record must be a JSONObject with a name, or the cast or getString throws.
		records.forEach(record -> names.add(((JSONObject) record).getString("name")));
		return names;
	}

	private static boolean hasColumn(String table, String column) {
		// Reads the live table definition, so it reflects columns the API has just added or
		// dropped.
		return MetaDataUtil.getTableDefinitionByName(table).hasColumn(column);
	}

	@Test
	void addedFieldsGetColumnsMappingAndAreListedAndSetOnRequests() throws Exception {
		// Two fields of different types, so both the naming and the table placement are checked
		// for each.
		JSONObject pick = add("Impact", "Pick List").getJSONObject("udf_field");
		JSONObject line = add("Asset tag", "Single Line").getJSONObject("udf_field");
		// The name is derived from the new id: for id 12 the expected name is udf_pick_12.
		assertEquals("udf_pick_" + pick.getLong("id"), pick.getString("name"));
		assertEquals("Request_Fields", line.getString("table_name"));
		assertTrue(hasColumn("Request_Fields", pick.getString("column_name")) && hasColumn("Request_Fields", line.getString("column_name")));
		// Exactly one EntityFieldMapping row must link the new field, with ENTITY_ID 1, compared
		// as a Long.
		assertEquals(1L, DBUtilities.getInstance().getResultObject("EntityFieldMapping",
				new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), line.getLong("id"), QueryConstants.EQUAL), "ENTITY_ID"));

		List<String> byModule = names(api("GET", "udf_fields", MODULE).getJSONArray("udf_fields"));
		List<String> byCategory = names(api("GET", "udf_fields", "{\"category\":{\"name\":\"Request\"}}").getJSONArray("udf_fields"));
		// Default fields such as subject must not appear in the module listing; the list's text is
		// the failure message.
		assertTrue(byModule.containsAll(List.of(pick.getString("name"), line.getString("name"))) && !byModule.contains("subject"), byModule.toString());
		// Listing by category Request must include at least every field listed by module request.
		assertTrue(byCategory.containsAll(byModule), byCategory.toString());

		// The field's API name is the key inside udf_fields, so the value is stored under that
		// field.
		long requestId = api("POST", "requests", "{\"request\":{\"subject\":\"Printer jammed\",\"udf_fields\":{\"" + line.getString("name") + "\":\"PRN-042\"}}}")
				.getJSONObject("request").getLong("id");
		assertEquals("PRN-042", api("GET", "requests/" + requestId, null).getJSONObject("request").getJSONObject("udf_fields").getString(line.getString("name")));
	}

	@Test
	void aFailedAddDropsItsColumn() throws Exception {
		// Taken before the call because the shared table already holds columns from other tests.
		int columns = MetaDataUtil.getTableDefinitionByName("Request_Fields").columnCount();
		// colour is not an accepted key, so the add is refused; the column count below must then
		// match the count from before the call, proving no new column stays behind.
		JSONObject failed = api("POST", "udf_fields", "{\"udf_field\":{\"display_name\":\"Bad\",\"field_type\":\"Numeric\",\"module\":{\"name\":\"request\"},\"colour\":1}}");
		assertEquals(4001, code(failed));
		assertEquals(columns, MetaDataUtil.getTableDefinitionByName("Request_Fields").columnCount());
		// An unknown field type is refused with the same code.
		assertEquals(4001, code(add("Odd", "Hologram")));
	}

	@Test
	void editKeepsAttributeColumnsClearsDroppedOnesAndChangesOnlyLikeTypes() throws Exception {
		long id = add("Urgency", "Pick List").getJSONObject("udf_field").getLong("id");
		String path = "udf_fields/" + id;
		// The first PUT gives color an attribute column; the second adds weight and keeps color,
		// so color must keep ATTRIBUTE_1 and weight takes ATTRIBUTE_2.
		api("PUT", path, "{\"udf_field\":{\"options_additional_attribute_config\":{\"color\":{\"type\":\"string\"}}}}");
		JSONObject config = api("PUT", path, "{\"udf_field\":{\"options_additional_attribute_config\":{\"color\":{\"type\":\"string\"},\"weight\":{\"type\":\"int\"}}}}")
				.getJSONObject("udf_field").getJSONObject("options_additional_attribute_config");
		assertEquals("ATTRIBUTE_1", config.getJSONObject("color").getString("column_name"));
		assertEquals("ATTRIBUTE_2", config.getJSONObject("weight").getString("column_name"));

		// Inserts a pick-list option straight into the table with values in both attribute
		// columns, so the next edit can be checked against stored data.
		DataObject option = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("UDF_PickListValues");
		row.set("FIELD_ID", id);
		row.set("VALUE", "High");
		row.set("ATTRIBUTE_1", "red");
		row.set("ATTRIBUTE_2", "5");
		option.addRow(row);
		DataAccessUtil.getInstance().add(option);
		// Sends only weight, which drops color from the config.
		api("PUT", path, "{\"udf_field\":{\"options_additional_attribute_config\":{\"weight\":{\"type\":\"int\"}}}}");
		// Relies on add having filled the generated PickListID into row.
		Criteria ofOption = new Criteria(Column.getColumn("UDF_PickListValues", "PickListID"), row.getLong("PickListID"), QueryConstants.EQUAL);
		// The dropped attribute's column is cleared to null, while the kept one still holds 5.
		assertNull(DBUtilities.getInstance().getResultObject("UDF_PickListValues", ofOption, "ATTRIBUTE_1"));
		assertEquals("5", DBUtilities.getInstance().getResultObject("UDF_PickListValues", ofOption, "ATTRIBUTE_2"));

		// Radio is accepted as a like type of the original Pick List; Numeric is refused with
		// 4001.
		assertEquals("Radio", api("PUT", path, "{\"udf_field\":{\"field_type\":\"Radio\"}}").getJSONObject("udf_field").getString("field_type"));
		assertEquals(4001, code(api("PUT", path, "{\"udf_field\":{\"field_type\":\"Numeric\"}}")));
	}

	@Test
	void renameAndDeleteShowInTheModuleHistory() throws Exception {
		JSONObject field = add("Location", "Pick List").getJSONObject("udf_field");
		long id = field.getLong("id");
		api("PUT", "udf_fields/" + id, "{\"udf_field\":{\"display_name\":\"Site\"}}");
		// DELETE answers 2000 and drops the field's column from Request_Fields.
		assertEquals(2000, code(api("DELETE", "udf_fields/" + id, null)));
		assertFalse(hasColumn("Request_Fields", field.getString("column_name")));

		// The search criteria narrow the history to this field's id; row_count 100 keeps all three
		// entries on one page.
		JSONArray history = api("GET", "udf_fields/history", "{\"module\":{\"name\":\"request\"},\"list_info\":{\"row_count\":100,"
				+ "\"search_criteria\":{\"field\":\"udf_field\",\"condition\":\"is\",\"value\":" + id + "}}}").getJSONArray("history");
		// History comes newest first: the delete, then the rename, then the add.
		assertEquals(List.of("delete", "edit", "add"), List.of(history.getJSONObject(0).getString("operation"), history.getJSONObject(1).getString("operation"),
				history.getJSONObject(2).getString("operation")));
		// The edit entry's first diff is the display_name change, with the new value Site.
		JSONObject rename = history.getJSONObject(1).getJSONArray("diff").getJSONObject(0);
		assertEquals("display_name", rename.getJSONObject("field").getString("name"));
		assertEquals("Site", rename.getString("current_value"));

		JSONArray records = api("GET", "udf_fields/get_records_for_history", MODULE).getJSONArray("records_for_history");
		// A deleted field is still offered for history, marked deleted; the check matches
		// serialized text, so it expects the keys in the order deleted, name, id.
		assertTrue(records.toString().contains("{\"deleted\":true,\"name\":\"" + field.getString("name") + "\",\"id\":" + id + "}"), records.toString());
		// The first performer listed for the module's history must be administrator.
		assertEquals("administrator", api("GET", "udf_fields/get_performed_by_for_history", MODULE).getJSONArray("performed_by").getJSONObject(0).getString("name"));
	}

	@Test
	void getConfigAnswersTheCategoryConfig() throws Exception {
		// config lists the allowed field types, per-type option limits and whether reference
		// fields are allowed.
		JSONObject config = api("GET", "udf_fields/get_config", "{\"get_config\":{\"module\":\"request\"}}").getJSONObject("config");
		assertTrue(config.getJSONArray("field_types").toList().contains("HTML"));
		assertEquals(50, config.getInt("checkbox_options_limit"));
		assertEquals(50, config.getInt("radio_options_limit"));
		assertTrue(config.getBoolean("reference_entity_allowed"));
		// Without a module the call gets 4012, the same code an add without a module gets in
		// refusedRequests.
		assertEquals(4012, code(api("GET", "udf_fields/get_config", "{\"get_config\":{}}")));
	}

	@Test
	void typeWiseCountCountsTheCategoryFields() throws Exception {
		// Adds an HTML field so the html count is at least one whatever earlier tests left.
		add("Notes", "HTML");
		JSONObject counts = api("GET", "udf_fields/type_wise_count", "{\"type_wise_count\":{\"category\":\"Request\"}}").getJSONObject("type_wise_count");
		// Counts category 1's additional fields straight from ColumnAliases; the test takes
		// category id 1 to be Request.
		long fields = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), 1L, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL))).size("ColumnAliases");
		assertEquals(fields, counts.getInt("total_fields"));
		// available_fields must be max_fields minus the used fields, e.g. max 100 with 7 used
		// gives 93.
		assertEquals(counts.getInt("max_fields") - fields, counts.getInt("available_fields"));
		assertTrue(counts.getInt("html") >= 1 && counts.has("text"), counts.toString());
	}

	@Test
	void referenceEntityPreviewListsTheAllowedRecords() throws Exception {
		// Creates a request so the preview has a record to list.
		api("POST", "requests", "{\"request\":{\"subject\":\"VPN down\"}}");
		// Left without its closing brace so list_info can be appended before the call closes it.
		String preview = "{\"reference_entity\":{\"name\":\"request\"},\"module\":{\"name\":\"request\"},\"name\":\"related\",\"additional_attributes\":{}";
		// The previewed records come back under the field's own name, related.
		JSONArray related = api("GET", "udf_fields/reference_entity_preview", preview + "}").getJSONArray("related");
		assertTrue(related.toString().contains("VPN down"));
		// A search that matches nothing gets 4020 rather than an empty list.
		assertEquals(4020, code(api("GET", "udf_fields/reference_entity_preview",
				preview + ",\"list_info\":{\"search_criteria\":{\"field\":\"subject\",\"condition\":\"is\",\"value\":\"none such\"}}}")));
		// Swaps the reference entity to admin, which is refused with 4001.
		assertEquals(4001, code(api("GET", "udf_fields/reference_entity_preview", preview.replace("{\"name\":\"request\"},\"module", "{\"name\":\"admin\"},\"module") + "}")));
	}

	@Test
	void refusedRequests() throws Exception {
		// Id 1 is a default field, which this endpoint refuses with 4002.
		JSONObject defaultField = api("GET", "udf_fields/1", null);
		assertEquals(4002, code(defaultField));
		assertEquals("Default fields cannot be changed here; only additional fields can.", message(defaultField));
		JSONObject noModule = api("POST", "udf_fields", "{\"udf_field\":{\"display_name\":\"X\",\"field_type\":\"Single Line\"}}");
		assertEquals(4012, code(noModule));
		// The message names the missing input, here module.
		assertEquals("module", message(noModule));
		JSONObject unknown = api("GET", "udf_fields", "{\"module\":{\"name\":\"nosuch\"}}");
		assertEquals(4001, code(unknown));
		assertEquals("module", message(unknown));
		// A category other than Request is refused with 7001.
		assertEquals(7001, code(api("GET", "udf_fields", "{\"category\":{\"name\":\"Change\"}}")));
	}
}
