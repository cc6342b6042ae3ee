/*
 * Stand-in for the persistence framework's query API (com.adventnet.ds.query), which no registry
 * serves. Queries built from these classes are turned into SQL by com.adventnet.persistence.SqlBuilder.
 */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

	List<Table> getTableList();

	void addSelectColumn(Column column);

	void removeSelectColumn(Column column);

	List<Column> getSelectColumns();

	void addJoin(Join join);

	List<Join> getJoins();

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void addSortColumn(SortColumn sortColumn);

	void removeSortColumn(SortColumn sortColumn);

	List<SortColumn> getSortColumns();

	void setRange(Range range);

	Range getRange();

	void setGroupByClause(GroupByClause groupByClause);

	GroupByClause getGroupByClause();
}
