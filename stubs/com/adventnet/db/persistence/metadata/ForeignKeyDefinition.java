/*
 * Stand-in for the persistence framework's table metadata (com.adventnet.db.persistence.metadata),
 * which no registry serves. Definitions are read from the H2 database through JDBC DatabaseMetaData.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition {

	private final String slaveTableName;
	private final String masterTableName;
	private final List<String> fkColumns = new ArrayList<>();
	private final List<String> fkRefColumns = new ArrayList<>();

	public ForeignKeyDefinition(String slaveTableName, String masterTableName) {
		this.slaveTableName = slaveTableName;
		this.masterTableName = masterTableName;
	}

	public String getSlaveTableName() {
		return slaveTableName;
	}

	public String getMasterTableName() {
		return masterTableName;
	}

	/** Columns of the referring (slave) table. */
	public List<String> getFkColumns() {
		return fkColumns;
	}

	/** Columns of the referred (master) table, in the order of getFkColumns(). */
	public List<String> getFkRefColumns() {
		return fkRefColumns;
	}
}
