/*
 * Carries a nested path's parent record from the dispatcher into DefaultEntityHandler: the
 * parent's entity, its id and the parent's field that leads to the child records.
 * DefaultEntityHandler uses it to check that a record belongs to the parent, to limit a list to
 * the parent's records, and to fill the parent reference of an added record.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/** The parent record of a nested path, e.g. the udf_field 12 of /udf_fields/12/options. */
public class NavigationInfo {

	private final Entity parentEntity;
	private final Long parentId;
	private final Field refField;
	/**
	 * The only mutable member; the three-argument constructor leaves it null until setParentBean
	 * is called.
	 */
	private EntityBeanObject parentBean;

	public NavigationInfo(Entity parentEntity, Long parentId, Field refField) {
		this(parentEntity, parentId, refField, null);
	}

	public NavigationInfo(Entity parentEntity, Long parentId, Field refField, EntityBeanObject parentBean) {
		this.parentEntity = parentEntity;
		this.parentId = parentId;
		this.refField = refField;
		this.parentBean = parentBean;
	}

	/** The parent record, where one was read. */
	public EntityBeanObject getParentBean() {
		return parentBean;
	}

	public void setParentBean(EntityBeanObject parentBean) {
		this.parentBean = parentBean;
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
