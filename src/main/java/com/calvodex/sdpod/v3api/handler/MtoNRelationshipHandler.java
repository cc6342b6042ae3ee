/*
 * Dispatches a relationship's calls to the abstract add, edit, delete, getList and licence check
 * that a subclass supplies. It also gives the shared parts: sorting, metainfo and the roles check
 * of DefaultEntityHandler. handleAPICall makes the request current in APIContext, picks the
 * branch, stores the result in apiRequest.result and copies its response to apiRequest.er, then
 * restores the previous request. add and edit leave their output in apiRequest.er, and the result
 * then wraps that response.
 */
package com.calvodex.sdpod.v3api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handler of a many-to-many relationship's calls: a list (GET), add (POST), edit (PUT),
 * delete (DELETE) of its rows and its custom operations, each only when the current licence
 * holds the relationship (7001 otherwise).
 */
public abstract class MtoNRelationshipHandler implements EntityHandler {

	/**
	 * relationship and entity are the same object; entity lets the shared code treat the
	 * relationship as any Entity.
	 */
	protected final ManyToManyRelationship relationship;
	protected final Entity entity;

	protected MtoNRelationshipHandler(ManyToManyRelationship relationship) {
		this.relationship = relationship;
		this.entity = relationship;
	}

	@Override
	public void handleAPICall(APIRequest apiRequest) throws Exception {
		// setAPIRequest returns the request that was current. The finally block puts it back, so a
		// call served inside another leaves the outer request current.
		APIRequest previous = APIContext.setAPIRequest(apiRequest);
		try {
			// The licence check runs before anything else, so an unlicensed caller gets 7001 even
			// for an unknown operation.
			if (!isApiAllowedForCurrentLicense(apiRequest)) {
				throw new SDPAPIException(7001);
			}
			// A custom operation wins over the request's operation, whatever that operation is.
			if (apiRequest.convenienceOperationName != null) {
				apiRequest.result = handleOperation(apiRequest);
			} else if (apiRequest.operation == EntityOperation.GET) {
				apiRequest.result = new APIResult(getList(apiRequest.inputData.listInfoObj, apiRequest));
			} else if (apiRequest.operation == EntityOperation.DELETE) {
				apiRequest.result = delete(apiRequest);
			} else {
				if (apiRequest.isBulkOperation()) {
					// A bulk call answers every row, under the plural name, as a bulk call of an entity does.
					JSONArray rows = new JSONArray();
					apiRequest.er = new EntityOrRelationshipResponse(entity.getPluralName()) {
						@Override
						public void setData(Object row) {
							// Each row is appended and the whole array is set again, so after
							// three rows the data is an array of three.
							super.setData(rows.put(row));
						}
					};
				}
				// ADD goes to add; every other operation that reaches here, such as UPDATE, goes
				// to edit.
				if (apiRequest.operation == EntityOperation.ADD) {
					add(apiRequest);
				} else {
					edit(apiRequest);
				}
				// add and edit leave their output in apiRequest.er, which is the collecting
				// response for a bulk call, and the result wraps it.
				apiRequest.result = new APIResult(apiRequest.er);
			}
			// Copied back so that apiRequest.er and apiRequest.result.er are the same response in
			// every branch, including GET and custom operations.
			apiRequest.er = apiRequest.result.er;
		} finally {
			APIContext.setAPIRequest(previous);
		}
	}

	public abstract void add(APIRequest apiRequest);

	public abstract void edit(APIRequest apiRequest);

	public abstract APIResult delete(APIRequest apiRequest);

	public abstract ListResponse getList(ListInfo input, APIRequest apiRequest);

	public abstract boolean isApiAllowedForCurrentLicense(APIRequest request);

	/** A custom operation of the relationship; the base knows none (4007). */
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		throw new SDPAPIException(4007, apiRequest.convenienceOperationName);
	}

	/** Whether the request's user may perform the operation, by the roles of the definition, as for any entity. */
	public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject bean, APIRequest apiRequest) throws Exception {
		// A new DefaultEntityHandler is built over the relationship on every check; nothing is
		// kept between calls.
		return new DefaultEntityHandler(entity).isAuthorized(authInfo, definedRoles, bean, apiRequest);
	}

	/** Sorts by the list_info's sort field, a field of the relationship (4001 for another name). */
	protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
		// Only the single sort_field is read. Without one, no sort column is added and rows come
		// in the query's own order.
		if (input.getSortField() != null) {
			Field field = EntityFields.getFieldByName(entity, input.getSortField());
			// A dummy column has no column to sort on, so it fails the same way an unknown name
			// does.
			if (field == null || field.isDummyColumn()) {
				throw new SDPAPIException(4001, "list_info.sort_field");
			}
			query.addSortColumn(new SortColumn(Column.getColumn(field.getTableName(), field.getColumnName()), input.isAscending()));
		}
	}

	/** The relationship's names and, for each field, its type, the entity it refers to and whether it is mandatory. */
	public Object getMetaInfoFor(APIRequest apiRequest) throws Exception {
		return APIFrameworkUtil.getMetaInfo(entity);
	}

	/** No record refers to a relationship's rows (4007). */
	@Override
	public AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Object currentValueInDB,
			ListInfo listInfo) throws SDPAPIException {
		throw new SDPAPIException(4007, entity.getName());
	}
}
