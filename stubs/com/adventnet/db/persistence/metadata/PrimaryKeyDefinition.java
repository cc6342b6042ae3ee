/*
 * Stand-in for the persistence framework's table metadata (com.adventnet.db.persistence.metadata),
 * which no registry serves. Definitions are read from the H2 database through JDBC DatabaseMetaData.
 */
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class PrimaryKeyDefinition {

	private final List<String> columnList;

	public PrimaryKeyDefinition(List<String> columnList) {
		this.columnList = columnList;
	}

	public List<String> getColumnList() {
		return columnList;
	}
}
