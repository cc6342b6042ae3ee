/*
 * Stand-in for the persistence framework (com.adventnet.persistence), which no registry serves:
 * a working replacement over an embedded H2 database through JDBC.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.DataObject.ActionInfo;
import com.adventnet.persistence.cache.CacheManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Persistence over the H2 database. After each write the cache drops what depends on the written
 * tables and, when notifying, an OperationInfo is published on "PersistenceTopic".
 */
public class PersistenceImpl implements Persistence {

	public static final String TOPIC = "PersistenceTopic";
	private static final Map<String, Long> LAST_KEYS = new HashMap<>();

	private final boolean notify;
	private final boolean readOnly;

	public PersistenceImpl(boolean notify, boolean readOnly) {
		this.notify = notify;
		this.readOnly = readOnly;
	}

	public DataObject constructDataObject() {
		return new WritableDataObject();
	}

	public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		return get(java.util.Collections.singletonList(tableName), criteria);
	}

	public DataObject get(List<String> tableNames, Criteria criteria) throws DataAccessException {
		return get(QueryConstructor.get(tableNames, new boolean[tableNames.size()], criteria));
	}

	public DataObject get(SelectQuery query) throws DataAccessException {
		SqlBuilder.Statement statement = SqlBuilder.select(query);
		List<Object[]> values = execute(statement);
		WritableDataObject result = new WritableDataObject();
		Map<String, List<Integer>> positionsByAlias = new LinkedHashMap<>();
		for (int i = 0; i < statement.columns.size(); i++) {
			Column column = statement.columns.get(i);
			// An aggregate aliased as the column it is taken of reads back into that column of the table's row.
			boolean aggregateAsColumn = column.getFunction() != null && column.getColumnName().equalsIgnoreCase(column.getColumnAlias());
			if ((column.getFunction() == null || aggregateAsColumn) && column.getOperation() == null && column.getTableAlias() != null) {
				positionsByAlias.computeIfAbsent(column.getTableAlias().toUpperCase(), alias -> new ArrayList<>()).add(i);
			}
		}
		Map<String, Set<List<Object>>> seen = new HashMap<>();
		for (Object[] record : values) {
			for (Map.Entry<String, List<Integer>> entry : positionsByAlias.entrySet()) {
				String tableName = SqlBuilder.tableOf(query, entry.getKey());
				Row row = new Row(tableName, false);
				boolean allNull = true;
				for (int position : entry.getValue()) {
					row.load(statement.columns.get(position).getColumnName(), record[position]);
					allNull &= record[position] == null;
				}
				List<String> pk = row.getDefinition().getPrimaryKey().getColumnList();
				boolean pkSelected = !pk.isEmpty() && pk.stream().allMatch(row.getValues()::containsKey);
				if (allNull || (pkSelected && row.getPKValues().contains(null))) {
					continue;
				}
				List<Object> identity = pkSelected ? row.getPKValues() : new ArrayList<>(row.getValues().values());
				if (seen.computeIfAbsent(tableName.toUpperCase(), t -> new LinkedHashSet<>()).add(identity)) {
					result.addLoadedRow(row);
				}
			}
		}
		return result;
	}

	public List<Object[]> getValues(SelectQuery query) throws DataAccessException {
		return execute(SqlBuilder.select(query));
	}

	private static List<Object[]> execute(SqlBuilder.Statement statement) throws DataAccessException {
		try (Connection connection = DBConnections.getConnection();
				PreparedStatement ps = prepare(connection, statement.sql, statement.params);
				ResultSet rs = ps.executeQuery()) {
			List<Object[]> values = new ArrayList<>();
			int count = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Object[] record = new Object[count];
				for (int i = 0; i < count; i++) {
					record[i] = rs.getObject(i + 1);
					if (record[i] instanceof java.sql.Clob) {
						java.sql.Clob clob = (java.sql.Clob) record[i];
						record[i] = clob.getSubString(1, (int) clob.length());
					}
				}
				values.add(record);
			}
			return values;
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage() + " [" + statement.sql + "]", e);
		}
	}

	private static PreparedStatement prepare(Connection connection, String sql, List<Object> params) throws SQLException {
		PreparedStatement ps = connection.prepareStatement(sql);
		for (int i = 0; i < params.size(); i++) {
			Object value = params.get(i);
			ps.setObject(i + 1, value instanceof UniqueValueHolder ? ((UniqueValueHolder) value).getValue() : value);
		}
		return ps;
	}

	private void checkWritable() throws DataAccessException {
		if (readOnly) {
			throw new DataAccessException("This persistence is read-only");
		}
	}

	public DataObject add(DataObject dataObject) throws DataAccessException {
		return write(dataObject, DataObject.INSERT);
	}

	public DataObject update(DataObject dataObject) throws DataAccessException {
		return write(dataObject, DataObject.UPDATE);
	}

	private DataObject write(DataObject dataObject, int operation) throws DataAccessException {
		checkWritable();
		WritableDataObject wdo = (WritableDataObject) dataObject;
		fillGeneratedValues(wdo);
		List<ActionInfo> operations = new ArrayList<>(wdo.getOperations());
		if (operations.isEmpty()) {
			return dataObject;
		}
		inTransaction(connection -> {
			for (ActionInfo op : operations) {
				writeRow(connection, op);
			}
		});
		WritableDataObject written = new WritableDataObject();
		for (ActionInfo op : operations) {
			op.row.markSaved();
			if (op.operation != DataObject.DELETE) {
				written.addLoadedRow(op.row);
			}
		}
		written.getOperations().addAll(operations);
		wdo.clearOperations();
		changed(written, operations.stream().map(op -> op.row.getTableName()).distinct().collect(java.util.stream.Collectors.toList()), operation);
		return dataObject;
	}

	private static void writeRow(Connection connection, ActionInfo op) throws SQLException {
		Row row = op.row;
		TableDefinition definition = row.getDefinition();
		List<Object> params = new ArrayList<>();
		StringBuilder sql = new StringBuilder();
		String table = SqlBuilder.quote(definition.getTableName());
		if (op.operation == DataObject.INSERT) {
			StringBuilder marks = new StringBuilder();
			for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
				sql.append(params.isEmpty() ? "" : ", ").append(SqlBuilder.quote(entry.getKey()));
				marks.append(params.isEmpty() ? "?" : ", ?");
				params.add(entry.getValue());
			}
			sql.insert(0, "INSERT INTO " + table + " (").append(") VALUES (").append(marks).append(')');
		} else {
			List<String> pk = definition.getPrimaryKey().getColumnList();
			if (pk.isEmpty()) {
				throw new SQLException("Table " + definition.getTableName() + " has no primary key to write a row by");
			}
			if (op.operation == DataObject.UPDATE) {
				if (row.getChangedColumns().isEmpty()) {
					return;
				}
				sql.append("UPDATE ").append(table).append(" SET ");
				for (String column : row.getChangedColumns()) {
					sql.append(params.isEmpty() ? "" : ", ").append(SqlBuilder.quote(column)).append(" = ?");
					params.add(row.get(column));
				}
			} else {
				sql.append("DELETE FROM ").append(table);
			}
			List<Object> pkValues = row.getOriginalPKValues();
			for (int i = 0; i < pk.size(); i++) {
				sql.append(i == 0 ? " WHERE " : " AND ").append(SqlBuilder.quote(pk.get(i))).append(" = ?");
				params.add(pkValues.get(i));
			}
		}
		try (PreparedStatement ps = prepare(connection, sql.toString(), params)) {
			ps.executeUpdate();
		}
	}

	/** Allocates each unresolved generated key: one more than the largest in use. */
	public void fillGeneratedValues(DataObject dataObject) throws DataAccessException {
		for (ActionInfo op : dataObject.getOperations()) {
			if (op.operation != DataObject.INSERT) {
				continue;
			}
			for (Map.Entry<String, Object> entry : op.row.getValues().entrySet()) {
				if (entry.getValue() instanceof UniqueValueHolder && ((UniqueValueHolder) entry.getValue()).getValue() == null) {
					((UniqueValueHolder) entry.getValue()).setValue(nextKey(op.row.getDefinition().getTableName(), entry.getKey()));
				}
			}
		}
	}

	private static Long nextKey(String table, String column) throws DataAccessException {
		String key = table + "." + column;
		synchronized (LAST_KEYS) {
			Long last = LAST_KEYS.get(key);
			if (last == null) {
				SqlBuilder.Statement max = new SqlBuilder.Statement("SELECT MAX(" + SqlBuilder.quote(column) + ") FROM " + SqlBuilder.quote(table), List.of(), null);
				Object found = execute(max).get(0)[0];
				last = found == null ? 0L : ((Number) found).longValue();
			}
			LAST_KEYS.put(key, last + 1);
			return last + 1;
		}
	}

	/** Forgets the allocated keys, when the database was created anew. */
	static void resetKeys() {
		synchronized (LAST_KEYS) {
			LAST_KEYS.clear();
		}
	}

	public int update(UpdateQuery query) throws DataAccessException {
		checkWritable();
		int count = executeUpdate(SqlBuilder.update(query));
		changed(null, List.of(query.getTableName()), DataObject.UPDATE);
		return count;
	}

	public int delete(Criteria criteria) throws DataAccessException {
		checkWritable();
		int count = executeUpdate(SqlBuilder.delete(criteria));
		changed(null, List.of(SqlBuilder.firstColumn(criteria).getTableAlias()), DataObject.DELETE);
		return count;
	}

	private static int executeUpdate(SqlBuilder.Statement statement) throws DataAccessException {
		int[] count = new int[1];
		inTransaction(connection -> {
			try (PreparedStatement ps = prepare(connection, statement.sql, statement.params)) {
				count[0] = ps.executeUpdate();
			}
		});
		return count[0];
	}

	private interface Work {
		void run(Connection connection) throws SQLException;
	}

	/** Runs the work in the thread's transaction, or else in one of its own. */
	private static void inTransaction(Work work) throws DataAccessException {
		try {
			if (DBConnections.getTransactionConnection() != null) {
				work.run(DBConnections.getTransactionConnection());
				return;
			}
			try (Connection connection = DBConnections.getConnection()) {
				connection.setAutoCommit(false);
				try {
					work.run(connection);
					connection.commit();
				} catch (SQLException e) {
					connection.rollback();
					throw e;
				} finally {
					connection.setAutoCommit(true);
				}
			}
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	private void changed(DataObject written, List<String> tableNames, int operation) {
		CacheManager.getCacheRepository().removeCachedData(new ArrayList<>(tableNames));
		if (notify) {
			Messenger.publish(TOPIC, new OperationInfo(written, tableNames, operation));
		}
	}
}
