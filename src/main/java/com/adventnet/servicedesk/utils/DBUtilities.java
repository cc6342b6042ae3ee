/*
 * Looks up one column value from the first row of a table query, going through DataAccessUtil so
 * that every read uses the same persistence bean.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

public class DBUtilities {

	private static final DBUtilities INSTANCE = new DBUtilities();

	private DBUtilities() {
	}

	public static DBUtilities getInstance() {
		return INSTANCE;
	}

	/** The column's value in the first row of the table that the criteria selects, or null. */
	public Object getResultObject(String tableName, Criteria criteria, String columnName) throws DataAccessException {
		DataObject dataObject = DataAccessUtil.getInstance().get(tableName, criteria);
		// The containsTable check turns a query that matched no rows into null, so callers must
		// handle null both for missing rows and for null column values.
		return dataObject.containsTable(tableName) ? dataObject.getFirstValue(tableName, columnName) : null;
	}
}
