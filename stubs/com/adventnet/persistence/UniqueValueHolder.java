/*
 * Stand-in for the persistence framework (com.adventnet.persistence), which no registry serves:
 * a working replacement over an embedded H2 database through JDBC.
 */
package com.adventnet.persistence;

/**
 * The placeholder that a new Row holds for a generated key until the row is added. Rows of the
 * same DataObject that refer to the key hold the same placeholder and read the value once known.
 */
public class UniqueValueHolder {

	private final String tableName;
	private final String columnName;
	private Object value;

	UniqueValueHolder(String tableName, String columnName) {
		this.tableName = tableName;
		this.columnName = columnName;
	}

	public Object getValue() {
		return value;
	}

	void setValue(Object value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value != null ? value.toString() : "UVH@" + tableName + ":" + columnName + "@" + Integer.toHexString(hashCode());
	}
}
