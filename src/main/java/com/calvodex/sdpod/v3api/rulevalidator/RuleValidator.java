/*
 * Base for rule validators, holding the entity the rules concern and the record they belong to,
 * both fixed at construction for subclasses to read.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/** The validator of the rules (criteria) of a record, by the fields of the entity they are about. */
public class RuleValidator {

	protected final Entity entity;
	protected final EntityBeanObject bean;

	public RuleValidator(Entity entity, EntityBeanObject bean) {
		this.entity = entity;
		this.bean = bean;
	}
}
