/*
 * Stand-in for the persistence framework's query API (com.adventnet.ds.query), which no registry
 * serves. Queries built from these classes are turned into SQL by com.adventnet.persistence.SqlBuilder.
 */
package com.adventnet.ds.query;

import java.util.Arrays;

/**
 * Either one comparison (column, value, comparator) or two criteria joined by AND or OR. and() and
 * or() return a new Criteria and leave the receiver as it was.
 */
public class Criteria {

	private final Column column;
	private final Object value;
	private final int comparator;
	private final boolean caseSensitive;
	private final Criteria left;
	private final Criteria right;
	private final String operator;

	public Criteria(Column column, Object value, int comparator) {
		this(column, value, comparator, true);
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
		this.left = null;
		this.right = null;
		this.operator = null;
	}

	private Criteria(Criteria left, String operator, Criteria right) {
		this.column = null;
		this.value = null;
		this.comparator = -1;
		this.caseSensitive = true;
		this.left = left;
		this.right = right;
		this.operator = operator;
	}

	public Criteria and(Criteria criteria) {
		return criteria == null ? this : new Criteria(this, "AND", criteria);
	}

	public Criteria or(Criteria criteria) {
		return criteria == null ? this : new Criteria(this, "OR", criteria);
	}

	public Criteria and(Column column, Object value, int comparator) {
		return and(new Criteria(column, value, comparator));
	}

	public Criteria or(Column column, Object value, int comparator) {
		return or(new Criteria(column, value, comparator));
	}

	public boolean isComposite() {
		return operator != null;
	}

	public Column getColumn() {
		return column;
	}

	public Object getValue() {
		return value;
	}

	public int getComparator() {
		return comparator;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public Criteria getLeftCriteria() {
		return left;
	}

	public Criteria getRightCriteria() {
		return right;
	}

	public String getOperator() {
		return operator;
	}

	@Override
	public String toString() {
		if (isComposite()) {
			return "(" + left + " " + operator + " " + right + ")";
		}
		Object shown = value instanceof Object[] ? Arrays.toString((Object[]) value) : value;
		return "(" + column + " [" + comparator + "] " + shown + ")";
	}
}
