/*
 * Tests approval by link. A request made once through /api/v3 is shared by all tests; each test
 * adds its own approval level, with approvals whose keys are the link keys. Mocked requests carry
 * module, module_id and any extra parameter pairs. A reflection helper calls the servlet's private
 * methods and rethrows the servlet's own exception. Every call first authorizes its key with
 * authorizeApprovalAction and then passes the approval it found to invokeApprovalActions or
 * invokeClarificationActions, which write their JSON answer to a captured writer.
 */
package com.calvodex.servicedesk.servlet;

import static com.calvodex.servicedesk.testutil.WebAppServer.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.adventnet.authentication.filter.AssociateCredential;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.testutil.WebAppServer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Approval by link. The licence check refuses every request at /servlet/ApprovalServlet; what
 * lies behind it is run through the servlet's own methods, on approvals made through /api/v3.
 */
class ApprovalServletTest {

	/**
	 * One servlet instance serves every test; its methods are called directly, not through the
	 * container.
	 */
	private static ApprovalServlet servlet;
	/**
	 * The id of the one request that all levels and approvals in this class belong to.
	 */
	private static long requestId;

	@BeforeAll
	static void start() throws Exception {
		// The web app must be running before the API calls below can create the request.
		WebAppServer.start();
		servlet = new ApprovalServlet();
		requestId = api("POST", "requests", "{\"request\":{\"subject\":\"New laptop\"}}").getJSONObject("request").getLong("id");
	}

	/** A new approval level of the request in the stage, with an approval by each user (id) of the key; the level's id. */
	private static long level(int stage, Object... approverAndKey) throws Exception {
		// The level is created in the given stage through the v3 API, and its id is read from the
		// response.
		long level = api("POST", "requests/" + requestId + "/approval_levels", "{\"approval_level\":{\"stage\":{\"id\":" + stage + "}}}")
				.getJSONObject("approval_level").getLong("id");
		// Arguments come in pairs of approver id and key, so an odd count would overrun the array.
		for (int i = 0; i < approverAndKey.length; i += 2) {
			// The key is set on the approval here, and later selects it in
			// authorizeApprovalAction.
			JSONObject approval = new JSONObject().put("approver", new JSONObject().put("id", approverAndKey[i])).put("key", approverAndKey[i + 1]);
			api("POST", "requests/" + requestId + "/approval_levels/" + level + "/approvals", new JSONObject().put("approval", approval).toString());
		}
		return level;
	}

	private static SecurityRequestWrapper request(String method, JSONObject input, String... parameters) {
		SecurityRequestWrapper request = mock(SecurityRequestWrapper.class);
		when(request.getMethod()).thenReturn(method);
		// Module and module id are fixed to the shared request; extra parameter pairs are stubbed
		// after them.
		when(request.getParameter("module")).thenReturn("request");
		when(request.getParameter("module_id")).thenReturn(String.valueOf(requestId));
		for (int i = 0; i < parameters.length; i += 2) {
			// If a name appears twice, the later stub wins, as Mockito keeps the last stubbing.
			when(request.getParameter(parameters[i])).thenReturn(parameters[i + 1]);
		}
		// The input is offered both as the raw parameter map and as the parsed JSONObject
		// parameter.
		if (input != null) {
			when(request.getParameterMap()).thenReturn(Map.of("input_data", new String[] {input.toString()}));
			when(request.getJSONObjectParameter("input_data")).thenReturn(input);
		}
		return request;
	}

	private static Object invoke(String name, Object... arguments) throws Exception {
		// The first declared method with the name is used, matching by name only and not by
		// parameter types.
		for (Method method : ApprovalServlet.class.getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				try {
					// setAccessible lets private servlet methods be called.
					return method.invoke(servlet, arguments);
				} catch (InvocationTargetException e) {
					// The cause is unwrapped so tests see the servlet's own exception, for example
					// a NumberFormatException.
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** The approval that the key opens, as the servlet looks it up (authorizeApprovalAction). */
	private static JSONObject authorize(String key) throws Exception {
		return (JSONObject) invoke("authorizeApprovalAction", request("GET", null, "key", key));
	}

	/** The servlet's answer to the operation on the approval of the key, with the input and parameters. */
	private static JSONObject call(String key, String method, String operation, JSONObject input, String... parameters) throws Exception {
		// The approval is looked up with a GET request that carries only the key, before the
		// operation request is built.
		JSONObject approval = authorize(key);
		List<String> all = new ArrayList<>(List.of(parameters));
		// The operation parameter is appended after the caller's pairs.
		all.addAll(List.of("operation", operation));
		HttpServletRequest request = request(method, input, all.toArray(new String[0]));
		StringWriter out = new StringWriter();
		HttpServletResponse response = mock(HttpServletResponse.class);
		// Autoflush makes each println reach the StringWriter, so it can be read back without
		// closing the writer.
		when(response.getWriter()).thenReturn(new PrintWriter(out, true));
		// Operations containing "clarification" go to the public clarification entry point; the
		// others go to the private approval one.
		if (operation.contains("clarification")) {
			servlet.invokeClarificationActions(request, response, approval);
		} else {
			// Operations beginning "approval_level" are handled as approval levels and all others
			// as single approvals, for example approval_get_all.
			invoke("invokeApprovalActions", request, response, operation.startsWith("approval_level") ? "approval_level" : "approval", approval);
		}
		// The servlet is expected to write exactly one JSON object.
		return new JSONObject(out.toString());
	}

	private static List<Long> ids(JSONArray records) {
		List<Long> ids = new ArrayList<>();
		records.forEach(record -> ids.add(((JSONObject) record).getLong("id")));
		return ids;
	}

	@Test
	void refusedLicenceEndsTheRequestWithTheLicenceErrorAlone() throws Exception {
		level(1, 2, "licence-key");
		// Here the request goes through the running server, so the licence check runs first.
		String body = WebAppServer.send(WebAppServer.newClient(), WebAppServer.request("/servlet/ApprovalServlet?module=request&module_id=" + requestId
				+ "&key=licence-key&operation=approval_get_all")).body();
		JSONTokener tokener = new JSONTokener(body);
		JSONObject status = ((JSONObject) tokener.nextValue()).getJSONObject("response_status");
		// The message is the licence error text from ApplicationResources.
		assertEquals(ResourceBundle.getBundle("ApplicationResources").getString("sdp.change.license.error"), status.getString("message"));
		assertEquals(4000, status.getInt("status_code"));
		// The tokener has no more input after the first value, so nothing else was written after
		// the licence error.
		assertFalse(tokener.more(), body);
	}

	@Test
	void levelsAndApprovalsAreViewedByStage() throws Exception {
		// The level is in stage 2, with user 2 holding key view-tech and user 3 holding key
		// view-guest.
		long level = level(2, 2, "view-tech", 3, "view-guest");
		JSONObject approval = authorize("view-tech");
		assertEquals(level, approval.getJSONObject("approval_level").getLong("id"));
		assertEquals(List.of(level), ids(call("view-tech", "GET", "approval_level_get_all", null, "stage_id", "2").getJSONArray("approval_levels")));
		// A stage the level is not in lists no levels.
		assertEquals(List.of(), ids(call("view-tech", "GET", "approval_level_get_all", null, "stage_id", "3").getJSONArray("approval_levels")));
		JSONObject levelJSON = call("view-tech", "GET", "approval_level_get", null);
		assertEquals("Stage 2", levelJSON.getJSONObject("approval_level").getJSONObject("stage").getString("name"));
		// The answer also carries user_id, the approver behind the key, here 2.
		assertEquals(2, levelJSON.getLong("user_id"));
		JSONArray approvals = call("view-tech", "GET", "approval_get_all", null).getJSONArray("approvals");
		// Approvals are listed in the order they were created: the technician's first, then the
		// guest's.
		assertEquals(List.of(approval.getLong("id"), authorize("view-guest").getLong("id")), ids(approvals));
		JSONObject got = call("view-tech", "GET", "approval_get", null).getJSONObject("approval");
		assertEquals("technician", got.getJSONObject("approver").getString("name"));
		assertEquals("Pending Approval", got.getJSONObject("status").getString("name"));
		// The key is never part of the approval returned.
		assertFalse(got.has("key"));
		// The approvals of the whole request include those of this level, along with any added by
		// other tests.
		assertTrue(ids(call("view-tech", "GET", "approval_entity_get", null).getJSONArray("approvals")).containsAll(ids(approvals)));
	}

	@Test
	void theLastApprovalOfALevelApprovesIt() throws Exception {
		level(1, 2, "approve-tech", 3, "approve-guest");
		// The first of two approvals leaves the level pending, so auto_approved is false.
		JSONObject first = call("approve-tech", "POST", "approval_approve", new JSONObject().put("approval", new JSONObject().put("comments", "Fine")));
		assertFalse(first.getBoolean("auto_approved"));
		assertEquals("Approved", first.getJSONObject("approval").getJSONObject("status").getString("name"));
		assertEquals("Fine", first.getJSONObject("approval").getString("comments"));
		assertEquals("Pending Approval", first.getJSONObject("approval").getJSONObject("approval_level").getJSONObject("status").getString("name"));
		// The second and last approval approves the level: auto_approved is true and user_id is 3.
		JSONObject last = call("approve-guest", "POST", "approval_approve", null);
		assertTrue(last.getBoolean("auto_approved"));
		assertEquals("Approved", last.getJSONObject("approval_level").getJSONObject("status").getString("name"));
		assertEquals(3, last.getLong("user_id"));
	}

	@Test
	void oneRejectionRejectsTheLevelAndOnlyTheApproverDecides() throws Exception {
		long level = level(1, 2, "reject-tech", 3, "reject-guest");
		long approval = authorize("reject-tech").getLong("id");
		// The administrator approving through the API fails, because only the approver may decide.
		JSONObject byAdministrator = api("PUT", "requests/" + requestId + "/approval_levels/" + level + "/approvals/" + approval + "/approve", null);
		assertEquals("failed", byAdministrator.getJSONObject("response_status").getString("status"));
		// One rejection by the guest rejects the whole level at once.
		JSONObject rejected = call("reject-guest", "POST", "approval_reject", null);
		assertTrue(rejected.getBoolean("auto_approved"));
		assertEquals("Rejected", rejected.getJSONObject("approval_level").getJSONObject("status").getString("name"));
		// The technician's own approval stays pending after the level is rejected.
		assertEquals("Pending Approval", authorize("reject-tech").getJSONObject("status").getString("name"));
	}

	@Test
	void clarificationIsAskedRepliedToResolvedAndCounted() throws Exception {
		long level = level(1, 2, "clarify-tech");
		// The clarification is created by the approver behind the key (user 2) and starts as
		// pending.
		JSONObject asked = call("clarify-tech", "POST", "clarification_add", new JSONObject().put("clarification", new JSONObject().put("description", "Which model?")))
				.getJSONObject("approval_clarification");
		assertEquals("pending", asked.getString("status"));
		assertEquals(2, asked.getJSONObject("created_by").getLong("id"));
		String id = String.valueOf(asked.getLong("id"));
		// A reply is addressed by the clarification's id passed as approval_clarification_id.
		long reply = call("clarify-tech", "POST", "clarification_reply", new JSONObject().put("description", "The small one."), "approval_clarification_id", id)
				.getJSONObject("approval_clarification").getLong("id");
		// Replies of the clarification are listed on their own.
		assertEquals(List.of(reply), ids(call("clarify-tech", "GET", "clarification_get_replies", null, "approval_clarification_id", id).getJSONArray("approval_clarifications")));
		call("clarify-tech", "PUT", "clarification_update", new JSONObject().put("description", "Which model and colour?"), "approval_clarification_id", id);
		assertEquals("Which model and colour?", call("clarify-tech", "GET", "clarification_get", null, "approval_clarification_id", id)
				.getJSONObject("approval_clarification").getString("description"));
		// Marking it resolved and then pending switches the status each way.
		assertEquals("resolved", call("clarify-tech", "PUT", "clarification_mark_as_resolved", null, "approval_clarification_id", id)
				.getJSONObject("approval_clarification").getString("status"));
		assertEquals("pending", call("clarify-tech", "PUT", "clarification_mark_as_pending", null, "approval_clarification_id", id)
				.getJSONObject("approval_clarification").getString("status"));

		// Only the top-level clarification is listed, not the reply.
		assertEquals(List.of(asked.getLong("id")), ids(call("clarify-tech", "GET", "clarification_get_all", null).getJSONArray("approval_clarifications")));
		assertEquals(1, call("clarify-tech", "GET", "clarification_total_count", null).getJSONObject("list_info").getInt("total_count"));
		List<Long> ofTheRequest = ids(call("clarify-tech", "GET", "clarification_entity_get", null).getJSONArray("approval_clarifications"));
		// The request's clarifications include the asked one but not its reply.
		assertTrue(ofTheRequest.contains(asked.getLong("id")) && !ofTheRequest.contains(reply));
		// The count is taken for this level, given as approval_level_id.
		assertEquals(1, call("clarify-tech", "GET", "clarification_entity_total_count", null, "approval_level_id", String.valueOf(level))
				.getJSONObject("list_info").getInt("total_count"));
		JSONArray approvers = call("clarify-tech", "GET", "get_approvers_having_clarifications", null).getJSONArray("approvers");
		assertTrue(ids(approvers).contains(2L));
	}

	@Test
	void wrongKeyOtherSignedInUserMissingClarificationIdAndRequiredLogin() throws Exception {
		level(1, 2, "error-tech");
		// An unknown key authorizes nothing.
		assertNull(authorize("no-such-key"));
		try {
			AssociateCredential.setUserId(1L);
			// With user 1 signed in, a key that belongs to user 2 is refused; with user 2 signed
			// in it is accepted.
			assertNull(authorize("error-tech"));
			AssociateCredential.setUserId(2L);
			assertNotNull(authorize("error-tech"));
		} finally {
			// The signed-in user is cleared even if an assertion fails, so later tests run with no
			// user.
			AssociateCredential.setUserId(null);
		}
		// clarification_get without approval_clarification_id fails while parsing the missing id.
		assertThrows(NumberFormatException.class, () -> call("error-tech", "GET", "clarification_get", null));
		long otherLevel = level(1, 3, "error-guest");
		String other = String.valueOf(authorize("error-guest").getLong("id"));
		String own = String.valueOf(authorize("error-tech").getLong("id"));
		// An approval_id is accepted only when it names the key's own approval.
		assertNotNull(invoke("authorizeApprovalAction", request("GET", null, "key", "error-tech", "approval_id", own)));
		assertNull(invoke("authorizeApprovalAction", request("GET", null, "key", "error-tech", "approval_id", other)));
		// A level id other than the key's own level is refused.
		assertNull(invoke("authorizeApprovalAction", request("GET", null, "key", "error-tech", "approval_level_id", String.valueOf(otherLevel))));
		try {
			// With RequiresLogin on, the flag reads true while no user is signed in.
			WebAppServer.setGlobalConfig("ApprovalAction", "RequiresLogin", "true");
			assertTrue(ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("ApprovalAction", "RequiresLogin"));
			assertNull(ServiceDeskUtil.getInstance().getUserId());
		} finally {
			// The flag is switched back off so the other tests are not affected.
			WebAppServer.setGlobalConfig("ApprovalAction", "RequiresLogin", "false");
		}
	}
}
