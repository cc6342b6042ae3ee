/*
 * Static helpers over the persistence metadata: a foreign-key-joined query shell, the referring
 * column between two tables, and the tables in a DataObject that refer to a given table.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SDPMetaDataUtil {

	private SDPMetaDataUtil() {
	}

	/** The tables joined through their foreign keys (each after the first left-joined), with no column selected. */
	public static SelectQuery getSelectQueryWithoutSelectColumns(List<String> tables) throws DataAccessException {
		boolean[] leftJoins = new boolean[tables.size()];
		Arrays.fill(leftJoins, true);
		SelectQuery query = QueryConstructor.get(tables, leftJoins, null);
		for (Column column : query.getSelectColumns()) {
			// The default select columns are all removed, so callers must add their own before
			// running the query.
			query.removeSelectColumn(column);
		}
		return query;
	}

	/** The referring column of the foreign key between the two tables (in whichever of them refers to the other), or null when none links them. */
	public static String getReferringColumnName(String tableName, String refTableName, Entity entity) {
		ForeignKeyDefinition fk = QueryConstructor.getSuitableFK(tableName, refTableName);
		// Only the first column of the foreign key is returned, so a key over several columns
		// yields just its first.
		return fk == null ? null : fk.getFkColumns().get(0);
	}

	/** The tables of the DataObject that refer to the table. */
	public static Collection<String> getChildTableNamesInDO(DataObject dataObject, String tableName) {
		List<String> children = new ArrayList<>();
		for (String table : dataObject.getTableNames()) {
			if (!table.equalsIgnoreCase(tableName) && QueryConstructor.getSuitableFK(table, tableName) != null
					&& QueryConstructor.getSuitableFK(table, tableName).getSlaveTableName().equalsIgnoreCase(table)) {
				children.add(table);
			}
		}
		return children;
	}
}
