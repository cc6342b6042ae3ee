/*
 * Stand-in for the persistence framework (com.adventnet.persistence), which no registry serves:
 * a working replacement over an embedded H2 database through JDBC.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.util.List;

public interface Persistence {

	DataObject constructDataObject() throws DataAccessException;

	DataObject get(SelectQuery query) throws DataAccessException;

	DataObject get(String tableName, Criteria criteria) throws DataAccessException;

	/** The tables joined through their foreign keys. */
	DataObject get(List<String> tableNames, Criteria criteria) throws DataAccessException;

	/** Values of the query's select columns, a row at a time, in select order. */
	List<Object[]> getValues(SelectQuery query) throws DataAccessException;

	/** Writes the DataObject's pending inserts, updates and deletes. */
	DataObject add(DataObject dataObject) throws DataAccessException;

	DataObject update(DataObject dataObject) throws DataAccessException;

	int update(UpdateQuery query) throws DataAccessException;

	int delete(Criteria criteria) throws DataAccessException;

	/** Gives each new row of the DataObject its generated keys before it is added. */
	void fillGeneratedValues(DataObject dataObject) throws DataAccessException;
}
