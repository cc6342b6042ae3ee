package com.calvodex.servicedesk.additionalfields;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.Map;

/** The agent of a category without rules of its own: the roles of its config decide, and its limits come from the config. */
public class DefaultUDFAgent implements AdditionalFieldAgent {

	private static final Map<String, String> OPTIONS_LIMITS = Map.of("Pick List", "picklist_options_limit", "Radio", "radio_options_limit",
			"CheckBox", "checkbox_options_limit", "MultiSelect", "multi_select_options_limit");
	private static final Map<String, String> SELECTION_LIMITS = Map.of("CheckBox", "max_checkbox_options_allowed_to_select",
			"MultiSelect", "max_multi_select_options_allowed_to_select");

	private final String category;

	public DefaultUDFAgent(String category) {
		this.category = category;
	}

	public void fieldsAuthorization(AuthInfo authInfo, EntityBeanObject fieldBean, APIRequest apiRequest) {
	}

	public int getMaxOptionsAllowedLimit(String fieldType) {
		return (Integer) AdditionalFieldUtil.getConfig(category, OPTIONS_LIMITS.get(fieldType));
	}

	public int getMaxOptionsAllowedToSelect(String fieldType) {
		return (Integer) AdditionalFieldUtil.getConfig(category, SELECTION_LIMITS.get(fieldType));
	}
}
