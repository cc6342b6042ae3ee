/*
 * Stand-in for the persistence framework's table metadata (com.adventnet.db.persistence.metadata),
 * which no registry serves. Definitions are read from the H2 database through JDBC DatabaseMetaData.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TableDefinition {

	private final String tableName;
	/** Column name → java.sql.Types, in the table's column order. */
	private final Map<String, Integer> columnTypes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final List<String> columnNames = new ArrayList<>();
	private final List<String> generatedColumns = new ArrayList<>();
	private final List<String> nullableColumns = new ArrayList<>();
	private final List<ForeignKeyDefinition> foreignKeys = new ArrayList<>();
	private PrimaryKeyDefinition primaryKey = new PrimaryKeyDefinition(new ArrayList<>());

	public TableDefinition(String tableName) {
		this.tableName = tableName;
	}

	public void addColumn(String name, int sqlType, boolean nullable, boolean generated) {
		columnNames.add(name);
		columnTypes.put(name, sqlType);
		if (nullable) {
			nullableColumns.add(name);
		}
		if (generated) {
			generatedColumns.add(name);
		}
	}

	public String getTableName() {
		return tableName;
	}

	public boolean hasColumn(String columnName) {
		return columnTypes.containsKey(columnName);
	}

	public int columnCount() {
		return columnNames.size();
	}

	public List<String> getColumnNames() {
		return columnNames;
	}

	/** The column's name as the database spells it, or null when there is no such column. */
	public String getCanonicalName(String columnName) {
		for (String name : columnNames) {
			if (name.equalsIgnoreCase(columnName)) {
				return name;
			}
		}
		return null;
	}

	public int getColumnType(String columnName) {
		return columnTypes.get(columnName);
	}

	public boolean isNullable(String columnName) {
		return nullableColumns.stream().anyMatch(columnName::equalsIgnoreCase);
	}

	public boolean isGenerated(String columnName) {
		return generatedColumns.stream().anyMatch(columnName::equalsIgnoreCase);
	}

	public PrimaryKeyDefinition getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(PrimaryKeyDefinition primaryKey) {
		this.primaryKey = primaryKey;
	}

	public List<ForeignKeyDefinition> getForeignKeyList() {
		return foreignKeys;
	}
}
