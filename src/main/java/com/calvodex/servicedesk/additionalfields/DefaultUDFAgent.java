/*
 * Implements the agent contract for a category that adds nothing to the framework's checks: field
 * requests pass untouched, option requests are checked as requests on the parent field, and there
 * is no work after a write. The category name given at construction selects the config that the
 * limits are read from through AdditionalFieldUtil.getConfig, once the field type has been mapped
 * to a config key.
 */
package com.calvodex.servicedesk.additionalfields;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

import java.util.Map;

/** The agent of a category without rules of its own: the roles of its config decide, and its limits come from the config. */
public class DefaultUDFAgent implements AdditionalFieldAgent {

	/**
	 * Only these types have an options limit key; any other type gives getConfig a null key.
	 */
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

	/** A request on a field's options is one on the field: udf_field's checks, with the roles of the category's config. */
	public void optionsAuthorization(AuthInfo authInfo, EntityBeanObject optionBean, APIRequest apiRequest) throws Exception {
		Entity udfField = Entity.getByName("udf_field");
		// The check is rebuilt for udf_field with the same operation, and it runs on the parent
		// field's bean, not on the option.
		AuthInfo fieldInfo = new AuthInfo(udfField, authInfo.operation);
		fieldInfo.referringField = authInfo.parentInfo.getRefField();
		if (!((PreDefaultEntityHandler) udfField.getHandlerInstance()).isAuthorized(fieldInfo, null, authInfo.parentInfo.getParentBean(), apiRequest)) {
			throw new SDPAPIException(4002);
		}
	}

	public void optionsPostDBOperations(EntityEvent event, boolean isBulkCompletion) {
	}

	public int getMaxOptionsAllowedLimit(String fieldType) {
		// The config value is cast to Integer and unboxed, so it must be an Integer.
		return (Integer) AdditionalFieldUtil.getConfig(category, OPTIONS_LIMITS.get(fieldType));
	}

	public int getMaxOptionsAllowedToSelect(String fieldType) {
		return (Integer) AdditionalFieldUtil.getConfig(category, SELECTION_LIMITS.get(fieldType));
	}
}
