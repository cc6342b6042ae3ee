package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

public class EntityBeanUtil {

	private EntityBeanUtil() {
	}

	/** A bean that holds only the record's id. */
	public static EntityBeanObject getTempObject(Entity entity, Long id) {
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
		bean.put(entity.getIdentifierField().getName(), id);
		return bean;
	}
}
