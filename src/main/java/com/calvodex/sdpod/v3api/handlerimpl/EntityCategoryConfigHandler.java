/*
 * Looks up the configuration record of one category by searching on its category field with the
 * admin handler's search-and-fetch.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Rule;

import org.json.JSONObject;

/** The handler of entity_category_config: how many additional fields each category may have and has. */
public class EntityCategoryConfigHandler extends AdminEntityHandler {

	public EntityCategoryConfigHandler(Entity entity) {
		super(entity);
	}

	/** The configuration of the category, or null. */
	public EntityBeanObject getEntityCategoryConfigBean(long categoryId) throws Exception {
		// A single rule matching the field category to the given id is built from JSON, and
		// searchAndGet runs it to return the matching bean.
		return searchAndGet(Rule.fromJSON(new JSONObject().put("field", "category").put("value", categoryId)));
	}
}
