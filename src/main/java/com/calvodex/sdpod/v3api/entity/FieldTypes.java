/*
 * Converts input and search values into the Java type that a field's column stores, chosen by the
 * field's definition type. DefaultEntityHandler calls it for written values, for search values and
 * for identifiers, and turns a NumberFormatException into error 4001.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/** Turns a JSON value into the value the field's column holds. */
public class FieldTypes {

	private FieldTypes() {
	}

	public static Object valueOf(Field field, Object value) {
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		if ("json".equals(field.getType())) {
			return value.toString();
		}
		// A referred record given as an object is reduced to its id; an object without an id gives
		// null.
		if (value instanceof JSONObject) {
			value = ((JSONObject) value).opt("id");
			if (value == null) {
				return null;
			}
		}
		String type = field.getType();
		if (type == null) {
			return value;
		}
		String text = value.toString().trim();
		switch (type) {
			case "long":
				// A Number is narrowed, so 3.9 gives 3. Text is trimmed first, so " 42 " gives 42,
				// while "abc" throws NumberFormatException.
				return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
			case "int":
				return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
			case "boolean":
				return value instanceof Boolean ? value : Boolean.valueOf(text);
			default:
				return value.toString();
		}
	}
}
