/*
 * Extends DefaultEntityHandler for approvals. convertToDO fills in a key, and isAuthorized lets
 * only the approver approve or reject. handleOperation writes the decision and, when that decision
 * settles the level, the level's new status, both in one update. List scoping uses
 * getEntityCriteria, which ApprovalClarificationHandler also calls with its own path. The result
 * of a decision is the approval read again, together with the level when the level's status
 * changed.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The approvals of an approval level (entity approval). A new approval gets the key of its
 * approval link unless one is given. Its approver approves or rejects it (operations approve and
 * reject, with comments); its level follows, rejected by one rejection and approved once all its
 * approvals are, and the result reports that change as the approval's workflow_update. A list may
 * ask for the approvals of a module's record ("entity": {"request": {"id": 1}}).
 */
public class ApprovalHandler extends DefaultEntityHandler {

	public ApprovalHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		EntityBeanObject input = apiRequest.inputData.getCurrentBeanObject();
		if (!input.has("key")) {
			// A random UUID without its four dashes: 36 characters become 32 hex digits.
			input.put("key", UUID.randomUUID().toString().replace("-", ""));
		}
		return super.convertToDO(apiRequest);
	}

	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject bean, APIRequest apiRequest) throws Exception {
		String operation = authInfo.convenienceOperationName;
		// With skipAuthorization set, approve and reject fall through to the base roles check,
		// like any other operation.
		if (("approve".equals(operation) || "reject".equals(operation)) && !apiRequest.requestPolicy.skipAuthorization) {
			// Only the approver decides on his approval.
			return Objects.equals(apiRequest.userId, get(apiRequest.entityId).getJSONObject("approver").opt("id"));
		}
		return super.isAuthorized(authInfo, definedRoles, bean, apiRequest);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		String operation = apiRequest.convenienceOperationName;
		if (!"approve".equals(operation) && !"reject".equals(operation)) {
			return super.handleOperation(apiRequest);
		}
		// The status ids come from MultiLevelApprovalUtil, looked up by the names Approved and
		// Rejected.
		Long status = MultiLevelApprovalUtil.getApprStatusId("approve".equals(operation) ? "Approved" : "Rejected");
		// The clone collects every change, so the DataObject that was read stays untouched.
		DataObject changes = (DataObject) getEntityDO(apiRequest.entityId).clone();
		Row approval = changes.getFirstRow("ApprovalDetails");
		approval.set("STATUSID", status);
		// Without comments in the input, COMMENTS is set to null, which replaces any earlier
		// comments.
		approval.set("COMMENTS", apiRequest.inputData.getBeanObjectInInput().optString("comments", null));
		changes.updateRow(approval);
		Object levelId = approval.get("APPROVAL_LEVEL_ID");
		// Finds the other approvals of the same level whose status differs from the one just
		// given; for an approve, these are the approvals not yet approved.
		Criteria othersUndecided = new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_LEVEL_ID"), levelId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), apiRequest.entityId, QueryConstants.NOT_EQUAL))
				.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), status, QueryConstants.NOT_EQUAL));
		Row level = DataAccessUtil.getInstance().get("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "ID"), levelId, QueryConstants.EQUAL))
				.getFirstRow("ApprovalLevel");
		// A reject settles the level at once. An approve settles it only when no other approval is
		// left unapproved. E.g. a level of three approvals with two already approved: approving
		// the third finds no others, so the level is approved. With one still pending, the query
		// finds that one and the level stays as it is.
		boolean levelDecided = "reject".equals(operation) || DataAccessUtil.getInstance().get("ApprovalDetails", othersUndecided).isEmpty();
		// A level that already holds this status is not written again and not reported.
		boolean levelChanged = levelDecided && !status.equals(level.get("STATUS_ID"));
		if (levelChanged) {
			level = level.clone();
			level.set("STATUS_ID", status);
			// The level row joins the approval's changes, so the one update below writes the
			// approval and the level together.
			changes.updateBlindly(level);
		}
		DataAccessUtil.getInstance().update(changes);
		EntityBeanObject result = get(apiRequest.entityId);
		if (levelChanged) {
			Entity levelEntity = entity.getFieldByName("approval_level").getRefEntity();
			// The level is read through the handler of the entity that the approval's
			// approval_level field refers to, so workflow_update holds the level's full record.
			result.put("workflow_update", new JSONObject().put("approval_level", ((DefaultEntityHandler) levelEntity.getHandlerInstance()).get((Long) levelId)));
		}
		return recordResponse(result, null);
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		query.setCriteria(APIFrameworkUtil.mergeCriteria(query.getCriteria(), getEntityCriteria(this, "approval_level.", apiRequest, query)));
	}

	/**
	 * The criteria of the records of the list input's module record ("entity": {"request": {"id": 1}})
	 * and level ("approval_level": {"id": 2}), or null; levelPath leads from the handler's entity to
	 * the approval level.
	 */
	static Criteria getEntityCriteria(DefaultEntityHandler handler, String levelPath, APIRequest apiRequest, SelectQuery query) throws Exception {
		JSONObject input = apiRequest.inputData.getInputJSON();
		JSONObject record = input.optJSONObject("entity");
		JSONArray criteria = new JSONArray();
		if (record != null) {
			for (String module : record.keySet()) {
				// Each module key becomes a path through the level. E.g. "entity": {"request":
				// {"id": 1}} with levelPath "approval_level." gives approval_level.request.id = 1.
				criteria.put(new JSONObject().put("field", levelPath + module + ".id").put("value", record.getJSONObject(module).get("id")));
			}
		}
		if (input.has("approval_level")) {
			criteria.put(new JSONObject().put("field", levelPath + "id").put("value", input.getJSONObject("approval_level").get("id")));
		}
		// The paths go through getCriteria, where a reference path becomes a sub-query:
		// approval_level.request.id leads into the level entity's handler as request.id. With
		// neither key, the result is null and the query keeps its own criteria.
		return criteria.isEmpty() ? null : handler.getCriteria(Rule.fromJSON(criteria), query);
	}
}
