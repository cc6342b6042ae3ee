/*
 * Extends DefaultEntityHandler for approval clarifications. convertToDO stamps the author and the
 * time on each new record before the base turns it into rows. handleOperation serves the custom
 * operations and hands any other to the base. List scoping reuses
 * ApprovalHandler.getEntityCriteria, with a path that reaches the approval level through the
 * clarification's approval.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The clarifications asked on an approval (entity approval_clarification), a thread of questions
 * and replies: an added one records who asked and when; reply adds a reply to one (listed under
 * its /replies); mark_as_resolved and mark_as_pending set its status. Of a list, _total_count
 * gives the list with its total count and get_approvers_having_clarifications the approvers of the
 * listed clarifications. A list may ask for the clarifications of a module's record ("entity") and
 * of one of its levels ("approval_level").
 */
public class ApprovalClarificationHandler extends DefaultEntityHandler {

	public ApprovalClarificationHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		// Set on the input before super runs, so these values are checked and written like any
		// other input field. put replaces any created_by the client sent with the request's user,
		// and created_time is in milliseconds.
		apiRequest.inputData.getCurrentBeanObject().put("created_by", new JSONObject().put("id", apiRequest.userId)).put("created_time", System.currentTimeMillis());
		return super.convertToDO(apiRequest);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		String operation = apiRequest.convenienceOperationName;
		Long id = apiRequest.entityId;
		switch (operation) {
			case "reply":
				// The reply is added through the add API at the clarification's replies path, as
				// the request's user, and the added reply's response is returned.
				return new APIResult(SDPAPIUtil.invokeAddAPI(entity.getName(), entity.getPath() + "/" + id + "/replies", apiRequest.inputData.getInputJSON(),
						apiRequest.userId, true, false, false, false, null, false, false).er);
			case "mark_as_resolved":
			case "mark_as_pending":
				// A clone takes the change, so the DataObject that was read stays as it was; the
				// response then reads the record again.
				DataObject clarification = (DataObject) getEntityDO(id).clone();
				Row row = clarification.getFirstRow("ApprovalClarification");
				// The stored status is the operation name after its prefix: "mark_as_".length() is
				// 8, so mark_as_resolved stores resolved and mark_as_pending stores pending.
				row.set("STATUS", operation.substring("mark_as_".length()));
				clarification.updateRow(row);
				DataAccessUtil.getInstance().update(clarification);
				return recordResponse(get(id), null);
			case "_total_count":
				// The list then runs as an ordinary list with that flag set, and page sets the
				// total count when the list_info asks for it.
				apiRequest.inputData.getListInfo().getListInfo().put("get_total_count", true);
				return list(apiRequest);
			case "get_approvers_having_clarifications":
				JSONArray approvers = new JSONArray();
				Set<Object> approverIds = new HashSet<>();
				for (Object record : ((ListResponse) list(apiRequest).er).getList()) {
					JSONObject approval = ((JSONObject) record).optJSONObject("approval");
					// The HashSet keeps each approver once, in the order first met; records
					// without an approval are skipped.
					if (approval != null && approverIds.add(approval.getJSONObject("approver").get("id"))) {
						approvers.put(approval.getJSONObject("approver"));
					}
				}
				return new APIResult(new ListResponse("approvers", approvers, null, null, approvers.length(), false));
			default:
				return super.handleOperation(apiRequest);
		}
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		query.setCriteria(APIFrameworkUtil.mergeCriteria(query.getCriteria(), ApprovalHandler.getEntityCriteria(this, "approval.approval_level.", apiRequest, query)));
	}
}
