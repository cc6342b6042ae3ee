/*
 * Exercises the JSONUtil singleton directly, with no server: diffs of objects and of keyed arrays,
 * order-free array equality, the payload file written for an executor, and reflection of a bean
 * into JSON. The payload test deletes the integration folder under the root directory before and
 * after it runs, so the file it finds can only be the one its own call wrote.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Record diffs, equality, integration payload files and object to JSON. */
class JSONUtilTest {

	private final JSONUtil util = JSONUtil.getInstance();

	@Test
	void diffOfObjectsAndOfArraysByKey() {
		JSONObject diff = util.findDiffJSONObject(new JSONObject("{\"id\":5,\"name\":\"a\",\"status\":{\"id\":1,\"name\":\"Open\"},\"tags\":[1,2]}"),
				new JSONObject("{\"id\":5,\"name\":\"b\",\"status\":{\"id\":1,\"name\":\"Open\"},\"tags\":[2,1],\"due\":7}"));
		// The diff keeps "id" on both sides even though it is equal, drops the unchanged "status",
		// and treats [1,2] and [2,1] as unchanged. A key that only the new object has, such as
		// "due", appears only under "new".
		assertTrue(new JSONObject("{\"id\":5,\"name\":\"a\"}").similar(diff.getJSONObject("old")), diff.toString());
		assertTrue(new JSONObject("{\"id\":5,\"name\":\"b\",\"due\":7}").similar(diff.getJSONObject("new")), diff.toString());

		// Entries are matched by their "id": 3 exists only in the new array, 2 in both, and 1 only
		// in the old one.
		Map<String, JSONArray> arrays = util.findDiffJSONArray(new JSONArray("[{\"id\":1},{\"id\":2}]"), new JSONArray("[{\"id\":2},{\"id\":3}]"), "id", true);
		assertEquals("[{\"id\":3}]", arrays.get("added").toString());
		assertEquals("[{\"id\":2}]", arrays.get("common").toString());
		assertEquals("[{\"id\":1}]", arrays.get("deleted").toString());

		// Order does not matter once entries are matched by "id", but a differing non-key field
		// ("x" against "y") makes the arrays unequal.
		assertTrue(util.jsonArrayEquals(new JSONArray("[{\"id\":1,\"n\":\"x\"},{\"id\":2}]"), new JSONArray("[{\"id\":2},{\"id\":1,\"n\":\"x\"}]"), "id", null));
		assertFalse(util.jsonArrayEquals(new JSONArray("[{\"id\":1,\"n\":\"x\"}]"), new JSONArray("[{\"id\":1,\"n\":\"y\"}]"), "id", null));
	}

	@Test
	void payloadFileIsWrittenUnderTheModuleFolder() throws Exception {
		File integration = new File(SDDataManager.getInstance().getRootDir(), "integration");
		FileUtils.deleteDirectory(integration);
		HashMap<String, Object> props = new HashMap<>();
		props.put("EXECUTORTYPE", "custom_function");
		props.put("EXECUTOR_MODULE", "Change");
		props.put("LOGIN_NAME", "administrator");
		String path = util.createJSONFile("12", new JSONObject("{\"id\":12}"), new JSONObject("{\"status\":\"Closed\"}"), props);
		try {
			File file = new File(path);
			// The folder is integration/EXECUTORTYPE/EXECUTOR_MODULE, with the module lower-cased,
			// so "Change" becomes "change".
			assertEquals(new File(integration, "custom_function" + File.separator + "change"), file.getParentFile());
			// One to three digits, then the entity id given as "12", then digits, for example
			// "3_12_42.json".
			assertTrue(file.getName().matches("\\d{1,3}_12_\\d+\\.json"), file.getName());
			// Both objects and LOGIN_NAME are wrapped under INPUT_DATA, as entity_data,
			// entity_diff_data and login_name.
			JSONObject content = new JSONObject(Files.readString(file.toPath())).getJSONObject("INPUT_DATA");
			assertEquals(12, content.getJSONObject("entity_data").getInt("id"));
			assertEquals("Closed", content.getJSONObject("entity_diff_data").getString("status"));
			assertEquals("administrator", content.getString("login_name"));
		} finally {
			FileUtils.deleteDirectory(integration);
		}
	}

	static class Base {
		protected String name = "base";
	}

	/**
	 * Private fields and the inherited protected one must all be read, which shows that the
	 * reflection walks up to the superclass.
	 */
	static class Bean extends Base {
		private int count = 5;
		private Map<String, Object> attributes = new HashMap<>();
	}

	@Test
	void objectToJsonKeepsNumbersMapsAndSuperclassFields() {
		Bean bean = new Bean();
		bean.attributes.put("size", 3L);
		bean.attributes.put("owner", new JSONObject("{\"id\":1}"));
		bean.attributes.put("tags", new JSONArray("[\"a\"]"));
		JSONObject json = util.toJSONObject(bean);
		// assertEquals(5, Object) boxes 5 as an Integer, so the count must come back as an
		// Integer, not a Long or a String.
		assertEquals(5, json.get("count"));
		assertEquals("base", json.getString("name"));
		// The Long 3 stays a number, and the JSONObject and JSONArray values are nested as they
		// are rather than turned into strings.
		assertTrue(new JSONObject("{\"size\":3,\"owner\":{\"id\":1},\"tags\":[\"a\"]}").similar(json.getJSONObject("attributes")), json.toString());
	}
}
