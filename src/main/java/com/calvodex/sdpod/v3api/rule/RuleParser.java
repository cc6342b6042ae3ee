/*
 * Turns a criteria array into a rule and then runs the validator over each flattened expression.
 * The first invalid field aborts with the validator's exception before any rule is returned.
 */
package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;

import org.json.JSONArray;

/** Reads the criteria JSON of a record (e.g. a saved list view filter) into a rule. */
public class RuleParser {

	private RuleParser() {
	}

	/** The rule of the criteria array, each expression checked by the validator. */
	public static Rule getRule(JSONArray criteria, EntityRuleValidator validator) throws Exception {
		Rule rule = Rule.fromJSON(criteria);
		for (Expression expression : rule.getExpressions()) {
			validator.validate(expression);
		}
		return rule;
	}
}
