/*
 * Gathers the checks and queries behind the custom_function entity. Permission rests on
 * isUserPermitted, which the history and convenience checks call once they have worked out which
 * type or ids the request names. getAssociatedWorkflows runs a fixed series of query builders,
 * each returning a query with no select columns, through addWorkflows, which selects one whole
 * table, turns its rows into entries and drops repeats; the combined list is then paged. The
 * public builders take an optional function id and extra criteria, so they find the rules of any
 * function or of one.
 */
package com.calvodex.sdpod.v3api.utils.customfunction;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.script.ScriptEngineStandIn;

/**
 * Custom functions (the entity custom_function): who may manage them, running one on the script
 * engine, and the workflows that call them (custom triggers, workflow rules, the life cycle's
 * transitions and custom schedules).
 */
public class CustomFunctionUtil {

	/** The types of the functions that belong to no module. */
	private static final List<String> MODULE_LESS_TYPES = List.of("schedule", "callback", "global");
	/** The workflow_type of the rules of each rule type. */
	private static final String[][] RULE_TYPES = {{"trigger_action", "custom_trigger"}, {"br_action", "business_rules"}, {"pre_rules", "pre_rules"},
			{"post_rules", "post_rules"}};

	private CustomFunctionUtil() {
	}

	/**
	 * Whether the user may manage the custom functions of the module or type: global functions
	 * need the role HelpdeskConfig, all others SDAdmin.
	 */
	public static boolean isUserPermitted(String module, String functionType, APIRequest apiRequest) throws Exception {
		// A request whose policy skips authorization passes at once; otherwise only the function
		// type picks the role, e.g. "global" needs HelpdeskConfig while "schedule", "callback" or
		// null need SDAdmin.
		return apiRequest.requestPolicy.skipAuthorization || apiRequest.isUserInRole("global".equals(functionType) ? "HelpdeskConfig" : "SDAdmin");
	}

	/** The history of custom functions is asked for one module or type ("module" in the input, else 4012) that the user may manage. */
	public static boolean validateHistoryOperation(APIRequest apiRequest) throws Exception {
		// optString with a null default gives null for a missing key, which is refused.
		String module = apiRequest.inputData.getInputJSON().optString("module", null);
		if (module == null) {
			throw new SDPAPIException(4012, "module");
		}
		// A module-less type is passed as the function type and anything else as the module, e.g.
		// "global" checks HelpdeskConfig while a module such as "request" checks SDAdmin.
		return MODULE_LESS_TYPES.contains(module) ? isUserPermitted(null, module, apiRequest) : isUserPermitted(module, null, apiRequest);
	}

	/**
	 * A call without a record of its own (a custom operation, a bulk edit): each function it names
	 * passes the handler's checks of that function; with none, the user must manage functions.
	 */
	public static boolean validateConvenienceOperations(APIRequest apiRequest) throws Exception {
		Long[] ids = apiRequest.inputData.getEntityIDs();
		if (ids == null) {
			// Ids come from the input, else from the request's own entity id, else there are none.
			ids = apiRequest.entityId == null ? new Long[0] : new Long[] {apiRequest.entityId};
		}
		if (ids.length == 0) {
			// With no function named, the plain role check runs with neither module nor type, so
			// SDAdmin decides.
			return isUserPermitted(null, null, apiRequest);
		}
		PreDefaultEntityHandler handler = (PreDefaultEntityHandler) Entity.getByName("custom_function").getHandlerInstance();
		for (Long id : ids) {
			// Each function is loaded and checked in turn; the first refusal ends the loop, so
			// later ids are not even loaded.
			if (!handler.isAuthorized(apiRequest.authInfo, null, handler.get(id), apiRequest)) {
				return false;
			}
		}
		return true;
	}

	/** Runs the function's content with the parameters on the script engine; its response holds "result". */
	public static JSONObject executeScript(Long functionId, JSONObject paramDetails) throws Exception {
		JSONObject function = ((PreDefaultEntityHandler) Entity.getByName("custom_function").getHandlerInstance()).get(functionId);
		// A function with no function_content passes null to the engine.
		return ScriptEngineStandIn.execute(function.optString("function_content", null), paramDetails);
	}

	/** The workflows that call the function, each once ({"id", "name", "workflow_type"}), as list_info pages them. */
	public static ListResponse getAssociatedWorkflows(Long functionId, ListInfo listInfo) throws Exception {
		JSONArray workflows = new JSONArray();
		// Custom triggers are searched only among actions run after the operation ("POST"), and
		// their entries are typed trigger_action.
		addWorkflows(workflows, getRuleActionQueryWithoutSelectColumns(functionId, null, "POST"), "RuleDefinition", "RULENAME", "trigger_action");
		for (String[] type : RULE_TYPES) {
			// Each pair gives the RULETYPE to filter WFRule on (second) and the workflow_type to
			// report (first); rules are found through action mappings and through the conditional
			// action, and a rule found both ways is kept once.
			addWorkflows(workflows, getWFRuleActionQueryWithoutSelectColumns(functionId, null, type[1], false), "WFRule", "NAME", type[0]);
			addWorkflows(workflows, getWFConditionalFunctionQuery(functionId, null, type[1], false), "WFRule", "NAME", type[0]);
		}
		addWorkflows(workflows, getRlcAfterQueryWithoutSelectColumns(functionId, null), "RLCTransition", "NAME", "rlc");
		addWorkflows(workflows, getRlcDuringQueryWithoutSelectColumns(functionId, null), "RLCTransition", "NAME", "rlc");
		// Custom schedules need no builder: the mapping table itself holds the function id and the
		// schedule's name.
		SelectQuery schedules = new SelectQueryImpl(Table.getTable("Custom_Schedule_CFMapping"));
		schedules.setCriteria(new Criteria(Column.getColumn("Custom_Schedule_CFMapping", "CFDETAILID"), functionId, QueryConstants.EQUAL));
		addWorkflows(workflows, schedules, "Custom_Schedule_CFMapping", "NAME", "schedule");
		JSONArray page = new JSONArray();
		// getStartIndex counts from 1; e.g. 7 entries, start 6 and row count 5 copy indices 5 and
		// 6, and a start past the end gives an empty page.
		for (int i = listInfo.getStartIndex() - 1; i < workflows.length() && page.length() < listInfo.getRowCount(); i++) {
			page.put(workflows.get(i));
		}
		// The last argument is true when entries remain after the page: for 7 entries with start 1
		// and row count 5 it is 0 + 5 < 7, true; with start 6 it is 5 + 2 < 7, false.
		return new ListResponse("associated_workflows", page, listInfo, null, page.length(), listInfo.getStartIndex() - 1 + page.length() < workflows.length());
	}

	private static void addWorkflows(JSONArray workflows, SelectQuery query, String table, String nameColumn, String workflowType) throws Exception {
		// The builders return queries without select columns, so selecting all columns of the one
		// table is what fills its rows.
		query.addSelectColumn(Column.getColumn(table, "*"));
		// Only rows of that table are read; the joined tables serve only to filter.
		Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows(table);
		while (rows.hasNext()) {
			Row row = rows.next();
			// The entry's id is the first primary-key value of the row.
			JSONObject workflow = new JSONObject().put("id", row.getPKValues().get(0)).put("name", row.get(nameColumn)).put("workflow_type", workflowType);
			// Each new entry is compared with every earlier one by id, name and type, so a rule
			// reached through several mappings or queries appears once.
			if (!workflows.toList().contains(workflow.toMap())) {
				workflows.put(workflow);
			}
		}
	}

	/** The criteria, with the function's mappings (any of the columns) when a function is given. */
	private static Criteria withFunction(Criteria criteria, Long functionId, Column... functionColumns) {
		// With no function id the criteria stay as given, so the query finds rows for every
		// function.
		if (functionId == null) {
			return criteria;
		}
		Criteria mapped = null;
		for (Column column : functionColumns) {
			Criteria function = new Criteria(column, functionId, QueryConstants.EQUAL);
			// Several columns are ORed, so a rule matches when either its actions' mapping or its
			// own mapping names the function.
			mapped = mapped == null ? function : mapped.or(function);
		}
		// The function part is merged with the given criteria by SDPAPIUtil.mergeCriteria.
		return SDPAPIUtil.mergeCriteria(criteria, mapped);
	}

	/**
	 * The custom triggers' actions of the execution type ("PRE" or "POST": before or after the
	 * operation) that run functions (RuleDefinition, Rule_ActionsMap, RuleCFMapping); of the
	 * function only when one is given, within the criteria.
	 */
	public static SelectQuery getRuleActionQueryWithoutSelectColumns(Long functionId, Criteria criteria, String type) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("RuleDefinition"));
		// Inner joins keep only triggers that have an action mapped to a function.
		query.addJoin(new Join("RuleDefinition", "Rule_ActionsMap", new String[] {"RULEID"}, new String[] {"RULEID"}, Join.INNER_JOIN));
		query.addJoin(new Join("Rule_ActionsMap", "RuleCFMapping", new String[] {"ACTIONMAPID"}, new String[] {"ACTIONMAPID"}, Join.INNER_JOIN));
		Criteria typeCriteria = new Criteria(Column.getColumn("Rule_ActionsMap", "EXECUTIONTYPE"), type, QueryConstants.EQUAL);
		query.setCriteria(withFunction(SDPAPIUtil.mergeCriteria(criteria, typeCriteria), functionId, Column.getColumn("RuleCFMapping", "CFDETAILID")));
		return query;
	}

	/**
	 * The workflow rules of the rule type (only active ones when asked) with the functions their
	 * actions run (WFRuleCFMapping) and the functions run for the rule itself (the same table as
	 * WFRULECFMAPPING_ALIAS); of the function only when one is given, within the criteria.
	 */
	public static SelectQuery getWFRuleActionQueryWithoutSelectColumns(Long functionId, Criteria criteria, String ruleType, boolean activeOnly) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("WFRule"));
		// Left joins keep rules without actions or mappings; only the function criteria, when
		// given, limit the rows to rules mapped to that function.
		query.addJoin(new Join("WFRule", "WFRule_Action_Map", new String[] {"RULEID"}, new String[] {"RULEID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("WFRule_Action_Map", "WFAction", new String[] {"ACTIONID"}, new String[] {"ACTIONID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("WFAction", "WFRuleCFMapping", new String[] {"ACTIONID"}, new String[] {"ACTIONID"}, Join.LEFT_JOIN));
		// This second join of WFRuleCFMapping, under the alias, matches mappings by RULEID rather
		// than by action, so a function run for the whole rule is found as well.
		query.addJoin(new Join(Table.getTable("WFRule"), new Table("WFRuleCFMapping", "WFRULECFMAPPING_ALIAS"), new String[] {"RULEID"}, new String[] {"RULEID"},
				Join.LEFT_JOIN));
		query.setCriteria(withFunction(SDPAPIUtil.mergeCriteria(criteria, ruleCriteria(ruleType, activeOnly)), functionId,
				Column.getColumn("WFRuleCFMapping", "CFDETAILID"), Column.getColumn("WFRULECFMAPPING_ALIAS", "CFDETAILID")));
		return query;
	}

	/** The workflow rules of the rule type (only active ones when asked) whose conditional action is a function (CFCONDACTIONID). */
	public static SelectQuery getWFConditionalFunctionQuery(Long functionId, Criteria criteria, String ruleType, boolean activeOnly) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("WFRule"));
		// NOT_EQUAL with null asks for rules that have a conditional function at all.
		Criteria conditional = new Criteria(Column.getColumn("WFRule", "CFCONDACTIONID"), null, QueryConstants.NOT_EQUAL);
		query.setCriteria(withFunction(SDPAPIUtil.mergeCriteria(criteria, ruleCriteria(ruleType, activeOnly).and(conditional)), functionId,
				Column.getColumn("WFRule", "CFCONDACTIONID")));
		return query;
	}

	private static Criteria ruleCriteria(String ruleType, boolean activeOnly) {
		Criteria criteria = new Criteria(Column.getColumn("WFRule", "RULETYPE"), ruleType, QueryConstants.EQUAL);
		// Active means ISACTIVE is true; getAssociatedWorkflows always passes false, so inactive
		// rules are listed too.
		return activeOnly ? criteria.and(new Criteria(Column.getColumn("WFRule", "ISACTIVE"), Boolean.TRUE, QueryConstants.EQUAL)) : criteria;
	}

	/** The life cycle's transitions whose actions after the transition run functions. */
	public static SelectQuery getRlcAfterQueryWithoutSelectColumns(Long functionId, Criteria criteria) {
		return getRlcQueryWithoutSelectColumns(functionId, criteria, "after");
	}

	/** The life cycle's transitions whose actions during the transition run functions. */
	public static SelectQuery getRlcDuringQueryWithoutSelectColumns(Long functionId, Criteria criteria) {
		return getRlcQueryWithoutSelectColumns(functionId, criteria, "during");
	}

	private static SelectQuery getRlcQueryWithoutSelectColumns(Long functionId, Criteria criteria, String stage) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("RLCTransition"));
		// Inner joins keep only transitions with an action mapped to a function; the stage column
		// tells "during" actions from "after" ones.
		query.addJoin(new Join("RLCTransition", "RLCTransitionAction", new String[] {"TRANSITIONID"}, new String[] {"TRANSITIONID"}, Join.INNER_JOIN));
		query.addJoin(new Join("RLCTransitionAction", "WFRuleCFMapping", new String[] {"ACTIONID"}, new String[] {"ACTIONID"}, Join.INNER_JOIN));
		Criteria stageCriteria = new Criteria(Column.getColumn("RLCTransitionAction", "STAGE"), stage, QueryConstants.EQUAL);
		query.setCriteria(withFunction(SDPAPIUtil.mergeCriteria(criteria, stageCriteria), functionId, Column.getColumn("WFRuleCFMapping", "CFDETAILID")));
		return query;
	}
}
