/*
 * Serves JSON for approval and clarification actions reached with an approval key; a global
 * setting decides whether a login is also required. Every GET, PUT and POST goes through
 * performActions, which checks the module's license and the login rule, then calls
 * authorizeApprovalAction to find the one approval matching the key, the module record and any
 * optional ids. The matched approval's approver id, level id and approval id become the defaults
 * for the URLs and the user that invokeApprovalActions or invokeClarificationActions pass to the
 * v3 API layer in SDPAPIUtil. Each action writes its result JSON to the response writer, which
 * performActions closes.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApprovalServlet extends HttpServlet {
	
	private static Logger logger = Logger.getLogger(ApprovalServlet.class.getName());
	/**
	 * Set once in the constructor and shared by all requests; only authorizeApprovalAction uses
	 * it, to build search criteria.
	 */
	private MultiLevelApprovalUtil mlaApprrUtil=null;
	private Map queries;
	/**
	 * Maps the "module" request parameter to the module name passed to the license check; only
	 * "request" has an entry, so any other module value looks up null.
	 */
	private Map moduleMap;
	
	public ApprovalServlet() throws Exception{
		mlaApprrUtil = MultiLevelApprovalUtil.getInstance();
	}

	@Override
	public void init() throws ServletException {
		super.init();
		
		//Module Mapping for License Check 
		 moduleMap = new HashMap();
		moduleMap.put("request", "Requests");
	}
	
	/**
	 * @param request servlet request
	 * @param response servlet response
	 * @throws ServletException Servlet Exception
	 * @throws IOException IO Exception
	 */
	@Override
	public void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException{
		// All three HTTP methods share one handler, but the method still matters later: only a GET
		// lets the approval_level_id and approval_id parameters narrow or replace the matched
		// approval's ids.
		performActions(request,response);
	}

	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		performActions(request,response);
	}

	/**
	 * @param request servlet request
	 * @param response servlet response
	 * @throws ServletException Servlet Exception
	 * @throws IOException IO Exception
	 */
	@Override
	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException{
		performActions(request,response);				
		
	}

	
	/**
	 * Runs the checks in a fixed order: license, login requirement, key authorisation, then
	 * dispatch on the "operation" parameter. Errors are mapped by type. A NumberFormatException,
	 * for instance from a non-numeric approval_id, yields a localized unexpected-error message. A
	 * ServiceDeskException forwards to the auth error page. Anything else yields a generic failure
	 * JSON. An operation matching none of the branches writes nothing.
	 */
	private void performActions(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PrintWriter out = null;
		ResourceBundle bnd = null;
		String operation=null;
		String module=null;
		try{
			// The bundle is loaded first because every failure branch, including the catch blocks,
			// reads its messages from it.
			bnd = ResourcesUtil.getInstance().getResourceBundle(request);
			response.setCharacterEncoding("UTF-8");
			out = response.getWriter();
			
			//Module check for License 
			module = request.getParameter("module").trim(); 
		
		// A missing "module" parameter has already thrown from trim before this point and ends in
		// the generic failure JSON of the last catch block.
		response.setContentType("application/json");
		response.setHeader("Content-disposition", "attachment;filename=approvalServlerResponse.json");    // the servlet allows the user to save the JSON file with this name. 
			
		if(!ServiceDeskUtil.getInstance().isModuleEnabled((String)moduleMap.get(module))){
			out.print(constructOutputJson(bnd.getString("sdp.change.license.error"), "failed", 4000L ).toString());					
			return;
		}

			// When the global ApprovalAction/RequiresLogin setting is true, an anonymous caller
			// gets a not-logged-in failure and no key lookup happens.
			if(ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("ApprovalAction", "RequiresLogin")
					&& ServiceDeskUtil.getInstance().getUserId() == null) {
				out.print(constructOutputJson(bnd.getString("sdp.auth.approver.notloggedin"), "failed", 4000L ).toString());
				}
			else {
			
			operation = request.getParameter("operation");
			logger.log(Level.INFO,"in ApprovalServlet doPost command: "+operation);
			
			// Authenticating Approval 
			JSONObject approvalJSON = authorizeApprovalAction(request);
			// Null means the key, module record and optional ids matched no approval, or the
			// lookup call itself failed.
			if (approvalJSON == null) {
				out.print(constructOutputJson("Approval not available.", "failed", 4000L ));
			}
				// clarification API
				else if(operation.equals("clarification_get_all") || operation.equals("clarification_total_count")
						|| operation.equals("clarification_get") 
						|| operation.equals("clarification_entity_get")
						|| operation.equals("clarification_entity_total_count")
						|| operation.equals("get_approvers_having_clarifications")
						|| operation.equals("clarification_add") 
						|| operation.equals("clarification_update")
						|| operation.equals("clarification_reply") || operation.equals("clarification_get_replies")
						|| operation.equals("clarification_mark_as_resolved") || operation.equals("clarification_mark_as_pending")) {
					// All clarification operations go to one handler, which picks its URL and API
					// call from the same operation string.
					invokeClarificationActions(request, response, approvalJSON);
				}
				// Approval API
				else if(operation.equals("approval_level_get_all") || operation.equals("approval_level_get")) {
					// Level operations pass the "approval_level" entity, which getAPIEntity turns
					// into the module's level entity name.
					invokeApprovalActions(request, response, "approval_level",approvalJSON );
				}
				else if(operation.equals("approval_get_all") || operation.equals("approval_get")
						|| operation.equals("approval_entity_get")
						|| operation.equals("approval_approve")
						|| operation.equals("approval_reject")) {
					invokeApprovalActions(request, response, "approval",approvalJSON);
				}
			
			}
			
		} catch(NumberFormatException e ){
			// Example: approval_id=abc makes Long.valueOf throw, landing here. URLEncoder writes
			// spaces as "+", and replaceSomeString is then given "+" and "%20" for the encoded
			// message.
			String failureMsg = bnd.getString("sdp.common.unexpectederror"); 
			failureMsg=URLEncoder.encode(failureMsg, "UTF-8");
			try{
				failureMsg=StringUtil.getInstance().replaceSomeString(failureMsg,"+","%20");
			} catch(Exception e1){
				// If the replacement throws, failureMsg stays as URLEncoder produced it and is
				// still printed below.
				logger.log(Level.SEVERE, "Exception occured.", e);
			}
			logger.log(Level.SEVERE,"Exception occured.",e);
			out.print(constructOutputJson(failureMsg, "failed", 4000L ).toString());
		} catch(ServiceDeskException sde) {
			logger.log(Level.SEVERE, "Exception occurred. Error code:"+sde.getErrorCode()+" Exception: "+sde);	
			// No JSON is written on this path; the request is forwarded to the auth error page
			// instead.
			request.getRequestDispatcher("/jsp/AuthError.jsp").forward(request, response);	
		} catch(Exception e ){
			out.print(constructOutputJson("Exception occurred while performing clarification/approval actions ", "failed", 4000L ).toString());
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception occurred.", e);
		} finally {
			if(out!=null){
				// Closing here ends the response for every branch, including those where the
				// invoke methods fetched the same writer themselves.
				out.close();
			}
		}
			
			
		
	}

	// Invoking Approval REST API responses
	private void invokeApprovalActions(HttpServletRequest request, HttpServletResponse response, String entity, JSONObject approvalJSON) throws Exception {
		// Runs approval and approval-level operations as the approver of the matched approval,
		// whose id becomes user_id for every API call. The approval and level ids default to the
		// matched approval's; on GET the approval_level_id and approval_id parameters replace
		// them, and authorizeApprovalAction has already required those to match the key. Example:
		// module "request" with module_id 5 gives the base URL "/requests/5/approval_levels".
		JSONObject resultJSON = new JSONObject();
		Long approvalId = approvalJSON.getLong("id");
		Long user_id = approvalJSON.getJSONObject("approver").getLong("id");
		String module = request.getParameter("module");
		String module_id = request.getParameter("module_id");
		String operation = request.getParameter("operation");
		Long approval_level_id = approvalJSON.getJSONObject("approval_level").getLong("id");
			if (request.getMethod().equals("GET")) {
				if (request.getParameter("approval_level_id") != null) {
					approval_level_id = Long.valueOf(request.getParameter("approval_level_id"));
				}
				if (request.getParameter("approval_id") != null) {
					approvalId = Long.valueOf(request.getParameter("approval_id"));
				}
			}
		// For "approval_level" this becomes the level entity referenced by the module's schema;
		// "approval" passes through unchanged.
		String api_entity = getAPIEntity(entity,module);
		JSONObject inputJson = getInputData(request);
		
		String url = "/"+module+"s/"+module_id+"/"+"approval_levels";
		
		// List branch: builds list_info, adds a stage filter only for level listings, and creates
		// a navigation context only for the get_all operations.
		if (operation.equals("approval_get_all") || operation.equals("approval_level_get_all") || operation.equals("approval_entity_get")) {
		
			Long stage_id = null;
			if (entity.equals("approval_level") && request.getParameter("stage_id") != null) {
				stage_id = Long.valueOf(request.getParameter("stage_id"));
			}
			
			inputJson = getListInfoJSON(stage_id, inputJson);
			
			NavigationInfo nav = null;
			
			if (entity.equals("approval")) {
				// Example: level 7 gives "/requests/5/approval_levels/7/approvals".
				url = url + "/" +approval_level_id+ "/" + "approvals";
				if (operation.contains("entity_get")) {
					// approval_entity_get lists across levels instead: it uses the flat
					// "/approvals" URL with an entity filter such as {"request":{"id":"5"}} and
					// for=entity_approvals.
					url = "/approvals";
					JSONObject moduleJson = new JSONObject().put("id", module_id);
					inputJson.put("entity", new JSONObject().put(module, moduleJson));
					inputJson.put("for", "entity_approvals");
				}
			}
			if (operation.contains("get_all")) {
				nav = SDPAPIUtil.getNavigationInfo(url); 
			}
			
		APIRequest approvalRequest = SDPAPIUtil.invokeListAPICall(api_entity, inputJson, nav, url, null, user_id, false, true, null, null, null, false);
		
		resultJSON = approvalRequest.result.er.getResultJSON(EntityOperation.GET);
		}
	
		else if (operation.equals("approval_level_get") || operation.equals("approval_get")) {
			// Single-record branch: a level read hits ".../approval_levels/7", while an approval
			// read appends "/approvals/{approvalId}" and fetches the approval id instead of the
			// level id.
			url += "/" + approval_level_id;
			Long api_entity_id = approval_level_id;
			if (operation.equals("approval_get")) {
				if (request.getParameter("approval_id") != null) {
					approval_level_id = Long.valueOf(request.getParameter("approval_id"));
				}
				url = url + "/" + "approvals" + "/" + approvalId;
				api_entity_id = approvalId;
			}
		
			APIRequest approvalRequest = SDPAPIUtil.invokeGetAPI(api_entity, api_entity_id, url, user_id, false,false,true,null); 
			
			resultJSON = approvalRequest.result.er.getResultJSON(EntityOperation.GET);
				
		}
		else if (entity.equals("approval") && (operation.equals("approval_approve") || operation.equals("approval_reject"))) {
			// Strips the 9-character "approval_" prefix, so "approval_approve" becomes "approve"
			// and "approval_reject" becomes "reject". The result is used both as the URL's last
			// segment and as the convenience operation name.
			operation = operation.substring(9, operation.length());
			url = url + "/" +approval_level_id+ "/" + "approvals" + "/" + approvalId + "/" + operation ;
			
			APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation(  
					"approval", approvalId, url, EntityOperation.UPDATE, inputJson, user_id, operation, null,
					false, false, false, true, null, false);
			
			// A failed call still yields a JSON body, taken from the request's own error result
			// instead of the result's.
			resultJSON = SDPAPIUtil.isAPICallSuccessfull(apiRequest)? apiRequest.result.er.getResultJSON(EntityOperation.UPDATE):apiRequest.er.getResultJSON(EntityOperation.UPDATE);
			// When the approval response carries "workflow_update", that object replaces the whole
			// result and is marked auto_approved true; otherwise the outer result gets
			// auto_approved false. A result without "approval" gets neither flag.
			if(resultJSON.has("approval")) {
				JSONObject appresultJSON = resultJSON.getJSONObject("approval");
				if(appresultJSON.has("workflow_update")) {
				resultJSON = resultJSON.getJSONObject("approval").getJSONObject("workflow_update");
				resultJSON.put("auto_approved", true);
				}
				else {
					resultJSON.put("auto_approved", false);
				}
			}
		}
		// Every path adds the acting approver's id to the result before it is written.
		resultJSON.put("user_id", user_id);
		PrintWriter out=response.getWriter();
		response.setContentType("application/json");
		out.print(resultJSON.toString());
	}
	
	
	
	
	/**
	 * Runs clarification operations as the matched approval's approver, with the same id defaults
	 * and GET overrides as invokeApprovalActions. Operations fall into three groups: list and
	 * count reads, the approvers-with-clarifications query, and per-approval operations under
	 * ".../approvals/{approvalId}/clarifications".
	 */
	public void invokeClarificationActions(HttpServletRequest request, HttpServletResponse response, JSONObject approvalJSON) throws Exception {
		
		Long approvalId = approvalJSON.getLong("id");
		Long user_id = approvalJSON.getJSONObject("approver").getLong("id");
		String module = request.getParameter("module");
		String module_id = request.getParameter("module_id");
		String operation = request.getParameter("operation");
		Long approval_level_id = approvalJSON.getJSONObject("approval_level").getLong("id");
		
			if (request.getMethod().equals("GET")) {
				if (request.getParameter("approval_level_id") != null) {
					approval_level_id = Long.valueOf(request.getParameter("approval_level_id"));
				}

				if (request.getParameter("approval_id") != null) {
					approvalId = Long.valueOf(request.getParameter("approval_id"));
				}
			}
		logger.log(Level.FINE,"addClarification(): input params: module_id:"+ module_id
				+" user_id:"+user_id);
		
		JSONObject inputJson = getInputData(request);
		JSONObject resultJSON;
		
		if (operation.equals("clarification_get_all")
				|| operation.equals("clarification_entity_get")
				|| operation.equals("clarification_total_count")
				|| operation.equals("clarification_entity_total_count")
				) {
			String url = "/approval_clarifications";
			NavigationInfo nav = null;
			inputJson = getListInfoJSON(null, inputJson);
			// Entity variants search "/approval_clarifications" for the module record, narrowed to
			// a level only when the request named approval_level_id. The other variants list one
			// approval's clarifications under its nested URL, with navigation.
			if (operation.contains("entity")) {
				JSONObject moduleJson = new JSONObject().put("id", module_id);
				inputJson.put("entity", new JSONObject().put(module, moduleJson));
				inputJson.put("for", "entity_clarifications");
				if (request.getParameter("approval_level_id") != null) 
					inputJson.put("approval_level", new JSONObject().put("id", approval_level_id));
			} else {

				url = "/" + module + "s/" + module_id + "/" + "approval_levels" + "/" + approval_level_id + "/" + "approvals" + "/"
						+ approvalId + "/" + "clarifications";
				nav = SDPAPIUtil.getNavigationInfo(url);
			}
			// "clarification_total_count" and "clarification_entity_total_count" ask for a count
			// through the "_total_count" convenience operation; the plain listings pass null.
			String conv_oper = operation.contains("total_count") ? "_total_count" : null;
			APIRequest pedingClarifCountRequest = SDPAPIUtil.invokeListAPICall("approval_clarification", inputJson,
					nav, url, null, user_id, false, true, conv_oper,null,null,false);
			resultJSON = pedingClarifCountRequest.result.er.getResultJSON(EntityOperation.GET);
		} else if (operation.equals("get_approvers_having_clarifications")) {
			String url = "/approval_clarifications";
			inputJson = getListInfoJSON(null, inputJson);
			JSONObject moduleJson = new JSONObject().put("id", module_id);
			inputJson.put("entity", new JSONObject().put(module, moduleJson));
			APIRequest clarificationRequest = SDPAPIUtil.invokeListAPICall("approval_clarification", inputJson,
					null, url, null, user_id, false, true, "get_approvers_having_clarifications",null,null,false);
			resultJSON = clarificationRequest.result.er.getResultJSON(EntityOperation.GET);
		} else {
			String url = "/" + module + "s/" + module_id + "/" + "approval_levels" + "/" + approval_level_id + "/" + "approvals" + "/"
						+ approvalId + "/" + "clarifications";
			// A body wrapped as {"clarification":{...}} is unwrapped so the API receives the inner
			// object; a null body stays null.
			inputJson = (inputJson != null && inputJson.has("clarification"))?	inputJson.getJSONObject("clarification"):inputJson;
			if (operation.equals("clarification_add")) {
				
				APIRequest apiRequest = SDPAPIUtil.invokeAddAPI( "approval_clarification",
						url, inputJson, user_id, false, false, false, true,
						null, false, false);
				
				resultJSON = apiRequest.er.getResultJSON(EntityOperation.ADD);
				
			} else {
				// Every remaining operation needs approval_clarification_id. A missing or
				// non-numeric value throws NumberFormatException, which performActions reports as
				// an unexpected error.
				Long clarification_id = Long.valueOf(request.getParameter("approval_clarification_id"));
				if (operation.equals("clarification_get")) {
					url += "/" + clarification_id;
					APIRequest pedingClarifCountRequest = SDPAPIUtil.invokeGetAPI("approval_clarification",clarification_id, url, user_id, false,false,true,null);
					resultJSON = pedingClarifCountRequest.result.er.getResultJSON(EntityOperation.GET);
					
				} 
				else if (operation.equals("clarification_update")) {
					url += "/" + clarification_id;
					APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI( "approval_clarification",
							clarification_id, url, inputJson, user_id, false, false, false,  true, null, false,false);
					
					
					resultJSON = apiRequest.er.getResultJSON(EntityOperation.UPDATE);
				}
				else if (operation.equals("clarification_get_replies")) {
					url += "/" + clarification_id + "/replies";
					NavigationInfo nav = SDPAPIUtil.getNavigationInfo(url);
					APIRequest pedingClarifCountRequest = SDPAPIUtil.invokeListAPICall("approval_clarification", inputJson,
							nav, url, null, user_id, false, true, null,null,null,false);
					resultJSON = pedingClarifCountRequest.result.er.getResultJSON(EntityOperation.GET);
				} else {
					// Strips the 14-character "clarification_" prefix: "clarification_reply"
					// becomes "reply" and is sent as an ADD, while "mark_as_resolved" and
					// "mark_as_pending" are sent as UPDATE.
					operation = operation.substring(14, operation.length());
					EntityOperation oper = operation.equals("reply") ? EntityOperation.ADD : EntityOperation.UPDATE;
					url += "/" + clarification_id + "/" + operation; 
					APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation(  
							"approval_clarification", clarification_id, url, oper, inputJson, user_id, operation, null,
							false, false, false, true, null, false);
					
					resultJSON = apiRequest.er.getResultJSON(oper);
				} 
				
			}
		}
		resultJSON.put("user_id", user_id);
		PrintWriter out=response.getWriter();
		response.setContentType("application/json");
		out.print(resultJSON.toString());
	}

	
	
	/**
	 * Finds the approval a request may act on by listing approvals with the criteria key = "key"
	 * parameter AND approval_level.<module>.id = module_id. It adds approver.id = the logged-in
	 * user when there is one. The list call passes no user id and a FOR_ALL_APPROVALS transient
	 * value. Returns the first matching approval, or null when none match or the call fails.
	 */
	private JSONObject authorizeApprovalAction(HttpServletRequest request) throws Exception {
		String module = request.getParameter("module");
		// Getting HTTPRequest Params
		String module_id = request.getParameter("module_id");
		String nonLoginKey = request.getParameter("key");
		String url = "/approvals";
		HashMap transientValue = new HashMap();
		transientValue.put("FOR_ALL_APPROVALS", Boolean.TRUE);
		
		// Search Criteria Creation
		JSONObject keyCrit = mlaApprrUtil.getSearchCriteria("key", nonLoginKey, "=");

		// Example: module "request" gives the field "approval_level.request.id".
		JSONObject requestSearchCrit = mlaApprrUtil.getChildCriteria("approval_level." + module + ".id", module_id,
				"=", "AND");

		JSONArray childCritArray = new JSONArray();
		childCritArray.put(requestSearchCrit);

		Long logged_in_user_id = ServiceDeskUtil.getInstance().getUserId();

		if (logged_in_user_id != null) {
			JSONObject userCrit = mlaApprrUtil.getChildCriteria("approver.id", logged_in_user_id, "=", "AND");
			childCritArray.put(userCrit);
		}
		// A GET may name the approval and level it reads or decides on: the key must open that one
		if (request.getMethod().equals("GET")) {
			if (request.getParameter("approval_level_id") != null) {
				childCritArray.put(mlaApprrUtil.getChildCriteria("approval_level.id", request.getParameter("approval_level_id"), "=", "AND"));
			}
			if (request.getParameter("approval_id") != null) {
				childCritArray.put(mlaApprrUtil.getChildCriteria("id", request.getParameter("approval_id"), "=", "AND"));
			}
		}
		// All child criteria hang under the key criterion, so each one narrows the key match
		// further.
		keyCrit.put("children", childCritArray);

		// LIST_INFO Creation
		JSONObject listInfoJSON = new JSONObject().put("search_criteria", keyCrit);
		JSONObject inputJson = new JSONObject().put("list_info", listInfoJSON);
		inputJson.put("for", "entity_approvals");
		
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall( "approval", inputJson, null,
				url, null, null, true, false,null,null, transientValue, true);

		if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
			JSONArray approvalArr = apiRequest.result.er.getResultJSON(EntityOperation.GET)
					.getJSONArray("approvals");
			// Only the first match is used; if several approvals match, the order returned by the
			// list call decides which one.
			return (approvalArr.length() == 0) ? null : approvalArr.getJSONObject(0);
		}
		return null;
	}
	
	private String getAPIEntity(String entity, String module) {
		if (entity.equals("approval_level")) {
			// Looks up the module's "approval_levels" field; when that field is absent, the plain
			// entity name is returned.
			Field field = Entity.getByName(module).getFieldByName("approval_levels");
			if (field != null) {
				return field.getRefEntity().getName();
			}
		}
		return entity;
	}
	
	private JSONObject getListInfoJSON (Long stageId, JSONObject inputJSON) {
		// Reuses any list_info the client sent in input_data, so client-supplied list options
		// carry into the call.
		JSONObject list_info = (inputJSON != null && inputJSON.has("list_info"))
				? inputJSON.getJSONObject("list_info")
				: new JSONObject();
		if (stageId != null) {
			JSONObject searh = new JSONObject();
			searh.put("field", "stage.id");
			searh.put("value", stageId);
			searh.put("condition", "=");
			// A stage id overwrites any client search_criteria with a single condition; for
			// example, stage 3 gives {"field":"stage.id","value":3,"condition":"="}.
			list_info.put("search_criteria", searh);
		}
		// Changes and returns the given object when there is one, so the caller's inputJson gains
		// list_info in place; a null input yields a new object holding only list_info.
		inputJSON = inputJSON != null ?	inputJSON.put("list_info", list_info) : new JSONObject().put("list_info", list_info);
		return inputJSON;
	}

	private JSONObject getInputData(HttpServletRequest request) {
		SecurityRequestWrapper wrapper=SecurityRequestWrapper.getInstance(request);
		JSONObject inputJSON=null;
		Map params=wrapper.getParameterMap();
		// Returns null when "input_data" is absent; callers pass that null on to the API calls, or
		// to getListInfoJSON, which creates a fresh object.
		if(params.containsKey("input_data")) {
			inputJSON=wrapper.getJSONObjectParameter("input_data");
		}
		return inputJSON;
	}
	 /**
	  * Builds the failure envelope
	  * {"response_status":{"status_code":...,"status":...,"message":...}} used by the error
	  * branches of performActions.
	  */
	 private JSONObject constructOutputJson(String message, String status, Long status_code) {
			JSONObject resultJSON = new JSONObject();
			JSONObject responseJSON = new JSONObject();
			responseJSON.put("status_code", status_code);
			responseJSON.put("status", status);
			responseJSON.put("message", message);

			resultJSON.put("response_status", responseJSON);
			return resultJSON;
		}
	
}
