/*
 * Carries one API call through its handling. getInstance fills it from the input data: the entity
 * and id come from the input, the user defaults to the credential's user, and the call is marked
 * bulk when the input holds several ids or an array. Handlers then record the call's events,
 * transient values and response on it.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One call of the V3 API, from a client or from the program itself. */
public class APIRequest {

	public InputData inputData;
	public Entity entity;
	public Long entityId;
	public EntityOperation operation;
	public NavigationInfo navigationInfo;
	public String convenienceOperationName;
	public String convenienceOperationParam;
	public String reqPath;
	public String firstTokenInPath;
	/** The user the call acts for. */
	public Long userId;
	public AuthInfo authInfo;
	/**
	 * Flags for the call; getInstance sets skipBasicValidation, isImport and
	 * isRetrospectiveImport, and each is false when given null.
	 */
	public final RequestPolicy requestPolicy = new RequestPolicy();
	public boolean beginNewTxn = true;
	public boolean isBulkOperation;
	/** The response as it is built; for a bulk call, the messages of every record. */
	public EntityOrRelationshipResponse er;
	public APIResult result;
	/**
	 * Values that live only as long as this request, stored by key; a key set twice keeps its last
	 * value.
	 */
	private final Map<String, Object> transientValues = new HashMap<>();
	/** The writes of the call, one event a record, in order. */
	public final List<EntityEvent> events = new ArrayList<>();

	public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, Boolean skipBasicValidation, EntityOperation operation,
			Boolean isImport, Boolean isRetrospectiveImport, Long userId) {
		// Builds the request through the shorter overload, then adds only the retrospective import
		// flag.
		APIRequest apiRequest = getInstance(inputData, navigationInfo, skipBasicValidation, operation, isImport, userId);
		apiRequest.requestPolicy.isRetrospectiveImport = Boolean.TRUE.equals(isRetrospectiveImport);
		return apiRequest;
	}

	public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, Boolean skipBasicValidation, EntityOperation operation,
			Boolean isImport, Long userId) {
		APIRequest apiRequest = new APIRequest();
		apiRequest.inputData = inputData;
		apiRequest.entity = inputData.getEntity();
		apiRequest.entityId = inputData.getEntityId();
		apiRequest.navigationInfo = navigationInfo;
		apiRequest.operation = operation;
		// An explicit user wins; null falls back to the user signed in on this thread.
		apiRequest.userId = userId != null ? userId : MDHThreadLocal.getUserId();
		apiRequest.requestPolicy.skipBasicValidation = Boolean.TRUE.equals(skipBasicValidation);
		apiRequest.requestPolicy.isImport = Boolean.TRUE.equals(isImport);
		// Either a list of ids or an array of records makes the call bulk; a single id does not.
		apiRequest.isBulkOperation = inputData.getEntityIDs() != null || inputData.getInputArray() != null;
		// A GET with no list_info gets a default one, starting at 1 with 100 rows. It is written
		// into the input data itself, so later readers see it too.
		if (inputData.listInfoObj == null && operation == EntityOperation.GET) {
			inputData.listInfoObj = new ListInfo();
		}
		// The response is named after the entity, so its data appears under the entity's name.
		apiRequest.er = new EntityOrRelationshipResponse(apiRequest.entity.getName());
		return apiRequest;
	}

	public boolean isBulkOperation() {
		return isBulkOperation;
	}

	public Object getTransientValue(String key) {
		return transientValues.get(key);
	}

	public void setTransientValue(String key, Object value) {
		transientValues.put(key, value);
	}

	public void appendEvent(EntityEvent event) {
		events.add(event);
	}

	/** Whether the user the call acts for holds the role. */
	public boolean isUserInRole(String role) throws Exception {
		// A call with no user holds no role.
		return userId != null && ServiceDeskUtil.getInstance().isUserContainsRole(userId, role);
	}
}
