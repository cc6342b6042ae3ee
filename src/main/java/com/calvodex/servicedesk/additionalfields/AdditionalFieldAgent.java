package com.calvodex.servicedesk.additionalfields;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * The rules of one category of additional fields; udf_config.json names the class ("agent") of
 * each category, which AdditionalFieldUtil.getCategoryInstance makes with the category's name.
 */
public interface AdditionalFieldAgent {

	/** Refuses (by throwing) a request on the category's fields that its own rules do not allow. */
	void fieldsAuthorization(AuthInfo authInfo, EntityBeanObject fieldBean, APIRequest apiRequest) throws Exception;

	/** The most options a field of the type may have. */
	int getMaxOptionsAllowedLimit(String fieldType);

	/** The most options a user may select in a field of the type. */
	int getMaxOptionsAllowedToSelect(String fieldType);
}
