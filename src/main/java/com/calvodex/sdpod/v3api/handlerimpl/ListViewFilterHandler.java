/*
 * Controls access to saved list-view filters and stamps the acting user on them. Authorization
 * first applies the parent's role check, then asks CustomFilterUtil whether this user may add,
 * update, delete or view the filter in its module. List queries are narrowed for
 * non-administrators so they return only filters the user could view singly. Before the parent
 * builds or edits the DataObject, the current input bean gets the requesting user's id and a
 * default internal name.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;

import org.json.JSONArray;

/**
 * The saved filters of the list views (entity list_view_filter): who may add, change, delete or
 * read one is decided by its module (CustomFilterUtil); a new filter is made by the signed-in
 * user, and its internal name is its name unless one is given.
 */
public class ListViewFilterHandler extends DefaultEntityHandler {

	public ListViewFilterHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject bean, APIRequest apiRequest) throws Exception {
		boolean byRoles = super.isAuthorized(authInfo, definedRoles, bean, apiRequest);
		// A role denial, a skipped-authorization policy, or a missing bean ends the check with the
		// role result, since the per-filter checks need a bean.
		if (!byRoles || apiRequest.requestPolicy.skipAuthorization || bean == null) {
			return byRoles;
		}
		CustomFilterUtil util = CustomFilterUtil.getInstance();
		String module = bean.optString("module");
		switch (authInfo.operation) {
			case ADD:
				return util.isAllowedToAddFilter(apiRequest.userId, module, bean.optBoolean("is_public"));
			case UPDATE:
				// The public flag judged is the one in the request input, falling back to the
				// stored flag, so making a filter public is checked against its new value.
				return util.isAllowedToUpdateFilter(apiRequest.userId, module, bean,
						apiRequest.inputData.getBeanObjectInInput().optBoolean("is_public", bean.optBoolean("is_public")));
			case DELETE:
				return util.isAllowedToDeleteFilter(apiRequest.userId, module, bean);
			default:
				// Any other operation, such as a read, uses the view check.
				return util.isAllowedToViewFilter(apiRequest.userId, module, bean);
		}
	}

	/** A list holds the filters the user may view, by the rule of a single GET: all for an administrator, else the public ones and his own. */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// Users with the SDAdmin role get the query unchanged.
		if (!ServiceDeskUtil.getInstance().isUserContainsRole(apiRequest.userId, "SDAdmin")) {
			// Keeps rows that are public or created by this user; for example, user 7 sees every
			// public filter plus the private ones created by 7.
			Criteria viewable = new Criteria(Column.getColumn("CustomFilterDetails", "ISPUBLIC"), true, QueryConstants.EQUAL)
					.or(new Criteria(Column.getColumn("CustomFilterDetails", "CREATEDBY"), apiRequest.userId, QueryConstants.EQUAL));
			// The condition is merged with the query's existing criteria rather than replacing
			// them, so other conditions still apply.
			query.setCriteria(APIFrameworkUtil.mergeCriteria(query.getCriteria(), viewable));
		}
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		EntityBeanObject input = apiRequest.inputData.getCurrentBeanObject();
		// The creator and updater are taken from the request's user, not from the client's input.
		input.put("created_by", apiRequest.userId).put("updated_by", apiRequest.userId);
		// An input named "Open P1" with no internal_name gets internal_name "Open P1"; an explicit
		// internal_name is kept.
		if (!input.has("internal_name") && input.has("name")) {
			input.put("internal_name", input.get("name"));
		}
		// The parent converts the current bean, so the stamping above must happen first.
		return super.convertToDO(apiRequest);
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		// Only updated_by is set on edit, so the stored creator stays as it was.
		apiRequest.inputData.getCurrentBeanObject().put("updated_by", apiRequest.userId);
		super.updateDOForEdit(apiRequest, dobj);
	}
}
