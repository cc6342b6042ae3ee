/*
 * Stand-in for the persistence framework's query API (com.adventnet.ds.query), which no registry
 * serves. Queries built from these classes are turned into SQL by com.adventnet.persistence.SqlBuilder.
 */
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery {

	String getTableName();

	void setUpdateColumn(String columnName, Object value);

	Map<String, Object> getUpdateColumns();

	void setCriteria(Criteria criteria);

	Criteria getCriteria();
}
