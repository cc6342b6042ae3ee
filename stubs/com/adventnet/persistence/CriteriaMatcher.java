/*
 * Stand-in for the persistence framework (com.adventnet.persistence), which no registry serves:
 * a working replacement over an embedded H2 database through JDBC.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Evaluates a Criteria on a Row in memory, as the database would on the stored row. */
class CriteriaMatcher {

	private CriteriaMatcher() {
	}

	/**
	 * A condition on another table of the DataObject holds when it holds for a row of that table
	 * that is related to the row (by a foreign key either way).
	 */
	static boolean matches(Criteria criteria, Row row, WritableDataObject dataObject) {
		if (criteria == null) {
			return true;
		}
		if (criteria.isComposite()) {
			boolean left = matches(criteria.getLeftCriteria(), row, dataObject);
			return "AND".equals(criteria.getOperator()) ? left && matches(criteria.getRightCriteria(), row, dataObject)
					: left || matches(criteria.getRightCriteria(), row, dataObject);
		}
		String table = criteria.getColumn().getTableAlias();
		if (dataObject != null && table != null && !table.equalsIgnoreCase(row.getTableName())) {
			for (Row related : dataObject.getRelatedRows(table, row)) {
				if (matches(criteria, related, null)) {
					return true;
				}
			}
			return false;
		}
		String column = criteria.getColumn().getColumnName();
		if (row.getDefinition().getCanonicalName(column) == null) {
			return false;
		}
		Object actual = row.get(column);
		Object expected = criteria.getValue() == JSONObject.NULL ? null : criteria.getValue();
		boolean caseSensitive = criteria.isCaseSensitive();
		switch (criteria.getComparator()) {
			case QueryConstants.EQUAL:
			case QueryConstants.IN:
				return in(actual, expected, caseSensitive);
			case QueryConstants.NOT_EQUAL:
			case QueryConstants.NOT_IN:
				return !in(actual, expected, caseSensitive);
			case QueryConstants.LIKE:
				return like(actual, String.valueOf(expected).replace("*", "%"), caseSensitive);
			case QueryConstants.NOT_LIKE:
				return !like(actual, String.valueOf(expected).replace("*", "%"), caseSensitive);
			case QueryConstants.STARTS_WITH:
				return actual != null && fold(actual, caseSensitive).startsWith(fold(expected, caseSensitive));
			case QueryConstants.ENDS_WITH:
				return actual != null && fold(actual, caseSensitive).endsWith(fold(expected, caseSensitive));
			case QueryConstants.CONTAINS:
				return actual != null && fold(actual, caseSensitive).contains(fold(expected, caseSensitive));
			case QueryConstants.NOT_CONTAINS:
				return actual == null || !fold(actual, caseSensitive).contains(fold(expected, caseSensitive));
			case QueryConstants.GREATER_EQUAL:
				return actual != null && compare(actual, expected) >= 0;
			case QueryConstants.GREATER_THAN:
				return actual != null && compare(actual, expected) > 0;
			case QueryConstants.LESS_EQUAL:
				return actual != null && compare(actual, expected) <= 0;
			case QueryConstants.LESS_THAN:
				return actual != null && compare(actual, expected) < 0;
			default:
				throw new IllegalArgumentException("Unknown comparator " + criteria.getComparator());
		}
	}

	static boolean isMulti(Object value) {
		return value instanceof Object[] || value instanceof Collection;
	}

	static List<?> asList(Object value) {
		return value instanceof Object[] ? Arrays.asList((Object[]) value) : List.copyOf((Collection<?>) value);
	}

	private static boolean in(Object actual, Object expected, boolean caseSensitive) {
		if (!isMulti(expected)) {
			return equal(actual, expected, caseSensitive);
		}
		for (Object value : asList(expected)) {
			if (equal(actual, value, caseSensitive)) {
				return true;
			}
		}
		return false;
	}

	private static String fold(Object value, boolean caseSensitive) {
		String text = String.valueOf(value);
		return caseSensitive ? text : text.toLowerCase();
	}

	static boolean equal(Object actual, Object expected, boolean caseSensitive) {
		if (actual == null || expected == null) {
			return actual == null && expected == null;
		}
		if (actual instanceof Number || expected instanceof Number) {
			try {
				return compare(actual, expected) == 0;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		if (actual instanceof Boolean || expected instanceof Boolean) {
			return String.valueOf(actual).equalsIgnoreCase(String.valueOf(expected));
		}
		return caseSensitive ? actual.toString().equals(expected.toString()) : actual.toString().equalsIgnoreCase(expected.toString());
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static int compare(Object actual, Object expected) {
		if (actual instanceof Number || expected instanceof Number) {
			return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString()));
		}
		return ((Comparable) actual).compareTo(expected);
	}

	private static boolean like(Object actual, String pattern, boolean caseSensitive) {
		if (actual == null) {
			return false;
		}
		StringBuilder regex = new StringBuilder();
		for (char ch : pattern.toCharArray()) {
			regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
		}
		return Pattern.compile(regex.toString(), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(actual.toString()).matches();
	}
}
