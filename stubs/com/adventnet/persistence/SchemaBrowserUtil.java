/*
 * Stand-in for the persistence framework (com.adventnet.persistence), which no registry serves:
 * a working replacement over an embedded H2 database through JDBC.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

public class SchemaBrowserUtil {

	private SchemaBrowserUtil() {
	}

	/** Reads the definition of every table of the database. */
	public static void loadAllDDs() {
		for (String tableName : MetaDataUtil.getAllTableNames()) {
			MetaDataUtil.getTableDefinitionByName(tableName);
		}
	}
}
