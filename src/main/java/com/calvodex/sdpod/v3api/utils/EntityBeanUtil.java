package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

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
			Object previous = oldBean == null ? null : oldBean.opt(field.getName());
			Object current = currentBean.opt(field.getName());
			if (currentBean.has(field.getName()) && !String.valueOf(previous).equals(String.valueOf(current))) {
				diffs.put(field.getName(), new FieldDiff(field, previous == null ? JSONObject.NULL : previous, current));
			}
		}
		return diffs;
	}

	/** A bean that holds only the record's id. */
	public static EntityBeanObject getTempObject(Entity entity, Long id) {
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
		bean.put(entity.getIdentifierField().getName(), id);
		return bean;
	}
}
