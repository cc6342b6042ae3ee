/*
 * Wraps the response of a call, or a file in the case of an export, and turns it into the response
 * JSON. Before the result goes to a client, removeInternalFields strips the entity's internal
 * fields from each record of the data.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONArray;
import org.json.JSONObject;

/** The result of an API call. */
public class APIResult {

	public EntityOrRelationshipResponse er;
	/** The file the call answers with instead of JSON (an export), and its name; else null. */
	public String fileName;
	public byte[] fileContent;

	public APIResult(EntityOrRelationshipResponse er) {
		this.er = er;
	}

	/**
	 * A list response is kept in the same er field, so getResultJSON and removeInternalFields
	 * treat it the same way.
	 */
	public APIResult(ListResponse listResponse) {
		this.er = listResponse;
	}

	public JSONObject getResultJSON(EntityOperation operation) {
		return er.getResultJSON(operation);
	}

	/** Drops the entity's internal fields from the records of the result, for a client. */
	public void removeInternalFields(Entity entity) {
		Object data = er.getData();
		if (data instanceof JSONArray) {
			for (Object record : (JSONArray) data) {
				removeInternalFields(entity, record);
			}
		} else {
			removeInternalFields(entity, data);
		}
	}

	private static void removeInternalFields(Entity entity, Object record) {
		// Entries that aren't JSON objects, and null data, are left as they are.
		if (record instanceof JSONObject) {
			for (Field field : entity.getFields()) {
				if (field.isInternal()) {
					((JSONObject) record).remove(field.getName());
				}
			}
		}
	}
}
