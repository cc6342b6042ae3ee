/*
 * Stand-in for the persistence framework (com.adventnet.persistence), which no registry serves:
 * a working replacement over an embedded H2 database through JDBC.
 */
package com.adventnet.persistence;

import java.util.List;

/** What one write changed; published on the topic "PersistenceTopic" after the write. */
public class OperationInfo {

	private final DataObject dataObject;
	private final List<String> tableNames;
	private final int operation;

	OperationInfo(DataObject dataObject, List<String> tableNames, int operation) {
		this.dataObject = dataObject;
		this.tableNames = tableNames;
		this.operation = operation;
	}

	public DataObject getDataObject() {
		return dataObject;
	}

	public List<String> getTableNames() {
		return tableNames;
	}

	/** DataObject.INSERT, UPDATE or DELETE. */
	public int getOperation() {
		return operation;
	}
}
