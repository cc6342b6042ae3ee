/*
 * Works out a hex SHA-256 tag from a response's entity, record, operation and data on each call,
 * and keeps no state, so the same arguments always give the same tag.
 */
package com.calvodex.sdpod.v3api.etag;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONObject;

/** The entity tag of a response's data, which a client compares to learn whether the data changed. */
public class ETagStore {

	private ETagStore() {
	}

	/**
	 * A digest of the entity, record, operation and the data read from the tables; it is worked
	 * out afresh from the data, so it changes whenever a write to those tables changes the data.
	 */
	public static String getETag(JSONObject data, String entityName, Long entityId, String operationName, List<String> tables) throws NoSuchAlgorithmException {
		// E.g. entity request, id 5 and operation get give "request/5/get/" followed by the data's
		// JSON text; a null id prints as "null".
		String text = entityName + "/" + entityId + "/" + operationName + "/" + data;
		// SHA-256 gives 32 bytes, so the tag is 64 lowercase hex characters.
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
	}
}
