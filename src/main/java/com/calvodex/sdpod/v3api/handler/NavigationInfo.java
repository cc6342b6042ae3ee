package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/** The parent record of a nested path, e.g. the udf_field 12 of /udf_fields/12/options. */
public class NavigationInfo {

	private final Entity parentEntity;
	private final Long parentId;
	private final Field refField;

	public NavigationInfo(Entity parentEntity, Long parentId, Field refField) {
		this.parentEntity = parentEntity;
		this.parentId = parentId;
		this.refField = refField;
	}

	public Entity getParentEntity() {
		return parentEntity;
	}

	public Long getParentId() {
		return parentId;
	}

	/** The parent's field that leads to the records of the path. */
	public Field getRefField() {
		return refField;
	}
}
