/*
 * Stand-in for the persistence framework's query API (com.adventnet.ds.query), which no registry
 * serves. Queries built from these classes are turned into SQL by com.adventnet.persistence.SqlBuilder.
 */
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {

	private final String tableName;
	private final Map<String, Object> updateColumns = new LinkedHashMap<>();
	private Criteria criteria;

	public UpdateQueryImpl(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	/** The value may be a plain value, null, or a Column (e.g. an operation on another column). */
	public void setUpdateColumn(String columnName, Object value) {
		updateColumns.put(columnName, value);
	}

	public Map<String, Object> getUpdateColumns() {
		return updateColumns;
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public Criteria getCriteria() {
		return criteria;
	}
}
