package com.calvodex.servicedesk.customfilter;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What a module decides about its list view filters (one implementation a module, named in
 * conf/CustomFilterSDPModuleMapper.properties, with a public constructor that takes the module's
 * entity): who may do what with them, which filters a user sees and the values the criteria
 * editor offers.
 */
public interface CustomFilterModuleInterface {

	/** Whether the user may perform the operation, on the filter (list_view_filter record) when one is given. */
	boolean isUserPermitted(Long userId, FilterOperation operation, EntityBeanObject filter);

	/** Criteria on CustomFilterDetails that further limit the filters the user sees; null for none. */
	Criteria getScopingCriteria(Long userId) throws Exception;

	/** The user's filters (id → name) as the module shows them; null keeps them as they are. */
	LinkedHashMap<String, String> finaliseFiltersListForUser(LinkedHashMap<String, String> filters, Long userId) throws Exception;

	/** The query criteria of a filter given by its details (its "criteria") rather than saved. */
	Object getDynamicFilterCriteria(JSONObject filterDetails, Long userId) throws Exception;

	/** Values the criteria editor offers for the field besides its allowed values, e.g. placeholders; null for none. */
	JSONArray getDynamicValues(Field field);
}
