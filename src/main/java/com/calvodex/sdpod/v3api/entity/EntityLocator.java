/*
 * Parses an API path into a URIParseResult, walking its segments left to right and switching to
 * the referred entity when a reference field follows a record id.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

/** Finds the entity, record, parent and operation of an API path. */
public class EntityLocator {

	private static final String PREFIX = "/api/v3";

	private EntityLocator() {
	}

	private static Entity getOptionEntity(Long fieldId) throws SDPAPIException {
		try {
			// Any failure from the lookup is rethrown as error 4004 carrying its message.
			return ApiInterfaceUtil.getApiInterfaceImpl().getOptionEntityByUDFFieldId(fieldId);
		} catch (Exception e) {
			throw new SDPAPIException(4004, e.getMessage());
		}
	}

	/**
	 * /<plural>[/<id>[/<field referring to another entity>[/<id>...]]][/<operation>[/<param>]];
	 * the path may start with /api/v3. An unknown entity fails with 4007.
	 */
	public static URIParseResult getURIParseResult(String path) throws SDPAPIException {
		if (path.startsWith(PREFIX)) {
			path = path.substring(PREFIX.length());
		}
		// Outer slashes are trimmed and runs of slashes collapse, so "/requests//12/" gives
		// ["requests", "12"].
		String[] tokens = path.replaceAll("^/+|/+$", "").split("/+");
		URIParseResult result = new URIParseResult();
		result.firstTokenInPath = tokens[0];
		result.entity = Entity.getByPluralName(tokens[0]);
		if (result.entity == null) {
			throw new SDPAPIException(4007, tokens[0]);
		}
		for (int i = 1; i < tokens.length; i++) {
			String token = tokens[i];
			// A digit token becomes the id only while no id is held and no operation has been
			// seen.
			if (result.entityId == null && result.convenienceOperationName == null && token.matches("\\d+")) {
				result.entityId = Long.valueOf(token);
				continue;
			}
			Field field = result.entity.getFieldByName(token);
			if (result.entityId != null && result.convenienceOperationName == null && field != null && field.getRefEntity() != null) {
				result.navigationInfo = new NavigationInfo(result.entity, result.entityId, field);
				result.entity = field.getRefEntity();
				if (result.entity == Entity.getByName("option")) {
					// The options of an additional field are those of its category's option entity.
					Entity optionEntity = getOptionEntity(result.entityId);
					result.entity = optionEntity == null ? result.entity : optionEntity;
				}
				// Clearing the id lets a later digit token name the related record, as in
				// /x/1/ref/2, where 2 becomes the id of a record of the referred entity.
				result.entityId = null;
			} else if (result.convenienceOperationName == null) {
				result.convenienceOperationName = token;
			} else {
				// Every token after the operation overwrites the param, so only the last one
				// stays.
				result.convenienceOperationParam = token;
			}
		}
		return result;
	}
}
