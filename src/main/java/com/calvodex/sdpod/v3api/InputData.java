/*
 * Holds a request's input as JSON, or as an array of records for a bulk call, together with the
 * entity and ids it concerns. Every constructor goes through the private one, which parses
 * list_info once. The current id and current record then track the operation's work, one record at
 * a time in a bulk call.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The input_data of a request: {"<entity name>": {record}} for an add or update, and
 * {"list_info": {...}} for a list; a custom operation takes the JSON as it is.
 */
public class InputData {

	private final Entity entity;
	private final JSONObject inputJSON;
	private final JSONArray inputArray;
	private Long entityId;
	private Long[] entityIDs;
	private Long currentEntityID;
	private EntityBeanObject currentBeanObject;
	public ListInfo listInfoObj;

	public InputData(Entity entity) {
		// An empty input: no record, no list_info and no id.
		this(new JSONObject(), null, entity, null);
	}

	public InputData(JSONObject inputJSON, Entity entity, Long entityId, Boolean trackKeys) {
		this(inputJSON, null, entity, entityId);
	}

	public InputData(JSONObject inputJSON, Entity entity, Long[] entityIDs, Boolean trackKeys) {
		// Bulk by ids: there is no single id, so the current id starts as null.
		this(inputJSON, null, entity, null);
		this.entityIDs = entityIDs;
	}

	public InputData(JSONArray inputArray, Entity entity, Long[] entityIDs, Boolean trackKeys) {
		// The JSON is left empty, so a bulk array brings no list_info, and getContextParam returns
		// null.
		this(new JSONObject(), inputArray, entity, null);
		this.entityIDs = entityIDs;
	}

	private InputData(JSONObject inputJSON, JSONArray inputArray, Entity entity, Long entityId) {
		this.entity = entity;
		// A null JSON becomes an empty object, so the lookups below never see null.
		this.inputJSON = inputJSON == null ? new JSONObject() : inputJSON;
		this.inputArray = inputArray;
		this.entityId = entityId;
		// The current id starts as the request's id until a bulk call moves it on.
		this.currentEntityID = entityId;
		// list_info is parsed only here, so later changes to the JSON's list_info don't reach
		// listInfoObj.
		if (this.inputJSON.has("list_info")) {
			this.listInfoObj = new ListInfo(this.inputJSON.getJSONObject("list_info"));
		}
	}

	public static InputData getInputDataForCustomOperation(JSONObject inputJSON, Entity entity, Long entityId) {
		return new InputData(inputJSON, null, entity, entityId);
	}

	public Entity getEntity() {
		return entity;
	}

	public JSONObject getInputJSON() {
		return inputJSON;
	}

	public JSONArray getInputArray() {
		return inputArray;
	}

	public ListInfo getListInfo() {
		return listInfoObj;
	}

	public Long getEntityId() {
		return entityId;
	}

	public Long[] getEntityIDs() {
		return entityIDs;
	}

	public void setEntityIDs(Long[] entityIDs) {
		this.entityIDs = entityIDs;
	}

	/** The record an operation works on now: the request's id, or the current one of a bulk call. */
	public Long getCurrentEntityID() {
		return currentEntityID;
	}

	public void setCurrentEntityID(Long currentEntityID) {
		this.currentEntityID = currentEntityID;
	}

	/** The record an add or edit works on now. */
	public EntityBeanObject getCurrentBeanObject() {
		return currentBeanObject;
	}

	public void setCurrentBeanObject(EntityBeanObject currentBeanObject) {
		this.currentBeanObject = currentBeanObject;
	}

	/** The records of a bulk input, or null when the input is one record. */
	public EntityBeanObject[] getBeanObjectArrayInInput() {
		if (inputArray == null) {
			return null;
		}
		EntityBeanObject[] beans = new EntityBeanObject[inputArray.length()];
		for (int i = 0; i < beans.length; i++) {
			// Each element must be a JSON object; otherwise getJSONObject throws a JSONException.
			beans[i] = EntityBeanObject.fromJSON(entity, inputArray.getJSONObject(i));
		}
		return beans;
	}

	/** The context the input names for its operation (its "context" value), or null. */
	public String getContextParam() {
		return inputJSON.optString("context", null);
	}

	/** The record in the input, under the entity's name or an ancestor's (else the input itself). */
	public EntityBeanObject getBeanObjectInInput() {
		JSONObject record = inputJSON.optJSONObject(entity.getName());
		// Climbs the parents until one of them has a record. Example: for entity A whose parent is
		// B, the input {"B": {...}} yields the record under B; with neither key present, the whole
		// input is read as the record.
		for (Entity ancestor = entity.getParentEntity(); record == null && ancestor != null; ancestor = ancestor.getParentEntity()) {
			record = inputJSON.optJSONObject(ancestor.getName());
		}
		return EntityBeanObject.fromJSON(entity, record == null ? inputJSON : record);
	}
}
