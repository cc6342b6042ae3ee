package com.calvodex.servicedesk.additionalfields;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

/**
 * The rules of one category of additional fields; udf_config.json names the class ("agent") of
 * each category, which AdditionalFieldUtil.getCategoryInstance makes with the category's name.
 */
public interface AdditionalFieldAgent {

	/** Refuses (by throwing) a request on the category's fields that its own rules do not allow. */
	void fieldsAuthorization(AuthInfo authInfo, EntityBeanObject fieldBean, APIRequest apiRequest) throws Exception;

	/** Refuses (by throwing) a request on the options of the category's field (the parent of authInfo) that its rules do not allow. */
	void optionsAuthorization(AuthInfo authInfo, EntityBeanObject optionBean, APIRequest apiRequest) throws Exception;

	/** The category's own work after an option is written (bulk: after all of a bulk call's). */
	void optionsPostDBOperations(EntityEvent event, boolean isBulkCompletion) throws Exception;

	/** The most options a field of the type may have. */
	int getMaxOptionsAllowedLimit(String fieldType);

	/** The most options a user may select in a field of the type. */
	int getMaxOptionsAllowedToSelect(String fieldType);
}
