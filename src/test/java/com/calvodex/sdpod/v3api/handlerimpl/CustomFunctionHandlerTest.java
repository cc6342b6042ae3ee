/*
 * Checks custom functions through /api/v3/custom_functions against a running server. It covers
 * add, search, edit, delete, execution, the web-client gate, workflow mappings, enable and
 * disable, audit history and the module allowed values. Functions are added through the API, while
 * workflow and entity mapping rows are inserted over plain JDBC with sql. The search and code
 * helpers turn responses into id lists and status codes. The server and database are shared by all
 * tests, so the workflow tests use fixed ids 901 and 902 that nothing else inserts.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.testutil.WebAppServer.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DBConnections;
import com.calvodex.common.util.CommonAPIUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.testutil.WebAppServer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Custom functions (custom_function) through /api/v3/custom_functions. */
class CustomFunctionHandlerTest {

	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
	}

	/**
	 * A null module leaves the module object out. A null type leaves function_type out too,
	 * because org.json's put drops a key whose value is null.
	 */
	private static long add(String name, String module, String type, String content) throws Exception {
		JSONObject function = new JSONObject().put("name", name).put("function_type", type).put("function_content", content);
		if (module != null) {
			function.put("module", new JSONObject().put("name", module));
		}
		return api("POST", "custom_functions", new JSONObject().put("custom_function", function).toString()).getJSONObject("custom_function").getLong("id");
	}

	/** The status code of a failure: its first message's, else the response's. */
	private static int code(JSONObject response) {
		JSONObject status = response.getJSONObject("response_status");
		return status.has("messages") ? status.getJSONArray("messages").getJSONObject(0).getInt("status_code") : status.getInt("status_code");
	}

	/**
	 * Collects one key's value from each record in order, for list comparisons.
	 */
	private static List<Object> values(JSONArray records, String key) {
		List<Object> values = new ArrayList<>();
		records.forEach(record -> values.add(((JSONObject) record).get(key)));
		return values;
	}

	/**
	 * Reads the id of each record as a long so results can be compared with the ids returned by
	 * add.
	 */
	private static List<Long> ids(JSONArray records) {
		List<Long> ids = new ArrayList<>();
		records.forEach(record -> ids.add(((JSONObject) record).getLong("id")));
		return ids;
	}

	/**
	 * Runs a single "is" criterion with row_count 100 and returns the matching ids. Functions
	 * added by other tests are also listed, so callers check with contains, not equality.
	 */
	private static List<Long> search(String field, Object value) throws Exception {
		JSONObject criteria = new JSONObject().put("field", field).put("condition", "is").put("value", value);
		return ids(api("GET", "custom_functions", "{\"list_info\":{\"row_count\":100,\"search_criteria\":" + criteria + "}}").getJSONArray("custom_functions"));
	}

	/**
	 * Runs all the statements over one connection, outside the API and its cache and audit layers.
	 */
	private static void sql(String... statements) throws Exception {
		try (Connection connection = DBConnections.getConnection(); Statement statement = connection.createStatement()) {
			for (String sql : statements) {
				statement.executeUpdate(sql);
			}
		}
	}

	@Test
	void functionsOfAModuleAndOfNoModuleAreAddedSearchedEditedAndDeleted() throws Exception {
		long request = add("On request", "request", "custom_action", "info 1;");
		long global = add("Shared", null, "global", "return 1;");
		// A module search finds the request function but not the one with no module, and a type
		// search finds only the global one.
		assertTrue(search("module.name", "request").contains(request) && !search("module.name", "request").contains(global));
		assertTrue(search("function_type", "global").contains(global) && !search("function_type", "global").contains(request));
		JSONObject edited = api("PUT", "custom_functions/" + request, "{\"custom_function\":{\"description\":\"Tells the owner\"}}").getJSONObject("custom_function");
		// The edit sent only a description, yet the module stays request.
		assertEquals("request", edited.getJSONObject("module").getString("name"));
		assertEquals("Tells the owner", edited.getString("description"));
		assertEquals(2000, code(api("DELETE", "custom_functions/" + global, null)));
		assertFalse(search("function_type", "global").contains(global));
		// A function for the change module is refused with 7001.
		assertEquals(7001, code(api("POST", "custom_functions", "{\"custom_function\":{\"name\":\"Gated\",\"module\":{\"name\":\"change\"}}}")));
	}

	@Test
	void aUserWithoutTheRolesDoesNotListTheirFunctionsWhateverTheSearch() throws Exception {
		long global = add("Desk wide", null, "global", "return 2;");
		long request = add("Request hook", "request", null, "info 3;");
		for (String[] search : new String[][] {{"function_type", "global"}, {"module.name", "request"}}) {
			JSONObject input = new JSONObject("{\"list_info\":{\"search_criteria\":{\"field\":\"" + search[0] + "\",\"condition\":\"is\",\"value\":\"" + search[1] + "\"}}}");
			// Direct call passing 2L where the other direct calls pass 1L. For both searches the
			// list comes back empty, while the admin search below still finds both functions.
			APIRequest technician = CommonAPIUtil.invokeAPICall("custom_function", null, EntityOperation.GET, input, null, null, null, false, false, true, 2L, false, null, false);
			assertEquals(0, technician.result.er.getResultJSON(EntityOperation.GET).getJSONArray("custom_functions").length(), search[0]);
		}
		assertTrue(search("function_type", "global").contains(global) && search("module.name", "request").contains(request));
	}

	@Test
	void executeAnswersTheScriptEnginesResult() throws Exception {
		long function = add("Runs", "request", null, "info x;");
		// The script gets param_details as its input. "info x;" succeeds with output {"x":1}.
		JSONObject success = api("POST", "custom_functions/" + function + "/execute", "{\"param_details\":{\"x\":1}}").getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		assertEquals("Success", success.getString("result"));
		assertEquals(1, success.getJSONObject("output").getInt("x"));
		long empty = add("Empty", "request", null, "");
		// An empty script fails with status 4001 and result Failure rather than an error response.
		JSONObject failure = api("POST", "custom_functions/" + empty + "/execute", "{\"param_details\":{\"x\":1}}").getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		assertEquals(4001, failure.getInt("status_code"));
		assertEquals("Failure", failure.getString("result"));
	}

	@Test
	void onlyTheWebClientMayDoMoreThanExecute() throws Exception {
		long function = add("Internal", "request", null, "info y;");
		// With fromWebClient false, a plain GET is refused with 4002, while the execute custom
		// operation on ADD still succeeds.
		HashMap<String, Object> notWeb = new HashMap<>(Map.of("fromWebClient", false));
		SDPAPIException refused = assertThrows(SDPAPIException.class, () -> CommonAPIUtil.invokeAPICall("custom_function", function, EntityOperation.GET, null, null,
				null, null, false, false, false, 1L, false, notWeb, false));
		assertEquals(4002, refused.getErrorCode());
		APIRequest execute = CommonAPIUtil.invokeAPICall("custom_function", function, EntityOperation.ADD, new JSONObject(), null, "execute", null, false, false, false,
				1L, false, notWeb, false);
		assertEquals("Success", execute.er.getResultJSON(EntityOperation.ADD).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).get("result"));
	}

	@Test
	void workflowTypeAndAssociatedWorkflowsComeFromTheMappingTables() throws Exception {
		long byAction = add("Rule action", "request", null, "a;");
		long byRule = add("Rule itself", "request", null, "b;");
		long conditional = add("Condition", "request", null, "c;");
		long lifeCycle = add("Transition", "request", null, "d;");
		long scheduled = add("Nightly", null, "schedule", "e;");
		long trigger = add("Trigger", "request", null, "f;");
		// Each function is mapped by a different path. byAction goes through rule 901's action.
		// conditional is the condition action of rule 901, both giving br_action. byRule is mapped
		// to rule 902, a pre_rules rule. lifeCycle goes through action 902 of transition 901
		// (rlc). scheduled goes through a schedule mapping, and trigger through an old rule
		// definition (trigger_action).
		sql("INSERT INTO WFRule (RULEID, NAME, RULETYPE, CFCONDACTIONID) VALUES (901, 'Escalate', 'business_rules', " + conditional + ")",
				"INSERT INTO WFRule (RULEID, NAME, RULETYPE) VALUES (902, 'Before save', 'pre_rules')",
				"INSERT INTO WFAction (ACTIONID, NAME) VALUES (901, 'Call function')", "INSERT INTO WFAction (ACTIONID, NAME) VALUES (902, 'On close')",
				"INSERT INTO WFRule_Action_Map (RULEID, ACTIONID) VALUES (901, 901)",
				"INSERT INTO WFRuleCFMapping (ACTIONID, CFDETAILID) VALUES (901, " + byAction + ")",
				"INSERT INTO WFRuleCFMapping (RULEID, CFDETAILID) VALUES (902, " + byRule + ")",
				"INSERT INTO RLCTransition (TRANSITIONID, NAME) VALUES (901, 'Resolve')", "INSERT INTO RLCTransitionAction VALUES (901, 902, 'during')",
				"INSERT INTO WFRuleCFMapping (ACTIONID, CFDETAILID) VALUES (902, " + lifeCycle + ")",
				"INSERT INTO Custom_Schedule_CFMapping (NAME, CFDETAILID) VALUES ('Every night', " + scheduled + ")",
				"INSERT INTO RuleDefinition (RULEID, RULENAME) VALUES (901, 'Old trigger')", "INSERT INTO Rule_ActionsMap VALUES (901, 901, 'POST')",
				"INSERT INTO RuleCFMapping VALUES (901, " + trigger + ")");
		// Sorted because the two br_action ids can come back in either order.
		assertEquals(List.of(byAction, conditional), search("workflow_type", "br_action").stream().sorted().toList());
		assertTrue(search("workflow_type", "pre_rules").contains(byRule) && !search("workflow_type", "pre_rules").contains(byAction));
		assertEquals(List.of(lifeCycle), search("workflow_type", "rlc"));
		assertEquals(List.of(scheduled), search("workflow_type", "schedule"));
		assertEquals(List.of(trigger), search("workflow_type", "trigger_action"));
		// The rule type decides the workflow type, so a pre_rules mapping must not show up under
		// post_rules.
		assertFalse(search("workflow_type", "post_rules").contains(byRule));

		JSONArray workflows = api("GET", "custom_functions/" + conditional + "/get_associated_workflows", null).getJSONArray("associated_workflows");
		// similar compares the JSON values regardless of key order.
		assertTrue(new JSONArray("[{\"workflow_type\":\"br_action\",\"name\":\"Escalate\",\"id\":901}]").similar(workflows), workflows.toString());
		assertEquals(List.of("Resolve"), values(api("GET", "custom_functions/" + lifeCycle + "/get_associated_workflows", null).getJSONArray("associated_workflows"), "name"));
		// Calling get_associated_workflows without a function id gives 4001.
		assertEquals(4001, code(api("GET", "custom_functions/get_associated_workflows", null)));
	}

	@Test
	void enableAndDisableSetIsActiveOfOneOrMany() throws Exception {
		long first = add("First", "request", null, "g;");
		long second = add("Second", null, "callback", "h;");
		// Disabling by path id acts on one function. The PUT below with an ids body disables
		// several at once.
		JSONObject disabled = api("PUT", "custom_functions/" + first + "/disable", null).getJSONObject("response_status");
		assertEquals("The custom functions are disabled.", disabled.getJSONArray("messages").getJSONObject(0).getString("message"));
		assertTrue(search("is_active", false).contains(first));
		String both = "{\"ids\":[" + first + "," + second + "]}";
		api("PUT", "custom_functions/disable", both);
		assertTrue(search("is_active", false).containsAll(List.of(first, second)));
		JSONObject enabled = api("PUT", "custom_functions/enable", both).getJSONObject("response_status");
		assertEquals("The custom functions are enabled.", enabled.getJSONArray("messages").getJSONObject(0).getString("message"));
		assertTrue(search("is_active", true).containsAll(List.of(first, second)));
	}

	@Test
	void historyOfAModuleShowsAddAndEditWithoutTheContent() throws Exception {
		// The content is changed along with the description, to check that content changes are
		// kept out of the history.
		long function = add("Audited", "request", null, "secret();");
		api("PUT", "custom_functions/" + function, "{\"custom_function\":{\"function_content\":\"other();\",\"description\":\"now\"}}");
		String ofFunction = "{\"module\":\"request\",\"list_info\":{\"search_criteria\":{\"field\":\"custom_function\",\"condition\":\"is\",\"value\":" + function + "}}}";
		JSONArray history = api("GET", "custom_functions/history", ofFunction).getJSONArray("history");
		// History is newest first. The diff names only description, though function_content
		// changed too.
		assertEquals(List.of("edit", "add"), values(history, "operation"));
		assertEquals("[{\"name\":\"description\"}]", values(history.getJSONObject(0).getJSONArray("diff"), "field").toString());
		// A diff row for function_content is stored, but its previous and current values joined
		// give the empty string, so the script text is not kept.
		try (Connection connection = DBConnections.getConnection(); Statement statement = connection.createStatement();
				ResultSet stored = statement.executeQuery("SELECT PREV_VALUE || CURRENT_VALUE FROM AdminAuditHistoryDiff WHERE COLUMNNAME = 'function_content'")) {
			assertTrue(stored.next());
			assertEquals("", stored.getString(1));
		}
		assertTrue(ids(api("GET", "custom_functions/get_records_for_history", "{\"module\":\"request\"}").getJSONArray("records_for_history")).contains(function));
		assertEquals("administrator", api("GET", "custom_functions/get_performed_by_for_history", "{\"module\":\"request\"}").getJSONArray("performed_by")
				.getJSONObject(0).getString("name"));
		// Without a module the history call fails with 4012.
		assertEquals(4012, code(api("GET", "custom_functions/history", null)));
	}

	@Test
	void moduleAllowedValuesAreTheModulesWithHooks() throws Exception {
		// Registering problem as an entity does not make it a module choice. The list stays
		// request only, so it is limited to modules with hooks.
		sql("INSERT INTO EntityDefinition (ENTITY_ID, API_NAME) VALUES (901, 'problem')");
		JSONArray modules = api("GET", "custom_functions/allowed_values", "{\"field\":\"module\"}").getJSONArray("module");
		assertEquals(List.of("request"), values(modules, "name"));
		// Allowed values for a field the entity doesn't have give 4001.
		assertEquals(4001, code(api("GET", "custom_functions/allowed_values", "{\"field\":\"colour\"}")));
	}
}
