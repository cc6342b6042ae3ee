/*
 * Stand-in for the persistence framework (com.adventnet.persistence), which no registry serves:
 * a working replacement over an embedded H2 database through JDBC.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;

import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

/** One row of one table. Column names are matched without regard to case. */
public class Row implements Cloneable {

	private final String tableName;
	private final TableDefinition definition;
	private TreeMap<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private TreeMap<String, Object> originalValues = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private Set<String> changedColumns = new LinkedHashSet<>();
	private boolean immutable;

	/** A new row; each generated column holds a placeholder until the row is added. */
	public Row(String tableName) {
		this(tableName, true);
	}

	Row(String tableName, boolean isNew) {
		this.tableName = tableName;
		this.definition = SqlBuilder.definition(tableName);
		if (isNew) {
			for (String column : definition.getColumnNames()) {
				if (definition.isGenerated(column)) {
					set(column, new UniqueValueHolder(tableName, column));
				}
			}
		}
	}

	public String getTableName() {
		return tableName;
	}

	TableDefinition getDefinition() {
		return definition;
	}

	public List<String> getColumns() {
		return definition.getColumnNames();
	}

	private String checkColumn(String columnName) {
		String name = definition.getCanonicalName(columnName);
		if (name == null) {
			throw new IllegalArgumentException("No column " + columnName + " in table " + tableName);
		}
		return name;
	}

	public Object get(String columnName) {
		Object value = values.get(checkColumn(columnName));
		if (value instanceof UniqueValueHolder && ((UniqueValueHolder) value).getValue() != null) {
			return ((UniqueValueHolder) value).getValue();
		}
		return value;
	}

	/** The value of the column at the 1-based position. */
	public Object get(int columnIndex) {
		return get(definition.getColumnNames().get(columnIndex - 1));
	}

	public String getString(String columnName) {
		Object value = get(columnName);
		return value == null ? null : value.toString();
	}

	public Long getLong(String columnName) {
		Object value = get(columnName);
		return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
	}

	public Integer getInt(String columnName) {
		Object value = get(columnName);
		return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
	}

	public Boolean getBoolean(String columnName) {
		Object value = get(columnName);
		return value == null ? null : value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString());
	}

	/** The value as it was read from the database, before any set. */
	public Object getOriginalValue(String columnName) {
		return originalValues.get(checkColumn(columnName));
	}

	public void set(String columnName, Object value) {
		if (immutable) {
			throw new UnsupportedOperationException("The row of " + tableName + " is read-only");
		}
		String name = checkColumn(columnName);
		values.put(name, coerce(definition.getColumnType(name), value));
		changedColumns.add(name);
	}

	public void set(int columnIndex, Object value) {
		set(definition.getColumnNames().get(columnIndex - 1), value);
	}

	private static Object coerce(int sqlType, Object value) {
		if (value == null || value instanceof UniqueValueHolder || value == JSONObject.NULL) {
			return value == JSONObject.NULL ? null : value;
		}
		switch (sqlType) {
			case Types.BIGINT:
				return value instanceof Number ? (Object) ((Number) value).longValue() : Long.valueOf(value.toString().trim());
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
				return value instanceof Number ? (Object) ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
			case Types.BOOLEAN:
			case Types.BIT:
				return value instanceof Boolean ? value : Boolean.valueOf(value.toString().trim());
			case Types.VARCHAR:
			case Types.CHAR:
			case Types.CLOB:
			case Types.LONGVARCHAR:
				return value.toString();
			default:
				return value;
		}
	}

	/** Values as loaded from the database; the row then counts as unchanged. */
	void load(String columnName, Object value) {
		String name = checkColumn(columnName);
		values.put(name, value);
		originalValues.put(name, value);
	}

	Set<String> getChangedColumns() {
		return changedColumns;
	}

	/** Values the row holds for the columns that were set or loaded. */
	Map<String, Object> getValues() {
		return values;
	}

	/** After a write: the current values become the original ones and placeholders their values. */
	void markSaved() {
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			if (entry.getValue() instanceof UniqueValueHolder) {
				entry.setValue(((UniqueValueHolder) entry.getValue()).getValue());
			}
		}
		originalValues = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		originalValues.putAll(values);
		changedColumns = new LinkedHashSet<>();
	}

	public List<Object> getPKValues() {
		List<Object> pk = new ArrayList<>();
		for (String column : definition.getPrimaryKey().getColumnList()) {
			pk.add(get(column));
		}
		return pk;
	}

	/** Primary key values as they were loaded, to find the stored row again. */
	List<Object> getOriginalPKValues() {
		List<Object> pk = new ArrayList<>();
		for (String column : definition.getPrimaryKey().getColumnList()) {
			pk.add(originalValues.containsKey(column) ? originalValues.get(column) : get(column));
		}
		return pk;
	}

	void makeImmutable() {
		immutable = true;
	}

	/** The values with lower-case column names. */
	public JSONObject getAsJSON() {
		JSONObject json = new JSONObject();
		for (String column : values.keySet()) {
			Object value = get(column);
			json.put(column.toLowerCase(), value == null ? JSONObject.NULL : value);
		}
		return json;
	}

	@Override
	public Row clone() {
		try {
			Row copy = (Row) super.clone();
			copy.values = new TreeMap<>(values);
			copy.originalValues = new TreeMap<>(originalValues);
			copy.changedColumns = new LinkedHashSet<>(changedColumns);
			copy.immutable = false;
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return "<" + tableName + " " + values + ">";
	}
}
