/*
 * Stand-in for the persistence framework's query API (com.adventnet.ds.query), which no registry
 * serves. Queries built from these classes are turned into SQL by com.adventnet.persistence.SqlBuilder.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

	private final List<Table> tables = new ArrayList<>();
	private final List<Column> selectColumns = new ArrayList<>();
	private final List<Join> joins = new ArrayList<>();
	private final List<SortColumn> sortColumns = new ArrayList<>();
	private Criteria criteria;
	private Range range;
	private GroupByClause groupByClause;

	public SelectQueryImpl(Table table) {
		tables.add(table);
	}

	public List<Table> getTableList() {
		return tables;
	}

	public void addSelectColumn(Column column) {
		selectColumns.add(column);
	}

	public void removeSelectColumn(Column column) {
		selectColumns.remove(column);
	}

	public List<Column> getSelectColumns() {
		return new ArrayList<>(selectColumns);
	}

	public void addJoin(Join join) {
		joins.add(join);
		tables.add(new Table(join.getReferencedTableName(), join.getReferencedTableAlias()));
	}

	public List<Join> getJoins() {
		return joins;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public void addSortColumn(SortColumn sortColumn) {
		sortColumns.add(sortColumn);
	}

	public void removeSortColumn(SortColumn sortColumn) {
		sortColumns.remove(sortColumn);
	}

	public List<SortColumn> getSortColumns() {
		return new ArrayList<>(sortColumns);
	}

	public void setRange(Range range) {
		this.range = range;
	}

	public Range getRange() {
		return range;
	}

	public void setGroupByClause(GroupByClause groupByClause) {
		this.groupByClause = groupByClause;
	}

	public GroupByClause getGroupByClause() {
		return groupByClause;
	}

	@Override
	public String toString() {
		return "SelectQuery" + tables.stream().map(Table::getTableName).toList() + " where " + criteria;
	}
}
