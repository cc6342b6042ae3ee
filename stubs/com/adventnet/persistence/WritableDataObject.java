/*
 * Stand-in for the persistence framework (com.adventnet.persistence), which no registry serves:
 * a working replacement over an embedded H2 database through JDBC.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class WritableDataObject implements DataObject {

	private Map<String, List<Row>> rows = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	/** Table names in the order their first row came in. */
	private List<String> tableOrder = new ArrayList<>();
	private List<ActionInfo> operations = new ArrayList<>();
	private boolean immutable;

	public WritableDataObject() {
	}

	private void checkWritable() {
		if (immutable) {
			throw new UnsupportedOperationException("This DataObject is read-only");
		}
	}

	/** Freezes the DataObject and its rows. */
	public void makeImmutable() {
		immutable = true;
		rows.values().forEach(list -> list.forEach(Row::makeImmutable));
	}

	private List<Row> table(String tableName) {
		List<Row> list = rows.get(tableName);
		if (list == null) {
			list = new ArrayList<>();
			rows.put(tableName, list);
			tableOrder.add(tableName);
		}
		return list;
	}

	/** Adds a row read from the database, with no operation. */
	void addLoadedRow(Row row) {
		table(row.getTableName()).add(row);
	}

	public void addRow(Row row) throws DataAccessException {
		checkWritable();
		table(row.getTableName()).add(row);
		operations.add(new ActionInfo(INSERT, row));
	}

	private Row findSame(Row row) {
		for (Row held : rows.getOrDefault(row.getTableName(), List.of())) {
			if (held == row) {
				return held;
			}
		}
		if (row.getDefinition().getPrimaryKey().getColumnList().isEmpty()) {
			return null;
		}
		for (Row held : rows.getOrDefault(row.getTableName(), List.of())) {
			if (Objects.equals(held.getOriginalPKValues(), row.getOriginalPKValues())) {
				return held;
			}
		}
		return null;
	}

	private boolean isPendingInsert(Row row) {
		return operations.stream().anyMatch(op -> op.row == row && op.operation == INSERT);
	}

	public void updateRow(Row row) throws DataAccessException {
		checkWritable();
		Row held = findSame(row);
		if (held == null) {
			throw new DataAccessException("The row to update is not in this DataObject: " + row);
		}
		replace(held, row);
	}

	public void updateBlindly(Row row) throws DataAccessException {
		checkWritable();
		Row held = findSame(row);
		if (held == null) {
			table(row.getTableName()).add(row);
			operations.add(new ActionInfo(UPDATE, row));
		} else {
			replace(held, row);
		}
	}

	private void replace(Row held, Row row) {
		List<Row> list = table(row.getTableName());
		list.set(list.indexOf(held), row);
		if (held != row) {
			operations.replaceAll(op -> op.row == held ? new ActionInfo(op.operation, row) : op);
		}
		if (!isPendingInsert(row) && operations.stream().noneMatch(op -> op.row == row)) {
			operations.add(new ActionInfo(UPDATE, row));
		}
	}

	public void deleteRow(Row row) throws DataAccessException {
		checkWritable();
		Row held = findSame(row);
		if (held == null) {
			throw new DataAccessException("The row to delete is not in this DataObject: " + row);
		}
		table(row.getTableName()).remove(held);
		boolean wasNew = isPendingInsert(held);
		operations.removeIf(op -> op.row == held);
		if (!wasNew) {
			operations.add(new ActionInfo(DELETE, held));
		}
	}

	public Row getRow(String tableName) {
		return getFirstRow(tableName);
	}

	public Row getFirstRow(String tableName) {
		List<Row> list = rows.get(tableName);
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	public Row getRow(String tableName, Criteria criteria) {
		Iterator<Row> matching = getRows(tableName, criteria);
		return matching.hasNext() ? matching.next() : null;
	}

	public Iterator<Row> getRows(String tableName) {
		return new ArrayList<>(rows.getOrDefault(tableName, List.of())).iterator();
	}

	public Iterator<Row> getRows(String tableName, Criteria criteria) {
		List<Row> matching = new ArrayList<>();
		for (Row row : rows.getOrDefault(tableName, List.of())) {
			if (CriteriaMatcher.matches(criteria, row, this)) {
				matching.add(row);
			}
		}
		return matching.iterator();
	}

	public Object getFirstValue(String tableName, String columnName) {
		Row row = getFirstRow(tableName);
		return row == null ? null : row.get(columnName);
	}

	public Object getFirstValue(String tableName, int columnIndex) {
		Row row = getFirstRow(tableName);
		return row == null ? null : row.get(columnIndex);
	}

	public Object getValue(String tableName, String columnName, Criteria criteria) {
		Row row = getRow(tableName, criteria);
		return row == null ? null : row.get(columnName);
	}

	public boolean containsTable(String tableName) {
		List<Row> list = rows.get(tableName);
		return list != null && !list.isEmpty();
	}

	public boolean isEmpty() {
		return rows.values().stream().allMatch(List::isEmpty) && operations.isEmpty();
	}

	public int size(String tableName) {
		List<Row> list = rows.get(tableName);
		return list == null ? -1 : list.size();
	}

	public List<String> getTableNames() {
		List<String> names = new ArrayList<>();
		for (String name : tableOrder) {
			if (!rows.get(name).isEmpty() || operations.stream().anyMatch(op -> op.row.getTableName().equalsIgnoreCase(name))) {
				names.add(name);
			}
		}
		return names;
	}

	public List<ActionInfo> getOperations() {
		return operations;
	}

	void clearOperations() {
		operations = new ArrayList<>();
	}

	public DataObject getDataObject(String tableName, Criteria criteria) {
		WritableDataObject result = new WritableDataObject();
		getRows(tableName, criteria).forEachRemaining(result::addLoadedRow);
		return result;
	}

	/** The held row with the primary key of the given one, and the rows of the other tables related to it. */
	public DataObject getDataObject(List<String> tableNames, Row row) {
		WritableDataObject result = new WritableDataObject();
		Row held = null;
		for (Row candidate : rows.getOrDefault(row.getTableName(), List.of())) {
			if (Objects.equals(candidate.getPKValues(), row.getPKValues())) {
				held = candidate;
			}
		}
		if (held == null) {
			return result;
		}
		result.addLoadedRow(held);
		List<Row> included = new ArrayList<>(List.of(held));
		for (String tableName : tableNames) {
			if (tableName.equalsIgnoreCase(row.getTableName())) {
				continue;
			}
			for (Row candidate : rows.getOrDefault(tableName, List.of())) {
				if (included.stream().anyMatch(known -> related(candidate, known) || related(known, candidate))) {
					result.addLoadedRow(candidate);
					included.add(candidate);
				}
			}
		}
		return result;
	}

	/** The rows of the table that refer to the row or that it refers to. */
	List<Row> getRelatedRows(String tableName, Row row) {
		List<Row> related = new ArrayList<>();
		for (Row candidate : rows.getOrDefault(tableName, List.of())) {
			if (related(candidate, row) || related(row, candidate)) {
				related.add(candidate);
			}
		}
		return related;
	}

	/** Whether the slave row refers to the master row through a foreign key. */
	private static boolean related(Row slave, Row master) {
		for (ForeignKeyDefinition fk : slave.getDefinition().getForeignKeyList()) {
			if (fk.getMasterTableName().equalsIgnoreCase(master.getDefinition().getTableName())) {
				boolean same = true;
				for (int i = 0; i < fk.getFkColumns().size(); i++) {
					Object value = slave.get(fk.getFkColumns().get(i));
					same &= value != null && Objects.equals(String.valueOf(value), String.valueOf(master.get(fk.getFkRefColumns().get(i))));
				}
				if (same) {
					return true;
				}
			}
		}
		return false;
	}

	public void merge(DataObject dataObject) throws DataAccessException {
		checkWritable();
		WritableDataObject other = (WritableDataObject) dataObject;
		for (String tableName : other.tableOrder) {
			for (Row row : other.rows.get(tableName)) {
				if (findSame(row) == null) {
					table(tableName).add(row);
				}
			}
		}
		for (ActionInfo op : other.operations) {
			if (operations.stream().noneMatch(mine -> mine.row == op.row)) {
				operations.add(op);
			}
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public void sortRows(String tableName, SortColumn... sortColumns) {
		Comparator<Row> order = (a, b) -> 0;
		for (SortColumn sortColumn : sortColumns) {
			String column = sortColumn.getColumn().getColumnName();
			Comparator<Row> byColumn = Comparator.comparing(row -> (Comparable) row.get(column), Comparator.nullsFirst(Comparator.naturalOrder()));
			order = order.thenComparing(sortColumn.isAscending() ? byColumn : byColumn.reversed());
		}
		rows.getOrDefault(tableName, new ArrayList<>()).sort(order);
	}

	@Override
	public Object clone() {
		WritableDataObject copy = new WritableDataObject();
		Map<Row, Row> copies = new LinkedHashMap<>();
		for (String tableName : tableOrder) {
			for (Row row : rows.get(tableName)) {
				Row rowCopy = row.clone();
				copies.put(row, rowCopy);
				copy.table(tableName).add(rowCopy);
			}
		}
		for (ActionInfo op : operations) {
			copy.operations.add(new ActionInfo(op.operation, copies.getOrDefault(op.row, op.row.clone())));
		}
		return copy;
	}

	@Override
	public String toString() {
		return "DataObject" + rows;
	}
}
