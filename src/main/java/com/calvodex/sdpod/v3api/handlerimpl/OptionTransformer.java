/*
 * Copies an option record's additional attributes from the option's cached data onto the outgoing
 * bean while the response is being transformed. The cache is looked up by the bean's entity and
 * id. Nothing is added when the cache has no entry or the entry lacks that key.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;

/**
 * The transformer of the option entities: a record holds "additional_attributes", a value for
 * each key of its field's options_additional_attribute_config, read from the column that the
 * config names, as the option's cached data (AdditionalFieldUtil.getOptionsData) holds them.
 */
public class OptionTransformer extends EntityTransformer {

	@Override
	public void transformEntityJSON(EntityBeanObject bean, ListInfo listInfo, Object context, NavigationInfo navigationInfo) throws Exception {
		EntityBeanObject option = AdditionalFieldUtil.getOptionsData(bean.getEntity(), bean.getId());
		if (option != null && option.has("additional_attributes")) {
			bean.put("additional_attributes", option.get("additional_attributes"));
		}
	}
}
