/*
 * Checks only that each expression's field resolves to a criteria field of the entity; conditions
 * and values are not examined.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.Expression;

/** Checks the expressions of a rule on an entity's records: each names a field of the entity. */
public class EntityRuleValidator extends RuleValidator {

	public EntityRuleValidator(Entity entity, EntityBeanObject bean) {
		super(entity, bean);
	}

	/** 4001 with the criteria's field name when the entity has no such field. */
	public void validate(Expression expression) throws Exception {
		Field field = EntityFields.getCriteriaField(entity, expression.getFieldName());
		// The error carries 4001 with the unresolved name, e.g. a filter on "foo" fails with 4001
		// and "foo".
		if (field == null) {
			throw new SDPAPIException(4001, expression.getFieldName());
		}
	}
}
