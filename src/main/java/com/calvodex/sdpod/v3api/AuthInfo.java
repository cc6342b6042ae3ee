/*
 * Bundles what an authorisation check needs. Only the entity and the operation are fixed at
 * construction. A caller fills the other fields where they apply, and any left unset stay null or
 * false.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * What an authorisation check is about: the entity and operation, a custom operation's name,
 * whether it is a list, the record as it was (for an edit or delete), the parent of a nested path
 * and the referring field of allowed values.
 */
public class AuthInfo {

	public final Entity entity;
	public final EntityOperation operation;
	public String convenienceOperationName;
	public boolean isGetList;
	public EntityBeanObject oldBean;
	public NavigationInfo parentInfo;
	public Field referringField;

	public AuthInfo(Entity entity, EntityOperation operation) {
		this.entity = entity;
		this.operation = operation;
	}
}
