/*
 * Base handler that decides whether a request may run an operation on the held entity, and
 * declares how subclasses fetch full and partial records. Authorization first honours the
 * request's skip flag. It then uses the caller's roles, or else the entity's roles for the
 * operation name, and admits the user on the first role he holds. The referring column is resolved
 * through the metadata utility from the field's table and the entity's identifier table.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityHandler;

import org.json.JSONArray;

/** Authorisation of an entity's API calls by the roles its definition gives each operation. */
public abstract class PreDefaultEntityHandler implements EntityHandler {

	protected final Entity entity;

	protected PreDefaultEntityHandler(Entity entity) {
		this.entity = entity;
	}

	/**
	 * Whether the request's user may perform the operation: the roles given (else the entity's
	 * roles for the operation) admit the user when he holds one of them; no roles admit anyone.
	 */
	public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject bean, APIRequest apiRequest) throws Exception {
		// A request policy marked to skip authorization admits the call before any role is
		// consulted.
		if (apiRequest.requestPolicy.skipAuthorization) {
			return true;
		}
		JSONArray roles = definedRoles != null ? definedRoles : entity.getRoles(authInfo.operation.getName());
		// An entity that defines no roles for the operation is open to every user. An empty array
		// admits nobody, since the loop below finds nothing to match.
		if (roles == null) {
			return true;
		}
		for (Object role : roles) {
			if (apiRequest.isUserInRole(role.toString())) {
				return true;
			}
		}
		return false;
	}

	/** The partial (reference) data of the record, or null when there is none. */
	public abstract EntityBeanObject getPartialData(Long id) throws Exception;

	/** The full record. */
	public abstract EntityBeanObject get(Long id) throws Exception;

	/** The column of the field's table that refers to this entity's records. */
	public String getReferringColumnName(Field refField) throws Exception {
		return SDPMetaDataUtil.getReferringColumnName(refField.getTableName(), entity.getIdentifierField().getTableName(), entity);
	}
}
