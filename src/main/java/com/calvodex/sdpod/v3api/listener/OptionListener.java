package com.calvodex.sdpod.v3api.listener;

import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldAgent;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

public class OptionListener implements EntityListener {

	@EntityListener.ListenerEvents({ @EntityListener.ListenerEvent(eventType = EventType.ADD, policyType = EntityListener.PolicyType.ALL), @EntityListener.ListenerEvent(eventType = EventType.UPDATE,policyType = EntityListener.PolicyType.ALL), @EntityListener.ListenerEvent(eventType = EventType.DELETE, policyType = EntityListener.PolicyType.ALL) })
	public void bulkInitiationEvent(EntityEvent event) throws Exception {
        APIRequest apiRequest = event.request;
        Long fieldId = apiRequest.navigationInfo.getParentId();
        if(apiRequest.operation==EntityOperation.ADD){
            String identifierFieldTable = apiRequest.entity.getIdentifierField().getTableName();
            apiRequest.setTransientValue("option_index",AdditionalFieldUtil.getIndexForOption(identifierFieldTable,fieldId)-1);
        }
        AdditionalFieldUtil.getUdfFieldBean(apiRequest, fieldId);
	}

	public void afterDBEvent(EntityEvent event) throws Exception {
		APIRequest apiRequest = event.request;
		EntityBeanObject fieldObj = apiRequest.authInfo.parentInfo.getParentBean();
		CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldObj.getString("field_type"));
		if (fieldType.equals(CustomModuleConstants.CustomFieldType.PICK_LIST) || fieldType.equals(CustomModuleConstants.CustomFieldType.RADIO)) {
			EntityBeanObject bean = event.new_beanobj;
			if ((EventType.ADD == event.getType() || EventType.UPDATE == event.getType()) && !bean.isNull("default")) {
				if (bean.getBoolean("default")) {
					JSONObject inputData = new JSONObject();
					inputData.put("default_value", bean.getId());
					SDPAPIUtil.invokeUpdateAPI("udf_field", fieldObj.getId(), null, inputData, apiRequest.userId, true, true, false, false, null, false, false);
				} else if (!fieldObj.isNull("default_value")) {
					Long currentDefaultValue = fieldObj.get("default_value") instanceof JSONObject ? fieldObj.getEntityBeanObject("default_value").getId() : fieldObj.getLong("default_value");
					if (currentDefaultValue.equals(bean.getId())) {
						SDPAPIUtil.invokeUpdateAPI("udf_field", fieldObj.getId(), null, new JSONObject().put("default_value", JSONObject.NULL), apiRequest.userId, true, true, false, false, null, false, false);
					}
				}
			} else if (EventType.MARKED_AS_DELETED == event.getType() && !fieldObj.isNull("default_value")) {
				Long currentDefaultValue;
				if (fieldObj.get("default_value") instanceof JSONObject) {
					currentDefaultValue = fieldObj.getEntityBeanObject("default_value").getId();
				} else {
					currentDefaultValue = fieldObj.getLong("default_value");
				}
				if (currentDefaultValue.equals(bean.getId())) {
					SDPAPIUtil.invokeUpdateAPI("udf_field", fieldObj.getId(), null, new JSONObject().put("default_value", JSONObject.NULL), apiRequest.userId, true, true, false, false, null, false, false);
				}

			}

		}
		final String category = apiRequest.authInfo.parentInfo.getParentBean().getEntityBeanObject("category").getString("name");
		final AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(category);
		udfAgent.optionsPostDBOperations(event, false);
	}

	public void beforeDBEvent(EntityEvent event) throws Exception {

	}

    @Override
	@EntityListener.ListenerEvents({ @EntityListener.ListenerEvent(eventType = EventType.ADD, policyType = EntityListener.PolicyType.ALL), @EntityListener.ListenerEvent(eventType = EventType.DELETE, policyType = EntityListener.PolicyType.ALL) })
    public void bulkCompletionEvent(EntityEvent event) throws Exception {
        EntityListener.super.bulkCompletionEvent(event);
        APIRequest apiRequest = event.request;
        if(apiRequest.operation.equals(EntityOperation.DELETE) && SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
            String tableName = apiRequest.entity.getIdentifierField().getTableName();
            long fieldId = apiRequest.navigationInfo.getParentId();
            long count = AdditionalFieldUtil.getOptionsCountForAField(tableName,fieldId);
            if(count==0){
                AdditionalFieldUtil.updateFieldStatus(fieldId,true);
            }
        }
        String category = apiRequest.navigationInfo.getParentBean().getEntityBeanObject("category").getString("name");
        AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(category);
        udfAgent.optionsPostDBOperations(event,true);
    }
}
