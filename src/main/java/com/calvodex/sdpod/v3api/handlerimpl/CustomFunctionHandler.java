/*
 * Exposes custom functions through the v3 API on top of a cached entity handler: it decides
 * authorization, runs the "execute", "get_associated_workflows", "enable" and "disable"
 * convenience operations, narrows list queries by module and function type, and shapes audit
 * history. handleOperation calls isAuthorized with a null bean, so that call takes the history,
 * allowed-values, convenience-operation or list branch and never the per-record module checks. In
 * the list branch, search values for module.name and function_type are copied into request
 * transient values, and applyScopingRulesForSelectQuery reads those same values to exclude modules
 * and types the user may not see. getCriteriaForField turns a workflow_type filter into a list of
 * function IDs gathered from several rule mapping tables. The history overrides blank or drop
 * function content and parameters, and tag each history row with its module or function type so
 * history can be scoped by it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomFunctionHandler extends CachedEntityHandler{
	private static Logger logger = Logger.getLogger(CustomFunctionHandler.class.getName());
	public CustomFunctionHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception{
		// A request whose transient "fromWebClient" value is present and false is refused for
		// every operation except "execute"; when the value is absent this check is skipped.
		if(!"execute".equals(apiRequest.convenienceOperationName) && apiRequest.getTransientValue("fromWebClient") != null && !(Boolean)apiRequest.getTransientValue("fromWebClient")) 
		{
			return false;
		}
		AeSdpBridgeInterface sdpBridge= (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();	
		
		String operationName = apiRequest.convenienceOperationName;
		// History-style operations are decided only by validateHistoryOperation, before any of the
		// module checks below.
		if(operationName != null && (operationName.equals("history") || operationName.equals("get_performed_by_for_history") || operationName.equals("get_records_for_history")))
		{
			return CustomFunctionUtil.validateHistoryOperation(apiRequest);
		}
		//allowed values for the module field are permitted for SDAdmin
		else if(operationName != null && operationName.equals("allowed_values") && "module".equals(apiRequest.navigationInfo.getRefField().getName()) && apiRequest.isUserInRole("SDAdmin")){
			return true;
		}
		else if(beanObj != null)
		{	
			// With a record bean, module name and function type come from the record, and either
			// may be null. A disabled module throws error 7001 instead of returning false, so the
			// caller gets a distinct error rather than a plain authorization failure; "release"
			// depends on ChangeModule just as "change" does.
			String module = beanObj.isNull("module")? null : beanObj.getEntityBeanObject("module").getString("name");
			String functionType = beanObj.isNull("function_type")? null : beanObj.optString("function_type");
			if("change".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") ){
				throw new SDPAPIException(7001);
			}
			if("project".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("Projects") ){
				throw new SDPAPIException(7001);
			}
			if("problem".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") ){
				throw new SDPAPIException(7001);
			}
			// Modules with the "cm_" prefix must pass two checks: the custom modules feature must
			// be on (else 7001), and pre/post hooks must be enabled for that module's entity ID
			// (else 4007 with the hook error key).
			if(module!=null && module.startsWith("cm_") && !ServiceDeskUtil.getInstance().isModuleEnabled("Custom Modules") ){
				throw new SDPAPIException(7001);
			}
			if(module!=null && module.startsWith("cm_") && !CustomModuleUtil.isPrePostHooksEnabled(CustomModuleUtil.getEntityID(module)) ){
				throw new SDPAPIException("dre.pre.post.hook.error.mgs",4007);
			}
			if("release".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") ){
				throw new SDPAPIException(7001);
			}
			
			// Once every module check passes, permission depends on module and function type
			// together, each passed through even when null.
			return CustomFunctionUtil.isUserPermitted(module,functionType,apiRequest);
		}
		else if(!info.isGetList)
		{			
			// Non-list calls without a bean, such as the convenience operations reached from
			// handleOperation, are checked by validateConvenienceOperations.
			return CustomFunctionUtil.validateConvenienceOperations(apiRequest);

		}
		else
		{
			// The search criteria may be one object or an array; in either shape a "module.name"
			// or "function_type" field has its value stored as a transient value, and a later
			// array entry overwrites an earlier one. Example:
			// [{field:"module.name",value:"change"}] sets transient "module" to "change". The base
			// class then makes the role decision.
			if(apiRequest.inputData.getListInfo().getSearchRule() != null){
				JSONObject listInfo = apiRequest.inputData.getListInfo().getListInfo();
				Object searchObj = listInfo.get("search_criteria");
				if(searchObj instanceof JSONArray)
				{
					for(int i = 0; i < ((JSONArray)searchObj).length(); i++)
					{
						
						JSONObject search = ((JSONArray)searchObj).optJSONObject(i);
						String fieldName = search.optString("field");
						if("module.name".equals(fieldName)){
							apiRequest.setTransientValue("module", search.optString("value"));
						}if("function_type".equals(fieldName)){
							apiRequest.setTransientValue("function_type", search.optString("value"));
						}
					}
				}
				else if (searchObj instanceof JSONObject)
				{
						String fieldName = ((JSONObject)searchObj).optString("field");
						if("module.name".equals(fieldName)){
							apiRequest.setTransientValue("module", ((JSONObject)searchObj).optString("value"));
						}if("function_type".equals(fieldName)){
							apiRequest.setTransientValue("function_type", ((JSONObject)searchObj).optString("value"));
						}
						
				}
			}
			return super.isAuthorized(info, definedRoles, beanObj, apiRequest);
		}
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception
	{
		
		String operationName = apiRequest.convenienceOperationName;
		EntityOperation operation = apiRequest.operation;
		// Auth info is built for the custom operation name; a false result leads to error 4002
		// below rather than a false return.
		AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(entity, operation, null, operationName, false);		
		if(isAuthorized(authInfo, null, null, apiRequest))
		{
			if("execute".equals(operationName))
			{
				InputData inputData =  apiRequest.inputData;
				EntityOrRelationshipResponse tempER = new EntityOrRelationshipResponse("execute");
				// The entity ID picks the function, and the body's param_details object goes to
				// the script runner. Only a "result" of "success" counts as success: it becomes
				// the localized success text with code 2000, while any other value, including a
				// missing one, becomes the failure text with code 4001. The whole script response
				// is attached to the message either way.
				Long functionID = inputData.getEntityId();
				EntityBeanObject executeCustomFunctionData = inputData.getBeanObjectInInput();
				JSONObject paramDetailsJson = executeCustomFunctionData.optJSONObject("param_details");
				JSONObject dreResponse = CustomFunctionUtil.executeScript(functionID,paramDetailsJson);
				EntityMessages em = new EntityMessages();
				if("success".equals(dreResponse.opt("result"))){
					dreResponse.put("result", SDPAPIUtil.getI18NString("dre.success"));
					em.addMessageObject(MessageType.SUCCESS, 2000, dreResponse);				
				}else{
					dreResponse.put("result", SDPAPIUtil.getI18NString("dre.failure"));
					em.addMessageObject(MessageType.FAILED, 4001, dreResponse);
				}
				tempER.addMessages(em);
				return new APIResult(tempER);
			}
			else if(operationName.equals("get_associated_workflows"))
			{
				InputData inputData =  apiRequest.inputData;
				Long functionID = inputData.getEntityId();
				// Without a function ID the request is rejected with 4001 before any query runs.
				if(functionID == null)
				{
					throw new SDPAPIException(4001);
				}

				ListInfo listInfo = inputData.getListInfo();
				// When the request carries no list info, a ListInfo built from 1 and 100 is used
				// and stored back on the input, so later code reads the same paging.
				if(listInfo == null)
				{
					listInfo = new ListInfo(1,100);
					apiRequest.inputData.listInfoObj = listInfo;
				}
				ListResponse response = CustomFunctionUtil.getAssociatedWorkflows(functionID,listInfo);
				
				// The list response is also set on the request's er field as well as returned.
				apiRequest.er=response;
				return new APIResult(response);
			}
			else if("enable".equals(operationName) || "disable".equals(operationName))
			{
				// is_active and the response name follow the operation name; this branch is
				// entered only for "enable" or "disable", so one of the two assignments always
				// runs.
				Boolean is_active =null;
				EntityOrRelationshipResponse response =null;
				EntityMessages message= new EntityMessages();
				
				if("enable".equals(operationName))
				{
				  is_active = true;
				  response = new EntityOrRelationshipResponse("enable");
				}
				else if("disable".equals(operationName))
				{
					 is_active = false;
					 response =new EntityOrRelationshipResponse("disable");
				}
				if(is_active != null)
				{
					Long[] entityIDs = null;
					// Bulk IDs in the input take precedence; otherwise the single entity ID is
					// wrapped in a one-element array.
					if(apiRequest.inputData.getEntityIDs() != null){
						entityIDs = apiRequest.inputData.getEntityIDs();
					}
					else{
						entityIDs = new Long[]{apiRequest.inputData.getEntityId()};
					}
				
					if(entityIDs != null )
					   {
							try {
								// The change is made through the bulk update API for
								// "custom_function" with only is_active in the body, as the
								// current user, and with the transient flag
								// isEnableDisableOperation set for that update.
								JSONObject inputJSON = new JSONObject();
								inputJSON.put("is_active", is_active);
								HashMap transientMap = new HashMap();
								transientMap.put("isEnableDisableOperation", true);
								APIRequest apirequest = SDPAPIUtil.invokeBulkUpdateAPI("custom_function",entityIDs,null,inputJSON,MDHThreadLocal.getUserId(),true,true,false,false,transientMap,false,Boolean.FALSE);
								// Only a final status of SUCCESS yields the success message; any
								// other status, or any exception from the update, yields the
								// matching failure key, so this branch returns a result instead of
								// throwing.
								if(apirequest.er.getFinalStatus() ==MessageType.SUCCESS)
								{
								  if(is_active)
								  {
								     message.addLocalizedMessage(MessageType.SUCCESS, "dre.enable.success");
								  }
								  else
								  {
									  message.addLocalizedMessage(MessageType.SUCCESS, "dre.disable.success");
								  }
								}
								else
								{
									if(is_active)
									  {
										  message.addLocalizedMessage(MessageType.FAILED, "dre.enable.failure");
									  }
									else
									{
										message.addLocalizedMessage(MessageType.FAILED, "dre.disable.failure");
									}
								}
							} 
					      catch(Exception e)
							 { 
								String msg = is_active?"dre.enable.failure":"dre.disable.failure";
							    message.addLocalizedMessage(MessageType.FAILED, msg);			    	    
						   	 }
					   }
					
					response.addMessages(message);
					return new APIResult(response);
			   }
			
			}
			// Operation names not handled above go to the base handler once authorization has
			// passed.
			return super.handleOperation(apiRequest);
		}
		else
		{
			throw new SDPAPIException(4002);
		}		
	}
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// Module and function type are the transient values stored during list authorization; both
		// are null when the list search did not filter on them.
		String module =apiRequest.getTransientValue("module")!= null? apiRequest.getTransientValue("module").toString() : null, functionType = apiRequest.getTransientValue("function_type")!= null ? apiRequest.getTransientValue("function_type").toString() : null;
		ArrayList<String> skipModules = new ArrayList<String>(), skipFunctionType = new ArrayList<String>();
		Criteria criteria = null;
		// Each known module is skipped only when the requested module equals it and the module is
		// disabled or the user lacks permission. Example: module "problem" with ProblemModule
		// disabled gives skipModules ["problem"].
		if(module!=null && "change".equalsIgnoreCase(module) && (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") || !CustomFunctionUtil.isUserPermitted("change", null, apiRequest) )){
			skipModules.add("change");
		}
		if(module!=null && "project".equalsIgnoreCase(module) && !CustomFunctionUtil.isUserPermitted("project", null, apiRequest)){
			skipModules.add("project");
		}
		if(module!=null && "task".equalsIgnoreCase(module) && !CustomFunctionUtil.isUserPermitted("task", null, apiRequest)){
			skipModules.add("task");
		}
		if(module!=null && "request".equalsIgnoreCase(module) && !CustomFunctionUtil.isUserPermitted("request", null, apiRequest)){
			skipModules.add("request");
		}
		if(module!=null && "release".equalsIgnoreCase(module) && (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") || !CustomFunctionUtil.isUserPermitted("release", null, apiRequest)) ){
			skipModules.add("release");
		}
		if(module!=null && "problem".equalsIgnoreCase(module) && (!ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") || !CustomFunctionUtil.isUserPermitted("problem", null, apiRequest)) ){
			skipModules.add("problem");
		}
		// This is the only module check that also runs with no module filter, so an unfiltered
		// list can exclude only this module.
		if((module == null || "zia".equalsIgnoreCase(module))  && !CustomFunctionUtil.isUserPermitted("zia", null, apiRequest) ){
			skipModules.add("zia");
		}
		if(module!=null && module.startsWith("cm_") && (!ServiceDeskUtil.getInstance().isModuleEnabled("Custom Modules") || !CustomFunctionUtil.isUserPermitted(module, null, apiRequest) ||  !CustomModuleUtil.isPrePostHooksEnabled(CustomModuleUtil.getEntityID(module))) ){
			skipModules.add(module);
		}
		// Asking for either "callback" or "schedule" without SDAdmin excludes both types; "global"
		// is excluded without HelpdeskConfig.
		if (("callback".equalsIgnoreCase(functionType) || "schedule".equalsIgnoreCase(functionType)) && !apiRequest.isUserInRole("SDAdmin")){
			skipFunctionType.add("callback");
			skipFunctionType.add("schedule");
		}
		if(("global".equalsIgnoreCase(functionType)) && !apiRequest.isUserInRole("HelpdeskConfig")){
			skipFunctionType.add("global");
		}
		if(!skipModules.isEmpty())
		{
            // Skipped module names are turned into entity IDs by a subquery on
            // EntityDefinition.API_NAME; rows whose MODULE_ID is in that set are excluded, while
            // rows with a null MODULE_ID are kept by the OR.
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("EntityDefinition"));
            subQuery.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
            subQuery.setCriteria(new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), skipModules.toArray(), QueryConstants.IN));
            DerivedColumn column = new DerivedColumn("MODULE_ID", subQuery);
			criteria = new Criteria(Column.getColumn("CustomFunctionDetails", "MODULE_ID"),
					column,QueryConstants.NOT_IN);
			criteria = criteria.or(new Criteria(Column.getColumn("CustomFunctionDetails", "MODULE_ID"),null,QueryConstants.EQUAL));
		}
		if(!skipFunctionType.isEmpty()){
			Criteria typeCriteria =  new Criteria(Column.getColumn("CustomFunctionDetails", "TYPE"), skipFunctionType.toArray(), QueryConstants.NOT_IN);
			// The type exclusion is ANDed onto the module criteria when there is one, or stands
			// alone otherwise.
			criteria = criteria!=null?criteria.and(typeCriteria):typeCriteria;
		}
		if(criteria != null){
			// The scope criteria are merged with any criteria already on the query rather than
			// replacing them.
			query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), criteria));
		}
	}
	
	@Override
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
		// Only the workflow_type field is handled here, and the comparator is not used. The value
		// "trigger_action", "br_action", "pre_rules", "post_rules", "rlc" or "schedule" picks
		// which mapping tables supply function IDs; any other value leaves the list empty.
		if("workflow_type".equals(field.getName()))
		{

			ArrayList<Long> customFunctionIDs = new ArrayList();
			SelectQuery query;
			DataObject workflowDO;
			Criteria criteria = null;
			// For trigger actions, IDs come first from RuleCFMapping rows for "POST" rule actions,
			// then from the direct and aliased WF rule mappings for "custom_trigger", then from
			// conditional functions of that rule type.
			if("trigger_action".equals(val.toString()))
			{
				String ruleType = "custom_trigger";
				String type = "POST";
				query = CustomFunctionUtil.getRuleActionQueryWithoutSelectColumns(null, null, type);
				query.addSelectColumn(Column.getColumn("RuleDefinition", "RULEID"));		
				query.addSelectColumn(Column.getColumn("Rule_ActionsMap", "*"));
				query.addSelectColumn(Column.getColumn("RuleCFMapping", "*"));
				workflowDO = DataAccessUtil.getInstance().get(query);
				if(workflowDO.containsTable("RuleCFMapping")){
					Iterator iter = workflowDO.getRows("RuleCFMapping");
					while(iter.hasNext()) {
						Row row = (Row) iter.next();
						customFunctionIDs.add((Long) row.get("CFDETAILID"));
					}
				}
				
				query = CustomFunctionUtil.getWFRuleActionQueryWithoutSelectColumns(null, null, ruleType, false);
				query.addSelectColumn(Column.getColumn("WFRule", "RULEID"));  
				query.addSelectColumn(Column.getColumn("WFRule_Action_Map", "RULEID")); 
				query.addSelectColumn(Column.getColumn("WFAction", "ACTIONID")); 
				query.addSelectColumn(Column.getColumn("WFRuleCFMapping", "*"));
				query.addSelectColumn(Column.getColumn("WFRULECFMAPPING_ALIAS", "*"));
				workflowDO = DataAccessUtil.getInstance().get(query);
				if(workflowDO.containsTable("WFRuleCFMapping")){
					Iterator iter = workflowDO.getRows("WFRuleCFMapping");
					while(iter.hasNext()) {
						Row row = (Row) iter.next();
						customFunctionIDs.add((Long) row.get("CFDETAILID"));
					}
				}
				if(workflowDO.containsTable("WFRULECFMAPPING_ALIAS")){
					Iterator iter = workflowDO.getRows("WFRULECFMAPPING_ALIAS");
					while(iter.hasNext()) {
						Row row = (Row) iter.next();
						customFunctionIDs.add((Long) row.get("CFDETAILID"));
					}
				}
				getConditionalFunctionIDs(customFunctionIDs, ruleType);
			}else if("br_action".equals(val.toString()) || "pre_rules".equals(val.toString()) || "post_rules".equals(val.toString())){
				
				// "br_action" maps to rule type "business_rules" and the other two values pass
				// through unchanged, but conditional functions are always looked up with
				// "business_rules".
				String type = "br_action".equals(val.toString())?"business_rules":val.toString();
				query = CustomFunctionUtil.getWFRuleActionQueryWithoutSelectColumns(null, null, type, false);
				query.addSelectColumn(Column.getColumn("WFRule", "RULEID"));  
				query.addSelectColumn(Column.getColumn("WFRule_Action_Map", "RULEID")); 
				query.addSelectColumn(Column.getColumn("WFAction", "ACTIONID")); 
				query.addSelectColumn(Column.getColumn("WFRuleCFMapping", "*"));
				query.addSelectColumn(Column.getColumn("WFRULECFMAPPING_ALIAS", "*"));
				workflowDO = DataAccessUtil.getInstance().get(query);
				if(workflowDO.containsTable("WFRuleCFMapping")){
					Iterator iter = workflowDO.getRows("WFRuleCFMapping");
					while(iter.hasNext()) {
						Row row = (Row) iter.next();
						customFunctionIDs.add((Long) row.get("CFDETAILID"));
					}
				}
				if(workflowDO.containsTable("WFRULECFMAPPING_ALIAS")){
					Iterator iter = workflowDO.getRows("WFRULECFMAPPING_ALIAS");
					while(iter.hasNext()) {
						Row row = (Row) iter.next();
						customFunctionIDs.add((Long) row.get("CFDETAILID"));
					}
				}
				getConditionalFunctionIDs(customFunctionIDs, "business_rules");

			}else if("rlc".equals(val.toString()) ){

				// Lifecycle functions come from the after-action mappings and then the
				// during-action mappings; the second query excludes IDs already collected with
				// NOT_IN.
				SelectQuery rlcAfterActionQuery =  CustomFunctionUtil.getRlcAfterQueryWithoutSelectColumns(null, null); 
				rlcAfterActionQuery.addSelectColumn(Column.getColumn("WFRuleCFMapping", "*"));
				DataObject rlcAfterActionDO = DataAccessUtil.getInstance().get(rlcAfterActionQuery);
				if(rlcAfterActionDO.containsTable("WFRuleCFMapping")){
					Iterator iter1 = rlcAfterActionDO.getRows("WFRuleCFMapping");
					while(iter1.hasNext()) {
						Row wfRuleRow = (Row) iter1.next();
						customFunctionIDs.add((Long) wfRuleRow.get("CFDETAILID"));
					}
				}
				
				SelectQuery rlcDuringActionQuery = CustomFunctionUtil.getRlcDuringQueryWithoutSelectColumns(null, null);
				rlcDuringActionQuery.addSelectColumn(Column.getColumn("WFRuleCFMapping", "*"));  
				rlcDuringActionQuery.setCriteria(new Criteria(Column.getColumn("WFRuleCFMapping", "CFDETAILID"),customFunctionIDs.toArray(), QueryConstants.NOT_IN));
				DataObject rlcDuringActionDO = DataAccessUtil.getInstance().get(rlcDuringActionQuery);
				if(rlcDuringActionDO.containsTable("WFRuleCFMapping")){
					Iterator iter2 = rlcDuringActionDO.getRows("WFRuleCFMapping");
					while(iter2.hasNext()) {
						Row wfRuleRow = (Row) iter2.next();
						customFunctionIDs.add((Long) wfRuleRow.get("CFDETAILID"));
					}
				}

			}else if ("schedule".equals(val.toString())){
				// Scheduled functions are read from every row of Custom_Schedule_CFMapping with no
				// criteria.
				SelectQuery custom_schedule_query = new SelectQueryImpl(Table.getTable("Custom_Schedule_CFMapping"));
				custom_schedule_query.addSelectColumn(Column.getColumn("Custom_Schedule_CFMapping", "*"));
				DataObject customScheduleDO = DataAccessUtil.getInstance().get(custom_schedule_query);
				if(customScheduleDO.containsTable("Custom_Schedule_CFMapping")){
					Iterator iter2 = customScheduleDO.getRows("Custom_Schedule_CFMapping");
					while(iter2.hasNext()) {
						Row customScheduleCFRow = (Row) iter2.next();
						customFunctionIDs.add((Long) customScheduleCFRow.get("CFDETAILID"));
					}
				}
			}
			// IDs may repeat when a function appears in several sources, which does not change an
			// IN match. An empty list gives an equality to -1 instead of an IN over an empty
			// array.
			if(customFunctionIDs.size()>0){
				criteria = new Criteria(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"), customFunctionIDs.toArray(), QueryConstants.IN);
			}else{
				criteria = new Criteria(Column.getColumn("CustomFunctionDetails", "FUNCTIONID"), Long.valueOf(-1L), QueryConstants.EQUAL);
			}
			return criteria; 
		}else{
			return super.getCriteriaForField(field, val, comparator);
		}
	}
	/**
	 * Appends to the caller's list the CFCONDACTIONID of each WFRule row returned by the
	 * conditional-function query for the given rule type; it returns nothing and works only by
	 * changing that list.
	 */
	private void getConditionalFunctionIDs(ArrayList<Long> customFunctionIDs, String ruleType) throws Exception {
		DataObject workflowDataObject;
		SelectQuery query;
		query = CustomFunctionUtil.getWFConditionalFunctionQuery(null, null, ruleType, false);
		query.addSelectColumn(Column.getColumn("WFRule", "RULEID")); 
		query.addSelectColumn(Column.getColumn("WFRule", "CFCONDACTIONID"));
		workflowDataObject = DataAccessUtil.getInstance().get(query);
		if (workflowDataObject.containsTable("WFRule")) {
			Iterator iter = workflowDataObject.getRows("WFRule");
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				customFunctionIDs.add((Long) row.get("CFCONDACTIONID"));
			}
		}
	}
	
	@Override
	protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues,
			String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
		// The base class fills the diff rows first; afterwards the function_content diff row in
		// newDO, if one exists, has both values blanked and is written back, so the script body
		// does not stay in the history data.
		super.fillHistoryDiffRow(entityObj, historyDiffValues, hisDiff, newDO, oldDO, historyRow);
		//Clearing function_content prev value and curr value in history dataobject
		Row diffRow = newDO.getRow("AdminAuditHistoryDiff",new Criteria(Column.getColumn("AdminAuditHistoryDiff", "COLUMNNAME"),"function_content",QueryConstants.EQUAL));
		if(diffRow != null){
			diffRow.set("PREV_VALUE", "");
			diffRow.set("CURRENT_VALUE", "");
			newDO.updateRow(diffRow);
		}
	}

	@Override
	protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc,
			DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap,
			JSONObject additionalInfo) throws Exception {
		super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
		// For a delete, the passed data object is replaced by the current entity fetched by the ID
		// in the request context.
		if(operation.equals("delete")){
			currentOrChildEntityDO = getEntityDO(APIContext.getAPIRequest().inputData.getCurrentEntityID());
		}
		// MODULE holds the module name when MODULE_ID is set, otherwise the function's TYPE value;
		// for example, no module and TYPE "schedule" stores "schedule". getHistoryScopeCriteria
		// matches on this same column.
		Object module = currentOrChildEntityDO.getFirstValue("CustomFunctionDetails", "MODULE_ID");
		if(module == null){module = currentOrChildEntityDO.getFirstValue("CustomFunctionDetails", "TYPE");}
			else {
				module = CustomModuleUtil.getModuleDetails(Long.valueOf(Long.parseLong(module.toString()))).getName();
			}
		historyRow.set("MODULE", module);
	}
	
	@Override
	protected Criteria getCriteriaForHistoryRecords()
	{
		APIRequest apiRequest = APIContext.getAPIRequest();
		String functionType = null;
		String moduleName = null;
		// The input "module" decides the filter: the listed module names or any "cm_" prefix
		// filter on MODULE_ID by entity ID, "schedule", "callback" or "global" filter on TYPE, and
		// any other value returns null. getString throws when the input has no "module" key.
		String module = apiRequest.inputData.getInputJSON().getString("module");
		if(module.equals("request") || module.equals("project") || module.equals("change") || module.equals("task") || module.equals("problem") || module.equals("note") || module.equals("notification") || module.equals("approval") || module.equals("approval_level") || module.startsWith("cm_"))
		{
			moduleName = module;
		}
		else if (module.equals("schedule") || module.equals("callback") || module.equals("global"))
		{
			functionType = module;
		}
		Criteria crit = null;
		if(moduleName != null)
		{
			crit = new Criteria(Column.getColumn("CustomFunctionDetails", "MODULE_ID"),CustomModuleUtil.getEntityID(moduleName),QueryConstants.EQUAL);
		}
		else if(functionType != null)
		{
			crit = new Criteria(Column.getColumn("CustomFunctionDetails", "TYPE"),functionType,QueryConstants.EQUAL);
		}
		return crit;
	}
	
	@Override
	protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
		// The base scope is narrowed to history rows whose MODULE equals the input module, the
		// value written by fillHistoryRow.
		Criteria crit = super.getHistoryScopeCriteria(navigationInfo);
		JSONObject inputData = APIContext.getAPIRequest().inputData.getInputJSON();
		Criteria categoryCrit=new Criteria(Column.getColumn("AdminAuditHistory", "MODULE"),inputData.getString("module"), QueryConstants.EQUAL);
		return 	SDPAPIUtil.mergeCriteria(crit, categoryCrit);
	}
	
	@Override
	protected Object transformHistoryDiffRow(Row historyDiffRowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
		// Diffs for param_details and function_content give null; every other column goes through
		// the base transformation.
		if(fieldOrColumnName.equals("param_details") || fieldOrColumnName.equals("function_content")){
			return null;
		}
		else{
			return super.transformHistoryDiffRow(historyDiffRowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
		}
	}
	
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField,Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
	
		// Only for allowed_values are the referenced entities limited to modules with pre/post
		// hooks enabled; with no such modules an equality to null is used instead of an empty IN.
		// For other operations the base criteria are returned unchanged.
		if(apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("allowed_values")){
			ArrayList<Long> moduleIDs = CustomModuleUtil.getModulesWithPrePostHooksEnabled();
			Criteria cmPrePostHookEnabledModulesCriteria;
			if(moduleIDs.isEmpty()){
				cmPrePostHookEnabledModulesCriteria = new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), null , QueryConstants.EQUAL);
			}
			else{
				cmPrePostHookEnabledModulesCriteria =new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), moduleIDs.toArray() , QueryConstants.IN);
			}
			
			baseCrit = SDPAPIUtil.mergeCriteria(baseCrit, cmPrePostHookEnabledModulesCriteria);
		}
		return baseCrit;
	}
}
