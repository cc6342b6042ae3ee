/*
 * Immutable field, condition and value triple parsed from criteria JSON. The parser prefers
 * "values" over "value", turns a JSON array into a plain Object array and defaults the condition
 * to "is". It maps JSON null or a missing value to Java null.
 */
package com.calvodex.sdpod.v3api.rule;

import org.json.JSONArray;
import org.json.JSONObject;

/** One condition of a rule: a field, a condition (is, is not, like, contains, in, ...) and a value or values. */
public class Expression {

	private final String fieldName;
	private final String condition;
	private final Object value;

	public Expression(String fieldName, String condition, Object value) {
		this.fieldName = fieldName;
		this.condition = condition;
		this.value = value;
	}

	/** An expression of search_criteria or a write-protect rule: {field, condition, value | values}. */
	public static Expression fromJSON(JSONObject json) {
		Object value = json.has("values") ? json.get("values") : json.opt("value");
		if (value instanceof JSONArray) {
			// Example: {"field":"status","values":["Open","Closed"]} yields an Object array of the
			// two strings.
			value = ((JSONArray) value).toList().toArray();
		}
		return new Expression(json.getString("field"), json.optString("condition", "is"), value == JSONObject.NULL ? null : value);
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getCondition() {
		return condition;
	}

	public Object getValue() {
		return value;
	}
}
