/*
 * Conjunction of expressions built from criteria JSON. Nesting is flattened, with children
 * appended after their parent, and no logical operator in the JSON is read. Turning the rule into
 * query criteria is left to the handler's convertor.
 */
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Expressions that all must hold. */
public class Rule {

	private final List<Expression> expressions = new ArrayList<>();

	/** A rule of one criteria object (with its children) or an array of them. */
	public static Rule fromJSON(Object criteria) {
		Rule rule = new Rule();
		if (criteria instanceof JSONArray) {
			// Each array item must be a JSON object, or the cast throws ClassCastException.
			for (Object item : (JSONArray) criteria) {
				rule.expressions.add(Expression.fromJSON((JSONObject) item));
			}
		} else {
			rule.expressions.add(Expression.fromJSON((JSONObject) criteria));
			// Its "children" (each with "logical_operator": "AND") hold too.
			JSONArray children = ((JSONObject) criteria).optJSONArray("children");
			if (children != null) {
				// Recursing through the array branch flattens children of any depth into the one
				// list.
				rule.expressions.addAll(fromJSON(children).expressions);
			}
		}
		return rule;
	}

	public List<Expression> getExpressions() {
		return expressions;
	}

	/** The rule as query criteria of the convertor's entity. */
	public Criteria getAsCriteria(DefaultEntityHandler.EntityCriteriaRuleConvertor convertor) throws Exception {
		return convertor.getCriteria(this);
	}
}
