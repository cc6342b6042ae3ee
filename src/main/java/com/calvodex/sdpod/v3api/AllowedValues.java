/*
 * Collects the records that one field may refer to, together with the list_info of that page.
 * EntityOrRelationshipResponse.addAllowedValues turns each record into a JSON object.
 */
package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The values a reference field may take, as a page of partial records. */
public class AllowedValues {

	private final String fieldName;
	private final ListInfo listInfo;
	private final List<HashMap<String, Object>> values = new ArrayList<>();

	public AllowedValues(String fieldName, ListInfo listInfo) {
		this.fieldName = fieldName;
		this.listInfo = listInfo;
	}

	public void add(HashMap<String, Object> value) {
		values.add(value);
	}

	/**
	 * Returns the live list, not a copy, so changes to the result change these values.
	 */
	public List<HashMap<String, Object>> get() {
		return values;
	}

	public String getFieldName() {
		return fieldName;
	}

	public ListInfo getListInfo() {
		return listInfo;
	}
}
