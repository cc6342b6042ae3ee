/*
 * Reads and writes the report metadata tables through DataAccessUtil: a submodule belongs to a
 * report by REPORT_ID, and a column to a submodule by SUBMODULE_ID. Lookups and deletes of a
 * submodule go by report id and name together through subModule, and every insert goes through
 * add, one row per write. addSubModule returns the new id that addReportColumnDetails and
 * deleteColumnDetails take.
 */
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;

/**
 * The tables and columns that a report module offers: its submodules (ReportSubModules, a table
 * joined under an alias) and their columns (ReportColumnDetails).
 */
public class ReportAPI {

	private static final ReportAPI INSTANCE = new ReportAPI();

	private ReportAPI() {
	}

	public static ReportAPI getInstance() {
		return INSTANCE;
	}

	/** The highest order of the report module's columns, 0 for none. */
	public long getMaximumOrderIdForModule(Long reportId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
		// The join to ReportSubModules is needed because a column carries only its SUBMODULE_ID,
		// and the report id lives on the submodule.
		query.addJoin(new Join("ReportColumnDetails", "ReportSubModules", new String[] {"SUBMODULE_ID"}, new String[] {"SUBMODULE_ID"}, Join.INNER_JOIN));
		// MAX over the matching columns, e.g. orders 1, 4 and 12 give 12.
		query.addSelectColumn(Column.getColumn("ReportColumnDetails", "ORDER_ID").maximum());
		query.setCriteria(new Criteria(Column.getColumn("ReportSubModules", "REPORT_ID"), reportId, QueryConstants.EQUAL));
		return DButilities.getInstance().executeAndGetCountFromDB(query, 1);
	}

	/** Adds the table, joined under the alias by the join criteria, to the report module; the submodule's id. */
	public Long addSubModule(Long reportId, String subModuleName, String tableName, String tableAlias, String joinCriteria, String joinType) throws DataAccessException {
		Row row = new Row("ReportSubModules");
		row.set("REPORT_ID", reportId);
		row.set("SUBMODULE_NAME", subModuleName);
		row.set("TABLE_NAME", tableName);
		row.set("TABLE_ALIAS", tableAlias);
		row.set("JOIN_CRITERIA", joinCriteria);
		row.set("JOIN_TYPE", joinType);
		add(row);
		// SUBMODULE_ID is not set above; it is read back from the same row after add has written
		// it.
		return row.getLong("SUBMODULE_ID");
	}

	/** Adds a column of the submodule that reports show under the display name, at the order given. */
	public void addReportColumnDetails(Long subModuleId, String columnName, Object columnAlias, String displayName, Object dataFormat, boolean isSortable,
			boolean isGroupable, long width, String javaType, Long orderId, boolean isVisible, Object additionalInfo) throws DataAccessException {
		Row row = new Row("ReportColumnDetails");
		row.set("SUBMODULE_ID", subModuleId);
		row.set("COLUMN_NAME", columnName);
		row.set("DISPLAY_NAME", displayName);
		row.set("JAVA_TYPE", javaType);
		row.set("ORDER_ID", orderId);
		// Each column is its own write, so adding many columns makes one database call for each.
		add(row);
	}

	private static void add(Row row) throws DataAccessException {
		// A fresh, empty DataObject holding only this row, so nothing from other writes is carried
		// along.
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		dataObject.addRow(row);
		DataAccessUtil.getInstance().add(dataObject);
	}

	/** The id of the report module's submodule of that name, or null. */
	public Long getSubModuleID(Long reportId, String subModuleName) throws DataAccessException {
		return (Long) DBUtilities.getInstance().getResultObject("ReportSubModules", subModule(reportId, subModuleName), "SUBMODULE_ID");
	}

	/** Removes the report module's submodule of that name, with its columns. */
	public void deleteSubmodule(Long reportId, String subModuleName) throws DataAccessException {
		// Deletes by report and name together, so a submodule of the same name under another
		// report is kept.
		DataAccessUtil.getInstance().delete(subModule(reportId, subModuleName));
	}

	/** Removes the submodule's column of that name. */
	public void deleteColumnDetails(Long subModuleId, String columnName) throws DataAccessException {
		// Both submodule and name must match, so a column of the same name in another submodule
		// stays.
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), subModuleId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), columnName, QueryConstants.EQUAL)));
	}

	private static Criteria subModule(Long reportId, String subModuleName) {
		// Used by getSubModuleID and deleteSubmodule, so both address the same rows.
		return new Criteria(Column.getColumn("ReportSubModules", "REPORT_ID"), reportId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_NAME"), subModuleName, QueryConstants.EQUAL));
	}
}
