/*
 * Stand-in for the persistence framework (com.adventnet.persistence), which no registry serves:
 * a working replacement over an embedded H2 database through JDBC.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Turns a query of com.adventnet.ds.query into one parameterised SQL statement. */
public class SqlBuilder {

	/** SQL text, its parameters in order and, for a select, the columns it returns. */
	public static final class Statement {
		public final String sql;
		public final List<Object> params;
		public final List<Column> columns;

		Statement(String sql, List<Object> params, List<Column> columns) {
			this.sql = sql;
			this.params = params;
			this.columns = columns;
		}
	}

	private SqlBuilder() {
	}

	static String quote(String identifier) {
		return "\"" + identifier.toUpperCase().replace("\"", "") + "\"";
	}

	static TableDefinition definition(String tableName) {
		TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName);
		if (definition == null) {
			throw new IllegalArgumentException("No such table: " + tableName);
		}
		return definition;
	}

	public static Statement select(SelectQuery query) {
		List<Object> params = new ArrayList<>();
		List<Column> columns = new ArrayList<>();
		List<Column> requested = query.getSelectColumns();
		if (requested.isEmpty()) {
			for (Table table : query.getTableList()) {
				requested.add(Column.getColumn(table.getTableAlias(), "*"));
			}
		}
		for (Column column : requested) {
			if ("*".equals(column.getColumnName())) {
				for (String name : definition(tableOf(query, column.getTableAlias())).getColumnNames()) {
					columns.add(Column.getColumn(column.getTableAlias(), name));
				}
			} else {
				columns.add(column);
			}
		}
		StringBuilder sql = new StringBuilder("SELECT ");
		for (int i = 0; i < columns.size(); i++) {
			sql.append(i > 0 ? ", " : "").append(column(columns.get(i), params));
		}
		Table base = query.getTableList().get(0);
		sql.append(" FROM ").append(quote(base.getTableName())).append(' ').append(quote(base.getTableAlias()));
		for (Join join : query.getJoins()) {
			sql.append(join.getJoinType() == Join.INNER_JOIN ? " INNER JOIN " : " LEFT JOIN ")
					.append(quote(join.getReferencedTableName())).append(' ').append(quote(join.getReferencedTableAlias())).append(" ON ");
			for (int i = 0; i < join.getBaseTableColumns().length; i++) {
				sql.append(i > 0 ? " AND " : "").append(quote(join.getBaseTableAlias())).append('.').append(quote(join.getBaseTableColumns()[i]))
						.append(" = ").append(quote(join.getReferencedTableAlias())).append('.').append(quote(join.getReferencedTableColumns()[i]));
			}
		}
		if (query.getCriteria() != null) {
			sql.append(" WHERE ");
			criteria(query.getCriteria(), sql, params);
		}
		if (query.getGroupByClause() != null) {
			sql.append(" GROUP BY ");
			List<GroupByColumn> groupBy = query.getGroupByClause().getGroupByColumns();
			for (int i = 0; i < groupBy.size(); i++) {
				sql.append(i > 0 ? ", " : "").append(column(groupBy.get(i).getColumn(), params));
			}
		}
		List<SortColumn> sortColumns = query.getSortColumns();
		for (int i = 0; i < sortColumns.size(); i++) {
			sql.append(i > 0 ? ", " : " ORDER BY ").append(column(sortColumns.get(i).getColumn(), params))
					.append(sortColumns.get(i).isAscending() ? " ASC" : " DESC");
		}
		Range range = query.getRange();
		if (range != null) {
			sql.append(" LIMIT ? OFFSET ?");
			params.add(range.getNumberOfObjects());
			params.add(Math.max(range.getStartIndex(), 1) - 1);
		}
		return new Statement(sql.toString(), params, columns);
	}

	/** The table that the alias stands for in the query. */
	static String tableOf(SelectQuery query, String alias) {
		for (Table table : query.getTableList()) {
			if (table.getTableAlias().equalsIgnoreCase(alias)) {
				return table.getTableName();
			}
		}
		return alias;
	}

	private static String column(Column column, List<Object> params) {
		String name = (column.getTableAlias() == null ? "" : quote(column.getTableAlias()) + ".") + quote(column.getColumnName());
		if (column.getOperation() != null) {
			params.add(column.getOperand());
			name = "(" + name + " " + column.getOperation().symbol + " ?)";
		}
		if ("DISTINCT".equals(column.getFunction())) {
			return "DISTINCT " + name;
		}
		// A count reads as an Integer, as the framework gives it.
		if ("COUNT".equals(column.getFunction())) {
			return "CAST(COUNT(" + name + ") AS INT)";
		}
		return column.getFunction() == null ? name : column.getFunction() + "(" + name + ")";
	}

	static void criteria(Criteria criteria, StringBuilder sql, List<Object> params) {
		if (criteria.isComposite()) {
			sql.append('(');
			criteria(criteria.getLeftCriteria(), sql, params);
			sql.append(' ').append(criteria.getOperator()).append(' ');
			criteria(criteria.getRightCriteria(), sql, params);
			sql.append(')');
			return;
		}
		Object value = criteria.getValue() == JSONObject.NULL ? null : criteria.getValue();
		boolean fold = !criteria.isCaseSensitive() && (value instanceof String || isStrings(value));
		String column = column(criteria.getColumn(), params);
		column = fold ? "LOWER(" + column + ")" : column;
		int comparator = criteria.getComparator();
		if (CriteriaMatcher.isMulti(value) && (comparator == QueryConstants.EQUAL || comparator == QueryConstants.NOT_EQUAL)) {
			comparator = comparator == QueryConstants.EQUAL ? QueryConstants.IN : QueryConstants.NOT_IN;
		}
		switch (comparator) {
			case QueryConstants.EQUAL:
			case QueryConstants.NOT_EQUAL:
				boolean equal = comparator == QueryConstants.EQUAL;
				if (value == null) {
					sql.append(column).append(equal ? " IS NULL" : " IS NOT NULL");
				} else {
					sql.append(column).append(equal ? " = " : " <> ");
					value(value, fold, sql, params);
				}
				return;
			case QueryConstants.IN:
			case QueryConstants.NOT_IN:
				boolean in = comparator == QueryConstants.IN;
				if (value instanceof DerivedColumn) {
					Statement sub = select(((DerivedColumn) value).getSubQuery());
					sql.append(column).append(in ? " IN (" : " NOT IN (").append(sub.sql).append(')');
					params.addAll(sub.params);
					return;
				}
				List<?> values = CriteriaMatcher.isMulti(value) ? CriteriaMatcher.asList(value) : java.util.Collections.singletonList(value);
				if (values.isEmpty()) {
					sql.append(in ? "1 = 0" : "1 = 1");
					return;
				}
				sql.append(column).append(in ? " IN (" : " NOT IN (");
				for (int i = 0; i < values.size(); i++) {
					sql.append(i > 0 ? ", " : "");
					value(values.get(i), fold, sql, params);
				}
				sql.append(')');
				return;
			case QueryConstants.LIKE:
			case QueryConstants.NOT_LIKE:
				sql.append(column).append(comparator == QueryConstants.LIKE ? " LIKE " : " NOT LIKE ");
				value(String.valueOf(value).replace('*', '%'), fold, sql, params);
				return;
			case QueryConstants.STARTS_WITH:
			case QueryConstants.ENDS_WITH:
			case QueryConstants.CONTAINS:
			case QueryConstants.NOT_CONTAINS:
				String escaped = String.valueOf(value).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
				String pattern = (comparator == QueryConstants.STARTS_WITH ? "" : "%") + escaped + (comparator == QueryConstants.ENDS_WITH ? "" : "%");
				sql.append(column).append(comparator == QueryConstants.NOT_CONTAINS ? " NOT LIKE " : " LIKE ");
				value(pattern, fold, sql, params);
				sql.append(" ESCAPE '\\'");
				return;
			default:
				String[] operators = {">=", ">", "<=", "<"};
				int index = comparator - QueryConstants.GREATER_EQUAL;
				if (index < 0 || index >= operators.length) {
					throw new IllegalArgumentException("Unknown comparator " + comparator);
				}
				sql.append(column).append(' ').append(operators[index]).append(' ');
				value(value, fold, sql, params);
		}
	}

	private static boolean isStrings(Object value) {
		return CriteriaMatcher.isMulti(value) && CriteriaMatcher.asList(value).stream().allMatch(v -> v instanceof String);
	}

	private static void value(Object value, boolean fold, StringBuilder sql, List<Object> params) {
		if (value instanceof Column && !(value instanceof DerivedColumn)) {
			sql.append(column((Column) value, params));
			return;
		}
		sql.append(fold ? "LOWER(?)" : "?");
		params.add(value);
	}

	public static Statement update(UpdateQuery query) {
		List<Object> params = new ArrayList<>();
		StringBuilder sql = new StringBuilder("UPDATE ").append(quote(query.getTableName())).append(' ').append(quote(query.getTableName())).append(" SET ");
		int i = 0;
		for (Map.Entry<String, Object> entry : query.getUpdateColumns().entrySet()) {
			sql.append(i++ > 0 ? ", " : "").append(quote(entry.getKey())).append(" = ");
			value(entry.getValue(), false, sql, params);
		}
		if (query.getCriteria() != null) {
			sql.append(" WHERE ");
			criteria(query.getCriteria(), sql, params);
		}
		return new Statement(sql.toString(), params, null);
	}

	public static Statement delete(Criteria criteria) {
		List<Object> params = new ArrayList<>();
		String table = firstColumn(criteria).getTableAlias();
		StringBuilder sql = new StringBuilder("DELETE FROM ").append(quote(table)).append(' ').append(quote(table)).append(" WHERE ");
		criteria(criteria, sql, params);
		return new Statement(sql.toString(), params, null);
	}

	static Column firstColumn(Criteria criteria) {
		return criteria.isComposite() ? firstColumn(criteria.getLeftCriteria()) : criteria.getColumn();
	}
}
