/*
 * Stand-in for the persistence framework's query API (com.adventnet.ds.query), which no registry
 * serves. Queries built from these classes are turned into SQL by com.adventnet.persistence.SqlBuilder.
 */
package com.adventnet.ds.query;

public class Join {

	public static final int LEFT_JOIN = 1;
	public static final int INNER_JOIN = 2;

	private final String baseTable;
	private final String referencedTable;
	private final String referencedTableName;
	private final String[] baseColumns;
	private final String[] referencedColumns;
	private final int joinType;

	public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
		this(baseTable, new Table(referencedTable), baseColumns, referencedColumns, joinType);
	}

	/** A join to a table under an alias of its own (e.g. a second join of the same table). */
	public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
		this(baseTable.getTableAlias(), referencedTable, baseColumns, referencedColumns, joinType);
	}

	private Join(String baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
		this.baseTable = baseTable;
		this.referencedTable = referencedTable.getTableAlias();
		this.referencedTableName = referencedTable.getTableName();
		this.baseColumns = baseColumns;
		this.referencedColumns = referencedColumns;
		this.joinType = joinType;
	}

	public String getBaseTableAlias() {
		return baseTable;
	}

	public String getReferencedTableAlias() {
		return referencedTable;
	}

	public String getReferencedTableName() {
		return referencedTableName;
	}

	public String[] getBaseTableColumns() {
		return baseColumns;
	}

	public String[] getReferencedTableColumns() {
		return referencedColumns;
	}

	public int getJoinType() {
		return joinType;
	}
}
