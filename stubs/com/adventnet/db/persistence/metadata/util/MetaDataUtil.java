/*
 * Stand-in for the persistence framework's table metadata (com.adventnet.db.persistence.metadata),
 * which no registry serves. Definitions are read from the H2 database through JDBC DatabaseMetaData.
 */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.DBConnections;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class MetaDataUtil {

	private static final Map<String, TableDefinition> DEFINITIONS = new ConcurrentHashMap<>();

	private MetaDataUtil() {
	}

	/** The definition of the table, or null when the database has no such table. */
	public static TableDefinition getTableDefinitionByName(String tableName) {
		if (tableName == null) {
			return null;
		}
		String key = tableName.toUpperCase();
		TableDefinition definition = DEFINITIONS.get(key);
		if (definition == null) {
			definition = load(key);
			if (definition != null) {
				DEFINITIONS.put(key, definition);
			}
		}
		return definition;
	}

	/** Forgets the cached definitions, after the schema changed. */
	public static void clear() {
		DEFINITIONS.clear();
	}

	public static List<String> getAllTableNames() {
		List<String> names = new ArrayList<>();
		try (Connection connection = DBConnections.getConnection();
				ResultSet rs = connection.getMetaData().getTables(null, "PUBLIC", "%", new String[] {"TABLE"})) {
			while (rs.next()) {
				names.add(rs.getString("TABLE_NAME"));
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return names;
	}

	private static TableDefinition load(String tableName) {
		try (Connection connection = DBConnections.getConnection()) {
			DatabaseMetaData meta = connection.getMetaData();
			TableDefinition definition = new TableDefinition(tableName);
			try (ResultSet rs = meta.getColumns(null, "PUBLIC", tableName, null)) {
				while (rs.next()) {
					definition.addColumn(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"),
							rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls, "YES".equals(rs.getString("IS_AUTOINCREMENT")));
				}
			}
			if (definition.columnCount() == 0) {
				return null;
			}
			Map<Short, String> pk = new TreeMap<>();
			try (ResultSet rs = meta.getPrimaryKeys(null, "PUBLIC", tableName)) {
				while (rs.next()) {
					pk.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
				}
			}
			definition.setPrimaryKey(new PrimaryKeyDefinition(new ArrayList<>(pk.values())));
			Map<String, ForeignKeyDefinition> fks = new LinkedHashMap<>();
			try (ResultSet rs = meta.getImportedKeys(null, "PUBLIC", tableName)) {
				while (rs.next()) {
					String masterTable = rs.getString("PKTABLE_NAME");
					ForeignKeyDefinition fk = fks.computeIfAbsent(rs.getString("FK_NAME"), name -> new ForeignKeyDefinition(tableName, masterTable));
					fk.getFkColumns().add(rs.getString("FKCOLUMN_NAME"));
					fk.getFkRefColumns().add(rs.getString("PKCOLUMN_NAME"));
				}
			}
			definition.getForeignKeyList().addAll(fks.values());
			return definition;
		} catch (SQLException e) {
			throw new IllegalStateException("Unable to read the definition of " + tableName, e);
		}
	}
}
