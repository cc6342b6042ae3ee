/*
 * Builds the JSON search criteria that the V3 API takes, and reads approval status ids from
 * ApprovalStatusDefinition; one shared instance serves the builders, while the status lookup is
 * static.
 */
package com.calvodex.servicedesk.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import org.json.JSONObject;

/** Multi-level approvals: the search criteria of their V3 look-ups, and their statuses. */
public class MultiLevelApprovalUtil {

	private static final MultiLevelApprovalUtil INSTANCE = new MultiLevelApprovalUtil();

	private MultiLevelApprovalUtil() {
	}

	public static MultiLevelApprovalUtil getInstance() {
		return INSTANCE;
	}

	/** A search_criteria of the V3 API: the field, its condition and the value. */
	public JSONObject getSearchCriteria(String field, String value, String condition) {
		// In org.json, put with a null value removes the key, so a null value leaves no "value"
		// entry.
		return new JSONObject().put("field", field).put("condition", condition).put("value", value);
	}

	/** A child of a search_criteria, joined to it by the logical operator. */
	public JSONObject getChildCriteria(String field, Object value, String condition, String logicalOperator) {
		// The value is put after the base is built, so it may be any object, such as a number or
		// an array, not only a string.
		return getSearchCriteria(field, null, condition).put("value", value).put("logical_operator", logicalOperator);
	}

	/** The id of the approval status of that name (ApprovalStatusDefinition). */
	public static Long getApprStatusId(String statusName) throws DataAccessException {
		// The first STATUSID found is cast to Long.
		return (Long) DataAccessUtil.getInstance().get("ApprovalStatusDefinition",
				new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME"), statusName, QueryConstants.EQUAL))
				.getFirstValue("ApprovalStatusDefinition", "STATUSID");
	}
}
