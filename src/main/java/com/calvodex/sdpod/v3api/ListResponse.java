/*
 * Holds one page of a list call's records as the response data under its name, with the list info,
 * row count and more-rows flag, and renders them with the response status as the JSON result.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;

import org.json.JSONArray;
import org.json.JSONObject;

/** The response of a list: the records under the response's name and the list_info. */
public class ListResponse extends EntityOrRelationshipResponse {

	private final ListInfo listInfo;
	private final int count;
	private final boolean hasMoreRows;

	public ListResponse(String name, JSONArray list, ListInfo listInfo, EntityMessages messages, int count, boolean hasMoreRows) {
		super(name);
		this.data = list;
		this.listInfo = listInfo;
		this.count = count;
		this.hasMoreRows = hasMoreRows;
		if (messages != null) {
			addMessages(messages);
		}
	}

	public void setTotalCount(long totalCount) {
		listInfo.setTotalCount((int) totalCount);
	}

	public JSONArray getList() {
		return (JSONArray) data;
	}

	@Override
	public JSONObject getResultJSON(EntityOperation operation) {
		JSONObject result = new JSONObject();
		result.put(name, data);
		JSONObject info = listInfo == null ? new JSONObject() : listInfo.toJSON();
		// row_count always comes from the constructor's count, replacing any value the list info
		// already had.
		info.put("row_count", count);
		// More rows are reported when either the constructor's flag or the list info itself
		// already says so.
		info.put("has_more_rows", hasMoreRows || info.optBoolean("has_more_rows"));
		result.put("list_info", info);
		result.put("response_status", getResponseStatus());
		return result;
	}
}
