/*
 * Stand-in for the persistence framework's query API (com.adventnet.ds.query), which no registry
 * serves. Queries built from these classes are turned into SQL by com.adventnet.persistence.SqlBuilder.
 */
package com.adventnet.ds.query;

import java.util.List;

public class GroupByClause {

	private final List<GroupByColumn> groupByColumns;

	public GroupByClause(List<GroupByColumn> groupByColumns) {
		this.groupByColumns = groupByColumns;
	}

	public List<GroupByColumn> getGroupByColumns() {
		return groupByColumns;
	}
}
