/*
 * Singleton adapter that supplies lookups the framework needs from the program. These are
 * localized error text by status code, the option entity of an additional field resolved through
 * its category, and the security filter properties instance. Callers reach it only through the
 * static accessor, and it keeps no state of its own.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.adventnet.iam.security.SecurityFilterProperties;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;

import org.json.JSONObject;

/**
 * What the V3 framework asks of the program: error texts, the option entity of an additional
 * field and the security filter's context to validate files with.
 */
public class ApiInterfaceUtil {

	private static final ApiInterfaceUtil INSTANCE = new ApiInterfaceUtil();

	private ApiInterfaceUtil() {
	}

	public static ApiInterfaceUtil getApiInterfaceImpl() {
		return INSTANCE;
	}

	/** The text of the status code (i18n key api.error.<code>). */
	public String getMessageForErrorCode(int code) {
		// Example: code 4001 reads the bundle key api.error.4001.
		return SDResourceBundle.getI18nMsg("api.error." + code);
	}

	/** The entity of the options of the additional field: that of its category; null for no field. */
	public Entity getOptionEntityByUDFFieldId(Long fieldId) throws Exception {
		String category = AdditionalFieldUtil.getCategoryName(fieldId);
		// The category lookup takes a JSON description, so only a "name" key is passed; an unknown
		// field id short-circuits to null.
		return category == null ? null : AdditionalFieldUtil.getOptionEntityByCategory(new JSONObject().put("name", category));
	}

	/** The configuration the security filter loaded, against which files read through the API are validated. */
	public SecurityFilterProperties getSecurityFilterContext() {
		return SecurityFilterProperties.getInstance();
	}
}
