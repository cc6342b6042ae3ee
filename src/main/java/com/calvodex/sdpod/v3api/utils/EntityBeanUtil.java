/*
 * Compares two records field by field, and reads one record through its entity's handler. getDiff
 * walks the fields that the current record's entity defines, in that order, and keeps a
 * LinkedHashMap so the diffs come out in field order. The getTempObject overloads resolve an
 * entity by name, then ask its handler for the id.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class EntityBeanUtil {

	private EntityBeanUtil() {
	}

	/** The fields whose values differ between the two records, by field name. */
	public static Map<String, FieldDiff> getDiff(EntityBeanObject oldBean, EntityBeanObject currentBean) {
		Map<String, FieldDiff> diffs = new LinkedHashMap<>();
		for (Field field : currentBean.getEntity().getFields()) {
			// With no old record, each field is compared against null.
			Object previous = oldBean == null ? null : oldBean.opt(field.getName());
			Object current = currentBean.opt(field.getName());
			// Only fields the current record holds are compared, so a field absent from it is
			// never reported, whatever its old value.
			if (currentBean.has(field.getName()) && APIFrameworkUtil.valueDiffers(previous, current, null)) {
				// A missing old value is stored as JSONObject.NULL rather than null.
				diffs.put(field.getName(), new FieldDiff(field, previous == null ? JSONObject.NULL : previous, current));
			}
		}
		return diffs;
	}

	/** The record of that id, read by the entity's handler; 4007 when there is none. */
	public static EntityBeanObject getTempObject(Entity entity, Long id) throws Exception {
		// The entity's handler must be a PreDefaultEntityHandler, or the cast throws
		// ClassCastException.
		return ((PreDefaultEntityHandler) entity.getHandlerInstance()).get(id);
	}

	/** The record of that id of the entity of that name. */
	public static EntityBeanObject getTempObject(String entityName, Long id) throws Exception {
		return getTempObject(Entity.getByName(entityName), id);
	}
}
