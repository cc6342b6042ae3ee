/*
 * Stand-in for the persistence framework (com.adventnet.persistence), which no registry serves:
 * a working replacement over an embedded H2 database through JDBC.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/** Builds select queries over tables joined through their foreign keys. */
public class QueryConstructor {

	private QueryConstructor() {
	}

	/**
	 * All columns of the tables; each table after the first is joined to an earlier one that it
	 * refers to or that refers to it, as a left join where isLeftJoins says so, else inner.
	 */
	public static SelectQuery get(List<String> tableNames, boolean[] isLeftJoins, Criteria criteria) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableNames.get(0)));
		query.addSelectColumn(Column.getColumn(tableNames.get(0), "*"));
		for (int i = 1; i < tableNames.size(); i++) {
			String table = tableNames.get(i);
			Join join = null;
			for (int j = 0; j < i && join == null; j++) {
				String earlier = tableNames.get(j);
				int type = isLeftJoins != null && isLeftJoins.length > i && isLeftJoins[i] ? Join.LEFT_JOIN : Join.INNER_JOIN;
				ForeignKeyDefinition fk = getSuitableFK(table, earlier);
				if (fk != null) {
					boolean tableRefers = fk.getSlaveTableName().equalsIgnoreCase(table);
					List<String> earlierColumns = tableRefers ? fk.getFkRefColumns() : fk.getFkColumns();
					List<String> tableColumns = tableRefers ? fk.getFkColumns() : fk.getFkRefColumns();
					join = new Join(earlier, table, earlierColumns.toArray(new String[0]), tableColumns.toArray(new String[0]), type);
				}
			}
			if (join == null) {
				throw new DataAccessException("No foreign key joins " + table + " to " + tableNames.subList(0, i));
			}
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
		query.setCriteria(criteria);
		return query;
	}

	/**
	 * A personality is a named group of tables, listed in the conf folder's personalities.properties
	 * as name=Table1,Table2,... (first the main table); the others are left-joined.
	 */
	public static SelectQuery getForPersonality(String personality, Criteria criteria) throws DataAccessException {
		Properties personalities = new Properties();
		try (InputStream in = new FileInputStream(System.getProperty("server.dir") + "/conf/personalities.properties")) {
			personalities.load(in);
		} catch (Exception e) {
			throw new DataAccessException("Unable to read the personalities", e);
		}
		String tables = personalities.getProperty(personality);
		if (tables == null) {
			throw new DataAccessException("No personality named " + personality);
		}
		List<String> tableNames = Arrays.asList(tables.trim().split("\\s*,\\s*"));
		boolean[] leftJoins = new boolean[tableNames.size()];
		Arrays.fill(leftJoins, true);
		return get(tableNames, leftJoins, criteria);
	}

	/** The foreign key by which one of the two tables refers to the other, or null. */
	public static ForeignKeyDefinition getSuitableFK(String table1, String table2) {
		ForeignKeyDefinition fk = findFK(table1, table2);
		return fk != null ? fk : findFK(table2, table1);
	}

	private static ForeignKeyDefinition findFK(String slaveTable, String masterTable) {
		TableDefinition slave = MetaDataUtil.getTableDefinitionByName(slaveTable);
		TableDefinition master = MetaDataUtil.getTableDefinitionByName(masterTable);
		if (slave == null || master == null) {
			return null;
		}
		for (ForeignKeyDefinition fk : slave.getForeignKeyList()) {
			if (fk.getMasterTableName().equalsIgnoreCase(master.getTableName())) {
				return fk;
			}
		}
		return null;
	}
}
