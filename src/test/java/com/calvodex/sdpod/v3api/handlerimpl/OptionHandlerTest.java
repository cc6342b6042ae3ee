/*
 * Tests the options of additional fields, both through the REST paths under
 * udf_fields/<id>/options and through AdditionalFieldUtil's direct calls. Each test creates its
 * own field with the field helper, so tests never share options. Options are added in bulk with
 * add and checked with listed. A deleted option stays stored with VALUE_INDEX -1 and a deleted
 * flag, and the remaining options are renumbered from 1. Some checks read table columns directly
 * with stored to see what the API leaves in the database, such as attribute columns, indexes and
 * record values.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.testutil.WebAppServer.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.filter.AssociateCredential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.testutil.WebAppServer;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The options of an additional field at /api/v3/udf_fields/<id>/options, OptionListener, and AdditionalFieldUtil's option calls. */
class OptionHandlerTest {

	/**
	 * Started once for the class, because every API call and every direct database read needs the
	 * running application.
	 */
	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
	}

	/**
	 * The more argument is spliced raw into the udf_field object, so it must start with a comma,
	 * for example ",\"reference_entity\":{\"name\":\"request\"}"; an empty string adds nothing.
	 */
	private static long field(String module, String type, String more) throws Exception {
		return api("POST", "udf_fields", "{\"udf_field\":{\"display_name\":\"F\",\"field_type\":\"" + type + "\",\"module\":{\"name\":\"" + module + "\"}" + more + "}}")
				.getJSONObject("udf_field").getLong("id");
	}

	private static JSONObject options(long fieldId, String method, String path, String input) throws Exception {
		// An empty path addresses the options collection; "/organize", "/import", "/export" or "/"
		// plus an option id address a single action or option.
		return api(method, "udf_fields/" + fieldId + "/options" + path, input);
	}

	/** The ids of the options added in one call. */
	private static List<Long> add(long fieldId, String... names) throws Exception {
		JSONArray records = new JSONArray();
		for (String name : names) {
			records.put(new JSONObject().put("name", name));
		}
		List<Long> ids = new ArrayList<>();
		// All names go in one bulk POST under "options", and the ids come back in response order,
		// which the tests use as ids.get(i) for names[i].
		options(fieldId, "POST", "", new JSONObject().put("options", records).toString()).getJSONArray("options").forEach(o -> ids.add(((JSONObject) o).getLong("id")));
		return ids;
	}

	/** "name:index" of the field's options that are not deleted, in their order. */
	private static List<String> listed(long fieldId) throws Exception {
		List<String> listed = new ArrayList<>();
		for (Object o : options(fieldId, "GET", "", null).getJSONArray("options")) {
			JSONObject option = (JSONObject) o;
			// GET also returns deleted options, so they are filtered out here to leave only the
			// live ones with their renumbered indexes.
			if (!option.getBoolean("deleted")) {
				listed.add(option.getString("name") + ":" + option.getInt("index"));
			}
		}
		return listed;
	}

	private static int code(JSONObject response) {
		JSONObject status = response.getJSONObject("response_status");
		// Failed or bulk responses carry a messages array, and the first message's code is taken;
		// otherwise the code sits directly on response_status.
		return status.has("messages") ? status.getJSONArray("messages").getJSONObject(0).getInt("status_code") : status.getInt("status_code");
	}

	private static Object stored(String table, String idColumn, long id, String column) throws Exception {
		// Reads one column of the row whose id column equals id, bypassing the API.
		return DBUtilities.getInstance().getResultObject(table, new Criteria(Column.getColumn(table, idColumn), id, QueryConstants.EQUAL), column);
	}

	private static JSONObject udfField(long fieldId) throws Exception {
		return api("GET", "udf_fields/" + fieldId, null).getJSONObject("udf_field");
	}

	@Test
	void addedInBulkAndAloneTakeTheNextIndexesAndTheirAttributeColumns() throws Exception {
		long fieldId = field("request", "Pick List", "");
		// The first configured attribute, color, is stored in column ATTRIBUTE_1, as the read at
		// the next step shows.
		api("PUT", "udf_fields/" + fieldId, "{\"udf_field\":{\"options_additional_attribute_config\":{\"color\":{\"type\":\"string\"}}}}");
		add(fieldId, "Low", "Medium", "High");
		JSONObject alone = options(fieldId, "POST", "", "{\"option\":{\"name\":\"Critical\",\"additional_attributes\":{\"color\":\"red\"}}}");
		// The bulk add took indexes 1 to 3, so a single add continues at 4, and the response wraps
		// it as request_option.
		assertEquals(4, alone.getJSONObject("request_option").getInt("index"));
		assertEquals(List.of("Low:1", "Medium:2", "High:3", "Critical:4"), listed(fieldId));
		long id = alone.getJSONObject("request_option").getLong("id");
		assertEquals("red", stored("UDF_PickListValues", "PickListID", id, "ATTRIBUTE_1"));
		// Setting the attribute to null clears its column instead of keeping the old value.
		options(fieldId, "PUT", "/" + id, "{\"option\":{\"additional_attributes\":{\"color\":null}}}");
		assertNull(stored("UDF_PickListValues", "PickListID", id, "ATTRIBUTE_1"));
		// The option body may also name its field by API name, and indexing simply continues at 5.
		String byName = "{\"option\":{\"name\":\"Blocker\",\"field\":{\"name\":\"" + udfField(fieldId).getString("name") + "\"}}}";
		assertEquals(5, options(fieldId, "POST", "", byName).getJSONObject("request_option").getInt("index"));
	}

	@Test
	void aBulkAddPastTheOptionLimitAddsNone() throws Exception {
		long fieldId = field("request", "Radio", "");
		JSONArray records = new JSONArray();
		// The loop runs for i = 0 through 50, giving 51 names; the whole bulk add is refused with
		// 4022 and none is stored.
		for (int i = 0; i <= 50; i++) {
			records.put(new JSONObject().put("name", "R" + i));
		}
		assertEquals(4022, code(options(fieldId, "POST", "", new JSONObject().put("options", records).toString())));
		assertEquals(0, AdditionalFieldUtil.getOptionsCountForAField("UDF_PickListValues", fieldId));
	}

	@Test
	void organizeByIdsThenTheRestOrBySortOrder() throws Exception {
		long fieldId = field("request", "Pick List", "");
		List<Long> ids = add(fieldId, "b", "c", "a", "d");
		// The listed ids go first in the given order (d, then c), and the rest keep their existing
		// order (b, then a): b1 c2 a3 d4 becomes d1 c2 b3 a4.
		options(fieldId, "PUT", "/organize", "{\"ids\":\"" + ids.get(3) + "," + ids.get(1) + "\"}");
		assertEquals(List.of("d:1", "c:2", "b:3", "a:4"), listed(fieldId));
		options(fieldId, "PUT", "/organize", "{\"sort_order\":\"asc\"}");
		assertEquals(List.of("a:1", "b:2", "c:3", "d:4"), listed(fieldId));
		// A body with neither ids nor sort_order gives 4012, and a non-numeric id in the list
		// gives 4001.
		assertEquals(4012, code(options(fieldId, "PUT", "/organize", "{\"other\":1}")));
		assertEquals(4001, code(options(fieldId, "PUT", "/organize", "{\"ids\":\"1,x\"}")));
	}

	@Test
	void deletesMarkOptionsDeletedRenumberTheRestAndTheLastLeavesTheFieldInactive() throws Exception {
		long fieldId = field("request", "Pick List", "");
		List<Long> ids = add(fieldId, "one", "two", "three", "four");
		// After one and three are deleted, two and four are renumbered to 1 and 2, while the
		// deleted rows remain with VALUE_INDEX -1.
		options(fieldId, "DELETE", "", "{\"ids\":[" + ids.get(0) + "," + ids.get(2) + "]}");
		assertEquals(List.of("two:1", "four:2"), listed(fieldId));
		assertEquals(-1, stored("UDF_PickListValues", "PickListID", ids.get(2), "VALUE_INDEX"));
		// Deleting an option that is already deleted is answered with 4007.
		assertEquals(4007, code(options(fieldId, "DELETE", "/" + ids.get(0), null)));

		options(fieldId, "DELETE", "/" + ids.get(1), null);
		assertFalse(udfField(fieldId).getBoolean("inactive"));
		// The field turns inactive only when its last live option goes; a new option makes it
		// active again and starts at index 1, because deleted options no longer count.
		options(fieldId, "DELETE", "/" + ids.get(3), null);
		assertTrue(udfField(fieldId).getBoolean("inactive"));
		add(fieldId, "five");
		assertFalse(udfField(fieldId).getBoolean("inactive"));
		assertEquals(List.of("five:1"), listed(fieldId));
	}

	@Test
	void aCategoryKeepingOptionsAsTextRemovesOnlyOptionsNoRecordHolds() throws Exception {
		long fieldId = field("user", "Pick List", "");
		List<Long> ids = add(fieldId, "First", "Second");
		// A User_Fields row for user 2 is written directly, holding the option's text "First" in
		// the field's column.
		DataObject userFields = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("User_Fields");
		row.set("USERID", 2L);
		row.set(udfField(fieldId).getString("column_name"), "First");
		userFields.addRow(row);
		DataAccessUtil.getInstance().add(userFields);
		options(fieldId, "DELETE", "/" + ids.get(0), null);
		options(fieldId, "DELETE", "/" + ids.get(1), null);
		// Both deletes ran, but only Second went, because a record still holds the text of First,
		// which keeps index 1.
		assertEquals(List.of("First:1"), listed(fieldId));
	}

	@Test
	void aRecordTakesAnOptionOfItsFieldByNameOrId() throws Exception {
		long fieldId = field("request", "Pick List", "");
		List<Long> ids = add(fieldId, "Mouse", "Keyboard");
		// An option with the same name on a different field, used to check that ids are matched
		// per field.
		long otherOption = add(field("request", "Pick List", ""), "Mouse").get(0);
		String apiName = udfField(fieldId).getString("name");
		// The %s placeholder takes the field's value, either as a name object or as an id object.
		String request = "{\"request\":{\"subject\":\"Desk\",\"udf_fields\":{\"" + apiName + "\":%s}}}";

		long requestId = api("POST", "requests", String.format(request, "{\"name\":\"Keyboard\"}")).getJSONObject("request").getLong("id");
		// Given by name, the option is stored in the request's column as its id.
		assertEquals(ids.get(1), stored("Request_Fields", "REQUESTID", requestId, udfField(fieldId).getString("column_name")));
		assertEquals(4001, code(api("POST", "requests", String.format(request, "{\"id\":" + otherOption + "}"))));
		options(fieldId, "DELETE", "/" + ids.get(1), null);
		// Once deleted, the option is refused for a new request whether it is given by id or by
		// name, yet an existing request holding it can still be updated with 2000.
		assertEquals(4001, code(api("POST", "requests", String.format(request, "{\"id\":" + ids.get(1) + "}"))));
		assertEquals(4001, code(api("POST", "requests", String.format(request, "{\"name\":\"Keyboard\"}"))));
		assertEquals(2000, code(api("PUT", "requests/" + requestId, String.format(request, "{\"id\":" + ids.get(1) + "}"))));
	}

	@Test
	void theAllowedValuesOfARecordsFieldAreItsActiveOptionsInOrder() throws Exception {
		long fieldId = field("request", "Pick List", "");
		List<Long> ids = add(fieldId, "x", "y", "z");
		// Moves z first (z, x, y), then deletes y, so the allowed values are expected to be
		// exactly z and x.
		options(fieldId, "PUT", "/organize", "{\"ids\":\"" + ids.get(2) + "\"}");
		options(fieldId, "DELETE", "/" + ids.get(1), null);
		JSONArray values = allowedValues(fieldId);
		assertEquals(List.of("z", "x"), List.of(values.getJSONObject(0).getString("name"), values.getJSONObject(1).getString("name")));
		assertEquals(2, values.length());
	}

	/** The allowed values of the field on a request: its options. */
	private static JSONArray allowedValues(long fieldId) throws Exception {
		// Resolves the per-field dynamic Field from the request entity's udf_fields by API name,
		// then runs the allowed_values GET on its reference entity, navigating from the request
		// entity through that field; the values are keyed by the field name.
		Field field = UDFValueHandler.getDynamicField(Entity.getByName("request").getFieldByName("udf_fields"), udfField(fieldId).getString("name"));
		APIRequest request = SDPAPIUtil.invokeAPICall(field.getRefEntityName(), null, EntityOperation.GET, new JSONObject(), new NavigationInfo(field.getEntity(), null, field),
				"allowed_values", null, true, true, false, null, true, null, false);
		return request.result.er.getResultJSON(EntityOperation.GET).getJSONArray(field.getName());
	}

	@Test
	void anOptionReadsBackTheAttributesOfItsFieldsConfig() throws Exception {
		long fieldId = field("request", "Pick List", "");
		api("PUT", "udf_fields/" + fieldId, "{\"udf_field\":{\"options_additional_attribute_config\":{\"colour\":{\"type\":\"string\"},\"trays\":{\"type\":\"string\"}}}}");
		long id = options(fieldId, "POST", "", "{\"option\":{\"name\":\"HP\",\"additional_attributes\":{\"colour\":\"blue\",\"trays\":\"3\"}}}")
				.getJSONObject("request_option").getLong("id");
		JSONObject attributes = new JSONObject("{\"colour\":\"blue\",\"trays\":\"3\"}");
		// The similar check ignores key order, and the same attributes must come back from the
		// single GET, the list GET and the allowed values.
		assertTrue(attributes.similar(options(fieldId, "GET", "/" + id, null).getJSONObject("request_option").get("additional_attributes")));
		assertTrue(attributes.similar(options(fieldId, "GET", "", null).getJSONArray("options").getJSONObject(0).get("additional_attributes")));
		assertTrue(attributes.similar(allowedValues(fieldId).getJSONObject(0).get("additional_attributes")));
	}

	@Test
	void theFieldsDefaultValueFollowsItsDefaultOption() throws Exception {
		long fieldId = field("request", "Radio", "");
		// Marking an option as default stores its id, as a string, as the field's default_value,
		// and the field history records the option's name as the current value.
		long id = options(fieldId, "POST", "", "{\"option\":{\"name\":\"Yes\",\"default\":true}}").getJSONObject("request_option").getLong("id");
		assertEquals(String.valueOf(id), udfField(fieldId).getString("default_value"));
		JSONObject change = api("GET", "udf_fields/history", "{\"module\":{\"name\":\"request\"},\"list_info\":{\"search_criteria\":{\"field\":\"udf_field\","
				+ "\"condition\":\"is\",\"value\":" + fieldId + "}}}").getJSONArray("history").getJSONObject(0).getJSONArray("diff").getJSONObject(0);
		assertEquals("Yes", change.getJSONObject("current_value").getString("name"));
		options(fieldId, "PUT", "/" + id, "{\"option\":{\"default\":false}}");
		// Unsetting the default clears default_value, and deleting the default option clears it
		// too.
		assertTrue(udfField(fieldId).isNull("default_value"));
		options(fieldId, "PUT", "/" + id, "{\"option\":{\"default\":true}}");
		options(fieldId, "DELETE", "/" + id, null);
		assertTrue(udfField(fieldId).isNull("default_value"));
	}

	@Test
	void exportAnswersAnXlsFileOfTheActiveOptionsAndAnEditedCopyImports() throws Exception {
		long fieldId = field("request", "Pick List", "");
		List<Long> ids = add(fieldId, "Red", "Green", "Blue");
		options(fieldId, "DELETE", "/" + ids.get(1), null);
		String path = "udf_fields/" + fieldId + "/options/";
		// The export is fetched with the raw HTTP client, because its body is a file rather than
		// JSON and the file name comes in Content-Disposition.
		HttpResponse<byte[]> response = WebAppServer.newClient().send(WebAppServer.request("/api/v3/" + path + "export").header("authtoken", WebAppServer.ADMIN_KEY)
				.build(), HttpResponse.BodyHandlers.ofByteArray());
		assertTrue(response.headers().firstValue("Content-Disposition").get().contains(udfField(fieldId).getString("name") + "_options.xls"));
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		try (HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(response.body()))) {
			HSSFSheet sheet = workbook.getSheetAt(0);
			// Green is deleted, so the sheet has two rows, and row 1 holds Blue with its index 2.
			assertEquals(2, sheet.getPhysicalNumberOfRows());
			assertEquals("Blue", sheet.getRow(1).getCell(0).getStringCellValue());
			assertEquals(2, sheet.getRow(1).getCell(1).getNumericCellValue());
			// The first row is overwritten with the labels that the import mapping names, and row
			// 1 is renamed Purple, so the import sees one data row.
			sheet.getRow(0).getCell(0).setCellValue("name");
			sheet.getRow(0).getCell(1).setCellValue("index");
			sheet.getRow(1).getCell(0).setCellValue("Purple");
			workbook.write(copy);
		}
		// The edited workbook is uploaded first, and its attachment id from files[0] is what the
		// import refers to.
		String upload = WebAppServer.upload(WebAppServer.ADMIN_KEY, path + "_upload", "copy.xls", copy.toByteArray()).body();
		String input = "{\"attachment_id\":" + new JSONObject(upload).getJSONArray("files").getJSONObject(0).getLong("id") + ",\"import_module\":\"options\","
				+ "\"file_format\":\"XLS\",\"mappings\":{\"request_option\":{\"name\":\"name\",\"index\":\"index\"}},\"parentEntityId\":" + fieldId;
		// Without parentEntity the import fails with the JSON library's not-found message; with it
		// one option is added, keeping the file's index 2 beside Blue's 2.
		JSONObject failed = options(fieldId, "POST", "/import", input + "}").getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		assertEquals("JSONObject[\"parentEntity\"] not found.", failed.getString("message"));
		assertEquals(1, options(fieldId, "POST", "/import", input + ",\"parentEntity\":\"udf_field\"}").getJSONObject("import").getInt("added"));
		assertEquals(List.of("Red:1", "Blue:2", "Purple:2"), listed(fieldId));
	}

	@Test
	void onlyASelectableFieldWithoutAReferenceEntityHasOptions() throws Exception {
		// Both a Single Line field and a Pick List with a reference entity are answered with 4007
		// for their options.
		assertEquals(4007, code(options(field("request", "Single Line", ""), "GET", "", null)));
		assertEquals(4007, code(options(field("request", "Pick List", ",\"reference_entity\":{\"name\":\"request\"}"), "GET", "", null)));
	}

	@Test
	void criteriaOnAnOptionFieldNameItsOptionsById() throws Exception {
		long fieldId = field("request", "Pick List", "");
		long id = add(fieldId, "Laptop").get(0);
		String name = "udf_fields." + udfField(fieldId).getString("name");
		// The "is" values become objects with ids: Laptop maps to its option, Tablet maps to an
		// option stored with VALUE_INDEX -1, and $CurrentUser stays a plain string; a "contains"
		// condition is moved to the field's .name path.
		JSONArray criteria = new JSONArray(AdditionalFieldUtil.transformUdfCriteria(Entity.getByName("request"), "[{\"field\":\"" + name + "\",\"condition\":\"is\","
				+ "\"values\":[\"Laptop\",\"Tablet\",\"$CurrentUser\"]},{\"field\":\"" + name + "\",\"condition\":\"contains\",\"value\":\"Lap\"},"
				+ "{\"field\":\"" + name + "\",\"condition\":\"is\",\"value\":\"$CurrentUser\"}]"));
		JSONArray values = criteria.getJSONObject(0).getJSONArray("values");
		assertEquals(id, values.getJSONObject(0).getLong("id"));
		assertEquals(-1, stored("UDF_PickListValues", "PickListID", values.getJSONObject(1).getLong("id"), "VALUE_INDEX"));
		assertEquals("$CurrentUser", values.getString(2));
		assertEquals(name + ".name", criteria.getJSONObject(1).getString("field"));
		assertEquals("$CurrentUser", criteria.getJSONObject(2).getString("value"));
	}

	@Test
	@Timeout(60)
	void ciAttributesAreEditedAndReadThroughTheFieldAndOptionCalls() throws Exception {
		long fieldId = field("user", "Pick List", "");
		// 101 options, with the timeout bounding the run.
		String[] many = new String[101];
		for (int i = 0; i < many.length; i++) {
			many[i] = "Old" + i;
		}
		add(fieldId, many);
		Long templateId = CustomModuleUtil.getEntityID("user");
		// addPick has an empty entry between Ground and Roof; with Old0 and Old1 removed, the 101
		// options become 99 plus 2, so index 98 is Old100, then Ground and Roof, and no blank
		// option appears.
		Map<String, String> attribute = new HashMap<>(Map.of("attributeId", String.valueOf(fieldId), "templateId", String.valueOf(templateId), "attName", "Floor",
				"attDescription", "Where", "fieldType", "pick-list", "addPick", "Ground,,Roof", "removePick", "Old0,Old1"));
		// The user id is set for these direct calls and cleared in finally, so it does not stay on
		// the thread after the test.
		AssociateCredential.setUserId(1L);
		try {
			assertEquals(fieldId, AdditionalFieldUtil.updateCIAttribute(new HashMap<>(attribute)));
			JSONObject properties = AdditionalFieldUtil.getAttributeProperties(fieldId, templateId);
			assertEquals("Floor", properties.getString("fieldName"));
			assertEquals("pick-list", properties.getString("fieldType"));
			List<String> values = List.of((String[]) properties.get("values"));
			assertEquals(List.of("Old2", "Old100", "Ground", "Roof"), List.of(values.get(0), values.get(98), values.get(99), values.get(100)));
			// An attributeId of -5 makes updateCIAttribute return -1 instead of a field id.
			attribute.put("attributeId", "-5");
			assertEquals(-1L, AdditionalFieldUtil.updateCIAttribute(new HashMap<>(attribute)));
		} finally {
			AssociateCredential.setUserId(null);
		}
	}
}
