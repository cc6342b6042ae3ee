/*
 * Stand-in for the persistence framework (com.adventnet.persistence), which no registry serves:
 * a working replacement over an embedded H2 database through JDBC.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;

import java.util.Iterator;
import java.util.List;

/** Rows of one or more tables in memory, with the inserts, updates and deletes not yet written. */
public interface DataObject extends Cloneable {

	int INSERT = 1;
	int UPDATE = 2;
	int DELETE = 3;

	/** A change not yet written: the operation and its row. */
	final class ActionInfo {
		public final int operation;
		public final Row row;

		ActionInfo(int operation, Row row) {
			this.operation = operation;
			this.row = row;
		}
	}

	void addRow(Row row) throws DataAccessException;

	void updateRow(Row row) throws DataAccessException;

	/** Marks the row for update by its primary key, whether or not this DataObject holds it. */
	void updateBlindly(Row row) throws DataAccessException;

	void deleteRow(Row row) throws DataAccessException;

	Row getRow(String tableName) throws DataAccessException;

	Row getRow(String tableName, Criteria criteria) throws DataAccessException;

	Row getFirstRow(String tableName) throws DataAccessException;

	Iterator<Row> getRows(String tableName) throws DataAccessException;

	Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException;

	Object getFirstValue(String tableName, String columnName) throws DataAccessException;

	/** The value of the 1-based column of the table's first row. */
	Object getFirstValue(String tableName, int columnIndex) throws DataAccessException;

	Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;

	boolean containsTable(String tableName);

	boolean isEmpty();

	int size(String tableName);

	List<String> getTableNames();

	List<ActionInfo> getOperations();

	DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException;

	/** The row and the rows of the other tables that refer to it or that it refers to. */
	DataObject getDataObject(List<String> tableNames, Row row) throws DataAccessException;

	void merge(DataObject dataObject) throws DataAccessException;

	void sortRows(String tableName, SortColumn... sortColumns) throws DataAccessException;

	Object clone();
}
