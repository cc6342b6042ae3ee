/*
 * Stand-in for the persistence framework's query API (com.adventnet.ds.query), which no registry
 * serves. Queries built from these classes are turned into SQL by com.adventnet.persistence.SqlBuilder.
 */
package com.adventnet.ds.query;

public class Column {

	private String tableAlias;
	private String columnName;
	private String columnAlias;
	private int type = java.sql.Types.OTHER;
	/** Aggregate applied to the column: COUNT, MAX or DISTINCT; null for a plain column. */
	private String function;
	private Operation.operationType operation;
	private Object operand;

	public Column(String tableAlias, String columnName) {
		this(tableAlias, columnName, null);
	}

	public Column(String tableAlias, String columnName, String columnAlias) {
		this.tableAlias = tableAlias;
		this.columnName = columnName;
		this.columnAlias = columnAlias;
	}

	public static Column getColumn(String tableAlias, String columnName) {
		return new Column(tableAlias, columnName);
	}

	public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
		return new Column(tableAlias, columnName, columnAlias);
	}

	/** A column holding "column op operand", e.g. VALUE_INDEX - 1. */
	public static Column createOperation(Operation.operationType operation, Column column, Object operand) {
		Column result = new Column(column.tableAlias, column.columnName, column.columnAlias);
		result.operation = operation;
		result.operand = operand;
		return result;
	}

	private Column withFunction(String function) {
		Column result = new Column(tableAlias, columnName, columnAlias);
		result.function = function;
		return result;
	}

	public Column count() {
		return withFunction("COUNT");
	}

	public Column maximum() {
		return withFunction("MAX");
	}

	public Column distinct() {
		return withFunction("DISTINCT");
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public void setTableAlias(String tableAlias) {
		this.tableAlias = tableAlias;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getColumnAlias() {
		return columnAlias;
	}

	public void setColumnAlias(String columnAlias) {
		this.columnAlias = columnAlias;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getFunction() {
		return function;
	}

	public Operation.operationType getOperation() {
		return operation;
	}

	public Object getOperand() {
		return operand;
	}

	@Override
	public String toString() {
		String name = tableAlias + "." + columnName;
		if (operation != null) {
			name = name + " " + operation.symbol + " " + operand;
		}
		return function == null ? name : function + "(" + name + ")";
	}
}
