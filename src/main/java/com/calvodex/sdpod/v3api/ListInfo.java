/*
 * Parses a request's list_info once, at construction, into paging and sorting values that handlers
 * may then change. It keeps the raw JSON for the fields, search and total-count requests, which
 * are read on demand. toJSON puts out the current values for the response, together with
 * has_more_rows and any total count a handler has set. The nested classes carry the allowed-values
 * context and each search field.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.Rule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list_info of a request: start_index (1-based), row_count, sort_field, sort_order,
 * search_criteria, get_total_count and fields_required; and, for the response, has_more_rows and
 * total_count.
 */
public class ListInfo {

	/** The referring field whose allowed values a list holds. */
	public static class AllowedValuesInfo {
		private final Entity referringEntity;
		private final Field referringField;
		private final Long referringEntityId;
		/**
		 * The referring record's present value of the field.
		 */
		private final Object currentValueInDB;

		AllowedValuesInfo(Entity referringEntity, Field referringField, Long referringEntityId, Object currentValueInDB) {
			this.referringEntity = referringEntity;
			this.referringField = referringField;
			this.referringEntityId = referringEntityId;
			this.currentValueInDB = currentValueInDB;
		}

		public Entity getReferringEntity() {
			return referringEntity;
		}

		public Field getReferringField() {
			return referringField;
		}

		public Long getReferringEntityId() {
			return referringEntityId;
		}

		public Object getCurrentValueInDB() {
			return currentValueInDB;
		}
	}

	/** One entry of search_fields: {"<field>": a value, {<fields of the referred record>} or null}. */
	public static class SearchInput {
		private final String fieldName;
		private final Object value;

		SearchInput(String fieldName, Object value) {
			this.fieldName = fieldName;
			this.value = value;
		}

		public String getFieldName() {
			return fieldName;
		}

		/** The value searched for; null for a search of an empty field or of a referred record. */
		public String getFieldValue() {
			// JSON null and a nested object both give null; anything else gives its text, so 5
			// gives "5".
			return value == JSONObject.NULL || value instanceof JSONObject ? null : value.toString();
		}

		/** The fields of the referred record searched for, or null. */
		public JSONObject getRefEntitySearch() {
			return value instanceof JSONObject ? (JSONObject) value : null;
		}
	}

	private final JSONObject listInfo;
	private int startIndex;
	private int rowCount;
	private String sortField;
	/**
	 * Set only by setSortFields; neither the constructor nor toJSON uses it.
	 */
	private JSONArray sortFields;
	private boolean ascending;
	private boolean hasMoreRows;
	/**
	 * Null until setTotalCount is called, so toJSON leaves total_count out unless a handler has
	 * counted.
	 */
	private Integer totalCount;
	private AllowedValuesInfo allowedValuesInfo;

	public ListInfo() {
		this(new JSONObject());
	}

	public ListInfo(int startIndex, int rowCount) {
		this(new JSONObject().put("start_index", startIndex).put("row_count", rowCount));
	}

	public ListInfo(JSONObject listInfo) {
		this.listInfo = listInfo;
		// Values below 1 are raised to 1, so 0 or -5 gives 1; a missing value also gives 1.
		this.startIndex = Math.max(listInfo.optInt("start_index", 1), 1);
		// A missing value gives 100; any other value, zero and negatives included, is kept as
		// given.
		this.rowCount = listInfo.optInt("row_count", 100);
		this.sortField = listInfo.optString("sort_field", null);
		// Only desc, in any case, sorts descending; a missing or unknown order sorts ascending.
		this.ascending = !"desc".equalsIgnoreCase(listInfo.optString("sort_order", "asc"));
	}

	public JSONObject getListInfo() {
		return listInfo;
	}

	public List<String> getRequiredFields() {
		// Returns null when the key is absent, which is not the same as an empty list.
		if (!listInfo.has("fields_required")) {
			return null;
		}
		List<String> fields = new ArrayList<>();
		listInfo.getJSONArray("fields_required").forEach(field -> fields.add(field.toString()));
		return fields;
	}

	public void setFieldsRequired(List<String> fields) {
		// The list is stored as a JSON array in the raw list_info, so getRequiredFields reads it
		// back.
		listInfo.put("fields_required", fields);
	}

	/** The sort by several fields ([{"field", "order"}]) that replaces the sort field, or null. */
	public JSONArray getSortFields() {
		return sortFields;
	}

	public void setSortFields(JSONArray sortFields) {
		this.sortFields = sortFields;
	}

	/** The search_criteria as a rule, or null when there is none. */
	public Rule getSearchRule() {
		return listInfo.has("search_criteria") ? Rule.fromJSON(listInfo.get("search_criteria")) : null;
	}

	/** The search_fields, or null when there are none. */
	public List<SearchInput> getSearchInput() {
		JSONObject fields = listInfo.optJSONObject("search_fields");
		if (fields == null) {
			return null;
		}
		List<SearchInput> searchInputs = new ArrayList<>();
		for (String fieldName : fields.keySet()) {
			searchInputs.add(new SearchInput(fieldName, fields.get(fieldName)));
		}
		return searchInputs;
	}

	/** The requested sort, or null when the request names none. */
	public JSONObject getSortJSON() {
		// Takes the field from the request JSON rather than from setSortField, but takes the order
		// from the current ascending value.
		return listInfo.has("sort_field") ? new JSONObject().put("sort_field", listInfo.get("sort_field")).put("sort_order", ascending ? "asc" : "desc") : null;
	}

	public String getSortField() {
		return sortField;
	}

	public void setSortField(String sortField) {
		this.sortField = sortField;
	}

	public boolean isAscending() {
		return ascending;
	}

	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}

	public AllowedValuesInfo getAllowedValuesInfo() {
		return allowedValuesInfo;
	}

	public void setAllowedValuesInfo(Entity referringEntity, Field referringField, Long referringEntityId, Object currentValueInDB) {
		this.allowedValuesInfo = new AllowedValuesInfo(referringEntity, referringField, referringEntityId, currentValueInDB);
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	public void setHasMoreRows(boolean hasMoreRows) {
		this.hasMoreRows = hasMoreRows;
	}

	/** Whether the request asks for the total count. */
	public boolean getTotalCount() {
		// False when get_total_count is absent.
		return listInfo.optBoolean("get_total_count");
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		// Gives the current values, including any a handler has set, rather than the raw request.
		json.put("start_index", startIndex);
		json.put("row_count", rowCount);
		json.put("has_more_rows", hasMoreRows);
		if (sortField != null) {
			json.put("sort_field", sortField);
			json.put("sort_order", ascending ? "asc" : "desc");
		}
		if (totalCount != null) {
			json.put("total_count", totalCount);
		}
		// The search criteria are echoed back as given; search_fields and fields_required are not.
		if (listInfo.has("search_criteria")) {
			json.put("search_criteria", listInfo.get("search_criteria"));
		}
		return json;
	}
}
