/*
 * Stand-in for the persistence framework's query API (com.adventnet.ds.query), which no registry
 * serves. Queries built from these classes are turned into SQL by com.adventnet.persistence.SqlBuilder.
 */
package com.adventnet.ds.query;

/** A sub-query used as a criteria value (column IN (SELECT ...)). */
public class DerivedColumn extends Column {

	private final SelectQuery subQuery;

	public DerivedColumn(String columnAlias, SelectQuery subQuery) {
		super(null, columnAlias, columnAlias);
		this.subQuery = subQuery;
	}

	public SelectQuery getSubQuery() {
		return subQuery;
	}
}
