/*
 * Runs request imports end to end as a technician created in @BeforeAll. It uploads a CSV or XLSX
 * file to requests/_upload, then posts requests/import with a column mapping, and reads the
 * returned status. Added requests are found again by subject, and the import history is checked
 * through import_histories. The last tests call ImportUtil directly for its config, its import
 * types, and the references that tie entities to one import history.
 */
package com.calvodex.servicedesk.imports;

import static com.calvodex.servicedesk.testutil.WebAppServer.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.servicedesk.testutil.WebAppServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Imports through /api/v3/<entity>/_upload and /import, as a technician, and the import config and bookkeeping. */
class ImportUtilTest {

	/** The key of a new technician (not the seeded technician, whose uploads SecurityFilterTest throttles). */
	private static final String TECHNICIAN_KEY = "import-technician-key";
	/**
	 * A header and three rows. The last row has an empty Asset cell, so a row with a blank
	 * additional field must still import.
	 */
	private static final String THREE_REQUESTS = "Subject,Asset\nPrinter jammed,PRN-1\nVPN down,NET-7\nMail bounce,\n";
	private static String assetField;
	private static Long importerId;

	@BeforeAll
	static void start() throws Exception {
		// Creates the importer's login and a key for it with no validity. It keeps the importer's
		// user id, which the history's imported_by must match.
		WebAppServer.start();
		Long loginId = WebAppServer.createUser("importer", true, 2L, 1L);
		TechnicianKeyUtil.getInstance().addTechnicianKeyInfo(TECHNICIAN_KEY, null, loginId);
		importerId = ServiceDeskUtil.getInstance().getUserIdForLogin(loginId);
		// The new additional field's generated name, used as the udf_fields key in mappings and
		// when reading requests back.
		assetField = api("POST", "udf_fields", "{\"udf_field\":{\"display_name\":\"Asset\",\"field_type\":\"Single Line\",\"module\":{\"name\":\"request\"}}}")
				.getJSONObject("udf_field").getString("name");
	}

	/** Uploads the file to /api/v3/requests/_upload with the key; its attachment id. */
	private static long upload(String key, String fileName, byte[] content) throws Exception {
		// Returns the id of the first entry of files in the upload response.
		return new JSONObject(WebAppServer.upload(key, "requests/_upload", fileName, content).body()).getJSONArray("files").getJSONObject(0).getLong("id");
	}

	/** The import of the upload into request as the technician; its status. */
	private static JSONObject importRequests(long attachmentId, String fileFormat, String more, String mapping) throws Exception {
		// `more` is spliced in raw after file_format, so it must be empty or start with a comma.
		// `mapping` maps request fields to column headers.
		String input = "{\"attachment_id\":" + attachmentId + ",\"import_module\":\"request\",\"import_entity\":\"request\",\"file_format\":\"" + fileFormat + "\"" + more
				+ ",\"mappings\":{\"request\":" + mapping + "}}";
		// Posts as the technician's key, so the import checks the technician's rights and
		// attachment ownership.
		return api(TECHNICIAN_KEY, "POST", "requests/import", input).getJSONObject("import");
	}

	private static String subjectAndAsset() {
		// Maps subject to the Subject column and the additional field to the Asset column.
		return "{\"subject\":\"Subject\",\"udf_fields." + assetField + "\":\"Asset\"}";
	}

	private static JSONArray requestsNamed(String subject) throws Exception {
		// Exact match on subject, so each test renames a row to find its own requests.
		return api("GET", "requests", "{\"list_info\":{\"search_criteria\":{\"field\":\"subject\",\"condition\":\"is\",\"value\":\"" + subject + "\"}}}")
				.getJSONArray("requests");
	}

	private static void assertImported(JSONObject status, int total, int added, int updated) {
		assertEquals("completed", status.getString("status"), status.toString());
		// total, added, updated and failed are compared as one list, so a mismatch shows all four
		// counts at once.
		assertEquals(List.of(total, added, updated, 0), List.of(status.getInt("total_records"), status.getInt("added"), status.getInt("updated"), status.getInt("failed")));
	}

	@Test
	void csvOfThreeRequestsWithAnAdditionalField() throws Exception {
		// Renaming the first row keeps this subject distinct from the XLSX test's rows.
		long attachmentId = upload(TECHNICIAN_KEY, "requests.csv", THREE_REQUESTS.replace("Printer jammed", "CSV printer").getBytes(StandardCharsets.UTF_8));
		assertImported(importRequests(attachmentId, "CSV", "", subjectAndAsset()), 3, 3, 0);
		assertEquals("PRN-1", requestsNamed("CSV printer").getJSONObject(0).getJSONObject("udf_fields").getString(assetField));

		JSONObject history = lastImportHistory();
		// operation 1 is recorded for this import, and imported_by is the importer's user id, not
		// the login id.
		assertEquals(List.of("request", "requests.csv", importerId, 1), List.of(history.getString("entity"), history.getString("file_name"), history.getLong("imported_by"),
				history.getInt("operation")));
		assertImported(history.getJSONObject("import_status"), 3, 3, 0);
		// the upload was taken: its file is gone
		assertEquals("fileNotFound", importRequests(attachmentId, "CSV", "", subjectAndAsset()).getString("status"));
	}

	/**
	 * Walks the first 100 histories and keeps the last, taken as the newest import. With no
	 * histories it returns null.
	 */
	private static JSONObject lastImportHistory() throws Exception {
		JSONObject history = null;
		for (Object row : api("GET", "import_histories", "{\"list_info\":{\"row_count\":100}}").getJSONArray("import_histories")) {
			history = (JSONObject) row;
		}
		return history;
	}

	@Test
	void anEmptyFileIsCompletedAndAnUnreadableLineEndsTheImport() throws Exception {
		// An empty file has no header and no rows, and still completes with zero records.
		assertImported(importRequests(upload(TECHNICIAN_KEY, "empty.csv", new byte[0]), "CSV", "", subjectAndAsset()), 0, 0, 0);
		// The second data row opens a quote that never closes. The row before it is added, then
		// the import stops with file_validation_failure, and the history records that status.
		long broken = upload(TECHNICIAN_KEY, "broken.csv", "Subject,Asset\nBefore the jam,PRN-2\n3,\"Printer jam\n".getBytes(StandardCharsets.UTF_8));
		JSONObject status = importRequests(broken, "CSV", "", subjectAndAsset());
		assertEquals(List.of("file_validation_failure", 1), List.of(status.getString("status"), status.getInt("added")));
		assertEquals("file_validation_failure", lastImportHistory().getJSONObject("import_status").getString("status"));
	}

	private static byte[] workbook(String csv) throws Exception {
		try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			XSSFSheet sheet = workbook.createSheet();
			// Trailing empty strings are dropped by split. The trailing newline adds no row, and
			// "Mail bounce," gives one cell, leaving the asset cell unset. Four lines give rows 0
			// to 3.
			String[] lines = csv.split("\n");
			for (int r = 0; r < lines.length; r++) {
				String[] cells = lines[r].split(",");
				XSSFRow row = sheet.createRow(r);
				for (int c = 0; c < cells.length; c++) {
					row.createCell(c).setCellValue(cells[c]);
				}
			}
			workbook.write(out);
			return out.toByteArray();
		}
	}

	@Test
	void xlsxOfThreeRequestsAndItsSheets() throws Exception {
		long attachmentId = upload(TECHNICIAN_KEY, "requests.xlsx", workbook(THREE_REQUESTS.replace("Printer jammed", "XLSX printer")));
		// Sheet 7 does not exist, so the import fails with "Invalid sheet number". Sheet 0 holds
		// the data.
		JSONObject badSheet = importRequests(attachmentId, "XLSX", ",\"sheet_no\":7", subjectAndAsset());
		assertEquals(List.of("file_validation_failure", "Invalid sheet number"), List.of(badSheet.getString("status"), badSheet.getString("message")));
		assertImported(importRequests(attachmentId, "XLSX", ",\"sheet_no\":0", subjectAndAsset()), 3, 3, 0);
		assertEquals("PRN-1", requestsNamed("XLSX printer").getJSONObject(0).getJSONObject("udf_fields").getString(assetField));
	}

	@Test
	void addOrUpdateUpdatesTheRequestOfTheIdAndAddsTheOther() throws Exception {
		long id = api("POST", "requests", "{\"request\":{\"subject\":\"Old subject\"}}").getJSONObject("request").getLong("id");
		long attachmentId = upload(TECHNICIAN_KEY, "update.csv", ("Id,Subject\n" + id + ",Updated subject\n,Added subject\n").getBytes(StandardCharsets.UTF_8));
		// import_action 3 is add-or-update. The row with the existing id updates that request, and
		// the row with a blank id adds one, giving 2 total, 1 added and 1 updated.
		assertImported(importRequests(attachmentId, "CSV", ",\"import_action\":3", "{\"id\":\"Id\",\"subject\":\"Subject\"}"), 2, 1, 1);
		assertEquals("Updated subject", api("GET", "requests/" + id, null).getJSONObject("request").getString("subject"));
		assertEquals(1, requestsNamed("Added subject").length());
	}

	@Test
	void refusedImports() throws Exception {
		long attachmentId = upload(TECHNICIAN_KEY, "requests.csv", THREE_REQUESTS.getBytes(StandardCharsets.UTF_8));
		// The mapping leaves out subject, so validation fails before any row is read.
		JSONObject unmapped = importRequests(attachmentId, "CSV", "", "{\"udf_fields." + assetField + "\":\"Asset\"}");
		assertEquals(List.of("validation_failure", "mandatory fields absent"), List.of(unmapped.getString("status"), unmapped.getString("message")));

		// the administrator's upload is no file of the technician
		long othersAttachment = upload(WebAppServer.ADMIN_KEY, "requests.csv", THREE_REQUESTS.getBytes(StandardCharsets.UTF_8));
		// An upload made with the admin key does not belong to the technician, so using its id
		// fails authentication.
		assertEquals("authentication_failure", importRequests(othersAttachment, "CSV", "", subjectAndAsset()).getString("status"));

		// a file that is no CSV text
		long zip = upload(TECHNICIAN_KEY, "requests.csv", workbook(THREE_REQUESTS));
		// Workbook bytes uploaded under a .csv name are rejected as a format mismatch.
		assertEquals("File format mismatch error", importRequests(zip, "CSV", "", subjectAndAsset()).getString("message"));
	}

	@Test
	void configHistoryAndReferences() throws Exception {
		assertEquals("DefaultImportAgent", ImportUtil.getConfig("request", "agent"));
		// The request module lists four import types, but for the admin module only "3" (add or
		// update) is offered.
		assertEquals(4, ((JSONArray) ImportUtil.getConfig("request", "import_types")).length());
		assertEquals(Map.of("3", "sdp.import.action.addorupdate"), ImportUtil.getInstance().getImportTypes("admin"));
		assertEquals(Map.of("entity_category", "Entity Category"), ImportUtil.getInstance().userAllowedEntities("admin"));
		assertEquals(List.of("entity_category", "entity_category_config"),
				ImportUtil.getInstance().getEntitiesToImportWith(new ArrayList<>(List.of("entity_category")), "entity_category", "admin"));

		// createImportHistory returns a DataObject, and the new history id is read from its
		// ImportHistory row.
		Long historyId = (Long) ImportUtil.getInstance().createImportHistory("request", 1L, "../a.csv", new JSONObject(), 1).getFirstValue("ImportHistory", 1);
		// A reference ties entity 4242 of request to that history. It counts only for that history
		// id, and deleting it clears the match.
		ImportUtil.getInstance().addReferenceToDB(4242L, "7", "request", historyId);
		assertTrue(ImportUtil.getInstance().isEntityCreatedByCurrentImport(4242L, "request", historyId));
		assertFalse(ImportUtil.getInstance().isEntityCreatedByCurrentImport(4242L, "request", historyId + 1));
		ImportUtil.getInstance().deleteReferenceFromDB(4242L, "request");
		assertFalse(ImportUtil.getInstance().isEntityCreatedByCurrentImport(4242L, "request", historyId));
		// project plans: the bridge has no projects module
		assertNull(ImportUtil.getInstance().handleMppImport(1L, new JSONObject()));
	}

	@Test
	void aModuleWithoutEntitiesToImportImportsItsEntityAlone() throws Exception {
		// importConfig is a private static field, reached by reflection so a module can be added
		// to the shared config.
		java.lang.reflect.Field importConfig = ImportUtil.class.getDeclaredField("importConfig");
		importConfig.setAccessible(true);
		// getConfig is called before the field is read, so the field holds the config the lookups
		// use.
		ImportUtil.getConfig("request", "agent");
		JSONObject config = (JSONObject) importConfig.get(null);
		// A notes module with only upload_to, so getEntitiesToImportWith meets a module that names
		// no entities to import with.
		config.put("notes", new JSONObject().put("upload_to", "notes"));
		try {
			assertEquals(List.of("note"), ImportUtil.getInstance().getEntitiesToImportWith(new ArrayList<>(List.of("note")), "note", "notes"));
		} finally {
			// Removed in finally because the static config is shared by every test in the run.
			config.remove("notes");
		}
	}
}
