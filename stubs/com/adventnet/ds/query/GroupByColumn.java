/*
 * Stand-in for the persistence framework's query API (com.adventnet.ds.query), which no registry
 * serves. Queries built from these classes are turned into SQL by com.adventnet.persistence.SqlBuilder.
 */
package com.adventnet.ds.query;

public class GroupByColumn {

	private final Column column;
	private final boolean caseSensitive;

	public GroupByColumn(Column column, boolean caseSensitive) {
		this.column = column;
		this.caseSensitive = caseSensitive;
	}

	public Column getColumn() {
		return column;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}
}
