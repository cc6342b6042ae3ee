/*
 * Gives the list view filters of a module without rules of its own their permissions, criteria and
 * placeholder values. isUserPermitted answers each FilterOperation from three things: the user's
 * role, the user's type, and the filter's created_by and is_public. getDynamicFilterCriteria turns
 * a filter's criteria array into query criteria through CustomFilterUtil, but only when an entity
 * is set. getDynamicValues lists a field's placeholders with their translated names. The scoping
 * hook and the list-finalising hook both return null.
 */
package com.calvodex.servicedesk.customfilter.module;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.customfilter.CustomFilterModuleInterface;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The filters of a module that has no implementation of its own. Technicians add filters;
 * administrators make them public and change or delete any; a user changes and deletes his own
 * and sees the public ones and his own. The entity is null for a module that is no entity here.
 */
public class DefaultFilterImpl implements CustomFilterModuleInterface {

	protected final Entity entity;

	public DefaultFilterImpl(Entity entity) {
		this.entity = entity;
	}

	@Override
	public boolean isUserPermitted(Long userId, FilterOperation operation, EntityBeanObject filter) {
		try {
			ServiceDeskUtil util = ServiceDeskUtil.getInstance();
			boolean isAdmin = util.isUserContainsRole(userId, "SDAdmin");
			// The Long userId is unboxed to compare with the long, so the ids compare by value.
			// optLong gives 0 when created_by is missing.
			boolean isOwn = filter != null && userId != null && userId == filter.optLong("created_by");
			switch (operation) {
				case ADD_FILTER:
					return "Technician".equals(util.getUserType(userId));
				case CREATE_PUBLIC_FILTER:
					return isAdmin;
				case VIEW_FILTER:
					// optBoolean gives false when is_public is missing, so such a filter is seen
					// only by administrators and its creator.
					return isAdmin || isOwn || filter.optBoolean("is_public");
				// UPDATE_FILTER and DELETE_FILTER land here.
				default:
					return isAdmin || isOwn;
			}
		} catch (DataAccessException e) {
			// The checked DataAccessException is rethrown unchecked, since the method declares
			// none.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Criteria getScopingCriteria(Long userId) {
		return null;
	}

	@Override
	public LinkedHashMap<String, String> finaliseFiltersListForUser(LinkedHashMap<String, String> filters, Long userId) {
		return null;
	}

	/** The criteria of the details' "criteria" array on the module's records; null for a module that is no entity. */
	@Override
	public Object getDynamicFilterCriteria(JSONObject filterDetails, Long userId) throws Exception {
		return entity == null ? null : CustomFilterUtil.getInstance().getFilterCriteria(entity.getName(), filterDetails.optJSONArray("criteria"), null);
	}

	/** The placeholders of the field (by the entity it refers to, else its name), each with its text. */
	@Override
	public JSONArray getDynamicValues(Field field) {
		List<String> placeholders = CustomFilterUtil.PLACEHOLDERS.get(field.getRefEntityName() != null ? field.getRefEntityName() : field.getName());
		// A field with no placeholder entry gives null, not an empty array.
		if (placeholders == null) {
			return null;
		}
		JSONArray values = new JSONArray();
		for (String placeholder : placeholders) {
			values.put(new JSONObject().put("id", placeholder).put("name", CustomFilterUtil.getInstance().getI18NValueForPlaceHolders(placeholder)));
		}
		return values;
	}
}
