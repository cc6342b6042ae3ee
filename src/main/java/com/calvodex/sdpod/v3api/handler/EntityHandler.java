/*
 * Is the contract of an entity's handler: serve one API call held in an APIRequest, and list the
 * records of this entity that another entity's reference field may point to.
 * MtoNRelationshipHandler implements it.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONObject;

public interface EntityHandler extends APIHandler {

	/** Serves the request; the result is left in apiRequest.result and apiRequest.er. */
	void handleAPICall(APIRequest apiRequest) throws Exception;

	/** A page of this entity's records that the referring entity's field may point to. */
	AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Object currentValueInDB,
			ListInfo listInfo) throws SDPAPIException;
}
